/*
 * Client of the MLS distribution feed for one app. The tester id from joining the testing feed is
 * kept in the preferences file "distribuce"; latest asks for the newest release offered to that id
 * (the stable one while it is empty) and download opens that build's APK.
 */
package cz.brivotra.distribuce

import android.content.Context
import cz.brivotra.strazce.SITE
import cz.brivotra.strazce.post
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class BetaFeed(context: Context, private val app: String) {
    private val saved = context.getSharedPreferences("distribuce", 0)
    fun id(): String = saved.getString(app, "").orEmpty()
    fun testing(on: Boolean, code: String) {
        val answer = post(JSONObject().put("action", "testing").put("app", app).put("on", on).put("code", code).put("id", id()), "/distribuce/v1/")
        saved.edit().putString(app, if (on) answer.getString("id") else "").apply()
    }
    fun latest(): JSONObject = post(JSONObject().put("action", "latest").put("app", app).put("id", id()), "/distribuce/v1/").getJSONObject("release")
    fun download(code: Long) = (URL("$SITE/distribuce/v1/apk?app=${URLEncoder.encode(app, "UTF-8")}&code=$code").openConnection() as HttpURLConnection).apply { requestMethod = "GET"; connectTimeout = 14000; readTimeout = 16000 }
}
