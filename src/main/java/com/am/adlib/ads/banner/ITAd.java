/*
 * Shows a banner web view inside a host view group, sized to a 320:50 shape and placed by the
 * caller's horizontal and vertical positions, with a close cross overlaid on its top-left corner.
 * The constructor wraps this view in a RelativeLayout inside the host, sizes it, then adds a
 * full-size overlay layout holding the hidden cross. show hides the cross and resizes it from the
 * ad data, onAdDisplayed reveals it, and a tap on it blanks the page. Navigation within ten
 * seconds of clickTime counts as a click and goes to openClickUrl, which chooses between the
 * in-app AdActivity and a view intent.
 */
package com.am.adlib.ads.banner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.am.adlib.ITLog;
import com.am.adlib.ads.AdActivity;
import com.am.adlib.info.ScreenInfo;

import java.io.InputStream;

public class ITAd extends ITAdBase {
	/**
	 * Close button over the banner; it stays invisible until onAdDisplayed so it never shows over
	 * an empty or loading page.
	 */
	private ImageView cross;
	/**
	 * Last cross mode and percent size applied; both start at 0, and setCrossImageMode rebuilds
	 * the image only when either differs.
	 */
	private int mCrossMode, mCrossSize;
	/**
	 * Host group whose own layout params decide the banner size in setProportions.
	 */
	private ViewGroup mAdPlace;
	private HPosition mXAlign;
	private VPosition mYAlign;
	
	public enum HPosition {
		LEFT, CENTER, RIGHT
	}
	
	public enum VPosition {
		TOP, CENTER, BOTTOM
	}
	
	public ITAd(Activity activity, ViewGroup adViewGroup, int appId, boolean testMode, HPosition xAlign, VPosition yAlign) {
		super(activity, appId, testMode);
	
		mAdPlace = adViewGroup;
		mXAlign = xAlign;
		mYAlign = yAlign;
		
		setWebViewClient(new ITAdWebViewClient(this));
		
		// draw must run before setProportions, because the RelativeLayout rules set there only
		// work once this view sits inside draw's RelativeLayout.
		draw(adViewGroup);
		setProportions();
		
		cross = new ImageView(context);
		cross.setOnClickListener(crossClickListener);
		cross.setVisibility(View.INVISIBLE);
				
		RelativeLayout cbLayout = new RelativeLayout(activity);
		ViewGroup.LayoutParams wvParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The overlay fills the banner, so the cross pinned to its top-left sits over the ad
		// content.
		this.addView(cbLayout, wvParams);
	    
	    cbLayout.addView(cross);
	}
	
	@Override
	public void show() {
		super.show();
		handler.post(new Runnable() {
			@Override
			public void run() {
				cross.setVisibility(View.INVISIBLE);
				// Queued after the runnable that super.show posts on the same handler; the mode
				// and percent size come from the ad data.
				setCrossImageMode(data.getCbm(), data.getCbs());
			}
		});
	}
	
	@Override
	public void onAdLoaded() {
		super.onAdLoaded();
		handler.post(new Runnable() {
			@Override
			public void run() {
				checkImpression(true);
			}
		});
	}
	
	@Override
	public void onAdDisplayed() {
		super.onAdDisplayed();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The cross appears only after a display succeeds.
				cross.setVisibility(View.VISIBLE);
			}
		});
	}
	
	@Override
	protected void setProportions() {
		// Defaults stay in effect if mAdPlace or its layout params are null, since the
		// NullPointerException below is swallowed.
		width = ScreenInfo.getmDefaultWebViewWidth();
		height = ScreenInfo.getmDefaultWebViewHeight();
		
		// These stay 0 when the params are missing, so the alignment rules below are then still
		// applied.
		int viewGroupWidth = 0;
		int viewGroupHeight = 0;
		
		try {
			ViewGroup.LayoutParams viewGroupParams = mAdPlace.getLayoutParams();

			viewGroupWidth = viewGroupParams.width;
			viewGroupHeight = viewGroupParams.height;

			// keep the 320x50 banner aspect ratio
			if (viewGroupWidth <= 0 && viewGroupHeight <= 0) {
				width = ScreenInfo.getmDefaultWebViewWidth();
				height = ScreenInfo.getmDefaultWebViewHeight();
			} else if (viewGroupWidth >= 0 && viewGroupHeight <= 0) {
				width = viewGroupWidth;
				height = width * 50 / 320;
				if (height > ScreenInfo.getScreenHeight()) {
					height = ScreenInfo.getScreenHeight();
					width = height * 320 / 50;
				}
			} else if (viewGroupWidth <= 0 && viewGroupHeight >= 0) {
				height = viewGroupHeight;
				width = height * 320 / 50;
				if (width > ScreenInfo.getmScreenWidth()) {
					width = ScreenInfo.getmScreenWidth();
					height = width * 50 / 320;
				}
			} else {
				// Both set: fit inside the host. For 640 x 80, the height of 100 is too tall, so
				// the result is 80 x 512.
				width = viewGroupWidth;
				height = width * 50 / 320;
				if (height > viewGroupHeight) {
					height = viewGroupHeight;
					width = height * 320 / 50;
				}
			}
		} catch (NullPointerException ex) {
			
		}

		ITLog.i("WebView proportions: " + width + " x " + height);
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		
		// A host that wraps its content on an axis gets no alignment rule on that axis; CENTER and
		// any other value fall to the centering branch.
		if (viewGroupWidth != ViewGroup.LayoutParams.WRAP_CONTENT) {
			if (mXAlign == HPosition.LEFT) {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			} else if (mXAlign == HPosition.RIGHT) {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			} else {
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			}
		}
		
		if (viewGroupHeight != ViewGroup.LayoutParams.WRAP_CONTENT) {
			if (mYAlign == VPosition.TOP) {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			} else if (mYAlign == VPosition.CENTER) {
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			} else {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			}
		}
		
		this.setLayoutParams(layoutParams);
	}
	
	private OnClickListener crossClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Empties the html element so the banner goes blank while the view keeps its place;
			// nothing here stops the refresh cycle, so a later show loads again.
			loadUrl("javascript:document.getElementsByTagName('html')[0].innerHTML = '';");
			cross.setVisibility(View.INVISIBLE);
		}
	};
	
	private class ITAdWebViewClient extends ITWebViewClient {
		
		private ITAdWebViewClient(ITAdBase adBase) {
			super(adBase);
		}
		
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			ITLog.d(" LOAD URL: " + url);
	        
			boolean jsInterfaceLoad = false;
			
	        // Any navigation within 10000 ms either side of clickTime is a click. A click at t
	        // followed by a load at t+3000 opens the click URL; a load at t+12000 is left to the
	        // base client.
	        if (Math.abs(System.currentTimeMillis() - clickTime) < 10000) {
	    		onAdClicked();
	    		
	    		openClickUrl(url);
	    		
	    		// Returning true keeps the WebView from loading the URL itself.
	    		jsInterfaceLoad = true;
	    	} else {
	    		jsInterfaceLoad = super.shouldOverrideUrlLoading(view, url);
	    	}
	        
	        return jsInterfaceLoad;
	    }
	}
	
	@Override
	protected void openClickUrl(String clickUrl) {
		// With loadType 1, web and market links open in AdActivity through its "url" extra, and
		// other schemes go to a view intent; the http prefix check already covers https.
		if (currentBanner.loadType == 1) {
			try {
				if (clickUrl.startsWith("http") || clickUrl.startsWith("https") || clickUrl.startsWith("market")) {
					Intent intent = new Intent(context, AdActivity.class);
					intent.putExtra("url", clickUrl);
					context.startActivity(intent);
				} else {
					context.startActivity(createViewIntent(clickUrl));
				}
			} catch (Exception e) {
				ITLog.e(" Click exception.", e);
			}
		} else {
			try {
				context.startActivity(createViewIntent(clickUrl));
			} catch (ActivityNotFoundException e) {
				try {
					int appNamePos = clickUrl.indexOf("=");
					String appName = clickUrl.substring(appNamePos + 1);
					
					String storeUrl = "https://play.google.com/store/apps/details?id=" + appName;
					context.startActivity(createViewIntent(storeUrl));
				} catch (Exception ex) {
					ITLog.e(" Click exception.", ex);
				}
			} catch (Exception e) {
				ITLog.e(" Click exception.", e);
			}
		}
	}
	
	private Intent createViewIntent(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		// Clearing the component and selector leaves the system to pick the target from intent
		// filters alone.
		intent.setComponent(null);
		intent.setSelector(null);
		return intent;
	}
	
	private void setCrossImageMode(int mode, int size) {
		try {
			// The fields are updated before the asset loads, so a failed load is not retried for
			// the same mode and size. A change in height alone does not resize the cross either.
			if (mode != mCrossMode || size != mCrossSize) {
				int crossWidth = 0, crossHeight = 0;
				mCrossMode = mode;
				mCrossSize = size;
				
				Drawable crossDrawable = null;
				// a failed asset load falls through to the next simpler cross
				switch (mode) {
					case 3:
						try {
							// Sizes are percentages of the banner height, with the division by 3
							// done first. For height 100 and size 60: 60 wide and 33 * 60 / 100 =
							// 19 high.
							crossWidth = height * size / 100;
							crossHeight = height / 3 * size / 100;
							
							InputStream crossStream = context.getAssets().open("cross_3.png");
							crossDrawable = Drawable.createFromStream(crossStream, null);
							crossStream.close();
							break;
						} catch (Exception e) {
							ITLog.e("Exception occurred while set cross mode " + mode, e);
						}
						
					case 2:
						try {
							crossWidth = height * size / 100;
							crossHeight = height / 3 * size / 100;
							
							InputStream crossStream = context.getAssets().open("cross_2.png");
							crossDrawable = Drawable.createFromStream(crossStream, null);
							crossStream.close();
							break;
						} catch (Exception e) {
							ITLog.e("Exception occurred while set cross mode " + mode, e);
						}
						
					default:
						try {
							// The fallback cross is square: 19 x 19 for the same numbers.
							crossWidth = height / 3 * size / 100;
							crossHeight = height / 3 * size / 100;
							
							InputStream crossStream = context.getAssets().open("cross_1.png");
							crossDrawable = Drawable.createFromStream(crossStream, null);
							crossStream.close();
						} catch (Exception e) {
							ITLog.e("Exception occurred while set cross mode " + mode, e);
						}
				}
	
				// If every load fails, the cross keeps the fallback size but gets a null image.
				RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
						crossWidth, crossHeight);
				
				rParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				rParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				
				cross.setImageDrawable(crossDrawable);
				cross.setLayoutParams(rParams);
			}
		} catch (Exception e) {
			ITLog.e("Exception occurred while set cross mode and size.", e);
		}
	}
	
	private void draw(ViewGroup bannerPlace) {
		// A full-size RelativeLayout is put between the host and this view so that setProportions
		// can use RelativeLayout alignment rules whatever type the host is.
		RelativeLayout layout = new RelativeLayout(context);
		ViewGroup.LayoutParams vParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					
		bannerPlace.addView(layout, vParams);
		
		layout.addView(this);
	}
}
