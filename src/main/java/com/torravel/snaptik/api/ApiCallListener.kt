/*
 * Turns an RxJava single-result observer into three optional callbacks, set through the do
 * methods. A callback still unset when the result arrives is skipped, and every failure is printed
 * and then reduced to an error code.
 */
package com.torravel.snaptik.api

import io.reactivex.observers.DisposableSingleObserver
import java.net.UnknownHostException

/**
 * doHideLoading runs first when the request ends, then doOnSuccess or doOnError with an ErrorCode.
 */
class ApiCallListener<T> : DisposableSingleObserver<T>() {
    private var onSuccess: ((T) -> Unit)? = null
    private var onError: ((Int) -> Unit)? = null
    private var onHideLoading: (() -> Unit)? = null

    fun doOnSuccess(onSuccess: (T) -> Unit) {
        this.onSuccess = onSuccess
    }

    fun doOnError(onError: (Int) -> Unit) {
        this.onError = onError
    }

    fun doHideLoading(onHideLoading: () -> Unit) {
        this.onHideLoading = onHideLoading
    }

    override fun onSuccess(t: T & Any) {
        onHideLoading?.invoke()
        onSuccess?.invoke(t)
    }

    override fun onError(e: Throwable) {
        e.printStackTrace()
        onHideLoading?.invoke()
        // Only UnknownHostException maps to UNKNOWN_HOST; every other throwable gives OTHER.
        onError?.invoke(if (e is UnknownHostException) ErrorCode.UNKNOWN_HOST else ErrorCode.OTHER)
    }
}
