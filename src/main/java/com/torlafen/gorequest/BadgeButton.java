/*
 * A button that paints a red circle holding a count over its upper-left corner, after its own
 * normal drawing.
 */
package com.torlafen.gorequest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class BadgeButton extends AppCompatButton {
    private final int badgeR;
    private Paint mPaint;
    private int badgeCount;
    private int badgeX = 10;
    private int badgeY = 10;

    public BadgeButton(Context context) {
        super(context);
        badgeR = 20;
        badgeCount = 0;
        mPaint = new Paint();
    }

    public BadgeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        badgeR = 20;
        badgeCount = 0;
        mPaint = new Paint();
    }

    public BadgeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        badgeR = 20;
        badgeCount = 0;
        mPaint = new Paint();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The same Paint ends each frame set to white, so red must be set again before the circle.
        mPaint.setColor(0xFFf00000);
        canvas.drawCircle(badgeX, badgeY, badgeR, mPaint);
        mPaint.setFakeBoldText(true);
        mPaint.setTextSize(badgeR);
        mPaint.setColor(Color.WHITE);
        // Paint alignment is the default left, so radius 20 puts the text at x=5 with its baseline
        // at y=17 and size 20. The count is drawn on every frame, zero included.
        canvas.drawText(String.valueOf(badgeCount), badgeX-badgeR/4, badgeY+badgeR/2-3, mPaint);
    }
}
