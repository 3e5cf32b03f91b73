/*
 * A plain EditText under its own name, inflatable from layouts with attributes.
 */
package com.tortedex.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class _EllipsizeEditText extends EditText {

    public _EllipsizeEditText(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }
}
