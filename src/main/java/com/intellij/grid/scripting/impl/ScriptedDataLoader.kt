/*
 * Exposes a script file as a data loader whose settings come from " IJ: name=value" assignments in
 * the script's leading comment lines. The parsed settings and the script runner are each held in a
 * LazyStampedCache built with stamp(scriptPath). The settings supply the display name, the
 * table-first flag and the file extensions used to match files. The noClassPathIsolation setting
 * chooses whether loading runs through LoaderScriptRunnerImpl directly or through a runner from
 * the application's RestrictedScriptRunnerService. Loading passes the file's system-dependent path
 * to that runner under the name FILE.
 */
package com.intellij.grid.scripting.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.database.extensions.DataConsumer
import com.intellij.database.extractors.BaseExtractorsHelper
import com.intellij.database.loaders.DataLoader
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.EventDispatcher
import com.intellij.util.io.inputStreamIfExists
import java.io.InputStreamReader
import java.nio.file.Path

private val logger = logger<ScriptedDataLoader>()

private data class ModeLine(val extensions: List<String>,
                            val displayName: String?,
                            val tableFirstFormat: Boolean?,
                            val noClassPathIsolation: Boolean?) {
  companion object {
    /**
     * Each match is whitespace, a word name, "=", and a value of non-space characters in which a
     * backslash takes the next character literally, so an escaped space can stay inside a value.
     */
    private val modeLineAssignmentPattern = Regex("""\s+(\w+)\s*=\s*(([^\\ ]|\\.)+)""")
    val EMPTY = ModeLine(emptyList(), null, null, null)

    // Merges the ` IJ: name=value` settings found in the leading comment lines of the script
    fun parseModeLine(path: Path): ModeLine {
      var res = EMPTY
      try {
        path.inputStreamIfExists()?.use { stream ->
          InputStreamReader(stream).useLines { lines ->
            for (line in lines) {
              // Scanning stops at the first line starting with neither "//" nor "#". Every comment
              // line before it is merged in order, so later assignments override earlier ones.
              if (!line.startsWith("//") && !line.startsWith('#')) break
              res = res.append(createModeLine(path, line))
            }
          }
        }
      }
      catch (c: ProcessCanceledException) {
        // Cancellation is rethrown so it is not treated as a read error.
        throw c
      }
      catch (th: Throwable) {
        // Any other failure is only logged, and the settings merged before it are still returned.
        logger.warn(th)
      }
      return res
    }

    fun createModeLine(path: Path, line: String): ModeLine? {
      var curIdx = line.indexOf(" IJ: ")
      if (curIdx == -1) return null
      // This points at the space after the colon, which the pattern's leading \s+ consumes.
      curIdx += 4
      var res: ModeLine? = null
      while (true) {
        val match = modeLineAssignmentPattern.find(line, curIdx)
        if (match == null) {
          // Leftover text longer than four characters with no assignment is reported. Shorter
          // leftovers end the line silently.
          if (curIdx + 4 < line.length) {
            logger.warn("Invalid modeline `${line.substring(0, curIdx)}<!!!>${line.substring(curIdx)}` in ${path.toAbsolutePath()}")
          }
          return res
        }
        // Text between the previous assignment and this match is logged and ignored.
        if (curIdx != match.range.first) {
          logger.warn("Skipping modeline part `${line.substring(0, curIdx)}[[[${line.substring(curIdx, match.range.first)}]]]${line.substring(match.range.first)}` in ${path.toAbsolutePath()}")
        }
        val name = match.groups[1]?.value
        val value = match.groups[2]?.value?.let { StringUtil.unescapeStringCharacters(it) }
        curIdx = match.range.last + 1
        if (name != null && value != null) {
          val cur = createModeLineFragment(path, name, value)
          // For "// IJ: extensions=csv;tsv displayName=CSV" this yields extensions [csv, tsv] and
          // displayName CSV. Unknown names give null and are skipped.
          if (cur != null) res = res?.append(cur) ?: cur
        }
      }
    }

    private fun createModeLineFragment(path: Path, name: String, value: String): ModeLine? {
      return when (name) {
        "extensions" -> EMPTY.copy(extensions = value.split(';'))
        "displayName" -> EMPTY.copy(displayName = value)
        "tableFirstFormat" -> EMPTY.copy(tableFirstFormat = (value == "true"))
        "noClassPathIsolation" -> EMPTY.copy(noClassPathIsolation = (value == "true"))
        else -> {
          logger.warn("Invalid modeline parameter `$name = $value` in ${path.toAbsolutePath()}")
          null
        }
      }
    }
  }

  fun append(ml: ModeLine?): ModeLine {
    // Extensions accumulate, while for each other field the argument's non-null value wins over
    // this one's.
    if (ml == null || ml === EMPTY) return this
    if (this === EMPTY) return ml
    return ModeLine(
      extensions = extensions + ml.extensions,
      displayName = ml.displayName ?: displayName,
      tableFirstFormat = ml.tableFirstFormat ?: tableFirstFormat,
      noClassPathIsolation = ml.noClassPathIsolation ?: noClassPathIsolation)
  }
}


class ScriptedDataLoader(val scriptPath: Path) : DataLoader {
  private val modeLineCache = LazyStampedCache<ModeLine, Long>({ ModeLine.parseModeLine(scriptPath) }, { stamp(scriptPath) })
  private fun getModeLine() = modeLineCache.result

  private val loaderDescCache: LazyStampedCache<RestrictedScriptRunnerService.LoaderScriptRunner, Long> =
    LazyStampedCache({
                       // A failed or missing mode line counts as no noClassPathIsolation, which
                       // selects the service runner.
                       if (getModeLine().getOrNull()?.noClassPathIsolation == true) {
                         LoaderScriptRunnerImpl(scriptPath, dependenciesProgress.multicaster)
                       }
                       else {
                         RestrictedScriptRunnerService::class.java.let { clazz ->
                           ApplicationManager.getApplication().getService(clazz) ?: throw RuntimeException("Cannot find service ${clazz.name} (classloader=${clazz.classLoader}, client=${ClientId.currentOrNull})")
                         }.createLoaderScriptRunner(scriptPath)
                       }
                     }, { stamp(scriptPath) }, { runner -> runner.cleanup() })

  private val dependenciesProgress = EventDispatcher.create(ScriptProgressMessagesListener::class.java)

  private fun getLoaderDesc() = loaderDescCache.result

  override fun getId(): String = scriptPath.fileName.toString()

  /**
   * Without a displayName setting, the name is derived from the script's file name.
   */
  override fun getDisplayName(): String = getModeLine().getOrNull()?.displayName ?: BaseExtractorsHelper.Script.extractSimpleName(id)

  /**
   * A missing setting or an unreadable script gives true. Only an explicit tableFirstFormat=false
   * gives false.
   */
  override fun isTableFirstFormat(): Boolean = getModeLine().getOrNull()?.tableFirstFormat != false

  /**
   * Identity rests on scriptPath alone, consistent with hashCode.
   */
  override fun equals(other: Any?): Boolean = other is ScriptedDataLoader && other.scriptPath == scriptPath

  override fun hashCode(): Int = scriptPath.hashCode()

  fun cleanup() {
    // Only the runner cache is dropped; the mode line cache is kept.
    loaderDescCache.drop()
  }

  override fun loadFromFile(project: Project, file: VirtualFile, dataConsumer: DataConsumer) {
    // getOrThrow passes a failure to create the runner on to the caller instead of loading without
    // a runner.
    getLoaderDesc().getOrThrow().runLoad(project, mapOf("FILE" to FileUtil.toSystemDependentName(file.path)), dataConsumer)
  }

  override fun getAssociatedExtensions(): Iterable<String> {
    return getModeLine().getOrNull()?.extensions ?: emptyList()
  }

  override fun isSuitable(file: VirtualFile): Boolean {
    // A file is suitable when its name ends, ignoring case, with any listed extension. With no
    // extensions, nothing matches.
    return getModeLine().getOrNull()?.extensions?.firstOrNull { file.name.endsWith(it, ignoreCase = true) } != null
  }

  override fun toString(): String {
    return "${javaClass.simpleName}(scriptPath=$scriptPath)"
  }
}
