// Stand-in for the host (grid framework): names of extension scripts.
package com.intellij.database.extractors

object BaseExtractorsHelper {
  object Script {
    /** The script file name up to its first dot: `CSV-Loader.csv.groovy` is `CSV-Loader`. */
    fun extractSimpleName(name: String): String = name.substringBefore('.')
  }
}
