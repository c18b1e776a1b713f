/*
 * Stand-in for the app's backend, which can't be had here: the four GET endpoints of ApiService,
 * served on a free loopback port by the JDK's HttpServer. It keeps its state in memory, loaded from
 * a JSON data file (stubs/backend.json), and answers with the codes of Constants.kt. A store
 * purchase token can't be checked here, so it is always refused.
 */
package com.elbeno.android.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class BackendStub(dataFile: File) {

    private class StubCountry(val name: String, val country_code: String, val country_phone_code: String, var qty: Int)

    private class StubNumber(
        val numberID: String, val number: String, val countryCode: String,
        var status: Int, val sms: String, val created_at: Long
    )

    private class Data(val countries: List<StubCountry>, val numbers: MutableMap<String, MutableList<StubNumber>>)

    private val gson = Gson()
    private val data = gson.fromJson(dataFile.readText(), Data::class.java)
    private var lastId = data.numbers.values.flatten().maxOf { it.numberID.toInt() }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Starts serving and returns the base URL to hand to the app. */
    fun start(): String {
        server.createContext("/vsim/url/") { exchange -> reply(exchange, answer(exchange)) }
        server.start()
        return "http://127.0.0.1:${server.address.port}/"
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange): Any {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val endpoint = exchange.requestURI.path.substringAfterLast("/")
        if (endpoint == "vi6310.php") return data.countries
        val deviceId = query["deviceID"]
        if (deviceId.isNullOrEmpty()) return code("2")
        val numbers = data.numbers.getOrPut(deviceId) { mutableListOf() }
        return when (endpoint) {
            "vi2466.php" -> mapOf("response" to "1", "nums" to numbers, "credit" to numbers.count { it.status == -1 })
            "vi3282.php" -> purchase(numbers, query["countryCode"], query["token"])
            "vi3131.php" -> {
                // "2" would read as done in the app, so a number the device doesn't hold is "0".
                val number = numbers.firstOrNull { it.numberID == query["numberID"] } ?: return code("0")
                number.status = -1
                code("1")
            }
            else -> code("0")
        }
    }

    private fun purchase(numbers: MutableList<StubNumber>, countryCode: String?, token: String?): Map<String, String> {
        val country = data.countries.firstOrNull { it.country_code == countryCode } ?: return code("2")
        if (country.qty <= 0) return code("3")
        // Only a free token is honoured, and only while a timed-out number stands to be replaced.
        val timedOut = numbers.firstOrNull { it.status == -1 }
        if (token != "free" || timedOut == null) return code("2")
        numbers.remove(timedOut)
        country.qty--
        lastId++
        numbers.add(StubNumber("$lastId", "${country.country_phone_code}55500$lastId", country.country_code, 0, "",
            System.currentTimeMillis() / 1000))
        return code("1")
    }

    private fun code(response: String) = mapOf("response" to response)

    private fun reply(exchange: HttpExchange, body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
