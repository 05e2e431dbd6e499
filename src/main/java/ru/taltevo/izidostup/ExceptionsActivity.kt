/*
 * Edits two exclusion lists kept in Settings: site hosts and app package names, shown on two
 * switchable tabs. Every edit writes the whole new list back to settings and then calls reload,
 * which rebuilds both lists and the tab counts from scratch. Installed launcher apps are read
 * once, on first use, and supply app labels and the picker's choices. onCreate must bind every
 * view field before showTab and reload run, since both touch them.
 */
package ru.taltevo.izidostup

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

class ExceptionsActivity : AppCompatActivity() {

    private lateinit var settings: Settings
    private lateinit var sitesList: LinearLayout
    private lateinit var appsList: LinearLayout
    private lateinit var siteInput: EditText
    private lateinit var tabSites: TextView
    private lateinit var tabApps: TextView
    private lateinit var sitesTab: View
    private lateinit var appsTab: View
    // installed launcher apps: package -> label. Loaded at most once per activity instance.
    private val installed: Map<String, String> by lazy { loadInstalledApps() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exceptions)
        // Settings has to exist before reload reads the stored lists.
        settings = Settings(this)

        tabSites = findViewById(R.id.tabSites)
        tabApps = findViewById(R.id.tabApps)
        sitesTab = findViewById(R.id.sitesTab)
        appsTab = findViewById(R.id.appsTab)
        sitesList = findViewById(R.id.sitesList)
        appsList = findViewById(R.id.appsList)
        siteInput = findViewById(R.id.siteInput)

        findViewById<View>(R.id.back).setOnClickListener { finish() }
        findViewById<View>(R.id.addSite).setOnClickListener { addSite() }
        tabSites.setOnClickListener { showTab(true) }
        tabApps.setOnClickListener { showTab(false) }

        showTab(true)
        reload()
    }

    private fun showTab(sites: Boolean) {
        sitesTab.isVisible = sites
        appsTab.isVisible = !sites
        paintTab(tabSites, sites)
        paintTab(tabApps, !sites)
    }

    private fun paintTab(tab: TextView, active: Boolean) {
        // Resource id 0 clears the background, so only the active tab shows the segment drawable.
        tab.setBackgroundResource(if (active) R.drawable.segment_active else 0)
        tab.setTextColor(ContextCompat.getColor(this, if (active) R.color.gold else R.color.muted))
    }

    // Full rebuild of both lists.
    private fun reload() {
        val sites = settings.sites
        val apps = settings.apps

        // The counts refresh on every reload, so three stored sites read "Сайты · 3".
        tabSites.text = "Сайты · ${sites.size}"
        tabApps.text = "Программы · ${apps.size}"

        sitesList.removeAllViews()
        sites.forEachIndexed { i, s ->
            sitesList.addView(row(sitesList, s, null, R.drawable.ic_globe) {
                // The row removes the entry by the index captured when it was built. This holds
                // because every change triggers a full rebuild, and only that position goes if a
                // host appears twice.
                settings.sites = settings.sites.filterIndexed { idx, _ -> idx != i }
                reload()
            })
        }

        appsList.removeAllViews()
        // Rows are ordered by package name, not label. A package that is no longer in the launcher
        // map shows its package name as the title.
        apps.sorted().forEach { pkg ->
            val label = installed[pkg] ?: pkg
            // No icon available: fall back to the generic glyph.
            val icon = runCatching { packageManager.getApplicationIcon(pkg) }.getOrNull()
            // The package name is passed as the subtitle, so app rows show both label and package.
            // ic_user appears only when the icon lookup throws.
            appsList.addView(row(appsList, label, pkg, R.drawable.ic_user, icon) {
                settings.apps = settings.apps - pkg
                reload()
            })
        }
        // The picker button is re-added after the rows on each rebuild, so it always sits last.
        appsList.addView(pickAppButton(appsList))
    }

    private fun row(
        parent: ViewGroup,
        title: String,
        subtitle: String?,
        icon: Int,
        image: Drawable? = null,
        onRemove: () -> Unit
    ): View {
        val v = LayoutInflater.from(this).inflate(R.layout.row_exception, parent, false)
        val iconView = v.findViewById<ImageView>(R.id.icon)
        // A real drawable takes precedence over the fallback resource id.
        if (image != null) iconView.setImageDrawable(image) else iconView.setImageResource(icon)
        v.findViewById<TextView>(R.id.title).text = title
        val sub = v.findViewById<TextView>(R.id.subtitle)
        // Site rows pass null, so their subtitle line is hidden.
        if (subtitle.isNullOrBlank()) sub.isVisible = false else { sub.text = subtitle; sub.isVisible = true }
        v.findViewById<View>(R.id.remove).setOnClickListener { onRemove() }
        return v
    }

    private fun pickAppButton(parent: ViewGroup): View =
        TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(46)
            )
            gravity = android.view.Gravity.CENTER
            setBackgroundResource(R.drawable.dashed_bg)
            setText(R.string.action_pick_app)
            setTextColor(ContextCompat.getColor(context, R.color.muted))
            textSize = 13f
            setOnClickListener { pickApp() }
        }

    private fun pickApp() {
        // Offer apps not already excluded, by label.
        val candidates = installed.keys
            .filter { it !in settings.apps }
            .sortedBy { installed[it]?.lowercase() }
        // An empty candidate list has two causes, and the message tells them apart: no launcher
        // apps were found, or all of them are already excluded.
        if (candidates.isEmpty()) {
            toast(if (installed.isEmpty()) "Не удалось получить список приложений" else "Все приложения уже в списке")
            return
        }
        // Labels keep the candidates' order, so the dialog's item index maps straight back to a
        // package.
        val labels = candidates.map { installed[it] ?: "" }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.action_pick_app)
            .setItems(labels) { _, idx ->
                settings.apps = settings.apps + candidates[idx]
                reload()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun addSite() {
        val host = siteInput.text.toString().trim().lowercase()
            .removePrefix("https://").removePrefix("http://").trimEnd('/')
        if (host.isEmpty()) return
        // A duplicate clears the input and shows a toast without writing settings.
        if (host in settings.sites) { toast("Уже в списке"); siteInput.setText(""); return }
        settings.sites = settings.sites + host
        siteInput.setText("")
        reload()
    }

    private fun loadInstalledApps(): Map<String, String> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val out = LinkedHashMap<String, String>()
        for (ri in packageManager.queryIntentActivities(intent, 0)) {
            // Results without applicationInfo are skipped, and this app's own package is left out.
            val app = ri.activityInfo?.applicationInfo ?: continue
            if (app.packageName == packageName) continue
            // An app with several launcher activities keeps a single entry per package, and
            // LinkedHashMap preserves the query order.
            out[app.packageName] = packageManager.getApplicationLabel(app).toString()
        }
        return out
    }

    /**
     * With density 2.0, dp(46) gives 92 pixels, and fractions are truncated.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
