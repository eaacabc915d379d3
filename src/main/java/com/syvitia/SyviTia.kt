/*
 * Process-wide entry point that forwards each call to the single Model built in init, so init must
 * run first. Before that, any forwarding call throws because the lateinit field is unset.
 */
package com.syvitia

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.syvitia.common.Model

object SyviTia {
    private lateinit var model: Model

    @SuppressLint("CheckResult")
    fun init(context: Context) {
        Log.d(Model.TAG, "init")
        model = Model(context)
    }

    fun release() = model.release()

    fun subscribe(callback: SyviTiaCallback) = model.subscribe(callback)

    fun unsubscribe(callback: SyviTiaCallback) = model.unsubscribe(callback)

    fun startSearch(lat: Double?, lon: Double?) = model.startSearch(lat, lon)

    fun updateLocation(lat: Double?, lon: Double?) = model.updateLocation(lat, lon)

    fun stop() = model.stop()

    fun startTest() = model.startTest()

    /**
     * Written by the activity's seek bar and kept here directly, not passed through the model.
     */
    var percent = 0
}
