package com.syvitia.app

import android.annotation.SuppressLint
import android.app.Application
import com.syvitia.SyviTia

class App : Application() {

    @SuppressLint("CheckResult")
    override fun onCreate() {
        super.onCreate()
        // Runs before any activity is created, so the model exists before the activity calls
        // SyviTia. The application context outlives activities.
        SyviTia.init(applicationContext)
    }
}
