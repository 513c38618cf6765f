/*
 * Abstract fragment that shows a loading indicator each time it starts and then calls the
 * subclass's loadData. The subclass later calls showData or showError to switch between the
 * loading, error and empty views. The three views are looked up in onViewCreated, so the layout
 * must contain those ids before onStart runs.
 */
package cz.ixvoza.app;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

public abstract class DataFragment extends BaseFragment {

    protected View loadingView;
    protected  View errorView;
    protected View emptyView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views
        loadingView = view.findViewById(R.id.loading_progress);
        errorView = view.findViewById(R.id.loading_error);
        emptyView = view.findViewById(R.id.empty);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loading is shown before loadData, so a result that arrives at once can immediately hide
        // it again.
        showLoading();
        loadData();
    }

    /**
     * Only hides the three state views; showing the content itself is left to the subclass.
     */
    protected void showData() {
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    protected void showLoading() {
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        // Animate loading progress
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int longAnimTime = getResources().getInteger(android.R.integer.config_longAnimTime);
            loadingView.setAlpha(0f);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.animate().setDuration(longAnimTime).alpha(0.7f);
        } else {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    protected void showError() {
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Called on each onStart after the loading view is shown; implementations report the outcome
     * through showData or showError.
     */
    protected abstract void loadData();

}
