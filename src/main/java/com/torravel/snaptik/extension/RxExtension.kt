/*
 * Rx glue: result builds an ApiCallListener from a DSL block, runs the Single on the IO scheduler
 * and delivers callbacks on the main thread, returning the observer so it can be disposed.
 */
package com.torravel.snaptik.extension

import com.torravel.snaptik.api.ApiCallListener
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

fun <T> Single<T>.result(
    init: ApiCallListener<T>.() -> Unit
): DisposableSingleObserver<T> {
    val listener = ApiCallListener<T>()
    listener.init ()
    return subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()).subscribeWith(listener)
}

/**
 * Lets the observer returned by result be tracked and disposed together with others in the
 * composite.
 */
fun addToCompositeDisposable(disposable: Disposable, compositeDisposable: CompositeDisposable) {
    compositeDisposable.add(disposable)
}
