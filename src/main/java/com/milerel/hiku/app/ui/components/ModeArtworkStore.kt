/*
 * Parses the bundled mode-icon-artwork.json asset once into a map from mode id to Artwork, then
 * returns that same map on later calls. get reads the volatile cache, then checks it again inside
 * a lock before loading, so concurrent first callers parse only once. load checks the schema
 * version and viewport, turns each mode's color strings into Compose colors, and rebuilds each
 * node's Path by replaying operator codes over a flat list of coordinates.
 */
package com.milerel.hiku.app.ui.components

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import org.json.JSONObject

internal object ModeArtworkStore {
    @Volatile private var cached: Map<Int, Artwork>? = null

    fun get(context: Context): Map<Int, Artwork> {
        cached?.let { return it }
        synchronized(this) {
            cached?.let { return it }
            // If load throws, cached stays null, so the next call tries again.
            return load(context.applicationContext).also { cached = it }
        }
    }

    private fun load(context: Context): Map<Int, Artwork> {
        val root = JSONObject(
            context.assets.open("mode-icon-artwork.json").bufferedReader().use { it.readText() },
        )
        // Any other schema version or viewport size fails fast with IllegalStateException.
        check(root.getInt("schemaVersion") == 1)
        check(root.getInt("viewport") == 24)
        val modes = root.getJSONArray("modes")
        return buildMap {
            for (modeIndex in 0 until modes.length()) {
                val mode = modes.getJSONObject(modeIndex)
                val colorsJson = mode.getJSONArray("defaultColors")
                val nodesJson = mode.getJSONArray("nodes")
                val colors = List(colorsJson.length()) { index ->
                    Color(android.graphics.Color.parseColor(colorsJson.getString(index)))
                }
                val nodes = List(nodesJson.length()) { nodeIndex ->
                    val node = nodesJson.getJSONObject(nodeIndex)
                    val operators = node.getJSONArray("operators")
                    val points = node.getJSONArray("points")
                    var pointIndex = 0
                    // Each call returns the next coordinate and moves the shared cursor forward;
                    // Kotlin evaluates arguments left to right, so moveTo receives x and then y.
                    fun next() = points.getDouble(pointIndex++).toFloat()
                    val path = Path()
                    // Operator codes: 0 move, 1 line, 2 cubic, 3 close; each consumes its coordinates from points.
                    for (operatorIndex in 0 until operators.length()) {
                        when (operators.getInt(operatorIndex)) {
                            0 -> path.moveTo(next(), next())
                            1 -> path.lineTo(next(), next())
                            2 -> path.cubicTo(next(), next(), next(), next(), next(), next())
                            3 -> path.close()
                            else -> error("Unsupported artwork path operator")
                        }
                    }
                    // Every coordinate must be used: operators [0, 1, 3] need exactly 4 points.
                    // Extra points throw here, and too few throw from getDouble.
                    check(pointIndex == points.length())
                    ArtworkNode(
                        path = path,
                        width = node.getDouble("lineWidth").toFloat(),
                        filled = node.getBoolean("filled"),
                        stroked = node.getBoolean("stroked"),
                        opacity = node.getDouble("opacity").toFloat(),
                        role = node.getString("colorRole"),
                        colorIndex = node.getInt("colorIndex"),
                    )
                }
                // optString returns an empty string when tintColor is absent, and that becomes a
                // null tint below.
                val tintColor = mode.optString("tintColor")
                put(
                    mode.getInt("id"),
                    Artwork(mode.getString("kind"), mode.getString("colorType"), colors, nodes, tintColor.takeIf { it.isNotEmpty() }?.let { Color(android.graphics.Color.parseColor(it)) }),
                )
            }
        }
    }
}
