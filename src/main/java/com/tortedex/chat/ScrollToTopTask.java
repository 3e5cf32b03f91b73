/*
 * A Runnable that scrolls a ScrollView to its top; it is posted to the view so that it runs after
 * layout.
 */
package com.tortedex.chat;

import android.widget.ScrollView;

public final class ScrollToTopTask implements Runnable {

	public final ScrollView scrollView;
	
	public ScrollToTopTask(ScrollView sv) {
		scrollView = sv;
	}

	@Override
	public final void run() {
		scrollView.fullScroll(ScrollView.FOCUS_UP);
	}
}
