package com.milerel.hiku.app

// Orders devices that have a BLE UUID before those that don't
class DeviceBleUuidComparator : Comparator<DeviceModel> {
    override fun compare(a: DeviceModel, b: DeviceModel): Int {
        val aHasUuid = if (a.bleUuid.isNotBlank()) 0 else 1
        val bHasUuid = if (b.bleUuid.isNotBlank()) 0 else 1
        // Devices both with, or both without, a UUID compare equal.
        return aHasUuid.compareTo(bHasUuid)
    }
}
