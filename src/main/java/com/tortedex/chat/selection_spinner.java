/*
 * A Spinner that also reports re-selecting the current item. When setSelection targets the
 * position that is already selected, it calls the OnItemSelectedListener itself after the normal
 * call, because a Spinner fires no callback when the selection does not change.
 */
package com.tortedex.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class selection_spinner extends Spinner {

	public selection_spinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setSelection(int position) {
	    boolean sameSelected = false;
	 
	    // The check has to run before super, because afterwards the two positions are always
	    // equal.
	    if (position == getSelectedItemPosition()) {
	        sameSelected = true;
	    }
	 
	    super.setSelection(position);
	 
	    if (sameSelected) {
	        if (getOnItemSelectedListener() != null) {
	        	// For example, with item 2 selected, setSelection(2) still delivers onItemSelected
	        	// for 2. setSelection(3) leaves the callback to Spinner.
	        	getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
	        } 
	    }
	}
	
	@Override
	public final void setSelection(int position, boolean animate) {
	    boolean sameSelected = false;
	    if (position == getSelectedItemPosition()) {
	        sameSelected = true;
	    }
	    super.setSelection(position, animate);
	    if (sameSelected) {
	        if (getOnItemSelectedListener() != null) {
	        	getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
	        }
	    }
	}

}
