package com.intellij.grid.scripting.rt

import com.intellij.database.extensions.DataConsumer
import com.intellij.grid.scripting.rt.RemoteLoaderSession.Event
import com.intellij.grid.scripting.rt.util.DatabaseExtensionScriptRunnerBase
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Path
import java.rmi.Remote
import java.rmi.server.RMIServerSocketFactory
import java.rmi.server.UnicastRemoteObject
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * The script process: serves a [RemoteScriptService] on loopback only, writes its serialized stub
 * as one Base64 line to standard output, and ends when its standard input closes, that is, when
 * the program that started it goes away.
 */
object RemoteScriptServer {
  /**
   * Bound to the loopback address, so only programs on this machine can connect.
   */
  private val loopback = RMIServerSocketFactory { port -> ServerSocket(port, 0, InetAddress.getLoopbackAddress()) }
  /**
   * Held here so the exported service stays reachable while no client holds a stub.
   */
  private lateinit var service: RemoteScriptService

  @Suppress("UNCHECKED_CAST")
  internal fun <T : Remote> export(obj: T): T = UnicastRemoteObject.exportObject(obj, 0, null, loopback) as T

  @JvmStatic
  fun main(args: Array<String>) {
    // Stubs carry this host name, so callers connect over loopback too.
    System.setProperty("java.rmi.server.hostname", InetAddress.getLoopbackAddress().hostAddress)
    service = ScriptService()
    val stub = ByteArrayOutputStream().also { bytes -> ObjectOutputStream(bytes).use { it.writeObject(export(service)) } }
    val out = System.out
    // What the scripts print goes to standard error, so that standard output holds the stub alone.
    System.setOut(System.err)
    out.println(Base64.getEncoder().encodeToString(stub.toByteArray()))
    out.flush()
    // Blocks until the parent closes the pipe or dies. exitProcess is needed because exported RMI
    // objects keep the JVM running.
    while (System.`in`.read() != -1) {
    }
    exitProcess(0)
  }
}

private class ScriptService : RemoteScriptService {
  override fun ping() {}

  /**
   * Exported, so the caller gets a remote stub while the script runs in this process.
   */
  override fun createLoaderScript(path: String): RemoteLoaderScript = RemoteScriptServer.export(LoaderScript(Path.of(path)))
}

private class LoaderScript(private val path: Path) : RemoteLoaderScript {
  override fun startLoading(parameters: Map<String, Any?>): RemoteLoaderSession =
    RemoteScriptServer.export(LoaderSession(path, parameters))
}

/** Runs the script on a thread of its own and queues what it hands to its data consumer. */
private class LoaderSession(path: Path, parameters: Map<String, Any?>) : RemoteLoaderSession {
  private val events = LinkedBlockingQueue<Event>()
  @Volatile
  private var ended = false
  @Volatile
  private var closed = false

  init {
    thread(isDaemon = true, name = "Loader script ${path.fileName}") {
      try {
        DatabaseExtensionScriptRunnerBase(path) { add(Event.Progress(it)) }.runScript(parameters, object : DataConsumer() {
          override fun consumeColumns(names: Array<String>, types: Array<Class<*>>) = add(Event.Columns(names, types))

          // A copy, so a later change to the script's array doesn't alter the queued row. Each
          // event carries one row.
          override fun consume(vararg row: Any?) = add(Event.Data(listOf(row.copyOf())))

          override fun consumeMessage(message: String?) = add(Event.Progress(message))
        })
      }
      catch (t: Throwable) {
        // After close, the exception is the CancellationException from add, which no one would
        // fetch.
        if (!closed) events.add(Event.Error(t))
      }
      finally {
        ended = true
      }
    }
  }

  private fun add(event: Event) {
    // Throwing out of the consumer stops the script at its next hand-off; this is how close ends a
    // run.
    if (closed) throw CancellationException("Loading was stopped")
    events.add(event)
  }

  override fun fetch(count: Int, timeout: Long): List<Event>? {
    // Everything was queued before `ended` was set, so an empty queue after it means the end.
    if (ended && events.isEmpty()) return null
    // An empty list means only that nothing came in time, not that the script ended.
    val first = events.poll(timeout, TimeUnit.MILLISECONDS) ?: return emptyList()
    return ArrayList<Event>().apply {
      add(first)
      // The first event is already taken, so count - 1. At least one event is returned even when
      // count is below 1.
      events.drainTo(this, count - 1)
    }
  }

  override fun close() {
    // closed is set first, so add refuses new events before the queue is cleared. In the other
    // order, one event could be left behind.
    closed = true
    events.clear()
  }
}
