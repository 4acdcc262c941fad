// Stand-in for the host (IDE platform): thrown to cancel running work.
package com.intellij.openapi.progress

open class ProcessCanceledException : RuntimeException()
