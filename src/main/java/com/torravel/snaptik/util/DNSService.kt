/*
 * Runs a VPN interface that sets the device's DNS servers to the two listed addresses. Each start
 * command spawns a worker thread that establishes the interface and idles until a stop bus event
 * clears the run flag. The worker then closes its channel and the interface descriptor and reports
 * the stop over the bus.
 */
package com.torravel.snaptik.util

import android.app.Service
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import com.torravel.snaptik.R
import com.torravel.snaptik.bus.BusEvent
import com.torravel.snaptik.bus.BusHelper
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel
import org.greenrobot.eventbus.Subscribe

class DNSService : VpnService() {
    /**
     * Volatile because the bus handler writes it and the worker's loop reads it; it is never set
     * back to true in this instance.
     */
    @Volatile private var shouldRun = true
    private var mThread: Thread? = null
    private val builder = Builder()
    private var fileDescriptor: ParcelFileDescriptor? = null

    private fun stopThisService() {
        Log.d("DNS", "DNSService stop")
        // Clearing the flag lets the worker leave its sleep loop within about 100 ms and run its
        // cleanup.
        shouldRun = false
        stopSelf()
    }

    override fun onCreate() {
        super.onCreate()
        BusHelper.subscribe(this)
    }

    override fun onDestroy() {
        BusHelper.unsubscribe(this)
        super.onDestroy()
    }

    @Subscribe
    fun onReceivedData(event: BusEvent) {
        if (event.eventType == BusHelper.STOP_DNS) {
            stopThisService()
        }
    }

    /**
     * Each call starts another worker and replaces mThread.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Start a new thread to set DNS servers to this VPN interface
        mThread = Thread({
            Log.d("DNS", "DNS start")
            // establish() returns null when VPN permission has not been granted.
            fileDescriptor = builder.setSession(getString(R.string.app_name))
                .addAddress("192.168.0.1", 24)
                .addDnsServer("8.8.8.8")
                .addDnsServer("8.8.4.4")
                .establish()
            var channel: DatagramChannel? = null
            try {
                channel = DatagramChannel.open()
                channel.connect(InetSocketAddress("127.0.0.1", 8087))
                // protect keeps this socket's traffic out of the VPN, so it is not routed back
                // through the interface.
                protect(channel.socket())
                // The interface stays up only while this loop runs.
                while (shouldRun) {
                    Thread.sleep(100)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try { channel?.close() } catch (e: IOException) { e.printStackTrace() }
                // Stop VPN
                if (fileDescriptor != null) {
                    try {
                        fileDescriptor?.close()
                        fileDescriptor = null
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                Log.d("DNS", "DNS stop")
                // Reached after a failure too, so listeners learn the worker ended.
                BusHelper.dnsStopped()
            }
        }, "DNS Changer")
        mThread?.start()
        return Service.START_STICKY
    }
}
