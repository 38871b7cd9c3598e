/*
 * Checks how notification buttons are handled. A valid tap must show a working state, hand exactly
 * one event to the engine and keep its broadcast open until the engine's notificationDone answer.
 * Invalid input is answered at once with a message and no event. Broadcasts are sent ordered with
 * a final receiver, so [finished] counts when each receiver's pending result ends. The JS side is
 * played by hand through answer.
 */
package com.elsalia.elsalia_phone.call

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.elsalia.elsalia_phone.EngineHost
import com.elsalia.elsalia_phone.button
import com.elsalia.elsalia_phone.idle
import com.elsalia.elsalia_phone.newProcess
import com.elsalia.elsalia_phone.shown
import com.elsalia.elsalia_phone.call.NotificationActionReceiver.Companion.ACTION_CHAT_REPLY
import com.elsalia.elsalia_phone.call.NotificationActionReceiver.Companion.ACTION_FEED
import com.elsalia.elsalia_phone.call.NotificationActionReceiver.Companion.ACTION_REPLY
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationActionReceiverTest {
  private lateinit var context: Context

  /** How many of the sent broadcasts have been finished, as Android counts them. */
  private var finished = 0

  @Before
  fun setUp() {
    context = newProcess()
  }

  /** Sends [intent] ordered, so that its end (the receiver's pending result finished) is seen. */
  private fun tap(intent: Intent) {
    // The final receiver of an ordered broadcast runs only after the app's receiver has finished
    // its pending result, so this count shows when that happens.
    val end = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        finished++
      }
    }
    // No permission, no scheduler, initial code 0, and no initial data or extras.
    context.sendOrderedBroadcast(intent, null, end, null, 0, null, null)
    idle()
  }

  private fun events() = EngineHost.ensure(context).events

  private fun Bundle.text() = getCharSequence(Notification.EXTRA_TEXT).toString()

  @Test
  fun replyIsHandedToTheEngineAndEndsWithItsAnswer() {
    assertEquals("com.elsalia.elsalia_phone", context.packageName)
    // The surrounding spaces in the typed text are expected to be trimmed, both in the working
    // text and in the event.
    tap(button(context, ACTION_REPLY, "t1", " hello ").putExtra("conversationId", "c1"))

    val working = shown(context, "t1")!!
    assertEquals("Dana Reyes", working.getCharSequence(Notification.EXTRA_TITLE))
    assertEquals("Sending: hello", working.text())
    assertTrue(working.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
    // Zero, because the broadcast stays open while the engine works.
    assertEquals(0, finished)
    assertEquals(
      listOf("notificationReply" to mapOf("tag" to "t1", "conversationId" to "c1", "text" to "hello")),
      events(),
    )

    // Plays the JS side's answer. The plugin then posts the outcome and finishes the kept result.
    EngineHost.ensure(context).answer("notificationDone", mapOf("tag" to "t1", "ok" to true, "message" to "Sent"))
    idle()
    val done = shown(context, "t1")!!
    assertEquals("Sent", done.text())
    assertFalse(done.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
    assertEquals(1, finished)
  }

  @Test
  fun chatReplyCarriesItsThreadOrNone() {
    tap(button(context, ACTION_CHAT_REPLY, "t2", "ok").putExtra("chatChannelId", "ch").putExtra("chatThreadId", "th"))
    // With no chatThreadId, the event is expected to carry threadId as null rather than leave the
    // key out.
    tap(button(context, ACTION_CHAT_REPLY, "t3", "no thread").putExtra("chatChannelId", "ch"))

    assertEquals("Sending: ok", shown(context, "t2")!!.text())
    assertEquals(
      listOf(
        "notificationChatReply" to mapOf("tag" to "t2", "channelId" to "ch", "threadId" to "th", "text" to "ok"),
        "notificationChatReply" to mapOf("tag" to "t3", "channelId" to "ch", "threadId" to null, "text" to "no thread"),
      ),
      events(),
    )
  }

  @Test
  fun feedCompletesOrSnoozesAndIgnoresOtherOps() {
    // delete is an op that the receiver does not handle.
    for ((tag, op) in listOf("t4" to "complete", "t5" to "snooze", "t6" to "delete")) {
      tap(button(context, ACTION_FEED, tag).putExtra("feedKind", "task").putExtra("feedId", "42").putExtra("op", op))
    }

    assertEquals("Marking it done...", shown(context, "t4")!!.text())
    assertEquals("Snoozing for an hour...", shown(context, "t5")!!.text())
    // The unhandled op posts nothing and sends no event.
    assertNull(shown(context, "t6"))
    assertEquals(
      listOf("complete", "snooze").map { op ->
        "notificationFeed" to mapOf("tag" to if (op == "complete") "t4" else "t5", "kind" to "task", "id" to "42", "op" to op)
      },
      events(),
    )
    // Only t6's broadcast is finished at once. The two handled taps wait for an answer.
    assertEquals(1, finished)
  }

  @Test
  fun blankReplyOrNoConversationAsksForTextAndHandsNothingOver() {
    tap(button(context, ACTION_REPLY, "t7", "  ").putExtra("conversationId", "c1"))
    // No conversationId extra, which gets the same prompt as a blank reply.
    tap(button(context, ACTION_REPLY, "t8", "hello"))

    for (tag in listOf("t7", "t8")) {
      assertEquals("Type a reply to send it.", shown(context, tag)!!.text())
    }
    // Both are finished at once, because nothing is handed to the engine.
    assertEquals(2, finished)
    assertTrue(events().isEmpty())
  }

  @Test
  fun noTagIsDropped() {
    // Removing the tag after button built the intent leaves nothing to update, so no notification
    // and no event are expected.
    tap(button(context, ACTION_REPLY, "t9", "hello").putExtra("conversationId", "c1").apply { removeExtra("tag") })

    assertTrue(context.getSystemService(NotificationManager::class.java)!!.activeNotifications.isEmpty())
    assertTrue(events().isEmpty())
  }

  @Test
  fun failedAnswerStaysAndEachBroadcastIsFinishedOnce() {
    tap(button(context, ACTION_REPLY, "t10", "one").putExtra("conversationId", "c1"))
    // A second tap on the same notification before the first is answered ends the first broadcast.
    tap(button(context, ACTION_REPLY, "t10", "two").putExtra("conversationId", "c1"))
    // The second tap replaced the first one's pending result and finished it.
    assertEquals(1, finished)

    val failed = mapOf("tag" to "t10", "ok" to false, "message" to "Not sent")
    EngineHost.ensure(context).answer("notificationDone", failed)
    // The duplicate answer finds no kept result, so the count rises only to 2 and the failure text
    // stays.
    EngineHost.ensure(context).answer("notificationDone", failed)
    idle()
    assertEquals(2, finished)
    assertEquals("Not sent", shown(context, "t10")!!.text())
  }

  @Test
  fun actionsBeforeTheEngineWaitForItInOrder() {
    // No engine exists yet after newProcess, so both actions are queued. events() then starts the
    // engine, and its attach flushes them in order.
    CallSurfacePlugin.action("hold")
    CallSurfacePlugin.action("dtmf", mapOf("digit" to "1"))

    assertEquals(listOf("hold" to emptyMap(), "dtmf" to mapOf("digit" to "1")), events())
  }
}
