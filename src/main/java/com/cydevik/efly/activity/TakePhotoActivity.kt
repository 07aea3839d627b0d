package com.cydevik.efly.activity

import android.content.Intent
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.Camera
import android.os.Bundle
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.cydevik.efly.BaseActivity
import com.cydevik.efly.CommonWebViewAct
import com.cydevik.efly.R
import com.cydevik.efly.utils.CLogger
import com.cydevik.efly.utils.GlobalPath
import com.cydevik.efly.widget.camera.FocusView
import java.io.File
import kotlin.math.roundToInt

/**
 * Photo screen opened from the camera guide: the back camera's preview under a grid. A tap focuses
 * on that spot; the shutter saves the picture as a JPEG in the image folder, hands its path to the
 * page (broadcast extra "photoPath") and closes. Back closes without a photo.
 */
class TakePhotoActivity : BaseActivity(), SurfaceHolder.Callback {

    private var camera: Camera? = null

    /** Degrees the preview is turned to stand upright on the screen. */
    private var displayOrientation = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.act_take_photo)
        val preview = findViewById<SurfaceView>(R.id.photo_preview)
        preview.holder.addCallback(this)
        preview.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) focusAt(v, event.x, event.y)
            true
        }
        findViewById<ImageView>(R.id.photo_shutter).setOnClickListener { shutter ->
            camera?.also {
                // One picture at a time: takePicture throws while the last one is still running.
                shutter.isEnabled = false
                it.takePicture(null, null) { data, _ -> savePhoto(data) }
            }
        }
        findViewById<TextView>(R.id.photo_back).setOnClickListener { finish() }
    }

    /** Opens the first back camera and starts its preview on the new surface. */
    override fun surfaceCreated(holder: SurfaceHolder) {
        val info = Camera.CameraInfo()
        val id = (0 until Camera.getNumberOfCameras()).firstOrNull {
            Camera.getCameraInfo(it, info)
            info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
        } ?: return
        try {
            val cam = Camera.open(id)
            camera = cam
            // Surface.ROTATION_0..270 are 0..3: the screen's turn in quarter turns.
            displayOrientation = (info.orientation - windowManager.defaultDisplay.rotation * 90 + 360) % 360
            cam.setDisplayOrientation(displayOrientation)
            cam.parameters = cam.parameters.also { it.setRotation(displayOrientation) }
            cam.setPreviewDisplay(holder)
            cam.startPreview()
        } catch (e: Exception) {
            CLogger.e("TakePhotoActivity", "camera failed: " + e.message)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.stopPreview()
        camera?.release()
        camera = null
    }

    /** Shows the focus frame at the tap and has the camera focus on that spot. */
    private fun focusAt(preview: View, x: Float, y: Float) {
        val cam = camera ?: return
        findViewById<FocusView>(R.id.photo_focus).also {
            it.x = x - it.width / 2f
            it.y = y - it.height / 2f
            it.startFocus()
        }
        try {
            val params = cam.parameters
            if (params.maxNumFocusAreas > 0) {
                // Focus areas run -1000..1000 across the sensor, unturned: map the tap back.
                val matrix = Matrix()
                matrix.setRotate(displayOrientation.toFloat())
                matrix.postScale(preview.width / 2000f, preview.height / 2000f)
                matrix.postTranslate(preview.width / 2f, preview.height / 2f)
                matrix.invert(matrix)
                val point = floatArrayOf(x, y)
                matrix.mapPoints(point)
                val cx = point[0].roundToInt().coerceIn(-900, 900)
                val cy = point[1].roundToInt().coerceIn(-900, 900)
                params.focusAreas = listOf(Camera.Area(Rect(cx - 100, cy - 100, cx + 100, cy + 100), 1000))
                cam.parameters = params
            }
            cam.cancelAutoFocus()
            cam.autoFocus { _, _ -> }
        } catch (e: Exception) {
            CLogger.e("TakePhotoActivity", "focus failed: " + e.message)
        }
    }

    private fun savePhoto(data: ByteArray) {
        try {
            val file = File(GlobalPath.getInstance().imagePath, "photo_${System.currentTimeMillis()}.jpg")
            file.parentFile?.mkdirs()
            file.writeBytes(data)
            Intent().also {
                it.action = CommonWebViewAct.broadcastAction()
                it.putExtra("photoPath", file.absolutePath)
                sendBroadcast(it)
            }
        } catch (e: Exception) {
            CLogger.e("TakePhotoActivity", "save failed: " + e.message)
        }
        finish()
    }
}
