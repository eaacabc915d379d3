/*
 * Collects subscriptions in one CompositeDisposable through unary plus, so clearSubscriptions
 * disposes them all together.
 */
package com.syvitia.common

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

interface RxLifecycleHandler {
  val compositeDisposable: CompositeDisposable

  fun clearSubscriptions() {
    compositeDisposable.clear()
  }

  operator fun Disposable.unaryPlus() = this.also {
    compositeDisposable.add(this)
  }
}
