/*
 * Runs the example's main with chosen arguments and checks the printed lines in order: the client
 * id, the dialog for the state, then the exit code sent. start captures System.out for the run.
 * One test builds the controller directly after setting the session.
 */
package com.intellij.cwm.frontend.session

import com.intellij.cwm.example.main
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientId
import com.intellij.util.application
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class GuestSessionControllerTest {
  private fun start(vararg args: String): List<String> {
    val buffer = ByteArrayOutputStream()
    val out = System.out
    // Autoflush pushes each println into the buffer at once.
    System.setOut(PrintStream(buffer, true))
    try {
      main(arrayOf(*args))
    } finally {
      // System.out is restored even when main throws, so later tests print normally.
      System.setOut(out)
    }
    // Blank lines are dropped, including the empty one after the final newline.
    return buffer.toString().lines().filter { it.isNotEmpty() }
  }

  @Test
  fun `terminated state shows its dialog, then sends the exit code`() {
    // 12 is HOST_EXITING's position in ConnectionCode, which the stub uses as its exit code.
    assertEquals(
      listOf("guest-7", "[info dialog] Host Is Exiting: The host is restarting", "sent exit code 12 (HOST_EXITING)"),
      start("guest-7", "terminated", "HOST_EXITING", "The host is restarting"))
  }

  @Test
  fun `declined state ends the session with the decline message`() {
    assertEquals(
      listOf("guest-7", "[info dialog] Connection Declined: The host declined your request to join.",
        "sent exit code 8 (CONNECTION_DECLINED)"),
      start("guest-7", "declined", "UserDeclined"))
  }

  @Test
  fun `session id text names the current client session`() = runBlocking {
    application.currentSession = ClientAppSession(ClientId("guest-42"))
    assertEquals("guest-42", GuestSessionController(this).sessionIdText)
  }

  @Test
  fun `codes that show no dialog, or a blank one`() {
    // These codes are expected to print only the id: no dialog and no exit code.
    assertEquals(listOf("g"), start("g", "terminated", "CONNECTION_ESTABLISHED"))
    assertEquals(listOf("g"), start("g", "terminated", "SSH_CONNECTION_ESTABLISHED"))
    assertEquals(listOf("g", "sent exit code 3 (OTHER_CONTROLLER_LAUNCHED)"), start("g", "terminated", "OTHER_CONTROLLER_LAUNCHED"))
    // An error dialog with an empty title and body is expected here.
    assertEquals(listOf("g", "[error dialog] : ", "sent exit code 5 (KILLED_BY_SERVER)"), start("g", "terminated", "KILLED_BY_SERVER"))
  }

  @Test
  fun `missing messages`() {
    // This code is expected to fail with IllegalArgumentException instead of printing.
    assertThrows<IllegalArgumentException> { start("g", "terminated", "PROJECT_NOT_FOUND") }
    assertEquals(listOf("g", "[error dialog] Connection Error: ", "sent exit code 13 (PROTOCOL_MISMATCH)"),
      start("g", "terminated", "PROTOCOL_MISMATCH"))
  }
}
