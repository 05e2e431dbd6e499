package ru.taltevo.izidostup

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import kotlin.concurrent.thread
import zenvitix.OlcTunnel
import zenvitix.Tunnel
import zenvitix.XrayTunnel

/**
 * VPN-служба: поднимает TUN и туннели ядра, сообщает главному экрану, что происходит.
 * START — с конфигом Xray от главного экрана, STOP — выключить всё.
 */
class IziVpnService : VpnService() {

    enum class State { OFF, CONNECTING, ON, ERROR }

    @Volatile private var tun: ParcelFileDescriptor? = null
    /** Запущенные туннели, в порядке запуска. */
    private val tunnels = mutableListOf<Tunnel>()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> start(intent)
            ACTION_STOP -> shutdown()
        }
        return START_NOT_STICKY
    }

    private fun start(intent: Intent) {
        report(State.CONNECTING, "Поднимаем туннель")
        startForeground(NOTIFICATION_ID, notification())

        val builder = Builder()
            .setSession(getString(R.string.vpn_label))
            .addAddress("10.8.0.2", 32)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("1.1.1.1")
        // Само приложение и исключённые программы идут мимо туннеля; удалённые пропускаем.
        for (pkg in listOf(packageName) + intent.getStringArrayExtra("apps").orEmpty()) {
            try {
                builder.addDisallowedApplication(pkg)
            } catch (e: PackageManager.NameNotFoundException) {
            }
        }
        val fd = builder.establish()
            ?: return fail("Система не дала создать VPN: нет разрешения")
        tun = fd

        val config = intent.getStringExtra("config").orEmpty()
        val channel = intent.getStringExtra("channel")
        val olc = intent.getStringExtra("olc")
        thread {
            try {
                val handle = fd.fd.toLong()
                if (channel == "olc") {
                    val (provider, room, key, transport) = olc.orEmpty().split("|").takeIf { it.size == 4 }
                        ?: throw IllegalStateException("Сервер не выдал настройки запасного канала")
                    launch(OlcTunnel(handle, provider, room, key, transport), "127.0.0.1:${MainActivity.OLC_PORT}")
                }
                launch(XrayTunnel(handle), config)
                report(State.ON, "")
            } catch (e: Exception) {
                fail(e.message ?: "Туннель не запустился")
            }
        }
    }

    private fun launch(tunnel: Tunnel, config: String) {
        synchronized(tunnels) { tunnels.add(tunnel) }
        tunnel.start(config)
    }

    /** Остановить туннели (последний запущенный — первым) и закрыть TUN. */
    private fun stopTunnels() {
        synchronized(tunnels) {
            tunnels.asReversed().forEach { runCatching { it.stop() } }
            tunnels.clear()
        }
        tun?.close()
        tun = null
    }

    private fun fail(reason: String) {
        stopTunnels()
        stopForeground(STOP_FOREGROUND_REMOVE)
        report(State.ERROR, reason)
    }

    private fun shutdown() {
        stopTunnels()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        report(State.OFF, "")
    }

    override fun onRevoke() = shutdown()

    override fun onDestroy() {
        stopTunnels()
        report(State.OFF, "")
        super.onDestroy()
    }

    private fun notification(): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.vpn_label), NotificationManager.IMPORTANCE_LOW),
            )
        }
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.vpn_label))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val ACTION_START = "ru.taltevo.izidostup.START"
        private const val ACTION_STOP = "ru.taltevo.izidostup.STOP"
        private const val CHANNEL_ID = "vpn"
        private const val NOTIFICATION_ID = 1

        @Volatile var state = State.OFF
            private set
        @Volatile var detail = ""
            private set
        /** Главный экран, пока он виден. Вызывается только в главном потоке. */
        var listener: ((State, String) -> Unit)? = null

        private fun report(newState: State, newDetail: String) {
            state = newState
            detail = newDetail
            val main = Looper.getMainLooper()
            if (Looper.myLooper() == main) {
                listener?.invoke(newState, newDetail)
            } else {
                Handler(main).post { listener?.invoke(newState, newDetail) }
            }
        }
    }
}
