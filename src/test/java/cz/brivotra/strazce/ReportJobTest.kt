/*
 * Runs ReportJob the way the scheduler would, through onStartJob, for reporting job 7071 and
 * release-check job 7072 against the stub server. It checks what they save, which notices they
 * post and when they ask for a retry.
 */
package cz.brivotra.strazce

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.security.SignatureException

@RunWith(RobolectricTestRunner::class)
class ReportJobTest {
    private val app = Lab.app()
    private val notices get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /** Runs job id once as the scheduler would and tells whether it asked for a retry. */
    private fun run(id: Int): Boolean {
        val job = Robolectric.buildService(ReportJob::class.java).create().get()
        // onStartJob must return true, so the work goes on after it returns. After draining the
        // executors, the job must have called jobFinished.
        assertTrue(job.onStartJob(JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null))); Lab.drain()
        assertTrue(shadowOf(job).isJobFinished)
        return shadowOf(job).isRescheduleNeeded
    }

    @Test fun reportsWhenPairedWithNoticesAndSkipsWhenPaused() {
        Lab.pair(app); prefs(app).edit().putBoolean("personal", true).putLong("seen", 0).apply()
        cz.brivotra.stubs.MlsServer.make("foreign"); Lab.publish("1.12.0")
        assertFalse(run(7071))
        assertTrue(prefs(app).getLong("seen", 0) > 0)
        assertEquals("Aktivita účtu MLS", notices.getNotification(1).extras.getString("android.title"))
        assertTrue(notices.getNotification(2).extras.getString("android.text")!!.contains("1.12.0"))
        // With reports paused, the job still finishes without a retry but leaves seen at 0.
        prefs(app).edit().putBoolean("enabled", false).putLong("seen", 0).apply()
        assertFalse(run(7071))
        assertEquals(0, prefs(app).getLong("seen", -1))
    }

    @Test fun releaseCheckAfterUpdateRefusesUnsignedRelease() {
        Lab.pair(app); Lab.publish("1.13.0")
        AfterUpdate().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertNotNull(app.getSystemService(JobScheduler::class.java).getPendingJob(7072))
        // The unsigned release makes the check ask for a retry twice, counted in updateRetries.
        // The third run stops retrying, and the version is never adopted.
        assertTrue(run(7072)); assertTrue(run(7072))
        assertEquals(2, prefs(app).getInt("updateRetries", 0))
        assertFalse(run(7072))
        assertNotEquals("1.13.0", prefs(app).getString("version", ""))
    }

    @Test fun devChannelJoinsTestingFeed() {
        Lab.pair(app); Lab.publish("1.14.0", channel = "dev")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Menu item 2 switches the channel to dev. The next release check joins the testing feed
        // and stores a tester id under strazce in the distribuce preferences, yet still refuses
        // the release.
        main.onOptionsItemSelected(RoboMenuItem(2))
        assertEquals("dev", prefs(app).getString("channel", ""))
        assertTrue(run(7072))
        assertTrue(app.getSharedPreferences("distribuce", 0).getString("strazce", "")!!.isNotEmpty())
        assertNotEquals("1.14.0", prefs(app).getString("version", ""))
    }

    @Test fun releaseMetadataIsCheckedBeforeTheSignature() {
        // Order of checks: a version with a non-digit part and an empty APK fail with
        // IllegalStateException, and only well-formed metadata reaches the signature check.
        Lab.publish("1.x.0"); assertThrows(IllegalStateException::class.java) { checkRelease(app, "stable") }
        Lab.publish("1.15.0", ByteArray(0)); assertThrows(IllegalStateException::class.java) { checkRelease(app, "stable") }
        Lab.publish("1.15.0"); assertThrows(SignatureException::class.java) { checkRelease(app, "stable") }
    }
}
