// Stand-in for the host platform's connection codes; a code's exit code is its position.
package com.jetbrains.thinclient.connection

enum class ConnectionCode {
  CONNECTION_ESTABLISHED,
  SSH_CONNECTION_ESTABLISHED,
  SSH_PTY_CONNECTION_ESTABLISHED,
  OTHER_CONTROLLER_LAUNCHED,
  GUEST_LIMIT_REACHED,
  KILLED_BY_SERVER,
  NO_RETRIES_LEFT_FREE,
  PROJECT_NOT_FOUND,
  CONNECTION_DECLINED,
  FREE_SESSION_IS_OVER,
  REMOVED_FROM_SESSION,
  SESSION_ENDED_BY_HOST,
  HOST_EXITING,
  PROTOCOL_MISMATCH,
  ERROR;

  fun toExitCode(): Int = ordinal
}
