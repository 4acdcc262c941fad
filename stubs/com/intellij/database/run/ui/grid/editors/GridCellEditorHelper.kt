// Stand-in for the host (grid framework): how the grid compares cell values.
package com.intellij.database.run.ui.grid.editors

object GridCellEditorHelper {
  fun areValuesEqual(v1: Any?, v2: Any?): Boolean = v1 == v2
}
