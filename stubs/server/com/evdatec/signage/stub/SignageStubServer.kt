/*
 * Stand-in for the signage HTTP server, which cannot be had here. It serves the five calls of
 * retrofit/service/SignageApiService.kt (screen_verify, screen_register, screens/compositions,
 * compositions/demo, screen_report) under http://127.0.0.1:<port>/api/, plus GET media/<name> from
 * a media folder for the kiosk's downloads. Its data comes from a JSON file:
 *   {"screens": [{"code": "...", "product_type": "CLOUD"|"USB"}],
 *    "compositions": [<PublishData>, ...], "demo": <MediaContent>}   (compositions, demo optional)
 * Registered tokens and screen reports are kept in memory and can be read by tests.
 * The app is pointed at it with the JVM system property signage.baseUrl = baseUrl.
 * Start by hand: main(<data file> [<media folder>]) prints the base URL.
 */
package com.evdatec.signage.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections

class SignageStubServer(dataFile: File, private val mediaDir: File?) {

    data class ScreenReport(val code: String, val compositionId: String, val totalHours: String)

    private val gson = Gson()
    private val data: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject

    // code -> product_type
    private val screens: Map<String, String> = data.getAsJsonArray("screens")
        ?.associate { it.asJsonObject["code"].asString to it.asJsonObject["product_type"].asString }
        ?: emptyMap()

    private val tokens = Collections.synchronizedMap(HashMap<String, String>())
    val reports: MutableList<ScreenReport> = Collections.synchronizedList(ArrayList())

    private var server: HttpServer? = null

    val baseUrl: String
        get() = "http://127.0.0.1:${server!!.address.port}/api/"

    fun tokenOf(code: String): String? = tokens[code]

    fun start(): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/api/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/")
        val method = exchange.requestMethod
        when {
            method == "POST" && path == "screen_verify" -> {
                val code = readBody(exchange)["code"]?.asString
                val type = screens[code]
                if (type != null) {
                    reply(exchange, 200, json("status" to "success", "message" to "Screen $code verified", "product_type" to type))
                } else {
                    reply(exchange, 200, failed("Unknown screen code $code"))
                }
            }
            method == "POST" && path == "screen_register" -> {
                val body = readBody(exchange)
                val code = body["code"]?.asString
                val token = body["token"]?.asString
                if (code != null && screens.containsKey(code) && token != null) {
                    tokens[code] = token
                    reply(exchange, 200, json("status" to "success", "message" to "Screen $code registered"))
                } else {
                    reply(exchange, 200, failed("Unknown screen code $code"))
                }
            }
            method == "GET" && path == "screens/compositions" -> {
                val list = data.getAsJsonArray("compositions") ?: JsonArray()
                val answer = JsonObject()
                answer.addProperty("message", "${list.size()} compositions")
                answer.add("data", list)
                reply(exchange, 200, answer)
            }
            method == "GET" && path == "compositions/demo" -> {
                val demo = data["demo"]
                if (demo == null || demo.isJsonNull) {
                    reply(exchange, 404, json("message" to "No demo composition"))
                } else {
                    val answer = JsonObject()
                    answer.addProperty("message", "Demo composition")
                    answer.add("data", demo)
                    reply(exchange, 200, answer)
                }
            }
            method == "POST" && path == "screen_report" -> {
                val body = readBody(exchange)
                val code = body["code"]?.asString
                if (code != null && screens.containsKey(code)) {
                    reports.add(ScreenReport(code, body["composition_id"]?.asString ?: "", body["total_hours"]?.asString ?: ""))
                    reply(exchange, 200, json("status" to "success", "message" to "Report of $code recorded"))
                } else {
                    reply(exchange, 200, failed("Unknown screen code $code"))
                }
            }
            method == "GET" && path.startsWith("media/") -> {
                val name = path.removePrefix("media/")
                val file = mediaDir?.let { File(it, name) }
                if (file == null || name.contains("..") || !file.isFile) {
                    reply(exchange, 404, json("message" to "No media $name"))
                } else {
                    exchange.sendResponseHeaders(200, file.length())
                    file.inputStream().use { it.copyTo(exchange.responseBody) }
                }
            }
            else -> reply(exchange, 404, json("message" to "No route $method /api/$path"))
        }
    }

    private fun readBody(exchange: HttpExchange): JsonObject {
        val text = exchange.requestBody.bufferedReader().readText()
        val element: JsonElement = if (text.isBlank()) JsonObject() else JsonParser.parseString(text)
        return if (element.isJsonObject) element.asJsonObject else JsonObject()
    }

    private fun json(vararg fields: Pair<String, String>): JsonObject =
        JsonObject().apply { fields.forEach { addProperty(it.first, it.second) } }

    private fun failed(message: String) = json("status" to "failed", "message" to message)

    private fun reply(exchange: HttpExchange, status: Int, body: JsonObject) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = SignageStubServer(File(args[0]), args.getOrNull(1)?.let { File(it) })
            server.start()
            println(server.baseUrl)
        }
    }
}
