/*
 * Shows a full-screen welcome image, then after three seconds opens FlushActivity and finishes.
 * The wait is an AlphaAnimation from 1 to 1 on the image, which changes nothing visible and acts
 * only as a timer whose end callback calls jump. onDestroy detaches that callback.
 */
package com.cydevik.efly.activity

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView

import com.cydevik.efly.BaseActivity
import com.cydevik.efly.R

class WelcomeAct : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.act_welcome)
        findViewById<ImageView>(R.id.welcomeIv)
            .setImageResource(R.mipmap.welcome)
        getNextPage()
    }

    private fun getNextPage() {
        // 3秒后跳转界面下一个页面
        val welcomeAnim = AlphaAnimation(1f, 1f)
        welcomeAnim.duration = 3 * 1000.toLong()
        welcomeAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                jump()
            }

            override fun onAnimationRepeat(animation: Animation?) {

            }

            override fun onAnimationStart(animation: Animation?) {

            }

        })
        findViewById<ImageView>(R.id.welcomeIv).startAnimation(welcomeAnim)
    }

    override fun onDestroy() {
        // 清理欢迎页动画; its listener goes first, so leaving early does not still jump
        findViewById<ImageView>(R.id.welcomeIv).animation?.setAnimationListener(null)
        findViewById<ImageView>(R.id.welcomeIv).clearAnimation()
        super.onDestroy()
    }

    private fun jump() {
        startActivity(Intent(this, FlushActivity::class.java))
        // Finishing removes the welcome screen from the back stack, so pressing back in
        // FlushActivity does not return here.
        finish()
    }
}
