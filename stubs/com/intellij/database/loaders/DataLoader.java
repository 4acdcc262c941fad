// Stand-in for the host (grid framework): a loader that turns a file into rows.
package com.intellij.database.loaders;

import com.intellij.database.extensions.DataConsumer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface DataLoader {
  String getId();

  String getDisplayName();

  boolean isTableFirstFormat();

  Iterable<String> getAssociatedExtensions();

  boolean isSuitable(VirtualFile file);

  void loadFromFile(Project project, VirtualFile file, DataConsumer dataConsumer) throws Exception;
}
