/*
 * Drives the camera flash from timed triggers posted on a main-looper Handler. Construction starts
 * a calibration that times several flash-on calls and stores their mean in avgDelays.
 * activateByTriggers then fires each trigger earlier by SyviTia.percent of that mean. Trigger
 * strings are parsed with model.format, compared to the wall clock shifted by Model.timeOffset,
 * and converted to uptime deadlines for postAtTime. stop cancels everything queued on the handler,
 * including calibration, and turns the flash off.
 */
package com.syvitia.common

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.syvitia.SyviTia
import com.syvitia.SyviTiaCallback
import com.syvitia.flash.FlashCameraManager
import java.text.ParseException
import java.util.Date

class FlashController(context: Context, private val model: Model) {
    private val handler = Handler(Looper.getMainLooper())
    private val flashCameraManager: FlashCameraManager


    var onDelays = 0L
    var avgDelays = 0L
    var times = 0

    private val step: Long
    private var beginDelay: Long
    private var beginStart: Long

    init {
        FlashCameraManager.getInstance().init(context)
        flashCameraManager = FlashCameraManager.getInstance()
        // The first measurement is posted 1000 ms ahead, so it runs after step, beginDelay and
        // beginStart below are set.
        countDelays(1000, 300)
        step = 20
        beginDelay = 120
        beginStart = 500
    }

    // Measures how long switching the flash on takes, repeating with shrinking delays to get an average
    fun countDelays(start: Long, duration: Long) {
        handler.postDelayed({
            val startOnTime = System.currentTimeMillis() + Model.timeOffset
            flashCameraManager.turnOnFlash()
            (System.currentTimeMillis() + Model.timeOffset).let {
                Log.d("LLLL", "on delay = ${it - startOnTime}")
                // Only switch-on time is summed; off time is just logged.
                onDelays += (it - startOnTime)
            }

            handler.postDelayed({
                val startOffTime = System.currentTimeMillis() + Model.timeOffset
                flashCameraManager.turnOffFlash()
                (System.currentTimeMillis() + Model.timeOffset).let { Log.d("LLLL", "off delay = ${it - startOffTime}") }
            // The post-increment test allows six rounds. Round one uses 1000/300, then 440/100,
            // 380/80, 320/60, 260/40 and 200/20. In the sixth round times becomes 6, so avgDelays
            // = onDelays / 6.
            if (times++ < 5) {
                beginDelay -= step
                beginStart -= 3*step
                countDelays(beginStart, beginDelay)
            } else {
                avgDelays = onDelays/times
                Log.d("LLLL", "END: times = $times, avg. = $avgDelays")
                model.notifyNewEvent(SyviTiaCallback.Event("Average delay: $avgDelays"))
            }

        }, duration)
        }, start)
    }

    /**
     * Caps how many flashes from the current activateByTriggers call report their timing.
     */
    private var reportedFlashes = 0
    // Token of the posted trigger flashes
    private val triggerFlashes = Any()

    @Throws(ParseException::class)
    fun activateByTriggers(triggers: List<Pair<String, Float>>) {
        reportedFlashes = 0
        // A reloaded show replaces the earlier show's flashes, and one of them may be on.
        handler.removeCallbacksAndMessages(triggerFlashes)
        flashCameraManager.turnOffFlash()
        val flashTimes = triggers.map {
            // For example, percent 50 and avgDelays 40 start each flash 20 ms early. Until
            // calibration finishes, avgDelays is 0 and there is no shift.
            val offset = (SyviTia.percent/100f*avgDelays).toLong()
            val startTime = model.format.parse(it.first).time - offset
            val curTimeMillis = System.currentTimeMillis() + Model.timeOffset
            if (startTime > curTimeMillis)
                // The remaining wall-clock wait is added to uptime, as postAtTime expects. The
                // duration is in seconds, so 0.25 becomes 250 ms.
                Pair(SystemClock.uptimeMillis() + (startTime - curTimeMillis), (it.second*1000).toLong())
            else {
                Log.d(Model.TAG, "Start time has passed")
                model.notifyNewEvent(SyviTiaCallback.Event("Start time has passed"))
                // Past triggers become null and are skipped below, so none of them flash.
                null
            }
        }

        flashTimes.forEach {
            it ?: return@forEach
            (it.first).let {time ->
                val duration = it.second

                handler.postAtTime({
                    val beforeDelayed = System.currentTimeMillis() + Model.timeOffset
                    flashCameraManager.turnOnFlash()
                    val afterDelayed = System.currentTimeMillis() + Model.timeOffset
                    // The flash is switched on before this check. The counter lets six flashes
                    // report, for values 0 through 5, and later ones only flash.
                    if (reportedFlashes > 5) return@postAtTime
                    else reportedFlashes++
                    model.notifyNewEvent(SyviTiaCallback.Event("Before: ${model.format.format(Date(beforeDelayed))}, after: ${model.format.format(Date(afterDelayed))}"))
                }, triggerFlashes, time)
                // This shares the triggerFlashes token, so a reload cancels the pending off
                // together with its on.
                handler.postAtTime({
                    flashCameraManager.turnOffFlash()
                }, triggerFlashes, (time + duration))
            }
        }
    }

    fun stop() {
        // The null token clears every pending callback. If this runs during calibration, avgDelays
        // keeps its current value.
        handler.removeCallbacksAndMessages(null)
        flashCameraManager.turnOffFlash()
    }

    fun release() {
        flashCameraManager.release()
    }

    @Throws(ParseException::class)
    fun on() {
        // Durations here are milliseconds, unlike the seconds used by activateByTriggers.
        val triggers =
        arrayOf<Pair<String, Long>>(
            Pair("2019-06-16 11:00:00.000", 1000),
            Pair("2019-06-16 11:00:01.010", 100),
            Pair("2019-06-16 11:00:01.512", 100),
            Pair("2019-06-16 11:00:01.800", 100),
            Pair("2019-06-16 11:00:02.036", 100),
            Pair("2019-06-16 11:00:03.000", 2000),
            Pair("2019-06-16 11:00:06.002", 500),
            Pair("2019-06-16 11:00:07.054", 500),
            Pair("2019-06-16 11:00:08.000", 1000),
            Pair("2019-06-16 11:00:09.310", 200),
            Pair("2019-06-16 11:00:10.030", 200),
            Pair("2019-06-16 11:00:10.350", 200),
            Pair("2019-06-16 11:00:10.900", 300),
            Pair("2019-06-16 11:00:12.010", 400),
            Pair("2019-06-16 11:00:12.800", 500)
        )
        val flashTimes = triggers.map { pair ->
           model.format.parse(pair.first).time.let {
                val curTimeMillis = System.currentTimeMillis() + Model.timeOffset

                (if (it > curTimeMillis) {
                    SystemClock.uptimeMillis() + (it - curTimeMillis)
                } else {
                    Log.d(Model.TAG, "Start time has passed")
                    // Uptime 1 is already past, so the on callback and its off, at 1 plus the
                    // duration, run as soon as the looper reaches them.
                    1L
                }) to pair.second
            }
        }

        flashTimes.forEach {
            (it.first).let {time ->
                val duration = it.second

                // These callbacks have no token, so only stop cancels them.
                handler.postAtTime({
                    flashCameraManager.turnOnFlash()
                    Log.d(Model.TAG, "_ON: ${model.format.format(Date(System.currentTimeMillis() + Model.timeOffset))}")
                }, time)
                handler.postAtTime({
                    flashCameraManager.turnOffFlash()
                    Log.d(Model.TAG, "___OFF: ${model.format.format(Date(System.currentTimeMillis() + Model.timeOffset))}")
                }, (time + duration))
            }
        }

        Log.d(Model.TAG, "Started")
    }
}
