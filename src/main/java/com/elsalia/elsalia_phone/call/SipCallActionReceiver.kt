package com.elsalia.elsalia_phone.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Handles the buttons shown on the call notification. Reject and hang up both
 * forward a "disconnect" action to [CallSurfacePlugin].
 */
class SipCallActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Reject and hang up send the same action, so the plugin cannot tell which button was pressed;
    // other actions are ignored.
    when (intent.action) {
      ACTION_REJECT -> CallSurfacePlugin.action("disconnect")
      ACTION_HANGUP -> CallSurfacePlugin.action("disconnect")
    }
  }

  companion object {
    const val ACTION_ANSWER = "com.elsalia.app.action.ANSWER"
    const val ACTION_REJECT = "com.elsalia.app.action.REJECT"
    const val ACTION_HANGUP = "com.elsalia.app.action.HANGUP"
  }
}
