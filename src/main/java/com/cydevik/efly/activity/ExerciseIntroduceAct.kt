/*
 * Shows a full-screen, three-page camera guide in a ViewPager whose dot indicators follow the
 * selected page, and leads the user from its last page into TakePhotoActivity. The page adapter
 * holds the activity only through a weak reference. From the third page's start button it opens
 * the camera screen directly when CAMERA is already granted; otherwise it shows a permission
 * dialog whose confirm button launches the system permission request. Each way out sends a
 * broadcast on CommonWebViewAct's action carrying a photoResult extra: 104 when the camera screen
 * opens, 105 when the guide is closed or backed out of.
 */
package com.cydevik.efly.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.cydevik.efly.BaseActivity
import com.cydevik.efly.CommonWebViewAct
import com.cydevik.efly.R
import com.cydevik.efly.utils.CToastUtils
import com.cydevik.efly.widget.PermissionDialog
import java.lang.ref.WeakReference

class ExerciseIntroduceAct : BaseActivity() {

    private var permissionDialog: PermissionDialog? = null
    /**
     * Indicator dots keyed by page position 0 to 2 and filled in initViews; onPageSelected looks
     * them up by the same position.
     */
    private val mIndicatorView = HashMap<Int, ImageView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hides the status bar for the whole guide; the flag is set before the layout is inflated.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.act_exercise_introduce)
        // initViews runs first because the page listener set up in initEvents relies on
        // mIndicatorView already holding the three dots.
        initViews()
        initEvents()
    }

    private fun initViews() {
        mIndicatorView[0] = findViewById(R.id.indicator_iv_1)
        mIndicatorView[1] = findViewById(R.id.indicator_iv_2)
        mIndicatorView[2] = findViewById(R.id.indicator_iv_3)
    }

    private fun initEvents() {
        // Closing sends result 105 before this screen finishes; the back key path in onKeyDown
        // sends the same value.
        findViewById<ImageView>(R.id.close_iv)
            .setOnClickListener {
                sendExitIntroducePage()
                finish()
            }
        // The ViewPager is looked up twice, and both calls return the same view, so the adapter
        // and the listener attach to one pager.
        findViewById<ViewPager>(R.id.introduce_vp)
            .adapter = GuidePagerAdapter(this)
        findViewById<ViewPager>(R.id.introduce_vp)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                    // Marks the new page's dot as selected, then the when resets the other two.
                    // For example, moving to page 1 fills dot 1 and clears dots 0 and 2. A
                    // position missing from the map is skipped by the safe call and matches no
                    // branch.
                    mIndicatorView[position]?.setImageResource(R.drawable.circle_guide_indicator_selected)
                    when (position) {
                        0 -> {
                            mIndicatorView[1]?.setImageResource(R.drawable.circle_guide_indicator_normal)
                            mIndicatorView[2]?.setImageResource(R.drawable.circle_guide_indicator_normal)
                        }
                        1 -> {
                            mIndicatorView[0]?.setImageResource(R.drawable.circle_guide_indicator_normal)
                            mIndicatorView[2]?.setImageResource(R.drawable.circle_guide_indicator_normal)
                        }
                        2 -> {
                            mIndicatorView[0]?.setImageResource(R.drawable.circle_guide_indicator_normal)
                            mIndicatorView[1]?.setImageResource(R.drawable.circle_guide_indicator_normal)
                        }
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })
    }

    /**
     * Builds a bare Intent with CommonWebViewAct's broadcast action and photoResult 105, the value
     * used for leaving the guide; 104 is used instead when the camera screen opens.
     */
    private fun sendExitIntroducePage() {
        Intent().also {
            it.action = CommonWebViewAct.broadcastAction()
            it.putExtra("photoResult", 105)
            sendBroadcast(it)
        }
    }

    private fun showPermissionDialog() {
        // The dialog is created on first use and then kept. Its text and callback are set again on
        // every show, so a reused dialog behaves the same as a new one.
        if (null == permissionDialog) permissionDialog = PermissionDialog(this)
        permissionDialog?.also {
            it.setContent(
                resources.getString(R.string.perm_hint_camera),
                resources.getString(R.string.perm_disagree),
                resources.getString(R.string.perm_agree)
            )
            it.setTitleText("获取[相机]权限")
            it.setCallback(object : PermissionDialog.PermissionDialogCallback {
                override fun onConfirm() {
                    // Confirm hands off to the system permission request, and its outcome arrives
                    // in mPermissionLaunch's callback rather than here. Cancel does nothing, so
                    // the user stays on the guide.
                    mPermissionLaunch.launch(Manifest.permission.CAMERA)
                }

                override fun onCancel() {
                }
            })
            it.show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses a dialog that may still be showing, so its window is not left attached to a
        // destroyed activity.
        permissionDialog?.dismiss()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the back key sends 105. super.onKeyDown still runs afterwards, so the default
            // back handling carries on as usual.
            sendExitIntroducePage()
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Registered in a property initializer, which runs during construction. That is before the
     * activity reaches STARTED, as registerForActivityResult requires. Granted broadcasts
     * photoResult 104, opens TakePhotoActivity and closes this screen, as a start with permission does.
     */
    private val mPermissionLaunch =
        registerForActivityResult(RequestPermission()) { granted ->
            if (granted) {
                sendBroadcast(Intent(CommonWebViewAct.broadcastAction()).putExtra("photoResult", 104))
                startActivity(Intent(this, TakePhotoActivity::class.java))
                finish()
            } else {
                // A denial only shows a toast. The user stays on the third page, and tapping start
                // again shows the dialog once more.
                CToastUtils.showCustomerToast("我们需要您授权\"相机权限\",用于拍拍练")
            }
        }

    /**
     * Supplies the three guide pages, and only the third page wires up a button. Holding the
     * activity weakly means page listeners do not keep a finished activity alive, and a tap after
     * it is gone does nothing.
     */
    class GuidePagerAdapter(act: ExerciseIntroduceAct) : PagerAdapter() {

        private val activityRef = WeakReference(act)

        override fun getCount(): Int  = 3
        /**
         * instantiateItem returns the inflated page view itself as the page key, so an identity
         * check between view and key is the whole test.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj
        /**
         * Removes the same view that instantiateItem added to the container.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)

        /**
         * Each call inflates a fresh page and attaches it to the pager container before returning
         * it as the key. getCount is 3, so the pager asks only for positions 0 to 2.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            when(position){
                0 -> {
                    val view = LayoutInflater.from(container.context).inflate(R.layout.guide_camera_1, container, false)
                    container.addView(view)
                    return view
                }
                1 -> {
                    val view = LayoutInflater.from(container.context).inflate(R.layout.guide_camera_2, container, false)
                    container.addView(view)
                    return view
                }
                2 -> {
                    val view = LayoutInflater.from(container.context).inflate(R.layout.guide_camera_3, container, false)
                    container.addView(view)
                    val startCameraBtn = view.findViewById<ImageView>(R.id.guide_3_start_camera)
                    startCameraBtn.setOnClickListener {
                        activityRef.get()?.also { act ->
                            if (ContextCompat.checkSelfPermission(act,Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
                                Intent().also {
                                    it.action = CommonWebViewAct.broadcastAction()
                                    it.putExtra("photoResult", 104)
                                    act.sendBroadcast(it)
                                }
                                act.startActivity(Intent(act,TakePhotoActivity::class.java))
                                act.finish()
                            } else act.showPermissionDialog()
                        }
                    }
                    return view
                }
                else -> {}
            }
            return super.instantiateItem(container, position)
        }
    }
}
