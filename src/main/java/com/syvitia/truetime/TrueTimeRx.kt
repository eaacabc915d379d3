/*
 * Measures how far the local clock is from an NTP server's clock with one SNTP request and reply
 * over UDP, then returns the local time moved by that offset. initializeRx waits until the Single
 * is subscribed before running the blocking exchange. requestOffset stamps the request, checks the
 * reply and combines four times. writeTimestamp and readTimestamp convert between Unix
 * milliseconds and NTP's 32-bit seconds plus 32-bit fraction.
 */
package com.syvitia.truetime

import io.reactivex.Single
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Date

/**
 * The true time from one SNTP exchange (RFC 4330) with an NTP server.
 */
class TrueTimeRx private constructor() {
    companion object {
        private const val NTP_PORT = 123
        private const val TIMEOUT_MS = 5000

        // Seconds from 1900-01-01, where NTP time starts, to 1970-01-01.
        private const val EPOCH_OFFSET_S = 2208988800L

        fun build() = TrueTimeRx()
    }

    /**
     * Gives the current time corrected by the server's clock offset; fails for an unknown host, a
     * timeout or a bad answer.
     */
    fun initializeRx(ntpHost: String): Single<Date> =
        Single.fromCallable { requestOffset(ntpHost).let { Date(System.currentTimeMillis() + it) } }

    /**
     * Example: originate 1000, server receive 1600, transmit 1600 and destination 1200 give ((600)
     * + (400)) / 2 = 500, so the server is 500 ms ahead; the server's own processing time cancels
     * out. The use block closes the socket even when a step throws.
     */
    private fun requestOffset(ntpHost: String): Long = DatagramSocket().use { socket ->
        socket.soTimeout = TIMEOUT_MS
        val request = ByteArray(48)
        request[0] = 0x1B // no leap warning, version 3, client mode
        val originate = System.currentTimeMillis()
        writeTimestamp(request, 40, originate)
        socket.send(DatagramPacket(request, request.size, InetAddress.getByName(ntpHost), NTP_PORT))

        val answer = DatagramPacket(ByteArray(48), 48)
        socket.receive(answer)
        val destination = System.currentTimeMillis()
        val data = answer.data
        val mode = data[0].toInt() and 7
        val stratum = data[1].toInt() and 0xFF
        // The reply is accepted only if it comes from a server (mode 4) or broadcast (mode 5), has
        // a stratum from 1 to 15, and its originate field echoes the stamp sent at bytes 40 to 47.
        if (answer.length < 48 || (mode != 4 && mode != 5) || stratum !in 1..15 ||
            !data.copyOfRange(24, 32).contentEquals(request.copyOfRange(40, 48))) {
            throw IOException("Bad NTP answer from $ntpHost")
        }
        val receive = readTimestamp(data, 32)
        val transmit = readTimestamp(data, 40)
        ((receive - originate) + (transmit - destination)) / 2
    }

    private fun writeTimestamp(buffer: ByteArray, at: Int, millis: Long) {
        val seconds = millis / 1000 + EPOCH_OFFSET_S
        // For example, 500 ms gives 0x80000000, and readTimestamp turns that back into 500.
        val fraction = (millis % 1000) * 0x100000000L / 1000
        for (i in 0..3) {
            buffer[at + i] = (seconds shr (24 - 8 * i)).toByte()
            buffer[at + 4 + i] = (fraction shr (24 - 8 * i)).toByte()
        }
    }

    private fun readTimestamp(buffer: ByteArray, at: Int): Long {
        var seconds = 0L
        var fraction = 0L
        for (i in 0..3) {
            seconds = (seconds shl 8) or (buffer[at + i].toLong() and 0xFF)
            fraction = (fraction shl 8) or (buffer[at + 4 + i].toLong() and 0xFF)
        }
        return (seconds - EPOCH_OFFSET_S) * 1000 + fraction * 1000 / 0x100000000L
    }
}
