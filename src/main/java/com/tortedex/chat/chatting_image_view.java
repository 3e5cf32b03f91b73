/*
 * Network image view for chat that builds its image URL from a mode and a file name. Mode 2 uses
 * the video server base and any other mode uses the image server base, each followed by
 * Staticskw.chatCode296, a slash and the name. loadImage stores the mode and name in fields so
 * that ImageUrlHandler can rebuild the same URL when it receives a chatSlot40 command.
 */
package com.tortedex.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

public class chatting_image_view extends _FadeInNetworkImageView {

	public int mode;
	public Context context;
	public String imageName;
	
	public chatting_image_view(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		new ImageUrlHandler();
	}

	@Override
	public final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public void setImageBitmap(Bitmap bm){
		// Wraps the bitmap with this context's resources so that the drawable gets the display
		// density.
		this.setImageDrawable(new BitmapDrawable(context.getResources(), bm));
	}

	/**
	 * Example: mode 2 and name a.jpg give videoServerUrl + chatCode296 + "/a.jpg", loaded through
	 * the shared Statics.imageLoader.
	 */
	public final void loadImage(int flag, int mode, String imageName){
		this.imageName = imageName;
		this.mode = mode;
		String url;
		if(mode == 2){
			url = Statics.videoServerUrl + Staticskw.chatCode296 + "/" + this.imageName;
		}else{
			url = Statics.imageServerUrl + Staticskw.chatCode296 + "/" + this.imageName;
		}
		setImageUrl(url, Statics.imageLoader);
	}


	public final class ImageUrlHandler extends Handler{

		@Override
		public final void handleMessage(Message msg) {
			Bundle bu = msg.getData();

			String curCmd = bu.getString(Staticskw.chatCode202);
			// A chatSlot40 command reloads the current image using the mode and name stored by the
			// last loadImage call.
			if( curCmd.length() == 0 ) return;

			if( curCmd.equals(Staticskw.chatSlot40) ){
				String url;
				if(mode == 2){
					url = Statics.videoServerUrl + Staticskw.chatCode296 + "/" + chatting_image_view.this.imageName;
				}else{
					url = Statics.imageServerUrl + Staticskw.chatCode296 + "/" + chatting_image_view.this.imageName;
				}
				setImageUrl(url, Statics.imageLoader);
			}
		}
	}
}
