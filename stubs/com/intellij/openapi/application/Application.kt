// Stand-in for the host platform's application: it holds the current client session.
package com.intellij.openapi.application

import com.intellij.openapi.client.ClientAppSession

class Application {
  var currentSession: ClientAppSession? = null
}
