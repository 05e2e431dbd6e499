/*
 * Drives the main screen of a tunnel client. The power button starts or stops a foreground VPN
 * service, and the screen mirrors that service's state through a static listener that is set in
 * onResume and cleared in onPause. Starting runs in this order: login if there is no token, then
 * the system VpnService consent, then a background fetch of transports from Api, then a config
 * string built by XrayConfig, and finally an intent to IziVpnService. Network work (transports,
 * update check, notices) runs on plain threads and returns through runOnUiThread. Settings holds
 * the token, channel, ruDirect flag, exclusions and seen notice ids, and the channel and ruDirect
 * can change only while the service is OFF or ERROR.
 */
package ru.taltevo.izidostup

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Главный экран.
 *
 * Что умеет: зажечь туннель, показать что происходит, дать настроить
 * исключения по сайтам и приложениям, выбрать основной канал / запасной УСС.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var settings: Settings

    private lateinit var power: PowerButton
    private lateinit var stateTitle: TextView
    private lateinit var stateHint: TextView
    private lateinit var coverage: TextView
    private lateinit var avatar: TextView

    private lateinit var channelBox: View
    private lateinit var channelMain: TextView
    private lateinit var channelBackup: TextView

    private lateinit var ruDirect: SwitchCompat
    private lateinit var exceptionsHint: TextView

    /** Обновление, о котором сообщил сайт. Ждёт, пока пользователь скажет «да». */
    private var pendingUpdate: JSONObject? = null

    /** Уведомления с сайта, от самых свежих. */
    private val notices = mutableListOf<JSONObject>()

    /**
     * Receives the result of the system VPN consent dialog launched by requestPermissionAndStart.
     * Only RESULT_OK continues to startTunnel; any other code leaves the button OFF with an
     * explanation and does not retry. It is registered as a property initializer so it exists
     * before the activity is STARTED, as the Activity Result API requires.
     */
    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            startTunnel()
        } else {
            showState(PowerButton.State.OFF, getString(R.string.state_off),
                "Без разрешения система не пустит трафик в туннель")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Settings must exist before the lines below, because ruDirect, paintChannel and
        // showAvatar all read from it.
        settings = Settings(this)

        power = findViewById(R.id.power)
        stateTitle = findViewById(R.id.stateTitle)
        stateHint = findViewById(R.id.stateHint)
        coverage = findViewById(R.id.coverage)
        avatar = findViewById(R.id.avatar)
        channelBox = findViewById(R.id.channelBox)
        channelMain = findViewById(R.id.channelMain)
        channelBackup = findViewById(R.id.channelBackup)
        ruDirect = findViewById(R.id.ruDirect)
        exceptionsHint = findViewById(R.id.exceptionsHint)

        findViewById<ImageView>(R.id.bell).setOnClickListener { showNotices() }

        power.setOnClickListener { toggle() }
        avatar.setOnClickListener { openProfile() }
        channelMain.setOnClickListener { selectChannel("xray") }
        channelBackup.setOnClickListener { selectChannel("olc") }

        findViewById<View>(R.id.exceptionsRow).setOnClickListener {
            startActivity(Intent(this, ExceptionsActivity::class.java))
        }
        findViewById<View>(R.id.ruDirectRow).setOnClickListener { toggleRuDirect() }

        // The switch is only set from storage here; clicks on the row go through toggleRuDirect,
        // which checks busy first.
        ruDirect.isChecked = settings.ruDirect

        paintChannel()
        showAvatar()
        // loadChannels, checkUpdate and loadNotices each start their own thread and return at
        // once, so onCreate never waits on the network.
        loadChannels()
        checkUpdate()
        loadNotices()
    }

    override fun onResume() {
        super.onResume()
        // Пока экран виден — слушаем, что делает служба.
        IziVpnService.listener = { state, detail -> render(state, detail) }
        // Repaints at once from the service's current state, because changes made while paused
        // reached no listener.
        render(IziVpnService.state, IziVpnService.detail)
        // Recounted on each resume so that the hint matches the current site and app lists in
        // Settings after returning from other screens.
        showExceptions()
    }

    override fun onPause() {
        super.onPause()
        IziVpnService.listener = null
    }

    /** Перерисовать кнопку и подпись под разные состояния. */
    private fun render(state: IziVpnService.State, detail: String) {
        // The four service states map one-to-one onto PowerButton states. For ERROR, a blank
        // detail falls back to the generic hint string, while CONNECTING shows detail exactly as
        // given.
        when (state) {
            IziVpnService.State.ON ->
                showState(PowerButton.State.ON, getString(R.string.state_on),
                    "Трафик идёт через туннель")
            IziVpnService.State.CONNECTING ->
                showState(PowerButton.State.CONNECTING, getString(R.string.state_connecting), detail)
            IziVpnService.State.ERROR ->
                showState(PowerButton.State.ERROR, getString(R.string.state_error),
                    detail.ifBlank { getString(R.string.state_error_hint) })
            IziVpnService.State.OFF ->
                showState(PowerButton.State.OFF, getString(R.string.state_off),
                    getString(R.string.state_off_hint))
        }
        // Repainted on every state change because startTunnel or loadChannels may have reset the
        // stored channel to "xray".
        paintChannel()
    }

    /** Спросить сайт, есть ли новая версия. Без ответа приложение просто продолжает работу. */
    private fun checkUpdate() {
        // If the package info call fails or versionName is null, the version becomes "", and a
        // null result from Api.checkUpdate ends the thread with nothing shown.
        thread {
            val version = try {
                packageManager.getPackageInfo(packageName, 0).versionName ?: ""
            } catch (e: Throwable) { "" }

            val update = Api.checkUpdate(version) ?: return@thread
            // Stored on the worker thread and read later on the UI thread by startUpdate.
            pendingUpdate = update

            runOnUiThread {
                // The activity may have closed while the request was running, so no dialog is
                // shown on a finishing or destroyed window.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Заодно это уведомление — видно и в колокольчике.
                notices.add(0, JSONObject().apply {
                    put("title", "Доступна версия ${update.optString("latest_version")}")
                    put("text", update.optString("message"))
                    put("update", true)
                })
                paintBell(hasUnread = true)
                askToUpdate(update)
            }
        }
    }

    private fun askToUpdate(update: JSONObject) {
        AlertDialog.Builder(this)
            .setTitle("Вышла версия ${update.optString("latest_version")}")
            .setMessage(
                update.optString("message").ifBlank {
                    "Обновить сейчас? Приложение скачает новую версию и предложит её установить."
                },
            )
            .setPositiveButton("Обновить") { _, _ -> startUpdate() }
            .setNegativeButton("Позже", null)
            .show()
    }

    private fun startUpdate() {
        // Does nothing when checkUpdate has stored no update, even if a server notice carries the
        // "update" flag.
        val update = pendingUpdate ?: return

        // Без разрешения на установку приложений сначала отправляем в настройки.
        if (!Updater.canInstall(this)) {
            AlertDialog.Builder(this)
                .setTitle("Нужно разрешение")
                .setMessage(
                    "Android просит разрешить установку приложений из ИзиДоступа. " +
                        "Откроем настройки — включите переключатель и вернитесь.",
                )
                .setPositiveButton("Открыть") { _, _ ->
                    startActivity(Updater.installPermissionIntent(this))
                }
                .setNegativeButton("Отмена", null)
                .show()
            return
        }

        toast("Скачиваем обновление…")
        thread {
            // Downloads off the UI thread using the url and sha256 from the update JSON. Any
            // Exception is shown as a long toast and ends the flow.
            val file = try {
                Updater.download(
                    this,
                    update.optString("url"),
                    update.optString("sha256"),
                )
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this, e.message ?: "Не удалось скачать обновление", Toast.LENGTH_LONG).show()
                }
                return@thread
            }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Any Throwable from the installer call becomes a toast, so the activity keeps
                // running.
                try {
                    Updater.install(this, file)
                } catch (e: Throwable) {
                    Toast.makeText(this, "Установщик не открылся: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /** Что новенького сообщил сайт. Молча — без ответа приложение просто работает. */
    private fun loadNotices() {
        thread {
            // A null from Api.notices or an empty array leaves the list and the dot untouched;
            // non-object entries are dropped because optJSONObject returns null for them.
            val list = Api.notices() ?: return@thread
            val fresh = (0 until list.length()).mapNotNull { list.optJSONObject(it) }
            if (fresh.isEmpty()) return@thread
            runOnUiThread {
                // Appended at the end, while the update notice goes to the front, so the update
                // stays first whichever thread finishes first.
                notices.addAll(fresh)
                val seen = settings.seenNotices.split(",")
                // The dot lights if any newly loaded id is missing from the comma-separated seen
                // list. Example: seen "a,b" and fresh ids a and c gives unread = true.
                val unread = fresh.any { it.optString("id") !in seen }
                paintBell(hasUnread = unread)
            }
        }
    }

    private fun paintBell(hasUnread: Boolean) {
        findViewById<View>(R.id.bellDot).visibility = if (hasUnread) View.VISIBLE else View.GONE
    }

    private fun showNotices() {
        // With no notices, only a toast appears; the seen list and the dot stay unchanged.
        if (notices.isEmpty()) {
            toast("Пока ничего нового")
            return
        }

        // Each row is the title (or a placeholder when blank), plus the text on a second line when
        // present. Rows keep the order of notices, so which indexes straight back into the list.
        val lines = notices.map { n ->
            val title = n.optString("title").ifBlank { "Сообщение" }
            val text = n.optString("text")
            if (text.isBlank()) title else "$title\n$text"
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.notices_title)
            .setItems(lines.toTypedArray()) { _, which ->
                val n = notices[which]
                // An update entry starts the download flow, an entry with a url opens it via
                // ACTION_VIEW, and any other entry just closes the list.
                when {
                    n.optBoolean("update") -> startUpdate()
                    n.optString("url").isNotBlank() ->
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(n.optString("url"))))
                }
            }
            .setPositiveButton("Закрыть", null)
            .show()

        // Прочитали — запомним, и кружок погаснет.
        settings.seenNotices = notices.mapNotNull { it.optString("id").ifBlank { null } }.joinToString(",")
        // The seen list has just been overwritten with the ids of every notice held (blank ids
        // skipped) as the dialog opens, so the dot clears even if no row is tapped.
        paintBell(hasUnread = false)
    }

    /** Спросим сервер, есть ли УСС. Если нет — запасной канал просто не показываем. */
    private fun loadChannels() {
        val token = settings.token
        // Without a token, no request is made and olcAvailable keeps its stored value.
        if (token.isBlank()) return

        thread {
            // A thrown error becomes null and the elvis ends the thread, so a network failure
            // leaves the stored olcAvailable and channel as they were.
            val hasOlc = try { Api.transports(token).olc != null } catch (e: Throwable) { null }
                ?: return@thread

            runOnUiThread {
                settings.olcAvailable = hasOlc
                // If the server no longer offers olc while it is selected, the channel is reset to
                // "xray" so the screen shows the channel that will really be used.
                if (!hasOlc && settings.channel == "olc") settings.channel = "xray"
                paintChannel()
            }
        }
    }

    /** Первая буква почты в кружке. */
    private fun showAvatar() {
        val email = settings.email.ifBlank { null }
        // Example: "anna@…" gives "A"; with no stored email, the placeholder letter is shown.
        avatar.text = (email?.firstOrNull() ?: 'К').toString().uppercase()
    }

    private fun showExceptions() {
        val sites = settings.sites.size
        val apps = settings.apps.size
        // Example: 21 sites and 3 apps give "21 сайт и 3 программы", with word forms chosen by
        // plural below.
        exceptionsHint.text =
            "${sites} ${plural(sites, "сайт", "сайта", "сайтов")} и " +
                "${apps} ${plural(apps, "программа", "программы", "программ")} идут мимо туннеля"
    }

    private fun toggle() {
        // Any state other than OFF or ERROR counts as running, including CONNECTING, so a tap
        // during connection sends STOP instead of a second START.
        val running = IziVpnService.state != IziVpnService.State.OFF &&
            IziVpnService.state != IziVpnService.State.ERROR

        if (running) {
            stopTunnel()
            return
        }
        // Login comes before the VPN consent; loginScreen resumes with requestPermissionAndStart
        // on success.
        if (settings.token.isBlank()) {
            openLogin()
            return
        }
        requestPermissionAndStart()
    }

    private fun openLogin() {
        loginScreen.launch(Intent(this, LoginActivity::class.java))
    }

    /**
     * On RESULT_OK, the avatar and channels are refreshed for the new account and the start
     * sequence continues; any other result leaves the button as it was.
     */
    private val loginScreen = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            showAvatar()
            loadChannels()
            requestPermissionAndStart()
        }
    }

    private fun openProfile() {
        if (settings.token.isBlank()) {
            openLogin()
            return
        }
        profileScreen.launch(Intent(this, ProfileActivity::class.java))
    }

    private val profileScreen = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        // RESULT_FIRST_USER — из аккаунта вышли: обновляем экран и снова просим войти.
        if (result.resultCode == Activity.RESULT_FIRST_USER) {
            // Only RESULT_FIRST_USER is handled: the screen is redrawn from the service state and
            // login is opened again. All other results are ignored.
            render(IziVpnService.state, IziVpnService.detail)
            openLogin()
        }
    }

    private fun requestPermissionAndStart() {
        // prepare returns an Intent while consent is still needed and null once it has been
        // granted, so the system dialog appears only when required.
        val permission = VpnService.prepare(this)
        if (permission != null) {
            vpnPermission.launch(permission)
        } else {
            startTunnel()
        }
    }

    /** Пока туннель работает, настройки не трогаем — поведение не изменится посреди сессии. */
    private val busy get() = IziVpnService.state != IziVpnService.State.OFF &&
        IziVpnService.state != IziVpnService.State.ERROR

    private fun toggleRuDirect() {
        // Uses the same OFF/ERROR test as toggle, so changes are refused during CONNECTING too.
        if (busy) {
            toast("Сначала отключите туннель")
            return
        }
        // The flag is written to Settings first, and the switch is then set from the stored value,
        // so screen and storage agree.
        settings.ruDirect = !settings.ruDirect
        ruDirect.isChecked = settings.ruDirect
    }

    private fun selectChannel(channel: String) {
        if (busy) {
            toast("Сначала отключите туннель")
            return
        }
        // Stored only; startTunnel reads the value on the next start and still forces "xray" when
        // the server returns no olc.
        settings.channel = channel
        paintChannel()
    }

    private fun paintChannel() {
        // The whole selector is hidden when olc is unavailable. Any stored value other than "xray"
        // paints the backup segment as active.
        channelBox.visibility = if (settings.olcAvailable) View.VISIBLE else View.GONE

        val active = settings.channel == "xray"
        channelMain.setBackgroundResource(if (active) R.drawable.segment_active else 0)
        channelBackup.setBackgroundResource(if (!active) R.drawable.segment_active else 0)
        channelMain.setTextColor(ContextCompat.getColor(this, if (active) R.color.gold else R.color.muted))
        channelBackup.setTextColor(ContextCompat.getColor(this, if (active) R.color.muted else R.color.gold))
    }

    // ─── туннель ─────────────────────────────────────────────────────────────

    private fun startTunnel() {
        // CONNECTING is shown before the service exists, so progress is visible while transports
        // are fetched.
        showState(PowerButton.State.CONNECTING, getString(R.string.state_connecting), "Получаем настройки")

        thread {
            try {
                val token = settings.token
                // A missing token is thrown like any other failure, so the catch below shows ERROR
                // with this message.
                if (token.isBlank()) throw IllegalStateException("Нет токена — войдите заново")

                val transports = Api.transports(token)

                val olc = transports.olc
                // The saved channel is honoured only when the server returned olc details;
                // otherwise this start uses "xray" whatever the setting says.
                val channel = if (olc == null) "xray" else settings.channel

                // УСС — конфиг через его локальный SOCKS, иначе — по ссылке основного канала.
                val xray = if (channel == "olc") {
                    // Both builders receive SOCKS_PORT, the ruDirect flag and the excluded sites;
                    // the olc branch passes OLC_PORT where the other passes the server's xrayLink.
                    XrayConfig.buildViaSocks(
                        OLC_PORT,
                        SOCKS_PORT,
                        settings.ruDirect,
                        settings.sites,
                    )
                } else {
                    XrayConfig.build(
                        transports.xrayLink,
                        SOCKS_PORT,
                        settings.ruDirect,
                        settings.sites,
                    )
                }

                // Settings and views are touched only on the UI thread, and the service is started
                // from here too.
                runOnUiThread {
                    // Запомним, есть ли УСС у сервера.
                    settings.olcAvailable = olc != null
                    // Same fallback as in loadChannels, saved so that later paints show the
                    // channel actually used.
                    if (olc == null && settings.channel == "olc") settings.channel = "xray"
                    paintChannel()

                    val intent = Intent(this, IziVpnService::class.java).apply {
                        action = "ru.taltevo.izidostup.START"
                        putExtra("config", xray)
                        putExtra("channel", channel)
                        // Excluded apps are sent as a String array. The olc fields are sent as one
                        // pipe-joined string in the order provider, room, key, transport.
                        putExtra("apps", settings.apps.toTypedArray())
                        olc?.let {
                            putExtra("olc",
                                "${it.provider}|${it.room}|${it.key}|${it.transport}")
                        }
                    }
                    // ContextCompat uses startForegroundService on API 26 and above and plain
                    // startService below.
                    ContextCompat.startForegroundService(this, intent)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    showState(PowerButton.State.ERROR, getString(R.string.state_error),
                        e.message ?: getString(R.string.state_error_hint))
                }
            }
        }
    }

    private fun stopTunnel() {
        // STOP is sent as an action through startService. The screen is not changed here; the new
        // state arrives through the service listener.
        startService(Intent(this, IziVpnService::class.java).apply { action = "ru.taltevo.izidostup.STOP" })
    }

    private fun showState(state: PowerButton.State, title: String, hint: String) {
        power.state = state
        stateTitle.text = title
        stateHint.text = hint
        // The coverage note is visible only in ON, and its text is reset on every call.
        coverage.visibility = if (state == PowerButton.State.ON) View.VISIBLE else View.GONE
        coverage.setText(R.string.coverage_note)
    }

    private fun plural(n: Int, one: String, few: String, many: String): String {
        // Numbers ending in 11 to 14 always take the "many" form; otherwise the last digit
        // decides. Examples: 1 gives сайт, 22 gives сайта, 12 gives сайтов, 25 gives сайтов.
        val mod100 = n % 100
        if (mod100 in 11..14) return many
        return when (n % 10) {
            1 -> one
            2, 3, 4 -> few
            else -> many
        }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    companion object {
        // Local ports: SOCKS_PORT goes into every config, and OLC_PORT only into the olc config.
        const val SOCKS_PORT = 10808
        const val OLC_PORT = 10809
    }
}
