/*
 * Runs Singles on IO threads and delivers their results on the main thread.
 */
package com.syvitia.common

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

interface RxExtensions {
  fun <T> Single<T>.ioAndMain() = this.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
