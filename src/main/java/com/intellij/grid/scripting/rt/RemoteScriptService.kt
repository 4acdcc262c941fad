package com.intellij.grid.scripting.rt

import java.io.Closeable
import java.io.Serializable
import java.rmi.Remote
import java.rmi.RemoteException

/** Served by the script process ([RemoteScriptServer]) to the program that started it. */
interface RemoteScriptService : Remote {
  /**
   * Does nothing. A RemoteException shows that the process no longer answers.
   */
  @Throws(RemoteException::class)
  fun ping()

  @Throws(RemoteException::class)
  fun createLoaderScript(path: String): RemoteLoaderScript
}

interface RemoteLoaderScript : Remote {
  /** Starts running the script with [parameters] as its bindings. */
  @Throws(RemoteException::class)
  fun startLoading(parameters: Map<String, Any?>): RemoteLoaderSession
}

/** One run of a loader script, whose events are fetched until it has ended; closing stops the run. */
interface RemoteLoaderSession : Remote, Closeable {
  /**
   * Up to [count] events, waiting up to [timeout] milliseconds while none is ready; null once the
   * script has ended and all its events were fetched.
   */
  @Throws(RemoteException::class)
  fun fetch(count: Int, timeout: Long): List<Event>?

  @Throws(RemoteException::class)
  override fun close()

  /**
   * Sent by value over RMI, so row values, column types and throwables must be serializable too.
   */
  sealed class Event : Serializable {
    // A list lets one event carry several rows; the script process sends one row per event.
    class Data(val data: List<Array<out Any?>>) : Event()
    class Columns(val names: Array<String>, val types: Array<Class<*>>) : Event()
    class Error(val throwable: Throwable) : Event()
    class Progress(val message: String?) : Event()
  }
}
