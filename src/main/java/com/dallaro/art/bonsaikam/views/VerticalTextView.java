/*
 * Draws text turned a quarter turn: it lays out as a horizontal TextView with width and height
 * exchanged, then rotates the canvas in draw. Bottom vertical gravity is replaced by top and
 * selects bottom-to-top drawing; any other gravity draws top to bottom.
 */
package com.dallaro.art.bonsaikam.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

public class VerticalTextView extends AppCompatTextView {
    final boolean mTopDown;

    public VerticalTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        final int gravity = getGravity();
        if(Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM){
            setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
            mTopDown = false;
        } else {
            mTopDown = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // Measures with the specs swapped and reports the result swapped back, so the text's
        // length becomes the view's height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b){
        return super.setFrame(l, t, l + (b-t), t + (r-l));
    }

    @Override
    public void draw(Canvas canvas){
        if(mTopDown){
            // Rotating 90 degrees moves content left of the origin, so translating by the short
            // side keeps it inside the view.
            canvas.translate(getHeight(), 0);
            canvas.rotate(90);
        } else {
            canvas.translate(0, getWidth());
            canvas.rotate(-90);
        }

        canvas.clipRect(0, 0, getWidth(), getHeight(), Region.Op.REPLACE);
        super.draw(canvas);
    }
}
