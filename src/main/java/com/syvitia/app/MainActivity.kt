/*
 * Test screen that drives SyviTia from buttons and shows each reported event in a scrolling text
 * console, newest line first. The callback is subscribed only between onResume and onPause, so
 * events arriving while the screen is paused are not shown. onDestroy releases the shared model.
 * The seek bar stores its value in SyviTia.percent only when a touch ends.
 */
package com.syvitia.app

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.method.ScrollingMovementMethod
import android.view.WindowManager
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import com.syvitia.SyviTia
import com.syvitia.SyviTiaCallback
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    companion object {
        private const val CODE_WRITE_SETTINGS_PERMISSION: Int = 123
    }

    /**
     * Time prefix for each console line, to the millisecond, for example "14:03:07.250: ".
     */
    private val format: SimpleDateFormat = SimpleDateFormat("HH:mm:ss.SSS: ", Locale.getDefault())

    private val callback = object : SyviTiaCallback {
        override fun onNewEvent(event: SyviTiaCallback.Event) {
            printToConsole(event.message)
        }
    }

    @SuppressLint("StringFormatInvalid")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // searchEventBtn
        findViewById<Button>(R.id.searchEventBtn).setOnClickListener {
            // Searches with a fixed latitude and longitude, not the device location.
            SyviTia.startSearch(50.4500000, 30.6200000)
        }

        // stopTest
        findViewById<Button>(R.id.stopTest).setOnClickListener {
            SyviTia.stop()
        }

        // console
        findViewById<TextView>(R.id.console).movementMethod = ScrollingMovementMethod()
        // A long press clears the console; returning true consumes the press so no normal click
        // follows.
        findViewById<TextView>(R.id.console).setOnLongClickListener {
            findViewById<TextView>(R.id.console).text = null
            true
        }

        // start
        findViewById<Button>(R.id.start).setOnClickListener {
            SyviTia.startTest()
        }

        // percent
        findViewById<SeekBar>(R.id.percent).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            @SuppressLint("StringFormatInvalid")
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // seekBar is nullable: a null bar would show "null" in the label but store 0 as
                // the percent.
                findViewById<TextView>(R.id.currentPercent).text =
                    getString(R.string.delay, seekBar?.progress.toString())
                SyviTia.percent = seekBar?.progress ?: 0
            }
        })

        // Shows the bar's starting value before any drag has set SyviTia.percent.
        findViewById<TextView>(R.id.currentPercent).text =
            getString(R.string.delay, findViewById<SeekBar>(R.id.percent).progress.toString())

        printToConsole(getString(R.string.msg1))
        printToConsole("------------------------")
    }

    override fun onResume() {
        super.onResume()
        SyviTia.subscribe(callback)
    }

    override fun onPause() {
        super.onPause()
        SyviTia.unsubscribe(callback)
    }

    override fun onDestroy() {
        super.onDestroy()
        SyviTia.release()
    }

    /**
     * Prepends each line so the newest sits on top, rewriting the whole text every time. Does
     * nothing once the activity is finishing.
     */
    private fun printToConsole(text: String) {
        if (!isFinishing) {
            val oldText = findViewById<TextView>(R.id.console).text.toString()
            findViewById<TextView>(R.id.console).text = format.format(Date()) + text + "\n" + oldText
        }
    }
}
