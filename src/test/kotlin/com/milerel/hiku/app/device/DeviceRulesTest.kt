/*
 * Checks the device-page helpers: the bytes dynamicModeCommandPackets builds, how
 * persistentDynamicDirection and the all-loop helpers pick a direction, which colours an effect's
 * slots use, and how DeviceAllParams survives JSON and per-user storage. Only the last test
 * touches Android storage, through the Robolectric application.
 */
package com.milerel.hiku.app.device

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The effect data, colour slots, direction rules and command packets the device pages send. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DeviceRulesTest {
    private val red = Triple(255, 0, 0)

    @Test fun commandPacketsPutTheColourPacketFirstAndCapItAtSeven() {
        // With a single colour and no palette the result is one 8-byte packet: the first four
        // arguments, the colour's three values, then the fifth argument.
        val single = dynamicModeCommandPackets(0x0A, 20, 90, 5, 1, Triple(1, 2, 3))
        assertEquals(1, single.size)
        assertArrayEquals(byteArrayOf(0x0A, 20, 90, 5, 1, 2, 3, 1), single[0])

        val palette = (1..9).map { Triple(it, it, it) }
        // Nine palette colours are capped at seven: 0xF5, the count 7, then seven three-byte
        // colours make 2 + 21 = 23 bytes, and the last byte is the third value of colour (7, 7,
        // 7).
        val (colors, params) = dynamicModeCommandPackets(0x0F, 10, 100, 3, 0, red, palette)
        assertEquals(23, colors.size)
        assertEquals(0xF5.toByte(), colors[0])
        assertEquals(7, colors[1].toInt())
        assertEquals(7, colors[22].toInt())
        assertEquals(0x0F, params[0].toInt())
        // An empty palette still sends one red colour.
        assertArrayEquals(byteArrayOf(0xF5.toByte(), 1, -1, 0, 0), dynamicModeCommandPackets(1, 1, 1, 1, 0, red, emptyList())[0])
    }

    @Test fun directionsFallBackAndRefuse0x03() {
        // Supported direction 1 is kept, and 3 is refused in favour of the fallback 0. With 7
        // unsupported and the fallback 3 refused, the result is 1.
        assertEquals(1, persistentDynamicDirection(0x10, listOf(0, 1, 3), 1, 0))
        assertEquals(0, persistentDynamicDirection(0x10, listOf(0, 1, 3), 3, 0))
        assertEquals(1, persistentDynamicDirection(0x10, listOf(3, 1), 7, 3))
        // Core modes accept a moving direction whose low bits are supported.
        assertEquals(12, persistentDynamicDirection(0x13, listOf(4), 12, 0))
        // For mode 0x10 the same 12 is not accepted, so the fallback 0 comes back.
        assertEquals(0, persistentDynamicDirection(0x10, listOf(0, 4), 12, 0))
        // Auto loop (0xEF) takes its own set, else 255.
        assertEquals(9, persistentDynamicDirection(0xEF, emptyList(), 9, 0))
        assertEquals(255, persistentDynamicDirection(0xEF, listOf(6), 6, 0))
    }

    @Test fun allLoopTapsToggleButtonsAndKeepClockwise() {
        // Tapping 2 on 0xFF gives 0x02, and tapping 1 on that gives 0x09, where both 1 and 2 read
        // as selected. Tapping 1 again returns to 0x02, tapping 3 on 0x03 gives 0xFF, and at 0xFF
        // button 0 reads as unselected.
        assertEquals(0x02, allLoopDirectionAfterTap(0xFF, 2))
        assertEquals(0x09, allLoopDirectionAfterTap(0x02, 1))
        assertTrue(allLoopDirectionSelected(0x09, 1) && allLoopDirectionSelected(0x09, 2))
        assertEquals(0x02, allLoopDirectionAfterTap(0x09, 1))
        assertEquals(0xFF, allLoopDirectionAfterTap(0x03, 3))
        assertFalse(allLoopDirectionSelected(0xFF, 0))
    }

    @Test fun slotColoursFollowPresetsSavedColoursAndDisabledOnes() {
        val fantasy = dynamicEffects.first { it.id == 15 }
        val seven = ColorPreset.defaults[0].colors
        // Effect 15 takes entries 0, 1, 3, 5 and 6 of the first default preset's seven colours.
        assertEquals(listOf(0, 1, 3, 5, 6).map { seven[it] }, fantasy.paletteColors(seven))
        val dual = dynamicEffects.first { it.id == 80 }
        // For effect 80, slot 2 returns the effect's own third preset even though saved colours
        // are given for that slot.
        assertEquals(dual.presets!![2], dual.colorsForSlot(2, listOf(emptyList(), emptyList(), listOf(red))))

        val single = dynamicEffects.first { it.id == 10 }
        val params = DeviceAllParams()
        params.presetColors[1] = mutableListOf(Triple(9, 9, 9))
        assertEquals(listOf(Triple(9, 9, 9)), single.activeSlotColors(1, params))
        // Slot 0 ignores saved colours; disabling every colour gives the whole palette back.
        assertEquals(listOf(seven[0]), single.activeSlotColors(0, params))
        // The disabled-colour key joins the effect id and the slot as "10_1". Disabling index 0 of
        // a one-colour saved list disables all of it, so the saved colour still comes back.
        params.presetDisabledBySlot["10_1"] = mutableListOf(0)
        assertEquals(listOf(Triple(9, 9, 9)), single.activeSlotColors(1, params))
        assertEquals(setOf(DisabledControl.SPEED, DisabledControl.LENGTH, DisabledControl.DIRECTION), dynamicEffects.first { it.id == 1 }.disabled)
    }

    @Test fun paramsRoundTripAndStayPerUser() {
        val p = DeviceAllParams(ledCount = 72, lastDynamicId = 31, firmwareVersion = "1.2.0")
        p.dynamicModes[31] = ModeParams(speed = 4.0, colorHexes = mutableListOf(0x123456))
        p.effectPresetColors["201"] = mutableListOf(mutableListOf(), mutableListOf(Triple(1, 2, 3)))
        val back = DeviceAllParams.fromJson(p.toJson())
        assertEquals(listOf(Triple(1, 2, 3)), back.effectPresetColors["201"]!![1])
        assertEquals(72, back.ledCount)
        assertEquals(mutableListOf(0x123456), back.dynamicModes[31]!!.colorHexes)
        // brakeModes comes back with one entry per brakeEffects even though p never set any.
        assertEquals(brakeEffects.size, back.brakeModes.size)

        val ctx = RuntimeEnvironment.getApplication()
        // initDeviceParams selects the user whose storage is used; clearing under user 8 leaves
        // user 7's saved params in place.
        initDeviceParams(ctx, 7)
        saveDeviceParams("dev-a", p)
        assertEquals("1.2.0", loadDeviceFirmwareVersion("dev-a"))
        initDeviceParams(ctx, 8)
        clearAllDeviceParams()
        assertFalse(hasLocalDeviceParams())
        initDeviceParams(ctx, 7)
        assertEquals(72, loadDeviceParams("dev-a").ledCount)
    }
}
