package com.intellij.grid.scripting.impl

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * A value computed on first use and kept, a failure too, while [stamp] gives the same stamp; when
 * the stamp changes it is computed again and the old value is disposed.
 */
class LazyStampedCache<T, S>(private val compute: () -> T, private val stamp: () -> S, private val dispose: (T) -> Unit = {}) {
  private var cached: Pair<S, Result<T>>? = null

  val result: Result<T>
    @Synchronized get() {
      val current = stamp()
      cached?.let {
        // A failure is kept like a value until the stamp changes. Only a successful old value is
        // disposed.
        if (it.first == current) return it.second
        it.second.onSuccess(dispose)
      }
      // The stamp is read before compute runs, so a change during compute shows at the next read.
      return runCatching(compute).also { cached = current to it }
    }

  @Synchronized
  fun drop() {
    cached?.second?.onSuccess(dispose)
    cached = null
  }
}

/** The file's modification time, or -1 when it can't be read. */
fun stamp(path: Path): Long = try {
  Files.getLastModifiedTime(path).to(TimeUnit.NANOSECONDS)
}
catch (e: IOException) {
  -1
}
