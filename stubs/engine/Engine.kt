/*
 * Stand-in for the app's engine, the host that runs the app's JS (the call controller among it).
 * The real engine can't be had here. This one runs no JS: it starts with the application context,
 * keeps the plugin's events in order for whatever plays the JS side, and lets that side answer
 * the attached plugin. It answers nothing by itself.
 */
package engine

import android.content.Context

class Engine(val context: Context) {
  /** A plugin attached to the engine: the JS side's answers reach it here. */
  interface Plugin {
    fun onAnswer(name: String, data: Map<String, Any?>)
  }

  /** The events that the JS side has received, in order. */
  val events = mutableListOf<Pair<String, Map<String, Any?>>>()

  private var plugin: Plugin? = null

  fun attach(plugin: Plugin) {
    this.plugin = plugin
  }

  /** Hands an event to the JS side. */
  fun send(name: String, data: Map<String, Any?>) {
    events += name to data
  }

  /** The JS side answers the attached plugin. */
  fun answer(name: String, data: Map<String, Any?>) {
    plugin?.onAnswer(name, data)
  }
}
