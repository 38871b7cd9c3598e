/*
 * Checks the call surfaces on Robolectric. The call notification's broadcasts and Telecom's
 * connection callbacks must reach the engine as named events, and the connection's state and
 * disconnect cause must follow them. Each test starts from newProcess, and events() starts the
 * engine if needed and returns only the event names, in order.
 */
package com.elsalia.elsalia_phone.call

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telecom.CallEndpoint
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import com.elsalia.elsalia_phone.EngineHost
import com.elsalia.elsalia_phone.account
import com.elsalia.elsalia_phone.incomingCall
import com.elsalia.elsalia_phone.telecom
import com.elsalia.elsalia_phone.idle
import com.elsalia.elsalia_phone.newProcess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallTest {
  private lateinit var context: Context

  @Before
  fun setUp() {
    context = newProcess()
  }

  private fun events() = EngineHost.ensure(context).events.map { it.first }

  @Test
  fun callNotificationRejectAndHangUpDisconnect() {
    // Started first, so that the broadcasts' actions are sent straight to the engine.
    EngineHost.ensure(context)
    for (action in listOf(SipCallActionReceiver.ACTION_REJECT, SipCallActionReceiver.ACTION_HANGUP, SipCallActionReceiver.ACTION_ANSWER)) {
      context.sendBroadcast(Intent(context, SipCallActionReceiver::class.java).setAction(action))
    }
    idle()

    // Reject and hang up each give a disconnect event. An answer from the call notification is
    // expected to give none.
    assertEquals(listOf("disconnect", "disconnect"), events())
  }

  @Test
  fun telecomEventsAreRelayedAndTheStateFollows() {
    val call = incomingCall(context, "sip:alice@example.org")
    assertTrue(call.isIncoming)
    assertEquals("alice@example.org", call.caller)
    assertEquals(Connection.STATE_RINGING, call.state)

    call.onAnswer()
    assertEquals(Connection.STATE_ACTIVE, call.state)
    call.onMuteStateChanged(true)
    call.onMuteStateChanged(false)
    call.onPlayDtmfTone('5')
    call.onHold()
    assertEquals(Connection.STATE_HOLDING, call.state)
    call.onUnhold()
    assertEquals(Connection.STATE_ACTIVE, call.state)
    call.onCallEndpointChanged(CallEndpoint("Speaker", CallEndpoint.TYPE_SPEAKER))
    call.onCallEndpointChanged(CallEndpoint("Earpiece", CallEndpoint.TYPE_EARPIECE))
    // Expected to set the cause LOCAL and to remove the call from the live set.
    call.onDisconnect()

    assertEquals(Connection.STATE_DISCONNECTED, call.state)
    assertEquals(DisconnectCause.LOCAL, call.disconnectCause.code)
    assertTrue(SipConnectionService.connections.isEmpty())
    val sent = EngineHost.ensure(context).events
    assertEquals(
      listOf("answer", "mute", "unmute", "dtmf", "hold", "unhold", "audioRoute", "audioRoute", "disconnect"),
      sent.map { it.first },
    )
    // Filtering out the empty maps leaves the digit and the two route changes: speaker true for
    // TYPE_SPEAKER and false for the earpiece.
    assertEquals(
      listOf(mapOf("digit" to "5"), mapOf("speaker" to true), mapOf("speaker" to false)),
      sent.map { it.second }.filter { it.isNotEmpty() },
    )
  }

  @Test
  fun rejectedAndOutgoingCalls() {
    val call = incomingCall(context, "tel:100")
    // Rejecting is expected to unregister the call, so the outgoing call below is the only live
    // connection.
    call.onReject()
    assertEquals(DisconnectCause.REJECTED, call.disconnectCause.code)
    assertTrue(SipConnectionService.connections.isEmpty())

    // The account extra directs placeCall to this app's connection service.
    val extras = Bundle().apply { putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account(context)) }
    telecom(context).placeCall(Uri.parse("tel:200"), extras)
    val outgoing = SipConnectionService.connections.single()
    assertFalse(outgoing.isIncoming)
    assertEquals("200", outgoing.caller)
    assertEquals(Connection.STATE_DIALING, outgoing.state)
    // Starting to dial sends no event, so only the reject is seen.
    assertEquals(listOf("reject"), events())
  }
}
