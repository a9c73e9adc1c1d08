/*
 * Loads a Wavefront OBJ model from app assets once per asset path and keeps the result in memory.
 * parseObj reads the asset twice. The first pass only finds the bounding box of the raw vertices.
 * The second pass centres and scales the positions, swaps the y and z axes, flips V, groups faces
 * by material and fan-triangulates them. appendTriangle writes each triangle into per-material
 * float builders, and those builders become the returned batches.
 */
package com.milerel.hiku.app.ui.components

import android.content.Context
import android.util.Log
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

internal object DeviceProductGeometryCache {
    /**
     * Keyed by the variant's modelAsset, so variants that share an asset share one geometry.
     * Entries are never removed.
     */
    private val cached = mutableMapOf<String, DeviceProductGeometry>()

    fun load(context: Context, variant: DeviceProductVariant): DeviceProductGeometry {
        cached[variant.modelAsset]?.let { return it }
        synchronized(this) {
            // Checked again under the lock, so a caller that waited while another thread parsed
            // the same asset returns that result instead of parsing again.
            cached[variant.modelAsset]?.let { return it }
            val geometry = parseObj(context, variant.modelAsset)
            cached[variant.modelAsset] = geometry
            return geometry
        }
    }

    private fun parseObj(context: Context, modelAsset: String): DeviceProductGeometry {
        // Bounding box stored as min/max pairs for x, y and z.
        val bounds = FloatArray(6) { if (it % 2 == 0) Float.POSITIVE_INFINITY else Float.NEGATIVE_INFINITY }

        // Gathers the min/max of the raw x, y and z, so the second pass can centre and scale each
        // vertex as it reads it.
        context.assets.open(modelAsset).bufferedReader().useLines { lines ->
            lines.forEach { line ->
                if (line.startsWith("v ")) {
                    // Splitting on single spaces turns a run of spaces into empty tokens, and
                    // toFloat throws NumberFormatException on those. Unlike the second pass, this
                    // pass does not trim the line.
                    val parts = line.split(*charArrayOf(' '))
                    if (parts.size >= 4) {
                        val x = parts[1].toFloat()
                        val y = parts[2].toFloat()
                        val z = parts[3].toFloat()
                        bounds[0] = min(bounds[0], x)
                        bounds[1] = max(bounds[1], x)
                        bounds[2] = min(bounds[2], y)
                        bounds[3] = max(bounds[3], y)
                        bounds[4] = min(bounds[4], z)
                        bounds[5] = max(bounds[5], z)
                    }
                }
            }
        }

        val centerX = (bounds[0] + bounds[1]) * 0.5f
        val centerY = (bounds[2] + bounds[3]) * 0.5f
        // With z from -2 to 6, centerZ is 2 and the extent of 8 gives a scale of 1.9/8 = 0.2375.
        // Extents under 1 count as 1, so the scale never exceeds 1.9.
        val centerZ = (bounds[4] + bounds[5]) * 0.5f
        // Uniform scale that fits the model's z extent into 1.9 units.
        val scale = 1.9f / (bounds[5] - bounds[4]).coerceAtLeast(1f)

        // Positions, normals and UVs are kept in file order so face indices can refer back to
        // them. The capacities only preallocate.
        val positions = ArrayList<FloatArray>(17_000)
        val normals = ArrayList<FloatArray>(17_000)
        val uvs = ArrayList<FloatArray>(17_000)
        // One builder per material, so faces are grouped by the latest usemtl wherever they appear
        // in the file.
        val builders = ProductMaterial.entries.associateWith { FloatArrayBuilder() }

        // Faces that come before any usemtl line go to Body.
        var currentMaterial = ProductMaterial.Body

        context.assets.open(modelAsset).bufferedReader().useLines { lines ->
            lines.forEach { rawLine ->
                val line = rawLine.trim()
                when {
                    line.startsWith("v ") -> {
                        val parts = line.split(*charArrayOf(' '))
                        if (parts.size >= 4) {
                            // OBJ z becomes y and OBJ y becomes negated z. For example, a centred
                            // point (1, 2, 3) with scale 1 becomes (1, 3, -2).
                            positions.add(
                                floatArrayOf(
                                    (parts[1].toFloat() - centerX) * scale,
                                    (parts[3].toFloat() - centerZ) * scale,
                                    -(parts[2].toFloat() - centerY) * scale,
                                )
                            )
                        }
                    }

                    line.startsWith("vn ") -> {
                        val parts = line.split(*charArrayOf(' '))
                        if (parts.size >= 4) {
                            // Same axis swap as the positions, but only normalized and never
                            // centred or scaled, since a normal is a direction.
                            normals.add(
                                normalize3(
                                    x = parts[1].toFloat(),
                                    y = parts[3].toFloat(),
                                    z = -parts[2].toFloat(),
                                )
                            )
                        }
                    }

                    line.startsWith("vt ") -> {
                        val parts = line.split(*charArrayOf(' '))
                        if (parts.size >= 3) {
                            uvs.add(
                                floatArrayOf(
                                    parts[1].toFloat(),
                                    1f - parts[2].toFloat(), // V flipped: OBJ V=0 is bottom, OpenGL V=0 is top of texture
                                )
                            )
                        }
                    }

                    line.startsWith("usemtl ") -> {
                        // Applies to every later face until the next usemtl line.
                        currentMaterial = ProductMaterial.fromMtl(
                            line.substringAfter("usemtl ").trim()
                        )
                    }

                    line.startsWith("f ") -> {
                        val parts = line.split(*charArrayOf(' ')).drop(1)
                        // Faces with fewer than three corners are skipped. return@forEach only
                        // moves on to the next line.
                        if (parts.size < 3) return@forEach
                        val refs = parts.map { parseObjRef(it) }
                        val batch = builders.getValue(currentMaterial)
                        // Fan triangulation for polygons.
                        for (i in 1 until refs.lastIndex) {
                            // An n-corner polygon yields n-2 triangles that share corner 0. For
                            // example, a quad 0,1,2,3 gives (0,1,2) and (0,2,3).
                            appendTriangle(
                                builder = batch,
                                refs = arrayOf(refs[0], refs[i], refs[i + 1]),
                                positions = positions,
                                normals = normals,
                                uvs = uvs,
                            )
                        }
                    }
                }
            }
        }

        // Materials that received no faces produce no batch.
        val batches = builders
            .mapNotNull { (material, builder) ->
                if (builder.size <= 0) null else GeometryBatch(material, builder.toArray())
            }
        // Each vertex is 8 floats (position 3, normal 3, UV 2), matching the order appendTriangle
        // writes.
        val totalVertices = batches.sumOf { it.vertices.size / 8 }
        Log.d("DeviceProduct3D", "Loaded $totalVertices vertices in ${batches.size} material batches")
        // Only the x extent is returned, mapped through the same centring and scale as the
        // positions.
        return DeviceProductGeometry(
            batches = batches,
            minX = (bounds[0] - centerX) * scale,
            maxX = (bounds[1] - centerX) * scale,
        )
    }

    private fun appendTriangle(
        builder: FloatArrayBuilder,
        refs: Array<ObjRef>,
        positions: List<FloatArray>,
        normals: List<FloatArray>,
        uvs: List<FloatArray>,
    ) {
        // The face normal is the cross product of edges p0→p1 and p0→p2, so its direction follows
        // the corner order.
        val p0 = positions[objIndex(refs[0].positionIndex, positions.size)]
        val p1 = positions[objIndex(refs[1].positionIndex, positions.size)]
        val p2 = positions[objIndex(refs[2].positionIndex, positions.size)]
        val e1 = subtract3(p1, p0)
        val e2 = subtract3(p2, p0)
        val faceNormal = normalize3(
            x = e1[1] * e2[2] - e1[2] * e2[1],
            y = e1[2] * e2[0] - e1[0] * e2[2],
            z = e1[0] * e2[1] - e1[1] * e2[0],
        )

        refs.forEachIndexed { index, ref ->
            val p = positions[objIndex(ref.positionIndex, positions.size)]
            // A missing or out-of-range normal index falls back to faceNormal, and a missing or
            // out-of-range UV falls back to (0, 0). Position indices are not range-checked, so a
            // bad one throws.
            val n = ref.normalIndex
                ?.let { normals.getOrNull(objIndex(it, normals.size)) }
                ?: faceNormal
            val uv = ref.uvIndex?.let { uvs.getOrNull(objIndex(it, uvs.size)) } ?: ZERO_UV
            builder.add(p[0], p[1], p[2])
            builder.add(n[0], n[1], n[2])
            builder.add(uv[0], uv[1])
        }
    }
}

/**
 * Shared by every vertex without texture coordinates. It is only read.
 */
private val ZERO_UV = floatArrayOf(0f, 0f)

/** Parses one face corner: "v", "v/vt", "v//vn" or "v/vt/vn". */
private fun parseObjRef(token: String): ObjRef {
    // For example, "7//3" splits to "7", "" and "3", giving position 7, no UV and normal 3.
    val parts = token.split('/')
    return ObjRef(
        positionIndex = parts[0].toInt(),
        uvIndex = parts.getOrNull(1)?.takeIf { it.isNotEmpty() }?.toInt(),
        normalIndex = parts.getOrNull(2)?.takeIf { it.isNotEmpty() }?.toInt(),
    )
}

/** OBJ indices count from 1; negative ones count back from the last element read so far. */
private fun objIndex(index: Int, size: Int): Int = if (index < 0) size + index else index - 1

private fun subtract3(a: FloatArray, b: FloatArray) = floatArrayOf(a[0] - b[0], a[1] - b[1], a[2] - b[2])

private fun normalize3(x: Float, y: Float, z: Float): FloatArray {
    // The floor keeps a zero-length vector, such as a degenerate triangle's normal, at (0, 0, 0)
    // instead of NaN.
    val length = sqrt(x * x + y * y + z * z).coerceAtLeast(1e-6f)
    return floatArrayOf(x / length, y / length, z / length)
}
