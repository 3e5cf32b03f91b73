/*
 * Shows one picture full size from the image server, or from the video server when sourceType is
 * 2. It first tries Statics.imageLruCache under the md6Hash of the full path. On a cache miss, it
 * shows any preview the Volley loader already holds and downloads the full image with
 * PictureDownloader, which reports to ImageHandler. The handler displays the downloaded bitmap,
 * stores it in the cache after evicting entries until it fits, and shows toasts. The save button
 * writes the bitmap as a PNG on a worker thread and reports back through the same handler.
 * fromCache records whether the cache holds the bitmap, so onDestroy recycles only a bitmap the
 * cache does not hold.
 */
package com.tortedex.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import app.chat.ui.BitmapCache;
import app.chat.ui.GalleryScanner;
import app.chat.ui.PictureDownloader;

public class picture_activity extends Activity {
	public Button saveButton;
	public _TouchImageView imageView;
	public Bitmap bitmap;
	public ImageHandler handler;
	public String imagePath, imageName;

	/**
	 * fromCache is true while the shown bitmap is held by the cache. showSaveButton comes from the
	 * "save" extra.
	 */
	public boolean fromCache = false, showSaveButton = false;
	/**
	 * The value 2 selects videoServerUrl, and any other value selects imageServerUrl.
	 */
	public int sourceType;

	public final View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
	    public final void onClick(final View view) {
	    	Statics.showProgressDialog(view.getContext(), getResources().getString(R.string.wait_saving));
	        // Saving runs off the main thread. The result reaches the user as a chatCode203
	        // message, which ImageHandler turns into a toast.
	        new Thread() {
	            @Override
	            public void run() {
	            	// A missing or already recycled bitmap skips the save and sends the no-picture
	            	// message.
	            	if (null != bitmap && !bitmap.isRecycled()) {
	                    final Calendar c = new GregorianCalendar();
	                    final StringBuilder sb = new StringBuilder(); sb.append(Environment.getExternalStorageDirectory()).append(File.separator).append("Pictures");
	                    final File file = new File(sb.toString());
	                    if (!file.exists()) file.mkdirs();

	                    // Calendar.MONTH counts from 0, hence the +1. Each field is zero-padded,
	                    // so month index 2 becomes 03, 9 seconds becomes 09 and 42 milliseconds
	                    // becomes 042.
	                    sb.append("/").append(String.format("%s_%d%02d%02d%02d%02d%02d_%03d.png", Statics.encodedKeyLowerL, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND)));
	                    FileOutputStream fos = null;
	                	try {
	                        // If opening the file throws, fos stays null, and that picks the
	                        // failure text below.
	                        fos = new FileOutputStream(new File(sb.toString()));
	                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
	                        fos.flush();
	                    }
	                	catch (final FileNotFoundException e) {
	                        e.printStackTrace();
	                    }
	                	catch (final IOException e) {
	                        e.printStackTrace();
	                    }
	                	finally {
	                		try {
	                			if (fos != null) fos.close();
	                			// Makes the written file visible to the gallery, then posts the
	                			// saved toast through the handler, or the failure one when the file
	                			// could not be opened.
	                			new GalleryScanner(picture_activity.this, sb.toString());
	                			Message msg = handler.obtainMessage();
	                			Bundle b = new Bundle();
	                			b.putString(Staticskw.chatCode202, Staticskw.chatCode203);
	                			b.putString(Staticskw.chatCode287, getResources().getString(fos != null ? R.string.picture_saved : R.string.video_save_fail));
	                			msg.setData(b);
	                			handler.sendMessage(msg);
	                		} catch (Exception e) { e.printStackTrace(); }
	                    }
	                }
	            	else {
	                    final Message msg = handler.obtainMessage();
	                    final Bundle b = new Bundle();
	                    b.putString(Staticskw.chatCode202, Staticskw.chatCode203);
	                    b.putString(Staticskw.chatCode287, getResources().getString(R.string.picture_no_picture));
	                    msg.setData(b);
	                    handler.sendMessage(msg);
	            	}
	            	Statics.dismissProgressDialog();
	            }
	        }.start();
	    }
	};

    public final void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.picture_activity);

    	saveButton = findViewById(R.id.btnSavePicture);
    	saveButton.setOnClickListener(saveClickListener);
    	saveButton.setVisibility(View.GONE);

    	handler = new ImageHandler();
		imageView = findViewById(R.id.imgPictureBig);

    	final Bundle extras = getIntent().getExtras();
    	imageName = extras.getString(Staticskw.chatCode294);
    	showSaveButton = extras.getBoolean("save", false);
    	final String fromA = extras.getString(Staticskw.chatCode309);
    	// The default 1 selects the image server.
    	sourceType = extras.getInt(Staticskw.chatCode220, 1);

    	// sourceType 2 uses videoServerUrl, and any other value, including the default 1, uses
    	// imageServerUrl. This path is also the cache key source.
    	imagePath = (sourceType == 2 ? Statics.videoServerUrl : Statics.imageServerUrl) + Staticskw.chatSlot32 + "/" + imageName;
    	final BitmapCache cache = Statics.imageLruCache;
    	if (cache != null) {
    		String key;
    		BitmapCache.CacheItem item;
    		// Any null step, such as no key or no cached entry, leaves bitmap null and forces a
    		// download. The cached bitmap is shared with the cache rather than owned here.
    		if (imagePath != null && (key = Statics.md6Hash(imagePath)) != null && (item = (BitmapCache.CacheItem) cache.map.get(key)) != null) {
    			System.currentTimeMillis();
    			bitmap = item.bitmap;
    		}
    		else bitmap = null;
    	}

    	if (bitmap != null) {
    		imageView.setImageBitmap(bitmap);
    		// Marking it as cached stops onDestroy from recycling a bitmap the cache still holds.
    		fromCache = true;
    		if (showSaveButton) saveButton.setVisibility(View.VISIBLE);
    	}
    	else {
    		// fromA names another path segment on the same server for a preview at widthA by
    		// heightA. The listener does nothing, so a preview shows only if the loader returns a
    		// bitmap immediately.
    		if (fromA != null) {
    			final int widthA = extras.getInt(Staticskw.chatCode310);
    			final int heightA = extras.getInt(Staticskw.chatCode311);
    			final String initUrl = (sourceType == 2 ? Statics.videoServerUrl : Statics.imageServerUrl) + fromA + "/" + imageName;
    			final ImageLoader loader = Statics.imageLoader;
    			final Bitmap initBitmap = loader != null ? loader.get(initUrl, new ImageLoader.ImageListener() {
    				@Override
    				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
    				}

    				@Override
    				public void onErrorResponse(VolleyError error) {
    				}
    			}, widthA, heightA).getBitmap() : null;

    			if (initBitmap != null) imageView.setImageBitmap(initBitmap);
    		}

    		// The full image is always downloaded on a cache miss. The progress dialog is
    		// dismissed by ImageHandler when any message arrives.
    		Statics.showProgressDialog(this, getResources().getString(R.string.wait_loading));
    		(sourceType == 2 ? new PictureDownloader(handler, Statics.videoServerUrl + Staticskw.chatSlot32 + "/" + imageName) : new PictureDownloader(handler, Statics.imageServerUrl + Staticskw.chatSlot32 + "/" + imageName)).start();
    	}
    }

    @Override
    public final void onDestroy() {
        // Only a bitmap the cache does not hold is recycled here; cached ones stay usable for
        // later screens.
        if (!fromCache && bitmap != null) bitmap.recycle();
    	super.onDestroy();
    }

    public final class ImageHandler extends Handler {
    	@Override
    	public void handleMessage(final Message msg) {
    		// Messages arriving after the activity starts finishing are ignored entirely.
    		if (!isFinishing()) {
    			Statics.dismissProgressDialog();
    			final Bundle m = msg.getData();
    			final String act = m.getString(Staticskw.chatCode202);
    			if (act.length() == 0) {}
    			else if (act.equals(Staticskw.chatSlot33)) {
    				// A chatSlot33 message carries the downloaded bitmap under chatSlot34.
    				bitmap = m.getParcelable(Staticskw.chatSlot34);
    				imageView.setImageBitmap(bitmap);
    				final BitmapCache cache = Statics.imageLruCache;
    				boolean stored;
    				if (imagePath != null && bitmap != null && cache != null) {
    					// Size is in kilobytes with integer division. For example, 1000 rows of
    					// 4000 bytes give 4,000,000 / 1024 = 3906.
    					final int size = bitmap.getHeight() * bitmap.getRowBytes() / 1024;
    					TreeMap map;
    					// evict cached bitmaps until the new one fits
    					do {
    						map = cache.map;
    						// For example, with maxSize 10000 and currentSize 8000, a 3906 entry
    						// does not fit, so entries are evicted until currentSize is 6094 or
    						// less.
    						if (cache.currentSize + size <= cache.maxSize) break;
    						String oldKey = null;
    						BitmapCache.CacheItem oldItem = null;
    						// Only the last entry visited is kept, which is the greatest key in
    						// TreeMap order, so each pass evicts that one entry.
    						for (final Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
    							oldItem = (BitmapCache.CacheItem) entry.getValue();
    							oldKey = (String) entry.getKey();
    						}
    						if (oldKey != null && oldItem != null) {
    							if (oldItem.bitmap != null) {
    								oldItem.bitmap.recycle();
    								oldItem.bitmap = null;
    							}
    							cache.currentSize -= oldItem.size;
    							map.remove(oldKey);
    						}
    					} while (map.size() > 0);
    					// If the map empties before the new entry fits, it is still added. A null
    					// key leaves it uncached, so onDestroy will recycle it.
    					final String key = Statics.md6Hash(imagePath);
    					if (key != null) {
    						final BitmapCache.CacheItem item = new BitmapCache.CacheItem();
    						item.bitmap = bitmap;
    						item.size = size;
    						System.currentTimeMillis();
    						map.put(key, item);
    						cache.currentSize += size;
    						stored = true;
    					}
    					else stored = false;
    				}
    				else stored = false;
    				// Ownership follows storage: a cached bitmap is left alone on destroy, and an
    				// uncached one is recycled.
    				fromCache = stored;
    				if (showSaveButton) saveButton.setVisibility(View.VISIBLE);
    			}
    			else if (act.equals(Staticskw.chatCode203)) {
    				String text = m.getString(Staticskw.chatCode287);
    				// The chatCode288 text is replaced by the login prompt string; any other text
    				// is shown as is.
    				Statics.showToast(picture_activity.this, text.equals(Staticskw.chatCode288) ? getResources().getString(R.string.main_toast_login) : text);
    			}
    		}
    	}
    }

    @Override
    public final void onResume() {
    	super.onResume();
		// An empty userId closes the screen with the restart message.
		if (Statics.userId.length() <= 0) {
			Statics.showToast(this, getResources().getString(R.string.re_start));
			finish();
		}
    }

    @Override
    public final void onStart() {
    	super.onStart();
    	// Paired with stopTimers in onStop, so main_activity's timers run only while this screen
    	// is started.
    	main_activity.startTimers();
    }

    @Override
    public final void onStop() {
    	super.onStop();
    	main_activity.stopTimers();
    }
}
