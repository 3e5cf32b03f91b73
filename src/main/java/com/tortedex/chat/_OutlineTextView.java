/*
 * Draws outlined text by rendering it twice in onDraw: first stroked in outlineColor at
 * outlineWidth, then filled in the view's own text colour on top. The fill covers the inner half
 * of the stroke, so only its outer half shows around the glyphs.
 */
package com.tortedex.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class _OutlineTextView extends TextView {
    public int outlineColor = Color.BLACK;
    public float outlineWidth = 2;

    public _OutlineTextView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The default colour is saved before the paint is switched, because setTextColor replaces
        // it for the stroke pass.
        int c = getTextColors().getDefaultColor();
        int w = outlineColor;
        float sw = outlineWidth;
        setTextColor(w);
        this.getPaint().setStrokeWidth(sw);                 // set stroke width
        getPaint().setStyle(Paint.Style.STROKE);         // set stroke
        super.onDraw(canvas);
        setTextColor(c);
        this.getPaint().setStrokeWidth(0);
        getPaint().setStyle(Paint.Style.FILL);
        super.onDraw(canvas);
    }

    public void setOutlineColor(int outlineColor) {
        this.outlineColor = outlineColor;
    }

    /**
     * Sets the stroke width used for the outline pass.
     */
    public void setOutlineRadius(float outlineWidth) {
        this.outlineWidth = outlineWidth;
    }
}
