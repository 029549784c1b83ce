/*
 * Collects device health data, signs it with a key kept in the Android keystore, reports it to a
 * server, and then checks, downloads and stages app updates. job schedules a periodic ReportJob.
 * send builds a report with scan, fetches a one-time nonce, signs the body and posts it through
 * post, then turns the reply into notices and saved preferences. Release data comes either from
 * that reply or from checkRelease, which verifies a signature and the channel; downloadUpdate and
 * prepareUpdate then fetch the APK, check it and hand it to the package installer. Two keys are
 * kept: a device key from makeKey and a user-authenticated key from personalKey, both used through
 * packet and call.
 */
package cz.brivotra.strazce

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.BatteryManager
import android.os.Build
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64

import cz.brivotra.distribuce.BetaFeed

import java.io.File
import java.net.URL
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.concurrent.Executors

import javax.net.ssl.HttpsURLConnection

import org.json.JSONArray
import org.json.JSONObject

/**
 * Kept in the a.b.c form that versionValue accepts; it is compared against release versions and
 * sent both as the app field and as sentVersion.
 */
const val VERSION = "1.11.0"
/**
 * Base for every request made by post; path arguments are appended directly, so they start with a
 * slash.
 */
const val SITE = "https://guard.example"
const val PROFILE = "$SITE/profil/?cast=zarizeni"
/**
 * Alias of the device signing key created by makeKey; it signs reports in send and the device
 * packets built in checkRelease and call.
 */
const val ALIAS = "mls.strazce.v1"
/**
 * Alias of the user-authenticated key created by personalKey; call signs every outer request with
 * it, and enrolment also exposes its public point.
 */
private const val PERSONAL = "mls.personal.1"
/**
 * JobScheduler keeps one job per id, so scheduling JOB again replaces the earlier periodic job
 * rather than adding a second one.
 */
private const val JOB = 7071
const val UPDATE_JOB = 7072
/**
 * A single-thread executor runs its tasks one at a time in submission order, so work sent to the
 * same executor never overlaps.
 */
val queue =
    Executors.newSingleThreadExecutor()
val updates =
    Executors.newSingleThreadExecutor()
/**
 * linkedMapOf keeps insertion order, so iterating shows the options in this order; the keys are
 * the option names that scan tests with in.
 */
val labels = linkedMapOf(
    "storage" to "Volné místo v úložišti",
    "battery" to "Nabití a stav baterie",
    "load" to "Využití paměti",
    "system" to "Bezpečnostní aktualizace a doba provozu",
)

/**
 * Mode 0 is MODE_PRIVATE. This one file holds channel, personal, event, notified, id, release,
 * version, signature and the last sent name and opts, which send and checkRelease read and write.
 */
fun prefs(c: Context) =
    c.getSharedPreferences("guard", 0)

/**
 * Returns a fresh AndroidKeyStore handle on each call; load(null) must run before any lookup, and
 * with no stream it just opens the platform store.
 */
fun store() =
    KeyStore.getInstance("AndroidKeyStore")
        .apply { load(null) }

/**
 * NO_WRAP gives a single line with no newline characters, so the value fits inside a JSON string
 * field.
 */
private fun b64(b: ByteArray) =
    Base64.encodeToString(
        b,
        Base64.NO_WRAP,
    )

/**
 * DEFAULT decoding accepts both wrapped and unwrapped input.
 */
fun bytes(v: String) =
    Base64.decode(v, Base64.DEFAULT)

/**
 * Masking with 255 turns each signed byte into 0..255, so every byte gives exactly two lowercase
 * digits: a byte of -1 becomes ff, and 32 digest bytes give 64 characters.
 */
fun hex(b: ByteArray) =
    b.joinToString("") {
        "%02x".format(it.toInt() and 255)
    }

// "a.b.c" with 1-3 digits per part, packed as a*1000000 + b*1000 + c; -1 if malformed.
fun versionValue(v: String): Int {
    val a = v.split(".")
    // Anything other than three parts of one to three ASCII digits is rejected here, so 1.2,
    // 1.-1.0 and 1.1000.0 all return -1 before toInt could throw or a part could overflow its
    // slot.
    if (
        a.size != 3 ||
        a.any {
            it.length !in 1..3 ||
                it.any { c -> c !in '0'..'9' }
        }
    ) {
        return -1
    }
    // Folding left to right packs each part into three decimal places. For example, 1.11.0 gives
    // ((0*1000+1)*1000+11)*1000+0 = 1011000, which sorts above 1.9.99 = 1009099. The largest
    // value, 999999999, still fits in an Int.
    return a.fold(0) { x, y ->
        x * 1000 + y.toInt()
    }
}

/**
 * Schedules or cancels the periodic report job. When on, it asks for any network, a 30-minute
 * period (1800000 ms) and persistence across reboots. check throws IllegalStateException if the
 * scheduler does not return RESULT_SUCCESS, so the caller sees the failure instead of running on
 * without a job.
 */
fun job(
    c: Context,
    on: Boolean,
) {
    val j =
        c.getSystemService(
            JobScheduler::class.java,
        )

    if (!on) {
        j.cancel(JOB)
        return
    }

    check(
        j.schedule(
            JobInfo.Builder(
                JOB,
                ComponentName(
                    c,
                    ReportJob::class.java,
                ),
            )
                .setRequiredNetworkType(
                    JobInfo.NETWORK_TYPE_ANY,
                )
                .setPeriodic(
                    30 * 60_000L,
                )
                .setPersisted(true)
                .build(),
        ) == JobScheduler.RESULT_SUCCESS,
    )
}

/**
 * Creates the P-256 device key inside AndroidKeyStore on first use and reuses it afterwards; it
 * allows only signing with SHA-256. send and packet read its certificate, so makeKey must have run
 * before those lookups.
 */
fun makeKey(): PrivateKey {
    if (
        !store().containsAlias(
            ALIAS,
        )
    ) {
        KeyPairGenerator
            .getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                "AndroidKeyStore",
            ).apply {
                initialize(
                    KeyGenParameterSpec
                        .Builder(
                            ALIAS,
                            KeyProperties.PURPOSE_SIGN,
                        )
                        .setAlgorithmParameterSpec(
                            ECGenParameterSpec(
                                "secp256r1",
                            ),
                        )
                        .setDigests(
                            KeyProperties
                                .DIGEST_SHA256,
                        )
                        .build(),
                )
                generateKeyPair()
            }
    }

    // The cast holds because this alias is created only as a key pair, so getKey returns its
    // private key entry.
    return store().getKey(
        ALIAS,
        null,
    )
        as PrivateKey
}

/**
 * Sends one JSON object to SITE plus path and returns the reply parsed as a JSON object. It blocks
 * the calling thread for up to 14 s to connect and 16 s per read. Redirects are not followed, so a
 * 3xx reply fails the status check like any other non-200 code and throws IllegalStateException
 * with the code in its message; a reply that is not JSON throws JSONException.
 */
fun post(
    data: JSONObject,
    path: String = "/strazce/v1/",
) =
    (
        URL(
            SITE + path,
        ).openConnection()
            as HttpsURLConnection
    ).run {
        try {
            requestMethod = "POST"
            doOutput = true
            instanceFollowRedirects =
                false
            connectTimeout = 14000
            readTimeout = 16000
            setRequestProperty(
                "Content-Type",
                "application/json",
            )

            // The object is serialised once here; writing the body and then reading responseCode
            // is what carries out the exchange.
            outputStream.use {
                it.write(
                    data.toString().toByteArray(),
                )
            }

            val status = responseCode
            check(
                status == 200,
            ) { "MLS " + status }

            JSONObject(
                inputStream
                    .bufferedReader()
                    .use { it.readText() },
            )
        } finally {
            // Runs on success and on every exception, so the connection is released even when
            // check or parsing throws.
            disconnect()
        }
    }

/**
 * Builds the report without any network use. info is filled on every call, while each metrics
 * group is added only when its option name is in options, and the consent array echoes exactly
 * those options. An empty set yields an empty metrics object.
 */
fun scan(
    c: Context,
    options: Set<String>,
    name: String,
): JSONObject {
    val memory =
        ActivityManager.MemoryInfo()

    c.getSystemService(
        ActivityManager::class.java,
    ).getMemoryInfo(memory)

    val display =
        c.resources.displayMetrics

    // ram uses Locale.US so the decimal separator is a dot: a totalMem of 8589934592 bytes gives
    // 8.0 GiB. cpu is the first supported ABI, or an empty string when there is none.
    val info =
        JSONObject()
            .put(
                "system",
                "Android " +
                    Build.VERSION.RELEASE,
            )
            .put(
                "name",
                name,
            )
            .put(
                "vendor",
                Build.MANUFACTURER,
            )
            .put(
                "model",
                Build.MODEL,
            )
            .put(
                "board",
                Build.BOARD,
            )
            .put(
                "screen",
                "${display.widthPixels} × ${display.heightPixels}",
            )
            .put(
                "ram",
                "%.1f GiB".format(
                    Locale.US,
                    memory.totalMem /
                        1_073_741_824.0,
                ),
            )
            .put(
                "cores",
                Runtime
                    .getRuntime()
                    .availableProcessors()
                    .toString(),
            )
            .put(
                "cpu",
                Build
                    .SUPPORTED_ABIS
                    .firstOrNull()
                    .orEmpty(),
            )
            .put(
                "app",
                VERSION,
            )

    // The fingerprint is left out when ANDROID_ID is null or empty. Otherwise the id is hashed
    // with a fixed prefix and cut to 24 hex characters (12 bytes), and the report carries only
    // that prefix.
    Settings.Secure.getString(
        c.contentResolver,
        Settings.Secure.ANDROID_ID,
    )
        .orEmpty()
        .let { id ->
            if (id.isNotEmpty()) {
                info.put(
                    "fingerprint",
                    hex(
                        MessageDigest
                            .getInstance(
                                "SHA-256",
                            )
                            .digest(
                                "strazce-app-v1|$id"
                                    .toByteArray(),
                            ),
                    ).take(24),
                )
            }
        }

    val metrics = JSONObject()
    // Used share of RAM in percent: 2 GiB available of 8 GiB total gives (1 - 0.25) * 100 = 75.0.
    if ("load" in options) {
        metrics.put(
            "ram_pct",
            (1 -
                memory.availMem.toDouble() /
                memory.totalMem) * 100.0,
        )
    }
    // elapsedRealtime counts time since boot including deep sleep; dividing by 3600000 gives
    // hours, so 90000000 ms becomes 25.0.
    if ("system" in options) {
        metrics
            .put(
                "patch",
                Build
                    .VERSION
                    .SECURITY_PATCH,
            ).put(
                "uptime_h",
                SystemClock
                    .elapsedRealtime() /
                    3_600_000.0,
            )
    }
    // Measures the volume holding the app's files directory in decimal gigabytes (10^9 bytes);
    // 32000000000 bytes free of 128000000000 total gives free_pct 25.0.
    if ("storage" in options) {
        StatFs(c.filesDir.path).run {
            metrics
                .put(
                    "free_gb",
                    availableBytes /
                        1_000_000_000.0,
                )
                .put(
                    "total_gb",
                    totalBytes /
                        1_000_000_000.0,
                )
                .put(
                    "free_pct",
                    availableBytes *
                        100.0 /
                        totalBytes,
                )
        }
    }
    if ("battery" in options) {
        // With a null receiver, registerReceiver registers nothing and returns the last sticky
        // battery broadcast. If that is null, no battery fields are added.
        c.registerReceiver(
            null,
            IntentFilter(
                Intent.ACTION_BATTERY_CHANGED,
            ),
        )?.let { e ->
            val level =
                e.getIntExtra(
                    BatteryManager
                        .EXTRA_LEVEL,
                    -1,
                )
            val scale =
                e.getIntExtra(
                    BatteryManager
                        .EXTRA_SCALE,
                    -1,
                )
            // Guards against the -1 default for a missing extra and against a zero scale; level 45
            // of scale 100 gives 45.0.
            if (level >= 0 && scale > 0) {
                metrics.put(
                    "battery_pct",
                    level * 100.0 / scale,
                )
            }
            // Any nonzero plugged value, whether AC, USB or wireless, counts as connected.
            metrics.put(
                "charge",
                if (
                    e.getIntExtra(
                        BatteryManager
                            .EXTRA_PLUGGED,
                        0,
                    ) > 0
                ) {
                    "Připojeno"
                } else {
                    "Baterie"
                },
            )
            // Only the good, overheat and dead health codes get their own label; every other code,
            // including the default 0, gets the undetermined label.
            metrics.put(
                "battery_health",
                when (
                    e.getIntExtra(
                        BatteryManager
                            .EXTRA_HEALTH,
                        0,
                    )
                ) {
                    BatteryManager
                        .BATTERY_HEALTH_GOOD -> "V pořádku"
                    BatteryManager
                        .BATTERY_HEALTH_OVERHEAT -> "Přehřátí"
                    BatteryManager
                        .BATTERY_HEALTH_DEAD -> "Porucha"
                    else -> "Neurčeno"
                },
            )
        }
    }

    // send extends this top-level object with channel, code and nonce before it is serialised and
    // signed.
    return JSONObject()
        .put(
            "info",
            info,
        ).put(
            "metrics",
            metrics,
        ).put(
            "v",
            1,
        ).put(
            "consent",
            JSONArray(
                options.toList(),
            ),
        ).put(
            "platform",
            "android",
        )
}

/**
 * Runs one full report round: scan, enrich, fetch a nonce, sign and post, then act on the reply.
 * It blocks on two or three network calls and throws on any failed step. Nothing is written to
 * preferences before the ok check, so a failure up to that point leaves the saved state untouched.
 */
fun send(
    c: Context,
    opts: Set<String>,
    name: String,
    code: String,
) {
    val report =
        scan(
            c,
            opts,
            name,
        )
    // The channel defaults to stable when it was never set, and it is also copied into info as
    // update, so both fields carry the same value.
    report.put(
        "channel",
        prefs(
            c,
        ).getString(
            "channel",
            "stable",
        ),
    )
    report
        .getJSONObject(
            "info",
        ).put(
            "update",
            prefs(
                c,
            ).getString(
                "channel",
                "stable",
            ),
        )

    // makeKey must run before the certificate lookup, because on first use it creates the entry
    // that getCertificate reads.
    val key = makeKey()
    val public =
        store()
            .getCertificate(ALIAS)
            .publicKey
    report
        .getJSONObject(
            "info",
        ).put(
            "security",
            runCatching {
                // Reports whether the device key is hardware-backed. From API 31, securityLevel
                // counts only a trusted environment or StrongBox; earlier releases use the
                // deprecated isInsideSecureHardware flag. Any exception while reading KeyInfo is
                // treated as not hardware-backed, so this label cannot stop the report.
                val info =
                    KeyFactory
                        .getInstance(
                            "EC",
                            "AndroidKeyStore",
                        ).getKeySpec(
                            key,
                            KeyInfo::class.java,
                        )

                if (
                    Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.S
                ) {
                    info.securityLevel in
                        setOf(
                            KeyProperties
                                .SECURITY_LEVEL_TRUSTED_ENVIRONMENT,
                            KeyProperties
                                .SECURITY_LEVEL_STRONGBOX,
                        )
                } else {
                    @Suppress(
                        "DEPRECATION",
                    )
                    info.isInsideSecureHardware
                }
            }.getOrElse { false }.let {
                if (
                    it
                ) {
                    "Android Keystore · hardware"
                } else {
                    "Android Keystore"
                }
            },
        )

    // code is added only when it is non-empty.
    if (
        code.isNotEmpty()
    ) {
        report.put(
            "code",
            code,
        )
    }

    // The nonce comes from a separate challenge request. It must be put into report before body is
    // taken below, so the signed body includes it.
    report.put(
        "nonce",
        post(
            JSONObject()
                .put(
                    "action",
                    "challenge",
                ),
        ).getString(
            "nonce",
        ),
    )

    // The signature is computed over exactly this string, and this same string, not a
    // re-serialised object, is what gets posted, so the bytes signed and the bytes sent match.
    val body =
        report.toString()
    // The public key travels as base64 X.509 DER, so the receiver can check sig against body with
    // SHA256withECDSA.
    val response =
        post(
            JSONObject()
                .put(
                    "body",
                    body,
                ).put(
                    "sig",
                    b64(
                        Signature
                            .getInstance(
                                "SHA256withECDSA",
                            ).apply {
                                initSign(
                                    key,
                                )
                                update(
                                    body.toByteArray(),
                                )
                            }.sign(),
                    ),
                ).put(
                    "key",
                    b64(
                        public
                            .encoded,
                    ),
                ),
        )

    // A reply without ok set to true stops the round here: getBoolean throws JSONException if ok
    // is missing, and check throws IllegalStateException if it is false.
    check(
        response.getBoolean(
            "ok",
        ),
    )

    // A missing security_event reads as 0.
    val event =
        response.optLong(
            "security_event",
            0,
        )
    val old =
        prefs(
            c,
        ).getLong(
            "event",
            0,
        )

    // Notifies only when the event counter has grown past a known earlier value and the personal
    // flag is on. The old > 0 test makes the first run, where old is the default 0, just record a
    // baseline: old 0 and event 5 gives no notice, while old 5 and event 6 does.
    if (
        event >
        old &&
        old > 0 &&
        prefs(
            c,
        ).getBoolean(
            "personal",
            false,
        )
    ) {
        notice(
            c,
            1,
            "Aktivita účtu MLS",
            "Zkontrolujte poslední přihlášení v aplikaci.",
        )
    }

    // On the dev channel the release comes from checkRelease, and its exceptions become null, so a
    // failed check skips the update notice but not the rest of send. On other channels the reply's
    // release object is used, which is null when absent.
    val update =
        if (
            prefs(
                c,
            ).getString(
                "channel",
                "stable",
            ) ==
            "dev"
        ) {
            runCatching {
                checkRelease(
                    c,
                    "dev",
                )
            }.getOrNull()
        } else {
            response.optJSONObject(
                "release",
            )
        }
    // Only a strictly newer release passes. A malformed release version gives -1 and never passes,
    // while release 1.12.0 (1012000) against 1.11.0 (1011000) does.
    if (
        update != null &&
        versionValue(
            update.optString(
                "version",
            ),
        ) >
        versionValue(
            VERSION,
        )
    ) {
        // The marker joins channel and version, for example dev:1.12.0. The notice is sent only
        // when the marker differs from the saved one, so each release notifies once per channel
        // across many job runs.
        val marker =
            update.optString(
                "channel",
            ) +
                ":" +
                update.getString(
                    "version",
                )
        if (
            prefs(
                c,
            ).getString(
                "notified",
                "",
            ) !=
            marker
        ) {
            notice(
                c,
                2,
                "Nová verze Strážce",
                "V MLS je dostupná verze " +
                    update
                        .getString(
                            "version",
                        ) +
                    ". Klepnutím otevřete Strážce.",
            )
            prefs(
                c,
            )
                .edit()
                .putString(
                    "notified",
                    marker,
                ).apply()
        }
    }

    // Saves the round's results in one editor. The inner apply is Kotlin's scope function, used to
    // add the release fields only when update is non-null; the final apply() is the editor's
    // asynchronous write. event is saved even when no notice was shown, so the next run compares
    // against it.
    prefs(
        c,
    )
        .edit()
        .putLong(
            "event",
            event,
        ).putString(
            "id",
            response.getString(
                "id",
            ),
        ).putString(
            "sentVersion",
            VERSION,
        ).putLong(
            "seen",
            System.currentTimeMillis(),
        ).apply {
            if (
                update != null
            ) {
                putString(
                    "release",
                    update.toString(),
                )
                putString(
                    "version",
                    update.optString(
                        "version",
                    ),
                )
                putString(
                    "signature",
                    update.optString(
                        "signature",
                    ),
                )
            }
        }.putString(
            "name",
            name,
        ).putStringSet(
            "opts",
            opts,
        ).apply()
}

/**
 * Fetches the newest release for stable or dev, verifies its signed metadata and saves it, then
 * returns the release object with channel and personal added. Any other channel, a failed
 * challenge or ticket request, bad metadata, a bad signature or a channel change in the meantime
 * throws before anything is saved.
 */
fun checkRelease(
    c: Context,
    ch: String,
): JSONObject {
    val saved = prefs(c)
    check(
        ch in
            setOf(
                "stable",
                "dev",
            ),
    )

    val feed = BetaFeed(
        c,
        "strazce",
    )
    // testing is called only for the dev channel, and only while feed.id() is empty.
    if (
        ch == "dev" &&
        feed.id().isEmpty()
    ) {
        feed.testing(
            true,
            "",
        )
    }
    val update =
        feed.latest().put(
            "channel",
            ch,
        )
    // send stores id after an accepted report. With a saved id, the personal flag comes fresh from
    // the server through a device-signed ticket request with its own nonce. Without one, the
    // stored flag (default false) is used and no request is made.
    val personal =
        if (
            saved.contains(
                "id",
            )
        ) {
            val ticket =
                post(
                    packet(
                        ALIAS,
                        JSONObject()
                            .put(
                                "v",
                                1,
                            ).put(
                                "scope",
                                "mls-android-update-1",
                            ).put(
                                "channel",
                                ch,
                            ).put(
                                "version",
                                VERSION,
                            ).put(
                                "nonce",
                                post(
                                    JSONObject()
                                        .put(
                                            "action",
                                            "challenge",
                                        ),
                                ).getString(
                                    "nonce",
                                ),
                            ),
                    ),
                )

            check(
                ticket.getBoolean(
                    "ok",
                ),
            )
            ticket.getBoolean(
                "personal",
            )
        } else {
            saved.getBoolean(
                "personal",
                false,
            )
        }

    val version =
        update.getString(
            "version",
        )
    val digest =
        update.getString(
            "sha256",
        )
    // Rejects a malformed version or 0.0.0, a digest that is not exactly 64 lowercase hex
    // characters, and a size outside 1 to 33554432 bytes (32 MiB). getString and getLong throw if
    // a field is absent.
    check(
        versionValue(
            version,
        ) >
            0 &&
            digest.matches(
                Regex(
                    "[a-f0-9]{64}",
                ),
            ) &&
            update
                .getLong(
                    "size",
                ) in
                1..
                    32L *
                    1024 *
                    1024,
    )

    // The signed message is strazce-v1|android|version|digest, so the signature ties the version
    // string to the file hash. It is checked against the public key embedded here in X.509 form.
    val ok =
        Signature
            .getInstance(
                "SHA256withECDSA",
            ).apply {
                initVerify(
                    KeyFactory
                        .getInstance(
                            "EC",
                        ).generatePublic(
                            X509EncodedKeySpec(
                                bytes(
                                    "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEbY6wiV3dzTuHwWcGos5/sVWargTLObYy+rmBtgkqVbTuwthRZ5TqmF5Fw1AjSqfAzawWFidUhdjHc7hT/rkCxA==",
                                ),
                            ),
                        ),
                )
                update(
                    (
                        "strazce-v1|android|" +
                            version +
                            "|" +
                            digest
                    ).toByteArray(),
                )
            }.verify(
                bytes(
                    update.getString(
                        "signature",
                    ),
                ),
            )
    check(ok)
    // This runs after all network calls and verification: if the saved channel no longer equals
    // ch, IllegalStateException is thrown and nothing is saved.
    check(ch == saved.getString("channel", "stable"))
    update.put("personal", personal)
    // The stored copy drops any ticket field from the release JSON, while the returned update
    // keeps it.
    saved
        .edit()
        .putString(
            "version",
            version,
        ).putString(
            "signature",
            update.getString(
                "signature",
            ),
        ).putString(
            "release",
            JSONObject(update.toString()).apply { remove("ticket") }.toString(),
        ).apply()
    // If the verified release is not newer than VERSION, any update notice with id 2 is cleared.
    if (
        versionValue(
            version,
        ) <=
        versionValue(
            VERSION,
        )
    ) {
        c.getSystemService(
            NotificationManager::class.java,
        ).cancel(
            2,
        )
    }
    return update
}

/**
 * Downloads the release's APK into a new temp file under cacheDir. The file is returned only after
 * the size, SHA-256, package name, version and signer checks pass. Once the connection is opened,
 * it is disconnected on every path, and the caller owns the returned file.
 */
fun downloadUpdate(
    c: Context,
    rel: JSONObject,
): File {
    val conn = BetaFeed(
        c,
        "strazce",
    ).download(
        rel.getLong(
            "code",
        ),
    )
    val file =
        File.createTempFile(
            "verified-",
            ".apk",
            c.cacheDir,
        )
    try {
        check(
            conn.responseCode ==
                200,
        )
        val digest =
            MessageDigest.getInstance(
                "SHA-256",
            )
        val expected =
            rel.getLong(
                "size",
            )
        var got =
            0L
        // Streams in 32 KiB chunks, writing and hashing each one. The size check runs before the
        // write, so a download longer than expected stops as soon as it passes size instead of
        // filling the cache.
        conn.inputStream.use { input ->
            file
                .outputStream()
                .use { output ->
                    val buffer =
                        ByteArray(
                            32 * 1024,
                        )
                    while (
                        true
                    ) {
                        val read =
                            input.read(
                                buffer,
                            )
                        if (
                            read < 0
                        ) {
                            break
                        }
                        got +=
                            read
                        check(
                            got <=
                                expected,
                        )
                        output
                            .write(
                                buffer,
                                0,
                                read,
                            )
                        digest
                            .update(
                                buffer,
                                0,
                                read,
                            )
                    }
                }
        }
        // Both the exact byte count and the lowercase hex digest must match the release; a short
        // download, such as 1000 of 1024 bytes, fails here.
        check(
            got ==
                expected &&
                hex(
                    digest.digest(),
                ) ==
                rel.getString(
                    "sha256",
                ),
        )

        // getPackageArchiveInfo parses the downloaded file and returns null when it is not a
        // readable package; installed describes the running app.
        val found =
            @Suppress(
                "DEPRECATION",
            )
            c.packageManager
                .getPackageArchiveInfo(
                    file.absolutePath,
                    PackageManager
                        .GET_SIGNING_CERTIFICATES,
                )
        val installed =
            @Suppress(
                "DEPRECATION",
            )
            c.packageManager
                .getPackageInfo(
                    c.packageName,
                    PackageManager
                        .GET_SIGNING_CERTIFICATES,
                )
        // The APK must be a newer build of this package, signed by the same keys.
        check(
            found != null &&
                found.packageName ==
                c.packageName &&
                found.longVersionCode >
                installed.longVersionCode &&
                found.versionName ==
                rel.getString(
                    "version",
                ) &&
                found.signingInfo!!
                    .apkContentsSigners
                    .toSet() ==
                installed.signingInfo!!
                    .apkContentsSigners
                    .toSet(),
        )

        return file
    } catch (
        error: Exception,
    ) {
        // Deletes the partial or rejected file before rethrowing, so a failed call leaves no APK
        // behind in the cache.
        file.delete()
        throw error
    } finally {
        conn.disconnect()
    }
}

/**
 * Opens an installer session for a full install of this package, copies the APK into it as
 * base.apk and returns the session id without committing; from API 31 the user must confirm. A
 * write failure abandons the session and rethrows. The caller must commit or abandon the returned
 * id.
 */
fun prepareUpdate(
    c: Context,
    apk: File,
): Int {
    val packages =
        c.packageManager
            .packageInstaller
    val id =
        packages.createSession(
            PackageInstaller.SessionParams(
                PackageInstaller.SessionParams
                    .MODE_FULL_INSTALL,
            ).apply {
                setAppPackageName(
                    c.packageName,
                )
                setSize(
                    apk.length(),
                )
                if (
                    Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.S
                ) {
                    setRequireUserAction(
                        PackageInstaller.SessionParams
                            .USER_ACTION_REQUIRED,
                    )
                }
            },
        )

    try {
        packages.openSession(
            id,
        ).use { session ->
            session
                .openWrite(
                    "base.apk",
                    0,
                    apk.length(),
                ).use { output ->
                    apk
                        .inputStream()
                        .use { input ->
                            input.copyTo(
                                output,
                            )
                        }
                    // fsync flushes the written bytes to storage before the stream closes, so the
                    // session holds the complete file.
                    session
                        .fsync(
                            output,
                        )
                }
        }
    } catch (
        error: Exception,
    ) {
        packages.abandonSession(
            id,
        )
        throw error
    }
    return id
}

/**
 * Creates a second P-256 signing key that can be used only after the user authenticates. On API
 * 30+ the authorisation lasts 20 seconds and accepts strong biometrics or the device credential;
 * older releases use the deprecated duration setter with the same 20 seconds. Signing outside that
 * window fails in the keystore, so call must run soon after an authentication.
 */
fun personalKey(): PrivateKey {
    if (
        !store().containsAlias(
            PERSONAL,
        )
    ) {
        KeyPairGenerator
            .getInstance(
                "EC",
                "AndroidKeyStore",
            ).apply {
                initialize(
                    KeyGenParameterSpec
                        .Builder(
                            PERSONAL,
                            KeyProperties.PURPOSE_SIGN,
                        )
                        .setAlgorithmParameterSpec(
                            ECGenParameterSpec(
                                "secp256r1",
                            ),
                        )
                        .setDigests(
                            KeyProperties
                                .DIGEST_SHA256,
                        )
                        .setUserAuthenticationRequired(true)
                        .apply {
                            if (
                                Build.VERSION.SDK_INT >=
                                Build.VERSION_CODES.R
                            ) {
                                setUserAuthenticationParameters(
                                    20,
                                    KeyProperties.AUTH_BIOMETRIC_STRONG or
                                        KeyProperties.AUTH_DEVICE_CREDENTIAL,
                                )
                            } else {
                                @Suppress(
                                    "DEPRECATION",
                                )
                                setUserAuthenticationValidityDurationSeconds(
                                    20,
                                )
                            }
                        }
                        .build(),
                )
                generateKeyPair()
            }
    }

    return store().getKey(
        PERSONAL,
        null,
    )
        as PrivateKey
}

/**
 * Wraps data as key, body and sig. body is data serialised once, sig is a SHA256withECDSA
 * signature over that exact string made with the alias's private key, and key is the matching
 * base64 X.509 public key. The alias must already exist in the keystore.
 */
fun packet(
    alias: String,
    data: JSONObject,
) = data.toString().let { body ->
    val store =
        store()
    JSONObject()
        .put(
            "key",
            b64(
                store
                    .getCertificate(
                        alias,
                    ).publicKey
                    .encoded,
            ),
        ).put(
            "body",
            body,
        ).put(
            "sig",
            b64(
                Signature
                    .getInstance(
                        "SHA256withECDSA",
                    ).apply {
                        initSign(
                            store.getKey(
                                alias,
                                null,
                            )
                                as PrivateKey,
                        )
                        update(
                            body.toByteArray(),
                        )
                    }.sign(),
            ),
        )
}

/**
 * Lowercase hex SHA-256, always 64 characters.
 */
fun sha(v: ByteArray) =
    hex(
        MessageDigest
            .getInstance(
                "SHA-256",
            ).digest(v),
    )

/**
 * Sends one operation on the phone path, signed with the personal key. It mutates p by adding v, a
 * fresh nonce and scope, so the caller's object carries them afterwards. p must contain op or
 * getString throws, and enrolment also needs both keys to exist.
 */
fun call(p: JSONObject): JSONObject {
    p
        .put("v", 1)
        .put(
            "nonce",
            post(
                JSONObject().put(
                    "action",
                    "challenge",
                ),
            )
                .getString("nonce"),
        )
        .put("scope", "mls-mobile-1")

    if (
        p.getString("op") ==
        "enrol"
    ) {
        // The device key vouches for the raw EC point (last 65 bytes) of the personal key.
        val personal =
            store()
                .getCertificate(
                    PERSONAL,
                )
                .publicKey
                .encoded
        // The nested device packet is signed with the device key and reuses the outer nonce. For a
        // P-256 key the X.509 encoding is 91 bytes, so the range 26..91 is the 0x04-prefixed
        // uncompressed point.
        p.put(
            "device",
            packet(
                ALIAS,
                JSONObject()
                    .put(
                        "v",
                        1,
                    ).put(
                        "nonce",
                        p.getString(
                            "nonce",
                        ),
                    ).put(
                        "authorize",
                        sha(
                            personal.copyOfRange(
                                personal.size - 65,
                                personal.size,
                            ),
                        ),
                    ),
            ),
        )
    }

    // The outer packet is signed by the personal key, so the user must have authenticated within
    // the previous 20 seconds.
    return post(
        packet(
            PERSONAL,
            p,
        ),
        "/telefon/v1/",
    )
}

/**
 * Accepts forms such as #RRGGBB or #AARRGGBB and throws IllegalArgumentException on anything it
 * cannot parse.
 */
fun color(s: String) =
    Color.parseColor(s)

/**
 * Converts dp to pixels by truncation: 16 dp at density 2.75 is 44.0, giving 44, and 3 dp at 2.75
 * is 8.25, giving 8.
 */
fun Context.dp(
    v: Int,
) = (
    v *
        resources
            .displayMetrics
            .density
    ).toInt()

/**
 * A flat rectangle filled with bg, with its corner radius r given in dp.
 */
fun Context.rounded(
    bg: String,
    r: Int,
) = GradientDrawable().apply {
    setColor(
        color(
            bg,
        ),
    )
    cornerRadius =
        dp(
            r,
        ).toFloat()
}

/**
 * Shows a notification that opens MainActivity when tapped, and returns silently on Android 13+
 * when the notification permission is not granted. A later notice with the same id replaces the
 * earlier one, which keeps ids 1 and 2 from send and checkRelease to one notice each.
 */
fun notice(
    c: Context,
    id: Int,
    title: String,
    detail: String,
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        return
    }

    val manager =
        c.getSystemService(
            NotificationManager::class.java,
        )
    // Id 13 goes to a high-importance approvals channel; every other id goes to the
    // default-importance channel.
    val channelId = if (id == 13) "approvals" else "mls"
    // Creating a channel that already exists does not change its importance, so the settings from
    // the first creation stay.
    manager.createNotificationChannel(
        NotificationChannel(
            channelId,
            if (id == 13) {
                "Žádosti MLS"
            } else {
                "Strážce"
            },
            if (id == 13) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT,
        ),
    )
    // Using id as the request code gives each notification id its own PendingIntent. From API 31 a
    // mutability flag is required, and FLAG_IMMUTABLE satisfies that.
    val open =
        PendingIntent.getActivity(
            c,
            id,
            Intent(
                c,
                MainActivity::class.java,
            ),
            PendingIntent.FLAG_IMMUTABLE,
        )

    // VISIBILITY_PRIVATE hides the text on a secure lock screen, and auto-cancel removes the
    // notice when it is tapped.
    manager.notify(
        id,
        Notification.Builder(
            c,
            channelId,
        )
            .setSmallIcon(
                android.R.drawable.ic_lock_lock,
            ).setContentTitle(
                title,
            ).setContentText(
                detail,
            )
            .setVisibility(
                Notification.VISIBILITY_PRIVATE,
            ).setContentIntent(
                open,
            ).setAutoCancel(
                true,
            )
            .build(),
    )
}
