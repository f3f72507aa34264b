/*
 * Sets up process-wide state at start: it stores the application context in the companion, where
 * BusHelper and BillingHelper read it, initializes Firebase, and counts started activities to
 * raise wasInBackground. The companion also builds, on first use, the single ApiEndPoint, a
 * Retrofit service that parses JSON with Gson and returns RxJava 2 types. Its OkHttp interceptor
 * can redirect every request to another host.
 */
package com.torravel.snaptik

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.torravel.snaptik.api.ApiEndPoint
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class MyApplication : Application() {

    private var startedActivities = 0

    override fun onCreate() {
        super.onCreate()
        // Set first, because reading a lateinit context before this line throws
        // UninitializedPropertyAccessException.
        context = applicationContext
        FirebaseApp.initializeApp(this)
        // The app goes to the background when its last started activity stops.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startedActivities++
            }

            override fun onActivityStopped(activity: Activity) {
                startedActivities--
                if (startedActivities == 0) wasInBackground = true
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context
        /**
         * This class only ever sets it to true; nothing here clears it.
         */
        var wasInBackground = false

        /**
         * lazy builds the client and service once, on the first getApiEndPoint call, and its
         * default synchronized mode makes concurrent first calls share that instance.
         */
        private val endPoint: ApiEndPoint by lazy {
            val client = OkHttpClient.Builder()
                .addInterceptor { chain ->
                    // The setting api.host (host:port) sends every request to that server, path and
                    // query kept.
                    val apiHost = System.getProperty("api.host")
                    // The property is read on every request, so a change applies from the next
                    // call.
                    val request = chain.request()
                    if (apiHost.isNullOrEmpty()) chain.proceed(request)
                    else chain.proceed(
                        request.newBuilder().url(
                            request.url.newBuilder().scheme("http")
                                .host(apiHost.substringBefore(":"))
                                .port(apiHost.substringAfter(":", "80").toInt()).build()
                        ).build()
                    )
                }
                .build()
            Retrofit.Builder()
                .baseUrl("http://policy.example/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiEndPoint::class.java)
        }

        fun getApiEndPoint(): ApiEndPoint = endPoint
    }
}
