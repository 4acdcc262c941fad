// Stand-in for the host (IDE platform): a part that frees what it holds when disposed.
package com.intellij.openapi

interface Disposable {
  fun dispose()
}
