/*
 * Robolectric tests of IziVpnService, driven by START and STOP intents that carry the Xray config,
 * the channel, the excluded apps and an OLC settings string. The tests wait on the service's
 * static state. They read the TUN built through the ShadowVpnBuilder shadow and the tunnel objects
 * kept in the service's `tunnels` field.
 */
package ru.taltevo.izidostup

import android.content.Intent
import android.os.Looper
import device.ShadowVpnBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import ru.taltevo.izidostup.IziVpnService.State
import zenvitix.OlcTunnel
import zenvitix.Tunnel
import zenvitix.XrayTunnel

class ServiceTest : Harness() {

    /**
     * A valid config whose SOCKS inbound is SOCKS_PORT, which the Xray tunnel then reports as its
     * socksPort.
     */
    private val config = XrayConfig.build("vless://id@vpn.example:443", MainActivity.SOCKS_PORT, false, emptyList())

    /**
     * The OLC string is pipe-separated, and its second field becomes the tunnel's room.
     */
    private fun start(channel: String, config: String, vararg apps: String) =
        Intent(app, IziVpnService::class.java).setAction(START).putExtra("config", config)
            .putExtra("channel", channel).putExtra("apps", arrayOf(*apps))
            .putExtra("olc", "telemost|room|key|vp8channel")

    @Test
    fun job13_startBuildsTunWithoutExcludedAppsAndStopTurnsEverythingOff() {
        // Only installed packages pass ShadowVpnBuilder's check. The expected list lacks
        // "gone.app", so a refused package is skipped and the start still reaches ON, with the
        // app's own package excluded first.
        installApp("com.example.maps", "Карты")
        val states = mutableListOf<State>()
        // Only calls made on the main looper are recorded, so the list holds the states as
        // delivered on that thread.
        IziVpnService.listener = { state, _ -> if (Looper.myLooper() == Looper.getMainLooper()) states += state }
        val service = runService(start("xray", config, "com.example.maps", "gone.app"))
        waitFor("ON") { IziVpnService.state == State.ON }
        val tun = ShadowVpnBuilder.lastEstablished
        assertEquals(listOf(app.packageName, "com.example.maps"), tun.disallowedApps)
        assertEquals(listOf("0.0.0.0/0"), tun.routes)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.vpn_label), shadowOf(notification).contentTitle)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        service.withIntent(Intent(STOP)).startCommand(0, 2)
        assertEquals(State.OFF, IziVpnService.state)
        // STOP closes the TUN descriptor as well as ending the foreground state and the service.
        assertFalse(tun.established.fileDescriptor.valid())
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals(listOf(State.CONNECTING, State.ON, State.OFF), states)
    }

    @Test
    fun configRefusedByTheCoreEndsInErrorAndStopsWhatStarted() {
        // An empty inbounds list makes the Xray start fail after the OLC tunnel has started. The
        // core refuses a second running tunnel on one port, so the later START reaching ON needs
        // the failed start to have stopped it.
        val service = runService(start("olc", """{"inbounds": []}"""))
        waitFor("ERROR") { IziVpnService.state == State.ERROR }
        assertEquals("xray: config has no socks inbound", IziVpnService.detail)
        assertFalse(ShadowVpnBuilder.lastEstablished.established.fileDescriptor.valid())
        // The OLC tunnel of the failed start no longer holds its port.
        service.withIntent(start("olc", config)).startCommand(0, 2)
        waitFor("ON") { IziVpnService.state == State.ON }
    }

    @Test
    fun backupChannelStartsTheOlcTunnelBeforeXray() {
        runService(start("olc", config)).also { service ->
            waitFor("ON") { IziVpnService.state == State.ON }
            // The private `tunnels` list is read in start order: OLC first, then Xray.
            val tunnels = ReflectionHelpers.getField<List<Tunnel>>(service.get(), "tunnels")
            val olc = tunnels[0] as OlcTunnel
            assertEquals("room", olc.room)
            assertEquals(MainActivity.OLC_PORT.toLong(), olc.socksPort())
            // Xray listens on SOCKS_PORT and OLC on OLC_PORT.
            assertEquals(MainActivity.SOCKS_PORT.toLong(), (tunnels[1] as XrayTunnel).socksPort())
        }
    }
}
