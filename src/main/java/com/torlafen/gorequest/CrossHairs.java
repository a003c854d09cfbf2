/*
 * A yellow crosshair view that asks for 100x100 pixels and draws a vertical and a horizontal line
 * through its center. The outer quarter of each arm is drawn thicker, and onMeasure decides the
 * size that onDraw spans.
 */
package com.torlafen.gorequest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CrossHairs extends View {

    private Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CrossHairs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CrossHairs(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Size: wanted
        int wantedHeight = 100;
        int wantedWidth = 100;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        //Width
        int chosenWidth;
        // Width and height follow the same rule. An exact size is used as given, an upper bound
        // caps the wanted 100 (AT_MOST 80 gives 80, AT_MOST 300 gives 100), and an unspecified
        // size gets 100.
        if (widthMode == MeasureSpec.EXACTLY) {
            chosenWidth = widthSize;
        }
        else if (widthMode == MeasureSpec.AT_MOST) {
            chosenWidth = Math.min(wantedWidth, widthSize);
        }
        else {
            chosenWidth = wantedWidth;
        }

        //Height
        int chosenHeight;
        if (heightMode == MeasureSpec.EXACTLY) {
            chosenHeight = heightSize;
        }
        else if (heightMode == MeasureSpec.AT_MOST) {
            chosenHeight = Math.min(wantedHeight, heightSize);
        }
        else {
            chosenHeight = wantedHeight;
        }

        //MUST CALL THIS
        setMeasuredDimension(chosenWidth, chosenHeight);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Measured size is used, so the lines span exactly what onMeasure chose.
        final int height = getMeasuredHeight();
        final int width = getMeasuredWidth();

        final int midX = width/2;
        final int midY = height/2;

        final int qX = width/4;
        final int qY = height/4;

        p.setColor(Color.YELLOW);
        p.setStyle(Paint.Style.STROKE);

        p.setStrokeWidth(2.0f);
        canvas.drawLine(midX, 0, midX, height, p);
        canvas.drawLine(0, midY, width, midY, p);

        // The thick segments cover only the outer quarters: on a 100x100 view they run 0-25 and
        // 75-100 on each axis, leaving the middle half 2 pixels wide. The stroke width is set
        // before each group because the Paint is shared between draws.
        p.setStrokeWidth(4.0f);
        canvas.drawLine(midX, 0, midX, qY, p);
        canvas.drawLine(midX, midY+qY, midX, height, p);

        canvas.drawLine(0, midY, qX, midY, p);
        canvas.drawLine(midX+qX, midY, width, midY, p);
    }
}
