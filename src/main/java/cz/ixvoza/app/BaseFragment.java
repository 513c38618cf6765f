package cz.ixvoza.app;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

/**
 * Base of the app's fragments. The hosting BaseActivity passes key presses to onKeyDown first.
 */
public abstract class BaseFragment extends Fragment {

	/**
	 * Returns true when the fragment consumed the key; by default it does not.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	protected Context getAppContext() {
		return getActivity().getApplicationContext();
	}

	protected LocalBroadcastManager getLocalBroadcastManager() {
		return LocalBroadcastManager.getInstance(getAppContext());
	}

}
