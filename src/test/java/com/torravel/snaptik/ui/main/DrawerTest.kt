/*
 * Tests of MainActivity's drawer entries, each tapped through tap(), which returns the next
 * started intent, or null when none was started. The intent's component, data or chooser extras
 * are then checked against the expected target. shadowOf(app).checkActivities(true) makes a start
 * with no matching activity fail, and installViewerOf registers which view links resolve; together
 * they drive the fallback branches for rating and feedback.
 */
package com.torravel.snaptik.ui.main

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import com.torravel.snaptik.AppTest
import com.torravel.snaptik.R
import com.torravel.snaptik.ui.tutorial.TutorialActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DrawerTest : AppTest() {
    /**
     * A getter, so it returns the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Advances the clock, clicks, drains posted work, then returns the recorded intent, or null
     * when the click started nothing.
     */
    private fun MainActivity.tap(id: Int): Intent? {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        findViewById<View>(id).performClick()
        idle()
        return shadowOf(this).nextStartedActivity
    }

    /** An app on the device that opens this link. */
    private fun installViewerOf(link: String) {
        // An ActivityInfo with a package and a name is enough for the package manager to report a
        // match.
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "viewer"; name = "Viewer" }
        }
        // Registers the match only for ACTION_VIEW with exactly this URI, so other links still
        // fail to resolve.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)), info)
    }

    @Test
    fun howToUseOpensTheTutorialWithAWayBack() {
        val intent = startMain().tap(R.id.layoutHowToUse)!!
        assertEquals(TutorialActivity::class.java.name, intent.component?.className)
        val tutorial = start(TutorialActivity::class.java, intent).get()
        assertTrue(tutorial.findViewById<View>(R.id.ivBack).isVisible())
        tutorial.findViewById<View>(R.id.ivBack).performClick()
        assertTrue(tutorial.isFinishing)
    }

    @Test
    fun rateOpensTheStoreAppOrElseTheWebPage() {
        val main = startMain()
        // From here on, starting an intent that no activity resolves throws instead of being
        // recorded.
        shadowOf(app).checkActivities(true)
        val web = "https://play.google.com/store/apps/details?id=${app.packageName}"
        installViewerOf(web)
        assertEquals(Uri.parse(web), main.tap(R.id.layoutRateApp)!!.data)
        installViewerOf("market://details?id=${app.packageName}")
        assertEquals("market", main.tap(R.id.layoutRateApp)!!.data?.scheme)
    }

    @Test
    fun moreAppsPolicyAndShareOpenTheirLinks() {
        val main = startMain()
        // Checks are off in this test, so every intent is recorded and only the URIs are compared.
        assertEquals(Uri.parse("market://developer?id=Example+Apps"), main.tap(R.id.layoutMoreApp)!!.data)
        assertEquals(Uri.parse("http://policy.example/privacy-policy/"), main.tap(R.id.layoutPolicy)!!.data)
        // Share goes through a chooser, so the real intent sits in EXTRA_INTENT and carries the
        // store page link as its text.
        val share = main.tap(R.id.layoutShare)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://play.google.com/store/apps/details?id=${app.packageName}", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun feedbackOffersTheMailAppsOrSaysThereIsNone() {
        val main = startMain()
        val mail = main.tap(R.id.layoutFeedback)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(main.getString(R.string.email_contact_us), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])

        shadowOf(app).checkActivities(true)
        assertEquals(null, main.tap(R.id.layoutFeedback))
        assertEquals(main.getString(R.string.mail_report_no_app), ShadowToast.getTextOfLatestToast())
    }
}
