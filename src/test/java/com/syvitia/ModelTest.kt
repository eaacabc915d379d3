/*
 * Exercises SyviTia's search, join, ping, light show and state steps against a MockWebServer,
 * whose replies come from the responses map keyed by the last path segment. For each test the
 * model is rebuilt for this server. The test fills responses with show or by hand, calls the
 * facade, and waits for event messages with await. Stepping the main looper lets posted results
 * arrive, and torch checks use the shadow camera.
 */
package com.syvitia

import android.os.Looper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** The search, join, ping, light show and state loop against a MockWebServer as the event server. */
@RunWith(RobolectricTestRunner::class)
class ModelTest {
    private val server = MockWebServer()
    private val responses = HashMap<String, String>()
    private val events = mutableListOf<String>()
    private val cameraManager = addFlashCamera()
    private val looper = shadowOf(Looper.getMainLooper())

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                responses[request.path!!.substringBefore("?").substringAfterLast("/")]
                    ?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(500)
        }
        server.start()
        // The app's model is made again, now pointed at this server; its calibration ends first.
        SyviTia.release()
        // Api reads this property when it is built, so the property must be set before init
        // creates the new model.
        System.setProperty("syvitia.api.url", server.url("/").toString())
        SyviTia.init(RuntimeEnvironment.getApplication())
        SyviTia.subscribe(recorder(events))
        looper.idleFor(Duration.ofSeconds(4))
        // Drops whatever arrived during those 4 s, so each test sees only its own events.
        events.clear()
    }

    @After
    fun tearDown() {
        SyviTia.release()
        server.shutdown()
    }

    /**
     * For example, at(3000) is three seconds from now, in the layout the replies use.
     */
    private fun at(millis: Long) =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date(System.currentTimeMillis() + millis))

    /**
     * All four replies share the same start time and checksum, and each trigger time gets a 1.5 s
     * duration at level 1.
     */
    private fun show(startIn: Long, checksum: String, vararg triggers: Long) {
        responses["search"] = """{"eventId": "7", "title": "Show", "joiningOpened": true, "startAt": "${at(startIn)}"}"""
        responses["join"] = """{"success": true}"""
        responses["ping"] = """{"lightshowReady": true, "checksum": "$checksum", "startAt": "${at(startIn)}"}"""
        responses["lightShow"] = """{"success": true, "checksum": "$checksum", "startAt": "${at(startIn)}", "triggers": [""" +
            triggers.joinToString { """{"start": "${at(it)}", "duration": 1.5, "level": 1}""" } + "]}"
    }

    /** Runs the main looper until [message] has come [times] times. */
    private fun await(message: String, times: Int = 1) {
        // The limit is in real time. The 5 ms sleep lets network replies reach the looper, and the
        // assert fails listing the events seen so far.
        val end = System.currentTimeMillis() + 5000
        while (events.count { it == message } < times) {
            assertTrue("no '$message' in $events", System.currentTimeMillis() < end)
            looper.idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun searchJoinsPingsLoadsTheShowAndFlashes() {
        show(3000, "c1", 3000)
        SyviTia.startSearch(50.0, 30.0)
        await("+setup triggers - 1")
        assertEquals(listOf("Searching...", "Found event", "+Joined", "+Ping: load light show",
            "+LightShow: triggers = 1", "+setup triggers - 1"), events)
        // The first request is the search and the second is the join.
        val join = (1..2).map { server.takeRequest().path!! }.last()
        assertTrue(join, join.startsWith("/event/join?deviceId=") && "&lat=50.0&lon=30.0&deviceOS=" in join)
        // With the trigger at +3000 and no delay set, the torch is off at 2000, on by 3500, and
        // off again by 5000 once its 1.5 s has run.
        assertFalse(torchAfter(cameraManager, 2000))
        assertTrue(torchAfter(cameraManager, 1500))
        assertTrue(events.last().startsWith("Before: "))
        assertFalse(torchAfter(cameraManager, 1500))
        await("+Ping: OK")
        // Another ping follows within 5 s of looper time.
        looper.idleFor(Duration.ofSeconds(5))
        await("+Ping: OK", 2)
    }

    @Test
    fun startButtonStartsTheShow() {
        responses["lightshow_start"] = "{}"
        SyviTia.startTest()
        await("+Started")
        assertEquals("/event/lightshow_start?eventId=1&deviceId=1", server.takeRequest().path)
        server.shutdown()
        SyviTia.startTest()
        await("-Not started")
        assertEquals(listOf("Star event", "+Started", "Star event", "-Not started"), events)
    }

    @Test
    fun facadeSubscribesUpdatesLocationAndReleases() {
        val other = mutableListOf<String>()
        val otherCallback = recorder(other)
        SyviTia.subscribe(otherCallback)
        SyviTia.unsubscribe(otherCallback)
        // A null latitude keeps the one already held, so the search sends lat 50.45 with the new
        // lon 10.5.
        SyviTia.updateLocation(null, 10.5)
        responses["search"] = """{"error": true}"""
        SyviTia.startSearch(null, null)
        assertTrue(server.takeRequest().path!!.endsWith("&lat=50.45&lon=10.5"))
        // Release comes right after the search, so only "Stopped" follows. The other callback got
        // nothing after unsubscribing, and two minutes of looper time bring no retry, as the
        // single request shows.
        SyviTia.release()
        Thread.sleep(300)
        looper.idleFor(Duration.ofMinutes(2))
        assertEquals(listOf("Searching...", "Stopped"), events)
        assertEquals(listOf<String>(), other)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun searchBranchesRetryOrStop() {
        responses["search"] = """{"error": true}"""
        SyviTia.startSearch(null, null)
        await("search will be repeated in 1 min")
        assertEquals(listOf("Searching...", "+No events found", "search will be repeated in 1 min"), events)
        // A minute of looper time runs the scheduled retry, which fails the same way.
        looper.idleFor(Duration.ofSeconds(60))
        await("search will be repeated in 1 min", 2)

        responses["search"] = """{"eventId": "7", "joiningOpened": false}"""
        SyviTia.startSearch(null, null)
        await("Event isn't opened")

        show(60000, "c1")
        // Each following call meets a different failure: a join refused in its body, then a join
        // answered with 500, then no server at all.
        responses["join"] = """{"success": false, "error": true}"""
        SyviTia.startSearch(null, null)
        await("Failed to join")

        responses.remove("join")
        SyviTia.startSearch(null, null)
        await("-Join failed")

        server.shutdown()
        SyviTia.startSearch(null, null)
        await("-No events found")
        assertEquals(5, events.count { it == "search will be repeated in 1 min" })
    }

    @Test
    fun stateCheckPausesReloadsAndFinishes() {
        // The start and the trigger are already a second past, so the trigger is skipped, and a
        // paused state keeps being polled every 3 s.
        show(-1000, "c1", -1000)
        responses["state"] = """{"isPaused": true, "checksum": "c1"}"""
        SyviTia.startSearch(null, null)
        await("state will be repeated in 3 sec")
        assertTrue("Start time has passed" in events)
        looper.idleFor(Duration.ofSeconds(5))
        await("state will be repeated in 3 sec", 2)
        await("+Ping: OK")

        // A new checksum in the state reply makes the model load the show again, this time with
        // two triggers.
        show(-1000, "c2", 1000, 2000)
        responses["state"] = """{"checksum": "c2"}"""
        looper.idleFor(Duration.ofSeconds(3))
        await("+LightShow: triggers = 2")
        await("state will be repeated in 3 sec", 3)

        // A finished show stops the flashes, so neither loaded trigger lights the torch, and the
        // search starts again.
        responses["state"] = """{"isFinished": true, "checksum": "c2"}"""
        looper.idleFor(Duration.ofSeconds(3))
        await("search will be repeated in 1 min")
        assertEquals(listOf("Stopped", "search will be repeated in 1 min"), events.takeLast(2))
        assertFalse(torchAfter(cameraManager, 2000))
    }
}
