// Stand-in for the host platform's message dialogs: prints each dialog; it is "closed" when the call returns.
package com.intellij.openapi.ui

object Messages {
  fun showErrorDialog(message: String, title: String) = show("error", title, message)

  fun showInfoMessage(message: String, title: String) = show("info", title, message)

  private fun show(kind: String, title: String, message: String) = println("[$kind dialog] $title: $message")
}
