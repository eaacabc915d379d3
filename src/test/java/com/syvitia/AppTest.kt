/*
 * Drives MainActivity under Robolectric, with a freshly set-up activity for each test. It checks
 * the console text, the saved device id, the delay seek bar, and clearing the console by long
 * press.
 */
package com.syvitia

import android.content.Context
import android.os.Looper
import android.widget.SeekBar
import android.widget.TextView
import com.syvitia.app.MainActivity
import com.syvitia.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val console = activity.findViewById<TextView>(R.id.console)

    @Test
    fun startOpensTheScreenAndKeepsTheDeviceId() {
        val lines = console.text.lines().map { it.substringAfter(": ") }
        // Only each line's text after its first ": " is compared, and the dashed line must sit
        // directly above "Test console".
        assertEquals(lines.indexOf("Test console") - 1, lines.indexOf("------------------------"))
        val preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.syvitia.preferences", Context.MODE_PRIVATE)
        val id = preferences.getString("858b4913", null)!!
        SyviTia.init(RuntimeEnvironment.getApplication())
        // Running init again must keep the id saved when the activity started, not replace it; the
        // !! fails the test when no id was saved.
        assertEquals(id, preferences.getString("858b4913", null))
    }

    @Test
    fun seekBarReleaseSetsTheDelay() {
        val seekBar = activity.findViewById<SeekBar>(R.id.percent)
        seekBar.progress = 40
        // Moving the bar alone leaves the delay at 0; only releasing the bar applies the value.
        assertEquals(0, SyviTia.percent)
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        assertEquals("Delay: 40%", activity.findViewById<TextView>(R.id.currentPercent).text.toString())
        assertEquals(40, SyviTia.percent)
        // SyviTia is shared across tests, so the delay is put back to 0.
        SyviTia.percent = 0
    }

    @Test
    fun consoleShowsNewestFirstAndLongPressClears() {
        activity.findViewById<TextView>(R.id.stopTest).performClick()
        // The console update is posted to the main looper, so it appears only after idling. The
        // newest line comes first, prefixed with the time down to milliseconds.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(console.text.lines()[0].matches(Regex("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}: Stopped")))
        console.performLongClick()
        assertEquals("", console.text.toString())
    }
}
