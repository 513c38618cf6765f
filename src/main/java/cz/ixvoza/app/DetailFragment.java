/*
 * Shows one publication's detail and lets the user read, preview, download, cancel or delete it,
 * choosing among its editions (mutations) where it has any. onCreate reads the id, starts a region
 * lookup and registers two local broadcast receivers that stay registered until onDestroy. onStart
 * renders any cached detail from LibraryData and asks ZentazaApi to load it; the API broadcast
 * then triggers showDetail or showError. updateMutations rebuilds the edition spinner,
 * selectMutationForUser picks an edition from the user's regions until the user chooses one, and
 * updateButtons decides which actions are visible for the selected edition's id.
 */
package cz.ixvoza.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentaza.core.Publication;
import com.zentaza.core.util.RegionUtil;
import com.zentaza.data.ZentazaApi;
import com.zentaza.data.LibraryData;
import com.zentaza.reader.ZentazaReader;
import com.gardenex.utils.Log;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class DetailFragment extends BaseFragment {

    private LibraryData appData;
	private ZentazaApi zentazaApi;

	private View fragmentView;

	/**
	 * Taken from the arguments; when it is 0, the serialized publication's id is used instead (see
	 * onCreate).
	 */
	private int publicationId;
    private Publication publication;
    /**
     * Edition the buttons act on; while it is null, getMutationOrPublicationId falls back to
     * publicationId.
     */
    private Publication selectedMutation;

    /**
     * Region ids from RegionUtil; it is null until the callback arrives, and until then
     * selectMutationForUser does nothing.
     */
    private ArrayList<Integer> userRegions;
    /**
     * Becomes true once the user picks a different edition in the spinner; from then on region
     * matching no longer changes the selection.
     */
    private boolean userSelectMutation;

    private View loadingView;
    private View errorView;

    // Life cycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        publicationId = getArguments().getInt("publicationId");
        // An id of 0 means the arguments carry the whole Publication instead; its id is then used
        // for loading and for broadcast matching.
        if (publicationId == 0) {
            publication = (Publication) getArguments().getSerializable("publication");
            publicationId = publication.id;
        }

        zentazaApi = ZentazaApi.getInstance(getAppContext());
        appData = LibraryData.getInstance();

        // Regions
        RegionUtil regionUtil = new RegionUtil();
        // The callback may arrive before or after the detail is available; both paths call
        // selectMutationForUser, which acts only once publication and userRegions are both set.
        regionUtil.getUserRegions(getAppContext(), new RegionUtil.RegionListener() {
            @Override
            public void onUserRegion(ArrayList<Integer> regions) {
                userRegions = regions;
                selectMutationForUser();
            }
        });

        // Data receiver
        dataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int id = intent.getIntExtra("publicationId", 0);

                // Broadcasts for other publications are ignored; under this filter any action
                // other than the detail-OK one is the failure and shows the error.
                if (id != publicationId)
                    return;

                if (intent.getAction().equals("com.zentaza.API_DETAIL_OK")) {
                    showDetail();

                } else {
                    showError();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zentaza.API_DETAIL_OK");
        filter.addAction("com.zentaza.API_DETAIL_FAILED");
        // Registered in onCreate and unregistered in onDestroy, so results are also received while
        // the fragment is stopped.
        getLocalBroadcastManager().registerReceiver(dataReceiver, filter);

        // Download receiver
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Download events are matched against the selected edition's id, so progress of
                // other editions does not refresh the buttons.
                int id = getMutationOrPublicationId();
                int downloadId = intent.getIntExtra("publicationId", 0);
                if (downloadId != id)
                    return;

                updateButtons();
            }
        };

        IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction(ZentazaReader.BROADCAST_DOWNLOADING_START);
        downloadFilter.addAction(ZentazaReader.BROADCAST_DOWNLOADING_FINISH);
        downloadFilter.addAction(ZentazaReader.BROADCAST_DOWNLOADING_CANCELED);
        downloadFilter.addAction(ZentazaReader.BROADCAST_DOWNLOADING_FAILED);
        getLocalBroadcastManager().registerReceiver(downloadReceiver, downloadFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getLocalBroadcastManager().unregisterReceiver(dataReceiver);
        getLocalBroadcastManager().unregisterReceiver(downloadReceiver);
    }

    /**
     * Kept as fields so onDestroy unregisters the same instances that onCreate registered.
     */
    BroadcastReceiver dataReceiver;
    BroadcastReceiver downloadReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_detail, container, false);
        // Views
        loadingView = fragmentView.findViewById(R.id.loading_progress);
        errorView = fragmentView.findViewById(R.id.loading_error);

        View buttonRead = fragmentView.findViewById(R.id.button_read);
        buttonRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZentazaReader.getInstance(getAppContext()).openPublication(getMutationOrPublicationId(), false);
            }
        });

        // Preview opens the same id as the read button, but with the flag set to true.
        View buttonPreview = fragmentView.findViewById(R.id.button_preview);
        buttonPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZentazaReader.getInstance(getAppContext()).openPublication(getMutationOrPublicationId(), true);
            }
        });


        View buttonDownload = fragmentView.findViewById(R.id.button_download);
        buttonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZentazaReader.getInstance(getAppContext()).downloadPublication(getMutationOrPublicationId(), false);

                // The first download of an unread edition uses up one allowance: the edition is
                // marked read, mutationsAllowed drops (for example from 2 to 1), and the spinner
                // is rebuilt to reflect the new count.
                if (selectedMutation != null && !selectedMutation.alreadyRead) {
                    selectedMutation.alreadyRead = true;
                    --publication.mutationsAllowed;
                    updateMutations();
                }
            }
        });

        View buttonCancel = fragmentView.findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZentazaReader.getInstance(getAppContext()).cancelPublicationDownloading(getMutationOrPublicationId());
            }
        });

        View buttonDelete = fragmentView.findViewById(R.id.button_delete);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZentazaReader.getInstance(getAppContext()).deletePublication(getMutationOrPublicationId());
                // Refreshed directly, because downloadReceiver only listens for download start,
                // finish, cancel and failure.
                updateButtons();
            }
        });

        Spinner mutationsSpinner = (Spinner) fragmentView.findViewById(R.id.mutations_spinner);
        mutationsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                String selectedTitle = adapterView.getItemAtPosition(pos).toString();
                // Once the user picks another edition, region-based selection no longer overrides
                // the choice; the spinner also reports the selections this code sets.
                userSelectMutation |= selectedMutation == null || !selectedMutation.title.equals(selectedTitle);
                // Matching is by title, so when titles repeat, the last matching edition wins.
                for (Publication mutation : publication.mutations) {
                    if (mutation.title.equals(selectedTitle)) {
                        selectedMutation = mutation;
                    }
                }

                updateButtons();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Data
        showDetail();
        // Cached detail, if any, is rendered first; showLoading then shows the spinner only when
        // LibraryData has no detail yet, and the fresh result arrives through dataReceiver.
        showLoading();
        zentazaApi.loadDetail(publicationId);
    }

    // Data processing

    private void showDetail() {
        // An id of 0 or below renders nothing and leaves the views as they are.
        if (publicationId > 0) {
            // Views
            errorView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);

            // Data
            publication = appData.getFullOrIncompleteDetail(publicationId);
            if (publication == null) {
                clearDetail();
                return;
            }

            // Texts
            TextView textView = (TextView) fragmentView.findViewById(R.id.title);
            textView.setText(publication.title);

            textView = (TextView) fragmentView.findViewById(R.id.description);
            textView.setText(publication.description);

            // Image
            if (publication.imageUrl != null) {
                Picasso
                        .with(getAppContext())
                        .load(publication.imageUrl)
                        .placeholder(R.drawable.label_placeholder)
                        .error(R.drawable.label_placeholder)
                        .into((ImageView) fragmentView.findViewById(R.id.image));
            }

            // Mutations
            if (publication.mutations != null && selectedMutation == null) {
                // The first edition becomes the default only when nothing is selected yet, so a
                // reload keeps the user's or the region-based choice.
                selectedMutation = publication.mutations.get(0);
            }

            // Must run before selectMutationForUser, which uses the mutationsListId values
            // assigned here to find the spinner position.
            updateMutations();

            selectMutationForUser();

            // Buttons
            updateButtons();
        }
    }

    private void clearDetail() {
        TextView textView = (TextView) fragmentView.findViewById(R.id.title);
        textView.setText("");

        textView = (TextView) fragmentView.findViewById(R.id.description);
        textView.setText("");

        updateMutations();
        updateButtons();
    }

    /**
     * The error view is always hidden here, but the spinner appears only when no cached detail
     * exists, so refreshing data already on screen stays quiet.
     */
    private void showLoading() {
        // Views
        errorView.setVisibility(View.GONE);

        // Loading progress
        if (!appData.hasDetail(publicationId)) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A failed load keeps cached detail on screen; the error view appears only when nothing is
     * cached.
     */
    private void showError() {
        loadingView.setVisibility(View.GONE);

        if (!appData.hasDetail(publicationId)) {
            errorView.setVisibility(View.VISIBLE);
        }
    }

    // Helpers

    private int getMutationOrPublicationId() {
        return (selectedMutation != null) ? selectedMutation.id : publicationId;
    }

    // Update

    private void updateMutations() {
        if (publication != null && publication.mutations != null) {
            // Panel

            fragmentView.findViewById(R.id.mutations_panel).setVisibility(View.VISIBLE);

            // Widget

            List<String> list = new ArrayList<String>();
            // An edition stays selectable while allowance remains or if it was already read, and
            // its spinner position goes into mutationsListId, or -1 when it is hidden. Example:
            // allowance 0 with editions A (read), B and C (read) gives the list [A, C] with ids 0,
            // -1 and 1.
            for (Publication mutation : publication.mutations) {
                int listId = -1;

                if (publication.mutationsAllowed > 0 || mutation.alreadyRead) {
                    listId = list.size();
                    list.add(mutation.title);
                }

                try {
                    mutation.mutationsListId = listId;
                } catch (Exception e) {
                    Log.error(e);
                }
            }

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getAppContext(), R.layout.spinner_item, list);
            dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

            Spinner mutationsSpinner = (Spinner) fragmentView.findViewById(R.id.mutations_spinner);
            // The selected mutation keeps its place in the new list. When it is hidden (-1), the
            // first item is selected.
            int prevPosition = (selectedMutation != null) ? selectedMutation.mutationsListId : -1;
            mutationsSpinner.setAdapter(dataAdapter);
            if (prevPosition < 0) {
                prevPosition = 0;
            }
            mutationsSpinner.setSelection(prevPosition);

            // Mutations info

            TextView infoView = (TextView) fragmentView.findViewById(R.id.mutations_info);
            // The count picks the plural form and is also passed as the format argument.
            if (publication.mutationsAllowed > 0) {
                String info = getAppContext().getResources().getQuantityString(
                        R.plurals.you_have_editions, publication.mutationsAllowed, publication.mutationsAllowed);
                infoView.setText(info);
                infoView.setVisibility(View.VISIBLE);

            } else {
                infoView.setVisibility(View.GONE);
            }

        } else {
            fragmentView.findViewById(R.id.mutations_panel).setVisibility(View.GONE);
        }
    }

    /**
     * Hides all six buttons first, then shows cancel alone, read with delete, download, or
     * preview, depending on state.
     */
    private void updateButtons() {
        int mutationId = getMutationOrPublicationId();

        // Buttons
        fragmentView.findViewById(R.id.button_download).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.button_read).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.button_buy).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.button_preview).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.button_cancel).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.button_delete).setVisibility(View.GONE);

        // Buttons state
        if (appData.hasDetail(publicationId)) {
            // Checked in order: downloading shows cancel, downloaded shows read and delete, and a
            // price of 0 shows download; only a paid publication checks login and purchase.
            if (ZentazaReader.getInstance(getAppContext()).isPublicationDownloading(mutationId)) {
                fragmentView.findViewById(R.id.button_cancel).setVisibility(View.VISIBLE);

            } else if (ZentazaReader.getInstance(getAppContext()).isPublicationDownloaded(mutationId, false)) {
                fragmentView.findViewById(R.id.button_read).setVisibility(View.VISIBLE);
                fragmentView.findViewById(R.id.button_delete).setVisibility(View.VISIBLE);

            } else if (publication.price == 0) {
                fragmentView.findViewById(R.id.button_download).setVisibility(View.VISIBLE);

            } else {
                // A paid publication can be downloaded only when the user is logged in and has
                // bought it, and either it has no editions, allowance remains, or the selected
                // edition was already read.
                boolean canDownload = false;

                // User logged?
                if (zentazaApi.isUserLogged() && publication.bought) {
                    // Available mutations?
                    if (publication.mutations == null || publication.mutationsAllowed > 0) {
                        // Download allowed
                        canDownload = true;
                    } else {
                        // User already read this publication?
                        // Download allowed for read publications (even if edition limit was reached)
                        canDownload = selectedMutation.alreadyRead;
                    }
                }

                // Download and preview exclude each other: preview is offered only when download
                // is not allowed and preview pages exist.
                if (canDownload) {
                    fragmentView.findViewById(R.id.button_download).setVisibility(View.VISIBLE);
                }

                // Preview allowed
                if (!canDownload && publication.previewPages != null) {
                    fragmentView.findViewById(R.id.button_preview).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void selectMutationForUser() {
        if (publication != null && publication.mutations != null &&
                userRegions != null && !userSelectMutation) {

            // Variables
            int max = 0;
            int maxMutationIndex = -1;
            int maxListId = -1;
            int i = 0;

            // Loop over all mutations
            for (Publication mutation : publication.mutations) {
                if (mutation.regions != null) {
                    // Find region priority for user (0 means not found)
                    int level = findRegionForUser(mutation.regions);
                    // The strict comparison keeps the earliest edition on ties; editions with no
                    // matching region score 0 and are never chosen.
                    if (level > max) {
                        max = level;
                        maxMutationIndex = i;
                        maxListId = mutation.mutationsListId;
                    }
                }
                ++i;
            }

            // Select mutation for user
            if (max > 0) {
                // Reached only when some edition matched; otherwise the current selection stays as
                // it is.
                selectedMutation = publication.mutations.get(maxMutationIndex);
                Log.debug("Selecting mutation " + selectedMutation.id + ": " + selectedMutation.title);

                // An edition hidden from the spinner (list id -1) is still selected for the
                // buttons, but the spinner position is left unchanged.
                if (maxListId >= 0) {
                    Spinner mutationsSpinner = (Spinner) fragmentView.findViewById(R.id.mutations_spinner);
                    mutationsSpinner.setSelection(maxListId);
                }
            }
        }
    }

    private int findRegionForUser(int[] regions) {
        int level = 0;

        // Loop over mutation regions
        for (int i = 0; i < regions.length; ++i) {
            // First region known to the user decides the priority
            if (userRegions.contains(regions[i])) {
                // Earlier regions weigh more: for regions [5, 9, 12] and user regions containing
                // 9, the level is 3 - 1 = 2, whereas a match on 5 would give 3.
                level = regions.length - i;
                break;
            }
        }

        return level;
    }

}
