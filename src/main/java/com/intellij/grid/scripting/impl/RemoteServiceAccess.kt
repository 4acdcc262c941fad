package com.intellij.grid.scripting.impl

import com.intellij.database.extensions.DataConsumer
import com.intellij.grid.scripting.rt.RemoteScriptServer
import groovy.lang.GroovyObject
import org.codehaus.groovy.jsr223.GroovyScriptEngineFactory
import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.nio.file.Path
import java.rmi.Remote
import java.util.Base64

/**
 * Starts script processes ([RemoteScriptServer]) with this JVM's java, one for each owner and key,
 * and hands out the [serviceClass] each serves while it lives.
 */
class RemoteServiceAccess<T : Remote>(private val serviceClass: Class<T>) {
  private class Running<T>(val process: Process, val service: T)

  private val running = HashMap<Pair<Any, Any>, Running<T>>()

  /** The service of the process for [owner] and [key], started anew when there is none or it died. */
  @Synchronized
  fun acquire(owner: Any, key: Any, vmOptions: List<String>?): T {
    /**
     * A dead process is replaced below. Its entry is overwritten, not removed first.
     */
    running[owner to key]?.let { if (it.process.isAlive) return it.service }
    val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
    /**
     * The VM options come before the main class, so they go to the JVM and not to
     * RemoteScriptServer as arguments.
     */
    val process = ProcessBuilder(listOf(java, "-cp", classPath()) + vmOptions.orEmpty() + RemoteScriptServer::class.java.name)
      .redirectError(ProcessBuilder.Redirect.INHERIT)
      .start()
    /**
     * The first line on standard output is the stub. Null means the process ended before writing
     * it, and its inherited error output shows why.
     */
    val line = process.inputStream.bufferedReader().readLine()
               ?: throw IOException("The script process ended with exit code ${process.waitFor()}")
    /**
     * The stub's class must be on this JVM's class path too.
     */
    val service = serviceClass.cast(ObjectInputStream(Base64.getDecoder().decode(line).inputStream()).readObject())
    running[owner to key] = Running(process, service)
    return service
  }

  @Synchronized
  fun release(owner: Any, key: Any) {
    // A later acquire for this owner and key starts a new process.
    running.remove(owner to key)?.process?.destroy()
  }

  @Synchronized
  fun stopAll() {
    running.values.forEach { it.process.destroy() }
    running.clear()
  }

  // Where the classes that the script process needs were loaded from, whether from folders or jars.
  private fun classPath(): String =
    listOf(RemoteScriptServer::class.java, DataConsumer::class.java, Unit::class.java, GroovyScriptEngineFactory::class.java, GroovyObject::class.java)
      .map { Path.of(it.protectionDomain.codeSource.location.toURI()).toString() }
      .distinct()
      .joinToString(File.pathSeparator)
}
