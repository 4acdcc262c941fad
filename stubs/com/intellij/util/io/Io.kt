// Stand-in for the host (IDE platform): its file helpers.
package com.intellij.util.io

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path

fun Path.inputStreamIfExists(): InputStream? = try {
  Files.newInputStream(this)
}
catch (e: NoSuchFileException) {
  null
}
