/*
 * Runs a scripted grid data hook-up outside the IDE and prints what each paging request leaves in
 * the grid. The header choice is stored per file before the hook-up is built, and the hook-up's
 * predicate reads it again at each request. Each request starts on the hook-up's loader. The main
 * thread then blocks on a queue until the request listener reports the end, so requests run one
 * after another and the page and rows are read only after a load is over. Progress and error
 * messages print from the listener as they arrive.
 */
package com.intellij.grid.scripting.example

import com.intellij.database.connection.throwable.info.SimpleErrorInfo
import com.intellij.database.datagrid.DataGridListModel
import com.intellij.database.datagrid.GridDataHookUpBase
import com.intellij.database.datagrid.GridLoader
import com.intellij.database.datagrid.GridRequestSource
import com.intellij.database.datagrid.MultiPageModel
import com.intellij.grid.scripting.impl.ScriptedDataLoader
import com.intellij.grid.scripting.impl.ScriptedGridDataHookUp
import com.intellij.grid.scripting.impl.ScriptedGridDataHookUp.ScriptedLoaderFileConfig
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue

/**
 * Plays the host: shows a data file in the grid through a loader script, page by page.
 * Arguments: the loader script, the data file, the page size, whether the first row is a header.
 */
fun main(args: Array<String>) {
  val script = Path.of(args.getOrElse(0) { "example/CSV-Loader.csv.groovy" })
  // The id lets the per-file header setting be found again for this file by another object of the
  // same id, as the tests show.
  val file = object : VirtualFile(Path.of(args.getOrElse(1) { "example/people.csv" }).toAbsolutePath()), VirtualFileWithId {
    override val id = 1
  }
  val project = object : Project {}
  val loader = ScriptedDataLoader(script)
  println("loader ${loader.id}: ${loader.displayName}, extensions ${loader.associatedExtensions.toList()}, " +
          "table first ${loader.isTableFirstFormat}, suits ${file.name}: ${loader.isSuitable(file)}")
  // Any fourth argument other than true, in any letter case, makes the first row data.
  ScriptedLoaderFileConfig.set(file, ScriptedLoaderFileConfig(args.getOrElse(3) { "true" }.toBoolean()))
  val hookUp = ScriptedGridDataHookUp(project, { loader }, file, { ScriptedLoaderFileConfig.get(file).firstRowIsHeader == true })
  (hookUp.pageModel as MultiPageModel).setPageSize(args.getOrElse(2) { "3" }.toInt())
  val finished = LinkedBlockingQueue<Boolean>()
  hookUp.addRequestListener(object : GridDataHookUpBase.RequestListener {
    override fun requestProgress(source: GridRequestSource, progress: String) = println("  progress: $progress")
    override fun requestError(source: GridRequestSource, error: SimpleErrorInfo) = println("  error: ${error.message}")
    override fun requestFinished(source: GridRequestSource, success: Boolean) = finished.put(success)
  })
  val source = GridRequestSource(null)
  fun request(name: String, load: GridLoader.() -> Unit) {
    println("$name:")
    hookUp.loader.load()
    val success = finished.take()
    val page = hookUp.pageModel
    println("  success $success, page ${page.pageStart}-${page.pageEnd}, total ${page.totalRowCount}" +
            (if (page.isTotalRowCountPrecise) "" else " or more"))
    val model = hookUp.dataModel as DataGridListModel
    println("  columns ${model.columns}")
    model.rows.forEach { println("  $it") }
  }
  request("first page") { loadFirstPage(source) }
  request("next page") { loadNextPage(source) }
  request("previous page") { loadPreviousPage(source) }
  request("last page") { loadLastPage(source) }
  println("row count:")
  // Nothing waits here: as the tests show, the total is set by the time this call returns.
  hookUp.loader.updateTotalRowCount(source)
  println("  total ${hookUp.pageModel.totalRowCount}")
  ApplicationManager.getApplication().dispose()
}
