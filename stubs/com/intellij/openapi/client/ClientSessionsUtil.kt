// Stand-in for the host platform's client sessions: the application's current session and its id.
package com.intellij.openapi.client

import com.intellij.openapi.application.Application

data class ClientId(val value: String)

class ClientAppSession(val clientId: ClientId)

object ClientSessionsUtil {
  fun getCurrentSession(application: Application): ClientAppSession =
    checkNotNull(application.currentSession) { "No client session is open" }
}
