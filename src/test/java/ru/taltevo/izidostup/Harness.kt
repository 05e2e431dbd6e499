package ru.taltevo.izidostup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.Backend
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

/** Runs the app under Robolectric against the backend stand-in, started anew for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class Harness {
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("izidostup", Context.MODE_PRIVATE)

    @Before
    fun startBackend() {
        Backend.start()
    }

    private val services = mutableListOf<ServiceController<IziVpnService>>()

    @After
    fun stopVpn() {
        IziVpnService.listener = null
        services.forEach { it.withIntent(Intent(STOP)).startCommand(0, 99) }
    }

    /** Runs the service as the system would for a started intent; the test's end stops it. */
    fun runService(intent: Intent) =
        Robolectric.buildService(IziVpnService::class.java, intent).create().startCommand(0, 1).also { services += it }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets background threads finish and the main looper run what they posted. */
    fun waitFor(what: String, check: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000
        while (true) {
            idle()
            if (check()) return
            assertTrue("timed out waiting for $what", System.nanoTime() < end)
            Thread.sleep(10)
        }
    }

    fun login(email: String = "anna@example.com", password: String = "secret") {
        prefs.edit().putString("token", Api.login(email, password)).putString("email", email).commit()
    }

    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()

    fun startedService(): Intent {
        var intent: Intent? = null
        waitFor("a started service") { shadowOf(app).nextStartedService?.also { intent = it } != null }
        return intent!!
    }

    fun startedActivity(from: Activity): Intent {
        var intent: Intent? = null
        waitFor("a started activity") { shadowOf(from).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    /** Taps the power button with the VPN consent given, runs the service it starts, returns its intent. */
    fun connect(main: MainActivity): Intent {
        ShadowVpnService.setPrepareResult(null)
        main.click(R.id.power)
        val start = startedService()
        runService(start)
        waitFor("the tunnel") { main.text(R.id.stateHint) == "Трафик идёт через туннель" }
        return start
    }

    fun installApp(pkg: String, label: String) {
        val application = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = application })
        addLauncher(application)
    }

    fun addLauncher(application: ApplicationInfo) {
        val pkg = application.packageName
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = application } },
        )
    }

    fun dialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    companion object {
        const val START = "ru.taltevo.izidostup.START"
        const val STOP = "ru.taltevo.izidostup.STOP"
    }
}
