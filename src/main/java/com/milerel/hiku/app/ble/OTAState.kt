/*
 * Sealed set of update stages held in OTAService.state. Phase2Transferring carries progress from
 * 0.0 to 1.0, Failed carries a message, and the other stages are singletons matched with is.
 */
package com.milerel.hiku.app.ble

sealed class OTAState {
    object Idle : OTAState()
    object Calibrating : OTAState()
    object Rebooting : OTAState()
    object Phase1Starting : OTAState()
    object Phase1Connecting : OTAState()
    object Phase2Scanning : OTAState()
    object Phase2Connecting : OTAState()
    object Phase2Negotiating : OTAState()
    data class Phase2Transferring(val progress: Double) : OTAState()
    object Phase2Completing : OTAState()
    object Reconnecting : OTAState()
    object Done : OTAState()
    data class Failed(val message: String) : OTAState()
}
