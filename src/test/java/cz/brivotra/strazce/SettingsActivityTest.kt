package cz.brivotra.strazce

import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import cz.brivotra.stubs.MlsServer
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = Lab.app()
    private fun open(intent: Intent = Intent()) = Robolectric.buildActivity(SettingsActivity::class.java, intent.setClass(app, SettingsActivity::class.java)).setup().get()
    private fun SettingsActivity.texts() = generateSequence(listOf(window.decorView)) { l -> l.flatMap { v -> if (v is android.view.ViewGroup) (0 until v.childCount).map(v::getChildAt) else emptyList() }.ifEmpty { null } }.flatten().filterIsInstance<TextView>()
    private fun SettingsActivity.tap(text: String) = texts().filterIsInstance<Button>().first { it.text == text }.performClick()
    private fun allow() { (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Lab.drain() }
    private fun SettingsActivity.status() = texts().map { it.text.toString() }

    @Test fun pairsByScannedCode() {
        val screen = open(); screen.tap("Načíst párovací QR kód")
        val scan = shadowOf(screen).nextStartedActivityForResult
        assertEquals(56, scan.requestCode)
        shadowOf(screen).receiveResult(scan.intent, android.app.Activity.RESULT_OK, Intent().putExtra("code", MlsServer.make("MLSP").getString("code"))); allow()
        assertTrue(prefs(app).contains("id") && prefs(app).getBoolean("enabled", false))
        assertTrue(screen.status().any { it.startsWith("Spárováno") })
    }
}
