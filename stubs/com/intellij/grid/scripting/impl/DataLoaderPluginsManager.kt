// Stand-in for the host's advertising service, which suggests loader plug-ins for a file. It shows
// nothing here.
package com.intellij.grid.scripting.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object DataLoaderPluginsManager {
  fun showAdIfNeeded(file: VirtualFile, project: Project) {}
}
