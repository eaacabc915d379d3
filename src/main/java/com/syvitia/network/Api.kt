package com.syvitia.network

import com.syvitia.network.endpoint.EndpointEvent
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class Api {
    // The light show server: the system property syvitia.api.url, else its stand-in on this machine.
    val event: EndpointEvent = Retrofit.Builder()
        .baseUrl(System.getProperty("syvitia.api.url", "http://localhost:8080/"))
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(EndpointEvent::class.java)
}
