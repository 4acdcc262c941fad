// Stand-in for the host (IDE platform): the coroutine context it installs on a thread. This host
// installs none.
package com.intellij.concurrency

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

fun currentThreadContext(): CoroutineContext = EmptyCoroutineContext
