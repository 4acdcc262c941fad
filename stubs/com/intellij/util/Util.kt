// Stand-in for the host (IDE platform): its function types and event dispatcher.
package com.intellij.util

import java.lang.reflect.Proxy
import java.util.EventListener
import java.util.concurrent.CopyOnWriteArrayList

fun interface Function<P, R> {
  fun `fun`(param: P): R
}

fun interface TripleFunction<A, B, C, R> {
  fun `fun`(a: A, b: B, c: C): R
}

/** Its [multicaster] passes each call on to every listener added. */
class EventDispatcher<T : EventListener> private constructor(listenerClass: Class<T>) {
  private val listeners = CopyOnWriteArrayList<T>()

  /**
   * A throwing listener stops the rest, unlike the platform's dispatcher.
   */
  val multicaster: T = listenerClass.cast(Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { _, method, args ->
    listeners.forEach { method.invoke(it, *(args ?: emptyArray())) }
  })

  fun addListener(listener: T) {
    listeners += listener
  }

  companion object {
    @JvmStatic
    fun <T : EventListener> create(listenerClass: Class<T>): EventDispatcher<T> = EventDispatcher(listenerClass)
  }
}
