// Stand-in for the host (grid framework): the grid's models, requests and loader.
package com.intellij.database.datagrid

import com.intellij.database.connection.throwable.info.SimpleErrorInfo
import com.intellij.openapi.project.Project
import com.intellij.util.Function
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CopyOnWriteArrayList

interface GridColumn

interface GridRow

interface GridModel<R, C>

/** The columns and rows that the grid shows. */
class DataGridListModel(valuesEqual: (Any?, Any?) -> Boolean) : GridModel<GridRow, GridColumn> {
  val columns: MutableList<GridColumn> = CopyOnWriteArrayList()
  val rows: MutableList<GridRow> = CopyOnWriteArrayList()
  val rowCount: Int
    get() = rows.size
}

interface DataGrid {
  val coroutineScope: CoroutineScope
}

class GridRequestSource(val place: RequestPlace?) {
  interface RequestPlace

  class GridRequestPlace(val grid: DataGrid?) : RequestPlace
}

interface GridDataRequest {
  interface DatabaseContext
}

interface GridLoader {
  fun reloadCurrentPage(source: GridRequestSource)
  fun loadNextPage(source: GridRequestSource)
  fun loadPreviousPage(source: GridRequestSource)
  fun loadLastPage(source: GridRequestSource)
  fun loadFirstPage(source: GridRequestSource)
  fun load(source: GridRequestSource, offset: Int)
  fun updateTotalRowCount(source: GridRequestSource)
  fun applyFilterAndSorting(source: GridRequestSource)
  fun updateIsTotalRowCountUpdateable()
}

/** Hands the progress, errors and ends of its requests to the listeners the host adds. */
abstract class GridDataHookUpBase<R, C>(project: Project) : GridDataHookUp<R, C> {
  interface RequestListener {
    fun requestProgress(source: GridRequestSource, progress: String) {}
    fun requestError(source: GridRequestSource, error: SimpleErrorInfo) {}
    fun requestFinished(source: GridRequestSource, success: Boolean) {}
  }

  private val listeners = CopyOnWriteArrayList<RequestListener>()

  fun addRequestListener(listener: RequestListener) {
    listeners += listener
  }

  fun notifyRequestProgress(source: GridRequestSource, progress: String) = listeners.forEach { it.requestProgress(source, progress) }

  fun notifyRequestError(source: GridRequestSource, error: SimpleErrorInfo) = listeners.forEach { it.requestError(source, error) }

  fun notifyRequestFinished(source: GridRequestSource, success: Boolean) = listeners.forEach { it.requestFinished(source, success) }
}

interface MultiPageModel<R, C> : GridPagingModel<R, C> {
  fun setPageSize(pageSize: Int)
  fun setPageStart(pageStart: Int)
  fun setPageEnd(pageEnd: Int)
  fun setTotalRowCount(totalRowCount: Int, precise: Boolean)
  fun setTotalRowCountUpdateable(updateable: Boolean)
}

/**
 * The model and listener are not used here, so page and total changes reach no listener; the grid
 * framework's class reports such changes to its listener.
 */
class MultiPageModelImpl<R, C>(model: GridModel<R, C>, listener: Any?) : MultiPageModel<R, C> {
  private var size = 10
  private var start = 0
  private var end = 0
  private var total = 0
  private var precise = false
  private var updateable = false

  override fun getPageSize() = size
  override fun getPageStart() = start
  override fun getPageEnd() = end
  override fun getTotalRowCount() = total
  override fun isTotalRowCountPrecise() = precise
  override fun setPageSize(pageSize: Int) { size = pageSize }
  override fun setPageStart(pageStart: Int) { start = pageStart }
  override fun setPageEnd(pageEnd: Int) { end = pageEnd }
  override fun setTotalRowCount(totalRowCount: Int, precise: Boolean) {
    total = totalRowCount
    this.precise = precise
  }
  override fun setTotalRowCountUpdateable(updateable: Boolean) { this.updateable = updateable }
}

/** The grid's conversion of loaded values; this host shows the values as the loader gave them. */
class ObjectNormalizer {
  companion object {
    fun convertRows(normalizer: ObjectNormalizer, rows: List<DataConsumer.Row>, columns: List<GridColumn>) {}
  }
}

object ObjectNormalizerProvider {
  fun getCache(): Function<GridDataRequest.DatabaseContext, ObjectNormalizer> = Function { ObjectNormalizer() }
}
