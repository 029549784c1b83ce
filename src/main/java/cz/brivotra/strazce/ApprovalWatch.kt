/*
 * Keeps a foreground service running that polls the server for pending approval requests and for a
 * count of foreign sign-ins, and notifies when either one changes. onCreate creates the
 * low-importance channel and pins an ongoing notification that opens MainActivity. It then
 * schedules the polling loop on a single background thread. Each round fetches a nonce, wraps an
 * alerts request carrying that nonce through packet, and posts it. The fields last and foreign are
 * read and written only inside that loop.
 */
package cz.brivotra.strazce

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class ApprovalWatch : Service() {
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Last pending value seen; notice 13 is raised only when a non-empty value differs from it, so
     * the same request is not announced every 10 seconds.
     */
    private var last = ""
    /**
     * -1 means no count has been fetched yet, so the first successful round only records a
     * baseline and never alerts; counts 2 then 3 raise notice 14 once.
     */
    private var foreign = -1L
    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * START_STICKY asks the system to recreate the service after it has been killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY
    override fun onCreate() {
        super.onCreate()
        val notifications = getSystemService(NotificationManager::class.java)
        notifications.createNotificationChannel(NotificationChannel("watch", "Sledování žádostí", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 12, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        startForeground(12, Notification.Builder(this, "watch")
            .setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle("MLS Strážce").setContentText("Čekám na žádosti z MLS")
            .setOngoing(true).setContentIntent(open).build())
        // Polls pending requests and foreign sign-ins every 10 seconds; failures are ignored until the next round
        worker.scheduleWithFixedDelay({ try {
            // A fresh nonce is requested every round; if either post throws, the round is skipped
            // and last and foreign keep their values.
            val challenge = post(JSONObject().put("action", "challenge")).getString("nonce")
            val alerts = JSONObject().put("op", "alerts").put("scope", "mls-alerts-1").put("nonce", challenge).put("v", 1)
            val state = post(packet(ALIAS, alerts), "/telefon/prehled/")
            val current = state.getString("pending")
            // An empty pending value cancels notice 13 even when it was never shown.
            if (current.isEmpty()) notifications.cancel(13) else if (last != current) notice(this, 13, "Žádost z MLS", "Otevřete Strážce a ověřte žádost.")
            last = current
            // A missing foreign field reads as 0, which never raises a notice and resets the
            // baseline to 0.
            val count = state.optLong("foreign")
            if (foreign >= 0 && count > foreign) notice(this, 14, "Přihlášení na cizím zařízení", "Zkontrolujte přehled ve Strážci.")
            foreign = count
        } catch (_: Throwable) {} }, 0, 10, TimeUnit.SECONDS)
    }
    /**
     * shutdownNow interrupts the polling thread so that it does not outlive the service.
     */
    override fun onDestroy() { worker.shutdownNow(); super.onDestroy() }
}
