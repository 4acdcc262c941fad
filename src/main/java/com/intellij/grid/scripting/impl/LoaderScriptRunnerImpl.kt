/*
 * Serves a RestrictedScriptRunnerService.LoaderScriptRunner with
 * DatabaseExtensionScriptRunnerBase: runLoad passes the parameters and consumer to runScript,
 * which binds them for the script engine, and there is no process to clean up.
 */
package com.intellij.grid.scripting.impl

import com.intellij.database.extensions.DataConsumer
import com.intellij.grid.scripting.rt.util.DatabaseExtensionScriptRunnerBase
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.EventListener

/** Runs a loader script in this JVM, handing it the caller's data consumer. */
class LoaderScriptRunnerImpl(scriptPath: Path, progress: ProgressMessagesConsumer) :
  DatabaseExtensionScriptRunnerBase(scriptPath, progress), RestrictedScriptRunnerService.LoaderScriptRunner {
  override fun runLoad(project: Project, parameters: Map<String, Any?>, dataConsumer: DataConsumer) {
    runScript(parameters, dataConsumer)
  }

  override fun cleanup() {
  }
}

/**
 * Gives the progress consumer the EventListener marker type as well.
 */
interface ScriptProgressMessagesListener : EventListener, DatabaseExtensionScriptRunnerBase.ProgressMessagesConsumer
