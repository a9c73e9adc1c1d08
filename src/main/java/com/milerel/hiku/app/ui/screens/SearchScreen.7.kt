/*
 * Shows BLE search results as full-height cards in a vertical pager and sends each tap to the
 * device or bootloader callback, depending on the item's variant. The caller owns the list, the
 * scanning flag and the connecting address. The code here only derives each card's busy and
 * enabled state from them. The pager state is shared by three parts: its page-count lambda reads
 * items, the effect below clamps its current page when the list shrinks, and the dot indicator
 * reads its current page to pick the highlighted dot.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.ble.ScannedDevice
import com.milerel.hiku.app.ui.theme.primary

// Search results shown as a vertical pager of large cards, with a scanning status
// row above and animated page dots on the right when more than one result exists.
@Composable
internal fun CardSearchContent(
    items: List<SearchResultItem>,
    isScanning: Boolean,
    connectingAddr: String?,
    isDark: Boolean,
    connectionInProgress: Boolean,
    onDeviceClick: (com.milerel.hiku.app.ble.ScannedDevice) -> Unit,
    onBootloaderClick: (ScannedDevice) -> Unit,
) {
    // The page count is passed as a lambda, so the pager reads the latest items.size rather than a
    // count captured once.
    val pagerState = rememberPagerState(pageCount = { items.size })
    
    // The height animates between 27dp and 0dp, and the box below clips to it, so the status row
    // slides in and out. The no-bounce spring keeps the height from overshooting past either end.
    val statusHeight by animateDpAsState(
        targetValue = if (isScanning) 27.dp else 0.dp,
        animationSpec = spring(
            stiffness = Spring.StiffnessMediumLow,
            dampingRatio = Spring.DampingRatioNoBouncy,
        ),
        label = "searchStatusHeight",
    )

    // The effect is keyed on the size, so it reruns only when the count changes. For example, if
    // the pager is on page 4 of 5 and the list drops to 3 items, 4 >= 3 holds and it scrolls to
    // page 2. A growing list never moves the page, and an empty list is skipped because lastIndex
    // would be -1.
    LaunchedEffect(items.size) {
        // Only keep the current page within range; no jump to newly found items
        if (items.isNotEmpty() && pagerState.currentPage >= items.size) {
            pagerState.scrollToPage(items.lastIndex)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 16.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(statusHeight)
                .clipToBounds(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // When scanning stops, the status row is removed at once while the box height is still
            // animating down, so the collapse shows only empty space shrinking.
            if (isScanning) {
                SearchScanningStatus(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 10.dp)
                        .testTag("searching_more_devices"),
                )
            }
        }

        // Pager container — weight fills the remaining space
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(bottom = 16.dp)
                .clipToBounds(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Keys come from each item's key, so pager state follows the item rather than its
            // index when results change. Swiping is turned off while only one result exists.
            VerticalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(0.dp),
                pageSize = PageSize.Fill,
                pageSpacing = 12.dp,
                userScrollEnabled = items.size > 1,
                key = { items[it].key }
            ) { page ->
                val item = items[page]
                // Plain devices are matched against connectingAddr by bleUuid, and bootloader
                // items by their underlying device address, so at most the matching card or cards
                // show as busy.
                val isConnectingItem = when (item) {
                    is SearchResultItem.Device -> connectingAddr == item.value.bleUuid
                    is SearchResultItem.Bootloader -> connectingAddr == item.value.device.address
                }
                
                // Disable every card while any connection is in progress
                val isButtonEnabled = !connectionInProgress
                
                // Each variant passes its own value to its own callback, so this one lambda can
                // serve either kind of card.
                val onItemClick = {
                    when (item) {
                        is SearchResultItem.Device -> onDeviceClick(item.value)
                        is SearchResultItem.Bootloader -> onBootloaderClick(item.value)
                    }
                }

                // During a connection every card is disabled, but only the matched card gets
                // isBusy. This is how that card is marked apart from the others.
                LargeDeviceCard(
                    item = item,
                    isBusy = isConnectingItem,
                    isEnabled = isButtonEnabled,
                    isDark = isDark,
                    onClick = onItemClick,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp),
                )
            }
            
            // Page Indicator — animated dots, only show when multiple devices found
            if (items.size > 1) {
                // The dots are placed after the pager in the same Box, so they draw on top of the
                // cards at the right edge.
                Column(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 27.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // There is one dot per item, and a dot counts as selected when its index
                    // equals the pager's currentPage.
                    for (iteration in items.indices) {
                        val isSelected = pagerState.currentPage == iteration
                        // The selected dot grows from 5dp to 8dp with a bouncy spring, and each
                        // dot keeps its own animation state across recompositions.
                        val size by animateDpAsState(
                            targetValue = if (isSelected) 8.dp else 5.dp,
                            animationSpec = spring(
                                dampingRatio = Spring.DampingRatioMediumBouncy,
                                stiffness = Spring.StiffnessMedium
                            ),
                            label = "pageDotSize"
                        )
                        // The selected dot uses the primary colour, and the others use onSurface
                        // at 25% alpha, so they stay faint on both light and dark themes.
                        val color by animateColorAsState(
                            targetValue = if (isSelected) primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f),
                            label = "pageDotColor"
                        )
                        Box(
                            modifier = Modifier
                                .size(size)
                                .clip(CircleShape)
                                .background(color)
                        )
                    }
                }
            }
        }
    }
}
