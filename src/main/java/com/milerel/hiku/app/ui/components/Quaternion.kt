/*
 * Holds a rotation as a quaternion, with x, y and z as the vector part and w as the scalar part.
 * Rotations are built with fromAxisAngle, combined with times and blended with slerp. toMatrix
 * turns the result into a 16-float matrix for drawing. Most results pass through normalized, which
 * keeps the length at one and turns a near-zero quaternion into Identity instead of NaN values.
 */
package com.milerel.hiku.app.ui.components

import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

internal data class Quaternion(
    val x: Float,
    val y: Float,
    val z: Float,
    val w: Float
) {
    /**
     * Hamilton product: for a * b, rotating a vector applies b first and then a.
     */
    operator fun times(other: Quaternion): Quaternion = Quaternion(
        x = w * other.x + x * other.w + y * other.z - z * other.y,
        y = w * other.y - x * other.z + y * other.w + z * other.x,
        z = w * other.z + x * other.y - y * other.x + z * other.w,
        w = w * other.w - x * other.x - y * other.y - z * other.z
    )

    fun normalized(): Quaternion {
        val length = sqrt((x * x) + (y * y) + (z * z) + (w * w))
        // A length below the threshold has no direction, so dividing by it would give NaN or
        // infinity; returning Identity means no rotation, e.g. (0,0,0,0) becomes (0,0,0,1).
        if (length <= 1e-6f) return Identity
        return Quaternion(x / length, y / length, z / length, w / length)
    }

    fun toMatrix(): FloatArray {
        val q = normalized()
        val xx = q.x * q.x
        val yy = q.y * q.y
        val zz = q.z * q.z
        val xy = q.x * q.y
        val xz = q.x * q.z
        val yz = q.y * q.z
        val wx = q.w * q.x
        val wy = q.w * q.y
        val wz = q.w * q.z
        // The array is written column by column, so the first four values are the first column of
        // the rotation. The last row and column hold no translation.
        return floatArrayOf(
            1f - 2f * (yy + zz), 2f * (xy + wz), 2f * (xz - wy), 0f,
            2f * (xy - wz), 1f - 2f * (xx + zz), 2f * (yz + wx), 0f,
            2f * (xz + wy), 2f * (yz - wx), 1f - 2f * (xx + yy), 0f,
            0f, 0f, 0f, 1f
        )
    }

    companion object {
        val Identity = Quaternion(0f, 0f, 0f, 1f)

        fun fromAxisAngle(axisX: Float, axisY: Float, axisZ: Float, angle: Float): Quaternion {
            // Dividing sin(half) by the axis length below normalises the axis in the same step.
            // The lower limit avoids division by zero; a zero axis then gives (0,0,0,cos(half)),
            // which normalizes to a pure-w quaternion, that is, no rotation.
            val axisLength = sqrt((axisX * axisX) + (axisY * axisY) + (axisZ * axisZ)).coerceAtLeast(1e-6f)
            val half = angle * 0.5f
            // The angle is in radians. For example, axis (0,2,0) with angle π gives sinHalf 0.5, y
            // 1 and w cos(π/2)≈0, which is a half turn about Y.
            val sinHalf = sin(half) / axisLength
            return Quaternion(
                x = axisX * sinHalf,
                y = axisY * sinHalf,
                z = axisZ * sinHalf,
                w = cos(half)
            ).normalized()
        }

        fun slerp(from: Quaternion, to: Quaternion, progress: Float): Quaternion {
            var target = to
            var dot = (from.x * target.x) + (from.y * target.y) + (from.z * target.z) + (from.w * target.w)
            // q and -q stand for the same rotation, so flipping the target when the dot product is
            // negative makes the blend take the shorter arc.
            if (dot < 0f) {
                target = Quaternion(-target.x, -target.y, -target.z, -target.w)
                dot = -dot
            }
            // When the inputs are nearly equal, sinTheta0 is close to zero and the division below
            // would blow up. A normalised straight-line blend is used instead.
            if (dot > 0.9995f) {
                return Quaternion(
                    x = from.x + ((target.x - from.x) * progress),
                    y = from.y + ((target.y - from.y) * progress),
                    z = from.z + ((target.z - from.z) * progress),
                    w = from.w + ((target.w - from.w) * progress)
                ).normalized()
            }
            // The clamp keeps rounding error from pushing acos outside its domain.
            val theta0 = acos(dot.coerceIn(-1f, 1f))
            val sinTheta0 = sin(theta0)
            val theta = theta0 * progress
            val sinTheta = sin(theta)
            // This equals sin(theta0 - theta) / sin(theta0) rewritten, since dot is cos(theta0).
            // With dot 0 and progress 0.5, theta0 is π/2, and scale0 and scale1 are both about
            // 0.707. Progress 0 returns from and 1 returns target.
            val scale0 = cos(theta) - (dot * sinTheta / sinTheta0)
            val scale1 = sinTheta / sinTheta0
            return Quaternion(
                x = (from.x * scale0) + (target.x * scale1),
                y = (from.y * scale0) + (target.y * scale1),
                z = (from.z * scale0) + (target.z * scale1),
                w = (from.w * scale0) + (target.w * scale1)
            ).normalized()
        }
    }
}
