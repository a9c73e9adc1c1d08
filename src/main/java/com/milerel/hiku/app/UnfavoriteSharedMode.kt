/*
 * Unfavorites a shared mode on the server. A network error queues the id in pendingUnfavoriteIDs
 * for a later sync, and any other error is only logged.
 */
package com.milerel.hiku.app

import android.util.Log

import com.milerel.hiku.app.network.ApiError
import com.milerel.hiku.app.network.ApiService

suspend fun unfavoriteSharedMode(id: Int, state: AppState) {
    try {
        ApiService.unfavoriteMode(id)
        state.pendingUnfavoriteIDs.remove(id); state.save()
    } catch (_: ApiError.NetworkError) {
        // 网络错误，标记离线待同步
        state.pendingUnfavoriteIDs.add(id); state.save()
    } catch (e: Exception) { Log.e("UnfavoriteShared", "error: $e") }
}
