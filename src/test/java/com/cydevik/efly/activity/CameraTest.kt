/*
 * Tests the camera guide (a three-page pager with a dot indicator), its permission flow and the
 * photo screen. Outcomes are observed as broadcasts sent with CommonWebViewAct.broadcastAction(),
 * which sent() reduces to "key=value" text: photoResult=105 on closing, photoResult=104 on
 * starting the camera, and photoPath after a shot. Permission is driven by granting on the shadow
 * application and calling onRequestPermissionsResult directly. The camera is driven through
 * ShadowCamera and the preview's fake surface holder.
 */
package com.cydevik.efly.activity

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Rect
import android.hardware.Camera
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.cydevik.efly.CommonWebViewAct
import com.cydevik.efly.R
import com.cydevik.efly.utils.GlobalPath
import com.cydevik.efly.widget.PermissionDialog
import com.cydevik.efly.widget.camera.FocusView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    /**
     * A getter, so each use reads the current application instead of one captured when the test
     * instance was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private fun guide() = Robolectric.buildActivity(ExerciseIntroduceAct::class.java).setup().get()

    /** The drawable each of the three dots shows. */
    private fun dots(a: Activity) = listOf(R.id.indicator_iv_1, R.id.indicator_iv_2, R.id.indicator_iv_3)
        .map { shadowOf(a.findViewById<ImageView>(it).drawable).createdFromResId }

    /**
     * Three drawable ids with the selected one at the index page. For example, expected(1) is
     * normal, selected, normal.
     */
    private fun expected(page: Int) = List(3) {
        if (it == page) R.drawable.circle_guide_indicator_selected else R.drawable.circle_guide_indicator_normal
    }

    private fun pager(a: Activity) = a.findViewById<ViewPager>(R.id.introduce_vp)

    /** The broadcasts to the page, as "key=value" of their one extra. */
    private fun sent() = shadowOf(app).broadcastIntents
        .filter { it.action == CommonWebViewAct.broadcastAction() }
        .map { i -> i.extras!!.keySet().single().let { "$it=${i.extras!!.get(it)}" } }

    /**
     * ViewPager creates only pages next to the current one, so the third page (index 2) must be
     * shown and the looper idled before its start button exists.
     */
    private fun clickStart(a: Activity) {
        pager(a).currentItem = 2
        shadowOf(Looper.getMainLooper()).idle()
        a.findViewById<View>(R.id.guide_3_start_camera).performClick()
    }

    @Test
    fun guideShowsThreePagesFirstDotSelected() {
        val a = guide()
        assertEquals(3, pager(a).adapter!!.count)
        // The first page's view is a TextView holding the first guide string.
        assertEquals(a.getString(R.string.guide_camera_1), (pager(a).getChildAt(0) as TextView).text)
        assertEquals(expected(0), dots(a))
    }

    @Test
    fun onlyTheShownPagesDotIsSelected() {
        val a = guide()
        // Ending back on page 0 checks that the dot selected earlier is cleared again.
        for (page in listOf(1, 2, 0)) {
            pager(a).currentItem = page
            assertEquals(expected(page), dots(a))
        }
    }

    @Test
    fun closeAndBackSend105AndClose() {
        val a = guide()
        a.findViewById<View>(R.id.close_iv).performClick()
        assertTrue(a.isFinishing)
        val b = guide()
        // Back is sent as a down and then an up event, as a real key press is.
        b.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        b.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(b.isFinishing)
        // Broadcasts build up on the one shadow application, so both screens' 105 results appear
        // here in order.
        assertEquals(listOf("photoResult=105", "photoResult=105"), sent())
    }

    @Test
    fun startWithPermissionSends104AndOpensTheCamera() {
        // Granting before the guide opens skips the permission dialog altogether.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val a = guide()
        clickStart(a)
        assertEquals(listOf("photoResult=104"), sent())
        assertEquals(TakePhotoActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun withoutPermissionTheDialogThenTheRequestDecides() {
        val a = guide()
        // The same screen is used for both rounds: the first denies, the second grants, and
        // clickStart runs each time.
        for (granted in listOf(false, true)) {
            clickStart(a)
            (ShadowDialog.getLatestDialog() as PermissionDialog).findViewById<View>(R.id.tv_confirm).performClick()
            // Holds the request code and the permissions of the latest request.
            val request = shadowOf(a).lastRequestedPermission
            assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
            // The grant is set on the shadow before the result is delivered, so a later permission
            // check agrees with the result.
            if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        }
        // This is the denied round's toast. It is still the latest, so the granted round shows
        // none after it.
        assertEquals("我们需要您授权\"相机权限\",用于拍拍练", ShadowToast.getTextOfLatestToast())
        // Only one 104 was sent, so the denied round sent nothing.
        assertEquals(listOf("photoResult=104"), sent())
        assertEquals(TakePhotoActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun tapFocusesThereAndTheShutterSavesAndHandsOnThePhoto() {
        // Registers camera 0 as back-facing with orientation 90, which the screen's rotation
        // handling uses.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        val a = Robolectric.buildActivity(TakePhotoActivity::class.java).setup().get()
        val preview = a.findViewById<SurfaceView>(R.id.photo_preview)
        val holder = shadowOf(preview).fakeSurfaceHolder
        // Calling surfaceCreated on every registered callback opens the camera and starts the
        // preview.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        // The screen's camera is read from its private field "camera".
        val camera = ReflectionHelpers.getField<Camera>(a, "camera")
        assertTrue(shadowOf(camera).isPreviewing)
        // Allows one focus area, so the tap path sets a focus area before auto focus.
        shadowOf(camera.parameters).setMaxNumFocusAreas(1)
        // A tap right of centre on a preview turned 90°: the top middle of the sensor.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, preview.width * 0.75f, preview.height * 0.5f, 0))
        assertTrue(a.findViewById<FocusView>(R.id.photo_focus).isFocusing)
        assertTrue(shadowOf(camera).hasRequestedAutoFocus())
        // The tap is a quarter width right of centre, +500 on the -1000..1000 Camera.Area scale.
        // Turned 90° it becomes (0, -500) on the sensor, and a 200-wide box around that gives this
        // rect.
        assertEquals(Rect(-100, -600, 100, -400), camera.parameters.focusAreas[0].rect)
        // The shadow camera hands back an empty JPEG.
        a.findViewById<View>(R.id.photo_shutter).performClick()
        // The one broadcast is photoPath; removing the prefix leaves the saved file's path.
        val path = sent().single().removePrefix("photoPath=")
        // Canonical paths are compared, so differences in links or relative segments do not break
        // equality.
        assertEquals(File(GlobalPath.getInstance().imagePath).canonicalPath, File(path).parentFile!!.canonicalPath)
        assertTrue(path.endsWith(".jpg") && File(path).exists() && a.isFinishing)
        val b = Robolectric.buildActivity(TakePhotoActivity::class.java).setup().get()
        b.findViewById<View>(R.id.photo_back).performClick()
        assertTrue(b.isFinishing)
        // Leaving through the back button sends no broadcast, so the count is still one.
        assertEquals(1, sent().size)
    }
}
