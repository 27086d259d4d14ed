// Stand-in for the host platform's connection state handler, the controller's base class.
package com.jetbrains.thinclient.connection.session

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.ConnectionCode
import kotlinx.coroutines.CoroutineScope

abstract class ConnectionStateHandler(protected val scope: CoroutineScope) {
  abstract val sessionIdText: String

  abstract suspend fun onConnectionStateChanged(state: ConnectionStateKind)

  abstract suspend fun handleSessionExit(exitCode: Int, message: String?)

  protected suspend fun onTerminated(state: ConnectionStateKind.Terminated) = handleSessionExit(state.exitCode, state.message)

  protected fun connectionCodeFor(exitCode: Int): ConnectionCode =
    ConnectionCode.entries.getOrElse(exitCode) { ConnectionCode.ERROR }

  // hands the code back to whatever launched the guest
  protected fun sendCode(exitCode: Int) = println("sent exit code $exitCode (${connectionCodeFor(exitCode)})")
}
