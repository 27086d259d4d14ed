// The host's part, in short: opens the guest's client session, creates the controller and hands it one state.
// Arguments: GUEST_ID declined REASON | GUEST_ID terminated CODE [MESSAGE]
package com.intellij.cwm.example

import com.intellij.cwm.frontend.session.GuestSessionController
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientId
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.platform.codeWithMe.decline.DeclineReason
import com.jetbrains.thinclient.connection.ConnectionCode
import kotlinx.coroutines.runBlocking

/**
 * runBlocking supplies the controller's scope, and main returns only after the block and every
 * coroutine launched in that scope have finished.
 */
fun main(args: Array<String>) = runBlocking {
  // Sets the current client session before the controller exists, so args[0] is the id that
  // sessionIdText prints.
  application.currentSession = ClientAppSession(ClientId(args[0]))
  val controller = GuestSessionController(this)
  // For example, "terminated HOST_EXITING msg" gives Terminated(12, "msg"). valueOf throws
  // IllegalArgumentException on an unknown name, and getOrNull gives a null message when args[3]
  // is absent.
  val state = when (args[1]) {
    "declined" -> ConnectionStateKind.Declined(DeclineReason.valueOf(args[2]))
    "terminated" -> ConnectionStateKind.Terminated(ConnectionCode.valueOf(args[2]).toExitCode(), args.getOrNull(3))
    else -> error("Expected 'declined REASON' or 'terminated CODE [MESSAGE]', got '${args[1]}'")
  }
  // The id is printed before the state is handled, so it is always the first output line.
  println(controller.sessionIdText)
  controller.onConnectionStateChanged(state)
}
