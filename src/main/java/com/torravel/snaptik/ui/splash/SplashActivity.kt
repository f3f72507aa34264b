/*
 * Shows the splash layout, starts a country lookup through the app interactor when no country code
 * is stored yet, and after a fixed timer opens the main screen and finishes itself. The lookup
 * writes its result into preference storage on its own schedule, so the main screen may open
 * before it completes. The timer subscription is kept in a field so onDestroy can cancel it. The
 * remaining helpers write device info or a country code from a Firebase callable into the same
 * preference storage.
 */
package com.torravel.snaptik.ui.splash

import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.torravel.snaptik.R
import com.torravel.snaptik.api.helper.PreferenceHelper
import com.torravel.snaptik.extension.result
import com.torravel.snaptik.interactor.AppInteractor
import com.torravel.snaptik.ui.main.MainActivity

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.HashMap
import java.util.concurrent.TimeUnit

class SplashActivity : AppCompatActivity() {

    /**
     * Held so onDestroy can cancel the pending navigation if the activity goes away before the
     * timer fires.
     */
    private var disposableSplash: Disposable? = null

    private var appInteractor: AppInteractor? = null
    val preferenceHelper = PreferenceHelper(this)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Must be assigned before getLocationViaAPI, which reaches the interactor through a safe
        // call and would skip the lookup if it were still null.
        appInteractor = AppInteractor(this)
        getLocationViaAPI()

        // Keep the splash visible for a fixed delay, then open the main screen.
        disposableSplash =
            Observable.timer(3980, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Runs on the main thread about 3980 ms after onCreate, whether or not the
                    // country lookup has finished.
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                    finish()
                }
    }

    override fun onDestroy() {
        // Disposing stops the timer, so a destroyed activity never starts MainActivity or calls
        // finish.
        disposableSplash?.dispose()
        super.onDestroy()
    }

    private fun getLocationViaAPI() {
        // An empty stored code means no earlier lookup has saved one; once a code is saved, later
        // launches skip the network call.
        if (preferenceHelper.countryCode.isEmpty()) {
            appInteractor?.getLocation()?.also { single ->
                single.result {
                    doOnSuccess {
                        // A null code in the response leaves the preference empty, so the lookup
                        // is retried on the next launch.
                        val countryCode: String? = it.countryCode
                        countryCode?.also {
                            preferenceHelper.countryCode = countryCode
                        }
                    }
                    // Errors are ignored; the stored code stays as it was, and an empty one
                    // triggers another attempt on the next launch.
                    doOnError {
                    }
                }
            }
        }
    }

    private fun registerDevice(region: String) {
        // Registration happens only while no device info is stored; a successful call saves the
        // returned info, so later calls return early.
        if (preferenceHelper.deviceInfo == null) {
            appInteractor?.registerDevice(region)?.also { single ->
                single.result {
                    doOnSuccess {
                        preferenceHelper.deviceInfo = it
                    }
                    doOnError {
                    }
                }
            }
        }
    }

    private fun getCountryCode() {
        Log.d("SplashLog", "start")

        getGeoLocation()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d("SplashLog", "success " + task.result?.get("countryCode"))
                    // Only a non-null "countryCode" entry is saved; unlike getLocationViaAPI, this
                    // path overwrites any existing stored code.
                    task.result?.get("countryCode")?.let {
                        preferenceHelper.countryCode = it
                    }

                } else {
                    val e = task.exception
                    // Only Firebase function errors are logged with their code and details; other
                    // failures pass without any output.
                    if (e is FirebaseFunctionsException) {
                        val code = e.code
                        val details = e.details
                        Log.d("SplashLog", "error $code $details")
                    }
                }
            }
    }

    /**
     * Calls the "geolocation" callable with no payload; continueWith casts the response data to a
     * string map, and gives null when the data is not a HashMap.
     */
    private fun getGeoLocation(): Task<HashMap<String, String>> {
        return Firebase.functions
            .getHttpsCallable("geolocation")
            .call(null)
            .continueWith { task ->
                @Suppress("UNCHECKED_CAST") val result =
                    task.result?.data as? HashMap<String, String>
                result
            }
    }
}
