// Stand-in for the host (IDE platform): a file of its virtual file system, on the local disk.
package com.intellij.openapi.vfs

import java.io.File
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

open class VirtualFile(private val file: Path) {
  val name: String
    get() = file.fileName.toString()

  /** The path with `/` separators. */
  val path: String
    get() = file.toString().replace(File.separatorChar, '/')

  val userData = ConcurrentHashMap<Any, Any>()
}

/** A file that the host has given an id, under which it keeps the file's attributes. */
interface VirtualFileWithId {
  val id: Int
}
