/*
 * Holds the process's single engine, creating it on demand under a lock so that concurrent callers
 * share one.
 */
package com.elsalia.elsalia_phone

import android.content.Context
import com.elsalia.elsalia_phone.call.CallSurfacePlugin
import engine.Engine

/**
 * Starts the engine that runs the app's JS once per process and attaches [CallSurfacePlugin] to
 * it, so that the notification and call surfaces can wake it from a broadcast.
 */
object EngineHost {
  private var engine: Engine? = null

  /**
   * The running engine, started with the application context on the first call. A failed start
   * throws and keeps nothing, so a later call tries again.
   */
  @Synchronized
  fun ensure(context: Context): Engine =
    engine ?: Engine(context.applicationContext).also {
      // Attaching here flushes any actions the plugin queued before an engine existed.
      CallSurfacePlugin.attach(it)
      engine = it
    }
}
