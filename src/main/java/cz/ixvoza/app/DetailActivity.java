/*
 * Hosts a DetailFragment in the single-pane layout and passes the launching intent's extras to it
 * as fragment arguments. Up navigation returns to the screen named by the "from" extra.
 */
package cz.ixvoza.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class DetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_pane);

        Fragment contentFragment = new DetailFragment();
        // The fragment reads publicationId, or a serialized publication, from these extras, so the
        // caller's keys must match.
        contentFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, contentFragment).commit();
    }
    
    @Override
	public boolean goLevelUp() {
        Intent intent;

        // "library" returns to LibraryPeriodicalActivity with the same periodicalId, "downloaded"
        // returns to MainActivity's downloaded section, and any other value, or a missing key,
        // returns to plain MainActivity.
        String from = getIntent().getExtras().getString("from");
        if ("library".equals(from)) {
            intent = new Intent(this, LibraryPeriodicalActivity.class);
            intent.putExtra("periodicalId", getIntent().getExtras().getInt("periodicalId"));
        } else if ("downloaded".equals(from)) {
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("section", "downloaded");
        } else {
            intent = new Intent(this, MainActivity.class);
        }

        // CLEAR_TOP reuses an existing instance of the target in the back stack and finishes the
        // activities above it, rather than stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		return true;
	}

}
