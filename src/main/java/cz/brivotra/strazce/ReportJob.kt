/*
 * Runs scheduled jobs on the shared queue. Job 7072 checks for a release on the stored channel.
 * Every other job sends the device report unless seen is within the last 20 seconds. onStartJob
 * returns true because the work ends later through jobFinished.
 */
package cz.brivotra.strazce

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build

class ReportJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        queue.execute {
            val preferences = prefs(this)
            // Release check, retried up to three times while the device is registered
            if (params.jobId == UPDATE_JOB) {
                val failed = runCatching { checkRelease(this, preferences.getString("channel", "stable")!!) }.isFailure
                preferences.edit().putInt("updateRetries", if (failed) preferences.getInt("updateRetries", 0) + 1 else 0).apply()
                // The counter rises on each failure and resets on success, so failures 1 and 2 ask
                // for a retry and the third does not; an unregistered device never retries.
                jobFinished(params, failed && preferences.contains("id") && preferences.getInt("updateRetries", 0) < 3)
                return@execute
            }
            val elapsed = System.currentTimeMillis() - preferences.getLong("seen", 0)
            // seen within 0 to 20000 ms counts as done; a seen time in the future gives a negative
            // elapsed and forces a send.
            val recent = elapsed in 0 until 20_001
            // A disabled or unregistered device sends nothing, yet the job still counts as
            // successful.
            val ok = recent || try { if (preferences.getBoolean("enabled", false) && preferences.contains("id")) send(this, preferences.getStringSet("opts", emptySet())!!.toSet(), preferences.getString("name", Build.MODEL)!!, ""); true } catch (_: Exception) { false }
            jobFinished(params, !ok)
        }
        return true
    }
    /**
     * Returning true asks the scheduler to run the job again after an early stop.
     */
    override fun onStopJob(params: JobParameters) = true
}
