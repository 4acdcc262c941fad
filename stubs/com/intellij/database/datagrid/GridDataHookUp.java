// Stand-in for the host (grid framework): what feeds a grid with data.
package com.intellij.database.datagrid;

public interface GridDataHookUp<R, C> {
  GridPagingModel<R, C> getPageModel();

  GridLoader getLoader();

  GridModel<R, C> getDataModel();

  GridModel<R, C> getMutationModel();
}
