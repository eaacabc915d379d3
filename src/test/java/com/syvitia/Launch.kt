package com.syvitia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.widget.SeekBar
import android.widget.TextView
import com.syvitia.app.MainActivity
import com.syvitia.app.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.io.File
import java.time.Duration

/** The device's flash: one camera with a flash on the shadow CameraManager. */
fun addFlashCamera(): CameraManager {
    val cameraManager = RuntimeEnvironment.getApplication()
        .getSystemService(Context.CAMERA_SERVICE) as CameraManager
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
    shadowOf(cameraManager).addCamera("0", characteristics)
    return cameraManager
}

/** Whether the flash camera's torch is on; it is off until first set. */
fun torchOn(cameraManager: CameraManager) = runCatching { shadowOf(cameraManager).getTorchMode("0") }.getOrDefault(false)

/** Whether the torch is on after the main looper has run for [millis]. */
fun torchAfter(cameraManager: CameraManager, millis: Long): Boolean {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    return torchOn(cameraManager)
}

/** A callback that adds each event's message to [events], marked when it comes off the main thread. */
fun recorder(events: MutableList<String>) = object : SyviTiaCallback {
    override fun onNewEvent(event: SyviTiaCallback.Event) {
        events += if (Looper.myLooper() == Looper.getMainLooper()) event.message else "off the main thread: ${event.message}"
    }
}

/**
 * The start: runs App and MainActivity, taps as -Dtaps says ("2:searchEventBtn,5:percent=40,9:console"
 * at those seconds; console means a long press), runs the main looper with the real clock for
 * -Dseconds, prints new console lines and torch changes, and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun run() {
        val cameraManager = addFlashCamera()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val console = activity.findViewById<TextView>(R.id.console)
        val taps = System.getProperty("taps", "").split(",").filter { it.isNotBlank() }
            .map { it.substringBefore(":").toDouble() to it.substringAfter(":") }.toMutableList()
        val looper = shadowOf(Looper.getMainLooper())
        val start = System.currentTimeMillis()
        var last = start
        var shown = ""
        var torch = false
        while (last - start < System.getProperty("seconds", "10").toDouble() * 1000) {
            taps.filter { it.first * 1000 <= last - start }.forEach { tap ->
                taps.remove(tap)
                println("> tap ${tap.second}")
                val name = tap.second.substringBefore("=")
                val view = activity.findViewById<android.view.View>(activity.resources.getIdentifier(name, "id", activity.packageName))
                when (view) {
                    is SeekBar -> {
                        view.progress = tap.second.substringAfter("=").toInt()
                        shadowOf(view).onSeekBarChangeListener.onStopTrackingTouch(view)
                    }
                    console -> view.performLongClick()
                    else -> view.performClick()
                }
            }
            Thread.sleep(10)
            val now = System.currentTimeMillis()
            looper.idleFor(Duration.ofMillis(now - last))
            last = now
            val text = console.text.toString()
            if (text != shown) {
                if (text.endsWith(shown)) text.removeSuffix(shown).lines().filter { it.isNotEmpty() }
                    .reversed().forEach { println("console: $it") }
                else println("console: (cleared)")
                shown = text
            }
            if (torchOn(cameraManager) != torch) {
                torch = !torch
                println("torch: " + if (torch) "ON" else "off")
            }
        }
        println("delay text: " + activity.findViewById<TextView>(R.id.currentPercent).text)
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        controller.pause().stop().destroy()
    }
}
