/*
 * Runs loader scripts in a remote script service and streams their output into a DataConsumer. The
 * service owns one RemoteServiceAccess, and each runner gets a closure that reuses a cached
 * RemoteLoaderScript until the remote service changes or fails a ping. runLoad opens a session,
 * pulls event batches until fetch returns null, and hands each event to the consumer. If the
 * calling coroutine has a Job, its cancellation closes the session.
 */
package com.intellij.grid.scripting.impl

import com.intellij.concurrency.currentThreadContext
import com.intellij.database.extensions.DataConsumer
import com.intellij.grid.scripting.rt.RemoteLoaderScript
import com.intellij.grid.scripting.rt.RemoteLoaderSession
import com.intellij.grid.scripting.rt.RemoteScriptService
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job
import org.jetbrains.annotations.TestOnly
import java.nio.file.Path

private val logger = logger<RestrictedScriptRunnerService>()

@Service
class RestrictedScriptRunnerService : Disposable {
  private val remote = RemoteServiceAccess(RemoteScriptService::class.java)

  @TestOnly
  fun cleanup() {
    remote.release(Unit, Unit)
  }

  override fun dispose() {
    remote.stopAll()
  }

  fun createLoaderScriptRunner(scriptPath: Path) : LoaderScriptRunner {
    //NB: remoteLoader can be recreated after a server outage occurs on the client side
    val remoteLoader = createFailsafeLoaderScript(scriptPath)
    return RestrictedLoaderScriptRunner(remoteLoader)
  }

  private fun createFailsafeLoaderScript(scriptPath: Path): () -> RemoteLoaderScript {
    var service: RemoteScriptService? = null
    var cache: RemoteLoaderScript? = null
    return {
      // The service is acquired outside the lock, so concurrent callers may each acquire it before
      // one of them updates the shared state.
      val current = remote.acquire(Unit, Unit, null)
      // Inside this lambda, this is the enclosing service, so all runners' closures share one
      // lock.
      synchronized(this){
        // A service whose ping throws is dropped, which forces a new loader script on the next
        // step.
        if (!isValid(service)) {
          service = null
        }
        // If acquire returns a different instance, for example after the server restarted, the old
        // cached script is discarded.
        if (service == null || service != current) {
          service = current
          cache = null
        }
        if (cache == null) {
          cache = service!!.createLoaderScript(scriptPath.toString())
        }
        cache!!
      }
    }
  }

  private fun isValid(service: RemoteScriptService?): Boolean {
    return try {
      service?.ping()
      true
    }
    catch (th: Throwable) {
      logger.warn("Service is dead", th)
      false
    }
  }

  interface LoaderScriptRunner {

    fun runLoad(
      project: Project,
      parameters: Map<String, Any?>,
      dataConsumer: DataConsumer,
    )

    fun cleanup()
  }

  private class RestrictedLoaderScriptRunner(val remoteLoader : () -> RemoteLoaderScript) : LoaderScriptRunner {
    override fun runLoad(project: Project, parameters: Map<String, Any?>, dataConsumer: DataConsumer) {
      startLoading(parameters) { session : RemoteLoaderSession ->
        // once data starts arriving, fetch larger batches
        var fetchCount = 1
        do {
          // fetchCount starts at 1 and becomes 100 after the first Data event; a null batch ends
          // the loop.
          val events = session.fetch(fetchCount, 100)
          if (events == null) break
          events.forEach {
            dispatch(it, dataConsumer)
            if (it is RemoteLoaderSession.Event.Data) {
              fetchCount = 100
            }
          }
        }
        while (true)
      }
    }

    private inline fun startLoading(parameters: Map<String, Any?>, block : (RemoteLoaderSession) -> Unit)
    {
      remoteLoader().startLoading(parameters).use { session ->
        var disposable : DisposableHandle? = null
        currentThreadContext()[Job]?.let {
          //register listener for Job most likely surrounding `use`
          disposable = it.invokeOnCompletion(onCancelling = true, invokeImmediately = true) { session.close() }
        }
        try {
          block(session)
        }
        finally {
          // Removing the handler keeps a later cancellation from closing a session that use has
          // already closed.
          disposable?.dispose()
        }
      }
    }

    private fun dispatch(e: RemoteLoaderSession.Event, dataConsumer: DataConsumer) {
      when (e) {
        is RemoteLoaderSession.Event.Data -> {
          for (objects in e.data) {
            // Each row is passed to the consumer as varargs.
            dataConsumer.consume(*objects)
          }
        }
        is RemoteLoaderSession.Event.Columns -> dataConsumer.consumeColumns(e.names, e.types)
        is RemoteLoaderSession.Event.Error -> throw e.throwable
        is RemoteLoaderSession.Event.Progress -> dataConsumer.consumeMessage(e.message)
      }
    }

    override fun cleanup() {
    }
  }
}
