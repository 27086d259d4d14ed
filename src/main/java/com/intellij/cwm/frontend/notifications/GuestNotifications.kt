/*
 * Shows the notices a guest sees when a session ends or fails. Every public function routes to
 * showDialog with a fixed key prefix, which takes the title and default text from
 * CodeWithMeCommonBundle. Only the session-not-found and generic error notices use the error
 * dialog. A caller's text replaces the bundle text, and functions with no text parameter always
 * use the bundle's text. onClose runs once the Messages call has returned.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle.message
import com.intellij.openapi.ui.Messages

object GuestNotifications {
  fun showGuestLimitReachedDialog(onClose: (() -> Unit)? = null) = showDialog("guest.limit.reached", null, onClose)

  fun showNoRetriesLeftDialog(onClose: (() -> Unit)? = null) = showDialog("no.retries.left", null, onClose)

  /**
   * Unlike the others, onClose has no default here, so callers must pass it, even as null.
   */
  fun showSessionNotFoundDialog(text: String, onClose: (() -> Unit)?) =
    showDialog("session.not.found", text, onClose, error = true)

  fun showCwmConnectionDeclinedDialog(text: String?, onClose: (() -> Unit)? = null) =
    showDialog("connection.declined", text, onClose)

  fun showFreeSessionEndedDialog(onClose: (() -> Unit)? = null) = showDialog("free.session.ended", null, onClose)

  fun showKickedByHostDialog(onClose: (() -> Unit)? = null) = showDialog("kicked.by.host", null, onClose)

  fun showSessionEndedByHostDialog(text: String?, onClose: (() -> Unit)? = null) =
    showDialog("session.ended.by.host", text, onClose)

  fun showCwmHostExitingDialog(text: String?, onClose: (() -> Unit)? = null) = showDialog("host.exiting", text, onClose)

  fun showCwmErrorDialog(text: String, onClose: (() -> Unit)? = null) = showDialog("error", text, onClose, error = true)

  // shows the dialog titled by "$key.title", with the given text or else "$key.text", then reports that it closed
  private fun showDialog(key: String, text: String?, onClose: (() -> Unit)?, error: Boolean = false) {
    val title = message("$key.title")
    // Only null falls back to the bundle. An empty string is shown as it is, so the body is blank.
    val body = text ?: message("$key.text")
    if (error) Messages.showErrorDialog(body, title) else Messages.showInfoMessage(body, title)
    // A null onClose is skipped. Otherwise it runs only after the dialog call has returned.
    onClose?.invoke()
  }
}
