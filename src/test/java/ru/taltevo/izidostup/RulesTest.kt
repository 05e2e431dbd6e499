/*
 * Tests of the rules behind the app's jobs. They cover how a vless link becomes an Xray JSON
 * config, how an invite code is read from pasted text, and how server answers become Russian
 * messages. They also check Russian plural forms and date helpers, the unread-notice dot, and the
 * digest check on update downloads. The server-facing tests reach the HttpServer held by
 * backend.Backend. `answering` overrides a single path on that server with a fixed reply for the
 * length of one call. Private helpers of ProfileActivity's companion are reached by reflection.
 */
package ru.taltevo.izidostup

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The rules that the jobs rest on. */
class RulesTest : Harness() {

    /**
     * Builds with SOCKS port 10808 and parses the text into a JSONObject so tests can read fields.
     * By default ruDirect is off and the site list is empty, so no direct rules are added.
     */
    private fun config(link: String, ruDirect: Boolean = false, sites: List<String> = emptyList()) =
        JSONObject(XrayConfig.build(link, 10808, ruDirect, sites))

    /**
     * Outbound 0 is the proxy, and outbound 1 is the direct one checked further down.
     */
    private fun stream(link: String) = config(link).getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings")

    @Test
    fun xrayConfigReadsEachTransportAndSecurityOfTheLink() {
        // The link carries a percent-encoded id, a bracketed IPv6 host and an encoded path. The
        // asserts show `%2D` decoded to "-", the brackets dropped, and the path decoded. The
        // `host` parameter becomes a Host header, and `alpn` is split at commas.
        val ws = config("vless://uu%2Did@[2001:db8::1]:8443?type=ws&security=tls&path=%2Fizi%3Fed%3D2048&host=cdn.example" +
            "&sni=vpn.example&fp=firefox&alpn=h2,http/1.1&flow=xtls-rprx-vision#Main").getJSONArray("outbounds").getJSONObject(0)
        val server = ws.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("2001:db8::1", server.getString("address"))
        assertEquals(8443, server.getInt("port"))
        // These are exact string compares, so any change of key order, or of the '\/' escapes
        // written for '/', fails them.
        assertEquals("""{"id":"uu-id","encryption":"none","flow":"xtls-rprx-vision"}""", server.getJSONArray("users").getJSONObject(0).toString())
        val wsStream = ws.getJSONObject("streamSettings")
        assertEquals("""{"path":"\/izi?ed=2048","headers":{"Host":"cdn.example"}}""", wsStream.getJSONObject("wsSettings").toString())
        assertEquals("""{"serverName":"vpn.example","fingerprint":"firefox","alpn":["h2","http\/1.1"]}""", wsStream.getJSONObject("tlsSettings").toString())

        // A reality link: `sni`, `pbk`, `sid` and `spx` map to serverName, publicKey, shortId and
        // spiderX, with `%2F` decoded. With no `fp`, the fingerprint falls back to "chrome",
        // unlike the "firefox" given above.
        val grpc = stream("vless://id@host.example:443?type=grpc&serviceName=svc&security=reality&sni=www.example&pbk=PUB&sid=ab12&spx=%2F")
        assertEquals("svc", grpc.getJSONObject("grpcSettings").getString("serviceName"))
        assertEquals("""{"serverName":"www.example","fingerprint":"chrome","publicKey":"PUB","shortId":"ab12","spiderX":"\/"}""",
            grpc.getJSONObject("realitySettings").toString())

        // A link with no query gives plain TCP with no security and no transport or TLS settings
        // objects.
        val plain = stream("vless://id@host.example:443")
        assertEquals("""{"network":"tcp","security":"none"}""", plain.toString())
    }

    @Test
    fun xrayConfigRoutesSitesAndRussianDomainsDirect() {
        val link = "vless://id@host.example:443"
        val full = config(link, ruDirect = true, sites = listOf("a.example"))
        // The single inbound is SOCKS with UDP, listening only on loopback at the port given to
        // build.
        assertEquals("""[{"tag":"socks-in","protocol":"socks","listen":"127.0.0.1","port":10808,"settings":{"udp":true}}]""",
            full.getJSONArray("inbounds").toString())
        assertEquals("""{"tag":"direct","protocol":"freedom"}""", full.getJSONArray("outbounds").getJSONObject(1).toString())
        val rules = full.getJSONObject("routing").getJSONArray("rules")
        // The user's sites come first, then the Russian top-level domains, all as `domain:` rules
        // sent to the direct outbound.
        assertEquals("""["domain:a.example","domain:ru","domain:su","domain:xn--p1ai"]""", rules.getJSONObject(0).getJSONArray("domain").toString())
        assertEquals("direct", rules.getJSONObject(0).getString("outboundTag"))
        assertEquals("proxy", rules.getJSONObject(1).getString("outboundTag"))
        // No "geo" text anywhere means routing uses no geoip or geosite lists, only the domain
        // rules.
        assertFalse(full.toString().contains("geo"))

        // With ruDirect off and no sites, only the proxy rule is left.
        val none = config(link).getJSONObject("routing").getJSONArray("rules")
        assertEquals(1, none.length())
        assertEquals("proxy", none.getJSONObject(0).getString("outboundTag"))

        // buildViaSocks makes the proxy outbound a SOCKS client of a local server on its first
        // port, 10809 here, instead of a vless server.
        val socks = JSONObject(XrayConfig.buildViaSocks(10809, 10808, false, listOf("b.example")))
        assertEquals("""{"tag":"proxy","protocol":"socks","settings":{"servers":[{"address":"127.0.0.1","port":10809}]}}""",
            socks.getJSONArray("outbounds").getJSONObject(0).toString())
        assertEquals("""["domain:b.example"]""", socks.getJSONObject("routing").getJSONArray("rules").getJSONObject(0).getJSONArray("domain").toString())
    }

    @Test
    fun xrayConfigRefusesBadLinksInRussian() {
        // An unsupported scheme, an empty id, a missing port and an empty host give the message
        // listed beside each. A non-numeric port is a parse failure with its own message.
        val messages = mapOf(
            "trojan://id@host.example:443" to "Сервер выдал ссылку не в формате vless://",
            "vless://@host.example:443" to "В ссылке сервера нет id, адреса или порта",
            "vless://id@host.example" to "В ссылке сервера нет id, адреса или порта",
            "vless://id@:443" to "В ссылке сервера нет id, адреса или порта",
            "vless://id@host.example:https" to "Не удалось разобрать ссылку сервера",
        )
        for ((link, message) in messages) {
            // The link is passed as the assertion message, so a failure names the case. Port 1
            // never matters because each build throws.
            assertEquals(link, message, assertThrows(IllegalArgumentException::class.java) { XrayConfig.build(link, 1, false, emptyList()) }.message)
        }
    }

    @Test
    fun inviteCodeComesFromLinkOrBareCode() {
        // The code is taken from the `invite` query value up to the next '&', with the outer
        // spaces trimmed. '_' and '-' stay part of the code.
        assertEquals("AbCd_-12", Invite.extractCode(" https://panel.example/mobile-register?invite=AbCd_-12&utm=x "))
        assertEquals("AbCdEf123456", Invite.extractCode("  AbCdEf123456\n"))
        // A link without `invite`, text holding '.' or '/', and blank input all give an empty
        // string, not null or an exception.
        assertEquals("", Invite.extractCode("https://panel.example/mobile-register"))
        assertEquals("", Invite.extractCode("panel.example/AbCd"))
        assertEquals("", Invite.extractCode("   "))
    }

    /** Answers [path] of the backend's address with [status] and [body] while [call] runs. */
    private fun <T> answering(path: String, status: Int, body: String, call: () -> T): T {
        // Backend keeps its server in a private static field, so it is read by reflection.
        val server = ReflectionHelpers.getStaticField<HttpServer>(backend.Backend::class.java, "server")
        // HttpServer routes each request to the context with the longest matching path prefix.
        // This context therefore wins over Backend's "/" handler for this path only.
        server.createContext(path) { exchange ->
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer there is no body. A length of 0 would mean a chunked
            // body.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        try {
            return call()
        } finally {
            // Removed in finally, so later calls reach Backend's own answers even when call
            // throws.
            server.removeContext(path)
        }
    }

    private fun apiError(call: () -> Any?) = assertThrows(Api.ApiException::class.java) { call() }.message

    @Test
    fun apiTurnsServerAnswersIntoMessages() {
        // Backend refuses both with 401. The expected texts equal the `detail` of those refusals:
        // a wrong password, and a token Backend never issued.
        assertEquals("Неверная почта или пароль", apiError { Api.login("anna@example.com", "nope") })
        assertEquals("Сессия недействительна, войдите заново", apiError { Api.accessStatus("stale") })
        // A 500 whose JSON has no `detail`, and a 502 with no body, both give the generic message
        // with the status code.
        assertEquals("Сервер ответил ошибкой 500", answering("/auth/login", 500, """{"error":"x"}""") { apiError { Api.login("a", "b") } })
        assertEquals("Сервер ответил ошибкой 502", answering("/auth/login", 502, "") { apiError { Api.login("a", "b") } })
        // A 200 with no body is an error, because no token can be read from it.
        assertEquals("Сервер не выдал токен входа", answering("/auth/login", 200, "") { apiError { Api.login("a", "b") } })
        assertEquals("Сервер не выдал настройки основного канала",
            answering("/api/access/client-config", 200, """{"transports":{}}""") { apiError { Api.transports("t") } })
        // An olcrtc block whose key is only a space gives a null `olc` instead of an error.
        val noKey = """{"transports":{"xray":{"link":"vless://id@h:1"},"olcrtc":{"room":"r","key":" "}}}"""
        assertNull(answering("/api/access/client-config", 200, noKey) { Api.transports("t") }.olc)
    }

    @Test
    fun pluralsOfTheExceptionsSummary() {
        // The activity is set up once. Each case rewrites Settings and then pauses and resumes it,
        // so the test relies on the hint being rebuilt in onResume.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Russian plural rules: numbers ending in 1 (1, 21) take the singular, numbers ending in 2
        // to 4 (3, 22) take the "few" form, and the rest (5, and also 11, 14, 111) take the "many"
        // form. Both nouns must agree with n.
        val cases = listOf(1 to "1 сайт и 1 программа", 3 to "3 сайта и 3 программы", 5 to "5 сайтов и 5 программ",
            11 to "11 сайтов и 11 программ", 14 to "14 сайтов и 14 программ", 21 to "21 сайт и 21 программа",
            22 to "22 сайта и 22 программы", 111 to "111 сайтов и 111 программ")
        for ((n, summary) in cases) {
            Settings(app).sites = (1..n).map { "s$it.example" }
            // The app names are distinct, so the set keeps n entries.
            Settings(app).apps = (1..n).map { "app$it" }.toSet()
            main.pause().resume()
            assertEquals("$summary идут мимо туннеля", main.get().text(R.id.exceptionsHint))
        }
    }

    @Test
    fun profileDatesAndDaysLeft() {
        // The helpers are private in the companion object, so they are called by reflection. An
        // Int argument picks the primitive int signature, and anything else picks String.
        val companion = ReflectionHelpers.getStaticField<Any>(ProfileActivity::class.java, "Companion")
        fun <T> call(name: String, arg: Any): T =
            companion.javaClass.getDeclaredMethod(name, if (arg is Int) Int::class.javaPrimitiveType else String::class.java)
                .apply { isAccessible = true }.invoke(companion, arg) as T
        // An ISO instant becomes a day, a genitive month name and a year. Text that cannot be
        // parsed becomes an em dash.
        assertEquals("8 марта 2026", call("formatDate", "2026-03-08T12:00:00Z"))
        assertEquals("—", call("formatDate", "soon"))
        // Days are counted from today. A date two days past gives 0, not -2, and an empty string
        // also gives 0.
        assertEquals(3, call<Int>("daysUntil", LocalDate.now().plusDays(3).toString()))
        assertEquals(0, call<Int>("daysUntil", LocalDate.now().minusDays(2).toString()))
        assertEquals(0, call<Int>("daysUntil", ""))
        // 11, 12 and 112 take the "many" form although they end in 1 or 2.
        val days = mapOf(1 to "день", 3 to "дня", 5 to "дней", 11 to "дней", 12 to "дней", 21 to "день", 22 to "дня", 112 to "дней")
        for ((n, word) in days) assertEquals("$n", word, call("pluralDays", n))
    }

    @Test
    fun unreadDotFollowsSeenNoticeIds() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.1"
        // The seen ids are stored as one comma-separated string.
        Settings(app).seenNotices = "n1,n2"
        val seen = open(MainActivity::class.java)
        // The dot is checked only after both notices have loaded. Its absence then means both ids
        // count as seen, not that nothing was fetched yet.
        waitFor("the notices") { ReflectionHelpers.getField<List<*>>(seen, "notices").size == 2 }
        assertFalse(seen.visible(R.id.bellDot))

        Settings(app).seenNotices = "n2"
        val unread = open(MainActivity::class.java)
        // With n1 no longer seen, the dot has to appear. Loading is asynchronous, hence the wait.
        waitFor("the unread dot") { unread.visible(R.id.bellDot) }
    }

    @Test
    fun updateDownloadKeepsOnlyAFileWithTheAnnouncedDigest() {
        val update = Api.checkUpdate("1.0")!!
        val url = update.getString("url")
        // Backend writes the digest in lowercase hex, so uppercasing it checks that the comparison
        // ignores case.
        val file = Updater.download(app, url, update.getString("sha256").uppercase())
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/backend/izidostup-1.1.apk")), file.readBytes())

        // Sixty-four zeros are a well-formed SHA-256 hex string that does not match the file.
        val wrongDigest = assertThrows(IOException::class.java) { Updater.download(app, url, "0".repeat(64)) }
        assertEquals("Не удалось скачать обновление: файл повреждён: контрольная сумма не совпала", wrongDigest.message)
        // The file from the good download is gone, so a rejected download deletes the same path it
        // writes to.
        assertFalse(file.exists())
        // Backend serves only the exact apk path, so "$url.old" gets a 404. The message carries
        // the status, not Backend's detail.
        val missing = assertThrows(IOException::class.java) { Updater.download(app, "$url.old", update.getString("sha256")) }
        assertEquals("Не удалось скачать обновление: сервер ответил ошибкой 404", missing.message)
        assertFalse(file.exists())
    }
}
