/*
 * Checks three UI pieces under Robolectric with a plain Application and no GPU. The geometry test
 * loads one product variant through DeviceProductGeometryCache and reads its per-material float
 * batches, its x bounds and a thumbnail's size. The artwork test first feeds malformed JSON to
 * ModeArtworkStore through a throwaway context whose assets come from a temporary zip
 * (assetContext). It clears the store's static field beforehand and reads the real asset last. The
 * slider test composes a FluidSlider, records its window bounds and every reported value, then
 * sends down/up touch pairs; show must run before any tap so that bounds is set.
 */
package com.milerel.hiku.app.ui.components

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The OBJ model parsing, the mode artwork store and FluidSlider's value mapping. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ComponentRulesTest {
    /**
     * A getter rather than a stored value, so each use reads the application Robolectric set up
     * for the test that is running.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test fun objFacesAreFannedPerMaterialWithNegativeIndicesAndFaceNormals() {
        val geometry = DeviceProductGeometryCache.load(context, DeviceProductVariant.X01_SEATPOST)
        // Each batch packs 8 floats per vertex (position, normal, uv, as the two array checks
        // below show), so size / 8 counts vertices: five quads make 5 × 2 triangles × 3 = 30, and
        // six octagon triangles plus one quad make 18 + 6 = 24... here Gray counts 18.
        val vertices = geometry.batches.associate { it.material to it.vertices }
        // Five body quads, one carbon quad, an octagon (6 triangles), a quad and a triangle.
        assertEquals(
            mapOf(ProductMaterial.Body to 30, ProductMaterial.Carbon to 6, ProductMaterial.Gray to 18, ProductMaterial.Gold to 6, ProductMaterial.Indicator to 3),
            vertices.mapValues { it.value.size / 8 },
        )
        // The z extent (2) is scaled to 1.9; OBJ z becomes y and OBJ y becomes -z.
        assertEquals(-0.38f, geometry.minX, 1e-5f)
        assertEquals(0.38f, geometry.maxX, 1e-5f)
        // "f -3/1 -2/2 -1/3": the last three positions read, no normals, so the face normal.
        assertArrayEquals(floatArrayOf(-0.0475f, 0.665f, 0.285f, 0f, 0f, 1f, 0f, 1f), vertices.getValue(ProductMaterial.Indicator).copyOf(8), 1e-5f)
        // "f -4//1 ...": the given normal (0,-1,0) turned to (0,0,1), and no uv.
        assertArrayEquals(floatArrayOf(-0.095f, -0.6175f, 0.285f, 0f, 0f, 1f, 0f, 0f), vertices.getValue(ProductMaterial.Gold).copyOf(8), 1e-5f)
        assertEquals(ProductMaterial.Body, ProductMaterial.fromMtl("BodyMaterial"))
        // No GPU here: the thumbnail is a blank bitmap of the asked size.
        val thumbnail = renderDeviceProduct3DThumbnail(context, DeviceProductVariant.X01_SEATPOST, 48, DeviceIndicatorConfiguration.Normal, 0.92f, false)
        // Only width and height are checked, so the other arguments need only be accepted without
        // a rendering surface.
        assertEquals(48 to 48, thumbnail.width to thumbnail.height)
    }

    @Test fun artworkStoreParsesTheAssetAndRefusesAnotherSchema() {
        // The field is read with a null receiver, so it is static. Setting it to null makes the
        // store start this test with no stored value, whatever earlier tests loaded.
        val cached = ModeArtworkStore::class.java.getDeclaredField("cached").apply { isAccessible = true }
        cached.set(null, null)
        val wrongVersion = """{"schemaVersion": 2, "viewport": 24, "modes": []}"""
        // Each malformed document must throw IllegalStateException. The real asset is read at the
        // end, so a failed parse must not leave anything behind that get would return later.
        assertThrows(IllegalStateException::class.java) { ModeArtworkStore.get(assetContext(wrongVersion)) }
        val wrongViewport = """{"schemaVersion": 1, "viewport": 32, "modes": []}"""
        assertThrows(IllegalStateException::class.java) { ModeArtworkStore.get(assetContext(wrongViewport)) }
        val extraPoint = """{"schemaVersion": 1, "viewport": 24, "modes": [{"id": 1, "kind": "path", "colorType": "single",
            "defaultColors": [], "nodes": [{"operators": [0], "points": [1, 2, 3], "lineWidth": 1, "filled": true,
            "stroked": false, "opacity": 1, "colorRole": "tint", "colorIndex": 0}]}]}"""
        // A single operator paired with three point values is the case the store must refuse.
        assertThrows(IllegalStateException::class.java) { ModeArtworkStore.get(assetContext(extraPoint)) }

        val artwork = ModeArtworkStore.get(context)
        // The loaded ids must equal exactly the ids in 1..300 that hasModeArtwork accepts, so the
        // asset and that function agree on which modes have artwork.
        assertEquals((1..300).filter { hasModeArtwork(it) }.toSet(), artwork.keys)
        val first = artwork.getValue(1)
        assertEquals(listOf(Color(0xFFFF4040), Color(0xFF44FF40), Color(0xFF4047FF)), first.colors)
        // The first mode uses its palette colors and carries no tint color.
        assertNull(first.tintColor)
        val dot = first.nodes[1]
        // The second node of mode 1 is a palette node: width 0, filled but not stroked, opacity
        // 0.9, and colorIndex 1, which picks the second of the three colors above.
        assertEquals(listOf(0f, true, false, 0.9f, "palette", 1), listOf(dot.width, dot.filled, dot.stroked, dot.opacity, dot.role, dot.colorIndex))
        assertEquals("tint", artwork.getValue(10).nodes[2].role)
        // Mode 10 instead has a tint node, and its tintColor is set.
        assertEquals(Color(0xFFEDF230), artwork.getValue(10).tintColor)
    }

    @Test fun fluidSliderMapsTouchesOntoTheRangeAndSnapsToSteps() {
        // setup() takes the activity through to resumed, so setContent below composes straight
        // away.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val values = mutableListOf<Float>()
        // Filled in by onGloballyPositioned during layout, in window coordinates, which are also
        // the decor view's coordinates used by tap.
        var bounds = Rect.Zero
        fun show(steps: Int) {
            activity.setContent {
                FluidSlider(
                    value = 0f,
                    onValueChange = { values += it },
                    modifier = Modifier.width(200.dp).onGloballyPositioned { bounds = it.boundsInWindow() },
                    valueRange = 0f..10f,
                    steps = steps,
                )
            }
            // Running the main looper lets composition and layout finish, so bounds is current
            // before any tap.
            shadowOf(Looper.getMainLooper()).idle()
        }
        fun tap(fraction: Float): Float {
            // With range 0..10, x at a fraction f of the track maps to 10 × f before snapping; for
            // example, 0.25 gives 2.5.
            val x = bounds.left + bounds.width * fraction
            val y = bounds.center.y
            val time = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                // Down and up share one timestamp and one point, so this is a plain tap with no
                // drag or long press.
                activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
                shadowOf(Looper.getMainLooper()).idle()
            }
            // Reads the last reported value. If a tap reports nothing, this returns the previous
            // tap's value, or throws if the list is still empty.
            return values.last()
        }
        show(steps = 0)
        assertEquals(2.5f, tap(0.25f), 0.01f)
        // Three steps: 0, 5 and 10; 0.7 of the track rounds to the middle one.
        show(steps = 3)
        // The slider's value stays 0f because onValueChange only records values, so every tap
        // starts from the same position.
        assertEquals(5f, tap(0.7f), 0f)
        // 0.8 maps to 8, which is nearer to 10 than to 5.
        assertEquals(10f, tap(0.8f), 0f)
        // 0.2 maps to 2, which is nearer to 0 than to 5.
        assertEquals(0f, tap(0.2f), 0f)
    }

    /** A context whose assets hold only mode-icon-artwork.json with [json]. */
    private fun assetContext(json: String): Context {
        // The .apk suffix is needed because AssetManager loads asset paths from zip packages. The
        // file is removed when the JVM exits.
        val zip = File.createTempFile("artwork", ".apk").apply { deleteOnExit() }
        ZipOutputStream(zip.outputStream()).use {
            // The entry sits under assets/, so opening "mode-icon-artwork.json" through the
            // AssetManager finds it.
            it.putNextEntry(ZipEntry("assets/mode-icon-artwork.json"))
            it.write(json.toByteArray())
        }
        // The no-argument constructor and addAssetPath are hidden APIs, so both are reached by
        // reflection. The new AssetManager holds only the temporary zip.
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, zip.path)
        return object : ContextWrapper(context) {
            override fun getAssets() = assets
            // getApplicationContext returns the wrapper itself, so code that moves to the
            // application context still sees only the zip's assets.
            override fun getApplicationContext() = this
        }
    }
}
