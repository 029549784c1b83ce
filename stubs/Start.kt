/*
 * The start: stands in for the Android host. Under Robolectric it starts the MLS server stand-in,
 * registers the AndroidKeyStore stand-in, launches the manifest's launcher activity and prints what
 * its screen shows. No test: run it with the README's start command.
 */
package cz.brivotra.stubs

import android.app.Activity
import cz.brivotra.strazce.Lab
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenu

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        MlsServer.start(); KeyStoreStub.install()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        println("== ${screen.title} (${launch.component!!.className})")
        Lab.views(screen).filterIsInstance<android.widget.TextView>().forEach { println((if (it is android.widget.Button) "[${it.text}]" else it.text.toString()).ifEmpty { return@forEach }) }
        val menu = RoboMenu(screen).also { screen.onCreateOptionsMenu(it) }
        (0 until menu.size()).forEach { println("menu: " + menu.getItem(it).title) }
    }
}
