package com.milerel.hiku.app.network

import android.util.Base64
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ApiService {

// ==================== 反馈 ====================

    /** 上传反馈图片，返回图片 URL */
    suspend fun uploadFeedbackImage(data: ByteArray, ext: String): String {
        // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the JSON string
        // value.
        val base64 = Base64.encodeToString(data, Base64.NO_WRAP)
        val params = mapOf("file_data" to base64, "ext" to ext)
        val result = request("/api/upload", "POST", params) as JSONObject
        val url = result.optJSONObject("data")?.optString("url", "") ?: ""
        // A missing "data" object and a missing or empty "url" are both treated as a failed
        // upload, so callers never receive an empty URL.
        if (url.isEmpty()) throw Exception("Upload failed")
        return url
    }

    @Throws(JSONException::class)
    suspend fun fetchFeedback(): List<FeedbackItem> {
        val result = request("/api/feedback") as JSONObject
        // A missing "data" array gives an empty list, but a non-object element or an element
        // without "id" throws JSONException.
        val arr = result.optJSONArray("data") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            FeedbackItem(
                id = obj.getInt("id"),
                userId = obj.optInt("user_id", 0),
                content = obj.optString("content", ""),
                contact = obj.optString("contact", null),
                category = obj.optString("category", null),
                createdAt = obj.optString("created_at", ""),
                userName = obj.optString("nickname", null),
                avatarUrl = obj.optString("email", null),
                replyCount = if (obj.has("reply_count")) obj.optInt("reply_count") else null,
                lastReply = obj.optString("last_reply", null),
                lastReplyAt = obj.optString("last_reply_at", null),
                lastReplyIsAdmin = if (obj.has("last_reply_is_admin")) obj.optInt("last_reply_is_admin") else null,
                images = obj.optJSONArray("images")?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() } } ?: emptyList()
            )
        }
    }

    @Throws(JSONException::class)
    suspend fun fetchFeedbackDetail(id: Int): FeedbackDetail {
        val result = request("/api/feedback/$id") as JSONObject
        // "data" and "feedback" are required and throw when absent.
        val data = result.getJSONObject("data")
        val fo = data.getJSONObject("feedback")
        // This uses the same field mapping as fetchFeedback, so a change to one should be made in
        // both.
        val feedback = FeedbackItem(
            id = fo.getInt("id"),
            userId = fo.optInt("user_id", 0),
            content = fo.optString("content", ""),
            contact = fo.optString("contact", null),
            category = fo.optString("category", null),
            createdAt = fo.optString("created_at", ""),
            userName = fo.optString("nickname", null),
            avatarUrl = fo.optString("email", null),
            replyCount = if (fo.has("reply_count")) fo.optInt("reply_count") else null,
            lastReply = fo.optString("last_reply", null),
            lastReplyAt = fo.optString("last_reply_at", null),
            lastReplyIsAdmin = if (fo.has("last_reply_is_admin")) fo.optInt("last_reply_is_admin") else null,
            images = fo.optJSONArray("images")?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() } } ?: emptyList()
        )
        // A missing "replies" array yields a detail with no replies instead of an error.
        val arr = data.optJSONArray("replies") ?: JSONArray()
        val replies = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            FeedbackReplyItem(
                id = o.getInt("id"),
                feedbackId = o.optInt("feedback_id", 0),
                userId = o.optInt("user_id", 0),
                content = o.optString("content", ""),
                isAdmin = o.optInt("is_admin", 0),
                createdAt = o.optString("created_at", ""),
                userName = o.optString("nickname", null),
                avatarUrl = o.optString("email", null),
                images = o.optJSONArray("images")?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() } } ?: emptyList()
            )
        }
        return FeedbackDetail(feedback, replies)
    }

    suspend fun replyToFeedback(id: Int, content: String, images: List<String> = emptyList()) {
        val params = mutableMapOf<String, Any>("content" to content)
        // The "images" key is sent only when there is at least one image.
        if (images.isNotEmpty()) params["images"] = images
        request("/api/feedback/$id/reply", "POST", params)
    }

// ==================== 群组管理 ====================

    /** 创建新群组，返回 DeviceGroup(groupId, name) */
    suspend fun createGroup(name: String): DeviceGroup {
        val params = mapOf("name" to name)
        val result = request("/api/group/create", "POST", params) as JSONObject
        val data = result.optJSONObject("data")
        return DeviceGroup(
            groupId = data?.optString("group_id", "") ?: "",
            name = data?.optString("name", name) ?: name
        )
    }

    /** 将设备加入远程群组，返回群组名称 */
    suspend fun joinGroup(groupId: String, serialNumbers: List<String>): String {
        val params = mapOf("serial_numbers" to serialNumbers)
        val result = request("/api/group/$groupId/join", "POST", params) as JSONObject
        val data = result.optJSONObject("data")
        return data?.optString("group_name", "") ?: ""
    }

    /** 获取远程群组内的设备列表，返回序列号数组 */
    suspend fun getGroupDevices(groupId: String): List<String> {
        val result = request("/api/group/$groupId/devices") as JSONObject
        val data = result.optJSONObject("data") ?: return emptyList()
        val arr = data.optJSONArray("devices") ?: return emptyList()
        val list = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            list.add(arr.getString(i))
        }
        return list
    }

    /** 同步群组：更新群组名称和设备 */
    suspend fun syncGroup(groupId: String, name: String, serialNumbers: List<String>) {
        val params = mapOf(
            "name" to name,
            "serial_numbers" to serialNumbers
        )
        request("/api/group/$groupId/sync", "POST", params)
    }

    /** 获取用户所有群组列表，返回 DeviceGroup 数组 */
    suspend fun getGroupList(): List<DeviceGroup> {
        val result = request("/api/group/list") as JSONObject
        val arr = result.optJSONArray("data") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            DeviceGroup(
                groupId = obj.optString("group_id", obj.optString("id", "")),
                name = obj.optString("name", ""),
                devices = obj.optJSONArray("devices")?.let { devs ->
                    (0 until devs.length()).map { devs.getString(it) }
                } ?: emptyList(),
                deviceCount = obj.optInt("device_count", 0)
            )
        }
    }

}
