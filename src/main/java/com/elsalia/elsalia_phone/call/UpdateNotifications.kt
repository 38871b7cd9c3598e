/*
 * Posts the working state and the outcome for a tapped notification, keyed by its tag, and keeps
 * the tap's broadcast open in between. remember stores the title data, working posts progress and
 * parks the receiver's PendingResult, and finish posts the outcome and releases that result. Each
 * tag holds at most one parked result, so no broadcast is finished twice.
 */
package com.elsalia.elsalia_phone.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import com.elsalia.elsalia_phone.R
import java.util.concurrent.ConcurrentHashMap

/**
 * Updates a tapped notification, by its tag, while its action is carried out: a working state
 * with progress, then the outcome.
 */
object UpdateNotifications {
  private const val CHANNEL = "elsalia_updates"

  /** Notifications are told apart by their tag; the id is the same for all. */
  private const val ID = 1

  /** An ok outcome goes away by itself after this long; a failure stays until dismissed. */
  private const val OK_TIMEOUT_MS = 4_000L

  /**
   * Title data per tag from remember. A tag never remembered posts with a null title.
   */
  private val data = ConcurrentHashMap<String, Map<String, String>>()
  /**
   * Broadcast results kept open per tag between working and finish.
   */
  private val pending = ConcurrentHashMap<String, BroadcastReceiver.PendingResult>()

  /** Keeps the notification's [data] so that its updates keep its title. */
  fun remember(tag: String, data: Map<String, String>) {
    this.data[tag] = data
  }

  /**
   * Shows [text] with an indeterminate progress and keeps [result] pending until [finish]. A
   * result already kept for the tag is finished, so that none is left pending.
   */
  fun working(context: Context, tag: String, text: String, result: BroadcastReceiver.PendingResult) {
    post(context, tag, text, true)
    // put returns the result it replaced. So a second tap on the same tag finishes the first
    // broadcast at once, as the two taps on t10 in NotificationActionReceiverTest expect.
    pending.put(tag, result)?.finish()
  }

  /** Shows the outcome [text] and finishes the broadcast kept for the tag, if there is one. */
  fun finish(context: Context, tag: String, ok: Boolean, text: String) {
    post(context, tag, text, false, if (ok) OK_TIMEOUT_MS else 0L)
    // remove empties the slot, so a repeated finish for the tag reposts the outcome but finishes
    // nothing.
    pending.remove(tag)?.finish()
  }

  private fun post(context: Context, tag: String, text: String, working: Boolean, timeout: Long = 0L) {
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    // Created on the first post. getNotificationChannel finds it on every later post.
    if (manager.getNotificationChannel(CHANNEL) == null) {
      // Low importance: these updates replace a notification already shown and never alert.
      manager.createNotificationChannel(
        NotificationChannel(CHANNEL, "Notification updates", NotificationManager.IMPORTANCE_LOW),
      )
    }
    // setProgress(0, 0, true) shows an indeterminate bar. With false and a max of 0, no bar is
    // shown.
    val builder = Notification.Builder(context, CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_elsalia)
      .setContentTitle(data[tag]?.get("title"))
      .setContentText(text)
      .setOnlyAlertOnce(true)
      .setProgress(0, 0, working)
    // Zero means no timeout: a failure stays until it is dismissed, and an ok outcome is removed
    // after 4000 ms.
    if (timeout > 0) builder.setTimeoutAfter(timeout)
    // The same tag and ID replace the previous update for that tag instead of adding another.
    manager.notify(tag, ID, builder.build())
  }
}
