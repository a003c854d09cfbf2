/*
 * Draws a red circle with a white count centered in it, at a position the caller sets, and stays
 * hidden while the count is zero or negative. setPosition and setCount both invalidate, so a
 * change is redrawn.
 */
package com.torlafen.gorequest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class Badge extends View {
    private int r = 20;
    private int x;
    private int y;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text;

    public Badge(Context context, int radius) {
        super(context);
        setVisibility(View.GONE);
        text = "";
        r = radius;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        invalidate();
    }

    public void setCount(int count) {
        text = String.valueOf(count);
        if (count > 0) {
            setVisibility(View.VISIBLE);
        }
        else {
            setVisibility(View.GONE);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(0xFFf00000);
        canvas.drawCircle(x, y, r, mPaint);

        mPaint.setFakeBoldText(true);
        // Text size is 1.5 times the radius, and the baseline is radius/2+2 below the center with
        // integer division, so r=20 gives size 30 at y+12. Three or more characters, e.g. 100,
        // shrink the size to 24 and raise the baseline by 2 pixels.
        float textR = r * 1.5f;
        float textY = y+r/2+2;
        if (text.length() > 2) {
            textR *= .8f;
            textY -= 2;
        }

        mPaint.setTextSize(textR);
        mPaint.setColor(Color.WHITE);
        canvas.drawText(text, x, textY, mPaint);
    }
}
