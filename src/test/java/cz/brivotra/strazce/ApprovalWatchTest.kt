/*
 * Pairs the device, creates ApprovalWatch and expects notification 12 at once. After the stub
 * server gets a pending sign-in for this device's id and a foreign sign-in, the test waits for
 * notifications 13 and 14 and checks their titles.
 */
package cz.brivotra.strazce

import android.app.NotificationManager
import cz.brivotra.stubs.MlsServer
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApprovalWatchTest {
    private val app = Lab.app()

    @Test fun notifiesPendingAndForeignSignIns() {
        Lab.pair(app)
        val watch = Robolectric.buildService(ApprovalWatch::class.java).create()
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertNotNull(notices.getNotification(12))
        Thread.sleep(3_000)
        MlsServer.make("pending", JSONObject().put("device", prefs(app).getString("id", ""))); MlsServer.make("foreign")
        val until = System.currentTimeMillis() + 15_000
        // Polls in real time, every 200 ms for up to 15 seconds, until both notices exist.
        while ((notices.getNotification(13) == null || notices.getNotification(14) == null) && System.currentTimeMillis() < until) Thread.sleep(200)
        watch.destroy()
        assertEquals("Žádost z MLS", notices.getNotification(13)?.extras?.getString("android.title"))
        assertEquals("Přihlášení na cizím zařízení", notices.getNotification(14)?.extras?.getString("android.title"))
    }
}
