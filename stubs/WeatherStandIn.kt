// Stand-in for the two open-meteo weather servers that WeatherService asks over plain HTTP, which
// cannot be reached here: the geocoding search (/v1/search) and the forecast (/v1/forecast). It
// answers from the table of places in stubs/places.csv. Tests start it on 127.0.0.1 and point the
// JVM's http.proxyHost/http.proxyPort at it, so the app's requests reach it unchanged.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class WeatherStandIn {
    private class Place(
        val name: String, val country: String,
        val latitude: Double, val longitude: Double,
        val temperature: Double, val weatherCode: Int
    )

    private val places = WeatherStandIn::class.java.getResourceAsStream("/places.csv")!!
        .bufferedReader().readLines().drop(1).filter { it.isNotBlank() }.map { line ->
            val f = line.split(",")
            Place(f[0], f[1], f[2].toDouble(), f[3].toDouble(), f[4].toDouble(), f[5].toInt())
        }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/search") { exchange ->
            // Matches "Corfu" and "Corfu, Greece" alike; no match gives an empty result.
            val name = query(exchange)["name"].orEmpty().trim()
            val found = places.filter {
                name.equals(it.name, ignoreCase = true) || name.equals("${it.name}, ${it.country}", ignoreCase = true)
            }.take(query(exchange)["count"]?.toIntOrNull() ?: 10)
            val results = found.joinToString(",") {
                """{"name":"${it.name}","country":"${it.country}","latitude":${it.latitude},"longitude":${it.longitude}}"""
            }
            reply(exchange, if (found.isEmpty()) "{}" else """{"results":[$results]}""")
        }
        createContext("/v1/forecast") { exchange ->
            val q = query(exchange)
            val lat = q["latitude"]!!.toDouble()
            val lon = q["longitude"]!!.toDouble()
            // This answers with the stored values of the nearest listed place, unlike open-meteo,
            // which computes weather for the exact coordinates asked.
            val nearest = places.minBy { (it.latitude - lat) * (it.latitude - lat) + (it.longitude - lon) * (it.longitude - lon) }
            reply(exchange, """{"latitude":$lat,"longitude":$lon,"current":{"temperature_2m":${nearest.temperature},"weather_code":${nearest.weatherCode}}}""")
        }
    }

    val port: Int get() = server.address.port

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            val (key, value) = it.split("=", limit = 2)
            key to URLDecoder.decode(value, "UTF-8")
        }

    private fun reply(exchange: HttpExchange, json: String) {
        val body = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
