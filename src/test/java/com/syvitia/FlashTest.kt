/*
 * Drives the FlashController inside SyviTia's model, reached by reflection, against one shadow
 * flash camera. It steps the main looper to check when the torch goes on and off. Every test
 * except the calibration test calls stop first, which clears whatever the controller was running.
 */
package com.syvitia

import android.os.Looper
import com.syvitia.common.FlashController
import com.syvitia.common.Model
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class FlashTest {
    private val cameraManager = addFlashCamera()
    private val model = SyviTia::class.java.getDeclaredField("model").apply { isAccessible = true }.get(SyviTia) as Model
    private val flash = Model::class.java.getDeclaredField("flashController")
        .apply { isAccessible = true }.get(model) as FlashController
    private val events = mutableListOf<String>()
    private val looper = shadowOf(Looper.getMainLooper())

    init {
        model.subscribe(recorder(events))
    }

    @After
    fun tearDown() {
        // The model is shared across tests, so both the delay and the model are reset here.
        SyviTia.percent = 0
        model.release()
    }

    /**
     * Trigger times are written in the model's own date format.
     */
    private fun inMillis(millis: Long) = model.format.format(Date(System.currentTimeMillis() + millis))

    @Test
    fun calibrationMeasuresSixFlashes() {
        var ons = 0
        repeat(400) {
            val wasOn = torchOn(cameraManager)
            // Steps 10 ms at a time for 4 s and counts only changes from off to on, so six
            // separate flashes are seen.
            if (torchAfter(cameraManager, 10) && !wasOn) ons++
        }
        assertEquals(6, ons)
        assertTrue(events.single().matches(Regex("Average delay: \\d+")))
        assertFalse(torchOn(cameraManager))
    }

    @Test
    fun triggersFireEarlierByPercentOfDelayAndPastOnesAreSkipped() {
        flash.stop()
        flash.avgDelays = 400
        SyviTia.percent = 50
        // 400 ms × 50% = 200 ms early, so the +1000 trigger fires near +800. The torch is off at
        // 700 and on by 900, and with its 0.5 value it is off again by 1400.
        flash.activateByTriggers(listOf(inMillis(-1000) to 5f, inMillis(1000) to 0.5f))
        assertEquals(listOf("Start time has passed"), events)
        assertFalse(torchAfter(cameraManager, 700))
        assertTrue(torchAfter(cameraManager, 200))
        assertTrue(events.last().startsWith("Before: "))
        assertFalse(torchAfter(cameraManager, 500))
    }

    @Test
    fun reloadAndStopCancelEarlierFlashes() {
        flash.stop()
        flash.activateByTriggers(listOf(inMillis(300) to 1f))
        // The second list replaces the first: the +300 flash never fires and the +1000 flash does.
        // Then stop turns the torch off at once and drops the +2000 flash.
        flash.activateByTriggers(listOf(inMillis(1000) to 1f, inMillis(2000) to 1f))
        assertFalse(torchAfter(cameraManager, 700))
        assertTrue(torchAfter(cameraManager, 500))
        flash.stop()
        assertFalse(torchOn(cameraManager))
        assertFalse(torchAfter(cameraManager, 2000))
        assertEquals(1, events.count { it.startsWith("Before: ") })
    }

    @Test
    fun onFiresItsPastListAtOnce() {
        flash.stop()
        flash.on()
        looper.idle()
        // on writes fifteen on entries to the log at once, and the matching off entries follow
        // within 2 s.
        assertEquals(15, ShadowLog.getLogsForTag(Model.TAG).count { it.msg.startsWith("_ON: ") })
        assertTrue(torchOn(cameraManager))
        assertFalse(torchAfter(cameraManager, 2000))
        assertEquals(15, ShadowLog.getLogsForTag(Model.TAG).count { it.msg.startsWith("___OFF: ") })
    }
}
