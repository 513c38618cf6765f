/*
 * Keeps one reader per process. openPublication checks the saved info and page files through
 * IOUtil; when they are incomplete it queues the id in openWhenReady and calls
 * downloadPublication, which runs PubDetailTask on the detail and PDF info requests and then
 * starts DownloadService. The constructor's receiver opens a queued id when
 * BROADCAST_OPEN_PUBLICATION arrives for it and drops the id on failure or cancel. Downloading and
 * cancelling share startDownloadService and differ only in the Cancel extra.
 */
package com.zentaza.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.zentaza.core.Const;
import com.zentaza.core.Publication;
import com.zentaza.core.service.DownloadService;
import com.zentaza.core.task.AsyncTaskListener;
import com.zentaza.core.task.PubDetailTask;
import com.zentaza.core.util.ApiUtil;
import com.zentaza.core.util.IOUtil;
import com.zentaza.data.LibraryData;
import com.zentaza.data.ZentazaApi;
import com.zentaza.viewer.PDFActivity;
import com.gardenex.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Front of the reader library: downloads publications through DownloadService, tells their state
 * and opens them in PDFActivity.
 */
public class ZentazaReader {

	/**
	 * Local broadcast actions that carry a "publicationId" extra; the receiver in the constructor
	 * handles only the open, failed and cancelled ones.
	 */
	public static final String BROADCAST_DOWNLOADING_START = "com.zentaza.reader.DOWNLOADING_START";
	public static final String BROADCAST_DOWNLOADING_PRGRESS = "com.zentaza.reader.DOWNLOADING_PROGRESS";
	public static final String BROADCAST_DOWNLOADING_FINISH = "com.zentaza.reader.DOWNLOADING_FINISH";
	public static final String BROADCAST_DOWNLOADING_CANCELED = "com.zentaza.reader.DOWNLOADING_CANCELED";
	public static final String BROADCAST_DOWNLOADING_FAILED = "com.zentaza.reader.DOWNLOADING_FAILED";
	public static final String BROADCAST_OPEN_PUBLICATION = "com.zentaza.reader.OPEN_PUBLICATION";

	private static ZentazaReader instance = null;

	private Context appContext;
	/**
	 * Ids asked to open that are still downloading; each opens with its first page.
	 */
	private List<Integer> openWhenReady = new ArrayList<Integer>();

	public static ZentazaReader getInstance(Context context) {
		if (instance == null) {
			instance = new ZentazaReader(context);
		}
		return instance;
	}

	private ZentazaReader(Context context) {
		appContext = context.getApplicationContext();
		IntentFilter filter = new IntentFilter(BROADCAST_OPEN_PUBLICATION);
		filter.addAction(BROADCAST_DOWNLOADING_FAILED);
		filter.addAction(BROADCAST_DOWNLOADING_CANCELED);
		// Registered once for the life of the singleton, on the local broadcast manager, so only
		// broadcasts sent inside this app reach it.
		LocalBroadcastManager.getInstance(appContext).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A failed or cancelled download drops the wish to open it.
				if (openWhenReady.remove(Integer.valueOf(intent.getIntExtra("publicationId", 0)))
						&& BROADCAST_OPEN_PUBLICATION.equals(intent.getAction())) {
					// remove returns true only when the id was queued, so an open broadcast for an
					// id nobody asked to open does nothing; a missing extra reads as 0.
					startReader(intent.getIntExtra("publicationId", 0));
				}
			}
		}, filter);
	}

	public ZentazaApi.Config getConfig() {
		return ZentazaApi.getInstance(appContext).getConfig();
	}

	/**
	 * Loads the full publication, then hands it to DownloadService.
	 */
	public void downloadPublication(final int id, final boolean preview) {
		AsyncTaskListener<Boolean> listener = new AsyncTaskListener<Boolean>() {
			@Override
			public void onTaskStartLoading(AsyncTask<?, ?, ?> sender, int identifier) {
			}

			@Override
			public void onTaskFinishLoading(AsyncTask<?, ?, ?> sender, int identifier, Boolean result) {
				Publication publication = ((PubDetailTask) sender).publication;
				// A failed load, or a detail for another id, also clears any pending open, and no
				// download starts.
				if (!result || publication.id != id) {
					Log.error("Publication " + id + " can't be loaded");
					openWhenReady.remove(Integer.valueOf(id));
					return;
				}
				// Preview pages come with the PDF info of a password publication, else with the detail.
				Publication detail = LibraryData.getInstance().getFullOrIncompleteDetail(id);
				// The task's own preview pages win; the library's cached detail only fills them
				// when they are absent.
				if (publication.previewPages == null && detail != null) {
					publication.previewPages = detail.previewPages;
				}
				startDownloadService(publication, preview, false);
			}
		};
		String params = "&publicationId=" + id + "&device=" + getConfig().getDeviceId();
		// The detail request goes first and the PDF info request second; the preview flag travels
		// with the task.
		new PubDetailTask(listener, Const.ACTION_PUB_DETAIL, preview).executeParallel(
				ApiUtil.getInstance().getRequest(Const.ACTION_PUB_DETAIL, params),
				ApiUtil.getInstance().getRequest(Const.ACTION_GET_PDF_INFO, params));
	}

	public void cancelPublicationDownloading(int id) {
		// Cancelling sends a publication with only its id set, together with Cancel true.
		Publication publication = new Publication();
		publication.id = id;
		startDownloadService(publication, false, true);
	}

	private void startDownloadService(Publication publication, boolean preview, boolean cancel) {
		// Extra keys are prefixed with the configured package name, e.g. "<package>.Cancel".
		String pkg = getConfig().getPackageName();
		Intent intent = new Intent(appContext, DownloadService.class);
		intent.putExtra(pkg + ".PublicationInfo", publication);
		intent.putExtra(pkg + ".isPreview", preview);
		intent.putExtra(pkg + ".Cancel", cancel);
		appContext.startService(intent);
	}

	public boolean isPublicationDownloading(int id) {
		return DownloadService.isDownloading(id);
	}

	/**
	 * True when the info is saved and every page of that mode (preview pages, or all pages) is there.
	 */
	public boolean isPublicationDownloaded(int id, boolean preview) {
		Publication publication = IOUtil.readInfo(appContext, getConfig().getApplicationId(), id);
		if (publication == null) {
			return false;
		}
		// Preview mode checks the listed preview pages and full mode checks pages 1 to pagesCount:
		// with previewPages {1, 5, 9} it looks for 1_f.fif, 5_f.fif and 9_f.fif, and with
		// pagesCount 3 for 1_f.fif, 2_f.fif and 3_f.fif.
		int count = !preview ? publication.pagesCount : publication.previewPages != null ? publication.previewPages.length : 0;
		if (count == 0) {
			return false;
		}
		File dir = IOUtil.getPubDir(appContext, id);
		for (int i = 0; i < count; i++) {
			int page = preview ? publication.previewPages[i] : i + 1;
			if (!new File(dir, page + "_f.fif").exists()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Opens a downloaded publication; otherwise downloads it and opens it with its first page.
	 */
	public void openPublication(int id, boolean preview) {
		if (isPublicationDownloaded(id, preview)) {
			startReader(id);
		} else {
			// An id is queued once, but the download is asked for again on every call.
			if (!openWhenReady.contains(id)) {
				openWhenReady.add(id);
			}
			downloadPublication(id, preview);
		}
	}

	private void startReader(int id) {
		Intent intent = new Intent(appContext, PDFActivity.class);
		intent.putExtra(Const.PACKAGE_NAME_VIEWER + ".Id", id);
		// Starting an activity from the application context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appContext.startActivity(intent);
	}

	public void deletePublication(int id) {
		// getPubDir makes the folder when it is missing, so for a publication never saved the
		// folder is made and then removed.
		delete(IOUtil.getPubDir(appContext, id));
	}

	private void delete(File file) {
		// Children go first because a folder must be empty before File.delete can remove it.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	public List<Publication> getDownloadedPublications() {
		List<Publication> publications = new ArrayList<Publication>();
		File[] dirs = new File(appContext.getFilesDir(), IOUtil.PUBS_DIR).listFiles();
		if (dirs != null) {
			for (File dir : dirs) {
				// Only folders named by digits are read; other folders, and folders whose info
				// can't be read, are skipped, and the order follows listFiles.
				Publication publication = dir.getName().matches("[0-9]+")
						? IOUtil.readInfo(appContext, getConfig().getApplicationId(), Integer.parseInt(dir.getName())) : null;
				if (publication != null) {
					publications.add(publication);
				}
			}
		}
		return publications;
	}

}
