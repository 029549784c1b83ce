/*
 * Handles PackageInstaller session results. A pending user action tries to launch the system
 * confirmation Intent carried in the extras. Any other status, or a failed launch, shows a long
 * toast: one text for success, one for abort, one for a block, and a generic one for everything
 * else.
 */
package cz.brivotra.strazce

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast

class InstallResult : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status also reads as pending user action, so with no launchable Intent it falls
        // through to the generic failure text.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        // Pending user action: show the system confirmation screen
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val action = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context has no task to start
            // the activity in.
            if (action != null && runCatching { context.startActivity(action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess) return
        }
        val text = when (status) {
            PackageInstaller.STATUS_SUCCESS -> "Strážce byl aktualizován."
            PackageInstaller.STATUS_FAILURE_ABORTED -> "Instalace zrušena. Aktualizaci můžete spustit později."
            PackageInstaller.STATUS_FAILURE_BLOCKED -> "Android instalaci nepovolil. Ochranu telefonu ponechte zapnutou."
            else -> "Instalaci se nepodařilo dokončit. Původní verze zůstává."
        }
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }
}
