package com.intellij.grid.scripting.impl

import com.intellij.database.datagrid.DataConsumer
import java.util.function.Consumer

/** Keeps the last [size] rows it was given, in the order they came. */
class CyclicConsumer(private val size: Int) : Consumer<DataConsumer.Row> {
  private val rows = ArrayDeque<DataConsumer.Row>(size)

  override fun accept(row: DataConsumer.Row) {
    // When full, the oldest row goes first: with size 3, rows 0 to 4 leave 2, 3, 4.
    if (rows.size == size) rows.removeFirst()
    rows.addLast(row)
  }

  fun getRows(): List<DataConsumer.Row> = rows.toList()
}
