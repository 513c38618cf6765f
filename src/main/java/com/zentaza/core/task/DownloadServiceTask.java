/*
 * Downloads one publication in the background, as a thumbnail JPEG and a PDF per page, into the
 * publication's directory, and reports progress to a listener, a status-bar notification and local
 * broadcasts. The constructor fixes the page count and the preview flag. doInBackground builds the
 * page list and fetches PDF info when the password is the placeholder. For each page without a
 * final file it fetches thumbnails, then streams the PDF to a temporary file that is renamed only
 * after it opens and authenticates. The broadcast helpers share the notification builder and
 * manager, which only sendStartBroadcast creates, so it must run before the progress and finish
 * updates touch them. onPostExecute or onCancelled ends the run with a finish, failure or cancel
 * broadcast and a last listener call.
 */
package com.zentaza.core.task;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import au.com.bytecode.opencsv.CSVReader;

import com.zentaza.core.Const;
import com.zentaza.core.Publication;
import com.zentaza.core.WrongContentException;
import com.zentaza.core.util.ApiUtil;
import com.zentaza.core.util.IOUtil;
import com.zentaza.data.ZentazaApi;
import com.zentaza.reader.ZentazaReader;
import com.zentaza.reader.R;
import com.zentaza.viewer.PDFCore;
import com.gardenex.utils.Log;
import com.gardenex.utils.ParallelAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class DownloadServiceTask extends ParallelAsyncTask<String, Integer, Boolean> {
	
	/**
	 * Task kind passed to the listener, so one listener can tell this download from other tasks.
	 */
	public final int id;

	private Context appContext;
	private ZentazaApi.Config config;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	
	/**
	 * Page count taken from the publication; zero or less makes doInBackground return false before
	 * any start broadcast.
	 */
	public int cntPages;
	/**
	 * Zero-based position last reported through publishProgress, and the list length once the loop
	 * ends; written on the main thread by onProgressUpdate.
	 */
	public int curPage;
	public Publication publication;
	/**
	 * Set once at least one PDF page was fetched and validated in this run, not when every page
	 * was already on disk.
	 */
	public boolean wasDownload;

	private AsyncTaskListener<Boolean> callbackListener;

	public DownloadServiceTask(Context context, AsyncTaskListener<Boolean> listener, Publication pub, Boolean preview, ZentazaApi.Config config) {
		id = Const.TASK_DOWNLOAD_SERVICE;
		cntPages = 0;
		curPage = 0;
		wasDownload = false;
		appContext = context.getApplicationContext();
		callbackListener = listener;

		publication = pub;
		// A failure reading the count leaves zero, which doInBackground treats as nothing to
		// download.
		try
		{
			cntPages = pub.pagesCount;
		}
		catch (Exception e)
		{
			cntPages = 0;
		}

		// The preview choice is written into the shared Publication as 1 or 0, and doInBackground
		// reads it from there rather than from the argument.
		if (preview) publication.preview = 1;
		else publication.preview = 0;

		this.config = config;
	}
	
	/**
	 * Drops the listener, so later start and finish callbacks are skipped while broadcasts and
	 * notifications still go out.
	 */
	public void clean() {		
		callbackListener = null;
	}

	@Override
	protected void onPreExecute() {
		if (callbackListener != null) {
			callbackListener.onTaskStartLoading(this, id);
		}
	}

	@Override
	protected Boolean doInBackground(String... queries) {
		// A positive page count is required even for previews, whose pages come from previewPages
		// instead.
		if (cntPages <= 0) return false;
		
		File pubsDir = IOUtil.getPubDir(appContext, publication.id);
		if (pubsDir == null) return false;

		Boolean atLeastOnePageExists = false;
		int[] pages = new int[0];
		int i;
		// Preview pages are copied as given, so a null or empty list gives an empty run that still
		// ends true. A full download numbers pages from 1, e.g. cntPages 3 gives {1, 2, 3}.
		if (publication.preview == 1) {
			if (publication.previewPages != null && publication.previewPages.length > 0) {
				pages = new int[publication.previewPages.length];
				for (int j = 0; j < publication.previewPages.length; j++)
					pages[j] = publication.previewPages[j];
			}
			Log.info("Downloading " + pages.length + " pages of publication preview: " + publication.id);
		} else {
			pages = new int[cntPages];
			for (i = 0; i < cntPages; i++)
				pages[i] = i + 1;
			Log.info("Downloading " + pages.length + " pages of publication: " + publication.id);
		}
		sendStartBroadcast(publication.id, pages.length);

		try {
			// The page list is already fixed, so preview pages set by this request don't change
			// this run, while the decoded password is needed below to validate each PDF.
			if (Const.PLACEHOLDER_PASSWORD.equals(publication.password)) {
				getPassword(ApiUtil.getInstance().getRequest("getPdfInfo", "&publicationId=" + publication.id + "&device=" + config.getDeviceId()));
			}

			// An existing id.dat is refreshed now. A missing one is written after the first
			// validated page or, if pages were only found on disk, after the loop.
			File df = new File(pubsDir, "id.dat");
			if (df.exists()) {
				IOUtil.saveInfo(appContext, config.getApplicationId(), publication);
			}

			int pos = 0;
			boolean shouldOpen = true;

			for (int p : pages) {
				if (isCancelled()) return false;

				// The position is reported before it is incremented, so the first page publishes
				// (length, 0) and onProgressUpdate stores 0.
				publishProgress(pages.length, pos); pos++;

				// The PDF goes into the .fetch file and takes the _f.fif name only after
				// validation, so a partial download never reaches the final name that the skip
				// check below looks for.
				File tf = new File(pubsDir, Integer.toString(p) + ".fetch");
				File pf = new File(pubsDir, Integer.toString(p) + "_f.fif");
				// The thumbnail is fetched even when the PDF is present; downloadImage returns
				// early if it is cached, and its false result for a non-JPEG reply is ignored
				// here.
				downloadImage(p, pubsDir);

				if (!pf.exists()) {
					// first download the rest of thumbnails
					for (int pp : pages) {
						if (isCancelled()) return false;
						downloadImage(pp, pubsDir);
					}
					
					// then begin download of the actual page
					String dlurl = ApiUtil.getInstance().getRequest(queries[0], p);

					URL url = new URL(dlurl);
					Log.debug("Downloading PDF: " + dlurl);

					HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
					ucon.setConnectTimeout(Const.CONNECT_TIMEOUT);
					ucon.setReadTimeout(Const.READ_TIMEOUT);

					// A reply other than application/pdf throws, and the outer catch turns that
					// into a false result for the whole task, unlike a PDF that fails validation
					// below.
					if(!ucon.getContentType().equals("application/pdf"))
					{
						ucon.disconnect();
						throw new WrongContentException("Content-Type: " + ucon.getContentType() + " does not match expected application/pdf");
					}
					
					tf.createNewFile();
					InputStream is = ucon.getInputStream();
					FileOutputStream fos = new FileOutputStream(tf);

					try {
						byte[] buf = new byte[8192];
						// Reading stops at end of stream. Cancellation is checked after each chunk
						// of up to 8192 bytes, and the partial temp file is deleted before
						// returning false.
						for (;;) {
							int len = is.read(buf);
							if (len <= 0) break;

							fos.write(buf, 0, len);

							if (isCancelled()) {
								fos.close();
								tf.delete();
								return false;
							}
						}

						fos.flush();
					} finally {
						fos.close();
						is.close();
						ucon.disconnect();
					}

					// test if download was correct
					try
					{
						// A page that can't be opened, or whose password the decoded one doesn't
						// unlock, is deleted and skipped. The task moves to the next page, sends
						// no progress broadcast for it, and can still end true.
						PDFCore pdf = new PDFCore(tf);

						if(pdf.needsPassword() && !pdf.authenticatePassword(publication.password))
							throw new Exception("Must provide valid password");
					}
					catch(Exception e)
					{
						e.printStackTrace();
						tf.delete();
						continue;
					}

					tf.renameTo(pf.getAbsoluteFile());
					wasDownload = true;
					
					if (!df.exists()) {
						IOUtil.saveInfo(appContext, config.getApplicationId(), publication);
					}
					
					Log.debug(String.format("Page %d downloaded", p));
					// pos was already incremented, so the first downloaded page of five reports 1
					// of 5.
					sendProgressBroadcast(publication.id, pages.length, pos);
					// The open broadcast goes out once, after the first usable page, whether it
					// was just downloaded or already on disk.
					if (shouldOpen) {shouldOpen=false;openPublication(publication.id);}
				} else {
					atLeastOnePageExists = true;
					if (shouldOpen) {shouldOpen=false;openPublication(publication.id);}					
				}
			}
			// Covers runs where usable pages were only found on disk, so no download wrote the
			// info.
			if (!df.exists() && atLeastOnePageExists) {
				IOUtil.saveInfo(appContext, config.getApplicationId(), publication);
			}
			// This last update sets curPage to the list length.
			publishProgress(pages.length, pages.length);			
		} catch (Exception e) {
			Log.error(e);
			return false;
		}

		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// progress[0] is the list length and progress[1] the position, as doInBackground sends
		// them.
		curPage = progress[1];
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		// Runs only when the task was not cancelled; a false result becomes a failure notification
		// and broadcast.
		if (!result) {
			sendFailedBroadcast(publication.id);
		} else {
			sendFinishBroadcast(publication.id);
		}
		if (callbackListener != null) {
			callbackListener.onTaskFinishLoading(this, id, result);
		}		
	}

	@Override
	protected void onCancelled() {
		// The platform calls this instead of onPostExecute after cancel(); the listener gets
		// false, the same end call it gets on failure.
		sendCancelBroadcast(publication.id);
		if (callbackListener != null) {
			callbackListener.onTaskFinishLoading(this, id, false);
		}		
	}
	
	/**
	 * Returns true when the page's _t.fif thumbnail is already present or was saved, and false for
	 * a non-JPEG reply or a failed save.
	 */
	private boolean downloadImage(int page, File pubsDir) throws Exception {
		File ti = new File(pubsDir, Integer.toString(page) + "_t.fif");
		if (ti.exists()) return true;
		
		Uri uri = Uri.parse(publication.imageUrl);
		String origPage = uri.getQueryParameter("page");
		
		// The page parameter of the image URL is swapped for this page, e.g. page=1 becomes
		// page=7. Without a page parameter the search text is page=null, and the URL is left as is
		// unless it contains that text.
		String imageUrl = publication.imageUrl.replace(String.format("page=%s", origPage), String.format("page=%d", page));
		URL url;
		String proxyImageUrl = config.getImageProxyUrl();		
		
		// With an image proxy, the whole page URL is URL-encoded as UTF-8 and appended to the
		// proxy prefix.
		if (proxyImageUrl != null) {
			url = new URL(proxyImageUrl + URLEncoder.encode(imageUrl, "UTF-8"));
		} else {
			url = new URL(imageUrl);
		}
		
		HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
		ucon.setConnectTimeout(Const.CONNECT_TIMEOUT);
		ucon.setReadTimeout(Const.READ_TIMEOUT);
		
		if (!ucon.getContentType().equals("image/jpeg")) {
			ucon.disconnect();
			return false;
		} else {
			InputStream is = ucon.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			try {
				IOUtil.CopyStream(is, os);
			} finally {
				IOUtil.closeStream(is);
				ucon.disconnect();
			}
			
			// The bytes are buffered in memory and written through IOUtil with the application id;
			// a failed write returns false rather than throwing.
			if (!IOUtil.saveBytes(os.toByteArray(), ti.getAbsolutePath(), config.getApplicationId())) {
				return false;
			}			
			IOUtil.closeStream(os);
			return true;
		}		
	}
	
	/**
	 * Reads CSV rows of key and value. A non-empty password value is decoded into
	 * publication.password, and a non-empty previewPages value is split on commas. Other rows and
	 * empty values are ignored.
	 */
	protected void getPassword(String dlurl) throws Exception {
		URL url = new URL(dlurl);
		URLConnection ucon = url.openConnection();
		ucon.setConnectTimeout(Const.CONNECT_TIMEOUT);
		ucon.setReadTimeout(Const.READ_TIMEOUT);

		InputStream is = ucon.getInputStream();
		CSVReader reader = new CSVReader(new InputStreamReader(is));
		try {
			String[] nextLine;
			while ((nextLine = reader.readNext()) != null) {
				if (nextLine[0].equals("password") && !nextLine[1].equals("")) {
					publication.password = ApiUtil.getInstance().decodePassword(nextLine[1]);
				} else if (nextLine[0].equals("previewPages") && !nextLine[1].equals("")) {
					publication.setPreviewPages(nextLine[1].split(","));
				}
			}
		} finally {
			reader.close();
			is.close();
		}
	}
	
	private void sendStartBroadcast(int publicationId, int max) {
		// start notification
		if (config.getDetailIntent() != null) {
			Intent intent = new Intent(config.getDetailIntent());
			intent.putExtra("publication", publication);
			// Builder and manager are created only here. Progress and finish reach them under the
			// same detail-intent check; cancel and failure, which can come before the start, check
			// the builder itself.
			notificationBuilder = new NotificationCompat.Builder(appContext);
			notificationBuilder.setContentTitle(publication.title)
					.setContentText(appContext.getString(R.string.notif_download_progress))
					.setTicker(appContext.getString(R.string.notif_download_start, publication.title))
					.setOngoing(true)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setContentIntent(PendingIntent.getActivity(appContext, publicationId, intent, PendingIntent.FLAG_UPDATE_CURRENT))
					.setProgress(max, 0, false);
			notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(publicationId, notificationBuilder.build());
		}
		// start broadcast
		Intent broadcast = new Intent(ZentazaReader.BROADCAST_DOWNLOADING_START);
		broadcast.putExtra("publicationId", publicationId);
		broadcast.putExtra("max", max);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(broadcast);
	}
	
	private void sendProgressBroadcast(int publicationId, int max, int progress) {
		// update
		if (config.getDetailIntent() != null) {
			notificationBuilder.setProgress(max, progress, false);			
			notificationManager.notify(publicationId, notificationBuilder.build());
		}
		// broadcast
		Intent broadcast = new Intent(ZentazaReader.BROADCAST_DOWNLOADING_PRGRESS);
		broadcast.putExtra("publicationId", publicationId);
		broadcast.putExtra("max", max);
		broadcast.putExtra("progress", progress);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(broadcast);
	}
	
	private void sendFinishBroadcast(int publicationId) {
		// finish notification
		if (config.getDetailIntent() != null) {
			// The ongoing notification is cancelled and posted again under the same id as a
			// dismissable one; setProgress(0, 0, false) removes the bar.
			notificationManager.cancel(publicationId);
			notificationBuilder.setContentText(appContext.getString(R.string.notif_download_success))
					.setTicker(appContext.getString(R.string.notif_download_finish, publication.title))
					.setOngoing(false)
					.setAutoCancel(true)
					.setSmallIcon(android.R.drawable.stat_sys_download_done)
					.setProgress(0, 0, false);
			notificationManager.notify(publicationId, notificationBuilder.build());
		}
		// finish broadcast
		Intent broadcast = new Intent(ZentazaReader.BROADCAST_DOWNLOADING_FINISH);
		broadcast.putExtra("publicationId", publicationId);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(broadcast);
	}
	
	private void sendCancelBroadcast(int publicationId) {
		// cancel notification
		if (notificationBuilder != null) {
			notificationManager.cancel(publicationId);
			notificationBuilder.setContentText(appContext.getString(R.string.notif_download_cancel))
					.setTicker(appContext.getString(R.string.notif_download_cancel))
					.setOngoing(false)
					.setAutoCancel(true)
					.setSmallIcon(android.R.drawable.stat_sys_download_done)
					.setProgress(0, 0, false);
			notificationManager.notify(publicationId, notificationBuilder.build());
		}
		// cancel broadcast
		Intent broadcast = new Intent(ZentazaReader.BROADCAST_DOWNLOADING_CANCELED);
		broadcast.putExtra("publicationId", publicationId);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(broadcast);
	}
	
	private void sendFailedBroadcast(int publicationId) {
		// failed notification
		if (notificationBuilder != null) {
			notificationManager.cancel(publicationId);
			notificationBuilder.setContentText(appContext.getString(R.string.notif_download_error))
					.setTicker(appContext.getString(R.string.notif_download_error))
					.setOngoing(false)
					.setAutoCancel(true)
					.setSmallIcon(android.R.drawable.stat_notify_error)
					.setProgress(0, 0, false);
			notificationManager.notify(publicationId, notificationBuilder.build());
		}
		// failed broadcast
		Intent broadcast = new Intent(ZentazaReader.BROADCAST_DOWNLOADING_FAILED);
		broadcast.putExtra("publicationId", publicationId);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(broadcast);
	}
	
	/**
	 * Asks receivers to open the publication while the download goes on.
	 */
	private void openPublication(int id) {
		// open publication broadcast
		Intent broadcast = new Intent(ZentazaReader.BROADCAST_OPEN_PUBLICATION);
		broadcast.putExtra("publicationId", id);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(broadcast);
	}
}
