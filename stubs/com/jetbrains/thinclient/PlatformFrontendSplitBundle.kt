// Stand-in for the host platform's frontend bundle: its texts are unknown here, so a key comes back as itself.
package com.jetbrains.thinclient

object PlatformFrontendSplitBundle {
  fun message(key: String): String = key
}
