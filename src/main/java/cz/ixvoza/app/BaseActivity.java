/*
 * Routes the action bar Up item to the subclass's goLevelUp and offers each key press to the
 * content fragment before the default handling. A subclass returns false from goLevelUp to let the
 * framework handle Up itself.
 */
package cz.ixvoza.app;

import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;

public abstract class BaseActivity extends ActionBarActivity {

	/**
	 * Fragment offered key events first in onKeyDown; while it is null, every key goes straight to
	 * the default handling.
	 */
	protected BaseFragment contentFragment;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Only a true result consumes the Up press; otherwise the break falls through to
                // the superclass handler.
                if (goLevelUp()) {
                    return true;
                }
                break;
        }

        return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (contentFragment != null) {
			if (contentFragment.onKeyDown(keyCode, event)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

    // Local broadcast manager

    protected LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(this);
    }

    // Abstract methods

	public abstract boolean goLevelUp();
	
}
