// Replacement for the flight-tracking server API that the app uploads to and polls: HTTP on
// 127.0.0.1. It keeps each client's position and flight plan under its API key and answers health
// and traffic from what the clients sent.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class ApiServer(port: Int = 0) : Closeable {
    private class Client {
        @Volatile var position: JSONObject? = null
        @Volatile var flightPlan = JSONObject()
    }

    private val clients = ConcurrentHashMap<String, Client>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Every request as "METHOD /path", in the order received. */
    val requests: MutableList<String> = CopyOnWriteArrayList()
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/") { exchange -> exchange.use { handle(it) } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun positionOf(apiKey: String): JSONObject? = clients[apiKey]?.position

    fun flightPlanOf(apiKey: String): JSONObject? = clients[apiKey]?.flightPlan

    private fun handle(exchange: HttpExchange) {
        val route = "${exchange.requestMethod} ${exchange.requestURI.path}"
        requests += route
        val key = exchange.requestHeaders.getFirst("X-API-Key")?.trim().orEmpty()
        if (key.isEmpty()) return reply(exchange, 401, JSONObject().put("error", "missing API key"))
        val body = exchange.requestBody.readBytes().decodeToString()
        try {
            when (route) {
                "GET /api/health" ->
                    reply(exchange, 200, JSONObject().put("active_clients", clients.values.count { it.position != null }))
                "PUT /api/position" -> {
                    val position = JSONObject(body)
                    position.getDouble("latitude")
                    position.getDouble("longitude")
                    clients.getOrPut(key) { Client() }.position = position
                    reply(exchange, 200, JSONObject().put("status", "ok"))
                }
                "DELETE /api/position" -> {
                    clients.remove(key)
                    reply(exchange, 200, JSONObject().put("status", "disconnected"))
                }
                "PUT /api/flightplan" -> {
                    clients.getOrPut(key) { Client() }.flightPlan = JSONObject(body)
                    reply(exchange, 200, JSONObject().put("status", "ok"))
                }
                "GET /api/traffic" -> reply(exchange, 200, JSONObject().put("traffic", traffic(exchange)))
                else -> reply(exchange, 404, JSONObject().put("error", "not found"))
            }
        } catch (e: Exception) {
            reply(exchange, 400, JSONObject().put("error", e.message ?: "bad request"))
        }
    }

    /** Every client with a position within radius_miles of lat/lon, nearest first. */
    private fun traffic(exchange: HttpExchange): JSONArray {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (name, value) = it.split('=', limit = 2)
            name to URLDecoder.decode(value, "UTF-8")
        }
        val lat = query.getValue("lat").toDouble()
        val lon = query.getValue("lon").toDouble()
        val radius = query.getValue("radius_miles").toDouble()
        val entries = clients.mapNotNull { (key, client) ->
            val position = client.position ?: return@mapNotNull null
            val distance = distanceMiles(lat, lon, position.getDouble("latitude"), position.getDouble("longitude"))
            if (distance > radius) return@mapNotNull null
            val entry = JSONObject(client.flightPlan.toString())
                .put("icao_address", icao(key))
                .put("latitude", position.getDouble("latitude"))
                .put("longitude", position.getDouble("longitude"))
                .put("altitude_ft", position.optDouble("altitude"))
                .put("vertical_speed_ft_min", position.optDouble("vertical_speed"))
                .put("heading_true", position.optDouble("track"))
                .put("velocity_knots", position.optDouble("ground_speed"))
                .put("airborne_flag", if (position.optDouble("ground_speed", 0.0) >= AIRBORNE_KNOTS) 1 else 0)
                .put("squawk_code", position.optString("squawk_code", "0000"))
                .put("distance_miles", distance)
            distance to entry
        }
        return JSONArray(entries.sortedBy { it.first }.map { it.second })
    }

    private fun reply(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)

    private companion object {
        /** Ground speed from which a client counts as airborne. */
        const val AIRBORNE_KNOTS = 40.0

        /** ICAO-24 address of a client: the first three bytes of MD5 of its key, in upper-case hex. */
        fun icao(apiKey: String) =
            MessageDigest.getInstance("MD5").digest(apiKey.toByteArray()).take(3).joinToString("") { "%02X".format(it) }

        fun distanceMiles(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val h = sin(Math.toRadians(lat2 - lat1) / 2).pow(2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lon2 - lon1) / 2).pow(2)
            return 2 * 3958.8 * asin(sqrt(h))
        }
    }
}
