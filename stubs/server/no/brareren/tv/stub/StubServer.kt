// Stand-in for every server the app calls: tv-backend.example with its second. and services.
// hosts, updates-host.example, realtime.example (Phoenix socket), live.example and media.example.
// One TLS listener on port 443 answers from the files of a data folder and records what it
// receives in a record folder; a plain listener on port 4480 takes relay requests. Both listen on
// the loopback address that the hosts file gives the host names (127.0.0.1 in stubs/hosts).
// Logging uses java.util.logging, not Timber: the app's ElasticTree ships Timber lines here.
package no.brareren.tv.stub

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.NullNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

object StubServer {

    /** Every host name the app calls; all are in the certificate and in stubs/hosts. */
    val HOSTS = listOf(
        "tv-backend.example", "second.tv-backend.example", "services.tv-backend.example",
        "updates-host.example", "realtime.example", "live.example", "media.example"
    )
    const val CONTROL_PORT = 4480
    private val address: InetAddress by lazy { InetAddress.getByName(HOSTS[0]) }

    private val log = Logger.getLogger("StubServer")
    // Held here because java.util.logging keeps loggers only weakly, which would lose the level.
    private val serverLog = Logger.getLogger(MockWebServer::class.java.name)
    private val mapper = ObjectMapper()

    @Volatile
    var dataDir: File = File("stubs/data")
        private set
    @Volatile
    var recordDir: File = File("target/stub-records")
        private set
    /** The time "${now}" in data files stands for: the last call of [start]. */
    @Volatile
    private var now = System.currentTimeMillis()

    private var handshake: HandshakeCertificates? = null
    private var server: MockWebServer? = null
    private var control: MockWebServer? = null

    /** Guards the record files; kept apart from the start/stop lock. */
    private val fileLock = Any()

    /** Open sockets, each with its joined topics and their join refs. */
    private val sockets = ConcurrentHashMap<WebSocket, Session>()

    private class Session(val arrayForm: Boolean) {
        val topics = ConcurrentHashMap<String, JsonNode>()
    }

    /**
     * Serves [dataDir] and records into [recordDir]. A later call only switches the folders (and
     * resets "${now}"); the certificate and the listeners stay the same for the whole JVM.
     */
    @Synchronized
    fun start(dataDir: File, recordDir: File) {
        this.dataDir = dataDir.absoluteFile
        this.recordDir = recordDir.absoluteFile.apply { mkdirs() }
        now = System.currentTimeMillis()
        if (server != null) return
        serverLog.level = Level.WARNING
        val tls = handshake ?: createCertificate().also { handshake = it }
        val loopback = address
        server = MockWebServer().apply {
            setDispatcher(StubDispatcher(false))
            useHttps(tls.sslSocketFactory(), false)
            setProtocols(listOf(Protocol.HTTP_1_1))
            start(loopback, 443)
        }
        control = try {
            MockWebServer().apply {
                setDispatcher(StubDispatcher(true))
                start(loopback, CONTROL_PORT)
            }
        } catch (e: IOException) {
            log.warning("No relay endpoint on port $CONTROL_PORT: $e")
            null
        }
        log.info("Stand-in serving ${this.dataDir} on ${address.hostAddress}:443, records in ${this.recordDir}")
    }

    @Synchronized
    fun stop() {
        sockets.keys.forEach { it.close(1001, "stand-in stopped") }
        sockets.clear()
        server?.shutdown()
        control?.shutdown()
        server = null
        control = null
    }

    /**
     * Sends [event] with [payloadJson] to every socket joined to [topic] and returns how many got
     * it.
     */
    fun relay(topic: String, event: String, payloadJson: String): Int {
        val payload = mapper.readTree(payloadJson.ifBlank { "{}" })
        var sent = 0
        sockets.forEach { (socket, session) ->
            val joinRef = session.topics[topic] ?: return@forEach
            if (socket.send(frame(session.arrayForm, joinRef, NullNode.instance, topic, event, payload))) sent++
        }
        record("socket.log", "relay $topic $event to $sent\n")
        return sent
    }

    /** True while some socket is joined to [topic], so a test can wait for the app's join. */
    fun isJoined(topic: String): Boolean = sockets.values.any { it.topics.containsKey(topic) }

    /** "${now}", "${now+90m}", "${now-2d}" (units s, m, h, d) become ISO-8601 UTC dates. */
    fun substituteDates(text: String): String = NOW.replace(text) { match ->
        val (sign, amount, unit) = match.destructured
        val unitMs = when (unit) {
            "s" -> 1000L
            "m" -> 60_000L
            "h" -> 3_600_000L
            else -> 86_400_000L
        }
        val offset = if (amount.isEmpty()) 0L else amount.toLong() * unitMs * (if (sign == "-") -1 else 1)
        isoDate(now + offset)
    }

    private val NOW = Regex("""\$\{now(?:([+-])(\d+)([smhd]))?}""")

    private fun isoDate(time: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(time)

    /**
     * One self-signed certificate naming every host. The JVM reads its trust store lazily at the
     * first TLS connection, so the store is written here, before anything is served.
     */
    private fun createCertificate(): HandshakeCertificates {
        val certificate = HeldCertificate.Builder()
            .commonName("stand-in")
            .rsa2048()
            .apply { HOSTS.forEach { addSubjectAlternativeName(it) } }
            .build()
        val path = System.getProperty("javax.net.ssl.trustStore")
            ?: File(System.getProperty("java.io.tmpdir"), "stub-truststore.p12").path.also {
                System.setProperty("javax.net.ssl.trustStore", it)
            }
        // Without a password the JVM skips the store's encrypted certificates, so it trusts none.
        val password = System.getProperty("javax.net.ssl.trustStorePassword")
            ?: "changeit".also { System.setProperty("javax.net.ssl.trustStorePassword", it) }
        val storeFile = File(path).absoluteFile
        storeFile.parentFile?.mkdirs()
        val store = KeyStore.getInstance("PKCS12")
        store.load(null, null)
        store.setCertificateEntry("stand-in", certificate.certificate())
        storeFile.outputStream().use { store.store(it, password.toCharArray()) }
        // The same certificate as PEM, for curl --cacert.
        File(storeFile.parentFile, storeFile.nameWithoutExtension + ".pem").writeText(certificate.certificatePem())
        return HandshakeCertificates.Builder().heldCertificate(certificate).build()
    }

    private class StubDispatcher(private val isControl: Boolean) : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            // MockWebServer queues every request; drop it here so a long run keeps no bodies.
            (if (isControl) control else server)?.takeRequest(0, TimeUnit.SECONDS)
            return try {
                if (isControl) controlRequest(request) else route(request)
            } catch (e: Exception) {
                log.log(Level.WARNING, "Stand-in failed on ${request.requestLine}", e)
                error(500, "Stand-in failed: $e")
            }
        }
    }

    private fun route(request: RecordedRequest): MockResponse {
        val host = (request.getHeader("Host") ?: request.requestUrl.host()).substringBefore(':').lowercase()
        val target = request.path ?: "/"
        val path = target.substringBefore('?')
        val method = request.method ?: "GET"
        record("requests.log", "$method $host $target\n")
        val response = when (host) {
            "tv-backend.example" -> {
                ITEM.arg(path)?.let { return item(it) }
                OPEN.arg(path)?.let { return open(it) }
                SYNC.arg(path)?.let { ref ->
                    val text = readJson("sync/$ref.json") ?: return error(404, "No access info for reference number $ref")
                    return json(markOpened(text, ref))
                }
                SESSION.arg(path)?.let { token ->
                    return jsonFile("sessions/$token.json", 404, "Session $token is not valid")
                }
                EVENT.arg(path)?.let { id -> return jsonFile("events/$id.json", 404, "No stream with id $id") }
                null
            }
            "second.tv-backend.example" -> FEATURES.arg(path)?.let { ref ->
                jsonFile("features/$ref.json", 404, "No features for reference number $ref")
            }
            "services.tv-backend.example" -> when {
                path == "/api/v1/country" -> jsonFile("country.json", 404, "No country.json in the data folder")
                path == "/api/v1/elastic/bulk" && method == "POST" -> bulk(request)
                else -> null
            }
            "updates-host.example" -> if (path == "/tv_apps_versions.json") {
                jsonFile("versions.json", 404, "No versions.json in the data folder")
            } else null
            "realtime.example" -> if (path == "/socket/websocket") {
                MockResponse().withWebSocketUpgrade(PhoenixListener())
            } else null
            "live.example", "media.example" -> media(path)
            else -> null
        }
        return response ?: error(404, "The stand-in has nothing for $method $host$path")
    }

    private val ITEM = Regex("/api/streams/v1/items/([^/]+)")
    private val OPEN = Regex("/api/streams/v1/items/([^/]+)/open")
    private val SYNC = Regex("/api/streams/v1/items/([^/]+)/sync")
    private val SESSION = Regex("/api/streams/v1/sessions/([^/]+)")
    private val EVENT = Regex("/api/streams/v1/events/([^/]+)")
    private val FEATURES = Regex("/api/v1/features/([^/]+)")

    /** The decoded path argument, or null when the path does not match or names no plain file. */
    private fun Regex.arg(path: String): String? {
        val raw = matchEntire(path)?.groupValues?.get(1) ?: return null
        val name = URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8")
        return name.takeUnless { it.startsWith(".") || it.contains('/') || it.contains('\\') }
    }

    private fun item(ref: String): MockResponse {
        val text = readJson("items/$ref.json") ?: return error(404, "Unknown reference number $ref")
        return json(markOpened(text, ref))
    }

    private fun open(ref: String): MockResponse {
        if (!File(dataDir, "items/$ref.json").isFile) return error(404, "Unknown reference number $ref")
        synchronized(fileLock) {
            val file = File(recordDir, "opened/$ref")
            if (!file.exists()) {
                file.parentFile.mkdirs()
                file.writeText(isoDate(System.currentTimeMillis()))
            }
        }
        return json("{}")
    }

    /**
     * Gives the root (for [ref]) and every object whose ref_number was marked open a
     * first_opened_at, unless the data already has one.
     */
    private fun markOpened(text: String, ref: String): String {
        val opened = File(recordDir, "opened").list()?.toSet().orEmpty()
        if (opened.isEmpty()) return text
        val root = try {
            mapper.readTree(text)
        } catch (e: IOException) {
            return text
        }
        fun visit(node: JsonNode, nodeRef: String?) {
            if (node is ObjectNode) {
                val r = nodeRef ?: node.path("ref_number").textValue()
                val date = node.path("first_opened_at")
                if (r != null && r in opened && (date.isMissingNode || date.isNull)) {
                    node.put("first_opened_at", File(recordDir, "opened/$r").readText().trim())
                }
            }
            node.forEach { visit(it, null) }
        }
        visit(root, ref)
        return mapper.writeValueAsString(root)
    }

    private fun bulk(request: RecordedRequest): MockResponse {
        if (File(dataDir, "elastic_fail").exists()) return error(500, "Bulk refused: elastic_fail is in the data folder")
        val body = request.body.readUtf8()
        synchronized(fileLock) {
            val dir = File(recordDir, "elastic").apply { mkdirs() }
            var n = (dir.list()?.size ?: 0) + 1
            while (File(dir, "$n.json").exists()) n++
            File(dir, "$n.json").writeText(body)
        }
        return json("{}")
    }

    private fun media(path: String): MockResponse {
        val root = File(dataDir, "media").canonicalFile
        val file = File(root, URLDecoder.decode(path.replace("+", "%2B"), "UTF-8")).canonicalFile
        if (!file.path.startsWith(root.path + File.separator) || !file.isFile) {
            return error(404, "No media file $path")
        }
        val type = when (file.extension.lowercase()) {
            "m3u8" -> "application/vnd.apple.mpegurl"
            "mpd" -> "application/dash+xml"
            "ts" -> "video/mp2t"
            "mp3" -> "audio/mpeg"
            "aac" -> "audio/aac"
            "mp4", "m4s" -> "video/mp4"
            "vtt" -> "text/vtt"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "json" -> "application/json"
            else -> "application/octet-stream"
        }
        return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(file.readBytes()))
    }

    private fun controlRequest(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        when {
            url.encodedPath() == "/joined" -> return json(isJoined(url.queryParameter("topic").orEmpty()).toString())
            url.encodedPath() != "/relay" || request.method != "POST" ->
                return error(404, "Only POST /relay?topic=...&event=... is served here")
        }
        val topic = url.queryParameter("topic") ?: return error(400, "topic is missing")
        val event = url.queryParameter("event") ?: return error(400, "event is missing")
        val sent = try {
            relay(topic, event, request.body.readUtf8())
        } catch (e: IOException) {
            return error(400, "The body is not JSON: ${e.message}")
        }
        return json("{\"sent\":$sent}")
    }

    /** Phoenix channels: JSON objects {topic, event, payload, ref} (v1) or arrays (v2). */
    private class PhoenixListener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            record("socket.log", text + "\n")
            val msg = try {
                mapper.readTree(text)
            } catch (e: IOException) {
                return
            }
            val arrayForm = msg.isArray
            // The frame form is fixed by each socket's first message. A Phoenix server instead
            // picks its serializer from the vsn query parameter of the socket URL and uses 1.0.0,
            // the object form, when vsn is absent.
            val session = sockets.getOrPut(webSocket) { Session(arrayForm) }
            val field = { index: Int, name: String -> (if (arrayForm) msg.get(index) else msg.get(name)) ?: NullNode.instance }
            val joinRef = field(0, "join_ref")
            val ref = field(1, "ref")
            val topic = field(2, "topic").asText()
            val reply = { response: JsonNode ->
                val payload = mapper.createObjectNode().put("status", "ok").set<JsonNode>("response", response)
                webSocket.send(frame(arrayForm, joinRef, ref, topic, "phx_reply", payload))
            }
            // Only join, leave and heartbeat get an answer here, and a join to any topic gets ok
            // on any topic, heartbeat included. A Phoenix server replies with status error and
            // reason "unmatched topic" to a join that no channel route matches and to other
            // messages on a topic the socket has not joined. It answers heartbeat only on topic
            // "phoenix" and hands other events on joined topics to the channel.
            when (field(3, "event").asText()) {
                "phx_join" -> {
                    // v1 clients send no join_ref; their ref stands in for it.
                    session.topics[topic] = if (joinRef.isNull) ref else joinRef
                    reply(mapper.createObjectNode())
                    if (topic.startsWith("room:")) {
                        val file = "chat/${topic.removePrefix("room:")}.json"
                        val posts = try {
                            mapper.readTree(readJson(file) ?: "{\"posts\":[]}")
                        } catch (e: IOException) {
                            log.warning("Bad JSON in $file: $e")
                            return
                        }
                        webSocket.send(frame(arrayForm, session.topics[topic]!!, NullNode.instance, topic, "init_posts", posts))
                    }
                }
                "phx_leave" -> {
                    session.topics.remove(topic)
                    reply(mapper.createObjectNode())
                }
                "heartbeat" -> reply(mapper.createObjectNode())
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(webSocket)
        }
    }

    private fun frame(arrayForm: Boolean, joinRef: JsonNode, ref: JsonNode, topic: String, event: String, payload: JsonNode): String =
        if (arrayForm) {
            mapper.createArrayNode().add(joinRef).add(ref).add(topic).add(event).add(payload).toString()
        } else {
            mapper.createObjectNode().apply {
                put("topic", topic)
                put("event", event)
                set<JsonNode>("payload", payload)
                set<JsonNode>("ref", ref)
            }.toString()
        }

    private fun readJson(name: String): String? =
        File(dataDir, name).takeIf { it.isFile }?.readText()?.let { substituteDates(it) }

    private fun jsonFile(name: String, code: Int, message: String): MockResponse =
        readJson(name)?.let { json(it) } ?: error(code, message)

    private fun json(body: String): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body)

    private fun error(code: Int, message: String): MockResponse =
        json(mapper.createObjectNode().put("message", message).toString()).setResponseCode(code)

    private fun record(name: String, text: String) {
        synchronized(fileLock) {
            File(recordDir, name).appendText(text)
        }
    }
}
