// Stand-in for the host (IDE platform): application services, created once by the application.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Service

inline fun <reified T : Any> service(): T =
  ApplicationManager.getApplication().getService(T::class.java) ?: throw IllegalStateException("No service ${T::class.java.name}")
