/*
 * Attaches touch listeners and scale animations that make views shrink while pressed and spring
 * back on release, or grow in and then breathe continuously. The two clickScaleAnim variants share
 * the static press position and pressed flag across every view they are attached to, so only one
 * press is tracked at a time. Each call replaces any touch listener the view had. The
 * showBreathAnim variants pause the breathing while a finger is down and restart it on release.
 */
package com.cydevik.efly.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;

import com.cydevik.efly.R;

public class CBreathAnimationUtils {
    /**
     * Y of the last ACTION_DOWN, zeroed on release and when a drag restore cancels a running
     * animation; shared by every view using clickScaleAnim.
     */
    private static float motionEventY;
    /**
     * True from the first down or move of a press until release or cancel, so the shrink starts
     * once per press.
     */
    private static boolean mIsPress;

    /**
     * 点击按钮逐渐缩小的动画
     *
     * @param v 按钮
     */
    public static void clickScaleAnim(final View v) {
        // Shrinks to 90% around the centre over 200 ms; fill-after keeps the view small while the
        // finger stays down.
        final ScaleAnimation animClik = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animClik.setFillAfter(true);
        animClik.setDuration(200);
        // Stops any animation already on the view when the listener is attached, not on each
        // touch.
        if (v.getAnimation() != null) v.getAnimation().cancel();

        final ScaleAnimation animClikBack = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animClikBack.setFillAfter(true);
        animClikBack.setDuration(200);

        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                //如果View不可以点击，不执行动画
                if (!view.isClickable() || !view.isEnabled()) {
                    // Returning true consumes the event, so a disabled or non-clickable view gets
                    // neither the animation nor its own touch handling.
                    return true;
                }
                int action = event.getAction();
                switch (action) {
                    // Down and move fall through to the drag check and shrink below; for a down
                    // the distance is 0, so it never triggers the restore.
                    case MotionEvent.ACTION_DOWN:
                        //记录点击位置的y坐标
                        motionEventY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    // A cancel (a parent took the gesture) restores the view as a release does.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        //抬起时重置状态并播放还原动画
                        motionEventY = 0;
                        mIsPress = false;
                        // Cancels a shrink still running so the restore starts from a stopped
                        // animation.
                        if (v.getAnimation() != null) v.getAnimation().cancel();
                        v.startAnimation(animClikBack);
                        // Returning false lets the view's own handling, including click, still
                        // run.
                        return false;
                    // Actions other than down, move, up and cancel return here and do not touch
                    // any animation.
                    default:
                        return false;
                }
                //如果y轴的移动大于5的话，则动画还原，而且motionEventY 重置
                // The restore starts once per press; later moves leave it running.
                if (Math.abs(event.getY() - motionEventY) > 5 && v.getAnimation() != animClikBack) {
                    // Example: down at y=40, a move to y=47 differs by 7 and restores the view; a
                    // move to y=43 differs by 3 and keeps it shrunk.
                    if (v.getAnimation() != null) {
                        v.getAnimation().cancel();
                        motionEventY = 0;
                    }
                    // Also runs when nothing was animating, which leaves motionEventY unchanged.
                    v.startAnimation(animClikBack);
                }
                //如果之前没有点击过按钮，点击后才执行缩小效果
                if (!mIsPress) {
                    //如果一直按着，不放手且移动距离不超过 5 ，那么按钮一直保持缩小状态
                    if (v.getAnimation() != null) v.getAnimation().cancel();
                    v.startAnimation(animClik);
                }
                // Set after the drag check, so the first event of a press shrinks and later moves
                // do not.
                mIsPress = true;
                return false;
            }
        });
    }

    /**
     * @param view  需要显示动画的控件
     * @param scale 扩大的倍速 （相对于原控件大小的倍速）
     */
    public static void showBreathAnim(final View view, final float scale) {

        // Down and move hold the view at 90% and cancel the running animation; every other action,
        // including up and cancel, restores full size and restarts the view's current animation.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    view.setScaleX(0.9f);
                    view.setScaleY(0.9f);
                    if (view.getAnimation() != null) {
                        view.getAnimation().cancel();
                    }
                } else {
                    view.setScaleX(1);
                    view.setScaleY(1);
                    if (view.getAnimation() != null) {
                        // start() resets the current animation to begin again; once the intro has
                        // ended that is the breathing loop.
                        view.getAnimation().start();
                    }
                }
                return false;
            }
        });
        // 给View添加一个动画效果
        ScaleAnimation animation = new ScaleAnimation(0.0f, scale, 0.0f, scale, Animation.RELATIVE_TO_SELF, 0.2f, Animation.RELATIVE_TO_SELF, 0.2f);// 4个参数分别是起始的缩放、结束的缩放
        animation.setDuration(300);// 设置动画显示时间
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A press (scale 0.9) cancels the grow before it ends; its release restarts it.
                if (view.getScaleX() < 1) return;
                // 再给按钮添加一个呼吸效果（3个参数，刚开始的倍速，结束的倍速，中心点）
                ScaleAnimation breathAnimation = new ScaleAnimation(1.0f, scale, 1.0f, scale, Animation.RELATIVE_TO_SELF, 0.2f, Animation.RELATIVE_TO_SELF, 0.2f);
                breathAnimation.setDuration(750);
                breathAnimation.setRepeatMode(Animation.REVERSE);// 设置重复模式
                breathAnimation.setRepeatCount(Animation.INFINITE);// 设置重复次数
                // Set as the view's animation first so the touch listener's restart finds the
                // breathing loop rather than the intro.
                view.setAnimation(breathAnimation);
                // view 开始展示动画
                view.startAnimation(view.getAnimation());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                //这里是循环动画回调
            }
        });
        // view 开始展示第一个动画
        view.startAnimation(animation);
    }

    /**
     * @param view 需要显示动画的控件
     */
    public static void showBreathAnim(final View view) {

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    view.setScaleX(0.9f);
                    view.setScaleY(0.9f);
                    if (view.getAnimation() != null) {
                        view.getAnimation().cancel();
                    }
                } else {
                    view.setScaleX(1);
                    view.setScaleY(1);
                    if (view.getAnimation() != null) {
                        view.getAnimation().start();
                    }
                }
                return false;
            }
        });
        // 给View添加一个动画效果
        ScaleAnimation animation = new ScaleAnimation(0.0f, 1.05f, 0.0f, 1.05f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);// 4个参数分别是起始的缩放、结束的缩放
        animation.setDuration(300);// 设置动画显示时间
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A press (scale 0.9) cancels the grow before it ends; its release restarts it.
                if (view.getScaleX() < 1) return;
                // 再给按钮添加一个呼吸效果（3个参数，刚开始的倍速，结束的倍速，中心点）
                ScaleAnimation breathAnimation = new ScaleAnimation(1.0f, 1.05f, 1.0f, 1.05f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                breathAnimation.setDuration(750);
                breathAnimation.setRepeatMode(Animation.REVERSE);// 设置重复模式
                breathAnimation.setRepeatCount(Animation.INFINITE);// 设置重复次数
                view.setAnimation(breathAnimation);
                // view 开始展示动画
                view.startAnimation(view.getAnimation());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                //这里是循环动画回调
            }
        });
        // view 开始展示第一个动画
        view.startAnimation(animation);
    }

    /**
     * Same shrink and spring-back as the one-argument variant, but a release also plays the
     * commonutils_anim_up_and_down resource loaded from context.
     */
    public static void clickScaleAnim(final View v, final Context context) {
        final ScaleAnimation animClik = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animClik.setFillAfter(true);
        animClik.setDuration(200);
        if (v.getAnimation() != null) v.getAnimation().cancel();
        //用于回弹效果
        final ScaleAnimation animClikBack = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animClikBack.setFillAfter(true);
        animClikBack.setDuration(200);
        long mLastPressTime = 0;
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                //如果View不可以点击，不执行动画
                if (!view.isClickable() || !view.isEnabled()) {
                    // Consumes the event without animation, as in the one-argument variant.
                    return true;
                }
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        //记录点击位置的y坐标
                        motionEventY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        //抬起时重置状态并播放还原动画
                        motionEventY = 0;
                        mIsPress = false;
                        if (v.getAnimation() != null) v.getAnimation().cancel();
                        v.startAnimation(animClikBack);
                        // Only a release plays the resource animation; a cancel just restores.
                        if (action == MotionEvent.ACTION_UP && System.currentTimeMillis() - mLastPressTime > 300) {
                            // Starting this replaces the restore started just above, so after a
                            // release the view runs the resource animation instead.
                            v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.commonutils_anim_up_and_down));
                        }
                        return false;
                    // Pointer and other actions leave the animation alone.
                    default:
                        return false;
                }
                //如果y轴的移动大于5的话，则动画还原，而且motionEventY 重置
                // The restore starts once per press; later moves leave it running.
                if (Math.abs(event.getY() - motionEventY) > 5 && v.getAnimation() != animClikBack) {
                    if (v.getAnimation() != null) {
                        v.getAnimation().cancel();
                        motionEventY = 0;
                    }
                    v.startAnimation(animClikBack);
                }
                //如果之前没有点击过按钮，点击后才执行缩小效果
                if (!mIsPress) {
                    //如果一直按着，不放手且移动距离不超过 5 ，那么按钮一直保持缩小状态
                    if (v.getAnimation() != null) v.getAnimation().cancel();
                    v.startAnimation(animClik);
                }
                mIsPress = true;
                return false;
            }
        });
    }
}
