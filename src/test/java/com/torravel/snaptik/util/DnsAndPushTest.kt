/*
 * Robolectric tests of two services. DNSService is started by BusHelper.checkDns only once VPN
 * prepare needs no consent, and a STOP_DNS event on the default EventBus stops it.
 * MyFirebaseMessagingService is found through the MESSAGING_EVENT action and logs a new token
 * under the tag onNewToken.
 */
package com.torravel.snaptik.util

import android.app.Service
import android.content.Intent
import com.torravel.snaptik.R
import com.torravel.snaptik.bus.BusEvent
import com.torravel.snaptik.bus.BusHelper
import com.torravel.snaptik.push.MyFirebaseMessagingService
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class DnsAndPushTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun checkDnsStartsTheServiceOnlyWithTheVpnPermissionAndABusEventStopsIt() {
        // VPN prepare has not yet been set to report the permission as held, so nothing starts.
        BusHelper.checkDns()
        assertNull(shadowOf(app).nextStartedService)
        // A null prepare result means the VPN permission is already granted.
        ShadowVpnService.setPrepareResult(null)
        BusHelper.checkDns()
        val intent = shadowOf(app).nextStartedService
        assertEquals(DNSService::class.java.name, intent.component?.className)

        val controller = Robolectric.buildService(DNSService::class.java, intent).create().startCommand(0, 1)
        val service = controller.get()
        // A repeated start returns START_STICKY, so the system restarts the service if it is
        // killed.
        assertEquals(Service.START_STICKY, (service as Service).onStartCommand(null, 0, 2))
        // STOP_DNS reaches the service only while it stays registered.
        assertTrue(EventBus.getDefault().isRegistered(service))
        EventBus.getDefault().post(BusEvent(BusHelper.STOP_DNS))
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        assertTrue(!EventBus.getDefault().isRegistered(service))
    }

    @Test
    fun theMessagingServiceIsRegisteredAndLogsNewTokens() {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        // single() fails if the manifest declares no service or several services for the messaging
        // action.
        val service = app.packageManager.queryIntentServices(intent, 0).single().serviceInfo
        assertEquals(MyFirebaseMessagingService::class.java.name, service.name)
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("token-1")
        assertTrue(ShadowLog.getLogsForTag("onNewToken").any { it.msg == "token-1" })
        assertEquals("SnapTik", app.getString(R.string.app_name))
    }
}
