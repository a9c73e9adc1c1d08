/*
 * Lists the product variants with their model and texture assets. The only variant is offered only
 * when DeviceProductIdentity.isX01 accepts the serial or fallback identifier.
 */
package com.milerel.hiku.app.ui.components

enum class DeviceProductVariant(
    val id: String,
    val localizationKey: String,
    internal val modelAsset: String,
    internal val carbonTextureAsset: String,
) {
    X01_SEATPOST(
        id = "x01_seatpost",
        localizationKey = "seatpost_mount",
        modelAsset = "models/DeviceProduct.obj",
        carbonTextureAsset = "models/DeviceCarbonFiber.png",
    );

    companion object {
        fun compatibleVariants(serialNumber: String?, fallbackIdentifier: String? = null): List<DeviceProductVariant> =
            if (DeviceProductIdentity.isX01(serialNumber, fallbackIdentifier)) listOf(X01_SEATPOST) else emptyList()

        fun resolved(storedValue: String?, serialNumber: String?, fallbackIdentifier: String? = null): DeviceProductVariant? {
            val compatible = compatibleVariants(serialNumber, fallbackIdentifier)
            // Prefers the stored id when it is compatible, falls back to the first compatible
            // variant, and returns null when none is compatible.
            return compatible.firstOrNull { it.id == storedValue } ?: compatible.firstOrNull()
        }
    }
}
