/*
 * Favorites a shared mode on the server. On success its id is removed from pendingFavoriteIDs; on
 * a network error it is added there and saved; other errors are only logged.
 */
package com.milerel.hiku.app

import android.util.Log
import com.milerel.hiku.app.network.ApiError
import com.milerel.hiku.app.network.ApiService

suspend fun favoriteSharedMode(id: Int, state: AppState){
    try {
        ApiService.favoriteMode(id)
        state.pendingFavoriteIDs.remove(id)
        state.save()
    } catch (e: ApiError.NetworkError) {
        state.pendingFavoriteIDs.add(id)
        state.save()
    } catch (e: Exception) {
        Log.e("FavoriteShared", "error: $e")
    }
}
