/*
 * Routes surface actions to the engine as named events, and queues them while no engine is
 * attached. It turns the engine's notificationDone answer into the final update of the tapped
 * notification. attach and action share one lock, so queued actions always reach the engine before
 * any action sent directly after attach.
 */
package com.elsalia.elsalia_phone.call

import engine.Engine

/**
 * The bridge between the Android surfaces (notification buttons, the call notification, Telecom)
 * and the engine that runs the JS call controller: actions go to the engine as events, and the
 * engine's answer to a notification action comes back here.
 */
object CallSurfacePlugin : Engine.Plugin {
  /** The engine's answer to a notification action: {tag, ok, message}. */
  const val NOTIFICATION_DONE = "notificationDone"

  private var engine: Engine? = null

  /** Actions handed over before an engine was attached; a broadcast can come before the start. */
  private val waiting = mutableListOf<Pair<String, Map<String, Any?>>>()

  /** Attaches the plugin to [engine] and delivers what waited for one, in order. */
  @Synchronized
  fun attach(engine: Engine) {
    engine.attach(this)
    this.engine = engine
    // Flushed inside the lock, so an action arriving meanwhile waits and lands after the queued
    // ones.
    waiting.forEach { (name, data) -> engine.send(name, data) }
    waiting.clear()
  }

  /** Hands the action [name] with its [data] to the JS call controller. */
  @Synchronized
  fun action(name: String, data: Map<String, Any?> = emptyMap()) {
    // A local copy, so that the null check smart-casts.
    val engine = engine
    if (engine == null) waiting += name to data else engine.send(name, data)
  }

  /** Ends the working state of the notification that the JS side has done (or failed) the work for. */
  override fun onAnswer(name: String, data: Map<String, Any?>) {
    // Answers before attach, or without a String tag, are ignored. A missing message posts an
    // empty text.
    val context = engine?.context ?: return
    val tag = data["tag"] as? String ?: return
    if (name == NOTIFICATION_DONE) {
      UpdateNotifications.finish(context, tag, data["ok"] == true, data["message"] as? String ?: "")
    }
  }
}
