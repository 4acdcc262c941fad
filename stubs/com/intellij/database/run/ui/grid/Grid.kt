// Stand-in for the host (grid framework): the grid's edits and the updates of its model.
package com.intellij.database.run.ui.grid

import com.intellij.database.datagrid.DataGridListModel
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridDataHookUp
import com.intellij.database.datagrid.GridModel
import com.intellij.database.datagrid.GridRow

/** The user's edits of the grid; nothing here edits. */
class GridMutationModel(hookUp: GridDataHookUp<GridRow, GridColumn>) : GridModel<GridRow, GridColumn>

/** Puts a loaded page into [model]: the first rows added after a page ended replace the last page's. */
class GridStorageAndModelUpdater(private val model: DataGridListModel, mutationModel: GridMutationModel, storage: Any?) {
  private var pageEnded = true

  fun setColumns(columns: List<GridColumn>) {
    model.columns.clear()
    model.columns.addAll(columns)
  }

  fun addRows(rows: List<GridRow>) {
    if (pageEnded) model.rows.clear()
    pageEnded = false
    model.rows.addAll(rows)
  }

  fun afterLastRowAdded() {
    pageEnded = true
  }
}
