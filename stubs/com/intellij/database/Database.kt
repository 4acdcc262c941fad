// Stand-in for the host (grid framework): its messages and the application-wide coroutine scope.
package com.intellij.database

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

object DataGridBundle {
  private val messages = mapOf(
    "progress.text.loading.script" to "Loading with the script…",
    "progress.text.loading.data" to "Loading data…",
    "data.loaders.waiting" to "Waiting for the loader…",
  )

  fun message(key: String): String = messages.getValue(key)
}

@Service
class GridScopeProvider : Disposable {
  val cs = CoroutineScope(SupervisorJob())

  override fun dispose() = cs.cancel()
}
