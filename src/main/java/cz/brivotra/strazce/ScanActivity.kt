/*
 * Scans QR codes with the legacy Camera API and returns the first accepted code to the caller as
 * the code extra with RESULT_OK. Once camera permission is granted, preview builds a SurfaceView
 * whose callbacks open the camera, configure it and attach a frame callback. Frames are throttled,
 * copied and decoded on the shared queue. The scanning flag, cleared on the UI thread, keeps only
 * one decode in flight at a time. A denied permission or a camera error finishes the activity
 * without a result.
 */
package cz.brivotra.strazce

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Camera
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

class ScanActivity : Activity(), SurfaceHolder.Callback {
    /**
     * Held so that surfaceDestroyed can release it; null while no camera is open.
     */
    private var camera: Camera? = null
    /**
     * True while a frame decode is queued or running, so new frames are skipped.
     */
    private var scanning = false
    /**
     * elapsedRealtime of the last frame accepted for decoding.
     */
    private var last = 0L
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) requestPermissions(arrayOf(android.Manifest.permission.CAMERA), 77) else preview()
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as happens when the request is cancelled, counts as a denial and
        // closes the scanner.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) preview() else finish()
    }
    private fun preview() {
        setContentView(FrameLayout(this).apply {
            val surface = SurfaceView(this@ScanActivity)
            surface.holder.addCallback(this@ScanActivity)
            addView(surface)
            // The caption is full width and 88 dp tall, pinned to the bottom over the preview.
            addView(TextView(this@ScanActivity).apply { setBackgroundColor(color("#CC103638")); setTextColor(Color.WHITE); text = "Načtěte QR kód z portal.example"; textSize = 17f; gravity = Gravity.CENTER }, FrameLayout.LayoutParams(-1, this@ScanActivity.dp(88), Gravity.BOTTOM))
        })
    }
    @Suppress("DEPRECATION")
    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            // If the camera cannot be opened or configured, the catch shows a toast and finishes.
            Camera.open().also { opened ->
                camera = opened
                val params = opened.parameters
                // Continuous focus is set only when it is listed as supported, because an
                // unsupported value makes the parameter update throw.
                if (params.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                opened.parameters = params
                // Rotating by 90 degrees affects only the on-screen preview; the frame bytes
                // passed to the callback stay unrotated.
                opened.setDisplayOrientation(90)
                opened.setPreviewDisplay(holder)
                // Decode at most one frame every 280 ms, off the UI thread
                opened.setPreviewCallback { data, source ->
                    if (data == null || scanning || SystemClock.elapsedRealtime() - last <= 280) return@setPreviewCallback
                    scanning = true; last = SystemClock.elapsedRealtime()
                    // The preview size is read and the frame copied now, so the background decode
                    // works on a fixed snapshot.
                    val size = source.parameters.previewSize; val bytes = data.copyOf()
                    queue.execute {
                        val text = runCatching {
                            // Only the luminance plane is read: the first width×height bytes of
                            // the frame, for example 307200 bytes at 640×480, with no crop and no
                            // mirroring.
                            val bitmap = BinaryBitmap(HybridBinarizer(PlanarYUVLuminanceSource(bytes, size.width, size.height, 0, 0, size.width, size.height, false)))
                            // decode throws when no QR code is found, and runCatching turns that
                            // into null so the frame is simply dropped.
                            QRCodeReader().decode(bitmap).text
                        }.getOrNull()
                        runOnUiThread {
                            scanning = false
                            // Only full matches of the four prefixed formats are accepted: MLS1
                            // with 32 URL-safe characters, MLSP with 16 uppercase hex digits, MLSK
                            // with 20 uppercase hex digits, or MLSC with 40 lowercase hex digits.
                            // Any other code keeps the scanner open.
                            if (!isFinishing && !isDestroyed && text?.matches(Regex("MLS1:[A-Za-z0-9_-]{32}|MLSP:[A-F0-9]{16}|MLSK:[A-F0-9]{20}|MLSC:[a-f0-9]{40}")) == true) {
                                setResult(RESULT_OK, Intent().putExtra("code", text))
                                finish()
                            }
                        }
                    }
                }
                opened.startPreview()
            }
        } catch (_: Exception) { Toast.makeText(this, "Fotoaparát není dostupný.", Toast.LENGTH_LONG).show(); finish() }
    }
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
    @Suppress("DEPRECATION")
    override fun surfaceDestroyed(holder: SurfaceHolder) { camera?.setPreviewCallback(null); camera?.release(); camera = null }
}
