// Stand-in for the host (IDE platform): the text of a file open in an editor.
package com.intellij.openapi.editor

interface Document
