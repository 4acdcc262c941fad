/*
 * Gives the tests what a load needs without a running IDE: a bare project, files that carry an id,
 * scripts written into a folder, and a consumer that records each call as text, in order, so that
 * one assertion can compare the whole sequence.
 */
package com.intellij.grid.scripting.impl

import com.intellij.database.extensions.DataConsumer
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId
import java.nio.file.Files
import java.nio.file.Path

val project = object : Project {}

val exampleScript: Path = Path.of("example/CSV-Loader.csv.groovy")

/**
 * The id defaults to 1, and two separate objects with equal ids count as the same file for
 * ScriptedLoaderFileConfig.
 */
fun fileWithId(path: Path, id: Int = 1): VirtualFile = object : VirtualFile(path.toAbsolutePath()), VirtualFileWithId {
  override val id = id
}

/**
 * Overwrites any file of that name, one line for each argument.
 */
fun writeScript(dir: Path, name: String, vararg lines: String): Path = Files.write(dir.resolve(name), lines.toList())

/** Writes what a loader hands it, in order, as `columns […]`, `message …` and `row […]`. */
class RecordingConsumer : DataConsumer() {
  val events = mutableListOf<String>()
  val rows = mutableListOf<List<Any?>>()

  override fun consumeColumns(names: Array<String>, types: Array<Class<*>>) {
    events += "columns ${names.toList()} ${types.map { it.simpleName }}"
  }

  override fun consume(vararg row: Any?) {
    rows += row.toList()
    events += "row ${row.toList()}"
  }

  override fun consumeMessage(message: String?) {
    events += "message $message"
  }
}
