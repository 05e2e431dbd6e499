package ru.taltevo.izidostup

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Клиентский API. Все вызовы — на голом [HttpURLConnection] и блокируют поток,
 * поэтому эти методы обязаны вызываться из фонового потока.
 */
object Api {

    /** Бэкенд. */
    private val SERVER = System.getProperty("izidostup.server", "https://server.example/backend")

    /**
     * In milliseconds, applied separately as the connect limit and the read limit.
     */
    private const val TIMEOUT = 25_000

    class ApiException(message: String) : Exception(message)

    /** Настройки клиента по OlcRTC, выданные сервером. */
    data class OlcSettings(val provider: String, val room: String, val key: String, val transport: String)

    /** Пакет настроек подключения: ссылка для Xray и (если выдана) настройки OlcRTC. */
    data class Transports(val xrayLink: String, val olc: OlcSettings?)

    private fun request(
        path: String,
        method: String = "GET",
        token: String? = null,
        body: JSONObject? = null,
    ): JSONObject {
        val connection = (URL("$SERVER$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = TIMEOUT
            readTimeout = TIMEOUT
            setRequestProperty("Accept", "application/json")
            // Without a token no Authorization header is sent, as for the update and notice calls.
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }
        try {
            body?.let { payload ->
                connection.outputStream.use { it.write(payload.toString().toByteArray()) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // The error stream can be null, which becomes an empty string so the status check
            // below still runs.
            val text = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
            if (status !in 200..299) {
                // An error body that is not JSON, or has no usable "detail", falls back to the
                // generic message with the HTTP status.
                val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull()
                throw ApiException(detail?.takeIf { it.isNotBlank() } ?: "Сервер ответил ошибкой $status")
            }
            // A blank success body is read as an empty object, so callers' opt* lookups return
            // their defaults instead of failing to parse.
            return JSONObject(text.ifBlank { "{}" })
        } catch (error: ApiException) {
            throw error
        } catch (error: Exception) {
            throw ApiException("Не удалось связаться с сервером: ${error.message}")
        } finally {
            // Runs on every path, including thrown exceptions.
            connection.disconnect()
        }
    }

    /** Вход по e-mail и паролю; возвращает Bearer-токен. */
    fun login(email: String, password: String): String {
        val body = JSONObject().put("email", email).put("password", password)
        val json = request("/auth/login", "POST", body = body)
        // A missing "token" field reads as an empty string, so it throws here.
        return json.optString("token").ifBlank {
            throw ApiException("Сервер не выдал токен входа")
        }
    }

    /** Обменивает код активации на токен и число выданных дней. */
    fun redeem(code: String): Pair<String, Int> {
        val json = request("/api/access/redeem", "POST", body = JSONObject().put("code", code))
        val token = json.optString("token").ifBlank {
            throw ApiException("Сервер не выдал токен по этому коду")
        }
        // A missing "granted_days" field gives 0.
        return token to json.optInt("granted_days")
    }

    /**
     * Собирает оба канала разом одним вызовом: Xray-ссылку (/api/access/client-config)
     * и, если сервер их выдал, настройки OlcRTC для запасного канала.
     */
    @Throws(ApiException::class)
    fun transports(token: String): Transports {
        val json = request("/api/access/client-config", "POST", token = token)
        val transports = json.optJSONObject("transports")
            ?: throw ApiException("Сервер не выдал настройки подключения")
        val link = transports.optJSONObject("xray")?.optString("link").orEmpty()
        if (link.isBlank()) {
            throw ApiException("Сервер не выдал настройки основного канала")
        }
        val olcJson = transports.optJSONObject("olcrtc")
        val olc = if (olcJson != null) {
            val room = olcJson.optString("room")
            val key = olcJson.optString("key")
            // OlcRTC is offered only when both room and key are non-blank; otherwise olc is null
            // and only the Xray link is returned.
            if (room.isNotBlank() && key.isNotBlank()) {
                OlcSettings(
                    provider = olcJson.optString("provider", "telemost"),
                    room = room,
                    key = key,
                    transport = olcJson.optString("transport", "vp8channel"),
                )
            } else null
        } else null
        return Transports(link, olc)
    }

    /** Сводка по доступу: действует ли он, когда истекает и сколько устройств. */
    data class Access(
        val active: Boolean,
        val expiresAt: String,
        val devicesUsed: Int,
        val devicesLimit: Int,
    )

    /** Сводка по доступу текущего владельца токена. */
    fun accessStatus(token: String): Access {
        /**
         * Absent fields fall back to false, an empty string and 0.
         */
        val json = request("/api/access/status", token = token)
        return Access(
            active = json.optBoolean("active"),
            expiresAt = json.optString("expires_at"),
            devicesUsed = json.optInt("devices_used"),
            devicesLimit = json.optInt("devices_limit"),
        )
    }

    /** Активировать инвайт-код → добавленные дни. */
    @Throws(JSONException::class)
    fun inviteClaim(token: String, code: String): Int {
        val json = request(
            "/api/access/invite/claim",
            "POST",
            token = token,
            body = JSONObject().put("code", code),
        )
        return json.optInt("granted_days")
    }

    /**
     * Проверка обновления: авторизация не нужна. Возвращает сводку, если есть что
     * скачать, иначе null. Любой сбой — тоже null.
     */
    fun checkUpdate(version: String): JSONObject? = runCatching {
        val json = request("/api/app/update?platform=android&version=$version")
        if (json.optBoolean("update_available")) json else null
    }.getOrNull()

    /** Объявления для Android-клиента. Авторизация не нужна. */
    fun notices(): JSONArray? = runCatching {
        request("/api/app/notices?platform=android").optJSONArray("notices")
    }.getOrNull()
}
