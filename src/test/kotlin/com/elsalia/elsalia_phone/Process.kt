package com.elsalia.elsalia_phone

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.elsalia.elsalia_phone.call.CallSurfacePlugin
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric runs each test as a new process but keeps objects' state from the one before:
 * forget the engine that an earlier test started, as a new process would.
 */
fun newProcess(): Context {
  for (owner in listOf(EngineHost::class.java, CallSurfacePlugin::class.java)) {
    owner.getDeclaredField("engine").apply { isAccessible = true }.set(null, null)
  }
  (CallSurfacePlugin::class.java.getDeclaredField("waiting").apply { isAccessible = true }
    .get(null) as MutableList<*>).clear()
  return RuntimeEnvironment.getApplication()
}

/** Lets the main looper deliver what was sent. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The extras of the notification shown under [tag], or null. */
fun shown(context: Context, tag: String): Bundle? =
  context.getSystemService(NotificationManager::class.java)!!.activeNotifications
    .singleOrNull { it.tag == tag }?.notification?.extras
