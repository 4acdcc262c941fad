// Stand-in for the host (IDE platform): its file path helpers.
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
  fun toSystemDependentName(path: String): String = path.replace('/', File.separatorChar)
}
