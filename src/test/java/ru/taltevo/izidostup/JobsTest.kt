package ru.taltevo.izidostup

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import ru.taltevo.izidostup.databinding.ActivityExceptionsBinding
import ru.taltevo.izidostup.databinding.ActivityLoginBinding
import ru.taltevo.izidostup.databinding.ActivityMainBinding
import ru.taltevo.izidostup.databinding.ActivityProfileBinding
import ru.taltevo.izidostup.databinding.RowExceptionBinding
import zenvitix.OlcTunnel
import zenvitix.XrayTunnel
import zenvitix.Zenvitix

/** One test for each job of the app, from its start as a user runs it. */
class JobsTest : Harness() {

    private fun routing(config: String) =
        JSONObject(config).getJSONObject("routing").getJSONArray("rules").getJSONObject(0).toString()

    @Test
    fun job01_connectLogsInAsksConsentAndDisconnects() {
        val main = open(MainActivity::class.java)
        main.click(R.id.power)
        val loginIntent = shadowOf(main).nextStartedActivityForResult.intent
        val login = open(LoginActivity::class.java, loginIntent)
        login.type(R.id.email, "anna@example.com")
        login.type(R.id.password, "secret")
        login.click(R.id.loginButton)
        waitFor("login") { login.isFinishing }
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, null)

        val consent = shadowOf(main).nextStartedActivityForResult.intent
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null)
        val start = startedService()
        assertEquals(START, start.action)
        val service = runService(start)
        waitFor("ON") { main.text(R.id.stateHint) == "Трафик идёт через туннель" }
        assertEquals(PowerButton.State.ON, main.findViewById<PowerButton>(R.id.power).state)
        assertTrue(main.visible(R.id.coverage))

        main.click(R.id.power)
        val stop = startedService()
        assertEquals(STOP, stop.action)
        service.withIntent(stop).startCommand(0, 2)
        assertEquals("Отключено", main.text(R.id.stateTitle))
        assertEquals(PowerButton.State.OFF, main.findViewById<PowerButton>(R.id.power).state)
    }

    @Test
    fun job01_refusedConsentAndServerErrors() {
        login()
        val main = open(MainActivity::class.java)
        main.click(R.id.power)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Без разрешения система не пустит трафик в туннель", main.text(R.id.stateHint))
        assertEquals(PowerButton.State.OFF, main.findViewById<PowerButton>(R.id.power).state)

        login("boris@example.com", "qwerty")
        connectExpectingError(main, "Доступ закончился, продлите его в профиле")
    }

    private fun connectExpectingError(main: MainActivity, message: String) {
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null)
        main.click(R.id.power)
        waitFor("ERROR") { main.text(R.id.stateHint) == message }
        assertEquals(PowerButton.State.ERROR, main.findViewById<PowerButton>(R.id.power).state)
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun job02_backupChannelRunsThroughTheOlcTunnel() {
        login()
        val main = open(MainActivity::class.java)
        waitFor("the channel choice") { main.visible(R.id.channelBox) }
        main.click(R.id.channelBackup)
        val start = connect(main)
        assertEquals("olc", start.getStringExtra("channel"))
        assertEquals("telemost|izi-room-7|c2VjcmV0LWtleQ|vp8channel", start.getStringExtra("olc"))
        val proxy = JSONObject(start.getStringExtra("config")!!).getJSONArray("outbounds").getJSONObject(0)
        assertEquals("socks", proxy.getString("protocol"))
        assertTrue(proxy.toString().contains("\"port\":${MainActivity.OLC_PORT}"))
    }

    @Test
    fun job02_choiceHiddenAndMainChannelBackWithoutOlc() {
        prefs.edit().putString("token", Api.redeem("START30").first).putString("channel", "olc")
            .putBoolean("olc_available", true).commit()
        val main = open(MainActivity::class.java)
        waitFor("the channel box hidden") { !main.visible(R.id.channelBox) }
        assertEquals("xray", Settings(app).channel)
    }

    @Test
    fun job03_ruDirectSwitchRoutesRussianSitesAndIsBlockedWhileConnected() {
        login()
        val main = open(MainActivity::class.java)
        main.click(R.id.ruDirectRow)
        assertTrue(main.findViewById<SwitchCompat>(R.id.ruDirect).isChecked)
        assertTrue(routing(connect(main).getStringExtra("config")!!).contains("domain:xn--p1ai"))
        main.click(R.id.ruDirectRow)
        assertEquals("Сначала отключите туннель", ShadowToast.getTextOfLatestToast())
        assertTrue(Settings(app).ruDirect)
    }

    @Test
    fun job04_sitesAreAddedNormalizedRemovedAndGoDirect() {
        val exceptions = open(ExceptionsActivity::class.java)
        exceptions.type(R.id.siteInput, "  HTTPS://Example.COM/ ")
        exceptions.click(R.id.addSite)
        exceptions.type(R.id.siteInput, "example.com")
        exceptions.click(R.id.addSite)
        assertEquals("Уже в списке", ShadowToast.getTextOfLatestToast())
        exceptions.type(R.id.siteInput, "http://second.org")
        exceptions.click(R.id.addSite)
        assertEquals(listOf("example.com", "second.org"), Settings(app).sites)
        assertEquals("Сайты · 2", exceptions.text(R.id.tabSites))
        exceptions.findViewById<LinearLayout>(R.id.sitesList).getChildAt(0).findViewById<android.view.View>(R.id.remove).performClick()
        assertEquals(listOf("second.org"), Settings(app).sites)

        login()
        val main = open(MainActivity::class.java)
        assertEquals("1 сайт и 0 программ идут мимо туннеля", main.text(R.id.exceptionsHint))
        assertTrue(routing(connect(main).getStringExtra("config")!!).contains("domain:second.org"))
    }

    @Test
    fun job05_appsArePickedFromLauncherAppsAndRemoved() {
        installApp("com.example.maps", "Карты")
        addLauncher(app.applicationInfo)
        val exceptions = open(ExceptionsActivity::class.java)
        exceptions.click(R.id.tabApps)
        val list = exceptions.findViewById<LinearLayout>(R.id.appsList)
        list.getChildAt(list.childCount - 1).performClick()
        val picker = dialog()!!
        assertEquals(1, picker.listView.adapter.count)
        assertEquals("Карты", picker.listView.adapter.getItem(0))
        picker.listView.performItemClick(null, 0, 0)
        assertEquals(setOf("com.example.maps"), Settings(app).apps)
        assertEquals("Программы · 1", exceptions.text(R.id.tabApps))
        list.getChildAt(0).findViewById<android.view.View>(R.id.remove).performClick()
        assertEquals(emptySet<String>(), Settings(app).apps)
    }

    @Test
    fun job06_updateAsksPermissionDownloadsAndOpensTheInstaller() {
        val main = open(MainActivity::class.java)
        waitFor("the update dialog") { dialog()?.getButton(AlertDialog.BUTTON_POSITIVE)?.text == "Обновить" }
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val settings = startedActivity(main)
        assertEquals(ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:ru.taltevo.izidostup"), settings.data)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        main.click(R.id.bell)
        dialog()!!.listView.performItemClick(null, 0, 0)
        val installer = startedActivity(main)
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://ru.taltevo.izidostup.updates/updates/update.apk", installer.data.toString())
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun job07_noticesShowDotListMarkSeenAndOpenLinks() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.1"
        val main = open(MainActivity::class.java)
        waitFor("the unread dot") { main.visible(R.id.bellDot) }
        main.click(R.id.bell)
        val list = dialog()!!.listView
        assertEquals(2, list.adapter.count)
        assertEquals("n1,n2", Settings(app).seenNotices)
        assertFalse(main.visible(R.id.bellDot))
        list.performItemClick(null, 0, 0)
        assertEquals(Uri.parse("https://vpn-service.example/news/1"), startedActivity(main).data)
    }

    @Test
    fun job08_loginByEmailAndPassword() {
        val login = open(LoginActivity::class.java)
        login.click(R.id.loginButton)
        assertEquals("Введите почту и пароль", login.text(R.id.error))
        login.type(R.id.email, " anna@example.com ")
        login.type(R.id.password, "wrong")
        login.click(R.id.loginButton)
        waitFor("the refusal") { login.text(R.id.error) == "Неверная почта или пароль" }
        assertEquals("Войти", login.text(R.id.loginButton))
        login.type(R.id.password, "secret")
        login.click(R.id.loginButton)
        waitFor("login") { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals("anna@example.com", Settings(app).email)
        assertTrue(Settings(app).token.isNotBlank())
    }

    @Test
    fun job09_loginByCodeOrInviteLinkAndRegister() {
        val login = open(LoginActivity::class.java)
        login.type(R.id.code, "https://panel.example/mobile-register")
        login.click(R.id.codeButton)
        assertEquals("Введите код или вставьте ссылку-приглашение", login.text(R.id.codeError))
        login.type(R.id.code, "NOPE")
        login.click(R.id.codeButton)
        waitFor("the refusal") { login.text(R.id.codeError) == "Код не найден или уже использован" }
        assertEquals("Проверить", login.text(R.id.codeButton))
        login.type(R.id.code, "https://panel.example/mobile-register?invite=START30")
        login.click(R.id.codeButton)
        waitFor("login") { login.isFinishing }
        assertTrue(Settings(app).token.isNotBlank())

        login.click(R.id.registerLink)
        assertEquals(Uri.parse("https://vpn-service.example/register"), startedActivity(login).data)
    }

    @Test
    fun job10_profileShowsActiveAccessRefreshesAndPays() {
        login()
        val profile = open(ProfileActivity::class.java)
        waitFor("the status") { profile.text(R.id.badge) == "Активен" }
        assertEquals("anna@example.com", profile.text(R.id.accountName))
        assertEquals("Осталось 12 дней", profile.text(R.id.daysLeft))
        assertEquals(40, profile.findViewById<android.widget.ProgressBar>(R.id.progress).progress)
        assertEquals("1 из 3", profile.text(R.id.devicesValue))
        assertFalse(profile.visible(R.id.expiredNote))
        login()
        profile.click(R.id.refreshButton)
        waitFor("the refreshed status") { profile.text(R.id.devicesValue) == "2 из 3" }
        profile.click(R.id.payButton)
        assertEquals(Uri.parse("https://access-portal.example/account"), startedActivity(profile).data)
    }

    @Test
    fun job11_keyExtendsExpiredAccess() {
        login("boris@example.com", "qwerty")
        val profile = open(ProfileActivity::class.java)
        waitFor("the status") { profile.text(R.id.badge) == "Истёк" }
        assertTrue(profile.visible(R.id.expiredNote))
        assertEquals("Оплатить", profile.text(R.id.payButton))
        profile.type(R.id.keyInput, "NOPE")
        profile.click(R.id.keyButton)
        waitFor("the refusal") { profile.text(R.id.keyResult) == "Ключ не найден или уже использован" }
        profile.type(R.id.keyInput, "https://panel.example/mobile-register?invite=FRIEND7")
        profile.click(R.id.keyButton)
        waitFor("the extension") { profile.text(R.id.keyResult) == "Доступ продлён на 7 дней" }
        waitFor("the reloaded status") { profile.text(R.id.badge) == "Активен" }
        assertEquals("Осталось 7 дней", profile.text(R.id.daysLeft))
    }

    @Test
    fun job12_logoutStopsVpnForgetsSessionAndAsksToLogIn() {
        login()
        val main = open(MainActivity::class.java)
        main.click(R.id.avatar)
        val profileIntent = shadowOf(main).nextStartedActivityForResult.intent
        val profile = open(ProfileActivity::class.java, profileIntent)
        profile.click(R.id.logout)
        assertEquals(STOP, startedService().action)
        assertFalse(prefs.contains("token") || prefs.contains("email"))
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(profile).resultCode)
        shadowOf(main).receiveResult(profileIntent, Activity.RESULT_FIRST_USER, null)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun job14_powerButtonDrawsEachState() {
        val button = PowerButton(ContextThemeWrapper(app, R.style.Theme_IziDostup))
        button.measure(0, 0)
        button.layout(0, 0, button.measuredWidth, button.measuredHeight)
        val size = button.measuredWidth
        val colours = mapOf(
            PowerButton.State.OFF to (R.color.surface to R.color.muted),
            PowerButton.State.CONNECTING to (R.color.tint_gold to R.color.gold),
            PowerButton.State.ON to (R.color.tint_teal to R.color.teal),
            PowerButton.State.ERROR to (R.color.tint_danger to R.color.danger),
        )
        for ((state, expected) in colours) {
            button.state = state
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            button.draw(Canvas(bitmap))
            assertEquals("$state fill", app.getColor(expected.first), bitmap.getPixel(size / 2, size * 85 / 100))
            assertEquals("$state sign", app.getColor(expected.second), bitmap.getPixel(size / 2, size / 2 - size / 15))
        }
    }

    @Test
    fun job15_bindingsBindTheirLayouts() {
        val inflater = LayoutInflater.from(ContextThemeWrapper(app, R.style.Theme_IziDostup))
        assertEquals(R.id.power, ActivityMainBinding.inflate(inflater).power.id)
        assertEquals(R.id.codeButton, ActivityLoginBinding.inflate(inflater).codeButton.id)
        assertEquals(R.id.progress, ActivityProfileBinding.inflate(inflater).progress.id)
        assertEquals(R.id.sitesList, ActivityExceptionsBinding.inflate(inflater).sitesList.id)
        assertEquals(R.id.remove, RowExceptionBinding.inflate(inflater).remove.id)
    }

    @Test
    fun job15_activitiesOpenWithLayoutAndTheme() {
        login()
        for (type in listOf(MainActivity::class.java, LoginActivity::class.java, ProfileActivity::class.java, ExceptionsActivity::class.java)) {
            val activity = open(type)
            assertTrue(type.simpleName, activity.findViewById<android.view.View>(if (type == MainActivity::class.java) R.id.power else R.id.back) != null)
            val colour = android.util.TypedValue()
            activity.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, colour, true)
            assertEquals(app.getColor(R.color.teal), colour.data)
        }
    }

    @Test
    fun job16_bindingsReachTheGoCore() {
        val xray = XrayTunnel(3)
        xray.start(XrayConfig.buildViaSocks(MainActivity.OLC_PORT, MainActivity.SOCKS_PORT, false, emptyList()))
        assertTrue(xray.running())
        assertEquals(MainActivity.SOCKS_PORT.toLong(), xray.socksPort())
        xray.stop()
        assertFalse(xray.running())
        assertSame(Zenvitix.getErrNotRunning(), assertThrows(Exception::class.java) { xray.stop() })

        val olc = OlcTunnel(3, "telemost", "room", "key", "vp8channel")
        olc.start("127.0.0.1:" + MainActivity.OLC_PORT)
        assertEquals(MainActivity.OLC_PORT.toLong(), olc.socksPort())
        assertEquals(OlcTunnel(4, "telemost", "room", "key", "vp8channel"), olc)
        assertEquals("OlcTunnel{Provider:telemost,Room:room,Key:key,Transport:vp8channel,}", olc.toString())
        olc.stop()
    }
}
