package ru.taltevo.izidostup

import android.content.Context

/**
 * Настройки, общие для экранов. Тот же файл и те же ключи `token` и `email`,
 * что пишет [LoginActivity] и стирает [ProfileActivity].
 */
class Settings(context: Context) {

    private val prefs = context.getSharedPreferences("izidostup", Context.MODE_PRIVATE)

    val token: String get() = prefs.getString("token", null).orEmpty()

    val email: String get() = prefs.getString("email", null).orEmpty()

    var ruDirect: Boolean
        get() = prefs.getBoolean("ru_direct", false)
        set(value) = prefs.edit().putBoolean("ru_direct", value).apply()

    /** "xray" — основной канал, "olc" — запасной. */
    var channel: String
        get() = prefs.getString("channel", null) ?: "xray"
        set(value) = prefs.edit().putString("channel", value).apply()

    var olcAvailable: Boolean
        get() = prefs.getBoolean("olc_available", false)
        set(value) = prefs.edit().putBoolean("olc_available", value).apply()

    /** Id прочитанных уведомлений через запятую. */
    var seenNotices: String
        get() = prefs.getString("seen_notices", null).orEmpty()
        set(value) = prefs.edit().putString("seen_notices", value).apply()

    /** Сайты мимо туннеля, в порядке добавления: экран исключений удаляет по индексу. */
    var sites: List<String>
        get() = prefs.getString("sites", null).orEmpty().split('\n').filter { it.isNotEmpty() }
        set(value) = prefs.edit().putString("sites", value.joinToString("\n")).apply()

    /** Пакеты программ мимо туннеля. */
    var apps: Set<String>
        get() = prefs.getStringSet("apps", null).orEmpty().toSet()
        set(value) = prefs.edit().putStringSet("apps", value).apply()
}
