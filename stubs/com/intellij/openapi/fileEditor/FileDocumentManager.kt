// Stand-in for the host (IDE platform): the editors' documents. This host opens no editor, so no
// file has a document to save.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile

class FileDocumentManager {
  fun getCachedDocument(file: VirtualFile): Document? = null

  fun saveDocument(document: Document) {}

  companion object {
    private val instance = FileDocumentManager()

    @JvmStatic
    fun getInstance(): FileDocumentManager = instance
  }
}
