package com.elsalia.elsalia_phone.call

import android.content.Context
import android.os.Build
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.Connection
import android.telecom.DisconnectCause

/**
 * The Telecom [Connection] for the app. It relays every Telecom event to the
 * JS call controller through [CallSurfacePlugin].
 */
class SipConnection(
  context: Context,
  /** Whether this is an incoming call. */
  val isIncoming: Boolean,
  /** Caller display label. */
  val caller: String,
) : Connection() {

  @Volatile
  var everActive = false
  private val ctx = context

  init {
    // PROPERTY_SELF_MANAGED: the app owns this call's audio and UX.
    connectionProperties = PROPERTY_SELF_MANAGED
    // Mute must be declared here or Telecom does not offer it for this call.
    connectionCapabilities = CAPABILITY_HOLD or CAPABILITY_SUPPORT_HOLD or CAPABILITY_MUTE
    // Registered up front, not once answered.
    SipConnectionService.registerConnection(this)
  }

  /** Current audio endpoints, refreshed when Telecom reports a change. */
  @Volatile
  internal var endpoints: List<CallEndpoint> = emptyList()

  override fun onAnswer() {
    CallSurfacePlugin.action("answer")
    // The JS controller is told first, then Telecom marks the call active.
    setActive()
  }

  override fun onReject() {
    CallSurfacePlugin.action("reject")
    // The call is marked disconnected before it is unregistered and destroyed; this order is the
    // same in onDisconnect.
    setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
    SipConnectionService.unregisterConnection(this)
    destroy()
  }

  override fun onDisconnect() {
    CallSurfacePlugin.action("disconnect")
    setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
    SipConnectionService.unregisterConnection(this)
    destroy()
  }

  override fun onHold() {
    CallSurfacePlugin.action("hold")
    setOnHold()
  }

  override fun onUnhold() {
    CallSurfacePlugin.action("unhold")
    setActive()
  }

  override fun onMuteStateChanged(isMuted: Boolean) {
    CallSurfacePlugin.action(if (isMuted) "mute" else "unmute")
  }

  override fun onPlayDtmfTone(c: Char) {
    CallSurfacePlugin.action("dtmf", mapOf("digit" to c.toString()))
  }

  /** Audio endpoints changed (call endpoint API, Android 14+). */
  override fun onAvailableCallEndpointsChanged(availableEndpoints: MutableList<CallEndpoint>) {
    // A copy is kept so that later changes to Telecom's list do not show up here.
    endpoints = availableEndpoints.toList()
  }

  override fun onCallEndpointChanged(callEndpoint: CallEndpoint) {
    CallSurfacePlugin.action(
      "audioRoute",
      mapOf("speaker" to (callEndpoint.endpointType == CallEndpoint.TYPE_SPEAKER)),
    )
  }

  @Deprecated("Replaced by onCallEndpointChanged on Android 14+")
  override fun onCallAudioStateChanged(state: CallAudioState?) {
    // From Android 14 the route comes from onCallEndpointChanged, so it is skipped here to avoid
    // reporting it twice.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE && state != null) {
      CallSurfacePlugin.action(
        "audioRoute",
        mapOf("speaker" to (state.route == CallAudioState.ROUTE_SPEAKER)),
      )
    }
  }

}
