/*
 * Shows avatar images in Compose by looking first in a process-wide bitmap map, then in Coil's
 * disk cache, then on the network through Coil. CachedAvatarImage reads AvatarCache during
 * composition. On a miss it starts produceState, which runs loadFromDiskOrNetwork on the IO
 * dispatcher and stores the result with AvatarCache.put; put shrinks it to at most 256 px per
 * side. Disk hits are decoded with power-of-two subsampling. Avatars of 32 dp or less get an extra
 * smaller display copy.
 */
package com.milerel.hiku.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import coil.Coil
import coil.ImageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** In-memory LRU cache of decoded avatar bitmaps, keyed by URL. */
object AvatarCache {
    private const val MAX_MEM = 128
    /**
     * The third constructor argument makes the map access-ordered, so get moves an entry to the
     * end and removeEldestEntry drops the least recently used entry once a put pushes the size
     * past 128.
     */
    private val mem = object : LinkedHashMap<String, Bitmap>(MAX_MEM, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, Bitmap>) = size > MAX_MEM
    }

    /**
     * The lock is needed even for reads, because an access-ordered map reorders itself on get.
     */
    fun get(url: String): Bitmap? = synchronized(mem) { mem[url] }

    fun put(url: String, bmp: Bitmap) {
        val scaled = scaleDown(bmp)
        synchronized(mem) { mem[url] = scaled }
    }
}

/** Loads avatar from memory cache, then Coil disk cache → network, and caches in memory.
 *  Until the bitmap is ready, shows [painter] if given, otherwise nothing. */
@Composable
fun CachedAvatarImage(
    url: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
    painter: Painter? = null,
    size: Dp? = null,
) {
    val ctx = LocalContext.current
    val loader = Coil.imageLoader(ctx)
    val density = LocalDensity.current
    val isSmall = size != null && size.value <= 32f
    // For example, 24 dp at density 3 gives 24·3·2 = 144, which is clamped to 128; 10 dp at
    // density 2 gives 40, which is raised to 64. Larger avatars get 0, which is never used.
    val maxPx = remember(url, size, density) {
        if (isSmall) (size!!.value * density.density * 2.0).toInt().coerceIn(64, 128) else 0
    }

    // This is keyed only on url, so a bitmap cached later by produceState is not picked up here
    // until url changes; the produced state shows it instead.
    val cached = remember(url) { AvatarCache.get(url) }
    if (cached != null) {
        val display = if (isSmall) downscaleForDisplay(cached, maxPx) ?: cached else cached
        Image(display.asImageBitmap(), contentDescription, modifier, contentScale = scale)
        return
    }

    // Starts with null, so the placeholder or nothing shows first, and restarts when url changes.
    // The unscaled loaded bitmap is displayed, while the cache keeps the scaled copy.
    val bmp = produceState<Bitmap?>(null, url) {
        val loaded = withContext(Dispatchers.IO) {
            loadFromDiskOrNetwork(ctx, loader, url)
        }
        value = loaded
        if (loaded != null) AvatarCache.put(url, loaded)
    }.value

    if (bmp != null) {
        val display = if (isSmall) downscaleForDisplay(bmp, maxPx) ?: bmp else bmp
        Image(display.asImageBitmap(), contentDescription, modifier, contentScale = scale)
    } else if (painter != null) {
        Image(painter, contentDescription, modifier, contentScale = scale)
    }
}

/** Returns a copy scaled to fit [maxPx], or null if no scaling is needed or it fails. */
private fun downscaleForDisplay(bmp: Bitmap, maxPx: Int): Bitmap? {
    // Returning null tells the caller to use the original. For example, 256×128 with maxPx 128
    // gives scale 0.5, so the result is 128×64.
    if (bmp.width <= maxPx && bmp.height <= maxPx) return null
    val f = maxPx.toFloat()
    return try {
        val scale = minOf(f / bmp.width, f / bmp.height)
        Bitmap.createScaledBitmap(bmp,
            (bmp.width * scale).toInt().coerceAtLeast(1),
            (bmp.height * scale).toInt().coerceAtLeast(1), true)
    } catch (_: Exception) { null }
}

private suspend fun loadFromDiskOrNetwork(
    ctx: Context, loader: ImageLoader, url: String,
): Bitmap? {
    // Phase 1: read raw image from Coil's on-disk cache (survives restarts)
    val snapshot = loader.diskCache?.get(url)
    if (snapshot != null) {
        // use closes the snapshot even when reading fails; any exception yields null.
        val rawBytes = snapshot.use {
            try {
                val file = File(it.data.toString())
                if (file.exists()) file.readBytes() else null
            } catch (_: Exception) { null }
        }
        // An empty or undecodable file falls through to the network fetch.
        if (rawBytes != null && rawBytes.isNotEmpty()) {
            val bmp = decodeSampled(rawBytes)
            if (bmp != null) return bmp
        }
    }
    // Phase 2: fetch from network
    return try {
        val req = ImageRequest.Builder(ctx)
            .data(url)
            .diskCachePolicy(CachePolicy.ENABLED)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .build()
        val result = loader.execute(req)
        // A failed result or a drawable that is not a BitmapDrawable yields null.
        val raw = if (result is SuccessResult) {
            (result.drawable as? BitmapDrawable)?.bitmap?.let { scaleDown(it) }
        } else null
        raw
    } catch (_: Exception) { null }
}

/** Decode raw image bytes, subsampling by powers of two until both sides fit [maxPx]. */
private fun decodeSampled(bytes: ByteArray, maxPx: Int = 256): Bitmap? {
    return try {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass decodes only the dimensions. If the bytes are unreadable, the width and height
        // are not positive, so the loop leaves sample at 1.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        var sample = 1
        // For example, 1000×600 with maxPx 256 goes from 1 to 2 (500×300) to 4 (250×150), where
        // the loop stops.
        while (opts.outWidth / sample > maxPx || opts.outHeight / sample > maxPx) sample *= 2
        val opts2 = BitmapFactory.Options().apply { inSampleSize = sample }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts2)
    } catch (_: Exception) { null }
}

/** Scale a bitmap to at most [maxPx] on its longest side. */
private fun scaleDown(bmp: Bitmap, maxPx: Int = 256): Bitmap {
    // Returns the same instance when the bitmap already fits, and the original unscaled bitmap if
    // scaling throws.
    if (bmp.width <= maxPx && bmp.height <= maxPx) return bmp
    val f = maxPx.toFloat()
    return try {
        val scale = minOf(f / bmp.width, f / bmp.height)
        Bitmap.createScaledBitmap(bmp,
            (bmp.width * scale).toInt().coerceAtLeast(1),
            (bmp.height * scale).toInt().coerceAtLeast(1), true)
    } catch (_: Exception) { bmp }
}
