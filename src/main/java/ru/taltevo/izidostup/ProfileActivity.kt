/*
 * Shows the account's access state and lets the user activate a key, pay, or log out. The session
 * token and email are read from the shared preferences file "izidostup". Both network calls,
 * Api.accessStatus and Api.inviteClaim, run on a background thread and return to the UI thread
 * through runOnUiThread. render then switches the access card between an active and an expired
 * layout. A successful key claim triggers loadStatus again, while logout stops IziVpnService,
 * clears the session and finishes with RESULT_FIRST_USER.
 */
package ru.taltevo.izidostup

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit

import kotlin.concurrent.thread

/**
 * Профиль: статус доступа (активен / истёк), дата окончания, активация ключа
 * и кнопка оплаты.
 */
class ProfileActivity : AppCompatActivity() {

    /**
     * Lazy, so the preferences are opened only after the activity has a context; loadStatus,
     * claimKey, showAccount and logout share this one file.
     */
    private val prefs by lazy { getSharedPreferences("izidostup", Context.MODE_PRIVATE) }

    /**
     * Every view field below is bound in onCreate and must not be read before setContentView and
     * the findViewById calls run.
     */
    private lateinit var avatar: TextView
    private lateinit var accountName: TextView
    private lateinit var card: View
    private lateinit var badge: TextView
    private lateinit var expiresLabel: TextView
    private lateinit var expiresValue: TextView
    private lateinit var progress: ProgressBar
    private lateinit var daysLeft: TextView
    private lateinit var devicesRow: View
    private lateinit var devicesDivider: View
    private lateinit var devicesValue: TextView
    private lateinit var expiredNote: TextView
    private lateinit var payButton: TextView
    private lateinit var refreshButton: ImageView
    private lateinit var keyInput: EditText
    private lateinit var keyButton: TextView
    private lateinit var keyResult: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        avatar = findViewById(R.id.avatar)
        accountName = findViewById(R.id.accountName)
        card = findViewById(R.id.accessCard)
        badge = findViewById(R.id.badge)
        expiresLabel = findViewById(R.id.expiresLabel)
        expiresValue = findViewById(R.id.expiresValue)
        progress = findViewById(R.id.progress)
        daysLeft = findViewById(R.id.daysLeft)
        devicesRow = findViewById(R.id.devicesRow)
        devicesDivider = findViewById(R.id.devicesDivider)
        devicesValue = findViewById(R.id.devicesValue)
        expiredNote = findViewById(R.id.expiredNote)
        payButton = findViewById(R.id.payButton)
        refreshButton = findViewById(R.id.refreshButton)
        keyInput = findViewById(R.id.keyInput)
        keyButton = findViewById(R.id.keyButton)
        keyResult = findViewById(R.id.keyResult)

        findViewById<View>(R.id.back).setOnClickListener { finish() }
        payButton.setOnClickListener { openSite() }
        refreshButton.setOnClickListener { loadStatus() }
        keyButton.setOnClickListener { claimKey() }
        findViewById<View>(R.id.logout).setOnClickListener { logout() }

        // The account header is filled from local data first; loadStatus may then call finish() if
        // there is no token.
        showAccount()
        loadStatus()
    }

    /** Аватар с первой буквой и почта — из сессии. */
    private fun showAccount() {
        // A blank stored email is treated the same as a missing one, so the header falls back to
        // the code-only label.
        val email = prefs.getString("email", null)?.takeIf { it.isNotBlank() }
        accountName.text = email ?: "Доступ по коду"
        // The first character of the email is uppercased, so an email starting with "a" shows "A";
        // with no email the avatar shows 'К'.
        avatar.text = (email?.firstOrNull() ?: 'К').toString().uppercase()
    }

    private fun loadStatus() {
        val token = prefs.getString("token", null)
        // Without a token there is no session to query, so the screen closes instead of calling
        // the API.
        if (token.isNullOrBlank()) { finish(); return }
        // Refresh stays disabled until the success or error branch re-enables it on the UI thread,
        // which keeps requests from overlapping.
        refreshButton.isEnabled = false
        thread {
            try {
                val status = Api.accessStatus(token)
                runOnUiThread {
                    refreshButton.isEnabled = true
                    render(status)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    refreshButton.isEnabled = true
                    // Load errors reuse the key result line, coloured as danger, with the
                    // exception message or a fallback text.
                    keyResult.setTextColor(ContextCompat.getColor(this, R.color.danger_text))
                    keyResult.text = e.message ?: "Не удалось узнать состояние доступа"
                }
            }
        }
    }

    private fun render(status: Api.Access) {
        // Computed before the branch but only shown in the active layout; an unparseable or past
        // date yields 0.
        val days = daysUntil(status.expiresAt)
        if (status.active) {
            card.setBackgroundResource(R.drawable.card_bg)
            badge.setBackgroundResource(R.drawable.badge_teal)
            badge.setTextColor(ContextCompat.getColor(this, R.color.teal))
            badge.setText(R.string.badge_active)
            expiresLabel.setText(R.string.line_expires)
            expiresValue.text = formatDate(status.expiresAt)
            // Integer division against TOTAL_DAYS: 15 days gives 15*100/30 = 50, and 45 days gives
            // 150, which is clamped to 100.
            progress.progress = (days * 100 / TOTAL_DAYS).coerceIn(0, 100)
            progress.visibility = View.VISIBLE
            daysLeft.visibility = View.VISIBLE
            daysLeft.text = "Осталось $days ${pluralDays(days)}"
            devicesRow.visibility = View.VISIBLE
            devicesDivider.visibility = View.VISIBLE
            devicesValue.text = "${status.devicesUsed} из ${status.devicesLimit}"
            expiredNote.visibility = View.GONE
            payButton.setText(R.string.action_extend)
            refreshButton.visibility = View.VISIBLE
        } else {
            // The expired layout hides the progress, days, devices and refresh views, shows the
            // expired note, and relabels the pay button.
            card.setBackgroundResource(R.drawable.card_bg_expired)
            badge.setBackgroundResource(R.drawable.badge_danger)
            badge.setTextColor(ContextCompat.getColor(this, R.color.danger_text))
            badge.setText(R.string.badge_expired)
            expiresLabel.setText(R.string.line_expired)
            expiresValue.text = formatDate(status.expiresAt)
            progress.visibility = View.GONE
            daysLeft.visibility = View.GONE
            devicesRow.visibility = View.GONE
            devicesDivider.visibility = View.GONE
            expiredNote.visibility = View.VISIBLE
            payButton.setText(R.string.action_pay)
            refreshButton.visibility = View.GONE
        }
    }

    private fun claimKey() {
        val key = Invite.extractCode(keyInput.text.toString())
        // An empty result from Invite.extractCode means the input held no usable code, so no
        // request is sent.
        if (key.isEmpty()) {
            showKeyResult("Введите код или вставьте ссылку-приглашение", false)
            return
        }
        // A missing token returns silently here, unlike loadStatus, which closes the screen.
        val token = prefs.getString("token", null) ?: return
        // The button is disabled and relabelled until either branch calls restoreKeyButton.
        keyButton.isEnabled = false
        keyButton.text = "Проверяем…"
        thread {
            try {
                val days = Api.inviteClaim(token, key)
                runOnUiThread {
                    keyInput.setText("")
                    showKeyResult("Доступ продлён на $days ${pluralDays(days)}", true)
                    restoreKeyButton()
                    // The status is reloaded after a successful claim so the card shows the
                    // extended expiry.
                    loadStatus()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    showKeyResult(e.message ?: "Ключ не принят", false)
                    restoreKeyButton()
                }
            }
        }
    }

    private fun restoreKeyButton() {
        keyButton.isEnabled = true
        keyButton.setText(R.string.action_activate)
    }

    private fun showKeyResult(text: String, ok: Boolean) {
        keyResult.text = text
        keyResult.setTextColor(
            ContextCompat.getColor(this, if (ok) R.color.teal else R.color.danger_text)
        )
    }

    /** Выйти: отключить VPN, забыть сессию и закрыть экран. */
    private fun logout() {
        // The VPN service is told to stop before the session keys are removed.
        startService(Intent(this, IziVpnService::class.java).apply {
            action = "ru.taltevo.izidostup.STOP"
        })
        // apply() writes asynchronously; both session keys are removed in one edit.
        prefs.edit().remove("token").remove("email").apply()
        // RESULT_FIRST_USER is returned to the caller when this screen finishes after logout.
        setResult(RESULT_FIRST_USER)
        finish()
    }

    private fun openSite() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://access-portal.example/account")))
    }

    private companion object {
        /**
         * The span that maps to a full progress bar in render.
         */
        private const val TOTAL_DAYS = 30

        /**
         * Genitive month names, indexed by monthValue - 1 in formatDate.
         */
        val MONTHS = listOf(
            "января", "февраля", "марта", "апреля", "мая", "июня",
            "июля", "августа", "сентября", "октября", "ноября", "декабря"
        )

        /**
         * Only the first ten characters (the yyyy-MM-dd part) are parsed, so a timestamp with a
         * time part still yields its date; malformed text gives null.
         */
        fun parse(iso: String): LocalDate? =
            try { LocalDate.parse(iso.take(10)) } catch (e: DateTimeParseException) { null }

        fun formatDate(iso: String): String {
            // "—" is shown when the date cannot be parsed.
            val date = parse(iso) ?: return "—"
            return "${date.dayOfMonth} ${MONTHS[date.monthValue - 1]} ${date.year}"
        }

        fun daysUntil(iso: String): Int {
            val date = parse(iso) ?: return 0
            // Counts whole days from today's date in the device's default zone; expired dates are
            // clamped to 0.
            return ChronoUnit.DAYS.between(LocalDate.now(), date).toInt().coerceAtLeast(0)
        }

        /**
         * Russian plural form: 1 and 21 give "день", 3 gives "дня", and 5 and 12 give "дней",
         * because 11..14 is checked before the last digit.
         */
        fun pluralDays(n: Int): String {
            val mod10 = n % 10
            val mod100 = n % 100
            return when {
                mod100 in 11..14 -> "дней"
                mod10 == 1 -> "день"
                mod10 in 2..4 -> "дня"
                else -> "дней"
            }
        }
    }
}
