package ru.taltevo.izidostup

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/**
 * Конфиг Xray для [IziVpnService]: SOCKS-вход на 127.0.0.1, выход `proxy` (по
 * vless-ссылке сервера или через локальный SOCKS УСС) и выход `direct` для исключений.
 */
object XrayConfig {

    /** Домены, которые при «российских сайтах напрямую» идут мимо туннеля. */
    private val RU_DOMAINS = listOf("ru", "su", "xn--p1ai")

    private val VLESS = Regex("""^vless://([^@]*)@(\[[^\]]*]|[^:/?#]*)(?::(\d{0,5}))?/?(?:\?([^#]*))?(?:#.*)?$""")

    fun build(link: String, socksPort: Int, ruDirect: Boolean, sites: List<String>): String =
        config(vless(link.trim()), socksPort, ruDirect, sites)

    fun buildViaSocks(olcPort: Int, socksPort: Int, ruDirect: Boolean, sites: List<String>): String {
        val server = JSONObject().put("address", "127.0.0.1").put("port", olcPort)
        val proxy = JSONObject().put("tag", "proxy").put("protocol", "socks")
            .put("settings", JSONObject().put("servers", JSONArray().put(server)))
        return config(proxy, socksPort, ruDirect, sites)
    }

    private fun config(proxy: JSONObject, socksPort: Int, ruDirect: Boolean, sites: List<String>): String {
        val inbound = JSONObject().put("tag", "socks-in").put("protocol", "socks")
            .put("listen", "127.0.0.1").put("port", socksPort)
            .put("settings", JSONObject().put("udp", true))
        val direct = JSONObject().put("tag", "direct").put("protocol", "freedom")

        val rules = JSONArray()
        val directDomains = sites + if (ruDirect) RU_DOMAINS else emptyList()
        if (directDomains.isNotEmpty()) {
            rules.put(JSONObject().put("type", "field").put("outboundTag", "direct")
                .put("domain", JSONArray(directDomains.map { "domain:$it" })))
        }
        rules.put(JSONObject().put("type", "field").put("outboundTag", "proxy").put("network", "tcp,udp"))

        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray().put(inbound))
            .put("outbounds", JSONArray().put(proxy).put(direct))
            .put("routing", JSONObject().put("domainStrategy", "AsIs").put("rules", rules))
            .toString()
    }

    /** vless://id@host:port?type=…&security=…#имя → выход `proxy`. */
    private fun vless(link: String): JSONObject {
        if (!link.startsWith("vless://")) throw IllegalArgumentException("Сервер выдал ссылку не в формате vless://")
        val match = VLESS.matchEntire(link)
        val (id, host, port) = match?.destructured ?: throw IllegalArgumentException("Не удалось разобрать ссылку сервера")
        if (id.isEmpty() || host.isEmpty() || port.isEmpty()) {
            throw IllegalArgumentException("В ссылке сервера нет id, адреса или порта")
        }
        val query = match.groupValues[4].split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to Uri.decode(it.substringAfter('=')) }

        val user = JSONObject().put("id", Uri.decode(id))
            .put("encryption", query["encryption"] ?: "none")
            .putOpt("flow", query["flow"])
        val server = JSONObject().put("address", host.removePrefix("[").removeSuffix("]"))
            .put("port", port.toInt())
            .put("users", JSONArray().put(user))

        val network = query["type"] ?: "tcp"
        val security = query["security"] ?: "none"
        val stream = JSONObject().put("network", network).put("security", security)
        when (network) {
            "ws" -> stream.put("wsSettings", JSONObject().put("path", query["path"] ?: "/")
                .putOpt("headers", query["host"]?.let { JSONObject().put("Host", it) }))
            "grpc" -> stream.put("grpcSettings", JSONObject().put("serviceName", query["serviceName"].orEmpty()))
        }
        when (security) {
            "tls" -> stream.put("tlsSettings", JSONObject()
                .putOpt("serverName", query["sni"])
                .putOpt("fingerprint", query["fp"])
                .putOpt("alpn", query["alpn"]?.let { JSONArray(it.split(',')) }))
            "reality" -> stream.put("realitySettings", JSONObject()
                .putOpt("serverName", query["sni"])
                .put("fingerprint", query["fp"] ?: "chrome")
                .putOpt("publicKey", query["pbk"])
                .putOpt("shortId", query["sid"])
                .putOpt("spiderX", query["spx"]))
        }

        return JSONObject().put("tag", "proxy").put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(server)))
            .put("streamSettings", stream)
    }
}
