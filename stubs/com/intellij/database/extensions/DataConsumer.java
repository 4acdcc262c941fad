// Stand-in for the host (grid framework): what a loader script hands its columns, rows and messages to.
package com.intellij.database.extensions;

public abstract class DataConsumer {
  public abstract void consumeColumns(String[] names, Class<?>[] types);

  public abstract void consume(Object... row);

  public abstract void consumeMessage(String message);
}
