// Stand-in for the host platform's guest-facing decline texts.
package com.jetbrains.thinclient.connection.messages

import com.jetbrains.rd.platform.codeWithMe.decline.DeclineReason

class DeclineReasonMessage(private val reason: DeclineReason) {
  fun message(): String = when (reason) {
    DeclineReason.UserDeclined -> "The host declined your request to join."
    DeclineReason.GuestLimitReached -> "The session has no room for another guest."
    DeclineReason.OtherControllerLaunched -> "Another client has taken over this connection."
  }
}
