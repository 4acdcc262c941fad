// Stand-in for the host (IDE platform): the remote client of a shared session. This host has none.
package com.intellij.codeWithMe

class ClientId {
  companion object {
    val currentOrNull: ClientId?
      get() = null
  }
}
