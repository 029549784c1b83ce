/*
 * Ticks once a second on the activity's handler, rewriting each countdown label from serverTime.
 * At most every 4 seconds it refreshes the overview on the shared queue. The request captures
 * viewToken, and the answer is dropped if the token, busy, pending or data changed meanwhile.
 */
package cz.brivotra.strazce

import android.os.SystemClock
import android.widget.TextView
import org.json.JSONObject

class TickRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        // Returning here skips the reschedule at the end, so the loop stops until run is posted
        // again.
        if (!activity.foreground) return
        for ((label, deadline, prefix) in activity.clocks) label.text = if (activity.serverTime() >= deadline) "Platnost skončila" else prefix + activity.timeLeft(deadline)
        val now = SystemClock.elapsedRealtime()
        if (!activity.busy && !activity.refreshing && activity.pending == null && activity.data != null && activity.viewToken.isNotEmpty() && now - activity.lastRefresh >= 4000) {
            // refreshing is set before the request so that later ticks skip while it is in flight;
            // it is cleared on the UI thread.
            activity.lastRefresh = now; activity.refreshing = true; val viewed = activity.viewToken
            queue.execute {
                val answer = runCatching { post(JSONObject().put("view", viewed), "/telefon/prehled/") }.getOrNull()
                activity.runOnUiThread {
                    activity.refreshing = false
                    if (!activity.foreground || activity.isDestroyed || activity.busy || activity.pending != null || activity.viewToken != viewed || activity.data == null) return@runOnUiThread
                    // A failed refresh drops the overview only after more than 20 seconds without
                    // success; if lastOk was 15 seconds ago, the old data stays.
                    if (answer != null) activity.acceptState(answer, true) else if (SystemClock.elapsedRealtime() - activity.lastOk > 20_000) { activity.data = null; activity.viewToken = ""; activity.message = "Přehled nelze obnovit. Zkontrolujte připojení a ověřte totožnost."; activity.draw() }
                    if (answer != null) activity.lastOk = SystemClock.elapsedRealtime()
                }
            }
        }
        activity.handler.postDelayed(this, 1_000)
    }
}
