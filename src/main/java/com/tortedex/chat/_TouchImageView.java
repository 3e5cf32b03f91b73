/*
 * Lets an image be dragged with one finger and pinch-zoomed with two by editing the view's image
 * matrix. onTouch rebuilds currentMatrix from a snapshot taken when the gesture began.
 * constrainMatrix then clamps translation and scale, centres any axis smaller than the view, and
 * saves the result in lastMatrix as the fallback for rejected zooms. fitToView scales the drawable
 * to fit and centres it; it runs from the image setters and on the next layout after needsFit is
 * cleared.
 */
package com.tortedex.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that can be dragged with one finger and zoomed by pinching with two.
 * The image is kept fitted inside the view and centered.
 */
public class _TouchImageView extends ImageView implements View.OnTouchListener {

    /**
     * Euclidean distance between pointers 0 and 1, so the event must hold at least two pointers;
     * it is called only on a second finger down and during a pinch.
     */
    public static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(y * y + x * x);
    }

    /**
     * False means the next onLayout must run fitToView. onLayout sets it to true after doing so,
     * and the image setters reset it to false.
     */
    public boolean needsFit = false;

    /**
     * The matrix every gesture edits and hands to setImageMatrix.
     */
    public final Matrix currentMatrix = new Matrix();

    // Matrix at the start of the touch action
    public final Matrix previousMatrix = new Matrix();
    // Last matrix that passed the constraints
    public final Matrix lastMatrix = new Matrix();

    public int   touchMode   = 0;            // Touch mode: 0 - no touch, 1 - drag, 2 - pinch
    public final PointF lastPoint  = new PointF();  // last touch point, if 1 finger
    public final PointF midPoint   = new PointF();  // mid point for pinch focus, if 2 fingers
    /**
     * Finger spacing when the pinch began; it is the divisor of the zoom factor.
     */
    public float  startDistance = 1f; // 2 fingers touch point distance

    public final void fitToView () {
        Matrix m = currentMatrix;

        // Only scale and translation are rewritten below; the other matrix entries keep what
        // constrainMatrix left.
        constrainMatrix (m, this);
        setImageMatrix (m);

        // Fit the drawable into the view and center it.
        float [] mValues = new float [9];
        m.getValues(mValues);
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        Drawable d = getDrawable();
        if (d != null) {
            int originalWidth = d.getIntrinsicWidth();
            int originalHeight = d.getIntrinsicHeight();

            mValues [Matrix.MTRANS_X] = 0;
            mValues [Matrix.MTRANS_Y] = 0;
            // Wider-or-square images are scaled to the view width, taller ones to the view height.
            if (originalWidth >= originalHeight) {
                // Landscape photos
                // Compute current scaling
                float widthCap = viewWidth / (float)originalWidth;
                mValues[Matrix.MSCALE_X] = widthCap;
                mValues[Matrix.MSCALE_Y] = widthCap;

            }

            if (originalWidth < originalHeight) {
                // Portrait photos
                // Compute current scaling
                float heightCap = viewHeight / (float)originalHeight;
                mValues[Matrix.MSCALE_X] = heightCap;
                mValues[Matrix.MSCALE_Y] = heightCap;

            }

            int width0 = (int) (originalWidth * mValues[Matrix.MSCALE_X]);
            int height0 = (int) (originalHeight * mValues[Matrix.MSCALE_Y]);

            // Shrinks to the other axis if the first choice overflows it. A 1000x500 image in a
            // 400x100 view gets 0.4 (400x200); the height 200 exceeds 100, so the scale becomes
            // 100/500 = 0.2 (200x100).
            if (width0 > viewWidth) {
                mValues[Matrix.MSCALE_X] = viewWidth / (float)originalWidth;
                mValues[Matrix.MSCALE_Y] = mValues[Matrix.MSCALE_X];
            }
            if (height0 > viewHeight) {
                mValues[Matrix.MSCALE_Y] = viewHeight / (float)originalHeight;
                mValues[Matrix.MSCALE_X] = mValues[Matrix.MSCALE_Y];
            }

            int fittedWidth = (int) (originalWidth * mValues[Matrix.MSCALE_X]);
            int fittedHeight = (int) (originalHeight * mValues[Matrix.MSCALE_Y]);

            // Centres a short axis. In the example above, MTRANS_X = 400/2 - 200/2 = 100 and
            // MTRANS_Y stays 0.
            if (fittedWidth < viewWidth) {
                mValues [Matrix.MTRANS_X] = (viewWidth / 2.0f) - (fittedWidth / 2.0f);
            }
            if (fittedHeight < viewHeight) {
                mValues [Matrix.MTRANS_Y] = (viewHeight / 2.0f) - (fittedHeight / 2.0f);
            }

            m.setValues(mValues);
            setImageMatrix (m);

        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Fits only once per image, so later layout passes keep the user's zoom and pan.
        if (needsFit == false) {
            fitToView();
            needsFit = true;
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);

        // Force to do fit
        needsFit = false;
        // Clearing needsFit makes the next layout fit again, which covers an image set before the
        // view has its final size.
        fitToView();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor sets a layout's image before the matrices exist; onLayout fits it.
        if (currentMatrix == null) return;

        // Force to do fit
        needsFit = false;
        fitToView();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);

        // Force to do fit
        needsFit = false;
        fitToView();
    }

    public _TouchImageView(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs, 0);

        setOnTouchListener(this);

        // The image matrix is used for drawing only in MATRIX scale type; without it
        // setImageMatrix would have no visible effect.
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {

        ImageView imageView = (ImageView) view;

        // ACTION_MASK strips the pointer index, so second-finger events match POINTER_DOWN and
        // POINTER_UP.
        int fixedFlag = event.getAction() & MotionEvent.ACTION_MASK;
        Matrix m = currentMatrix;

        switch (fixedFlag)
        {
            // Snapshots the matrix and the finger position. Moves are applied relative to them, so
            // rounding errors do not build up across events.
            case MotionEvent.ACTION_DOWN: {
                // First finger down
                previousMatrix.set(m);
                lastPoint.set (event.getX(), event.getY());
                touchMode = 1;      // Single finger move
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (touchMode == 1) {
                    // Single finger held / move
                    m.set(previousMatrix);
                    // Applies the total offset since the finger went down to the snapshot. A
                    // finger that started at (100,100) and is now at (130,90) shifts the image 30
                    // right and 10 up.
                    m.postTranslate(event.getX() - lastPoint.x, event.getY() - lastPoint.y);
                }else if (touchMode == 2) {
                    // Double pinch
                    float distance = spacing (event);
                    // A spacing of 10 px or less is ignored, which keeps the zoom from jumping on
                    // near-touching fingers.
                    if (distance > 10f) {
                        m.set (previousMatrix);
                        // Effects of pinch
                        float pinchFactor = distance / startDistance;
                        // The factor is the current spacing over the starting spacing, applied
                        // about the starting midpoint: fingers 100 px apart moving to 150 px scale
                        // the snapshot by 1.5.
                        m.postScale(pinchFactor, pinchFactor, midPoint.x, midPoint.y);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                touchMode = 0;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                startDistance = spacing(event);
                // Fingers 10 px apart or closer do not start a pinch, so touchMode 2 always has a
                // startDistance above 10 to divide by.
                if (startDistance > 10f) {
                    previousMatrix.set (m);
                    float x = event.getX(0) + event.getX(1);
                    float y = event.getY(0) + event.getY(1);
                    midPoint.set (x / 2, y / 2);
                    touchMode = 2;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // Lifting either finger ends the pinch, and the remaining finger does not drag
                // until a new ACTION_DOWN.
                touchMode = 0;
                break;
            }
        }

        // Every event, lifts included, is constrained and applied, so a rejected zoom snaps back
        // at once.
        constrainMatrix (m, imageView);
        imageView.setImageMatrix (m);

        // Returning true claims ACTION_DOWN, which is needed to receive the moves that follow.
        return true;  // indicate event was handled
    }

    /**
     * Rewrites the matrix in place. Without a drawable it returns with the matrix and lastMatrix
     * untouched.
     */
    public final void constrainMatrix (Matrix matrix, ImageView view)
    {
        // Values of the matrix to check, and of the last accepted one
        float [] mValues = new float [9];
        matrix.getValues (mValues);
        float [] mValuesBak = new float [9];
        lastMatrix.getValues(mValuesBak);

        // Get width and height for image
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        Drawable d = view.getDrawable();
        if (d == null) {
            return;
        }
        int originalWidth = d.getIntrinsicWidth();
        int originalHeight = d.getIntrinsicHeight();
        int fittedWidth = originalWidth;
        int fittedHeight = originalHeight;
        fittedWidth = (int) (fittedWidth * mValues[Matrix.MSCALE_X]);
        fittedHeight = (int) (fittedHeight * mValues[Matrix.MSCALE_Y]);

        // Keeps the image edges covering the view by clamping MTRANS to at least viewSize -
        // fittedSize and at most 0. For an image narrower than the view the second clamp wins with
        // 0, and the centring at the end then replaces it.
        if (mValues[Matrix.MTRANS_X] < viewWidth - fittedWidth)
            mValues [Matrix.MTRANS_X] = viewWidth - fittedWidth;
        if (mValues[Matrix.MTRANS_Y] < viewHeight - fittedHeight)
            mValues [Matrix.MTRANS_Y] = viewHeight - fittedHeight;

        if (mValues[Matrix.MTRANS_X] > 0)
            mValues[Matrix.MTRANS_X] = 0;
        if (mValues[Matrix.MTRANS_Y] > 0)
            mValues[Matrix.MTRANS_Y] = 0;

        // Images whose natural size fits the view may zoom between 1x and 5x; beyond 5x, scale and
        // offset revert to lastMatrix. For example, 200x100 in a 400x400 view at scale 0.5 is
        // raised to 1, then centred at MTRANS_X 100 and MTRANS_Y 150.
        if ( (originalWidth <= viewWidth) && (originalHeight <= viewHeight) ) {
            // Always check for lower limit
            if (mValues[Matrix.MSCALE_X] < 1)
                mValues [Matrix.MSCALE_X] = 1;
            if (mValues[Matrix.MSCALE_Y] < 1)
                mValues [Matrix.MSCALE_Y] = 1;
            // And above the check for top limit
            if (mValues[Matrix.MSCALE_X] > 5 || mValues[Matrix.MSCALE_Y] > 5) {
                mValues [Matrix.MSCALE_X] = mValuesBak[Matrix.MSCALE_X];
                mValues [Matrix.MSCALE_Y] = mValuesBak[Matrix.MSCALE_Y];
                mValues [Matrix.MTRANS_X] = mValuesBak[Matrix.MTRANS_X];
                mValues [Matrix.MTRANS_Y] = mValuesBak[Matrix.MTRANS_Y];
            }
        } else if ( (fittedWidth < viewWidth) && (fittedHeight < viewHeight) ){
            // Original is larger than the view, but scaled smaller than it
            if (originalWidth < originalHeight) {
                // Portrait photos
                // Compute current scaling
                float heightCap = viewHeight / (float)originalHeight;
                mValues[Matrix.MSCALE_X] = heightCap;
                mValues[Matrix.MSCALE_Y] = heightCap;
            } else {
                // Landscape photos
                // Compute current scaling
                float widthCap = viewWidth / (float)originalWidth;
                mValues[Matrix.MSCALE_X] = widthCap;
                mValues[Matrix.MSCALE_Y] = widthCap;
            }
            int width0 = (int) (originalWidth * mValues[Matrix.MSCALE_X]);
            int height0 = (int) (originalHeight * mValues[Matrix.MSCALE_Y]);
            if (width0 > viewWidth) {
                mValues[Matrix.MSCALE_X] = viewWidth / (float)originalWidth;
                mValues[Matrix.MSCALE_Y] = mValues[Matrix.MSCALE_X];
            }
            if (height0 > viewHeight) {
                mValues[Matrix.MSCALE_Y] = viewHeight / (float)originalHeight;
                mValues[Matrix.MSCALE_X] = mValues[Matrix.MSCALE_Y];
            }
        } else if ( (fittedWidth > originalWidth * 3) || (fittedHeight > originalHeight * 3) ){
            // Zoomed beyond three times the original size: restore the last accepted matrix
                mValues [Matrix.MSCALE_X] = mValuesBak[Matrix.MSCALE_X];
                mValues [Matrix.MSCALE_Y] = mValuesBak[Matrix.MSCALE_Y];
                mValues [Matrix.MTRANS_X] = mValuesBak[Matrix.MTRANS_X];
                mValues [Matrix.MTRANS_Y] = mValuesBak[Matrix.MTRANS_Y];
        }
        // Recomputes with the final scale so centring uses the size actually drawn.
        fittedWidth = (int) (originalWidth * mValues[Matrix.MSCALE_X]);
        fittedHeight = (int) (originalHeight * mValues[Matrix.MSCALE_Y]);

        if (fittedWidth < viewWidth) {
            mValues [Matrix.MTRANS_X] = (viewWidth / 2.0f) - (fittedWidth / 2.0f);
        }
        if (fittedHeight < viewHeight) {
            mValues [Matrix.MTRANS_Y] = (viewHeight / 2.0f) - (fittedHeight / 2.0f);
        }


        matrix.setValues (mValues);
        // Whatever passes here becomes the fallback for the next rejected zoom.
        lastMatrix.set (matrix);
    }

}
