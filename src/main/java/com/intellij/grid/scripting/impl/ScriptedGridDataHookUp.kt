/*
 * Connects a data file to a paged grid by running a DataLoader over the file and passing the
 * values it reports into a list model. The GridLoader from getLoader saves the file's open
 * document, then launches loadImpl on the EDT. loadImpl streams the file through RowsConsumer,
 * which skips rows before the page offset and stops the loader by throwing PageEndException at the
 * page end. Columns and rows reach the model updater through invokeLater, and the page model is
 * then updated from the number of rows read. ScriptedLoaderFileConfig keeps a nullable
 * first-row-is-header flag per file, cached under a Key and stored in a file attribute.
 */
package com.intellij.grid.scripting.impl

import com.intellij.database.DataGridBundle
import com.intellij.database.GridScopeProvider
import com.intellij.database.connection.throwable.info.SimpleErrorInfo
import com.intellij.database.datagrid.DataConsumer
import com.intellij.database.datagrid.DataGridListModel
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridDataHookUp
import com.intellij.database.datagrid.GridDataHookUpBase
import com.intellij.database.datagrid.GridDataRequest
import com.intellij.database.datagrid.GridLoader
import com.intellij.database.datagrid.GridModel
import com.intellij.database.datagrid.GridPagingModel
import com.intellij.database.datagrid.GridRequestSource
import com.intellij.database.datagrid.GridRow
import com.intellij.database.datagrid.HookUpVirtualFileProvider
import com.intellij.database.datagrid.MultiPageModel
import com.intellij.database.datagrid.MultiPageModelImpl
import com.intellij.database.datagrid.ObjectNormalizer
import com.intellij.database.datagrid.ObjectNormalizerProvider
import com.intellij.database.extensions.DataConsumer as ExtensionsDataConsumer
import com.intellij.database.loaders.DataLoader
import com.intellij.database.run.ui.grid.GridMutationModel
import com.intellij.database.run.ui.grid.GridStorageAndModelUpdater
import com.intellij.database.run.ui.grid.editors.GridCellEditorHelper
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.openapi.vfs.newvfs.AttributeInputStream
import com.intellij.openapi.vfs.newvfs.AttributeOutputStream
import com.intellij.openapi.vfs.newvfs.FileAttribute
import com.intellij.util.TripleFunction
import java.io.IOException
import java.sql.Types
import java.util.function.BiConsumer
import java.util.function.Consumer
import java.util.function.Supplier
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * valuesEqual defaults to GridCellEditorHelper.areValuesEqual and also receives this hook-up as
 * its third argument, so a caller-supplied comparison can consult the grid's state.
 */
class ScriptedGridDataHookUp @JvmOverloads constructor(
  private val project: Project,
  private val myLoaderProvider: () -> DataLoader?,
  private val file: VirtualFile,
  private val myFirstRowIsHeader: Supplier<Boolean>,
  valuesEqual: TripleFunction<Any?, Any?, GridDataHookUp<GridRow, GridColumn>, Boolean> = TripleFunction { v1, v2, _ ->
    GridCellEditorHelper.areValuesEqual(v1, v2)
  },
) : GridDataHookUpBase<GridRow, GridColumn>(project), HookUpVirtualFileProvider {
  private val myNormalizerCache = ObjectNormalizerProvider.getCache()
  // The list model compares cell values through valuesEqual, bound to this hook-up.
  private val myModel: DataGridListModel = DataGridListModel { v1, v2 -> valuesEqual.`fun`(v1, v2, this) }
  private val myMutationModel = GridMutationModel(this)
  // Updates from loading go through this updater, which writes to both the list model and the
  // mutation model.
  private val myModelUpdater = GridStorageAndModelUpdater(myModel, myMutationModel, null)

  override fun getPageModel(): GridPagingModel<GridRow, GridColumn> {
    return myPageModel
  }

  // A new loader object is built on each call; self keeps a handle on the hook-up because inside
  // the anonymous object this means the loader.
  override fun getLoader(): GridLoader {
    val self = this
    return object : GridLoader {
      override fun reloadCurrentPage(source: GridRequestSource) {
        load(source, pageModel.pageStart)
      }

      override fun loadNextPage(source: GridRequestSource) {
        load(source, pageModel.pageEnd)
      }

      override fun loadPreviousPage(source: GridRequestSource) {
        // Clamped at 0, so with pageStart 30 and pageSize 50 the previous page starts at row 0.
        load(source, Math.max(pageModel.pageStart - pageModel.pageSize, 0))
      }

      override fun loadLastPage(source: GridRequestSource) {
        // An offset of -1 means the last page; consumeRows and loadImpl treat any negative offset
        // as counting back from the end of the file.
        load(source, -1)
      }

      override fun loadFirstPage(source: GridRequestSource) {
        load(source, 0)
      }

      override fun load(source: GridRequestSource, offset: Int) {
        // Saves first so that edits held only in the open document are on disk before the loader
        // reads the file.
        saveFile()
        // Requests not placed in a grid fall back to the application-level scope from
        // GridScopeProvider.
        val cs = (source.place as? GridRequestSource.GridRequestPlace)?.grid?.coroutineScope
                 ?: service<GridScopeProvider>().cs
        // UNDISPATCHED starts loadImpl at once in the calling thread, up to its first suspension;
        // the EDT dispatcher and default modality apply to any later resumption.
        cs.launch(ModalityState.defaultModalityState().asContextElement() +
                          Dispatchers.EDT,
                  CoroutineStart.UNDISPATCHED
        ) { loadImpl(source, offset) }
      }

      fun notifyProgress(source: GridRequestSource, progress: String?) {
        val html = HtmlBuilder()
          .append(DataGridBundle.message("progress.text.loading.script"))
        if (progress != null) {
          html.br()
          // Long progress text is cut to at most 50 characters, keeping the last 10 after the
          // ellipsis.
          html.append(StringUtil.shortenTextWithEllipsis(progress, 50, 10))
        }
        notifyRequestProgress(source, html.wrapWith("center").wrapWith("body").wrapWith("html").toString())
      }

      fun saveFile() {
        val fdm = FileDocumentManager.getInstance()
        val document: Document? = fdm.getCachedDocument(self.file)
        if (document != null) {
          fdm.saveDocument(document)
        }
      }

      suspend fun loadImpl(source: GridRequestSource, offset: Int) {
        val context = Context()
        val ps = pageModel.pageSize
        // With offset 100 and page size 50 the read stops at 150; a last-page request or a page
        // size of 0 or less reads the whole file.
        val endOffset = if (ps > 0 && offset >= 0) (offset + ps) else Int.MAX_VALUE
        try {
          // Columns are published on a later EDT event, queued during loading, so they are set
          // before the row batch below converts values against myModel.columns.
          val consumer = Consumer<List<DataConsumer.Column>> { columns: List<DataConsumer.Column> ->
            ApplicationManager.getApplication().invokeLater { self.myModelUpdater.setColumns(columns) }
          }
          consumeRows(offset,
                      ps,
                      endOffset,
                      consumer,
                      { rows: List<DataConsumer.Row>, fetched: Int? ->
                        if (self.myModel.rowCount == 0) {
                          // The loading-data progress text is sent only while the model is still
                          // empty.
                          notifyRequestProgress(source, DataGridBundle.message("progress.text.loading.data"))
                        }
                        ApplicationManager.getApplication().invokeLater {
                          // Values are normalized for the current columns before being added.
                          ObjectNormalizer.convertRows(self.myNormalizerCache.`fun`(context), rows, self.myModel.columns)
                          self.myModelUpdater.addRows(rows)
                          // For the last page, rows come from the end of the file, so the start is
                          // counted back from the total read. For example, 230 rows with ps 50
                          // gives a start of 180, and a file shorter than a page starts at 0.
                          val pageStart = if (offset < 0) (if (ps <= 0) 0 else Math.max(fetched!! - ps, 0)) else offset
                          self.myPageModel.setPageStart(pageStart)
                          // fetched is the number of data rows read, header excluded, and is never
                          // null here because consumeRows always passes rowIdx.
                          self.myPageModel.setPageEnd(fetched!!)
                          // The total only changes while it is imprecise. If endOffset exceeds
                          // fetched the file ended inside the page, so the total becomes exact:
                          // offset 0, page size 50 and 30 rows give a precise total of 30.
                          if (!self.myPageModel.isTotalRowCountPrecise && (fetched > self.myPageModel.totalRowCount ||
                                                                           endOffset > fetched)
                          ) {
                            self.myPageModel.setTotalRowCount(fetched, endOffset > fetched)
                          }
                          self.myModelUpdater.afterLastRowAdded()
                          notifyRequestFinished(source, true)
                        }
                      },
                      source)
        }
        catch (c: ProcessCanceledException) {
          // Cancellation marks the request unfinished and is rethrown; any other failure is
          // reported as an error instead.
          notifyRequestFinished(source, false)
          throw c
        }
        catch (e: Throwable) {
          notifyRequestError(source, SimpleErrorInfo.create(e))
          notifyRequestFinished(source, false)
        }
      }

      private fun loadFromFile(source: GridRequestSource, dataConsumer: ExtensionsDataConsumer) {
        DataLoaderPluginsManager.showAdIfNeeded(self.file, self.project)
        notifyProgress(source, DataGridBundle.message("data.loaders.waiting"))
        // A missing loader surfaces as an IllegalArgumentException, which loadImpl reports as a
        // request error.
        val loader = self.myLoaderProvider.invoke() ?: throw IllegalArgumentException("No loader for " + self.file.name)
        loader.loadFromFile(self.project, self.file, dataConsumer)
      }

      fun consumeRows(offset: Int,
                      ps: Int,
                      endOffset: Int,
                      columnsConsumer: Consumer<List<DataConsumer.Column>>,
                      rowsConsumer: BiConsumer<List<DataConsumer.Row>, Int?>,
                      source: GridRequestSource) {
        val rows = ArrayList<DataConsumer.Row>()
        // For a last-page request with a positive page size, rows go to a CyclicConsumer sized to
        // one page and are collected from it after loading; otherwise they are added to the list
        // directly.
        val consumer: Consumer<DataConsumer.Row> =
          if (offset < 0 && ps > 0) CyclicConsumer(ps)
          else Consumer { e: DataConsumer.Row -> rows.add(e) }
        // With a negative offset, every data row satisfies rowIdx >= offset, so all of them reach
        // the consumer.
        val dataConsumer = RowsConsumer(
          offset,
          endOffset,
          self.myFirstRowIsHeader.get() == true,
          consumer,
          columnsConsumer,
          { progress: String? ->
            notifyProgress(
              source,
              progress
            )
          })
        // PageEndException is a ProcessCanceledException, so it is caught here as a normal stop at
        // the page end rather than reaching loadImpl's cancellation handler.
        try {
          loadFromFile(source, dataConsumer)
        }
        catch (ignore: PageEndException) {
        }
        if (consumer is CyclicConsumer) {
          rows.addAll(consumer.getRows())
        }
        // When the page end stopped the read, rowIdx equals endOffset; otherwise it is the file's
        // data row count.
        rowsConsumer.accept(rows, dataConsumer.rowIdx)
      }

      /**
       * The total row count is found by reading the whole file synchronously on the calling
       * thread, without saving the document first.
       */
      override fun updateTotalRowCount(source: GridRequestSource) {
        try {
          val consumer = CountConsumer(
            { progress: String? ->
              notifyProgress(
                source,
                progress
              )
            })
          loadFromFile(source, consumer)
          self.myPageModel.setTotalRowCount(Math.max(consumer.count, 0), true)
          notifyRequestFinished(source, true)
        }
        catch (c: ProcessCanceledException) {
          notifyRequestFinished(source, false)
          throw c
        }
        catch (e: Exception) {
          notifyRequestError(source, SimpleErrorInfo.create(e))
          notifyRequestFinished(source, false)
        }
      }

      override fun applyFilterAndSorting(source: GridRequestSource) {
        // Filtering and sorting are not applied; the request is reported as unfinished.
        notifyRequestFinished(source, false)
      }

      override fun updateIsTotalRowCountUpdateable() {
        self.myPageModel.setTotalRowCountUpdateable(true)
      }
    }
  }

  override fun getMutationModel(): GridModel<GridRow, GridColumn> {
    return myMutationModel
  }

  override fun getDataModel(): GridModel<GridRow, GridColumn> {
    return myModel
  }

  override fun getVirtualFile(): VirtualFile {
    return file
  }

  private val myPageModel: MultiPageModel<GridRow, GridColumn> = MultiPageModelImpl(myMutationModel, null)

  // Empty context object passed to the normalizer cache when rows are converted.
  class Context : GridDataRequest.DatabaseContext

  private inner class CountConsumer(val messageConsumer: Consumer<String?>) : ExtensionsDataConsumer() {
    private var cnt: Int

    init {
      // Starting at -1 when the first row is a header keeps that row out of the count; the count
      // getter clamps an empty file to 0.
      cnt = if (myFirstRowIsHeader.get() == true) -1 else 0
    }

    override fun consumeColumns(names: Array<String>?, types: Array<Class<*>>?) {
    }

    override fun consume(vararg row: Any?) {
      cnt++
    }

    override fun consumeMessage(message: String?) {
      messageConsumer.accept(message)
    }

    val count: Int
      get() = Math.max(cnt, 0)
  }

  private class PageEndException : ProcessCanceledException()

  private class RowsConsumer(
    private val myOffset: Int,
    private val myEndOffset: Int,
    firstRowIsHeader: Boolean,
    private val myRowConsumer: Consumer<DataConsumer.Row>,
    private val myColumnsConsumer: Consumer<List<DataConsumer.Column>>,
    private val messageConsumer: Consumer<String?>,
  ) : ExtensionsDataConsumer() {
    private var columnsAreSetByScript = false
    private var columnsToSet: List<DataConsumer.Column> = ArrayList()
    /**
     * A value of -1 means the next row is the header; data rows are numbered from 0, and after
     * loading this holds the number of data rows read.
     */
    var rowIdx: Int

    init {
      rowIdx = if (firstRowIsHeader) -1 else 0
    }

    /**
     * Columns declared by the script take their type names from the given classes and are marked
     * so that the first data row no longer infers types; a header row still renames them.
     */
    override fun consumeColumns(names: Array<String>, types: Array<Class<*>>) {
      val columns = ArrayList<DataConsumer.Column>(names.size)
      for (name in names) {
        val idx = columns.size
        val type = types[idx]
        columns.add(
          DataConsumer.Column(
            idx,
            name,
            Types.OTHER,
            type.getSimpleName(),
            type.getName()) //NON-NLS
        )
      }
      columnsToSet = columns
      columnsAreSetByScript = true
    }

    override fun consume(vararg row: Any?) {
      updateColumnsFromData(row)
      // The header row is never emitted, and rows before the offset are skipped: with offset 100
      // and end 150, rows 0 to 99 are dropped and the exception follows row 149.
      if (rowIdx != -1) {
        if (rowIdx >= myOffset) {
          myRowConsumer.accept(DataConsumer.Row.create(rowIdx, *row))
        }
      }
      rowIdx++
      if (rowIdx >= myEndOffset) {
        // Throwing unwinds through the loader, which is the only way this consumer can stop it
        // early.
        throw PageEndException()
      }
    }

    override fun consumeMessage(message: String?) {
      messageConsumer.accept(message)
    }

    fun updateColumnsFromData(row: Array<out Any?>) {
      // A header row renames columns by position and keeps any type already set for that position.
      if (rowIdx == -1) {
        val columns = ArrayList<DataConsumer.Column>(row.size)
        for (v in row) {
          val idx = columns.size
          val prevColumn = columnsToSet.getOrNull(idx)
          columns.add(withNewName(v.toString(), prevColumn, idx))
        }
        columnsToSet = columns
      }
      // Columns are inferred and published only at the first data row, so a file holding nothing
      // but a header row never publishes its columns.
      if (rowIdx != 0) return
      if (!columnsAreSetByScript) {
        val columns = ArrayList<DataConsumer.Column>(row.size)
        for (v in row) {
          val idx = columns.size
          val prevColumn = columnsToSet.getOrNull(idx)
          // Types come from the first data row's values; a null value gives Object, and unnamed
          // columns are called C plus their index.
          val type = if (v == null) Any::class.java else v.javaClass
          columns.add(DataConsumer.Column(
            idx,
            if (prevColumn == null) "C" + idx else prevColumn.getName(),
            Types.OTHER,
            type.getSimpleName(),
            type.getName()))
        }
        // Columns from the header or script that are wider than the first data row are kept at the
        // end.
        while (columns.size < columnsToSet.size) {
          columns.add(columnsToSet.get(columns.size))
        }
        columnsToSet = columns
      }
      myColumnsConsumer.accept(columnsToSet)
    }

    companion object {
      /**
       * Keeps the earlier column's type details under the new name, or uses Object when no column
       * was set at that position.
       */
      private fun withNewName(name: String,
                              prevColumn: DataConsumer.Column?,
                              idx: Int): DataConsumer.Column {
        if (prevColumn == null) {
          val type = Any::class.java
          return DataConsumer.Column(
            idx,
            name,
            Types.OTHER,
            type.getSimpleName(),
            type.getName()) //NON-NLS
        }
        return DataConsumer.Column(
          idx,
          name,
          prevColumn.getType(),
          prevColumn.getTypeName(),
          prevColumn.getJavaClassName()) //NON-NLS
      }
    }
  }

  // Equality and hash depend only on the nullable flag, which lets modify and set skip unchanged
  // writes.
  class ScriptedLoaderFileConfig(val firstRowIsHeader: Boolean?) {
    fun withFirstRowIsHeader(firstRowIsHeader: Boolean?): ScriptedLoaderFileConfig {
      return ScriptedLoaderFileConfig(firstRowIsHeader)
    }

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is ScriptedLoaderFileConfig) return false
      return firstRowIsHeader == other.firstRowIsHeader
    }

    override fun hashCode(): Int {
      return firstRowIsHeader.hashCode()
    }

    companion object {
      private val SCRIPTED_LOADER_CONFIG_ATTR = FileAttribute("scripted_loader_config", 1, true) //NON-NLS
      private val SCRIPTED_LOADER_CONFIG: Key<ScriptedLoaderFileConfig> = Key.create("SCRIPTED_LOADER_CONFIG") //NON-NLS
      private val DEFAULT: ScriptedLoaderFileConfig = ScriptedLoaderFileConfig(null)

      /**
       * A cached value is returned first. The DEFAULT instance is not cached, so files without a
       * stored config are read from the attribute again on every call, and the identity check
       * works because read returns that same instance.
       */
      fun get(file: VirtualFile): ScriptedLoaderFileConfig {
        var res = SCRIPTED_LOADER_CONFIG.get(file)
        if (res != null) {
          return res
        }
        res = read(file)
        if (res !== DEFAULT) {
          SCRIPTED_LOADER_CONFIG.set(file, res)
        }
        return res
      }

      /**
       * The transform sees the current config; the cache and attribute are updated only when the
       * result differs.
       */
      fun modify(file: VirtualFile, transform: (ScriptedLoaderFileConfig) -> ScriptedLoaderFileConfig) {
        val current = get(file)
        val config = transform(current)
        if (current == config) return
        SCRIPTED_LOADER_CONFIG.set(file, config)
        write(file, config)
      }

      fun set(file: VirtualFile, config: ScriptedLoaderFileConfig) {
        val current = get(file)
        if (current == config) return
        SCRIPTED_LOADER_CONFIG.set(file, config)
        write(file, config)
      }

      /**
       * Files without an id keep the config only in the in-memory key; write failures are logged,
       * not thrown.
       */
      private fun write(file: VirtualFile, config: ScriptedLoaderFileConfig) {
        if (file !is VirtualFileWithId) {
          return
        }
        try {
          SCRIPTED_LOADER_CONFIG_ATTR.writeFileAttribute(file).use { stream ->
            writeNullableBool(stream, config.firstRowIsHeader)
          }
        }
        catch (e: IOException) {
          Logger.getInstance(ScriptedLoaderFileConfig::class.java).warn(e)
        }
      }

      /**
       * A missing attribute or a read failure yields DEFAULT, whose flag is null.
       */
      private fun read(file: VirtualFile): ScriptedLoaderFileConfig {
        try {
          return (if (file is VirtualFileWithId) SCRIPTED_LOADER_CONFIG_ATTR.readFileAttribute(file) else null)?.use { stream ->
            ScriptedLoaderFileConfig(readNullableBool(stream))
          } ?: DEFAULT
        }
        catch (e: IOException) {
          Logger.getInstance(ScriptedLoaderFileConfig::class.java).warn(e)
        }
        return DEFAULT
      }

      @Throws(IOException::class)
      private fun writeNullableBool(stream: AttributeOutputStream, b: Boolean?) {
        // The flag is stored in one byte: -1 for null, 1 for true, 0 for false.
        stream.writeByte(if (b == null) (-1) else if (b) 1 else 0)
      }

      @Throws(IOException::class)
      private fun readNullableBool(stream: AttributeInputStream): Boolean? {
        val b = stream.readByte().toInt()
        // Any byte other than -1 or 1 reads back as false.
        return if (b == -1) null else b == 1
      }
    }
  }
}
