/*
 * Draws a rule-of-thirds grid over a camera preview, two vertical and two horizontal white 1 px
 * lines. Spacing comes from the screen size reported by Utils.getScreenWH, not from this view's
 * own size.
 */
package com.cydevik.efly.widget.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cydevik.efly.utils.Utils;

public class ReferenceLine extends View {

    private Paint paint;

    public ReferenceLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ReferenceLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#ffffff"));
        paint.setStrokeWidth(1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int widthPixels = Utils.getScreenWH(getContext()).widthPixels;
        int heightPixels = Utils.getScreenWH(getContext()).heightPixels;
        int xSpace = widthPixels / 3;
        int ySpace = heightPixels / 3;
        int verticalLines = 0;
        int horizontalLines = 0;

        // The counter caps lines at two: for width 1081, xSpace is 360 and x = 1080 would still
        // pass the bound. It also ends the loop if xSpace is 0 on a width under 3.
        for (int i = xSpace; i < widthPixels && verticalLines < 2; i += xSpace, verticalLines++) {
            canvas.drawLine(i, 0, i, heightPixels, paint);
        }
        for (int i = ySpace; i < heightPixels && horizontalLines < 2; i += ySpace, horizontalLines++) {
            canvas.drawLine(0, i, widthPixels, i, paint);
        }
    }
}
