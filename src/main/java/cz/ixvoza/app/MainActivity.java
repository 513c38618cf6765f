/*
 * Hosts the navigation drawer and one content fragment in R.id.container, and swaps that fragment
 * as drawer items are picked and as login broadcasts arrive. The drawer fragment reports each
 * selection through onNavigationDrawerItemSelected. An auto-login failure swaps a shown library
 * for the login screen, and a later login success swaps the login screen back for a fresh library.
 */
package cz.ixvoza.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Main fragments holder with drawer and panels.
 */
public class MainActivity extends BaseActivity
implements DrawerFragment.NavigationDrawerCallbacks
{

    /**
     * Fragment managing the behaviors, interactions and presentation of the
     * navigation drawer.
     */
    private DrawerFragment drawerFragment;

    /**
     * Listens for login success and auto-login failure; any action other than login success is
     * treated as the failure.
     */
    private BroadcastReceiver dataReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getSupportActionBar().setTitle(R.string.title_library);
        getSupportActionBar().setIcon(R.drawable.ic_actionbar);

        drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Runs before selectItem below, because selectItem only closes the drawer once setUp has
        // given it the DrawerLayout.
        drawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        String section = getIntent().getStringExtra("section");
        if (section != null) {
            // selectItem notifies this activity only when the position differs from the drawer's
            // current one. For example, "downloaded" with the drawer at 0 changes it to 1 and
            // shows DownloadedFragment, while a repeated position only closes the drawer. Any
            // other section value is ignored.
            if (section.equals("purchased"))
                drawerFragment.selectItem(0);
            else
            if (section.equals("downloaded"))
                drawerFragment.selectItem(1);
        }

        dataReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The answer may arrive in the background after the state was saved. The receiver
                // stays registered until destroy, so the switch still takes place then.
                if (intent.getAction().equals("com.zentaza.mopa.API_LOGIN_OK"))
                {
                    // The login screen only ever replaces a LibraryFragment. A new one is put
                    // back, so it loads the signed-in user's library from page 1.
                    if (contentFragment instanceof LoginFragment)
                    {
                        contentFragment = new LibraryFragment();
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager.beginTransaction()
                                .replace(R.id.container, contentFragment)
                                .commitAllowingStateLoss();
                    }
                }
                else //autologin failed - user needs to enter login
                {
                    // Example: LibraryFragment.loadData without a login starts auto-login; if that
                    // fails, this branch shows LoginFragment, and the user's later successful
                    // login reaches the branch above, which puts a library back.
                    if (contentFragment instanceof LibraryFragment) //only show if library is shown
                    {
                        contentFragment = new LoginFragment();
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager.beginTransaction()
                                .replace(R.id.container, contentFragment)
                                .commitAllowingStateLoss();
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zentaza.mopa.API_LOGIN_OK");
        filter.addAction("com.zentaza.mopa.API_AUTOLOGIN_FAILED");
        getLocalBroadcastManager().registerReceiver(dataReceiver, filter);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        getLocalBroadcastManager().unregisterReceiver(dataReceiver);
    }

    /**
     * Position 0 gives the library; every other position, not only 1, gives the downloaded list. A
     * new fragment is built on each call, so earlier list state is not kept.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position)
    {

        //create new fragment
        if (position == 0)
            contentFragment =  new LibraryFragment();
        else
            contentFragment = new DownloadedFragment();

        //switch fragments

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, contentFragment).commit();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        boolean result;

        // While the drawer is open, only the superclass menu is built; otherwise the action bar is
        // reset to standard navigation with its title shown. DrawerFragment invalidates the
        // options menu whenever the drawer opens or closes, so this runs again on each change.
        if (drawerFragment.isDrawerOpen()) {
            result = super.onCreateOptionsMenu(menu);
        }
        else {

            ActionBar actionBar = getSupportActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);

            result = true;
        }

        return result;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean goLevelUp()
    {
        return false; //not processed
    }
}
