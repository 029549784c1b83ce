/*
 * Main screen built in code: pairing state, a newer saved release, the overview with the pending
 * sign-in and countdown clocks, and the actions that need the personal key. Every call() runs on
 * queue after the system's device-credential screen (request 58), because the personal key signs
 * only within 20 seconds of it. Scanned codes come back with request 57. Started as
 * OpenDevicesActivity it only opens PROFILE in the browser.
 */
package cz.brivotra.strazce

import android.app.Activity
import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject
import java.text.DateFormat
import java.util.Date

/**
 * Lifecycle order matters: onCreate builds col, onResume draws and posts tick, onPause removes it,
 * and every action ends in draw(), which rebuilds the whole column from the fields below.
 */
open class MainActivity : Activity() {
    var foreground = false
    /**
     * Each entry is a label, a deadline in server milliseconds and the text put before the time
     * left; draw() clears and refills the list, so it holds only labels that are on screen.
     */
    val clocks = mutableListOf<Triple<TextView, Long, String>>()
    val handler = Handler(Looper.getMainLooper())
    /**
     * While true, every button that draw() creates is disabled. It is set just before queued work
     * starts and cleared on the main thread when that work ends.
     */
    var busy = false
    var refreshing = false
    /**
     * Both come from the last accepted overview answer and stay null until one arrives, so draw()
     * then shows neither the sign-in card nor the session list.
     */
    var pending: JSONObject? = null
    var data: JSONObject? = null
    var viewToken = ""
    var lastRefresh = 0L
    var lastOk = 0L
    var message = ""
    /** Server time minus local time, from the last accepted answer. */
    private var skew = 0L
    /** The work that waits for the device-credential screen. */
    private var confirmed: (() -> Unit)? = null
    private val tick = TickRunnable(this)
    /**
     * Set only in onCreate. OpenDevicesActivity finishes before that line, and a finish() inside
     * onCreate makes Android skip onResume, so draw() never meets col unset.
     */
    private lateinit var col: LinearLayout

    /**
     * Example: the server reported 1 000 500 while the local clock read 1 000 000, so skew is 500
     * and deadlines are compared against local time plus 500.
     */
    fun serverTime() = System.currentTimeMillis() + skew
    /**
     * Whole seconds left, shown as minutes and two-digit seconds: a deadline 95 400 ms ahead gives
     * 95, shown as 1:35.
     */
    fun timeLeft(deadline: Long) = ((deadline - serverTime()) / 1000).let { "%d:%02d".format(it / 60, it % 60) }

    private fun label(text: String, size: Float = 15f, color: String = "#496176") = TextView(this).apply { setText(text); textSize = size; setTextColor(color(color)); setPadding(0, dp(9), 0, dp(5)); col.addView(this) }
    /**
     * The enabled state is fixed from busy when the button is made, so every change to busy is
     * followed by draw().
     */
    private fun button(text: String, active: Boolean = false, block: () -> Unit) = Button(this).apply { setText(text); isAllCaps = false; setTextColor(if (active) Color.WHITE else color("#164574")); background = rounded(if (active) "#1C4F8B" else "#E3ECF6", 9); stateListAnimator = null; isEnabled = !busy; setOnClickListener { block() }; col.addView(this, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) }) }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        if (this is OpenDevicesActivity) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PROFILE))); finish(); return }
        val scroll = ScrollView(this).apply { setBackgroundColor(color("#F4F7FB")) }
        col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; scroll.addView(this); setPadding(dp(22), dp(14), dp(22), dp(24)) }
        setContentView(scroll)
        val p = prefs(this)
        if (p.contains("id") && p.getBoolean("enabled", false)) {
            // requestPermissions only asks, and the service starts right after without waiting for
            // the answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 59)
            startForegroundService(Intent(this, ApprovalWatch::class.java))
        }
    }
    override fun onResume() { super.onResume(); foreground = true; draw(); handler.post(tick) }
    override fun onPause() { foreground = false; handler.removeCallbacks(tick); super.onPause() }

    fun draw() {
        col.removeAllViews(); clocks.clear()
        val p = prefs(this)
        label("NORDVALE    /    MLS    ·    $VERSION", 13f, "#1C4F8B"); label("Strážce", 35f, "#11365C")
        label(if (!p.contains("id")) "Zatím nespárováno. Nejprve spárujte zařízení v Nastavení." else "${p.getString("name", "")}  ·  ${if (p.getBoolean("enabled", false)) "Spárováno" else "Pozastaveno"}  ·  poslední hlášení ${DateFormat.getDateTimeInstance().format(Date(p.getLong("seen", 0)))}", 16f, "#0C6A54")
        val latest = p.getString("version", "").orEmpty(); if (versionValue(latest) > versionValue(VERSION)) label("Je dostupná verze $latest. Nainstalujete ji z nabídky.", 15f, "#8A4B00")
        if (message.isNotEmpty()) label(message, 15f, "#11365C")
        // The pending sign-in gets an empty label registered in clocks under its expires time (0
        // when absent), plus approve and refuse buttons that both go through confirm.
        pending?.let { w ->
            label("Žádost o přihlášení: ${w.optString("name")}", 18f, "#11365C")
            clocks += Triple(label(""), w.optLong("expires"), "Zbývá ")
            button("Schválit", true) { answer(w, true) }; button("Odmítnout") { answer(w, false) }
        }
        data?.optJSONArray("sessions")?.let { a ->
            label("Přihlášení a zařízení", 20f, "#11365C")
            (0 until a.length()).map { a.getJSONObject(it) }.sortedWith(SavedFirstComparator()).forEach { s ->
                val row = label(s.optString("name") + if (s.optBoolean("saved")) "  ·  uložené" else "")
                if (s.has("expires")) clocks += Triple(row, s.getLong("expires"), s.optString("name") + "  ·  zbývá ")
            }
        }
        // call() runs on the queue thread inside the confirmed work, so its answer goes back
        // through runOnUiThread before any view is touched.
        button("Zobrazit přehled", true) { confirm { call(JSONObject().put("op", "overview")).let { a -> runOnUiThread { acceptState(a, false) } } } }
        button("Načíst QR kód") { startActivityForResult(Intent(this, ScanActivity::class.java), 57) }
        button("Nastavení") { startActivity(Intent(this, SettingsActivity::class.java)) }
    }

    /** Keeps an overview answer; a refreshed one leaves the message as it is. */
    fun acceptState(answer: JSONObject, refreshed: Boolean) {
        // A missing time falls back to the current local time, which makes skew about zero.
        skew = answer.optLong("time", System.currentTimeMillis()) - System.currentTimeMillis()
        // Fields missing from the answer clear the old values: optJSONObject gives null and
        // optString gives an empty string.
        data = answer.optJSONObject("data"); viewToken = answer.optString("view"); pending = answer.optJSONObject("pending")
        lastOk = SystemClock.elapsedRealtime()
        if (!refreshed) message = ""
        draw()
    }

    private fun answer(w: JSONObject, accept: Boolean) = confirm {
        val a = call(JSONObject().put("op", "answer").put("id", w.getString("id")).put("accept", accept))
        // The message is set after acceptState because acceptState with refreshed false empties
        // it. draw() then runs again to show it.
        runOnUiThread { acceptState(a, false); message = if (accept) "Přihlášení schváleno." else "Přihlášení odmítnuto."; draw() }
    }

    /** Runs work on queue after the device-credential screen; its errors show in message. */
    private fun confirm(work: () -> Unit) {
        val screen = getSystemService(KeyguardManager::class.java).createConfirmDeviceCredentialIntent("Ověřte totožnost", "Osobní klíč MLS podepisuje jen 20 sekund po ověření.")
        // The system returns no intent when no secure lock screen is set, so the work is dropped
        // and the user is told instead.
        if (screen == null) { message = "Nastavte zámek obrazovky, bez něj nelze osobní klíč použít."; draw(); return }
        confirmed = work; startActivityForResult(screen, 58)
    }

    override fun onActivityResult(request: Int, result: Int, intent: Intent?) {
        super.onActivityResult(request, result, intent)
        // The work is taken and cleared before the result is checked, so a cancelled screen
        // discards it. Request 58 then reaches the request 57 check below and returns.
        if (request == 58) { val work = confirmed; confirmed = null; if (result != RESULT_OK || work == null) return
            busy = true; draw()
            // Any exception from the work, including a failed check(), ends up in message, and
            // busy is cleared in every case.
            queue.execute { val failure = runCatching(work).exceptionOrNull(); runOnUiThread { busy = false; if (failure != null) message = "MLS akci nepřijalo: ${failure.message ?: failure.javaClass.simpleName}"; draw() } } }
        if (request != 57 || result != RESULT_OK) return
        val code = intent?.getStringExtra("code").orEmpty()
        // The first five characters pick the route. MLSK: strips the prefix and creates the
        // personal key before enrolling. MLS1: and MLSC: send the whole code. Anything else is
        // refused without a credential screen.
        when (code.take(5)) {
            "MLSK:" -> confirm { personalKey(); check(call(JSONObject().put("op", "enrol").put("code", code.drop(5))).getBoolean("ok")); prefs(this).edit().putBoolean("personal", true).apply(); runOnUiThread { message = "Osobní klíč je nastaven."; draw() } }
            "MLS1:", "MLSC:" -> confirm { check(call(JSONObject().put("op", "code").put("code", code)).getBoolean("ok")); runOnUiThread { message = "Kód z MLS byl přijat."; draw() } }
            else -> { message = "Párovací kód patří do Nastavení."; draw() }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 1, 0, "Nainstalovat aktualizaci")
        menu.add(0, 2, 0, "Vývojové verze").setCheckable(true).isChecked = prefs(this).getString("channel", "stable") == "dev"
        menu.add(0, 3, 0, "Moje zařízení v MLS")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> install()
            2 -> { item.isChecked = !item.isChecked; prefs(this).edit().putString("channel", if (item.isChecked) "dev" else "stable").apply() }
            3 -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PROFILE)))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun install() {
        val release = prefs(this).getString("release", null)?.let(::JSONObject)
        // Only a saved release strictly newer than VERSION by versionValue is downloaded; an equal
        // version stops here.
        if (release == null || versionValue(release.optString("version")) <= versionValue(VERSION)) { message = "Žádná novější verze není uložena."; draw(); return }
        message = "Stahuji verzi ${release.getString("version")}…"; draw()
        updates.execute {
            val failure = runCatching {
                val apk = downloadUpdate(this, release)
                // The downloaded file is deleted in finally, whether prepareUpdate returns a
                // session id or throws.
                val id = try { prepareUpdate(this, apk) } finally { apk.delete() }
                // The session id also serves as the PendingIntent request code. The intent is
                // mutable so the installer can add its status extras to the InstallResult
                // broadcast.
                packageManager.packageInstaller.openSession(id).use { it.commit(PendingIntent.getBroadcast(this, id, Intent(this, InstallResult::class.java), PendingIntent.FLAG_MUTABLE).intentSender) }
            }.exceptionOrNull()
            runOnUiThread { message = if (failure == null) "Instalace připravena." else "Aktualizaci nelze ověřit ani nainstalovat."; draw() }
        }
    }
}
