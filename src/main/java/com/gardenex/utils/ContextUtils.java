package com.gardenex.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Process-wide singleton holding the application context; toasts and the language lookup go
 * through it.
 */
public class ContextUtils {
	
	//
	// Constants
	//

	// Instance
	private static ContextUtils instance = null;
	
	//
	// Members
	//

	// Application context
	private Context context;
	
	//
	// Methods
	//
	
	/**
	 * Get class instance.
	 * 
	 * @param context  application context
	 * @return         ContextUtils instance
	 */
	public static ContextUtils getInstance(Context context) {
		
		// Only the first caller's context is used; the argument is ignored once the instance
		// exists.
		if(instance == null) {
			// Create new instance
			instance = new ContextUtils(context);
		}
		
		return instance;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param context  application context
	 */
	private ContextUtils(Context context) {
		// Keeping the application context instead of the caller's avoids holding an Activity for
		// the life of the process.
		this.context = context.getApplicationContext();
	}
	
	/**
	 * Show top-gravity toast with text message.
	 * 
	 * @param textResId  toast message string resource identifier 
	 */
	public void showTopToast(int textResId) {
		Toast toast = Toast.makeText(context, textResId, Toast.LENGTH_LONG);
		// Shifts the toast down from the top edge by the top_toast_offset dimension, converted to
		// whole pixels.
		toast.setGravity(Gravity.TOP, 0, context.getResources().getDimensionPixelOffset(R.dimen.top_toast_offset));
		toast.show();
	}
	
	/**
	 * Show top-gravity toast with text message.
	 * 
	 * @param text  toast message text
	 */
	public void showTopToast(CharSequence text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, context.getResources().getDimensionPixelOffset(R.dimen.top_toast_offset));
		toast.show();
	}
	
	
	/**
	 * Show bottom-gravity toast with text message.
	 * 
	 * @param textResId  toast message string resource identifier 
	 */
	public void showBottomToast(int textResId) {
		// No gravity is set, so the platform's default toast position near the bottom applies.
		Toast toast = Toast.makeText(context, textResId, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Show bottom-gravity toast with text message.
	 * 
	 * @param text  toast message text
	 */
	public void showBottomToast(CharSequence text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Get default language code.
	 * 
	 * @return  language code
	 */
	public String getLanguage() {
		// Language of the configuration's primary locale, e.g. "en".
		return context.getResources().getConfiguration().locale.getLanguage();
	}
}
