package com.tortedex.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class _FadeInNetworkImageView extends NetworkImageView {
    public static final int NONE = 0;

    public long lastFadeStart = 0;
    public boolean fadePending = false;
    public long fadeDelay = 2;
    public float cornerRadius = 15;

    public _FadeInNetworkImageView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Do fade-in
        final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
                new ColorDrawable(Color.TRANSPARENT),
                new BitmapDrawable(getContext().getResources(), bm)
        });

        setImageDrawable(td);
        td.startTransition(300);
        fadePending = true;

    }

    /**
     * Draws the bitmap layer clipped to a rounded rectangle once the fade delay has passed,
     * otherwise falls back to the normal ImageView drawing.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        boolean bHandled = false;

        // Did we request fade ? Now the bitmap is available.
        // So record the starting time (to test for fade delay)
        if (fadePending) {
            lastFadeStart = System.currentTimeMillis();
            fadePending = false;
        }

        final Drawable drawable = getDrawable();

        // If we are setting up a round corner, and drawable is TransitionDrawable
        if (drawable instanceof TransitionDrawable && cornerRadius > 0) {
            // get the current drawn layer, which is always layer 1
            TransitionDrawable td = (TransitionDrawable) drawable;

            if (td.getNumberOfLayers() >= 2) {
                // Make sure we have at least 2 layer
                Drawable d = td.getDrawable(1);
                if (d instanceof BitmapDrawable) {
                    // Make sure we have BitmapDrawable
                    if (System.currentTimeMillis() - lastFadeStart >= fadeDelay) {
                        // And fade is over, fade delay time expired.
                        BitmapDrawable b = (BitmapDrawable) d;
                        Paint p = b.getPaint();
                        Rect r = d.getBounds();
                        RectF rF = new RectF(r);
                        int layerID = canvas.saveLayer(rF, null, Canvas.MATRIX_SAVE_FLAG |
                                Canvas.CLIP_SAVE_FLAG |
                                Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                                Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                                Canvas.CLIP_TO_LAYER_SAVE_FLAG);
                        p.setAntiAlias(true);
                        canvas.drawARGB(0, 0, 0, 0);
                        p.setColor(0xFF000000);
                        canvas.drawRoundRect (rF, cornerRadius, cornerRadius, p);
                        Xfermode xf = p.getXfermode();
                        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                        super.onDraw(canvas);
                        p.setXfermode(xf);
                        canvas.restoreToCount(layerID);
                        bHandled = true;
                    }
                }
            }

            if ( !bHandled ) {
                // Not drawn with round corner
                super.onDraw(canvas);
            }
        } else {
            // No round corner
            super.onDraw(canvas);
        }
    }
}
