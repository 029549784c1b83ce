package cz.brivotra.strazce

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.content.Context
import android.os.Looper
import cz.brivotra.stubs.KeyStoreStub
import cz.brivotra.stubs.MlsServer
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers: the stand-ins, a paired device and waiting for the app's executors. */
object Lab {
    fun app(): Application {
        MlsServer.start(); KeyStoreStub.install()
        return RuntimeEnvironment.getApplication().also { shadowOf(it).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA); shadowOf(it.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true) }
    }
    fun drain() = repeat(3) { queue.submit {}.get(); updates.submit {}.get(); shadowOf(Looper.getMainLooper()).idle() }
    fun pair(c: Context) { send(c, setOf("battery"), "Zkušební telefon", MlsServer.make("MLSP").getString("code").drop(5)); prefs(c).edit().putBoolean("enabled", true).apply() }
    fun enrol() { personalKey(); call(JSONObject().put("op", "enrol").put("code", MlsServer.make("MLSK").getString("code").drop(5))) }
    fun publish(version: String, apk: ByteArray = version.toByteArray(), channel: String = "stable") = MlsServer.make("release", JSONObject().put("version", version).put("channel", channel).put("apk", java.util.Base64.getEncoder().encodeToString(apk)))
}
