/*
 * Feeds ScanActivity synthetic preview frames holding QR codes. It checks that the activity
 * finishes with a result only for an MLS code, not for an arbitrary link.
 */
package cz.brivotra.strazce

import android.app.Activity
import android.hardware.Camera
import android.os.Looper
import android.view.SurfaceView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import cz.brivotra.stubs.MlsServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {
    private val app = Lab.app()

    /** A preview frame whose luminance plane shows text as a QR code. */
    @Suppress("DEPRECATION")
    private fun frame(camera: Camera, text: String): ByteArray {
        // The code is drawn as a square whose side is the preview height, in the top-left corner
        // of the frame.
        val size = camera.parameters.previewSize; val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height)
        // The frame holds a full luminance plane plus half as many bytes again for colour. Every
        // byte starts at -1, the brightest luminance, and only dark modules in the luminance plane
        // are set to 0. A 640x480 preview gives 460 800 bytes.
        return ByteArray(size.width * size.height * 3 / 2) { -1 }.also { f -> for (y in 0 until qr.height) for (x in 0 until qr.width) if (qr[x, y]) f[y * size.width + x] = 0 }
    }

    @Suppress("DEPRECATION")
    @Test fun decodesKnownCodesFromPreviewOnly() {
        val scan = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        scan.surfaceCreated(Lab.views(scan).filterIsInstance<SurfaceView>().first().holder)
        val camera = ScanActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(scan) as Camera
        for (text in listOf("https://portal.example/", MlsServer.make("MLSK").getString("code"))) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            shadowOf(camera).invokePreviewCallback(frame(camera, text)); Lab.drain()
            assertEquals(text.startsWith("MLSK:"), scan.isFinishing)
        }
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        assertTrue(shadowOf(scan).resultIntent.getStringExtra("code")!!.startsWith("MLSK:"))
    }
}
