// Stand-in for the host (grid framework): an error as the grid shows it.
package com.intellij.database.connection.throwable.info

class SimpleErrorInfo private constructor(val message: String) {
  companion object {
    @JvmStatic
    fun create(t: Throwable): SimpleErrorInfo = SimpleErrorInfo(t.message ?: t.toString())
  }
}
