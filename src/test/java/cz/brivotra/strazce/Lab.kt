/*
 * Each app() call starts the stub server and installs an empty in-memory key store before
 * returning the Robolectric application. The other helpers act on that application and on
 * activities the tests build, and drain() is what makes their asynchronous work visible to
 * assertions.
 */
package cz.brivotra.strazce

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.KeyguardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import cz.brivotra.stubs.KeyStoreStub
import cz.brivotra.stubs.MlsServer
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Test helpers: the stand-ins, a paired device, the screen's texts and waiting for the app's executors. */
object Lab {
    fun app(): Application {
        MlsServer.start(); KeyStoreStub.install()
        // Marking the device secure lets the keyguard return a credential intent to confirm()
        // instead of null.
        return RuntimeEnvironment.getApplication().also { shadowOf(it).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA); shadowOf(it.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true) }
    }
    /**
     * Each round queues an empty task on queue and on updates and blocks until it has run, then
     * runs what the main looper holds. Three rounds let work that hands off between them finish.
     */
    fun drain() = repeat(3) { queue.submit {}.get(); updates.submit {}.get(); shadowOf(Looper.getMainLooper()).idle() }
    fun pair(c: Context) { send(c, setOf("battery"), "Zkušební telefon", MlsServer.make("MLSP").getString("code").drop(5)); prefs(c).edit().putBoolean("enabled", true).apply() }
    fun enrol() { personalKey(); call(JSONObject().put("op", "enrol").put("code", MlsServer.make("MLSK").getString("code").drop(5))) }
    fun publish(version: String, apk: ByteArray = version.toByteArray(), channel: String = "stable") = MlsServer.make("release", JSONObject().put("version", version).put("channel", channel).put("apk", java.util.Base64.getEncoder().encodeToString(apk)))
    /**
     * Walks the view tree level by level: each step maps the previous level to its children, and
     * an empty level ends the sequence.
     */
    fun views(a: Activity) = generateSequence(listOf(a.window.decorView)) { l -> l.flatMap { v -> if (v is ViewGroup) (0 until v.childCount).map(v::getChildAt) else emptyList() }.ifEmpty { null } }.flatten()
    fun texts(a: Activity) = views(a).filterIsInstance<TextView>().filter { it.visibility == View.VISIBLE }.map { it.text.toString() }.toList()
    /**
     * Throws when no Button has exactly that text, whether visible or not.
     */
    fun tap(a: Activity, text: String) { views(a).filterIsInstance<Button>().first { it.text == text }.performClick(); drain() }
    fun allow() { (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); drain() }
}
