// Stand-in for the host platform's connection states.
package com.jetbrains.rd.platform.codeWithMe.comms.state

import com.jetbrains.rd.platform.codeWithMe.decline.DeclineReason

sealed class ConnectionStateKind {
  data class Declined(val reason: DeclineReason) : ConnectionStateKind()

  data class Terminated(val exitCode: Int, val message: String?) : ConnectionStateKind()
}
