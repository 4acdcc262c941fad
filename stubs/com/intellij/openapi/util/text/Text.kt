// Stand-in for the host (IDE platform): its text helpers.
package com.intellij.openapi.util.text

class HtmlBuilder {
  private val html = StringBuilder()

  fun append(text: String): HtmlBuilder = apply {
    html.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
  }

  fun br(): HtmlBuilder = apply { html.append("<br/>") }

  fun wrapWith(tag: String): HtmlBuilder = apply { html.insert(0, "<$tag>").append("</$tag>") }

  override fun toString(): String = html.toString()
}

object StringUtil {
  /** Undoes backslash escapes: `\n`, `\t` and `\r` are control characters, `\` before any other keeps it. */
  fun unescapeStringCharacters(s: String): String = buildString {
    var i = 0
    while (i < s.length) {
      val c = s[i++]
      if (c != '\\' || i == s.length) append(c)
      else when (val escaped = s[i++]) {
        'n' -> append('\n')
        't' -> append('\t')
        'r' -> append('\r')
        else -> append(escaped)
      }
    }
  }

  /** Cuts [text] to [maxLength] characters, an ellipsis before its last [suffixLength]. */
  fun shortenTextWithEllipsis(text: String, maxLength: Int, suffixLength: Int): String =
    if (text.length <= maxLength) text
    else text.take(maxLength - suffixLength - 1) + "…" + text.takeLast(suffixLength)
}
