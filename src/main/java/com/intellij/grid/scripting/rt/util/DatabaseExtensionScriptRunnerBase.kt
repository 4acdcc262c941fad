package com.intellij.grid.scripting.rt.util

import com.intellij.database.extensions.DataConsumer
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import javax.script.ScriptEngine
import javax.script.ScriptEngineManager
import javax.script.ScriptException

/**
 * Runs an extension script with the JSR-223 engine that its file extension names (`.groovy`):
 * the parameters are its bindings, and the data consumer is bound as [DATA_CONSUMER].
 */
open class DatabaseExtensionScriptRunnerBase(private val scriptPath: Path, private val progress: ProgressMessagesConsumer) {
  fun interface ProgressMessagesConsumer {
    fun consumeProgressMessage(message: String)
  }

  fun runScript(parameters: Map<String, Any?>, dataConsumer: DataConsumer) {
    // The text after the last dot: "CSV-Loader.csv.groovy" gives "groovy". A name with no dot is
    // taken whole.
    val extension = scriptPath.fileName.toString().substringAfterLast('.')
    // Shared by every runner. When no engine is found, the exception leaves no entry, so the next
    // run looks again.
    val engine = engines.computeIfAbsent(extension) {
      ScriptEngineManager(javaClass.classLoader).getEngineByExtension(it)
      ?: throw IllegalArgumentException("No script engine for .$it files: $scriptPath")
    }
    progress.consumeProgressMessage("Running ${scriptPath.fileName}")
    // Fresh bindings each run, so one run's variables don't carry into the next on the shared
    // engine.
    val bindings = engine.createBindings()
    bindings.putAll(parameters)
    // Put after the parameters, so a parameter with this name can't replace the consumer.
    bindings[DATA_CONSUMER] = dataConsumer
    try {
      Files.newBufferedReader(scriptPath).use { engine.eval(it, bindings) }
    }
    catch (e: ScriptException) {
      // The engine wraps what the script threw, at times twice; the caller gets the script's own exception.
      var thrown: Throwable = e
      // A ScriptException without a cause is thrown itself.
      while (thrown is ScriptException) thrown = thrown.cause ?: break
      throw thrown
    }
  }

  companion object {
    const val DATA_CONSUMER = "DATA_CONSUMER"

    // One engine for each extension: it keeps the scripts it has compiled.
    private val engines = ConcurrentHashMap<String, ScriptEngine>()
  }
}
