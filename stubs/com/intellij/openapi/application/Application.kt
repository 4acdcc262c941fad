// Stand-in for the host (IDE platform): the application, its services and its UI thread (EDT).
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}

class Application : Disposable {
  private val services = ConcurrentHashMap<Class<*>, Any>()
  private val edt = Executors.newSingleThreadExecutor { Thread(it, "EDT").apply { isDaemon = true } }
  internal val edtDispatcher = edt.asCoroutineDispatcher()

  /** Creates a class annotated with [Service] on first request; other classes are no services. */
  fun <T : Any> getService(serviceClass: Class<T>): T? {
    if (!serviceClass.isAnnotationPresent(Service::class.java)) return null
    return serviceClass.cast(services.computeIfAbsent(serviceClass) { it.getDeclaredConstructor().newInstance() })
  }

  fun invokeLater(runnable: Runnable) = edt.execute(runnable)

  /** Disposes the services created so far; a later request creates them anew. */
  override fun dispose() {
    services.values.toList().also { services.clear() }.forEach { (it as? Disposable)?.dispose() }
  }
}

/** The UI thread of [Application.invokeLater], in posting order. */
val Dispatchers.EDT: CoroutineDispatcher
  get() = ApplicationManager.getApplication().edtDispatcher

class ModalityState {
  companion object {
    @JvmStatic
    fun defaultModalityState(): ModalityState = ModalityState()
  }
}

/** This host has no modal dialogs, so a modality state adds nothing to a coroutine's context. */
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext
