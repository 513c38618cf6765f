/*
 * Shows the purchased releases of one periodical in a single pane by handing its launch extras
 * (periodicalId, periodicalName) to a LibraryFragment, and leads up to the purchased section of
 * the main screen.
 */
package cz.ixvoza.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class LibraryPeriodicalActivity extends BaseActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_pane);

        Fragment contentFragment = new LibraryFragment();
        contentFragment.setArguments(getIntent().getExtras()); //passing params to fragment

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.content_fragment, contentFragment).commit();
    }

    @Override
    public boolean goLevelUp()
    {

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("section", "purchased");
        // CLEAR_TOP finishes the screens above an existing MainActivity, and the "purchased"
        // section makes its onCreate select drawer item 0.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        return true;
    }

}
