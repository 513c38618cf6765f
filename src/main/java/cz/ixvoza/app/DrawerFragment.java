package cz.ixvoza.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gardenex.utils.Formatters;

import cz.ixvoza.app.data.MopaApi;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class DrawerFragment extends BaseFragment
{

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;

    /**
     * Root view of the fragment
     */
    private View fragmentView;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle drawerToggle;

    private DrawerLayout drawerLayout;
    private ViewGroup drawerMenu;

    /**
     * -1 means nothing is selected yet, so the first selectItem(0) differs from it and notifies
     * the activity.
     */
    private int selectedPosition = -1;

    private View fragmentContainerView;
    
    private BroadcastReceiver loginReceiver;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The saved position is stored before selectItem runs, so selectItem sees no change
            // and does not notify. The activity keeps the content fragment it restored itself.
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            selectItem(selectedPosition);
        }
        else
            selectItem(0);

         loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateLoginInfo();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zentaza.mopa.API_LOGIN_OK");
        filter.addAction("com.zentaza.mopa.API_AUTOLOGIN_FAILED");
        // Registered for the fragment's whole life, from onCreate to onDestroy, not just while the
        // view exists.
        getLocalBroadcastManager().registerReceiver(loginReceiver, filter);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        getLocalBroadcastManager().unregisterReceiver(loginReceiver);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of
        // actions in the action bar.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        fragmentView = inflater.inflate(R.layout.fragment_drawer, container, false);

        drawerMenu = (ViewGroup) fragmentView.findViewById(R.id.menu);
        // The index in this array is the position passed to selectItem. MainActivity maps 0 to the
        // library and any other position to downloaded items.
        int menuItems[] = { R.string.title_library, R.string.title_downloaded };
        for (int i = 0; i < menuItems.length; ++i) {
            // The container only supplies layout params (attachToRoot is false). The item is added
            // to drawerMenu below.
            TextView menuItem = (TextView) inflater.inflate(R.layout.drawer_menu_item, container, false);
            menuItem.setText(menuItems[i]);
            // A final copy is needed because the listener captures the position and the loop
            // variable keeps changing.
            final int position = i;
            menuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectItem(position);
                }
            });
            drawerMenu.addView(menuItem);

            FrameLayout divider = new FrameLayout(getActivity());
            // The height is 2 raw pixels, not dp.
            divider.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2));
            // The divider after the last item gets a different colour from the dividers between
            // items.
            divider.setBackgroundResource(i == menuItems.length - 1 ? R.color.drawer_divider : R.color.drawer_menu_divider);
            drawerMenu.addView(divider);
        }

        //make the view clickable so touches don't reach the views underneath
        fragmentView.setOnClickListener(null);

        View logoutButton = fragmentView.findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MopaApi.getInstance(getAppContext()).loadLogout();
                // This relies on setUp having set drawerLayout and fragmentContainerView.
                drawerLayout.closeDrawer(fragmentContainerView);
            }
        });

        // Shows the current login state. Later changes arrive through loginReceiver.
        updateLoginInfo();

        return fragmentView;
    }


    public boolean isDrawerOpen()
    {
        // Returns false until setUp has been called.
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }


    /**
     * Users of this fragment must call this method to set up the navigation
     * drawer interactions.
     * 
     * @param fragmentId
     *            The android:id of this fragment in its activity's layout.
     * @param drawerLayout
     *            The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout)
    {
        // fragmentId must be this fragment's own id, because closeDrawer and isDrawerOpen act on
        // this view.
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer
        // opens
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // The host must be an ActionBarActivity, or this cast throws.
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(getActivity(),                    /* host Activity */
        this.drawerLayout, 
        R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
        R.string.navigation_drawer_open, /* "open drawer" description for accessibility */
        R.string.navigation_drawer_close /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
                // The drawer can finish closing after this fragment is detached, when getActivity
                // would be null.
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu(); //calls onPrepareOptionsMenu()
            }


            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                // Same guard as in onDrawerClosed.
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu(); //calls onPrepareOptionsMenu()
            }
        };

        // Defer code dependent on restoration of previous instance state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run()
            {
                drawerToggle.syncState();
            }
        });

        // Without this listener the drawer icon would not follow the drawer, and the options menu
        // would not be rebuilt when it opens or closes.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Always closes the drawer once setUp has run. Selecting the current position again only
     * closes the drawer; the activity is notified only when the position changes.
     */
    public void selectItem(int position)
    {

        if (drawerLayout != null)
            drawerLayout.closeDrawer(fragmentContainerView);

        if (selectedPosition != position) {
            selectedPosition = position;

            if (callbacks != null)
                callbacks.onNavigationDrawerItemSelected(position);
        }
    }


    /**
     * Needs fragmentView to be inflated. Shows the phone number and, if allowed, the logout button
     * only while the user is logged in.
     */
    private void updateLoginInfo()
    {
        MopaApi mopaApi = MopaApi.getInstance(getAppContext());

        TextView phoneView = (TextView)fragmentView.findViewById(R.id.phone);
        View logoutButton = fragmentView.findViewById(R.id.logout_button);

        if (mopaApi.isUserLogged()) {
            //user logged

            phoneView.setVisibility(View.VISIBLE);
            phoneView.setText(Formatters.formatMsisdnWithoutCountryCode(mopaApi.getUserMsisdn()));

            // A logged-in user who cannot log out gets no logout button.
            logoutButton.setVisibility(!mopaApi.canUserLogout() ? View.GONE : View.VISIBLE);
        }
        else {
            //not logged
            phoneView.setVisibility(View.GONE);
            logoutButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Turns a failed cast into a message that names the required interface.
        try
        {
            callbacks = (NavigationDrawerCallbacks) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }


    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so a later selectItem does not notify an activity that is gone.
        callbacks = null;
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onCreate.
        outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toggle consumes taps on the home icon that open or close the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Callbacks interface that all activities using this fragment must
     * implement.
     */
    public static interface NavigationDrawerCallbacks
    {
        void onNavigationDrawerItemSelected(int position);
    }

}
