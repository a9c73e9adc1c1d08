package com.milerel.hiku.app.network

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.MessageModel

object ApiService {

    data class LoginDeviceItem(
        val id: Int,
        val deviceModel: String,
        val osVersion: String,
        val appVersion: String,
        val deviceName: String,
        val lastLogin: String,
        val loginCount: Int,
    )

    data class LoginDevicesResult(val devices: List<LoginDeviceItem>, val currentId: Int?)

    /**
     * bodyJson and titleJson default to empty maps, so callers may leave them out.
     */
    data class MessageItem(
        val id: Int,
        val title: String,
        val body: String,
        val titleEn: String?,
        val bodyEn: String?,
        val createdAt: String,
        val read: Boolean,
        val type: String?,
        val action: String?,
        val imageUrl: String?,
        val bodyJson: Map<String, String> = emptyMap(),
        val titleJson: Map<String, String> = emptyMap()
    ) {
        /**
         * Recomputed from the current app language on every read, so it follows language changes;
         * a null titleEn is passed on as an empty string.
         */
        val localizedTitle: String get() = MessageModel.localizedText(titleJson, AppState.getInstance().language, title, titleEn ?: "")

        // Feedback messages whose English body holds JSON get no English fallback text
        val localizedBody: String get() = MessageModel.localizedText(bodyJson, AppState.getInstance().language, body,
            if (type == "feedback" && (bodyEn ?: "").trimStart().startsWith("{")) "" else bodyEn ?: "")
    }

    data class SellerUser(
        val id: Int,
        val nickname: String,
        val email: String,
        val avatarUrl: String?
    )

    /**
     * Only nickname and avatarUrl may be null, and avatarUrl may be omitted.
     */
    data class SupporterUser(val id: Int, val nickname: String?, val avatarUrl: String? = null)

    data class WarrantyInfo(val activateAt: String?, val warrantyStart: String?, val warrantyDays: Int)

}
