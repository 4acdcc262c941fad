// Stand-in for the host (grid framework): which page of the rows the grid shows.
package com.intellij.database.datagrid;

public interface GridPagingModel<R, C> {
  int getPageStart();

  int getPageEnd();

  int getPageSize();

  int getTotalRowCount();

  boolean isTotalRowCountPrecise();
}
