/*
 * Drives ScriptedGridDataHookUp with the example CSV loader and reads the results from the page
 * model, the list model and a queue. The request listener fills that queue with error and finished
 * outcomes. Each request is followed by a blocking take, so the models are read only after the
 * load has ended. The tests cover paging with and without a known total, row counting with the
 * header setting, the outcomes of failed requests, and how the header setting is kept per file.
 */
package com.intellij.grid.scripting.impl

import com.intellij.database.connection.throwable.info.SimpleErrorInfo
import com.intellij.database.datagrid.DataConsumer
import com.intellij.database.datagrid.DataGridListModel
import com.intellij.database.datagrid.GridDataHookUpBase
import com.intellij.database.datagrid.GridLoader
import com.intellij.database.datagrid.GridRequestSource
import com.intellij.database.datagrid.MultiPageModel
import com.intellij.database.loaders.DataLoader
import com.intellij.grid.scripting.impl.ScriptedGridDataHookUp.ScriptedLoaderFileConfig
import com.intellij.openapi.vfs.VirtualFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue

class ScriptedGridDataHookUpTest {
  @TempDir
  lateinit var dir: Path

  private val source = GridRequestSource(null)
  /**
   * The path is relative to the working folder; id 11 keeps this file's header setting apart from
   * files with other ids.
   */
  private val people = fileWithId(Path.of("example/people.csv"), id = 11)
  private val outcomes = LinkedBlockingQueue<String>()

  /**
   * Every hook-up of a test puts its outcomes into the same queue, and its page size of 3 makes
   * people.csv span several pages.
   */
  private fun hookUp(loader: DataLoader?, file: VirtualFile = people) =
    ScriptedGridDataHookUp(project, { loader }, file, { ScriptedLoaderFileConfig.get(file).firstRowIsHeader == true }).apply {
      (pageModel as MultiPageModel).setPageSize(3)
      addRequestListener(object : GridDataHookUpBase.RequestListener {
        override fun requestError(source: GridRequestSource, error: SimpleErrorInfo) = outcomes.put("error ${error.message}")
        override fun requestFinished(source: GridRequestSource, success: Boolean) = outcomes.put("finished $success")
      })
    }

  /** The page after [request] as `start-end/total[ precise]: first row number..last row number`. */
  private fun ScriptedGridDataHookUp.page(request: GridLoader.() -> Unit): String {
    loader.request()
    // An error outcome comes before finished false, so a failed load fails this assertion with the
    // error text.
    assertEquals("finished true", outcomes.take())
    val rows = (dataModel as DataGridListModel).rows.map { (it as DataConsumer.Row).rowNum }
    return "${pageModel.pageStart}-${pageModel.pageEnd}/${pageModel.totalRowCount}" +
           (if (pageModel.isTotalRowCountPrecise) " precise" else "") + ": $rows"
  }

  @Test
  fun `pages through the file with its first row as header`() {
    ScriptedLoaderFileConfig.set(people, ScriptedLoaderFileConfig(true))
    val hookUp = hookUp(ScriptedDataLoader(exampleScript))
    // Row numbers start at 0 with the first data row, the header left out. The total is 3 and not
    // precise, because only the first page has been read.
    assertEquals("0-3/3: [0, 1, 2]", hookUp.page { loadFirstPage(source) })
    val model = hookUp.dataModel as DataGridListModel
    assertEquals("[name:String, age:Integer, city:String]", model.columns.toString())
    assertEquals(listOf("Ada", 36, "London"), (model.rows[0] as DataConsumer.Row).values.toList())
    assertEquals("3-6/6: [3, 4, 5]", hookUp.page { loadNextPage(source) })
    // The file has 7 data rows, so the last page of 3 starts at 7 - 3 = 4 and ends at 7, after
    // rows 4 to 6, and the total becomes precise.
    assertEquals("4-7/7 precise: [4, 5, 6]", hookUp.page { loadLastPage(source) })
    (hookUp.pageModel as MultiPageModel).setPageSize(10)
    // With a page size of 10, which exceeds the 7 rows, the last page starts at 0 and holds every
    // row.
    assertEquals("0-7/7 precise: [0, 1, 2, 3, 4, 5, 6]", hookUp.page { loadLastPage(source) })
  }

  @Test
  fun `counts the rows, the header row left out`() {
    val hookUp = hookUp(ScriptedDataLoader(exampleScript))
    // The setting is made after the hook-up was built and still counts, because the predicate
    // reads it at each request.
    ScriptedLoaderFileConfig.set(people, ScriptedLoaderFileConfig(true))
    hookUp.loader.updateTotalRowCount(source)
    assertEquals(7, hookUp.pageModel.totalRowCount)
    ScriptedLoaderFileConfig.set(people, ScriptedLoaderFileConfig(false))
    hookUp.loader.updateTotalRowCount(source)
    // Without a header, the header line is counted as a row: 7 becomes 8.
    assertEquals(8, hookUp.pageModel.totalRowCount)
  }

  @Test
  fun `reports a missing loader, a failing script and filtering as unsuccessful requests`() {
    hookUp(null).loader.loadFirstPage(source)
    assertEquals(listOf("error No loader for people.csv", "finished false"), listOf(outcomes.take(), outcomes.take()))
    hookUp(null).loader.updateTotalRowCount(source)
    // poll rather than take: both outcomes are already queued when updateTotalRowCount returns.
    assertEquals(listOf("error No loader for people.csv", "finished false"), listOf(outcomes.poll(), outcomes.poll()))
    val failing = ScriptedDataLoader(writeScript(dir, "Failing.groovy", "throw new IllegalStateException('broken row 3')"))
    hookUp(failing).loader.loadFirstPage(source)
    // The error text is the message of the exception the script threw, not the script engine's
    // wrapper.
    assertEquals(listOf("error broken row 3", "finished false"), listOf(outcomes.take(), outcomes.take()))
    hookUp(failing).loader.applyFilterAndSorting(source)
    // A filter and sort request ends unsuccessfully without an error outcome.
    assertEquals("finished false", outcomes.take())
  }

  @Test
  fun `remembers per file whether its first row is a header`() {
    val file = fileWithId(dir.resolve("a.csv"), id = 42)
    assertNull(ScriptedLoaderFileConfig.get(file).firstRowIsHeader)
    ScriptedLoaderFileConfig.set(file, ScriptedLoaderFileConfig(true))
    // A new object with the same id sees the setting; the id, not the object, is the key.
    assertEquals(true, ScriptedLoaderFileConfig.get(fileWithId(dir.resolve("a.csv"), id = 42)).firstRowIsHeader)
    ScriptedLoaderFileConfig.modify(file) { it.withFirstRowIsHeader(false) }
    assertEquals(false, ScriptedLoaderFileConfig.get(fileWithId(dir.resolve("a.csv"), id = 42)).firstRowIsHeader)
    ScriptedLoaderFileConfig.set(file, ScriptedLoaderFileConfig(null))
    assertNull(ScriptedLoaderFileConfig.get(fileWithId(dir.resolve("a.csv"), id = 42)).firstRowIsHeader)

    val withoutId = VirtualFile(dir.resolve("b.csv"))
    ScriptedLoaderFileConfig.set(withoutId, ScriptedLoaderFileConfig(true))
    assertEquals(true, ScriptedLoaderFileConfig.get(withoutId).firstRowIsHeader)
    // A file without an id keeps its setting only on that object, so a new object for the same
    // path sees none.
    assertNull(ScriptedLoaderFileConfig.get(VirtualFile(dir.resolve("b.csv"))).firstRowIsHeader)
  }
}
