/*
 * Once the app's own package has been replaced, and only if an id is already stored in the
 * preferences from prefs, this clears the release-check retry counter and queues job 7072 for
 * ReportJob whenever any network is available.
 */
package cz.brivotra.strazce

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

class AfterUpdate : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED || !prefs(context).contains("id")) return
        // Clearing the counter first lets the new install start with a fresh budget of up to three
        // failed runs in ReportJob.
        prefs(context).edit().remove("updateRetries").apply()
        // UPDATE_JOB is the release check handled by ReportJob
        val releaseCheck = JobInfo.Builder(UPDATE_JOB, ComponentName(context, ReportJob::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build()
        context.getSystemService(JobScheduler::class.java).schedule(releaseCheck)
    }
}
