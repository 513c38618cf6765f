/*
 * Lists the publications the reader has downloaded, in a grid with a long-press context menu. Each
 * load runs DownloadedTask in parallel, which fetches the list from ZentazaReader in the
 * background and then calls showData. Tapping an item opens it for reading; the context menu
 * offers detail, read or delete, and delete reloads the list. Each item's Publication is read from
 * the tag of its view.
 */
package cz.ixvoza.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.zentaza.core.Publication;
import com.zentaza.reader.ZentazaReader;
import com.gardenex.utils.ParallelAsyncTask;

import java.util.List;

public class DownloadedFragment extends PublicationsFragment {

    /**
     * Assigned by DownloadedTask on a background thread and returned by getPublications; null
     * until the first load completes.
     */
    List<Publication> publications;
    /**
     * Set when the context menu opens and used by onContextItemSelected; it is null for a view
     * without a Publication tag, in which case no menu items are inflated.
     */
    Publication selectedPublication;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Context menu
        registerForContextMenu(view.findViewById(R.id.grid));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        selectedPublication = (Publication) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView.getTag();
        if (selectedPublication != null) {
            menu.setHeaderTitle(selectedPublication.title);
            getActivity().getMenuInflater().inflate(R.menu.menu_downloaded_item, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_detail:
                Intent intent = new Intent(getAppContext(), DetailActivity.class);
                intent.putExtra("publicationId", selectedPublication.id);
                // With "downloaded", DetailActivity's Up returns to the downloaded section of
                // MainActivity.
                intent.putExtra("from", "downloaded");
                startActivity(intent);

                return true;

            case R.id.action_read:
                ZentazaReader.getInstance(getAppContext()).openPublication(selectedPublication.id, false);
                return true;

            case R.id.action_delete:
                ZentazaReader.getInstance(getAppContext()).deletePublication(selectedPublication.id);
                // Reloaded so the deleted publication leaves the grid.
                loadData();
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    // Data

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be an ActionBarActivity; any other activity makes this cast throw.
        ActionBar actionBar = ((ActionBarActivity)activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_downloaded);
        }
    }

    @Override
    protected void loadData() {
        new DownloadedTask().executeParallel();
    }

    @Override
    protected PublicationsAdapter createAdapter() {
        PublicationsAdapter adapter = new PublicationsAdapter(getActivity());
        adapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap opens the publication for reading directly, unlike the context menu, which
                // also offers detail and delete.
                Publication p = (Publication) v.getTag();
                if (p != null) {
                    ZentazaReader.getInstance(getAppContext()).openPublication(p.id, false);
                }
            }
        });
        return adapter;
    }

    @Override
    protected List<Publication> getPublications() {
        return publications;
    }

    @Override
    protected boolean isPublicationsAll() {
        return true;
    }

    // Tasks

    class DownloadedTask extends ParallelAsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            ZentazaReader reader = ZentazaReader.getInstance(getAppContext());
            publications = reader.getDownloadedPublications();
            // The list is assigned before returning, so it is ready when onPostExecute runs
            // showData on the UI thread.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                showData();
            } else {
                showError();
            }
        }

    }

}
