/*
 * Draws a camera tap-to-focus marker: a yellow square outline with a short tick pointing inward
 * from the middle of each side, hidden until a focus starts. startFocus plays a one-second scale
 * pulse and, when it ends, a half-second alpha fade back to invisible. Both animators are built
 * lazily on first use and reused afterwards. The focusing flag is shared between startFocus and
 * the fade listener, so isFocusing reports true from a start until its fade finishes.
 */
package com.cydevik.efly.widget.camera;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class FocusView extends View {

    private Paint paint;

    //四条边的宽
    private int strokeWidth = 4;
    //四条边中间刻度线的宽
    private int crossLineWidth = 1;
    //四条边中间刻度线的长
    private int crossLength = 16;

    /**
     * Built on the first pulse end and kept, so every later focus reuses the same fade.
     */
    private ObjectAnimator fadeAnimator;
    private AnimatorSet animatorSet;

    private boolean focusing = false;

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public FocusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#FFD541"));
        paint.setStrokeWidth(strokeWidth);
        // The view stays invisible until the pulse's start listener raises alpha to 1.
        setAlpha(0f);
    }

    private void resetColor() {
        paint.setColor(Color.parseColor("#FFD541"));
        postInvalidate();
    }

    private void highlightColor() {
        paint.setColor(Color.parseColor("#FFD541"));
        postInvalidate();
    }

    //开始聚焦特效
    public void startFocus() {
        // Only the first call builds the pulse; later calls stop any pulse or fade still running
        // so a new tap restarts the effect from the beginning.
        if (animatorSet == null) {
            // Each axis scales 1 to 1.3 and back to 1, so the marker swells and returns to its
            // size over the 1000 ms duration.
            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(this, "scaleX", 1f, 1.3f, 1f);
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(this, "scaleY", 1f, 1.3f, 1f);
            animatorSet = new AnimatorSet();
            animatorSet.play(scaleXAnim).with(scaleYAnim);
            animatorSet.setInterpolator(new LinearInterpolator());
            animatorSet.setDuration(1000);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    setAlpha(1f);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    //高亮后开始透明度消失动画
                    highlightColor();
                    // Created inside the pulse's end callback because it only ever runs after a
                    // pulse.
                    if (fadeAnimator == null) {
                        fadeAnimator = ObjectAnimator.ofFloat(FocusView.this, "alpha", 1f, 0f);
                        fadeAnimator.setDuration(500);
                        fadeAnimator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                resetColor();
                                focusing = false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                    }
                    fadeAnimator.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {

            if (animatorSet.isRunning()) {
                // Animator.cancel also delivers onAnimationEnd, which runs the pulse's end
                // listener and can start the fade, so the fade check comes after this.
                animatorSet.cancel();
            }
            if (fadeAnimator != null && fadeAnimator.isRunning()) {
                fadeAnimator.cancel();
            }
        }

        // Set after the cancels above, whose fade listener clears it. Cleared only in the fade
        // listener, about 1.5 s after the start (1000 ms pulse + 500 ms fade).
        focusing = true;
        animatorSet.start();
    }

    public boolean isFocusing() {
        return focusing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The square is sized from the height alone and centered on both axes; half the stroke is
        // subtracted so the 4 px stroke stays inside the view, e.g. height 100 gives cross 48 and
        // edges at center ±48.
        int cross = getHeight() / 2 - strokeWidth / 2;
        //画边框
        canvas.drawRect(getWidth() / 2 - cross, getHeight() / 2 - cross, getWidth() / 2 + cross, getHeight() / 2 + cross, paint);
        //画线
        canvas.drawLine(getWidth() / 2 - crossLineWidth / 2, getHeight() / 2 - cross, getWidth() / 2 + crossLineWidth / 2, getHeight() / 2 - cross + crossLength, paint);
        canvas.drawLine(getWidth() / 2 + cross, getHeight() / 2 - crossLineWidth / 2, getWidth() / 2 + cross - crossLength, getHeight() / 2 + crossLineWidth / 2, paint);
        canvas.drawLine(getWidth() / 2 - crossLineWidth / 2, getHeight() / 2 + cross, getWidth() / 2 + crossLineWidth / 2, getHeight() / 2 + cross - crossLength, paint);
        canvas.drawLine(getWidth() / 2 - cross, getHeight() / 2 - crossLineWidth / 2, getWidth() / 2 - cross + crossLength, getHeight() / 2 + crossLineWidth / 2, paint);
    }
}
