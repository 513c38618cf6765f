/*
 * Lists the user's purchased publications, either across all periodicals or, when a periodicalId
 * argument above zero is given, the releases of one periodical. Local broadcasts drive the
 * loading: loadData asks ZentazaApi for the current page of the library or, without a ZentazaApi
 * login, starts a MopaApi auto-login. A login success loads again, a library success shows the
 * data held in LibraryData, and a library failure either retries or shows an error. Tapping an
 * entry opens either that periodical's own list or the publication detail.
 */
package cz.ixvoza.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.zentaza.core.Publication;
import com.zentaza.data.ZentazaApi;
import com.zentaza.data.LibraryData;

import cz.ixvoza.app.data.MopaApi;

import java.util.List;

public class LibraryFragment extends PublicationsFragment
{

    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts are handled for the
     * whole lifetime of the fragment.
     */
    private BroadcastReceiver dataReceiver;
    /**
     * Stays 0 when no argument is given, because Bundle.getInt defaults to 0; only values above 0
     * switch the list to a single periodical.
     */
    private int periodicalId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        // Read before super.onCreate, so any override the superclass calls during its own creation
        // already sees the chosen periodical.
        if (getArguments() != null) {
            periodicalId = getArguments().getInt("periodicalId");
        }

        super.onCreate(savedInstanceState);

        dataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                if (action.equals("com.zentaza.mopa.API_LOGIN_OK"))
                {
                    loadData();
                }
                else
                if (action.equals("com.zentaza.API_LIBRARY_OK"))
                    showData();
                else
                if (action.equals("com.zentaza.API_LIBRARY_FAILED"))
                {
                    // A failure while MopaApi reports no login is retried through loadData, which
                    // starts auto-login if ZentazaApi is not logged in either; with a login
                    // present the error is shown instead.
                    if (!MopaApi.getInstance(getAppContext()).isUserLogged())
                        loadData();
                    else
                        showError();
                }
                else
                    showError();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zentaza.mopa.API_LOGIN_OK");
        filter.addAction("com.zentaza.API_LIBRARY_OK");
        filter.addAction("com.zentaza.API_LIBRARY_FAILED");
        getLocalBroadcastManager().registerReceiver(dataReceiver, filter);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        getLocalBroadcastManager().unregisterReceiver(dataReceiver);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        ActionBar actionBar = ((ActionBarActivity) activity).getSupportActionBar();
        if (actionBar != null) {

            String periodicalName = null;
            if (getArguments() != null)
                periodicalName = getArguments().getString("periodicalName");

            // The title comes from the periodicalName extra that the general list puts in its
            // intent; without it the general library title is used.
            if (periodicalName != null)
                actionBar.setTitle(periodicalName);
            else
                actionBar.setTitle(R.string.title_library);
        }
    }

    @Override
    protected PublicationsAdapter createAdapter()
    {

        PublicationsAdapter adapter = super.createAdapter();

        // Example: tapping an entry with periodicalId 7 in the general list starts
        // LibraryPeriodicalActivity, which passes its extras to a new LibraryFragment; that
        // fragment has periodicalId 7, takes this branch and lists releases by number.
        if (periodicalId > 0) {

            adapter.setTitleType(PublicationsAdapter.TitleType.RELEASE_NUMBER);
            adapter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Publication publication = (Publication) view.getTag();
                    if (publication == null)
                        return;

                    Intent intent = new Intent(getAppContext(), DetailActivity.class);
                    intent.putExtra("publicationId", publication.id);
                    if (periodicalId > 0) {
                        intent.putExtra("from", "library");
                        intent.putExtra("periodicalId", periodicalId);
                    }
                    startActivity(intent);
                }
            });
        }
        else {

            adapter.setTitleType(PublicationsAdapter.TitleType.PERIODICAL);
            adapter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Publication publication = (Publication) view.getTag();
                    if (publication == null)
                        return;

                    Intent intent = new Intent(getAppContext(), LibraryPeriodicalActivity.class);
                    intent.putExtra("periodicalId", publication.periodicalId);
                    intent.putExtra("periodicalName", publication.periodicalName);
                    startActivity(intent);
                }
            });
        }
        return adapter;
    }

    @Override
    protected void loadData()
    {
        ZentazaApi zentazaApi = ZentazaApi.getInstance(getAppContext());
        // Without a ZentazaApi login no library request is made; the API_LOGIN_OK broadcast that
        // follows a successful auto-login calls this method again.
        if (zentazaApi.isUserLogged())
            zentazaApi.loadLibrary(periodicalId, getCurrentPage());
        else
        {
            MopaApi mopaApi = MopaApi.getInstance(getAppContext());
            mopaApi.loadAutoLogin();
        }
    }

    @Override
    protected List<Publication> getPublications()
    {
        // Uses the same periodicalId that loadData passes to loadLibrary, so the shown list
        // matches the requested one.
        return LibraryData.getInstance().getPurchased(periodicalId);
    }

    @Override
    protected boolean isPublicationsAll()
    {
        return LibraryData.getInstance().isPurchasedAll(periodicalId);
    }
}
