/*
 * A blocking HTTP client for one Synonia server that checks health, uploads a flight plan and
 * position reports with PUT, fetches nearby traffic with GET and withdraws the position with
 * DELETE. The constructor sanitizes the server URL and API key once, and every request is built by
 * baseRequest, which adds the key header. Each call sends its request synchronously on one shared
 * OkHttpClient, so it blocks the calling thread until the server answers or a timeout fires.
 * Outcomes mostly come back as sealed result types, where a failure carries an HTTP code, a body
 * snippet or the exception message.
 */
package cloud.synonia.client.api

import android.util.Log
import cloud.synonia.client.data.AppSettings
import cloud.synonia.client.data.GpsPosition
import cloud.synonia.client.data.TrafficAircraft
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class SynoniaApiClient(
    serverUrl: String,
    apiKey: String,
    httpClient: OkHttpClient? = null,
) {

    sealed class HealthResult {
        /**
         * activeClients is null whenever the server answered 2xx but did not report a usable
         * non-negative count.
         */
        data class Success(val activeClients: Int?) : HealthResult()
        data class Failure(val message: String) : HealthResult()
    }

    sealed class TrafficResult {
        data class Success(val aircraft: List<TrafficAircraft>) : TrafficResult()
        data class Failure(val message: String) : TrafficResult()
    }

    private val baseUrl: String = ApiCredentialsUtils.sanitizeServerUrl(serverUrl)
    private val sanitizedApiKey: String = ApiCredentialsUtils.sanitizeApiKey(apiKey)
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * When no client is injected, connect, read and write timeouts are each set to
     * HTTP_TIMEOUT_SEC.
     */
    private val client: OkHttpClient = httpClient ?: OkHttpClient.Builder()
        .connectTimeout(SynoniaApiConfig.HTTP_TIMEOUT_SEC, TimeUnit.SECONDS)
        .readTimeout(SynoniaApiConfig.HTTP_TIMEOUT_SEC, TimeUnit.SECONDS)
        .writeTimeout(SynoniaApiConfig.HTTP_TIMEOUT_SEC, TimeUnit.SECONDS)
        .build()


    /**
     * Only a 2xx answer yields true, and any client count in the answer is dropped.
     */
    fun healthCheck(): Boolean = fetchHealth() is HealthResult.Success

    fun fetchHealth(): HealthResult {
        return try {
            val request = baseRequest("$baseUrl${SynoniaApiConfig.HEALTH_PATH}")
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // Returning from inside use still closes the response before the Failure
                    // reaches the caller.
                    return HealthResult.Failure("HTTP ${response.code}")
                }
                val body = response.body?.string().orEmpty()
                val active = try {
                    // A missing or non-numeric field gives the -1 default, which takeIf turns into
                    // null. For example {"active_clients":3} gives 3 and {} gives null. A body
                    // that is not JSON throws, also gives null, and the result stays Success
                    // because the HTTP status was already good.
                    JSONObject(body).optInt("active_clients", -1).takeIf { it >= 0 }
                } catch (ex: Exception) {
                    null
                }
                HealthResult.Success(active)
            }
        } catch (ex: Exception) {
            HealthResult.Failure(ex.message ?: ex.javaClass.simpleName)
        }
    }

    fun registerFlightPlan(settings: AppSettings): ApiResult {
        val json = buildFlightPlanPayload(settings)
        if (json.length() == 0) {
            return ApiResult.Success
        }
        // The IllegalArgumentException from baseRequest, for a blank key or an unparsable URL,
        // becomes a Failure here instead of escaping.
        val request = try {
            baseRequest("$baseUrl${SynoniaApiConfig.FLIGHTPLAN_PATH}")
                .put(json.toString().toRequestBody(jsonMediaType))
                .build()
        } catch (ex: IllegalArgumentException) {
            return ApiResult.Failure(ex.message ?: ex.javaClass.simpleName)
        }
        return execute(request)
    }

    fun sendPosition(position: GpsPosition, squawkCode: String): ApiResult {
        val payload = JSONObject().apply {
            put("latitude", position.latitude)
            put("longitude", position.longitude)
            put("altitude", position.altitudeFeet)
            put("track", position.trackDegrees)
            put("ground_speed", position.groundSpeedKnots)
            put("vertical_speed", position.verticalSpeedFpm)
            // The epoch time is sent as fractional seconds, so 1700000000123 ms becomes
            // 1700000000.123.
            put("timestamp", System.currentTimeMillis().toDouble() / 1000.0)
            put("squawk_code", squawkCode)
        }
        val request = try {
            baseRequest("$baseUrl${SynoniaApiConfig.POSITION_PATH}")
                .put(payload.toString().toRequestBody(jsonMediaType))
                .build()
        } catch (ex: IllegalArgumentException) {
            return ApiResult.Failure(ex.message ?: ex.javaClass.simpleName)
        }
        return execute(request)
    }

    fun fetchTraffic(
        latitude: Double,
        longitude: Double,
        radiusMiles: Double = SynoniaApiConfig.DEFAULT_TRAFFIC_RADIUS_MILES,
    ): TrafficResult {
        // HttpUrl encodes the query values, and a baseUrl that does not parse returns a Failure
        // before any request is built. A latitude of 47.5 is sent as lat=47.5.
        val url = baseUrl.toHttpUrlOrNull()?.newBuilder()
            ?.addPathSegments("api/traffic")
            ?.addQueryParameter("lat", latitude.toString())
            ?.addQueryParameter("lon", longitude.toString())
            ?.addQueryParameter("radius_miles", radiusMiles.toString())
            ?.build()
            ?: return TrafficResult.Failure("Invalid server URL")

        val request = baseRequest(url.toString()).get().build()
        return try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    return TrafficResult.Failure("HTTP ${response.code}: ${body.take(120)}")
                }
                // A body that is not JSON throws here and is caught below as a Failure, while
                // valid JSON without a "traffic" array gives an empty list.
                val root = JSONObject(body)
                val trafficArray = root.optJSONArray("traffic") ?: JSONArray()
                TrafficResult.Success(parseTrafficArray(trafficArray))
            }
        } catch (ex: Exception) {
            TrafficResult.Failure(ex.message ?: ex.javaClass.simpleName)
        }
    }

    private fun parseTrafficArray(array: JSONArray): List<TrafficAircraft> {
        val list = ArrayList<TrafficAircraft>()
        for (i in 0 until array.length()) {
            // Entries that are not JSON objects are skipped rather than failing the whole list.
            val item = array.optJSONObject(i) ?: continue
            list.add(
                TrafficAircraft(
                    icaoAddress = item.optString("icao_address"),
                    latitude = item.optDouble("latitude"),
                    longitude = item.optDouble("longitude"),
                    altitudeFt = item.optDouble("altitude_ft"),
                    verticalSpeedFtMin = item.optDouble("vertical_speed_ft_min"),
                    airborneFlag = item.optInt("airborne_flag"),
                    headingTrue = item.optDouble("heading_true"),
                    velocityKnots = item.optDouble("velocity_knots"),
                    callsign = item.optString("callsign"),
                    squawkCode = item.optString("squawk_code", "0000"),
                    departureAirport = item.optString("departure_airport", "N/A"),
                    arrivalAirport = item.optString("arrival_airport", "N/A"),
                    airplaneModel = item.optString("airplane_model", "N/A"),
                    airplaneLivery = item.optString("airplane_livery", "N/A"),
                    flightplanRoute = item.optString("flightplan_route", "NO DATA"),
                    distanceMiles = item.optDouble("distance_miles", 0.0)
                )
            )
        }
        return list
    }

    /**
     * httpCode stays null when the request failed before any response arrived.
     */
    data class DisconnectResult(
        val httpCode: Int? = null,
        val success: Boolean,
        val errorMessage: String? = null,
    )

    fun disconnect(reason: DisconnectReason = DisconnectReason.USER_STOP): DisconnectResult {
        /**
         * This DELETE targets the same path that sendPosition PUTs to. The reason value appears
         * only in log lines and is never sent.
         */
        val url = "$baseUrl${SynoniaApiConfig.POSITION_PATH}"
        return try {
            val request = baseRequest(url).delete().build()
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                val snippet = body.take(120)
                if (response.isSuccessful) {
                    Log.i(
                        SynoniaApiConfig.LOG_TAG,
                        "DELETE /api/position ok (${reason.name}) HTTP ${response.code}",
                    )
                    DisconnectResult(httpCode = response.code, success = true)
                } else {
                    Log.w(
                        SynoniaApiConfig.LOG_TAG,
                        "DELETE /api/position failed (${reason.name}) HTTP ${response.code}: $snippet",
                    )
                    DisconnectResult(
                        httpCode = response.code,
                        success = false,
                        errorMessage = snippet.ifBlank { "HTTP ${response.code}" },
                    )
                }
            }
        } catch (ex: Exception) {
            Log.w(SynoniaApiConfig.LOG_TAG, "DELETE /api/position error (${reason.name}): ${ex.message}")
            DisconnectResult(success = false, errorMessage = ex.message ?: ex.javaClass.simpleName)
        }
    }

    private fun baseRequest(url: String): Request.Builder {
        // Throws when the key is blank, and Request.Builder.url throws for a URL that does not
        // parse. fetchHealth, disconnect, registerFlightPlan and sendPosition turn this into a
        // Failure; fetchTraffic checks the URL first but builds its request outside any try, so a
        // blank key's IllegalArgumentException reaches its callers.
        if (sanitizedApiKey.isBlank()) {
            throw IllegalArgumentException("API key is empty")
        }
        return Request.Builder()
            .url(url)
            .header("X-API-Key", sanitizedApiKey)
            .header("Content-Type", "application/json")
    }

    private fun buildFlightPlanPayload(settings: AppSettings): JSONObject {
        // Both airports are trimmed and uppercased with Locale.ROOT, so the device locale cannot
        // change letters such as i. Model and callsign are sent only when they are non-blank after
        // trimming. The livery is always sent, as "N/A" when it is empty, and the route is always
        // sent after sanitizing.
        val payload = JSONObject()
        settings.departureAirport.trim().takeIf { it.isNotEmpty() }?.let {
            payload.put("departure_airport", it.uppercase(Locale.ROOT))
        }
        settings.arrivalAirport.trim().takeIf { it.isNotEmpty() }?.let {
            payload.put("arrival_airport", it.uppercase(Locale.ROOT))
        }
        settings.airplaneModel.trim().takeIf { it.isNotEmpty() }?.let {
            payload.put("airplane_model", it)
        }
        val livery = settings.airplaneLivery.trim()
        payload.put("airplane_livery", if (livery.isEmpty()) "N/A" else livery)
        settings.callsign.trim().takeIf { it.isNotEmpty() }?.let {
            payload.put("callsign", it)
        }
        val sanitizedRoute = FlightPlanUtils.sanitizeFlightplanRoute(settings.flightplanRoute)
        payload.put("flightplan_route", sanitizedRoute)
        return payload
    }

    /**
     * With ignoreErrors true, both HTTP errors and exceptions map to Success. Every caller in this
     * class keeps the default of false. The body is read only to build a failure message, and use
     * closes the response on both paths.
     */
    private fun execute(request: Request, ignoreErrors: Boolean = false): ApiResult {
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful && !ignoreErrors) {
                    val body = response.body?.string().orEmpty()
                    return ApiResult.Failure("HTTP ${response.code}: ${body.take(120)}")
                }
                ApiResult.Success
            }
        } catch (ex: Exception) {
            if (ignoreErrors) ApiResult.Success else ApiResult.Failure(ex.message ?: ex.javaClass.simpleName)
        }
    }

    sealed class ApiResult {
        data object Success : ApiResult()
        data class Failure(val message: String) : ApiResult()
    }
}
