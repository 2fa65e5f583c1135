/*
 * Uploads the files queued in StreamHistory on a background worker thread. For each queued stream
 * it posts a notification, sends the item's details to its add URL to get an upload URL, and then
 * sends the file bytes. After a failure it can ask the server how much it already holds and resume
 * from there. onStartCommand records each start intent in intentQueue, and onHandleIntent works
 * only on intents still in that queue. The loop reloads the pending list after every item and
 * stops when StreamHistory returns none.
 */
package com.welsazo.android.streamzoo;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.welsazo.android.api.AppConfig;
import com.welsazo.android.api.JsonHttpClient;
import com.welsazo.android.api.Logger;
import com.welsazo.android.api.NetworkException;
import com.welsazo.android.api.ProgressEntity;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.StreamItem;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class FileUploadService extends IntentService {
	

	private NotificationManager notificationManager;
	
	/**
	 * Holds intents that onStartCommand accepted and that are not yet handled. It is a concurrent
	 * queue because start commands arrive on the main thread while onHandleIntent runs on the
	 * worker thread.
	 */
	private Queue<Intent> intentQueue;
	
	private List<StreamItem> pendingUploads = null;
	
	private IBinder binder;
	
	/**
	 * These progress fields are reset per upload and written by the progress listener during
	 * JsonHttpClient.uploadFile.
	 */
	private long totalBytes;
	private long bytesSent;
	private long lastProgressTime;
	
	private StreamItem currentUpload = null;
	
	/**
	 * onBind returns this binder; it keeps a reference to the enclosing service instance.
	 */
	public final class LocalBinder extends Binder {
		private FileUploadService service = FileUploadService.this;		
	}
	
	/**
	 * Backoff for one upload, shared by both the init phase and the byte phase. startTime is fixed
	 * when the object is built, so the threshold limits total time since then, not the time of
	 * each wait.
	 */
	private final class RetryBackoff {
		private FileUploadService service = FileUploadService.this;
		
		private long startTime = Calendar.getInstance().getTimeInMillis();
		private int retryInterval = AppConfig.getInt("uploadRetryIntervalMin");
		
		/**
		 * Called after any non-null server reply, so the next failure starts again from the
		 * minimum delay; startTime is not reset, so the overall threshold still counts from
		 * construction.
		 */
		public final void resetRetryInterval() {
			this.retryInterval = AppConfig.getInt("uploadRetryIntervalMin");
		}
		
		/**
		 * Returns false without sleeping once the elapsed milliseconds exceed
		 * uploadRetryThreshold. Otherwise it sleeps the current interval, grows it, and returns
		 * true; an interrupt just ends the sleep early.
		 */
		public final boolean waitForRetry() {
			boolean retry = true;
			
			// check if we have exceeded the retry threshold
			if ((Calendar.getInstance().getTimeInMillis() - startTime) > AppConfig.getDouble("uploadRetryThreshold")) {
				retry = false;
			} 
			else {			
				// sleep for a period
				try { Thread.sleep(retryInterval); } catch (InterruptedException ie) {}
				
				// increase the interval between each retry
				if (retryInterval < AppConfig.getInt("uploadRetryIntervalMax")) {
					// Multiplies, rounds, then caps at the maximum. With min 1000, factor 2 and
					// max 5000 the waits are 1000, 2000, 4000, 5000, 5000.
					retryInterval = (int)Math.min(AppConfig.getInt("uploadRetryIntervalMax"), Math.round(retryInterval * AppConfig.getDouble("uploadRetryIntervalIncFactor")));
				}
			}
			
			return retry;
		}
	}
	
	
	public FileUploadService() {
		super("UploadService-Worker");
	}

	@Override 
	public void onCreate() {
		super.onCreate();
		this.intentQueue = new ConcurrentLinkedQueue<Intent>();
		this.binder = new LocalBinder();
		
		this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}
	
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// The intent is recorded before super queues it for the worker, so the membership check in
    	// onHandleIntent sees it.
    	intentQueue.add(intent);
    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// Intents dropped when a NetworkException cleared the queue end here without touching
			// StreamHistory.
			if (!intentQueue.contains(intent)) {
				return;
			}
			
			// get the list of queued uploads
			StreamHistory.getInstance();
			pendingUploads = StreamHistory.getStreams();
			
			while (pendingUploads != null && pendingUploads.size() > 0) {
				// upload a file
				
				// notify the user that an upload has started			
				CharSequence text = getText(R.string.upload_service_started);				
				new Intent(this, FileUploadStatus.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, FileUploadStatus.class), PendingIntent.FLAG_IMMUTABLE);

				// set the info for the views that show in the notification panel.
				notificationManager.createNotificationChannel(new NotificationChannel("uploads",
						getText(R.string.upload_service_label), NotificationManager.IMPORTANCE_LOW));
				Notification notification = new Notification.Builder(this, "uploads")
						.setSmallIcon(R.drawable.upload_button_normal).setTicker(text)
						.setContentTitle(getText(R.string.upload_service_label)).setContentText(text)
						.setContentIntent(contentIntent).build();
				// Uses the same id that onDestroy cancels, so every pass replaces one notification
				// rather than adding another.
				notificationManager.notify( R.string.upload_service_started, notification);
				
				
				// get the next upload
				StreamHistory.getInstance();
				// The progress listener below reads this field, so it must be set before the
				// upload starts.
				currentUpload = StreamHistory.getLastStream();
							
		        String  addUrl = currentUpload.getAddUrl();
		        
		        StreamItem item = currentUpload;  
		        
		        Map<String, Object> params1 = new HashMap<String, Object>();
		        params1.put("description", item.getDescription());
		        params1.put("visibility", item.getVisibility());
		        // Location is sent only when both coordinates are non-null and non-zero, so a
		        // coordinate of exactly 0 is left out.
		        if (item.getLatitude() != null && item.getLatitude() != 0 &&
		        		item.getLongitude() != null && item.getLongitude() != 0) {
		        	params1.put("latitude", item.getLatitude().toString());
		        	params1.put("longitude", item.getLongitude().toString());
		        }
		        params1.put("itemType", item.getItemType());
		        params1.put("mimeType", item.getMimeType());
		        // Optional fields are added only when not blank, so the server never gets empty
		        // values for them.
		        if (StringUtil.isNotBlank(item.getShareWith())) {
		        	params1.put("shareWith", item.getShareWith());
		        }
		        if (StringUtil.isNotBlank(item.getFilter())) {
		        	params1.put("filter", item.getFilter());
		        }
		        if (StringUtil.isNotBlank(item.getBorder())) {
		        	params1.put("border", item.getBorder());
		        }
		        if (StringUtil.isNotBlank(item.getTiltShift())) {
		        	params1.put("tiltShift", item.getTiltShift());
		        }
		        if (StringUtil.isNotBlank(item.getHsbc())) {
		        	params1.put("hsbc", item.getHsbc());
		        }
		        if (StringUtil.isNotBlank(item.getGroupKey())) {
		        	params1.put("groupKey", item.getGroupKey());
		        }
		        params1.put("accessToken", AppState.getAccessToken());
		        
		        // upload the bits
		        File bits = new File(currentUpload.getItemFile());
		        JSONObject respObj = null;
		        
		        String mimeType = currentUpload.getMimeType();
		        String checkSum = currentUpload.getCheckSum();
		        
		        // The callback comes from the start intent's extras and may be null.
		        ApiCallback callback = (ApiCallback) intent.getSerializableExtra("apiCallback");
		        		        
		        // set the current upload's total bytes
                totalBytes = bits.length();
                currentUpload.setTotalBytes(totalBytes);
                bytesSent = 0;
                lastProgressTime = Calendar.getInstance().getTimeInMillis();
                
                ProgressEntity.ProgressListener progressListener = new ProgressEntity.ProgressListener() {
    		    
    		    	@Override
    		    	public final void onProgress(long value) {
    		    		// Locks the listener instance itself, the same object uploadFile is given.
    		    		synchronized (this) {
	    		        	// update the current upload's uploaded bytes
	    		        	bytesSent = value;
	    		        	lastProgressTime = Calendar.getInstance().getTimeInMillis();
	    		        	currentUpload.setUploadedBytes(bytesSent);
	    		        }

	    		    }

	    		    @Override
	    		    public final long getProgress()
	    		    {		        return lastProgressTime;		    }
	    		};

		        // upload the item. 
		        // Basically, this a two-step upload process
		        // 1. send the item's details and
		        //    get back the URL where the bits are to be uploaded
		        // 2. upload the bits to the URL obtained in #1.		        
		        JSONObject initResponse = null;		        
		        // One backoff object spans both phases, so time spent retrying the init step
		        // counts against the byte phase as well.
		        RetryBackoff retry = new RetryBackoff();
		        for (;;) {
			        try {
			        	// initialize the upload request. We get back a status code (100 [CONTINUE] on success).
			            initResponse = JsonHttpClient.postForJson(addUrl, params1);
			            // A null reply becomes a RuntimeException so the catch below retries it. A
			            // non-100 status deletes the stream and throws a checked Exception, which
			            // skips that catch and ends the handling through the outer Throwable
			            // handler.
			            if (initResponse == null ) {
			            	throw new RuntimeException("Add item (init) failed");
			            } 
			            else {
			            	retry.resetRetryInterval();
			            }
			    		if (initResponse != null && initResponse.optInt("statusCode") != 100) {
			    			StreamHistory.getInstance();
			    			StreamHistory.deleteStream(currentUpload);
			    			throw new Exception("Add item (init) failed");
			            }
			    		// The loop exits only here, after a non-null reply with status 100.
			    		break;
			        } catch (RuntimeException rte) {
			        	// Once the backoff threshold is passed, the failure is rethrown and all
			        	// remaining queued uploads stop for this intent.
			        	if (!retry.waitForRetry()) {
			            	throw rte;
			            }
			        }
		        }
		        
		        boolean success = false;
		        String uploadUrl = null;
		        int retries = 0;
		        int uploadRetries = 0;
		        if (initResponse != null) {
		            // getString throws a checked JSONException if uploadUrl is missing, which ends
		            // the handling through the outer handler.
		            uploadUrl = initResponse.getString("uploadUrl");		  
		        		
		            while (!success && initResponse != null) {
		            	// On the first pass offset stays 0. On retries the server reports how many
		            	// bytes it holds, for example 4 MB of a 10 MB file, and uploading resumes
		            	// from there.
		            	long offset = 0;
		            	try {
				    		// if this is a retry, check with the server if we've uploaded all or parts of it
				    		if (retries > 0) {
								JSONObject resp = JsonHttpClient.postForJson(uploadUrl, null);
								if (resp != null) {
									retry.resetRetryInterval();
								}
								if (resp != null && resp.optInt("statusCode") == 100){
									offset = resp.getLong("fileSize");
								}
				    		}
				    		
				    		// we've not uploaded the entire thing, do it
				    		if (offset < bits.length()) {
				    			respObj = JsonHttpClient.uploadFile(uploadUrl, bits, mimeType, offset, checkSum, progressListener);
				    			if (respObj != null) {
				    				retry.resetRetryInterval();
				    			}
				    			
				    		    // A 204 reply is counted in uploadRetries apart from other
				    		    // failures. The first three 204s retry and the fourth deletes the
				    		    // stream and throws. The catch below rethrows that because
				    		    // uploadRetries is then above 3.
				    		    if (respObj != null && respObj.optInt("statusCode") == 204) {
				    		    	// retry the upload, at most 3 times
				    		    	uploadRetries++;
				    		    	if (uploadRetries > 3 || !retry.waitForRetry()) {
				    		    		StreamHistory.getInstance();
						    			StreamHistory.deleteStream(currentUpload);
				    		    		throw new RuntimeException("Add item (upload) failed");
				    		    	}
				    		    	retries++;
				                    continue;
				                }
				                else if (respObj == null || respObj.optInt("statusCode") != 100) {
				                	StreamHistory.getInstance();
					    			StreamHistory.deleteStream(currentUpload);
				                	throw new Exception("Add item (upload) failed");
				                }
				    		}
				    		// we've previously uploaded the entire file. We're done
				    		else if (offset == bits.length()) {
				    			StreamHistory.getInstance();
				    			StreamHistory.deleteStream(currentUpload);
				    		}			    		
				            
				            if (callback != null) {
				            	// The callback receives the init response, not the upload
				            	// response.
				            	callback.onResponse(initResponse, false, false);			            	
				            }
				            success = true;
		            	} catch (RuntimeException rte) {
		            		// Other runtime failures are retried while the backoff allows it.
		            		// Raising retries makes the next pass ask the server for its offset
		            		// first.
		            		if (uploadRetries > 3 || !retry.waitForRetry()) {
		            			throw rte;
		            		}
		            		retries++;
		            	}
		            }
		            
		            StreamHistory.getInstance();
	    			StreamHistory.removeStream(currentUpload);
		        }
				
	            // reload the queue to make sure we didn't miss any additions
	            StreamHistory.getInstance();
	            // Reloading picks up uploads queued while this one was running.
	            pendingUploads = StreamHistory.getStreams();
			}			
		}
		catch (NetworkException ne) {		
			// Clearing the queue makes every start intent already waiting return at once from the
			// membership check.
			intentQueue.clear();
			Logger.logError(ne.getMessage());
		} catch (Throwable t) {
			Logger.logError(t.getMessage());		
		}
		finally {
			// Runs on every path, so the intent never stays in the queue after its turn.
			intentQueue.remove(intent);
		}			
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		 // Cancel the persistent notification.
        notificationManager.cancel(R.string.upload_service_started);
	}
}
