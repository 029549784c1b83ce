/*
 * Builds a settings screen in code for pairing this device with MLS, choosing which measurements
 * may be sent, pausing sending, and checking a downloaded APK against a stored release signature.
 * onCreate builds the views into one vertical column through the label and button helpers. refresh
 * then fills the status text and button states from shared preferences. Pairing runs behind a
 * confirmation dialog, does its work on queue and returns to the UI thread for every view change.
 * onActivityResult turns a scanned QR code into a pairing click, and it hashes a picked file off
 * the main thread to verify an ECDSA signature.
 */
package cz.brivotra.strazce

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.text.DateFormat
import java.util.Date

class SettingsActivity : Activity() {
    /**
     * Column that every label and button call appends to, so it must be assigned before the first
     * helper call.
     */
    private lateinit var col: LinearLayout
    private lateinit var status: TextView
    private lateinit var device: EditText
    private lateinit var pause: Button
    private lateinit var pin: EditText
    private lateinit var action: Button
    /**
     * Keeps insertion order from labels, so the checkboxes and the selected set follow the order
     * of labels.
     */
    private val choices = linkedMapOf<String, CheckBox>()

    /**
     * Converts dp to pixels and truncates, e.g. density 2.75 gives dp(9) = 24.75, stored as 24.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()
    /**
     * Both helpers add their view to col as a side effect, so the order of calls is the order on
     * screen.
     */
    private fun label(text: String, size: Float = 15f, color: String = "#496176") = TextView(this).apply { setText(text); textSize = size; setTextColor(Color.parseColor(color)); setPadding(0,dp(9),0,dp(5)); col.addView(this) }
    private fun button(text: String, active: Boolean = false, block: () -> Unit) = Button(this).apply { setText(text); isAllCaps = false; setTextColor(if (active) Color.WHITE else Color.parseColor("#164574")); background = GradientDrawable().apply { cornerRadius = dp(9).toFloat(); setColor(if (active) Color.parseColor("#1C4F8B") else Color.WHITE); if (!active) setStroke(dp(1), Color.parseColor("#C8D7E8")) }; stateListAnimator = null; minHeight = dp(48); setOnClickListener { block() }; col.addView(this, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) }) }
    private fun refresh() {
        // A missing "seen" value falls back to 0, which formats as the epoch date.
        val p = prefs(this); if (p.contains("id")) status.setText("${if (p.getBoolean("enabled", false)) "Spárováno" else "Pozastaveno"}  ·  ${DateFormat.getDateTimeInstance().format(Date(p.getLong("seen", 0)))}") else status.setText("Zatím nespárováno")
        val latest = p.getString("version", "").orEmpty(); if (versionValue(latest) > versionValue(VERSION)) status.append("\nAktualizace $latest je dostupná v hlavní nabídce Strážce.")
        pause.visibility = if (p.getBoolean("enabled", false)) View.VISIBLE else View.GONE
        // The label depends on three cases. A local code or no stored id means pairing. A paired
        // and enabled device saves and sends. A paired but paused device resumes.
        action.setText(if (intent.hasExtra("localCode") || !p.contains("id")) "Spárovat zařízení" else if (p.getBoolean("enabled", false)) "Uložit a odeslat měření" else "Obnovit odesílání")
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val p = prefs(this); val scroll = ScrollView(this).apply { setBackgroundColor(Color.parseColor("#F4F7FB")) }; col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; scroll.addView(this); setPadding(dp(22), dp(14), dp(22), dp(24)) }
        // On API 30+ the layout draws edge to edge. The insets of the system bars, cutout and
        // keyboard become scroll padding, so content stays visible above the keyboard. The insets
        // are returned unconsumed. The appearance call is posted so it runs after the view is
        // attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) @Suppress("DEPRECATION") window.setDecorFitsSystemWindows(false); scroll.post { val light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS; @Suppress("DEPRECATION") scroll.windowInsetsController?.setSystemBarsAppearance(light,light) }; scroll.setOnApplyWindowInsetsListener { v,i-> val x=i.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout() or WindowInsets.Type.ime()); v.setPadding(x.left,x.top,x.right,x.bottom); i } }
        setContentView(scroll)
        // status is the TextView returned by label, which refresh later rewrites.
        label("NORDVALE    /    MLS    ·    $VERSION", 13f, "#1C4F8B"); label("Strážce", 35f, "#11365C"); status = label("", 16f, "#0C6A54")
        // The stored name takes priority, Build.MODEL is the default, and input is capped at 64
        // characters.
        label("Název zařízení", 14f); device = EditText(this).apply { isSingleLine = true; filters = arrayOf(InputFilter.LengthFilter(64)); setText(p.getString("name", Build.MODEL)); col.addView(this) }
        val localCode = intent.getStringExtra("localCode").orEmpty()
        if (localCode.isNotEmpty()) label("Účet MLS · ${intent.getStringExtra("localWho")} · ${if (intent.getBooleanExtra("localPersonal", false)) "Osobní telefon" else "Pouze monitoring"}")
        // The field is hidden, and with saving disabled its text is not restored when the activity
        // is recreated.
        pin = EditText(this).apply { hint = "Ruční kód (záloha)"; isSingleLine = true; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS; isSaveEnabled = false; visibility = View.GONE; col.addView(this) }
        label("Co smí sledovat Maják", 20f, "#11365C")
        // Each checkbox starts checked only if its key is in the saved "opts" set.
        labels.forEach { (key,title) -> choices[key] = CheckBox(this).apply { text = title; isChecked = key in p.getStringSet("opts",emptySet())!!; col.addView(this) } }
        label("I bez měření bude MLS dostávat údaje o tomto zařízení a ověření klíče. Android plánuje kontroly přibližně po 30 minutách a při úspoře baterie je může odložit.")
        action = button("Spárovat", true) { val localCode=localCode.ifEmpty { pin.text.toString() }; val name=device.text.toString().trim(); val opts=choices.filterValues { it.isChecked }.keys.toSet()
            // A pairing code is required unless the device is already paired and no local code was passed
            if (name.isBlank() || (!p.contains("id") || localCode.isNotEmpty()) && !localCode.matches(Regex("[0-9A-F]{16}"))) { status.setText("Zkontrolujte název a kód."); return@button }
            // The dialog lists every info value and then the titles of the chosen options. On
            // confirmation the button is disabled and the work moves to queue. After send
            // succeeds, the code stores monitorOnly only for a local code, then calls job and sets
            // enabled. Any exception shows the retry message, and finally always re-enables the
            // button.
            val payload=scan(this,opts,name).getJSONObject("info"); AlertDialog.Builder(this).setTitle("Povolit odesílání do MLS?").setMessage(payload.keys().asSequence().joinToString("\n"){payload.optString(it)} + "\n\nVeřejný klíč zařízení a vybraná měření\n" + opts.joinToString(", "){labels[it]!!})
                .setNegativeButton("Zrušit",null).setPositiveButton("Povolit") { _, _ -> action.isEnabled=false; status.setText("Ověřuji…"); queue.execute { try { send(this,opts,name,localCode); if (localCode.isNotEmpty()) p.edit().putBoolean("monitorOnly", !intent.getBooleanExtra("localPersonal", false)).apply(); job(this,true); p.edit().putBoolean("enabled",true).apply(); runOnUiThread { pin.setText(""); refresh(); if (localCode.isNotEmpty()) AlertDialog.Builder(this).setTitle("Propojeno s MLS").setMessage(if (intent.getBooleanExtra("localPersonal", false)) "Vraťte se na stránku Moje zařízení a dokončete aktivaci osobního klíče." else "Telefon je připojen pro monitoring.").setPositiveButton("Zpět do MLS") { _, _ -> finish() }.setOnCancelListener { finish() }.show() } } catch (e: Exception) { runOnUiThread { status.setText("MLS ověření nepřijalo. Zkontrolujte připojení a platnost kódu, zkuste znovu za minutu.") } } finally { runOnUiThread { action.isEnabled=true } } } }.show() }
        // Pausing clears enabled and calls job with false; stored data is left untouched.
        pause = button("Pozastavit odesílání") { p.edit().putBoolean("enabled",false).apply(); job(this,false); refresh() }
        button("Načíst párovací QR kód") { startActivityForResult(Intent(this, ScanActivity::class.java), 56) }
        button("Otevřít moje zařízení v MLS") { startActivity(Intent(this, OpenDevicesActivity::class.java)) }
        // The picked document comes back in onActivityResult with request 55.
        button("Ověřit staženou aktualizaci") { startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).setType("application/vnd.android.package-archive").addCategory(Intent.CATEGORY_OPENABLE), 55) }
        // refresh must run last because it reads status, pause and action, which throw if still
        // uninitialized.
        label("Při ztrátě telefonu odvolejte zařízení v MLS. Pozastavením se uložené údaje nesmažou."); refresh()
    }
    // 56: scanned pairing QR code; 55: picked APK whose hash is checked against the stored release signature
    override fun onActivityResult(request:Int,result:Int,data:Intent?) { super.onActivityResult(request,result,data); if (request==56&&result==RESULT_OK){val v=data?.getStringExtra("code").orEmpty(); if(v.matches(Regex("MLSP:[0-9A-F]{16}"))){pin.setText(v.drop(5));status.setText("QR kód načten. Zkontrolujte název a potvrďte párování.");action.performClick()}else status.setText("Použijte párovací QR kód z nabídky Přidat zařízení."); return}; val uri=data?.data ?: return; if(result!=RESULT_OK||request!=55)return; queue.execute{ val ok=runCatching{ val p=prefs(this); val version=p.getString("version","").orEmpty(); check(version.matches(Regex("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}")) && versionValue(version)>=versionValue(VERSION))
                // The file is hashed in 32 KiB chunks, so the whole APK is never held in memory. A
                // null stream throws and counts as a failure.
                val digest=MessageDigest.getInstance("SHA-256"); contentResolver.openInputStream(uri)!!.use{s->val b=ByteArray(32768);while(true){val n=s.read(b);if(n<0)break;digest.update(b,0,n)}}
                val pub=KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(bytes("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEbY6wiV3dzTuHwWcGos5/sVWargTLObYy+rmBtgkqVbTuwthRZ5TqmF5Fw1AjSqfAzawWFidUhdjHc7hT/rkCxA==")))
                // The signed message is "strazce-v1|android|version|hex SHA-256" built from the
                // stored version and the computed digest. Any exception, including a bad stored
                // signature, becomes false through getOrDefault.
                Signature.getInstance("SHA256withECDSA").run{initVerify(pub);update("strazce-v1|android|$version|${hex(digest.digest())}".toByteArray());verify(bytes(p.getString("signature","")!!))}}.getOrDefault(false)
            // The result toast is posted to the UI thread because this runs on queue.
            runOnUiThread{Toast.makeText(this,if(ok)"Platný podpis vydání MLS" else "Ověření vydání selhalo",Toast.LENGTH_LONG).show()}}}
}
