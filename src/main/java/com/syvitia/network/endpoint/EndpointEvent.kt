/*
 * Declares a Retrofit service for an event API. Each method sends a GET with its arguments as
 * query parameters and returns an RxJava Single that emits the parsed body once or signals an
 * error. The nested data classes are the JSON shapes that Gson fills from those bodies, mapped
 * through @SerializedName. In the five response classes every field is nullable, so a key absent
 * from the JSON is left null. Most responses carry error and errorMsg, and several also carry a
 * checksum.
 */
package com.syvitia.network.endpoint

import com.google.gson.annotations.SerializedName
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface EndpointEvent {

    @GET("/event/lightShow")
    fun lightShow(
        @Query("eventId") eventId: String,
        @Query("deviceId") deviceId: String
    ): Single<LightShowResponse>

    /**
     * Unlike the other calls, this wraps the result in Response<Any>, so callers can read the HTTP
     * status and headers. With Retrofit's RxJava adapter, a non-2xx status arrives as a Response
     * rather than as an error in the Single.
     */
    @GET("/event/lightshow_start")
    fun start(
        @Query("eventId") eventId: String,
        @Query("deviceId") deviceId: String
    ): Single<Response<Any>>

    /**
     * lat and lon are nullable because Retrofit leaves out a query parameter whose value is null,
     * so the request can be sent without a location.
     */
    @GET("/event/search")
    fun search(
        @Query("deviceId") deviceId: String,
        @Query("eventCode") eventCode: String,
        @Query("lat") lat: Double?,
        @Query("lon") lon: Double?
    ): Single<SearchResponse>

    /**
     * deviceOS and deviceModel follow the same rule: passing null drops that parameter from the
     * URL.
     */
    @GET("/event/join")
    fun join(
        @Query("deviceId") deviceId: String,
        @Query("eventId") eventId: String,
        @Query("lat") lat: Double?,
        @Query("lon") lon: Double?,
        @Query("deviceOS") deviceOS: String?,
        @Query("deviceModel") deviceModel: String?
    ): Single<JoinResponse>

    @GET("/event/ping")
    fun ping(
        @Query("deviceId") deviceId: String,
        @Query("eventId") eventId: String,
        @Query("lat") lat: Double?,
        @Query("lon") lon: Double?
    ): Single<PingResponse>

    @GET("/event/state")
    fun state(
        @Query("eventId") eventId: String,
        @Query("deviceId") deviceId: String
    ): Single<StateResponse>

    /**
     * These fields are declared non-null, unlike the response fields. start is kept as raw text,
     * and duration and level as Float.
     */
    data class Trigger(
        @SerializedName("start") val start: String,
        @SerializedName("duration") val duration: Float,
        @SerializedName("level") val level: Float
    )

    /**
     * triggers is null, not empty, when the body has no triggers key, so callers must handle both
     * cases.
     */
    data class LightShowResponse(
        @SerializedName("success") val success: Boolean?,
        @SerializedName("startAt") val startAt: String?,
        @SerializedName("triggers") val triggers: List<Trigger>?,
        @SerializedName("checksum") val checksum: String?,
        @SerializedName("error") val error: Boolean?,
        @SerializedName("errorMsg") val errorMsg: String?
    )

    data class PingResponse(
        @SerializedName("status") val status: Boolean?,
        @SerializedName("startAt") val startAt: String?,
        @SerializedName("isCountdown") val isCountdown: Boolean?,
        @SerializedName("lightshowReady") val lightshowReady: Boolean?,
        @SerializedName("checksum") val checksum: String?,
        @SerializedName("error") val error: Boolean?,
        @SerializedName("errorMsg") val errorMsg: String?
    )

    data class JoinResponse(
        @SerializedName("success") val success: Boolean?,
        @SerializedName("successMsg") val successMsg: String?,
        @SerializedName("error") val error: Boolean?,
        @SerializedName("errorMsg") val errorMsg: String?
    )

    data class SearchResponse(
        @SerializedName("eventId") val eventId: String?,
        @SerializedName("title") val title: String?,
        @SerializedName("description") val description: String?,
        @SerializedName("status") val status: Boolean?,
        @SerializedName("startAt") val startAt: String?,
        @SerializedName("isCountdown") val isCountdown: Boolean?,
        @SerializedName("joiningOpened") val joiningOpened: Boolean?,
        @SerializedName("error") val error: Boolean?,
        @SerializedName("errorMsg") val errorMsg: String?
    )

    data class StateResponse(
        @SerializedName("isPaused") val isPaused: Boolean?,
        @SerializedName("pausedAt") val pausedAt: String?,
        @SerializedName("isCountdown") val isCountdown: Boolean?,
        @SerializedName("checksum") val checksum: String?,
        @SerializedName("isFinished") val isFinished: Boolean?,
        @SerializedName("error") val error: Boolean?,
        @SerializedName("errorMsg") val errorMsg: String?
    )
}
