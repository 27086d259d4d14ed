// Stand-in for the host platform's decline reasons.
package com.jetbrains.rd.platform.codeWithMe.decline

enum class DeclineReason { UserDeclined, GuestLimitReached, OtherControllerLaunched }
