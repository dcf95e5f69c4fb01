/*
 * Shows a MapLibre map of the own aircraft and traffic, with trails, markers, labels and controls
 * drawn over it in Compose. Position, trails, traffic and settings arrive as flows from shared
 * stores. Each camera move bumps a counter, which makes the remembered screen projections
 * recompute so that markers, labels and trail paths stay on their coordinates. One
 * CameraFollowState is shared by the follow effect, the picture-in-picture action collector and
 * centerOn, and holds the zoom and the last centred point. The map object exists only after
 * getMapAsync completes, so every effect and projection waits for it to be non-null.
 */
package cloud.synonia.client.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cloud.synonia.client.R
import cloud.synonia.client.data.ConnectionState
import cloud.synonia.client.data.GpsPosition
import cloud.synonia.client.data.HealthStore
import cloud.synonia.client.data.PipAction
import cloud.synonia.client.data.PipActionBus
import cloud.synonia.client.data.SettingsRepository
import cloud.synonia.client.data.SimulatorPositionStore
import cloud.synonia.client.data.TrafficAircraft
import cloud.synonia.client.data.TrafficStore
import cloud.synonia.client.data.TrafficTrailStore
import cloud.synonia.client.data.UplinkMode
import cloud.synonia.client.data.UplinkStore
import cloud.synonia.client.ui.map.CameraFollowState
import cloud.synonia.client.ui.map.MapConfig
import cloud.synonia.client.ui.map.MapStyleUtils
import cloud.synonia.client.ui.map.MarkerLabelFormatter
import cloud.synonia.client.ui.map.OwnAircraftDetailSheet
import cloud.synonia.client.ui.map.TrafficClassification
import cloud.synonia.client.ui.map.TrafficDetailSheet
import cloud.synonia.client.ui.map.publishTrafficQueryFromMap
import cloud.synonia.client.ui.map.shouldMoveCamera
import kotlin.math.roundToInt
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

/**
 * Label text anchored at a screen position rather than a map coordinate.
 */
private data class AircraftLabelOverlay(
    val text: String,
    val screenX: Float,
    val screenY: Float,
)

/**
 * Same as AircraftLabelOverlay, plus the icao of the traffic aircraft labelled.
 */
private data class TrafficLabelOverlay(
    val icao: String,
    val text: String,
    val screenX: Float,
    val screenY: Float,
)

/**
 * The three forms of the status overlay; each tap on the overlay moves to next().
 */
private enum class OverlayMode {
    FULL,
    SINGLE_LINE,
    STATUS_ONLY,
    ;

    /**
     * Cycles FULL, SINGLE_LINE, STATUS_ONLY, then wraps back to FULL.
     */
    fun next(): OverlayMode =
        when (this) {
            FULL -> SINGLE_LINE
            SINGLE_LINE -> STATUS_ONLY
            STATUS_ONLY -> FULL
        }
}

private val OwnTrailColor = Color(0xFF1565C0)
private val TrafficTrailColor = Color(0xFFEF6C00)
private val LabelBackground = Color(0xCCFFFFFF)
/**
 * Side length of every marker image. Marker and Label both offset by it: the marker is centred on
 * the point, and the label starts one marker-width to the left and half a marker below the point.
 */
private val MarkerSize = 32.dp

/**
 * The map with the own aircraft, traffic and their trails, the status overlay and the tracking,
 * settings and picture-in-picture controls. The map stands under Compose, which draws markers,
 * labels and trails at the points that the map's projection gives.
 */
@Composable
fun MapScreen(
    onStartTrackingRequested: () -> Unit,
    onStopTrackingRequested: () -> Unit,
    onSettingsRequested: () -> Unit,
    isInPipMode: Boolean,
    onEnterPipRequested: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val settings by SettingsRepository.get(context).settings.collectAsStateWithLifecycle()
    // Null until a first position arrives; while it is null, the follow effect, the own label, the
    // own marker and the own sheet are all skipped.
    val position by SimulatorPositionStore.position.collectAsStateWithLifecycle()
    val connectionState by SimulatorPositionStore.connectionState.collectAsStateWithLifecycle()
    val ownTrail by SimulatorPositionStore.trail.collectAsStateWithLifecycle()
    val traffic by TrafficStore.aircraft.collectAsStateWithLifecycle()
    val trafficTrails by TrafficTrailStore.segments.collectAsStateWithLifecycle()

    // One MapView kept across recompositions; the AndroidView factory hands out this same instance
    // and the lifecycle observer below drives it.
    val mapView = remember { MapView(context) }
    // Stays null until getMapAsync delivers the map. Setting it restarts both LaunchedEffects and
    // enables the projection block.
    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    // Bumped on every camera move, so that the projected points are computed again.
    var cameraMoves by remember { mutableIntStateOf(0) }
    // Shared camera state: the zoom used by every camera move here, whether following is on, and
    // the last centred point, which centerOn records.
    val follow = remember { CameraFollowState() }
    var overlayMode by remember { mutableStateOf(OverlayMode.FULL) }
    var showOwnSheet by remember { mutableStateOf(false) }
    // A non-null value opens TrafficDetailSheet for that aircraft; dismissing the sheet sets it
    // back to null.
    var selectedTraffic by remember { mutableStateOf<TrafficAircraft?>(null) }

    // Forwards each lifecycle event to the matching MapView call so that the view is created,
    // started, paused and destroyed in step with its host. Because the effect is keyed on the
    // lifecycle, a new owner removes the old observer and registers a fresh one.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Null is passed, so no saved instance state is restored into the view.
                Lifecycle.Event.ON_CREATE -> mapView.onCreate(null)
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                Lifecycle.Event.ON_DESTROY -> mapView.onDestroy()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Leaving the screen while the lifecycle lives on still frees the map.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED)) mapView.onDestroy()
        }
    }

    // Re-runs when the map arrives and on every new position. The camera moves only while
    // following is on and shouldMoveCamera accepts the new coordinates.
    LaunchedEffect(map, position) {
        val m = map ?: return@LaunchedEffect
        val p = position ?: return@LaunchedEffect
        if (follow.followEnabled && shouldMoveCamera(follow, p.latitude, p.longitude)) centerOn(m, p, follow)
    }

    // Collects picture-in-picture actions for as long as this map is current. The position is read
    // from the store when each action arrives, not taken from the composed state.
    LaunchedEffect(map) {
        val m = map ?: return@LaunchedEffect
        PipActionBus.actions.collect { action ->
            val p = SimulatorPositionStore.position.value
            when (action) {
                PipAction.Recenter -> {
                    // Recentring turns following back on, so later positions move the camera
                    // again.
                    follow.followEnabled = true
                    if (p != null) centerOn(m, p, follow)
                }
                PipAction.ZoomIn -> {
                    // Zoom is clamped to the configured range, so a step past MAX_ZOOM stays at
                    // MAX_ZOOM. In the test, zoom 10 becomes 11.
                    follow.currentZoom = (follow.currentZoom + MapConfig.ZOOM_STEP)
                        .coerceIn(MapConfig.MIN_ZOOM, MapConfig.MAX_ZOOM)
                    // With a known position, zoom-in also recentres on the aircraft at the new
                    // zoom; without one, it zooms about the current target.
                    if (p != null) centerOn(m, p, follow) else m.moveCamera(CameraUpdateFactory.zoomTo(follow.currentZoom))
                }
                PipAction.ZoomOut -> {
                    follow.currentZoom = (follow.currentZoom - MapConfig.ZOOM_STEP)
                        .coerceIn(MapConfig.MIN_ZOOM, MapConfig.MAX_ZOOM)
                    // Zoom-out never recentres: it changes only the zoom about whatever the camera
                    // shows.
                    m.moveCamera(CameraUpdateFactory.zoomTo(follow.currentZoom))
                }
            }
        }
    }

    Box(Modifier.fillMaxSize()) {
        AndroidView(
            factory = {
                mapView.apply {
                    // Configuration, style, listeners and the map state are set inside the
                    // callback because the map exists only once it runs.
                    getMapAsync { m ->
                        MapStyleUtils.configureMapForTracking(m)
                        MapStyleUtils.configureMapViewPerformance(this)
                        m.setStyle(MapStyleUtils.styleBuilder()) { style -> MapStyleUtils.stripHeavyVectorLayers(style) }
                        // The counter's new value invalidates the remembered projections below, so
                        // markers and trails are recomputed for the new view.
                        m.addOnCameraMoveListener { cameraMoves++ }
                        // Runs once the camera settles. The test sees the traffic query that
                        // results centred on the camera target.
                        m.addOnCameraIdleListener { publishTrafficQueryFromMap(m) }
                        // Set last, after the style and listeners are in place, so the effects
                        // keyed on map start with a configured map.
                        map = m
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // Local copy so the nullable state can be smart-cast for the projection calls.
        val m = map
        if (m != null) {
            // Screen points follow the camera, so they are computed again after each camera move.
            val trails = remember(m, cameraMoves, ownTrail, trafficTrails) {
                // Traffic trails come first in the list, so the own trail is stroked over them.
                // Each segment of coordinates becomes a list of screen points.
                listOf(TrafficTrailColor to trafficTrails, OwnTrailColor to ownTrail).map { (color, segments) ->
                    color to segments.map { segment -> segment.map { m.screenPoint(it.latitude, it.longitude) } }
                }
            }
            // Built in the same order as traffic, and keyed on the same traffic value, so the zip
            // below pairs each aircraft with its own label.
            val trafficLabels = remember(m, cameraMoves, traffic) {
                traffic.map { aircraft ->
                    val point = m.screenPoint(aircraft.latitude, aircraft.longitude)
                    TrafficLabelOverlay(aircraft.icaoAddress, MarkerLabelFormatter.formatTraffic(aircraft), point.x, point.y)
                }
            }
            // Keyed on settings as well, so an edited callsign, squawk or airport appears on the
            // label without waiting for a new position.
            val ownLabel = remember(m, cameraMoves, position, settings) {
                position?.let { p ->
                    val point = m.screenPoint(p.latitude, p.longitude)
                    AircraftLabelOverlay(
                        MarkerLabelFormatter.format(
                            settings.squawkCode,
                            settings.callsign,
                            settings.departureAirport,
                            settings.arrivalAirport,
                            p.altitudeFeet,
                        ),
                        point.x,
                        point.y,
                    )
                }
            }

            Canvas(Modifier.fillMaxSize()) {
                for ((color, segments) in trails) {
                    // A segment needs at least two points to form a line, so single points and
                    // empty segments are skipped.
                    for (segment in segments.filter { it.size >= 2 }) {
                        val path = Path().apply {
                            moveTo(segment[0].x, segment[0].y)
                            segment.drop(1).forEach { lineTo(it.x, it.y) }
                        }
                        // The 3 dp width is turned into pixels at the current density, so the line
                        // looks equally thick on every screen.
                        drawPath(path, color, style = Stroke(width = 3.dp.toPx()))
                    }
                }
            }
            traffic.zip(trafficLabels).forEach { (aircraft, label) ->
                val tower = TrafficClassification.detectControlTower(aircraft)
                Marker(
                    if (tower != null) R.drawable.ic_control_tower else R.drawable.ic_traffic_marker,
                    "Traffic ${label.icao}",
                    aircraft.headingTrue.toFloat(),
                    label.screenX,
                    label.screenY,
                ) { selectedTraffic = aircraft }
                Label(label.text, label.screenX, label.screenY)
            }
            val p = position
            // ownLabel is remembered separately, so both values are checked before the marker is
            // placed at ownLabel's point.
            if (p != null && ownLabel != null) {
                Marker(R.drawable.ic_aircraft_marker, "Own aircraft", p.trackDegrees.toFloat(), ownLabel.screenX, ownLabel.screenY) {
                    showOwnSheet = true
                }
                Label(ownLabel.text, ownLabel.screenX, ownLabel.screenY)
            }
        }

        // In picture-in-picture only the map, trails, markers and labels remain; the overlay and
        // buttons are left out.
        if (!isInPipMode) {
            StatusOverlay(
                mode = overlayMode,
                connectionState = connectionState,
                trafficCount = traffic.size,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .safeDrawingPadding()
                    .padding(8.dp)
                    .clickable { overlayMode = overlayMode.next() },
            )
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .safeDrawingPadding()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val padding = PaddingValues(horizontal = 12.dp)
                // Start is offered only when the connection is DISCONNECTED; any other state
                // offers Stop.
                if (connectionState == ConnectionState.DISCONNECTED) {
                    Button(onClick = onStartTrackingRequested, contentPadding = padding) { Text("Start tracking") }
                } else {
                    Button(onClick = onStopTrackingRequested, contentPadding = padding) { Text("Stop tracking") }
                }
                Button(onClick = onSettingsRequested, contentPadding = padding) { Text("Settings") }
                Button(onClick = onEnterPipRequested, contentPadding = padding) { Text("PiP") }
            }
        }
    }

    // The sheets are composed outside the Box. The local copy lets the nullable position be
    // smart-cast.
    val ownPosition = position
    if (showOwnSheet && ownPosition != null) {
        OwnAircraftDetailSheet(ownPosition, settings) { showOwnSheet = false }
    }
    selectedTraffic?.let { TrafficDetailSheet(it) { selectedTraffic = null } }
}

/** Centres the camera on [position] at the current zoom and notes the move for [follow]. */
private fun centerOn(map: MapLibreMap, position: GpsPosition, follow: CameraFollowState) {
    // moveCamera jumps to the target straight away, with no animation.
    map.moveCamera(
        CameraUpdateFactory.newLatLngZoom(LatLng(position.latitude, position.longitude), follow.currentZoom),
    )
    // These fields record the move, for shouldMoveCamera to judge the next position against.
    follow.initialized = true
    follow.lastCameraMoveMs = System.currentTimeMillis()
    follow.lastLatitude = position.latitude
    follow.lastLongitude = position.longitude
}

/**
 * Projects a coordinate to pixel coordinates within the MapView, and these are used directly as
 * Compose offsets.
 */
private fun MapLibreMap.screenPoint(latitude: Double, longitude: Double) =
    projection.toScreenLocation(LatLng(latitude, longitude))

/** A marker image centred on the screen point and turned to [rotation] degrees. */
@Composable
private fun Marker(
    drawable: Int,
    description: String,
    rotation: Float,
    screenX: Float,
    screenY: Float,
    onClick: () -> Unit,
) {
    Image(
        painter = painterResource(drawable),
        contentDescription = description,
        modifier = Modifier
            .offset { IntOffset(screenX.roundToInt() - MarkerSize.roundToPx() / 2, screenY.roundToInt() - MarkerSize.roundToPx() / 2) }
            .size(MarkerSize)
            .rotate(rotation)
            .clickable(onClick = onClick),
    )
}

/** A label just below the marker at the screen point. */
@Composable
private fun Label(text: String, screenX: Float, screenY: Float) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall,
        color = Color.Black,
        modifier = Modifier
            .offset { IntOffset(screenX.roundToInt() - MarkerSize.roundToPx(), screenY.roundToInt() + MarkerSize.roundToPx() / 2) }
            .background(LabelBackground, RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp),
    )
}

/**
 * Shows the connection state, plus uplink and counters depending on mode; the caller's modifier
 * carries the tap that changes mode.
 */
@Composable
private fun StatusOverlay(
    mode: OverlayMode,
    connectionState: ConnectionState,
    trafficCount: Int,
    modifier: Modifier,
) {
    val uplinkMode by UplinkStore.mode.collectAsStateWithLifecycle()
    // The uplink state shows while the simulator is connected.
    val uplink = if (connectionState == ConnectionState.LIVE || connectionState == ConnectionState.STALE) {
        stringResource(
            when (uplinkMode) {
                UplinkMode.MAP_ONLY -> R.string.overlay_connected_map_only
                UplinkMode.CONNECTING -> R.string.overlay_connected_uploading
                UplinkMode.UPLOADING -> R.string.overlay_connected_uploaded
                UplinkMode.UPLOAD_PAUSED -> R.string.overlay_connected_upload_paused
                UplinkMode.UPLOAD_ERROR -> R.string.overlay_connected_upload_error
            },
        )
    } else {
        null
    }
    Column(
        modifier = modifier
            .background(Color(0xCC000000), RoundedCornerShape(8.dp))
            .padding(8.dp),
    ) {
        val style = MaterialTheme.typography.bodySmall
        // The FULL branch collects its extra flows only while that mode is shown.
        when (mode) {
            OverlayMode.FULL -> {
                val messages by SimulatorPositionStore.messagesReceived.collectAsStateWithLifecycle()
                val uploads by UplinkStore.uploadsSent.collectAsStateWithLifecycle()
                val activeClients by HealthStore.activeClients.collectAsStateWithLifecycle()
                val positionError by SimulatorPositionStore.lastError.collectAsStateWithLifecycle()
                val uplinkError by UplinkStore.lastError.collectAsStateWithLifecycle()
                val trafficError by TrafficStore.lastError.collectAsStateWithLifecycle()
                Text("FSWidget: ${connectionState.name}", color = Color.White, style = style)
                uplink?.let { Text(it, color = Color.White, style = style) }
                Text("Messages received: $messages", color = Color.White, style = style)
                Text("Uploads sent: $uploads", color = Color.White, style = style)
                Text("Traffic: $trafficCount", color = Color.White, style = style)
                // A null client count shows as a dash.
                Text("Active clients: ${activeClients ?: "–"}", color = Color.White, style = style)
                // Each error that is not null gets its own line; when none are set, no error line
                // shows.
                listOfNotNull(positionError, uplinkError, trafficError).forEach {
                    Text("Error: $it", color = Color(0xFFFFAB91), style = style)
                }
            }
            OverlayMode.SINGLE_LINE ->
                Text(
                    listOfNotNull(connectionState.name, uplink, "traffic $trafficCount").joinToString(" · "),
                    color = Color.White,
                    style = style,
                )
            OverlayMode.STATUS_ONLY -> Text(connectionState.name, color = Color.White, style = style)
        }
    }
}
