/*
 * Test helpers that play Android's side. They reset the process-wide singletons, drain the main
 * looper, build notification-button intents with typed text, read back posted notifications and
 * have Telecom create calls. Tests call newProcess in setUp first, since otherwise the engine, the
 * queued actions and the live calls carry over from an earlier test.
 */
package com.elsalia.elsalia_phone

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.core.app.RemoteInput
import com.elsalia.elsalia_phone.call.CallSurfacePlugin
import com.elsalia.elsalia_phone.call.NotificationActionReceiver
import com.elsalia.elsalia_phone.call.SipConnection
import com.elsalia.elsalia_phone.call.SipConnectionService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode

/**
 * Robolectric runs each test as a new process but keeps objects' state from the one before:
 * forget the engine and the calls of an earlier test, as a new process would.
 */
fun newProcess(): Context {
  for (owner in listOf(EngineHost::class.java, CallSurfacePlugin::class.java)) {
    // Both fields are private, so reflection clears them. The receiver is null because a Kotlin
    // object keeps its properties in static fields.
    owner.getDeclaredField("engine").apply { isAccessible = true }.set(null, null)
  }
  (CallSurfacePlugin::class.java.getDeclaredField("waiting").apply { isAccessible = true }
    .get(null) as MutableList<*>).clear()
  // If left filled, incomingCall's single() would fail because of a call from an earlier test.
  SipConnectionService.connections.clear()
  return RuntimeEnvironment.getApplication()
}

/** Lets the main looper deliver what was sent. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** A notification button's broadcast, as the app builds it, with what the person typed. */
fun button(context: Context, action: String, tag: String, typed: String? = null): Intent =
  NotificationActionReceiver.intent(context, action, tag, mapOf("title" to "Dana Reyes")).also {
    if (typed != null) {
      // addResultsToIntent attaches the typed text under the elsalia_reply key in the same way the
      // system does for an inline reply.
      val reply = Bundle().apply { putCharSequence("elsalia_reply", typed) }
      RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("elsalia_reply").build()), it, reply)
    }
  }

/** The extras of the notification shown under [tag], or null. */
fun shown(context: Context, tag: String): Bundle? =
  context.getSystemService(NotificationManager::class.java)!!.activeNotifications
    .singleOrNull { it.tag == tag }?.notification?.extras

/** The account under which Telecom reaches the app's connection service. */
fun account(context: Context) = PhoneAccountHandle(ComponentName(context, SipConnectionService::class.java), "sip")

/** Telecom, letting every call through to the app's connection service. */
fun telecom(context: Context): TelecomManager =
  context.getSystemService(TelecomManager::class.java)!!.also {
    // ALLOW_ALL makes Robolectric's Telecom create connections for incoming and outgoing calls
    // instead of refusing them.
    shadowOf(it).setCallRequestMode(CallRequestMode.ALLOW_ALL)
  }

/** Telecom creates the connection for a new incoming call from [address]. */
fun incomingCall(context: Context, address: String): SipConnection {
  val extras = Bundle().apply { putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.parse(address)) }
  telecom(context).addNewIncomingCall(account(context), extras)
  // single() throws unless exactly one connection is registered at this point.
  return SipConnectionService.connections.single()
}
