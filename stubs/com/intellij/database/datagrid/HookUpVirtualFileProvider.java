// Stand-in for the host (grid framework): a hook-up that shows a file.
package com.intellij.database.datagrid;

import com.intellij.openapi.vfs.VirtualFile;

public interface HookUpVirtualFileProvider {
  VirtualFile getVirtualFile();
}
