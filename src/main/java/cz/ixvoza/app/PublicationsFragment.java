/*
 * Abstract grid screen that pages publications in. The adapter's last-view callback raises the
 * page counter and calls loadData until the subclass reports that everything is loaded. Subclasses
 * supply the list and the completion flag and read getCurrentPage to request the matching page.
 * showData, showLoading and showError swap the grid's empty view among the views the base class
 * provides.
 */
package cz.ixvoza.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.zentaza.core.Publication;

import java.util.List;

public abstract class PublicationsFragment extends DataFragment {

	private PublicationsAdapter adapter;
	private GridView gridView;
	private int currentPage;

	public PublicationsFragment() {
		// init members
		currentPage = 1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// create data adapter
		adapter = createAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_publications, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// setup grid view
		gridView = (GridView) view.findViewById(R.id.grid);
		gridView.setAdapter(adapter);
	}

	protected PublicationsAdapter createAdapter() {
		// create data adapter
		PublicationsAdapter adapter = new PublicationsAdapter(getActivity());
		adapter.setOnLastViewListener(new PublicationsAdapter.OnLastViewListener() {
			@Override
			public void onLastView() {
				// Once everything is loaded, the page counter stays put and no further load
				// starts.
				if (!isPublicationsAll()) {
					currentPage++;
					loadData();
				}
			}
		});

		return adapter;
	}

	protected abstract boolean isPublicationsAll();
	protected abstract List<Publication> getPublications();

	protected int getCurrentPage() {
		return currentPage;
	}

	@Override
	protected void showData() {
		super.showData();
		gridView.setEmptyView(emptyView);
		// setItems replaces every row, so the list returned here becomes the whole grid content,
		// not only the newest page.
		adapter.setItems(getPublications());
	}

	@Override
	protected void showLoading() {
		super.showLoading();
		gridView.setEmptyView(loadingView);
	}

	@Override
	protected void showError() {
		// An error replaces the grid only while it is empty. A failure loading a later page keeps
		// the rows already shown and leaves the view unchanged.
		if (adapter.getCount() <= 0) {
			super.showError();
			gridView.setEmptyView(errorView);
			adapter.setItems(null);
		}
	}

}
