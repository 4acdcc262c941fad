// Stand-in for the host (IDE platform): a typed key of user data kept on a file.
package com.intellij.openapi.util

import com.intellij.openapi.vfs.VirtualFile

class Key<T> private constructor(name: String) {
  @Suppress("UNCHECKED_CAST")
  fun get(file: VirtualFile): T? = file.userData[this] as T?

  fun set(file: VirtualFile, value: T?) {
    if (value == null) file.userData.remove(this) else file.userData[this] = value
  }

  companion object {
    @JvmStatic
    fun <T> create(name: String): Key<T> = Key(name)
  }
}
