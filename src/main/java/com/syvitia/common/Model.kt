/*
 * Drives the device through one event: it finds an event near the stored location, joins it, pings
 * it, loads a light-show trigger list into FlashController and then polls the event state. Each
 * request runs on an IO thread and delivers its result on the main thread, and that result picks
 * the next step. Retries are Runnables on a main-looper Handler (search after 60 s, ping after 5
 * s, state after 3 s). Each retry removes its pending copy before posting, so at most one of each
 * is queued. Progress goes to every registered SyviTiaCallback as an Event.
 */
package com.syvitia.common

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.syvitia.SyviTiaCallback
import com.syvitia.SyviTiaCallback.Event
import com.syvitia.SyviTiaCallback.SearchEvent
import com.syvitia.network.Api
import com.syvitia.network.endpoint.EndpointEvent
import com.syvitia.network.endpoint.EndpointEvent.JoinResponse
import com.syvitia.network.endpoint.EndpointEvent.LightShowResponse
import com.syvitia.network.endpoint.EndpointEvent.SearchResponse
import com.syvitia.network.endpoint.EndpointEvent.StateResponse
import com.syvitia.truetime.TrueTimeRx

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class Model(context: Context) : RxLifecycleHandler, RxExtensions {

  /**
   * timeOffset lives in the companion, so every Model shares one value and any instance's NTP
   * result overwrites it.
   */
  companion object {
    const val TAG = "LKLK"

    /**
     * Preferences key under which the generated device id is kept between launches.
     */
    private const val KEY_UUID = "858b4913"
    // Difference between the NTP time and the device clock, in milliseconds
    var timeOffset: Long = 0
  }

  /**
   * Subscriptions added with unaryPlus collect here; release clears them all at once.
   */
  override val compositeDisposable: CompositeDisposable = CompositeDisposable()

  private val deviceId: String
  private val sharedPreferences: SharedPreferences = context.getSharedPreferences("com.syvitia.preferences", Context.MODE_PRIVATE)

  /**
   * Used to print the NTP time and to parse the server's startAt strings, so those strings must
   * match this pattern; they are read in the device's default time zone.
   */
  internal val format: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

  private val flashController: FlashController = FlashController(context, this)
  private val api = Api()

  /**
   * A set, so subscribing the same callback twice still delivers each event once.
   */
  private val callbacks = HashSet<SyviTiaCallback>()
  private val handler = Handler(Looper.getMainLooper())

  /**
   * These starting coordinates are used until updateLocation or startSearch supplies values; a
   * null argument keeps the previous value.
   */
  private var lat = 50.45
  private var lon = 30.62

  init {
    // The id is created on the first launch only and read back afterwards, so the server sees the
    // same device id each time.
    var uuid = sharedPreferences.getString(KEY_UUID, null)

    if (uuid == null) {
      uuid = UUID.randomUUID().toString().toUpperCase()
      // apply writes in the background, while the local value is used at once.
      sharedPreferences.edit().putString(KEY_UUID, uuid).apply()
    }

    deviceId = uuid

    Log.d(TAG, "generated uuid = $deviceId")

    // Queried once per Model; on error only the stack trace is printed and timeOffset stays 0, so
    // the raw device clock is used. Example: NTP time 10:00:00.500 against a device clock of
    // 10:00:00.000 gives an offset of +500.
    TrueTimeRx.build()
      .initializeRx("time.google.com")
      .subscribeOn(Schedulers.io())
      .subscribe(Consumer { date: Date ->
        timeOffset = date.time - System.currentTimeMillis()
        // Callbacks touch views, and format and the callback set are used on the main thread, so
        // the rest runs there.
        handler.post {
          val trueDate = format.format(date)
          Log.v("LLLL", "TrueTime was initialized and we have a time: $trueDate")
          notifyNewEvent(Event("TRUETIME: $trueDate, offset = $timeOffset"))
        }

      }, Consumer { throwable: Throwable -> throwable.printStackTrace() })
  }


  fun subscribe(callback: SyviTiaCallback) {
    callbacks.add(callback)
  }

  fun unsubscribe(callback: SyviTiaCallback) {
    callbacks.remove(callback)
  }

  private var triggers: List<Pair<String, Float>> = listOf()
  /**
   * Set by each successful search; the timer tasks read it when they run, so they always use the
   * latest event.
   */
  private var eventId: String? = null
  /**
   * Changes only when a light show returns triggers; ping and state compare it with the server's
   * checksum to decide whether to reload the triggers.
   */
  internal var checksum: String? = null

  private fun activateByTriggers(triggers: List<Pair<String, Float>>) {
    notifyNewEvent(Event("+setup triggers - ${triggers.size}"))
    flashController.activateByTriggers(triggers)
  }

  internal fun pauseFlash() {
    Log.d(TAG, "pause flash")
  }

  /**
   * Requests already in flight are not disposed here, so their handlers can still post new timers;
   * release also clears subscriptions.
   */
  fun stop() {
    flashController.stop()

    handler.removeCallbacks(repeatSearchTask)
    handler.removeCallbacks(repeatPingTask)
    handler.removeCallbacks(repeatStateTask)

    notifyNewEvent(Event("Stopped"))
  }

  fun release() {
    stop()
    flashController.release()
    clearSubscriptions()
  }

  fun updateLocation(lat: Double?, lon: Double?) {
    lat?.let {this.lat = it}
    lon?.let {this.lon = it}
  }

  fun startSearch(lat: Double?, lon: Double?) {
    lat?.let {this.lat = it}
    lon?.let {this.lon = it}

    // Removing the pending search keeps a manual call and the timer from both running.
    handler.removeCallbacks(repeatSearchTask)

    notifyNewEvent(Event("Searching..."))

    api.event
      .search(deviceId, "atlas", this.lat, this.lon)
      .ioAndMain()
      .subscribe(Consumer { response: SearchResponse ->
        Log.d(TAG, "+Search: $response")

        // Only an explicit error of true counts as failure; null or false goes on.
        if (response.error == true) {
          notifyNewEvent(Event("+No events found"))
          repeatSearch()

          return@Consumer
        }

        eventId = response.eventId
        notifyNewEvent(SearchEvent(response.title, response.description, response.startAt))

        // Joins only when there is an event id and joiningOpened is exactly true; null counts as
        // not opened.
        eventId?.takeIf { response.joiningOpened == true }?.let {
          join(it)
        } ?: run {
          notifyNewEvent(Event("Event isn't opened"))
          repeatSearch()
        }

      }, Consumer { throwable: Throwable ->
        Log.d(TAG, "-Search: $throwable")
        notifyNewEvent(Event("-No events found"))
        repeatSearch()
      })
      .unaryPlus()
  }

  private fun join(eventId: String) {
    api.event
      .join(deviceId,  eventId, lat, lon, Build.VERSION.RELEASE, Build.MODEL)
      .ioAndMain()
      .subscribe(Consumer { response: JoinResponse ->
        Log.d(TAG, "+Join: $response")

        if (response.success == true) {
          notifyNewEvent(Event("+Joined"))
          ping(eventId)
        } else {
          notifyNewEvent(Event("Failed to join"))
          repeatSearch()
        }
      }, Consumer { throwable: Throwable ->
        Log.d(TAG, "-Join: $throwable")
        notifyNewEvent(Event("-Join failed"))
      })
      .unaryPlus()
  }

  private fun ping(eventId: String) {
    api.event.ping(deviceId,  eventId, lat, lon)
      .ioAndMain()
      .subscribe(Consumer { response: EndpointEvent.PingResponse ->
        Log.d(TAG, "+Ping: $response")

        when {
          // Trigger list ready and different from the loaded one, so fetch it; lightShow then
          // schedules the next ping itself.
          response.lightshowReady == true && checksum != response.checksum -> {
            Log.d(TAG, "+Ping: light show is ready")
            notifyNewEvent(Event("+Ping: load light show"))
            lightShow(eventId)
          }
          // Also true when both checksums are null. If neither branch matches, this response
          // schedules no further ping.
          checksum == response.checksum -> {
            notifyNewEvent(Event("+Ping: OK"))
            // Example: device clock 12:00:00.000 with offset +2000 gives 12:00:02.000; with
            // startAt 12:00:01.500 that is past the start, so state polling starts.
            if (System.currentTimeMillis() + timeOffset >= format.parse(response.startAt).time) {
              Log.d(TAG, "+LightShow it's time")
              repeatState()
            } else {
              Log.d(TAG, "+LightShow it's not time yet")
            }
            repeatPing()
          }
        }
      }, Consumer { throwable: Throwable ->
        Log.d(TAG, "-Ping: $throwable")
        notifyNewEvent(Event("-Ping: ${throwable.message}"))
      })
      .unaryPlus()
  }

  private val repeatPingTask = object : Runnable {
    override fun run() {
      eventId?.let { ping(it) } ?: kotlin.run { Log.d(TAG, "repeatPingTask eventId is null") }
    }
  }

  /**
   * Triggers and checksum change only on success with a non-empty list; otherwise the old ones
   * stay and the loop keeps running.
   */
  internal fun lightShow(eventId: String) {
    api.event.lightShow(eventId, deviceId)
      .ioAndMain()
      .subscribe(Consumer { response: LightShowResponse ->
        notifyNewEvent(Event("+LightShow: triggers = ${response.triggers?.size}"))
        Log.d(TAG, "+LightShow: $response")

        if (response.success == true && !response.triggers.isNullOrEmpty()){
          checksum = response.checksum
          response.triggers?.let {
            // Each trigger becomes a (start, duration) pair for FlashController.
            this.triggers = it.map { Pair(it.start, it.duration) }

            activateByTriggers(this.triggers)
          }
        }

        // After the start time, the state check starts as well; pings continue every 5 seconds
        // either way.
        if (System.currentTimeMillis() + timeOffset >= format.parse(response.startAt).time) {
          Log.d(TAG, "+LightShow it's time")
          repeatState()
        } else {
          Log.d(TAG, "+LightShow it's not time yet")
        }
        repeatPing()
      }, Consumer { throwable: Throwable ->
        Log.d(TAG, "-LightShow: $throwable")
        notifyNewEvent(Event("-LightShow: ${throwable.message}"))
      })
      .unaryPlus()
  }

  /**
   * The three checks are independent, so one response can pause, finish and reload in turn; only
   * the paused branch schedules state again.
   */
  private fun state() {
    eventId?.let { eventId ->
      api.event.state(eventId, deviceId)
        .ioAndMain()
        .subscribe(Consumer { response: StateResponse ->
          if (response.isPaused == true) {
            Log.d(TAG, "+State: paused")
            pauseFlash()
            repeatState()
          }

          if (response.isFinished == true) {
            Log.d(TAG, "+State: finished")
            // stop cancels every timer first, so the search posted next is the only one left
            // pending.
            stop()
            repeatSearch()
          }

          // This still runs after a finished response, and lightShow can then post a new ping.
          if (response.checksum != checksum) {
            Log.d(TAG, "+State: checksum !=")
            lightShow(eventId)
          }
        }, Consumer {
          Log.d(TAG, "-State")
        })
        .unaryPlus()
    }
  }

  private val repeatStateTask = object : Runnable {
    override fun run() = state()
  }

  /**
   * Each call moves the next check to 3 s after now, so with pings every 5 s the state is checked
   * 3 s after each successful ping.
   */
  internal fun repeatState() {
    notifyNewEvent(Event("state will be repeated in 3 sec"))
    Log.d(TAG, "state will be repeated in 3 sec")
    handler.removeCallbacks(repeatStateTask)
    handler.postDelayed(repeatStateTask, 3000L)
  }

  private fun repeatPing() {
    Log.d(TAG, "ping will be repeated in 5 sec")
    handler.removeCallbacks(repeatPingTask)
    handler.postDelayed(repeatPingTask, 5000L)
  }

  private val repeatSearchTask = object : Runnable {
    override fun run() = startSearch(lat, lon)
  }

  internal fun repeatSearch() {
    notifyNewEvent(Event("search will be repeated in 1 min"))
    Log.d(TAG, "search will be repeated in 1 min")
    handler.removeCallbacks(repeatSearchTask)
    handler.postDelayed(repeatSearchTask, 60000L)
  }

  /**
   * Callbacks run in set order on the calling thread, which is the main thread on every path here.
   */
  internal fun notifyNewEvent(event: Event) = callbacks.forEach { it.onNewEvent(event) }

  /**
   * Sends a start request with fixed arguments and only reports success or failure.
   */
  fun startTest() {

    notifyNewEvent(Event("Star event"))

    api.event.start("1", "1")
      .ioAndMain()
      .subscribe(
        Consumer { notifyNewEvent(Event("+Started")) },
        Consumer { notifyNewEvent(Event("-Not started")) }
      ).unaryPlus()
  }
}
