/*
 * Drives MainActivity through Robolectric against the stub server. Every action that uses call()
 * is followed by confirmed(), which answers request 58 and drains the executors. wait() advances
 * the main looper so tick-driven updates run.
 */
package cz.brivotra.strazce

import android.app.Activity
import android.content.Intent
import android.os.Looper
import cz.brivotra.stubs.MlsServer
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = Lab.app()
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /** Answers the device-credential screen that guards every call. */
    private fun confirmed(main: MainActivity) {
        val screen = shadowOf(main).nextStartedActivityForResult
        assertEquals(58, screen.requestCode)
        // RESULT_OK lets onActivityResult run the stored work. drain then waits for queue and the
        // UI updates it posts.
        shadowOf(main).receiveResult(screen.intent, Activity.RESULT_OK, null); Lab.drain()
    }
    private fun scanned(main: MainActivity, code: String) {
        Lab.tap(main, "Načíst QR kód")
        val scan = shadowOf(main).nextStartedActivityForResult
        assertEquals(57, scan.requestCode)
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("code", code)); Lab.drain()
    }
    /**
     * Looper time moves one second per step with a drain after each, so work that tick posts to
     * the executors also completes.
     */
    private fun wait(seconds: Int) = repeat(seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Lab.drain() }
    /**
     * Pairs only when no id is saved yet, because some tests pair first to create server data for
     * this device.
     */
    private fun overview(): MainActivity { if (!prefs(app).contains("id")) Lab.pair(app); Lab.enrol(); return open().also { Lab.tap(it, "Zobrazit přehled"); confirmed(it) } }

    @Test fun showsPairingStateAndStartsWatch() {
        assertTrue("Zatím nespárováno. Nejprve spárujte zařízení v Nastavení." in Lab.texts(open()))
        // Nothing is started while the device is unpaired.
        assertNull(shadowOf(app).nextStartedService)
        Lab.pair(app); prefs(app).edit().putString("version", "1.12.0").apply()
        val texts = Lab.texts(open())
        assertTrue(texts.any { it.startsWith("Zkušební telefon  ·  Spárováno") } && "Je dostupná verze 1.12.0. Nainstalujete ji z nabídky." in texts)
        assertEquals(ApprovalWatch::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun showsOverviewSavedFirstWithClocks() {
        // The foreign sign-in must exist before the overview is fetched so that it shows with a
        // clock.
        MlsServer.make("foreign")
        val main = overview(); wait(1); val texts = Lab.texts(main)
        val rows = texts.dropWhile { it != "Přihlášení a zařízení" }
        assertTrue(rows[1] == "Zkušební telefon  ·  uložené" && rows.drop(2).any { it.startsWith("Cizí zařízení  ·  zbývá 1") })
        // A second foreign sign-in made on the server appears after four seconds with no new tap,
        // so the screen refreshes on its own.
        MlsServer.make("foreign"); wait(4)
        assertEquals(rows.count { it.startsWith("Cizí") } + 1, Lab.texts(main).count { it.startsWith("Cizí") })
    }

    @Test fun failedRefreshKeepsOverviewUntilTwentySecondsPass() {
        val main = overview(); val shown = main.data
        // Sets a view token the server will refuse, with lastOk set to now. The old overview must
        // stay for five seconds and be cleared with a message once twenty seconds have passed.
        main.viewToken = "neplatny"; main.lastOk = android.os.SystemClock.elapsedRealtime()
        wait(5); assertSame(shown, main.data)
        wait(20)
        assertNull(main.data)
        assertTrue("Přehled nelze obnovit. Zkontrolujte připojení a ověřte totožnost." in Lab.texts(main))
    }

    @Test fun approvesPendingSignIn() {
        Lab.pair(app); val id = MlsServer.make("pending", JSONObject().put("device", prefs(app).getString("id", ""))).getString("id")
        val main = overview(); wait(1)
        assertTrue("Žádost o přihlášení: Prohlížeč" in Lab.texts(main) && Lab.texts(main).any { it.startsWith("Zbývá 1:") })
        Lab.tap(main, "Schválit"); confirmed(main)
        assertTrue("Přihlášení schváleno." in Lab.texts(main))
        assertTrue(MlsServer.make("answered", JSONObject().put("id", id)).getBoolean("accept"))
    }

    @Test fun setsUpPersonalKeyFromScannedCode() {
        Lab.pair(app); val main = open()
        scanned(main, MlsServer.make("MLSK").getString("code")); confirmed(main)
        assertTrue("Osobní klíč je nastaven." in Lab.texts(main) && prefs(app).getBoolean("personal", false))
    }

    @Test fun sendsScannedMlsCodesAndShowsErrors() {
        Lab.pair(app); Lab.enrol(); val main = open()
        scanned(main, MlsServer.make("MLS1").getString("code")); confirmed(main)
        assertTrue("Kód z MLS byl přijat." in Lab.texts(main))
        // A well-formed but unknown code is refused by the server, and the exception text reaches
        // message.
        scanned(main, "MLSC:" + "0".repeat(40)); confirmed(main)
        assertTrue(Lab.texts(main).any { it.startsWith("MLS akci nepřijalo: MLS 403") })
        // A pairing code takes the else branch, so no credential screen is answered.
        scanned(main, MlsServer.make("MLSP").getString("code"))
        assertTrue("Párovací kód patří do Nastavení." in Lab.texts(main))
    }

    @Test fun installStopsAtArchiveCheck() {
        // Install must report failure for the published release. Both runs, the second with a
        // saved release that carries only a version, leave no file in the cache directory.
        Lab.publish("1.12.0"); Lab.pair(app); val main = open()
        main.onOptionsItemSelected(RoboMenuItem(1)); Lab.drain()
        assertTrue("Aktualizaci nelze ověřit ani nainstalovat." in Lab.texts(main))
        assertTrue(app.cacheDir.listFiles().orEmpty().none { it.isFile })
        prefs(app).edit().putString("release", JSONObject().put("version", "9.0.0").toString()).apply()
        main.onOptionsItemSelected(RoboMenuItem(1)); Lab.drain()
        assertTrue(app.cacheDir.listFiles().orEmpty().none { it.isFile })
    }

    @Test fun opensMyDevicesInMls() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        Lab.tap(settings, "Otevřít moje zařízení v MLS")
        // OpenDevicesActivity is built from the intent that settings started. It opens PROFILE and
        // finishes itself during create.
        val devices = Robolectric.buildActivity(OpenDevicesActivity::class.java, shadowOf(settings).nextStartedActivity).create().get()
        assertEquals(PROFILE, shadowOf(devices).nextStartedActivity.dataString)
        assertTrue(devices.isFinishing)
        val main = open(); main.onOptionsItemSelected(RoboMenuItem(3))
        assertEquals(PROFILE, shadowOf(main).nextStartedActivity.dataString)
    }
}
