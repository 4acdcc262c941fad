// Stand-in for the host (IDE platform): its log, written here through java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger(private val log: java.util.logging.Logger) {
  fun warn(message: String) = log.warning(message)

  fun warn(t: Throwable) = log.log(Level.WARNING, t.toString(), t)

  fun warn(message: String, t: Throwable) = log.log(Level.WARNING, message, t)

  companion object {
    @JvmStatic
    fun getInstance(c: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(c.name))
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
