/*
 * Signs the user in either with an email and password or with an invite code, then stores the
 * resulting token and closes with RESULT_OK. Both buttons go through run, which does the request
 * on a background thread. On success it saves the token and the trimmed email field to the
 * "izidostup" preferences and finishes on the UI thread. On failure it re-enables the buttons and
 * shows the exception message under the field that started the request.
 */
package ru.taltevo.izidostup

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

class LoginActivity : AppCompatActivity() {

    /**
     * Lazy because an Activity has no usable Context while its fields are initialised; the first
     * access happens on the worker thread inside run.
     */
    private val prefs by lazy { getSharedPreferences("izidostup", Context.MODE_PRIVATE) }

    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var code: EditText
    private lateinit var loginButton: TextView
    private lateinit var codeButton: TextView
    private lateinit var error: TextView
    private lateinit var codeError: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        email = findViewById(R.id.email)
        password = findViewById(R.id.password)
        code = findViewById(R.id.code)
        loginButton = findViewById(R.id.loginButton)
        codeButton = findViewById(R.id.codeButton)
        error = findViewById(R.id.error)
        codeError = findViewById(R.id.codeError)

        findViewById<View>(R.id.back).setOnClickListener { finish() }
        loginButton.setOnClickListener { submit() }
        codeButton.setOnClickListener { redeem() }
        findViewById<TextView>(R.id.registerLink).setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://vpn-service.example/register"),
                )
            )
        }
    }

    /** Обычный путь: почта и пароль. */
    private fun submit() {
        val login = email.text.toString().trim()
        val pass = password.text.toString()
        // Only the login is trimmed, so a password made of spaces passes this check.
        if (login.isEmpty() || pass.isEmpty()) {
            showError(error, "Введите почту и пароль")
            return
        }
        clearErrors()
        // The button is disabled before the request starts, so a second tap cannot start a
        // parallel request on the same path.
        setBusy(loginButton, true, R.string.action_login_busy)
        run(error) { Api.login(login, pass) }
    }

    /** Путь по коду или ссылке из приглашения. */
    private fun redeem() {
        // An empty result means nothing usable was found in the input, whether it was typed as a
        // code or pasted as a link.
        val extracted = Invite.extractCode(code.text.toString())
        if (extracted.isEmpty()) {
            showError(codeError, "Введите код или вставьте ссылку-приглашение")
            return
        }
        clearErrors()
        setBusy(codeButton, true, R.string.action_check_busy)
        // Only the first component of the redeem result is kept, as the token.
        run(codeError) { Api.redeem(extracted).first }
    }

    /**
     * target picks which error view receives a failure message; request runs off the main thread
     * and must return the token or throw.
     */
    private fun run(target: TextView, request: () -> String) {
        thread {
            try {
                val token = request()
                prefs.edit().putString("token", token).apply()
                // The email is taken from the field even on the code path, so it may be stored as
                // an empty string there.
                prefs.edit().putString("email", email.text.toString().trim()).apply()
                runOnUiThread {
                    setResult(RESULT_OK)
                    finish()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    // Both buttons are reset, not just the busy one, so either path can be retried
                    // afterwards.
                    restoreButtons()
                    showError(target, e.message ?: "Не удалось войти")
                }
            }
        }
    }

    private fun setBusy(button: TextView, busy: Boolean, textRes: Int) {
        button.isEnabled = !busy
        button.alpha = if (busy) 0.6f else 1f
        button.setText(textRes)
    }

    private fun restoreButtons() {
        setBusy(loginButton, false, R.string.action_login)
        setBusy(codeButton, false, R.string.action_check)
    }

    private fun clearErrors() {
        error.visibility = View.GONE
        codeError.visibility = View.GONE
    }

    private fun showError(target: TextView, message: String) {
        target.text = message
        target.visibility = View.VISIBLE
    }
}
