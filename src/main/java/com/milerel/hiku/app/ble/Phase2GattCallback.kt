/*
 * Handles the GATT events for the second OTA phase, when the device is running its bootloader,
 * reading and changing state shared on OTAService. A connection leads to service discovery, which
 * finds the command, response and data characteristics and then requests a 512-byte MTU. The MTU
 * callback, or a timed fallback, subscribes the response notification, and a successful descriptor
 * write schedules START. Command write callbacks release the next queued command, data write
 * callbacks record timing, and notifications go to handlePhase2Response. A disconnect is sorted by
 * state into recovery, success, failure or up to three rescans.
 */
package com.milerel.hiku.app.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.util.Log
import com.milerel.hiku.app.t
import kotlin.ranges.coerceAtLeast

// OTAService 的 Phase2 (bootloader) GATT 回调
internal val phase2Callback: BluetoothGattCallback = with(OTAService) { object : BluetoothGattCallback() {

    /**
     * Every branch reads state and isActive, so the same connection event means different things
     * in different phases.
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        Log.d("OTA2", "phase2 onConnectionStateChange status=$status newState=$newState addr=${gatt.device.address}")
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                // Storing gatt before discovery lets the 8s check compare identity and lets later
                // retries close this link.
                phase2Gatt = gatt
                // Clearing connectTimeout stops the pending connect timeout from failing a link
                // that is already up.
                connectTimeout?.let { mainHandler.removeCallbacks(it) }
                connectTimeout = null

                Log.d("OTA2", "phase2 connected → discoverServices")
                runCatching { gatt.discoverServices() }
                // 防 onServicesDiscovered 丢失: 8s 后检查一次, 没发现就重试一次 discoverServices
                mainHandler.postDelayed({
                    // The identity check skips the retry if a newer connection replaced this one
                    // during the 8s wait.
                    if (state is OTAState.Phase2Connecting && !phase2ServicesDiscovered && phase2Gatt === gatt) {
                        Log.w("OTA2", "phase2 onServicesDiscovered not fired within 8s, retrying discoverServices")
                        runCatching { gatt.discoverServices() }
                    }
                }, 8000L)
            }

            BluetoothProfile.STATE_DISCONNECTED -> {
                // Recovery is checked first so a reconnect that was asked for on purpose is not
                // treated as a failure.
                if (isActive && phase2RecoveryPending) {
                    completePhase2Recovery(gatt)
                    return
                }
                if (isActive && state is OTAState.Phase2Completing) {
                    // fw 在 EXIT 后 reboot, disconnect 是预期行为
                    finishSuccess()
                    return
                }
                // The watchdogs and the pump are cancelled and in-flight bookkeeping is cleared,
                // so no delayed task acts on the dropped link after the session fails.
                if (isActive && (state is OTAState.Phase2Negotiating || state is OTAState.Phase2Transferring)) {
                    mainHandler.removeCallbacks(stallWatchdog)
                    mainHandler.removeCallbacks(dataPump)
                    mainHandler.removeCallbacks(partitionConfirmWatchdog)
                    pendingSendOffset = null
                    dataWriteInFlight = 0
                    dataWriteInFlightOffset = null
                    Log.e("OTA2", "unexpected phase2 disconnect status=$status state=$state; transfer not confirmed")
                    state = OTAState.Failed(t("transport_disconnected"))
                    return
                }
                // Any other state except Phase2Connecting ends here, and only an active session is
                // marked Failed.
                if (!isActive || state !is OTAState.Phase2Connecting) {
                    if (isActive) state = OTAState.Failed(t("transport_disconnected"))
                    return
                }
                // Retries run while the counter is below 3; once it reaches 3, the next disconnect
                // goes to the else branch.
                if (phase2ConnectAttempts < 3) {
                    phase2ConnectAttempts += 1
                    Log.w("OTA2", "phase2 connect failed status=$status, retry $phase2ConnectAttempts/3 in 2s")
                    connectTimeout?.let { mainHandler.removeCallbacks(it) }
                    runCatching {
                        phase2Gatt?.disconnect()
                        phase2Gatt?.close()
                        phase2Gatt = null
                    }
                    // This is cleared again outside runCatching so the reference is dropped even
                    // if disconnect or close throws.
                    phase2Gatt = null
                    state = OTAState.Phase2Scanning
                    // The scan is stopped before the 2s delay so that startScan does not start a
                    // second scan with the same callback.
                    bluetoothLeScanner?.stopScan(scanCallback)
                    mainHandler.postDelayed({
                        // The state check makes the restart do nothing if the session was
                        // cancelled or moved on during the delay.
                        if (isActive && state is OTAState.Phase2Scanning) {
                            bluetoothLeScanner?.startScan(null,
                                android.bluetooth.le.ScanSettings.Builder().setScanMode(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                                scanCallback)
                            retryScanTimeout()
                        }
                    }, 2000L)
                } else {
                    runCatching {
                        phase2Gatt?.disconnect()
                        phase2Gatt?.close()
                        phase2Gatt = null
                    }
                    phase2Gatt = null
                    state = OTAState.Failed(t("bootloader_connect_timeout"))
                }
            }
        }
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The ATT header takes 3 bytes, so an MTU of 247 gives a 244-byte payload and
            // blockSize of 244 * burstSize; any MTU below 23 still gives 20.
            val usableMtu = Math.max(mtu - 3, 20)
            OTAService.mtu = usableMtu
            blockSize = Math.max(OTAService.mtu, 20) * burstSize
            Log.d("OTA2", "phase2 onMtuChanged attMtu=$mtu payload=$usableMtu blockSize=$blockSize")
        } else {
            Log.w("OTA2", "phase2 onMtuChanged status=$status keep payload=${OTAService.mtu}")
        }
        // Only the first callback after the request moves on to subscription, even when its status
        // failed and the old payload is kept; later callbacks only update the sizes.
        if (phase2MtuRequested && !phase2MtuDone) {
            phase2MtuDone = true
            if (isActive && state is OTAState.Phase2Negotiating && !phase2StartSent) {
                subscribeRspNotify()
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        val services = gatt.services
        Log.d("OTA2", "phase2 onServicesDiscovered status=$status services=${services?.size ?: -1} addr=${gatt.device.address}")
        // A failed discovery status fails the session with no retry.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            state = OTAState.Failed(t("bootloader_service_discovery_failed"))
            return
        }
        phase2Gatt = gatt
        phase2ServicesDiscovered = true

        // Services other than OTA_SVC_UUID are skipped; if a UUID appears more than once, the last
        // match is kept.
        for (otaSvc in gatt.services) {
            if (otaSvc.uuid != OTA_SVC_UUID) continue
            otaSvc.characteristics.forEach { ch ->
                when (ch.uuid) {
                    OTA_CMD_UUID -> bootloaderCmdChar = ch
                    // setCharacteristicNotification only turns on local delivery; the descriptor
                    // write that tells the peripheral is left to subscribeRspNotify after MTU
                    // negotiation.
                    OTA_RESP_UUID -> { bootloaderRspChar = ch; /* CCCD 延后, 在 requestMtu callback/超时后写 */ gatt.setCharacteristicNotification(ch, true) }
                    OTA_DATA_UUID -> bootloaderDataChar = ch
                }
            }
        }

        // The data characteristic is not needed to enter negotiation.
        if (bootloaderCmdChar != null && bootloaderRspChar != null) {
            state = OTAState.Phase2Negotiating
            // mtu is held at 20 or more and blockSize is recomputed, so the fallback path without
            // an MTU callback still has usable sizes.
            mtu = mtu.coerceAtLeast(20)
            blockSize = Math.max(mtu, 20) * burstSize
            phase2MtuDone = false
            phase2MtuRequested = true
            // A false result or an exception is only logged; the timers below treat both like a
            // missing callback.
            val requestMtuResult = runCatching { gatt.requestMtu(512) }.onFailure {
                Log.w("OTA2", "requestMtu(512) exception ${it.javaClass.simpleName}")
            }.getOrDefault(false)
            Log.d("OTA2", "requestMtu(512) returned=$requestMtuResult")
            // 必须等 requestMtu 回调协商完成才发 START_OTA; 2s 无回调重试一次, 再 2s 仍无回调则回退 mtu=20 兜底。
            mainHandler.postDelayed({
                // Timeline: request at 0s, retry at 2s and fallback at 4s, each step skipped once
                // phase2MtuDone or phase2StartSent is set.
                if (isActive && state is OTAState.Phase2Negotiating && !phase2StartSent && !phase2MtuDone) {
                    Log.w("OTA", "Phase2 MTU negotiation timeout (2s), retry once")
                    val retryResult = runCatching { gatt.requestMtu(512) }.getOrDefault(false)
                    Log.d("OTA2", "requestMtu retry returned=$retryResult")
                    mainHandler.postDelayed({
                        if (isActive && state is OTAState.Phase2Negotiating && !phase2StartSent && !phase2MtuDone) {
                            Log.w("OTA", "Phase2 MTU still no callback, fallback mtu=20")
                            phase2MtuDone = true
                            subscribeRspNotify()
                        }
                    }, 2000L)
                }
            }, 2000L)
        } else {
            state = OTAState.Failed(t("bootloader_characteristics_not_found"))
        }
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        Log.d("OTA2", "onDescriptorWrite: uuid=${descriptor.uuid} char=${descriptor.characteristic?.uuid} status=$status")
        if (descriptor.characteristic?.uuid == OTA_RESP_UUID && status == BluetoothGatt.GATT_SUCCESS) {
            phase2NotifySubscribed = true
            // START is scheduled only while negotiating with phase2StartSent still false.
            if (state is OTAState.Phase2Negotiating && !phase2StartSent) {
                mainHandler.postDelayed({ sendPhase2Start() }, 100)
            }
        } else if ((descriptor.characteristic?.uuid ?: null) == OTA_RESP_UUID && status != BluetoothGatt.GATT_SUCCESS) {
            requestPhase2ReconnectBeforeStart("CCCD write failed status=$status")
        }
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
        Log.d("OTA2", "onCharacteristicWrite: char=${ch.uuid} status=$status")
        // Data writes return early, so they never release the command queue or drain pending
        // sends.
        if (ch.uuid == bootloaderDataChar?.uuid) {
            lastDataWriteAt = System.currentTimeMillis()
            // Outside Phase2Transferring, a failed data write only updates lastDataWriteAt.
            if (status != BluetoothGatt.GATT_SUCCESS && isActive && state is OTAState.Phase2Transferring) {
                // 数据段写失败: 不继续推进传输, 立即请求重连
                Log.e("OTA2", "FFF4 callback failed: status=$status; hold single-bank OTA state")
                requestPhase2ReconnectBeforeStart("data write callback failed status=$status")
            }
            return
        }
        if (ch.uuid == bootloaderCmdChar?.uuid) {
            // activeCmdCode and cmdWritePending are cleared first so the queued command written
            // below can claim them.
            val finishedCmd = activeCmdCode
            activeCmdCode = null
            cmdWritePending = false
            val next = pendingCmdWrite
            pendingCmdWrite = null
            // The single buffered command is forwarded only after a successful write and while the
            // session is still live.
            if (next != null && status == BluetoothGatt.GATT_SUCCESS && isActive &&
                state !is OTAState.Rebooting && state !is OTAState.Reconnecting &&
                state !is OTAState.Done && state !is OTAState.Failed
            ) {
                writeWithResponse(gatt, ch, next)
            }
            if (status != BluetoothGatt.GATT_SUCCESS && isActive) {
                // The command code is masked to an unsigned byte; if the failed command was START,
                // phase2StartSent is reset so START can be sent again after reconnecting.
                if (finishedCmd == (OTA_CMD_START_OTA.toInt() and 0xFF)) phase2StartSent = false
                requestPhase2ReconnectBeforeStart("command write callback failed status=$status")
                return
            }
        }
        // 命令写完成后, 检查是否有 pending 的 send 在等 BUSY 清除
        drainPendingSend()
    }

    // 处理 notification 数据 (onCharacteristicChanged)
    override fun onCharacteristicChanged(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) {
        // Only notifications from the response characteristic are handled.
        if (ch.uuid != OTA_RESP_UUID) return
        Log.d("OTA2", "onCharacteristicChanged(notify): ${value.joinToString(" ") { "%02x".format(it) }}")
        handlePhase2Response(value)
    }

    // API <= 32 compatibility
    override fun onCharacteristicChanged(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic) {
        // The value is read from the characteristic itself; if the getter throws or returns null,
        // the notification is dropped.
        val v = (try { ch.value } catch (e: Exception) { null }) ?: return
        if (ch.uuid != OTA_RESP_UUID) return
        Log.d("OTA2", "onCharacteristicChanged(legacy): ${v.joinToString(" ") { "%02x".format(it) }}")
        handlePhase2Response(v)
    }
} }
