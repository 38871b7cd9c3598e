package com.elsalia.elsalia_phone.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.core.app.RemoteInput
import com.elsalia.elsalia_phone.EngineHost

/**
 * Receives notification action buttons: an inline reply to a conversation or
 * a chat thread, and a feed item's mark-complete / snooze.
 *
 * Nothing is sent from here. Each button puts the notification into a
 * "working" state via [UpdateNotifications.working], wakes the engine and
 * hands the action to it through [CallSurfacePlugin].
 */
class NotificationActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Without a tag there is no notification to update, so the broadcast is dropped silently.
    val tag = intent.getStringExtra(EXTRA_TAG) ?: return

    // Keep the tapped notification's data so later updates of it can use it.
    intent.getBundleExtra(EXTRA_DATA)?.let { bundle ->
      UpdateNotifications.remember(
        tag,
        bundle.keySet().associateWith { key -> bundle.getString(key) ?: "" },
      )
    }

    // The application context is used because the broadcast is kept pending past onReceive and the
    // receiver's context should not be held that long.
    val app = context.applicationContext

    when (intent.action) {
      ACTION_REPLY -> {
        val text = RemoteInput.getResultsFromIntent(intent)
          ?.getCharSequence("elsalia_reply")
          ?.toString()?.trim()
        val conversationId = intent.getStringExtra(EXTRA_CONVERSATION)

        // A blank reply or missing conversation ends the notification's working state at once; the
        // engine is not started and nothing is sent.
        if (text.isNullOrEmpty() || conversationId.isNullOrEmpty()) {
          UpdateNotifications.finish(
            app,
            tag,
            false,
            "Type a reply to send it.",
          )
          return
        }

        // The pending broadcast result goes along with the working state; the
        // engine does the actual sending.
        UpdateNotifications.working(app, tag, "Sending: $text", goAsync())
        // The engine is started before the action is handed over; a failed start is only logged
        // and the action is still passed on.
        start(app)
        CallSurfacePlugin.action(
          "notificationReply",
          mapOf(
            "tag" to tag,
            "conversationId" to conversationId,
            "text" to text,
          ),
        )
      }

      ACTION_CHAT_REPLY -> {
        val text = RemoteInput.getResultsFromIntent(intent)
          ?.getCharSequence("elsalia_reply")
          ?.toString()?.trim()
        val channelId = intent.getStringExtra(EXTRA_CHAT_CHANNEL)

        if (text.isNullOrEmpty() || channelId.isNullOrEmpty()) {
          UpdateNotifications.finish(
            app,
            tag,
            false,
            "Type a reply to send it.",
          )
          return
        }

        // The thread extra may be absent, in which case threadId goes through as null.
        UpdateNotifications.working(app, tag, "Sending: $text", goAsync())
        start(app)
        // Carries the channel plus the thread the reply belongs to.
        CallSurfacePlugin.action(
          "notificationChatReply",
          mapOf(
            "tag" to tag,
            "channelId" to channelId,
            "threadId" to intent.getStringExtra(EXTRA_CHAT_THREAD),
            "text" to text,
          ),
        )
      }

      ACTION_FEED -> {
        // A feed item's op: mark complete or snooze.
        val kind = intent.getStringExtra(EXTRA_FEED_KIND) ?: return
        val referenceId = intent.getStringExtra(EXTRA_FEED_ID) ?: return
        val op = intent.getStringExtra(EXTRA_FEED_OP) ?: return
        // Any other op is ignored and the notification is left as it was.
        if (op != "complete" && op != "snooze") return

        UpdateNotifications.working(
          app,
          tag,
          if (op == "complete") "Marking it done..." else "Snoozing for an hour...",
          goAsync(),
        )
        start(app)
        CallSurfacePlugin.action(
          "notificationFeed",
          mapOf("tag" to tag, "kind" to kind, "id" to referenceId, "op" to op),
        )
      }
    }
  }

  /**
   * Every Throwable is caught so a start failure cannot break the receiver after goAsync.
   */
  private fun start(app: Context) {
    try {
      EngineHost.ensure(app)
    } catch (e: Throwable) {
      Log.w("ElsaliaPush", "could not start the engine: ${e.message}")
    }
  }

  companion object {
    const val ACTION_REPLY = "com.elsalia.app.notification.REPLY"
    const val ACTION_CHAT_REPLY = "com.elsalia.app.notification.CHAT_REPLY"
    const val ACTION_FEED = "com.elsalia.app.notification.FEED"

    const val EXTRA_TAG = "tag"
    const val EXTRA_DATA = "data"
    const val EXTRA_CONVERSATION = "conversationId"
    const val EXTRA_CHAT_CHANNEL = "chatChannelId"
    const val EXTRA_CHAT_THREAD = "chatThreadId"
    const val EXTRA_FEED_KIND = "feedKind"
    const val EXTRA_FEED_ID = "feedId"
    const val EXTRA_FEED_OP = "op"

    /** Build an intent targeted at this receiver with the notification's data. */
    fun intent(context: Context, action: String, tag: String, data: Map<String, String>): Intent =
      Intent(context, NotificationActionReceiver::class.java)
        .setAction(action)
        .putExtra(EXTRA_TAG, tag)
        .putExtra(EXTRA_DATA, Bundle().apply { data.forEach { (k, v) -> putString(k, v) } })
  }
}
