/*
 * Android service that downloads publications, each in its own parallel task. onStartCommand reads
 * a Publication and the cancel and preview flags from intent extras keyed by the configured
 * package name. It then either cancels that publication's running task or starts a getPdf task.
 * idsPool and taskPool are parallel lists indexed alike. The static runningPool holds the ids
 * between each task's start and finish callbacks, which is what isDownloading reports.
 */
package com.zentaza.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.zentaza.core.Const;
import com.zentaza.core.Publication;
import com.zentaza.core.task.AsyncTaskListener;
import com.zentaza.core.task.DownloadServiceTask;
import com.zentaza.data.ZentazaApi;
import com.flurry.android.FlurryAgent;
import com.gardenex.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Background service to download publications 
 */
public class DownloadService extends Service implements AsyncTaskListener<Boolean>
{	
	/**
	 * Index i here and in idsPool refer to the same download, so both lists must always be added
	 * to and removed from together.
	 */
	private ArrayList<DownloadServiceTask> taskPool = new ArrayList<DownloadServiceTask>();
	private ArrayList<Integer> idsPool = new ArrayList<Integer>();
	private ZentazaApi.Config config;
	
	//Global pool of running download processes!
	public static ArrayList<Integer> runningPool = new ArrayList<Integer>();
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{		
		// config is assigned in onCreate, which Android runs before the first onStartCommand.
		String pkg = this.config.getPackageName(); 
		Publication publication = (Publication)intent.getSerializableExtra(pkg + ".PublicationInfo");
		
		Boolean cancel = intent.getBooleanExtra(pkg + ".Cancel", false);
		// A missing cancel extra means start; a missing preview extra means preview.
		Boolean isPreview = intent.getBooleanExtra(pkg + ".isPreview", true);
		
		if(cancel)
		{
			int idx = idsPool.indexOf(publication.id);
			if(idx == -1)
			{
				// A cancel for an unknown id, with nothing queued, stops the service so it does
				// not stay alive idle.
				if(idsPool.size() == 0){
					this.stopSelf();
				}
			}
			else
			{
				DownloadServiceTask dst = taskPool.get(idx);  
				if(dst!=null && dst.getStatus() == AsyncTask.Status.RUNNING){
					// cancel(false) asks the task to stop without interrupting its thread.
					dst.cancel(false);
				}
			}
		}
		else
		{
			// A repeated start request for an id already in the pool is ignored, so one
			// publication never gets two tasks.
			if(!idsPool.contains(publication.id))
			{
				int pubId = publication.id;
				String device = this.config.getDeviceId();
				
				DownloadServiceTask task = new DownloadServiceTask(this, this, publication, isPreview, this.config); 
				task.executeParallel(new String[]{"&action=" + Const.ACTION_GET_PDF + 
						"&publicationId=" + pubId + "&device=" + device});
				
				idsPool.add(publication.id);
				taskPool.add(task);
			}
		}
		
		// If the system kills the service, it is not recreated until a new start intent arrives.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0){
		// Binding is not supported; the service is driven only through start intents.
		return null;
	}

	@Override
	public void onCreate() 
	{
		Log.info("Download service started");
		this.config = ZentazaApi.getInstance(this).getConfig();
		if(this.config.getFlurryCode() != null) {
			FlurryAgent.onStartSession(this, this.config.getFlurryCode());			
		}
	}

	@Override
	public void onDestroy() {	
		if(this.config.getFlurryCode() != null) {
			FlurryAgent.onEndSession(this);			
		}

		// Running tasks are cancelled, and every task in the pool gets clean() before the pools
		// are emptied.
		for(int i = taskPool.size()-1; i > -1; i--){
			DownloadServiceTask dst = taskPool.get(i); 
			if(dst!=null && dst.getStatus() == AsyncTask.Status.RUNNING){
				Log.debug("Canceling task " + Integer.toString(i));
				dst.cancel(false);
			}
			
			if(dst!=null){
				dst.clean();
			}
		}
		
		idsPool.clear();
		taskPool.clear();
		Log.info("Download service stopped");
	}

	@Override
	public void onTaskStartLoading(AsyncTask<?, ?, ?> task, int taskId) {
		DownloadServiceTask at = (DownloadServiceTask)task; 
		List<Integer> list = Collections.synchronizedList(runningPool);
		synchronized (list) {		
			list.add(at.publication.id);
		}
	}

	@Override
	public void onTaskFinishLoading(AsyncTask<?, ?, ?> task, int taskId, Boolean result) 
	{			
		DownloadServiceTask at = (DownloadServiceTask)task; 
		List<Integer> rlist = Collections.synchronizedList(runningPool); 
		
		if(at.wasDownload){
			//log event to flurry
			Map<String, String> prms = new HashMap<String, String>();
			prms.put("Title", at.publication.title);
			
			// Book, title and preview details are logged only when no publisher id is configured.
			if(this.config.getPublisherId() == null) {
				prms.put("BookId", Integer.toString(at.publication.id));
				prms.put("TitleId", Integer.toString(at.publication.periodicalId));
				prms.put("Preview", Integer.toString(at.publication.preview));
			} 
			
			FlurryAgent.logEvent("Download", prms);
		}
		
		//remove from running pool
		synchronized (rlist) { 
			// Boxing forces remove(Object). Given id 3, remove(3) would instead drop whatever sits
			// at index 3.
			rlist.remove(new Integer(at.publication.id));
		}
		
		//stop the service if all download tasks have finished (prevent dangling running service)
		List<DownloadServiceTask> list = Collections.synchronizedList(taskPool); 
		synchronized (list) {		
			int countRunning = 0;
			for(int i = list.size()-1; i > -1; i--)
			{
				DownloadServiceTask dst = taskPool.get(i); 
				if(dst!=null && dst.getStatus() == AsyncTask.Status.RUNNING){
					countRunning++;
				}
			}
			
			// The service stops once zero or one task reports RUNNING. With two downloads running,
			// the first to finish leaves the service alive.
			if(countRunning < 2){
				this.stopSelf();
			}
		}

		//forget the finished task, so the publication can be requested again
		int idx = taskPool.indexOf(at);
		if(idx != -1){
			taskPool.remove(idx);
			idsPool.remove(idx);
		}


	}
	

	/**
	 * Static, so screens can query download state without binding. An id is present only between
	 * its task's start and finish callbacks.
	 */
	public static boolean isDownloading(int id){
		List<Integer> list = Collections.synchronizedList(runningPool); 
		synchronized (list) {
			return list.contains(id);
		}
	}
}
