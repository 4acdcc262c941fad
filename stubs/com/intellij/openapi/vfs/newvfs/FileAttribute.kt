// Stand-in for the host (IDE platform): attributes of files with an id, kept in memory while the
// program runs.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Version and fixedSize are ignored here; the platform discards values of another version.
 */
class FileAttribute(name: String, version: Int, fixedSize: Boolean) {
  private val values = ConcurrentHashMap<Int, ByteArray>()

  fun readFileAttribute(file: VirtualFile): AttributeInputStream? =
    values[(file as VirtualFileWithId).id]?.let { AttributeInputStream(it) }

  /** The bytes written are kept when the stream is closed. */
  fun writeFileAttribute(file: VirtualFile): AttributeOutputStream {
    val id = (file as VirtualFileWithId).id
    return AttributeOutputStream(ByteArrayOutputStream()) { values[id] = it }
  }
}

class AttributeInputStream(bytes: ByteArray) : DataInputStream(ByteArrayInputStream(bytes))

class AttributeOutputStream(private val bytes: ByteArrayOutputStream, private val onClose: (ByteArray) -> Unit) :
  DataOutputStream(bytes) {
  override fun close() {
    super.close()
    onClose(bytes.toByteArray())
  }
}
