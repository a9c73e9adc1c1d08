package com.milerel.hiku.app.network

class ApiService {

    /**
     * deviceCount is separate from devices, so the two can disagree.
     */
    data class DeviceGroup(
        val id: String,
        val name: String,
        val devices: List<String> = emptyList(),
        val deviceCount: Int = 0
    )

    /**
     * lastLat, lastLng and lastCity are mutable and take part in equals and hashCode, so changing
     * them alters an instance already stored in a hash set or map.
     */
    data class DeviceLocation(
        val deviceId: String,
        val serialNumber: String?,
        var lastLat: Double?,
        var lastLng: Double?,
        var lastCity: String?,
        val lastLocationAt: String?
    )

    data class DeviceParamsItem(
        val deviceId: String,
        val params: String
    )

    data class FeedbackDetail(
        val feedback: FeedbackItem,
        val replies: List<FeedbackReplyItem>
    )

    data class FeedbackItem(
        val id: Int,
        val userId: Int,
        val content: String,
        val contact: String?,
        val category: String?,
        val createdAt: String,
        val nickname: String?,
        val email: String?,
        val replyCount: Int?,
        val lastReply: String?,
        val lastReplyAt: String?,
        val lastReplyIsAdmin: Int?,
        val images: List<String> = emptyList()
    )
}
