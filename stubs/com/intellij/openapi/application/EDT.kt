// Stand-in for the host platform's EDT dispatcher: hands on to kotlinx-coroutines-swing.
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlin.coroutines.CoroutineContext

val Dispatchers.EDT: CoroutineContext
  get() = Dispatchers.Swing
