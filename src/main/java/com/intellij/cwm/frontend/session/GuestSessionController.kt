/*
 * Turns guest connection state changes into the dialog or action that fits each connection code.
 * onConnectionStateChanged converts a Declined state into a Terminated one with
 * declinedToTerminated and passes it to onTerminated. A Terminated state goes to
 * handleSessionExit, which moves to the event dispatch thread and calls showConnectionDialog with
 * a callback that sends the exit code back. Bundle keys and error text come from decodeString,
 * which reads a string table that the companion's init builds once and caches each entry after it
 * is first decoded.
 */
package com.intellij.cwm.frontend.session

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.platform.codeWithMe.decline.DeclineReason
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.messages.DeclineReasonMessage
import com.jetbrains.thinclient.connection.session.ConnectionStateHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Adds the guest-side reactions to connection states to ConnectionStateHandler and passes the
 * scope straight to the base class.
 */
class GuestSessionController(scope: CoroutineScope) : ConnectionStateHandler(scope) {
  /**
   * Evaluated once, when the object is built: a decoded prefix followed by the client id of the
   * session that is current at that moment, so later session changes do not update it.
   */
  override val sessionIdText: String =
    "${decodeString(-1307292180 - -31099, -1307292180 - -16684, 119753585412870L.toInt())}${ClientSessionsUtil.getCurrentSession(application).clientId.value}"

  /**
   * Only Declined and Terminated states lead to any action; every other state kind is ignored
   * here.
   */
  override suspend fun onConnectionStateChanged(state: ConnectionStateKind) {
    if (state is ConnectionStateKind.Declined) {
      onTerminated(declinedToTerminated(state))
    } else if (state is ConnectionStateKind.Terminated){
      handleSessionExit(state.exitCode, state.message)
    }
  }

  /**
   * ModalityState.any() lets the dialog appear even while another modal dialog is open, and the
   * EDT switch is required because showConnectionDialog asserts it; the close callback sends the
   * original exit code, not the mapped ConnectionCode.
   */
  override suspend fun handleSessionExit(exitCode: Int, message: String?) {
      withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
          showConnectionDialog(connectionCodeFor(exitCode), message) { sendCode(exitCode) }
      }
  }

  /**
   * onClose is either handed to a notification dialog or invoked directly; the two established
   * codes neither show anything nor call it, so no code is sent for them.
   */
  private fun showConnectionDialog(connectionCode: ConnectionCode, message: String?, onClose: (() -> Unit)? = null) {
    // One key is shared by every decodeString call in this method, and each call's id is combined
    // with it to select a table entry.
    val key = 51885000493034L.toInt()
    // Fails fast when called off the event dispatch thread, because every branch below may open a
    // Swing dialog.
    ThreadingAssertions.assertEventDispatchThread()
    // Codes not listed here end up in the else branch, which throws IllegalStateException with the
    // session id text and the unexpected code.
    when (connectionCode) {
      ConnectionCode.CONNECTION_ESTABLISHED,
      ConnectionCode.SSH_CONNECTION_ESTABLISHED
      -> {}
      // These codes close immediately without a dialog, so sendCode runs at once.
      ConnectionCode.SSH_PTY_CONNECTION_ESTABLISHED,
      ConnectionCode.OTHER_CONTROLLER_LAUNCHED
      -> onClose?.invoke()
      ConnectionCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
      // Both title and text come from the frontend bundle, and onClose runs only after
      // showErrorDialog returns.
      ConnectionCode.KILLED_BY_SERVER -> {
        Messages.showErrorDialog(
          PlatformFrontendSplitBundle.message(decodeString(-1795527930 + -(-8323).toChar().code, -1795527930 + -(-20998).toChar().code, key)),
          PlatformFrontendSplitBundle.message(decodeString(-1795527930 + -(-8328).toChar().code, -1795527930 + -(-9908).toChar().code, key)))
        onClose?.invoke()
      }
      ConnectionCode.NO_RETRIES_LEFT_FREE -> GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      // This branch needs a message; a null message makes requireNotNull throw
      // IllegalArgumentException before any dialog is shown.
      ConnectionCode.PROJECT_NOT_FOUND -> GuestNotifications.showSessionNotFoundDialog(
        requireNotNull(message) { decodeString(-1795527930 + -(-8329).toChar().code, 1795527930 + (-31551).toChar().code, key) },
        onClose)
      // The message may be null here and is passed through unchanged, as it is for the host-ended
      // and host-exiting cases.
      ConnectionCode.CONNECTION_DECLINED -> GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
      ConnectionCode.FREE_SESSION_IS_OVER -> GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
      ConnectionCode.REMOVED_FROM_SESSION -> GuestNotifications.showKickedByHostDialog(onClose = onClose)
      ConnectionCode.SESSION_ENDED_BY_HOST -> GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
      ConnectionCode.HOST_EXITING -> GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
      // Both codes share the error dialog, and a null message is replaced with a common bundle
      // text.
      ConnectionCode.PROTOCOL_MISMATCH,
      ConnectionCode.ERROR -> GuestNotifications.showCwmErrorDialog(
        message ?: CodeWithMeCommonBundle.message(decodeString(-1795527930 + -(-8326).toChar().code, 1795527930 + (-8380).toChar().code, key)),
        onClose = onClose)
      else -> error("$sessionIdText${decodeString(-1795527930 + -(-8327).toChar().code, 1795527930 + (-20946).toChar().code, key)}$connectionCode")
    }
  }

  /**
   * Maps the three decline reasons it knows to a connection code and the DeclineReasonMessage text
   * for that reason; any other reason throws IllegalStateException. For example, UserDeclined
   * becomes CONNECTION_DECLINED with the user-declined message.
   */
  private fun declinedToTerminated(state: ConnectionStateKind.Declined): ConnectionStateKind.Terminated {
    val key = 13485685403464L.toInt()
    // The pair is destructured so that both values come from the same branch.
    val (connectionCode, message) = when (val reason = state.reason) {
      DeclineReason.UserDeclined ->
        ConnectionCode.CONNECTION_DECLINED to DeclineReasonMessage(DeclineReason.UserDeclined).message()
      DeclineReason.GuestLimitReached ->
        ConnectionCode.GUEST_LIMIT_REACHED to DeclineReasonMessage(DeclineReason.GuestLimitReached).message()
      DeclineReason.OtherControllerLaunched ->
        ConnectionCode.OTHER_CONTROLLER_LAUNCHED to DeclineReasonMessage(DeclineReason.OtherControllerLaunched).message()
      else -> error("${decodeString(511959420 - 32348, -511959420 - -(-12363).toChar().code, key)}$reason")
    }
    // The code is stored as its integer exit code, so a declined session carries its result in the
    // same form as a terminated one.
    return ConnectionStateKind.Terminated(connectionCode.toExitCode(), message)
  }

  /**
   * The string tables are shared by all instances and are filled once, when the companion is first
   * initialized.
   */
  companion object {
      /**
       * Filled by init in the order the chunks are read; an entry stays null if init does not
       * reach its slot.
       */
      private val encodedStrings: Array<String?>
      /**
       * Per-index cache of decoded results, the same size as encodedStrings.
       */
      private val decodedStrings: Array<String?>

      // Builds the encoded string table from two chunked blobs, each chunk xor-masked with a per-blob key.
      init {
          // There are nine slots and count grows by one per chunk, so a tenth chunk would throw
          // ArrayIndexOutOfBoundsException.
          val strings = arrayOfNulls<String>(9)
          var count = 0
          var blob = ""
          var length = blob.length
          var chunkLength = 2
          var position = -1
          // Key for the first blob; the second blob uses 37.
          var blobKey = 118
          var lastBlob = false
          // Runs only while the current blob has characters to read.
          while (length > 0) {
              // position starts at -1 and is moved forward before each substring, which skips the
              // length character that sits in front of every chunk after the first.
              position++
              val charArray = blob.substring(position, position + chunkLength).toCharArray()
              var index = 0
              do {
                  // The mask repeats every seven characters within a chunk and is combined with
                  // the blob key; for example, with blobKey 118 at index 0, 118 xor 120 gives 14
                  // as the value XORed into the character.
                  val mask = when (index % 7) {
                      0 -> 120
                      1 -> 51
                      2 -> 50
                      3 -> 110
                      4 -> 95
                      5 -> 14
                      else -> 4
                  }
                  charArray[index] = (charArray[index].code xor (blobKey xor mask)).toChar()
                  index++
              } while (index < charArray.size)
              // Interning lets equal entries share a single instance.
              strings[count++] = String(charArray).intern()
              position += chunkLength
              // If characters remain, the one at position holds the next chunk's length as its
              // char code.
              if (position < length) {
                  // the next chunk is prefixed by its length
                  chunkLength = blob[position].code
                  continue
              }
              // After the second blob has been read, the loop stops instead of resetting.
              if (lastBlob) {
                  break
              }
              // Switches to the second blob with its own key and a first chunk length of 30, and
              // marks it as the last blob.
              blob = ""
              length = blob.length
              chunkLength = 30
              position = -1
              blobKey = 37
              lastBlob = true
          }
          encodedStrings = strings
          decodedStrings = arrayOfNulls<String>(9)
      }

      // Decodes and caches one entry of the string table.
      private fun decodeString(id: Int, salt: Int, key: Int): String {
          // The id is XORed with the key and a constant, and only the low 16 bits are kept; the
          // result must land in 0..8 or the array access throws.
          val index = (id xor key xor 0xffff8c60.toInt()) and 0xffff
          // A decoded entry is returned from the cache, so the work below runs once per index.
          if (decodedStrings[index] != null) {
              return decodedStrings[index]!!
          }
          // A slot that init never filled yields an empty string.
          val charArray = (encodedStrings[index] ?: return "").toCharArray()
          // The low byte of the first encoded character picks a shift from a 256-entry table, and
          // that character is itself decoded in the loop below.
          val shift = when (charArray[0].code and 255) {
              0 -> 214
              1 -> 15
              2 -> 176
              3 -> 66
              4 -> 80
              5 -> 90
              6 -> 45
              7 -> 168
              8 -> 87
              9 -> 241
              10 -> 248
              11 -> 182
              12 -> 24
              13 -> 251
              14 -> 205
              15 -> 242
              16 -> 81
              17 -> 82
              18 -> 115
              19 -> 244
              20 -> 43
              21 -> 100
              22 -> 109
              23 -> 215
              24 -> 245
              25 -> 169
              26 -> 223
              27 -> 143
              28 -> 250
              29 -> 54
              30 -> 14
              31 -> 238
              32 -> 141
              33 -> 188
              34 -> 19
              35 -> 17
              36 -> 78
              37 -> 219
              38 -> 186
              39 -> 64
              40 -> 121
              41 -> 55
              42 -> 194
              43 -> 7
              44 -> 147
              45 -> 6
              46 -> 247
              47 -> 61
              48 -> 152
              49 -> 22
              50 -> 207
              51 -> 165
              52 -> 171
              53 -> 221
              54 -> 145
              55 -> 236
              56 -> 83
              57 -> 239
              58 -> 146
              59 -> 107
              60 -> 203
              61 -> 21
              62 -> 113
              63 -> 37
              64 -> 27
              65 -> 95
              66 -> 29
              67 -> 163
              68 -> 183
              69 -> 216
              70 -> 144
              71 -> 70
              72 -> 93
              73 -> 85
              74 -> 51
              75 -> 184
              76 -> 0
              77 -> 193
              78 -> 199
              79 -> 10
              80 -> 65
              81 -> 8
              82 -> 197
              83 -> 151
              84 -> 126
              85 -> 185
              86 -> 180
              87 -> 191
              88 -> 57
              89 -> 138
              90 -> 217
              91 -> 139
              92 -> 153
              93 -> 206
              94 -> 136
              95 -> 99
              96 -> 240
              97 -> 195
              98 -> 189
              99 -> 104
              100 -> 71
              101 -> 116
              102 -> 36
              103 -> 105
              104 -> 127
              105 -> 148
              106 -> 84
              107 -> 3
              108 -> 28
              109 -> 108
              110 -> 46
              111 -> 175
              112 -> 237
              113 -> 218
              114 -> 117
              115 -> 59
              116 -> 98
              117 -> 20
              118 -> 233
              119 -> 42
              120 -> 243
              121 -> 30
              122 -> 142
              123 -> 210
              124 -> 134
              125 -> 158
              126 -> 125
              127 -> 111
              128 -> 77
              129 -> 31
              130 -> 253
              131 -> 26
              132 -> 229
              133 -> 232
              134 -> 56
              135 -> 123
              136 -> 160
              137 -> 201
              138 -> 32
              139 -> 23
              140 -> 150
              141 -> 34
              142 -> 255
              143 -> 75
              144 -> 166
              145 -> 60
              146 -> 129
              147 -> 225
              148 -> 220
              149 -> 202
              150 -> 106
              151 -> 41
              152 -> 162
              153 -> 63
              154 -> 18
              155 -> 49
              156 -> 173
              157 -> 33
              158 -> 69
              159 -> 140
              160 -> 132
              161 -> 11
              162 -> 246
              163 -> 167
              164 -> 200
              165 -> 154
              166 -> 44
              167 -> 170
              168 -> 114
              169 -> 67
              170 -> 235
              171 -> 48
              172 -> 38
              173 -> 62
              174 -> 155
              175 -> 128
              176 -> 101
              177 -> 1
              178 -> 130
              179 -> 97
              180 -> 178
              181 -> 192
              182 -> 224
              183 -> 50
              184 -> 177
              185 -> 198
              186 -> 222
              187 -> 39
              188 -> 74
              189 -> 133
              190 -> 35
              191 -> 25
              192 -> 4
              193 -> 110
              194 -> 53
              195 -> 131
              196 -> 228
              197 -> 187
              198 -> 124
              199 -> 159
              200 -> 119
              201 -> 76
              202 -> 2
              203 -> 102
              204 -> 252
              205 -> 212
              206 -> 234
              207 -> 72
              208 -> 137
              209 -> 47
              210 -> 164
              211 -> 213
              212 -> 52
              213 -> 92
              214 -> 120
              215 -> 208
              216 -> 112
              217 -> 227
              218 -> 86
              219 -> 96
              220 -> 230
              221 -> 103
              222 -> 12
              223 -> 190
              224 -> 161
              225 -> 226
              226 -> 118
              227 -> 211
              228 -> 68
              229 -> 209
              230 -> 5
              231 -> 156
              232 -> 249
              233 -> 89
              234 -> 13
              235 -> 157
              236 -> 135
              237 -> 40
              238 -> 9
              239 -> 174
              240 -> 181
              241 -> 58
              242 -> 231
              243 -> 196
              244 -> 16
              245 -> 204
              246 -> 149
              247 -> 79
              248 -> 122
              249 -> 88
              250 -> 94
              251 -> 73
              252 -> 172
              253 -> 91
              254 -> 179
              else -> 254
          }
          // Two starting keys come from salt xor key: the low byte for even positions and the
          // second byte for odd positions, each reduced by the shift and wrapped into 0..255. For
          // example, a low byte of 10 with shift 20 gives -10, which becomes 246.
          val mixed = salt xor key
          var evenKey = (mixed and 255) - shift
          evenKey = if (evenKey < 0) evenKey + 256 else evenKey
          var oddKey = ((mixed and '\uffff'.code) ushr 8) - shift
          oddKey = if (oddKey < 0) oddKey + 256 else oddKey
          var position = 0
          // After each character, its key is rotated right by three bits within a byte and XORed
          // with the decoded character, so each character depends on the decoded one two positions
          // before and the loop must run in order. For example, a key of 1 rotates to 32.
          while (position <= charArray.size - 1) {
              val c = charArray[position]
              if (position % 2 == 0) {
                  charArray[position] = (c.code xor evenKey).toChar()
                  evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor charArray[position].code) and 255
              } else {
                  charArray[position] = (c.code xor oddKey).toChar()
                  oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor charArray[position].code) and 255
              }
              position++
          }
          // The result is interned and cached so that later calls with the same index return this
          // instance.
          decodedStrings[index] = String(charArray).intern()
          return decodedStrings[index]!!
      }
  }
}
