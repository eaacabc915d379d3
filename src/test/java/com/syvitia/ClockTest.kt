package com.syvitia

import android.os.Looper
import com.syvitia.common.Model
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import kotlin.concurrent.thread

/** Clock sync against an NTP server on this machine (time.google.com points here through src/test/resources/hosts). */
@RunWith(RobolectricTestRunner::class)
class ClockTest {
    private val socket = DatagramSocket(123, InetAddress.getByName("127.0.0.1"))
    private val events = mutableListOf<String>()

    @After
    fun tearDown() {
        // Closing the socket makes receive throw, which ends the answer thread's loop; the offset
        // is reset because it outlives the test.
        socket.close()
        SyviTia.release()
        Model.timeOffset = 0
    }

    private fun ntpTime(shift: Long): Long {
        val seconds = (System.currentTimeMillis() + shift) / 1000.0 + 2208988800L
        // The upper 32 bits are whole seconds since 1900 and the lower 32 bits are the fraction
        // times 2^32; for example, 0.25 s gives 0x40000000.
        return (seconds.toLong() shl 32) or ((seconds % 1) * 4294967296.0).toLong()
    }

    /** Answers every request, 300 ms after it came, with this machine's clock moved by [shift] ms, in server mode or [mode]. */
    private fun answer(shift: Long, mode: Int = 4) = thread {
        val request = DatagramPacket(ByteArray(48), 48)
        while (runCatching { socket.receive(request) }.isSuccess) {
            val received = ntpTime(shift)
            // The 300 ms between the receive and transmit stamps counts as server time, which the
            // offset formula cancels, so the result still lands near shift.
            Thread.sleep(300)
            // Byte 0 holds version 3 with the given mode, byte 1 holds stratum 1, and bytes 24 to
            // 31 echo the request's transmit stamp, which the client checks.
            val answer = ByteBuffer.allocate(48).put(0, (0x18 or mode).toByte()).put(1, 1)
                .put(24, request.data, 40, 8).putLong(32, received).putLong(40, ntpTime(shift)).array()
            socket.send(DatagramPacket(answer, 48, request.socketAddress))
        }
    }

    private fun startModel() {
        SyviTia.init(RuntimeEnvironment.getApplication())
        SyviTia.subscribe(recorder(events))
    }

    @Test
    fun syncSetsTheOffset() {
        answer(10000)
        startModel()
        val end = System.currentTimeMillis() + 5000
        while (events.isEmpty() && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle()
        // The 10000 ms shift plus or minus 200 ms leaves room for an uneven round trip.
        assertTrue("offset ${Model.timeOffset}", Model.timeOffset in 9800..10200)
        assertTrue(events.single().matches(Regex("TRUETIME: .*, offset = ${Model.timeOffset}")))
    }

    @Test
    fun badAnswerLeavesTheOffsetAtZero() {
        answer(10000, mode = 3)
        startModel()
        // This wait is long enough for the 300 ms reply to arrive and be rejected, since mode 3
        // marks a client, not a server.
        Thread.sleep(800)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0L, Model.timeOffset)
        assertEquals(listOf<String>(), events)
    }
}
