/*
 * Exercises pairing, pausing and update checks in SettingsActivity against the stub server.
 * Pairing and resuming wait for a dialog that Lab.allow accepts, and a pending job 7071 is taken
 * as proof that reports are scheduled.
 */
package cz.brivotra.strazce

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import cz.brivotra.stubs.MlsServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = Lab.app()
    private fun open(intent: Intent = Intent()) = Robolectric.buildActivity(SettingsActivity::class.java, intent.setClass(app, SettingsActivity::class.java)).setup().get()
    private fun scheduled() = app.getSystemService(JobScheduler::class.java).getPendingJob(7071) != null

    @Test fun pairsByScannedCode() {
        val screen = open(); Lab.tap(screen, "Načíst párovací QR kód")
        val scan = shadowOf(screen).nextStartedActivityForResult
        assertEquals(56, scan.requestCode)
        // The scanned pairing code comes back on request 56, and pairing goes on only after the
        // dialog is accepted.
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("code", MlsServer.make("MLSP").getString("code"))); Lab.allow()
        assertTrue(prefs(app).contains("id") && prefs(app).getBoolean("enabled", false) && scheduled())
        assertTrue(Lab.texts(screen).any { it.startsWith("Spárováno") })
    }

    @Test fun pairsByLinkFromMls() {
        // A link from MLS carries the code without its five-character prefix, plus the account and
        // a personal flag. Together these give the account line and a device that is not
        // monitor-only.
        val screen = open(Intent().putExtra("localCode", MlsServer.make("MLSP").getString("code").drop(5)).putExtra("localWho", "jana@mls").putExtra("localPersonal", true))
        assertTrue("Účet MLS · jana@mls · Osobní telefon" in Lab.texts(screen))
        Lab.tap(screen, "Spárovat zařízení"); Lab.allow()
        assertTrue(prefs(app).contains("id") && !prefs(app).getBoolean("monitorOnly", true) && scheduled())
    }

    @Test fun badOrRefusedCodeIsNotPaired() {
        // Too short or empty codes are rejected locally with no dialog. A sixteen-character code
        // passes that check, but the server refuses it and nothing is saved.
        val bad = open(Intent().putExtra("localCode", "12AB")); Lab.tap(bad, "Spárovat zařízení")
        assertTrue("Zkontrolujte název a kód." in Lab.texts(bad))
        val empty = open(); Lab.tap(empty, "Spárovat zařízení")
        assertTrue("Zkontrolujte název a kód." in Lab.texts(empty))
        val refused = open(Intent().putExtra("localCode", "0123456789ABCDEF")); Lab.tap(refused, "Spárovat zařízení"); Lab.allow()
        assertTrue(Lab.texts(refused).any { it.startsWith("MLS ověření nepřijalo") })
        assertFalse(prefs(app).contains("id"))
    }

    @Test fun pausesAndResumesReports() {
        Lab.pair(app); job(app, true)
        // Pausing needs no dialog and cancels job 7071 at once; resuming asks again before
        // scheduling it.
        val screen = open(); Lab.tap(screen, "Pozastavit odesílání")
        assertFalse(prefs(app).getBoolean("enabled", true) || scheduled())
        Lab.tap(screen, "Obnovit odesílání"); Lab.allow()
        assertTrue(prefs(app).getBoolean("enabled", false) && scheduled())
    }

    @Test fun picksApkAndRefusesItWithoutTheReleaseSignature() {
        Lab.publish("1.12.0"); Lab.pair(app)
        val screen = open(); Lab.tap(screen, "Ověřit staženou aktualizaci")
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(55, pick.requestCode)
        // The picked file is a content URI whose body is only the version text, so the release
        // signature check must fail and show the toast.
        val apk = Uri.parse("content://downloads/strazce.apk"); shadowOf(app.contentResolver).registerInputStream(apk, "1.12.0".byteInputStream())
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(apk)); Lab.drain()
        assertEquals("Ověření vydání selhalo", ShadowToast.getTextOfLatestToast())
    }
}
