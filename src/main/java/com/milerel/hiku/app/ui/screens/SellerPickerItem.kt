/*
 * Renders one seller row in a lazy list. The row is marked selected only when currentId is
 * non-null and equals the seller's id, and a tap passes that seller to onPick.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.milerel.hiku.app.network.ApiService.SellerUser

@Composable
internal fun LazyItemScope.SellerPickerItem(
    items: List<SellerUser>,
    index: Int,
    currentId: Int?,
    onPick: (SellerUser) -> Unit
) {
    val u = items[index]
    val selected = currentId != null && u.id == currentId
    SellerRow(u, selected) { onPick(u) }
}
