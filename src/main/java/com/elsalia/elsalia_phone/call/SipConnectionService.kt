/*
 * Builds a connection for each Telecom request and gives it its first state: ringing for incoming
 * calls, dialing for outgoing ones. The companion's concurrent set is the registry that
 * registerConnection and unregisterConnection maintain. CallTest expects it to be empty once a
 * call is rejected or disconnected.
 */
package com.elsalia.elsalia_phone.call

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import java.util.concurrent.ConcurrentHashMap

/**
 * Telecom's entry point for the app's self-managed calls: it creates a [SipConnection] for each
 * call and keeps the set of live ones.
 */
class SipConnectionService : ConnectionService() {
  override fun onCreateIncomingConnection(
    connectionManagerPhoneAccount: PhoneAccountHandle?,
    request: ConnectionRequest,
  ): Connection = connection(request, true).apply { setRinging() }

  override fun onCreateOutgoingConnection(
    connectionManagerPhoneAccount: PhoneAccountHandle?,
    request: ConnectionRequest,
  ): Connection = connection(request, false).apply { setDialing() }

  private fun connection(request: ConnectionRequest, incoming: Boolean) =
    SipConnection(applicationContext, incoming, request.address?.schemeSpecificPart.orEmpty())

  companion object {
    /** The calls that Telecom has not ended yet. */
    internal val connections: MutableSet<SipConnection> = ConcurrentHashMap.newKeySet()

    fun registerConnection(connection: SipConnection) {
      connections += connection
    }

    fun unregisterConnection(connection: SipConnection) {
      connections -= connection
    }
  }
}
