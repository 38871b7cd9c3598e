/*
 * Runs a scripted tour of the app on Robolectric, where each step performs an Android-side act,
 * lets the main looper run, and prints its label followed by the engine events that arrived
 * meanwhile. The notification taps come first, then the engine's answers that finish two of them,
 * then the call notification's buttons. The Telecom callbacks come last, and they run on a
 * connection that must already exist. The [seen] counter carries over between steps, so each
 * printout lists only that step's new events.
 */
package com.elsalia.elsalia_phone

import android.app.Notification
import android.content.Intent
import android.telecom.CallEndpoint
import android.telecom.Connection
import com.elsalia.elsalia_phone.call.NotificationActionReceiver.Companion.ACTION_CHAT_REPLY
import com.elsalia.elsalia_phone.call.NotificationActionReceiver.Companion.ACTION_FEED
import com.elsalia.elsalia_phone.call.NotificationActionReceiver.Companion.ACTION_REPLY
import com.elsalia.elsalia_phone.call.SipCallActionReceiver
import com.elsalia.elsalia_phone.call.SipConnection
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: does Android's part of every job (a person's taps, Telecom's calls) and prints what
 * the app's own classes make of it. Robolectric is Android here; `mvn -q -Pexample test` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  private val context = RuntimeEnvironment.getApplication()
  /**
   * Count of engine events already printed. step prints only the later ones, then moves the count
   * to the list's end: with 3 seen and 5 present, the last 2 are printed and seen becomes 5.
   */
  private var seen = 0

  /** Does [what], then prints [label] with the events that the engine got meanwhile. */
  private fun step(label: String, what: () -> Unit) {
    what()
    // Broadcasts are delivered on the main looper, so the receivers run only here. Reading the
    // events before this would miss them.
    idle()
    println(label)
    val events = EngineHost.ensure(context).events
    events.drop(seen).forEach { (name, data) -> println("  the engine got $name $data") }
    seen = events.size
  }

  private fun notification(tag: String) {
    // Null also when two notifications share the tag, since shown uses singleOrNull. The elvis
    // branch prints and returns Unit.
    val shown = shown(context, tag) ?: return println("  [$tag] shows nothing")
    val title = shown.getCharSequence(Notification.EXTRA_TITLE)
    val working = if (shown.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)) ", in progress" else ""
    println("  [$tag] $title: ${shown.getCharSequence(Notification.EXTRA_TEXT)}$working")
  }

  private fun tap(label: String, action: String, tag: String, typed: String?, vararg extras: Pair<String, String>) {
    val intent = button(context, action, tag, typed)
    // Extras are added after button builds the intent, so each tap supplies the ids its action
    // needs, such as conversationId for a reply.
    extras.forEach { (key, value) -> intent.putExtra(key, value) }
    step(label) { context.sendBroadcast(intent) }
    notification(tag)
  }

  @Test
  fun run() {
    println("== Notification buttons")
    tap("Reply \"On my way\" to a conversation", ACTION_REPLY, "conv-7", "On my way", "conversationId" to "7")
    tap("Reply in a chat thread", ACTION_CHAT_REPLY, "chat-3", "Agreed", "chatChannelId" to "3", "chatThreadId" to "9")
    tap("Reply in a chat without a thread", ACTION_CHAT_REPLY, "chat-4", "Hello all", "chatChannelId" to "4")
    tap("Mark a task done", ACTION_FEED, "feed-1", null, "feedKind" to "task", "feedId" to "1", "op" to "complete")
    tap("Snooze a task", ACTION_FEED, "feed-2", null, "feedKind" to "task", "feedId" to "2", "op" to "snooze")
    // A whitespace-only reply, which NotificationActionReceiverTest expects to be answered with a
    // prompt and no engine event.
    tap("Send a blank reply", ACTION_REPLY, "conv-8", "   ", "conversationId" to "8")

    println("== The JS side answers")
    val engine = EngineHost.ensure(context)
    step("The reply to conv-7 was sent") {
      engine.answer("notificationDone", mapOf("tag" to "conv-7", "ok" to true, "message" to "Sent"))
    }
    notification("conv-7")
    step("The reply in chat-3 failed") {
      engine.answer("notificationDone", mapOf("tag" to "chat-3", "ok" to false, "message" to "Could not send"))
    }
    notification("chat-3")

    println("== Call notification")
    for ((label, action) in listOf("Reject" to SipCallActionReceiver.ACTION_REJECT, "Hang up" to SipCallActionReceiver.ACTION_HANGUP)) {
      step(label) { context.sendBroadcast(Intent(context, SipCallActionReceiver::class.java).setAction(action)) }
    }

    println("== Telecom")
    // lateinit because the connection exists only after the incoming-call step's lambda has run.
    // Reading it earlier throws.
    lateinit var call: SipConnection
    step("An incoming call") { call = incomingCall(context, "sip:alex@example.org") }
    val speaker = CallEndpoint("Speaker", CallEndpoint.TYPE_SPEAKER)
    // The list is built after the call exists because the first label reads its caller. The empty
    // first action only prints the ringing state.
    for ((label, what) in listOf(
      "ringing from ${call.caller}" to {},
      "Answer" to { call.onAnswer() },
      "Mute" to { call.onMuteStateChanged(true) },
      "Press 5" to { call.onPlayDtmfTone('5') },
      "Hold" to { call.onHold() },
      "Unhold" to { call.onUnhold() },
      "To the speaker" to { call.onCallEndpointChanged(speaker) },
      "Hang up" to { call.onDisconnect() },
    )) {
      step(label, what)
      println("  the call is ${Connection.stateToString(call.state)}")
    }
  }
}
