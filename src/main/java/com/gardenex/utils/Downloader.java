package com.gardenex.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide OkHttp wrapper: each JSON download reads the disk cache and the network in parallel
 * and reports results to the listener on the main thread.
 */
public class Downloader {

	//
	// Constants
	//

	// Timeouts
	private static final int TIMEOUT_CONNECTION = 20; 	// seconds
	private static final int TIMEOUT_DATA = 60; 		// seconds

	// Cache size&stale in seconds
	private static final int CACHE_SIZE = 10 * 1024 * 1024;
	/**
	 * 3 × 30 × 24 × 60 × 60 = 7,776,000 s, about 90 days past expiry that a cached entry may still
	 * be served. The cache itself holds 10 × 1024 × 1024 = 10,485,760 bytes.
	 */
	private static final int CACHE_STALE = 3 * 30 * 24 * 60 * 60;

	// Instance
	private static Downloader instance = null;
	
	//
	// Members
	//

	// Custom logger
	private Log.CustomLog log = new Log.CustomLog("Utils/Downloader");

	// HTTP client
	private OkHttpClient client;

	/**
	 * OkHttp callbacks run on worker threads, so onSuccess and onError are posted through this
	 * main-looper handler.
	 */
	private Handler mainHandler; 

	/**
	 * Get class instance. 
	 */
	public static Downloader getInstance(Context context) {
		
		// Only the first caller's context is used for the handler and the cache directory.
		if(instance == null) {
			// Create new instance
			instance = new Downloader(context);
		}
		return instance;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param context  application context
	 */
	private Downloader(Context context) {
		
		// Create a default handler for the main thread
		mainHandler = new Handler(context.getMainLooper());
		
		// Create HTTP client
		client = new OkHttpClient();

		// Set timeouts
		client.setConnectTimeout(TIMEOUT_CONNECTION, TimeUnit.SECONDS);
		client.setReadTimeout(TIMEOUT_DATA, TimeUnit.SECONDS);
        
		// If the cache can't be created, the client works without one and cache reads simply find
		// nothing.
		try {
			//Set cache options
			File cacheDirectory = context.getCacheDir();
			Cache cache = new Cache(cacheDirectory, CACHE_SIZE);
	        client.setCache(cache);
		}
		catch(Exception e) {
			log.error(e);
		}
	}

	/**
	 * Call an url asynchronously via HTTP/GET, do not handle the response.
	 * 
	 * @param url  url to call
	 */
	public void callUrl(String url) {
		
		// Check for fail
		if(url == null || url.length() == 0) {
			// Null or empty URL: nothing is sent and nothing is reported.
			return;
		}
		
 		// Log
		log.debug("Calling URL: " + url);
		
		// Build request
		Request request = new Request.Builder()
			.url(url)
			.build();

		// Asynchronous call
		client.newCall(request).enqueue(new Callback() {
			
			@Override
			public void onFailure(Request request, IOException e) {
				log.error(e);
			}

			// Response content is not read; closing it releases the connection.
			@Override
			public void onResponse(Response response) throws IOException {
				response.body().close();
			}
		});
	}
	
	/**
	 * Download JSON resource from url asynchronously via HTTP/GET.
	 * 
	 * @param url       json url to download
	 * @param listener  on response callback 
	 */
	public void downloadJson(final String url, final OnResponseListener listener) {
		downloadJson(url, listener, null, false);
	}
	
	/**
	 * Download JSON resource from url asynchronously via HTTP/GET.
	 * 
	 * @param url       json url to download
	 * @param listener  on response callback
	 * @param headers   request headers
	 */
	public void downloadJson(final String url, final OnResponseListener listener, final ArrayList<Pair<String, String>> headers) {
		downloadJson(url, listener, headers, false);
	}
	
	/**
	 * Download data from url asynchronously via HTTP/GET.
	 * 
	 * @param url                json url to download
	 * @param listener           on response callback
	 * @param headers            request headers
	 * @param ignoreContentType  set to True to disable checking Content-Type
	 */
	public void downloadJson(final String url, final OnResponseListener listener, 
							 final ArrayList<Pair<String, String>> headers, final boolean ignoreContentType) 
	{
 		// Validate url
		if(url == null || url.length() == 0) {
			// Even this error is posted, so no callback ever runs before downloadJson returns.
			callOnError(listener);
			return;
		}

		// Read from cache
		readFromCache(url, listener);
		
		// Log
		log.debug("Downloading data from: " + url);
		
		// Build request
		Request.Builder requestBuilder = new Request.Builder()
			.url(url)
			.header("Accept", "application/json")
			.header("Accept-Charset", "utf-8");
		
		// Add custom headers
		if(headers != null) {
			for(Pair<String, String> header : headers) {
				// header() replaces an existing value with the same name, so custom headers can
				// override Accept and Accept-Charset, and the later of two duplicates wins.
				requestBuilder.header(header.first, header.second);
			}
		}
		
		Request request = requestBuilder.build();

		// Asynchronous call
		client.newCall(request).enqueue(new Callback() {
			
			@Override
			public void onFailure(Request request, IOException e) {
				log.error(e);
				callOnError(listener);
			}

			@Override
			public void onResponse(Response response) throws IOException {
				
				// A network 304 below posts nothing, since the data already came from the cache
				// read.
				if(!response.isSuccessful()) {
					// Failed response
					log.error("Response code '" + response.code() + "' for: " + response.request().urlString());
					log.verbose(response.body().string());					
					callOnError(listener);
				}
				else if(response.networkResponse() != null && response.networkResponse().code() == HttpURLConnection.HTTP_NOT_MODIFIED) {
					// Data not modified
					log.debug("Data not modified: " + response.request().urlString());
					response.body().close();
				}
				else {
					// Check content type
					if(!ignoreContentType) {
						// Only application/json passes; parameters such as charset are fine, but
						// text/json or application/problem+json are rejected.
						MediaType contentType = response.body().contentType();
						if(contentType == null || !contentType.type().equals("application") || !contentType.subtype().equals("json")) {
							log.error("Wrong content type '" + contentType + "' for: " + response.request().urlString());
							// A response body can be read only once, so it is read either here or
							// in onReceive, never both.
							log.verbose(response.body().string());
							callOnError(listener);
							return;
						}
					}
					// Success
					log.debug("Data received from: " + response.request().urlString());
					// onReceive runs on the worker thread, and its result decides between
					// onSuccess and onError.
					if(listener.onReceive(response.body().string(), false)) {
						callOnSuccess(listener, false);
					}
					else {
						callOnError(listener);
					}
				}
			}
		});
	}
	
	/**
	 * Cache-only request that accepts entries stale by up to CACHE_STALE seconds. A miss is an
	 * unsuccessful response and is only logged, and nothing here ever calls onError. It runs in
	 * parallel with the network request, so onReceive may run twice, once per source, in either
	 * order.
	 */
	private void readFromCache(final String url, final OnResponseListener listener) {
		// Check for fail
		if(url == null || url.length() == 0) {
			return;
		}
		
		// Log
		log.debug("Reading data from cache for: " + url);
		
		// Build request
		Request request = new Request.Builder()
			.url(url)
	        .addHeader("Cache-Control", "only-if-cached")
	        .addHeader("Cache-Control", "max-stale=" + CACHE_STALE)
			.build();
		// Catches exceptions thrown synchronously by enqueue; asynchronous failures go to
		// onFailure.
		try {
			client.newCall(request).enqueue(new Callback() {
				
				@Override
				public void onFailure(Request request, IOException e) {
					log.error(e);
				}
				
				@Override
				public void onResponse(Response response) throws IOException {
					
					if(!response.isSuccessful()) {
						// Not in cache
						log.debug("Not in cache: " + response.request().urlString());
					}
					else {
						// Found in cache
						log.debug("Found in cache: " + response.request().urlString());
						// If onReceive returns false, nothing is posted; the network result still
						// decides the outcome.
						if(listener.onReceive(response.body().string(), true)) {
							callOnSuccess(listener, true);
						}
					}
				}
			});
		}
		catch(Exception e) {
			log.error(e);     
		}
	}
	
	private void callOnSuccess(final OnResponseListener listener, final boolean fromCache) {
		mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess(fromCache);
				}
			});
	}	
	
	private void callOnError(final OnResponseListener listener) {
		mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onError();
				}
			});
	}
	
	/**
	 * One download may call onReceive and onSuccess once for the cache and once for the network,
	 * or onError for the network alone.
	 */
	public interface OnResponseListener {

		/**
		 * Receive response content to handle it. 
		 * Do not change any UI components in this method - it is running in non-UI thread.
		 * 
		 * @param response     response content
		 * @param fromCache    True if loaded from cache, False if loaded from server 
		 * @return             True on success, False otherwise
		 */
		public boolean onReceive(String response, boolean fromCache);

		/**
		 * Called by a successful event. 
		 * Changing the UI elements in this method is safe.
		 * 
		 * @param fromCache  True if loaded from cache, False if loaded from server
		 */
		public void onSuccess(boolean fromCache);

		/**
		 * Called by an error event.
		 * Changing the UI elements in this method is safe.
		 */
		public void onError();
	}
}
