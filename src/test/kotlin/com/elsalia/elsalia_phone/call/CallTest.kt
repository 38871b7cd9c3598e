package com.elsalia.elsalia_phone.call

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telecom.CallEndpoint
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import com.elsalia.elsalia_phone.EngineHost
import com.elsalia.elsalia_phone.idle
import com.elsalia.elsalia_phone.newProcess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode

@RunWith(RobolectricTestRunner::class)
class CallTest {
  private lateinit var context: Context
  private lateinit var telecom: TelecomManager
  private lateinit var account: PhoneAccountHandle

  @Before
  fun setUp() {
    context = newProcess()
    SipConnectionService.connections.clear()
    telecom = context.getSystemService(TelecomManager::class.java)!!
    shadowOf(telecom).setCallRequestMode(CallRequestMode.ALLOW_ALL)
    account = PhoneAccountHandle(ComponentName(context, SipConnectionService::class.java), "sip")
  }

  private fun events() = EngineHost.ensure(context).events.map { it.first }

  /** Telecom creates the connection for a new incoming call from [address]. */
  private fun incoming(address: String): SipConnection {
    telecom.addNewIncomingCall(
      account,
      Bundle().apply { putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.parse(address)) },
    )
    return SipConnectionService.connections.single()
  }

  @Test
  fun callNotificationRejectAndHangUpDisconnect() {
    EngineHost.ensure(context)
    for (action in listOf(SipCallActionReceiver.ACTION_REJECT, SipCallActionReceiver.ACTION_HANGUP, SipCallActionReceiver.ACTION_ANSWER)) {
      context.sendBroadcast(Intent(context, SipCallActionReceiver::class.java).setAction(action))
    }
    idle()

    assertEquals(listOf("disconnect", "disconnect"), events())
  }

  @Test
  fun telecomEventsAreRelayedAndTheStateFollows() {
    val call = incoming("sip:alice@example.org")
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
    call.onDisconnect()

    assertEquals(Connection.STATE_DISCONNECTED, call.state)
    assertEquals(DisconnectCause.LOCAL, call.disconnectCause.code)
    assertTrue(SipConnectionService.connections.isEmpty())
    val sent = EngineHost.ensure(context).events
    assertEquals(
      listOf("answer", "mute", "unmute", "dtmf", "hold", "unhold", "audioRoute", "audioRoute", "disconnect"),
      sent.map { it.first },
    )
    assertEquals(
      listOf(mapOf("digit" to "5"), mapOf("speaker" to true), mapOf("speaker" to false)),
      sent.map { it.second }.filter { it.isNotEmpty() },
    )
  }

  @Test
  fun rejectedAndOutgoingCalls() {
    val call = incoming("tel:100")
    call.onReject()
    assertEquals(DisconnectCause.REJECTED, call.disconnectCause.code)
    assertTrue(SipConnectionService.connections.isEmpty())

    telecom.placeCall(Uri.parse("tel:200"), Bundle().apply { putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account) })
    val outgoing = SipConnectionService.connections.single()
    assertFalse(outgoing.isIncoming)
    assertEquals("200", outgoing.caller)
    assertEquals(Connection.STATE_DIALING, outgoing.state)
    assertEquals(listOf("reject"), events())
  }
}
