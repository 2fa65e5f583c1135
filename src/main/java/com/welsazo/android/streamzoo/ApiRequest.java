/*
 * Sends one POST to the server with its params, optional upload files and an ApiCallback, on a
 * shared pool of five threads. execute may first give the callback a reply cached in
 * PreferencesCache, then posts through JsonHttpClient.postMultipart and passes the reply to
 * handleResult. handleResult picks success, one re-login retry or an error from the reply's
 * statusCode. startUpload starts FileUploadService instead, and executeSync returns the raw reply
 * to the calling thread.
 */
package com.welsazo.android.streamzoo;

import android.content.Intent;
import android.util.Log;

import com.welsazo.android.api.CountingRequestBody;
import com.welsazo.android.api.JsonHttpClient;
import com.welsazo.android.api.Logger;
import com.welsazo.android.common.util.StringUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ApiRequest implements ActionTarget {
	
	private String url;
	private ApiCallback callback;
	/**
	 * Passed as the last argument of every postMultipart call; each constructor here leaves it
	 * null.
	 */
	private CountingRequestBody.ProgressListener credentials = null;
	Map<String, Object> params = null;
	/**
	 * Counts re-login tries for this request; once above zero, any later reply other than a
	 * success is reported as a login failure, with no further retry.
	 */
	private int loginAttempts = 0;
	private long timestamp;
	private String[] uploadNames= null;
	private File[] uploadFiles = null;
	private String[] fieldNames = null;
	private boolean useCache = false;
	/**
	 * When set, a successful reply is stored in PreferencesCache under the url, where a later
	 * request with useCache reads it.
	 */
	private boolean saveToCache = false;
	/**
	 * Refreshed after a successful reply, once the callback has run.
	 */
	private Refreshable loginListener = null;
	
	
	public ApiRequest() {
		
	}

	/** A target for GroupApi: it carries only the callback; GroupApi supplies url and params. */
	public ApiRequest(ApiCallback callback) {
		this.callback = callback;
	}

	@Override
	public ApiCallback getCallback() {
		return callback;
	}
	
	public ApiRequest(String url, Map<String,Object> params) {
		this.url = url;
		this.params = params;
	}


	public ApiRequest(String url, Map<String,Object> params, ApiCallback callback) {
		this.url = url;
		this.params = params;
		this.callback = callback;
	}

	public ApiRequest(String url, Map<String,Object> params, ApiCallback callback, Refreshable loginListener) {
		this.url = url;
		this.params = params;
		this.callback = callback;
		this.loginListener = loginListener;
	}
	
	public ApiRequest(String url, Map<String,Object> params, ApiCallback callback, boolean useCache, boolean saveToCache) {
		this.url = url;
		this.params = params;
		this.callback = callback;
		this.useCache = useCache;
		this.saveToCache = saveToCache;
	}

	/* Constructor when uploading files */
	public ApiRequest(String url, Map<String,Object> params, ApiCallback callback, String[] uploadNames, File[] uploadFiles, String[] fieldNames, Refreshable loginListener) {
		this.url = url;
		this.params = params;
		this.callback = callback;
		this.uploadNames = uploadNames;
		this.uploadFiles = uploadFiles;
		this.fieldNames = fieldNames;
		this.credentials = null;
		this.loginListener = loginListener;
	}

    private static ExecutorService executor = null;
    /**
     * The pool is created on first use and shared by all requests; shutdown clears it, so the next
     * call builds a new pool.
     */
    private static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            synchronized(ApiRequest.class) {
                if (executor == null) {
                    executor = Executors.newFixedThreadPool(5);
                }
            }
        }
        return executor;
    }


    public final void execute() {
        // If the pool is already shut down, the call returns without running the request or
        // telling the callback.
        if (!getExecutor().isShutdown() && !getExecutor().isTerminated()) {
            try {
                getExecutor().execute(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            JSONObject json = null;
                            boolean cacheIsStale = true;

                            // A cached reply goes to the callback first with fromCache true. A
                            // fresh one ends the request here; a stale one is followed by a
                            // network fetch, so the callback sees two calls, (true, true) and then
                            // (false, false).
                            if (useCache) {
                                json = PreferencesCache.getJsonPreference(url);
                                if (json != null) {
                                    cacheIsStale = PreferencesCache.isPreferenceStale(url);
                                    if (callback != null) {
                                        callback.onResponse(json, true, cacheIsStale);
                                    }
                                }
                            }

                            if (json == null || !useCache || cacheIsStale) {
                                json = JsonHttpClient.postMultipart(url, params, uploadNames, uploadFiles, fieldNames, credentials);
                                handleResponse(json);
                            }
                        } catch (Throwable err) {
                            // Any Throwable is logged and reported through onError with status 0,
                            // including one thrown by the callback's own onResponse.
                            Logger.logError(Log.getStackTraceString(err));
                            if (callback != null) {
                                callback.onError(err, 0, "Error communicating with the server due internet connectivity issues.\n\nPlease try again later.");
                            }
                        }
                    }
                });
            } catch (Exception err) {
                Logger.logError(Log.getStackTraceString(err));
                if (callback != null) {
                    callback.onError(err, 0, "Error communicating with the server due internet connectivity issues.\n\nPlease try again later.");
                }
            }
        }
    }


    /**
     * Interrupts running requests and drops queued ones; a RuntimeException from the pool is
     * ignored, and the field is cleared in any case.
     */
    public static synchronized void shutdown() {
        try {
            getExecutor().shutdownNow();
        } catch (RuntimeException err) {

        } finally {
            executor = null;
        }
    }

	/**
	 * Runs the POST on the calling thread and returns the reply as is, skipping the cache, status
	 * handling and callbacks.
	 */
	public final JSONObject executeSync() {
		return JsonHttpClient.postMultipart(url, params, uploadNames, uploadFiles, fieldNames, credentials);
	}

	
	/**
	 * Puts the callback in the Intent for FileUploadService. It then feeds a made-up statusCode
	 * 100 reply through handleResult with uploading true, so callback.onFinish runs just after the
	 * service is started.
	 */
	public final void startUpload() {
        try {
            Intent intent = new Intent(AppState.getCurrentActivity(), FileUploadService.class);
			intent.putExtra("apiCallback", callback);
			AppState.getCurrentActivity().startService(intent);

			JSONObject json = new JSONObject();
			json.put("statusCode", 100);
			handleResult(json, true);

		} catch (Throwable err) {
			Logger.logError(Log.getStackTraceString(err));
			if (callback != null) {
				callback.onError(err, 0, "Error communicating with the server due internet connectivity issues.\n\nPlease try again later.");
			}	
		}
	}
	
	public final void handleResponse(JSONObject json) {
		handleResult(json, false);
	}
	
	
	/**
	 * Branch order matters. Codes 202, 300, 401 and 700 go to onError with an empty message, even
	 * during an upload. uploading is tested before 100, so an upload only finishes. loginAttempts
	 * is tested before 400, so a retried request gets no second re-login.
	 */
	private void handleResult(JSONObject json, boolean uploading) {

        // A null reply counts as a connection failure: onError gets no Throwable and status 0.
        if (json == null) {
            Logger.logError("no json object returned");
            if (callback != null) {
                callback.onError(null, 0,
                        "Error communicating with the server due internet connectivity issues.\n\nPlease try again later.");
            }
            return;
        }

        // optInt gives 0 when statusCode is missing. On a first attempt such a reply reaches the
        // last branch as "Unexpected error.  Status Code:0".
        int statusCode = json.optInt("statusCode");

        // handle errors
        if (statusCode == 202) {
            callback.onError(null, statusCode, "");
        } else if (statusCode == 300) {
            callback.onError(null, statusCode, "");
        } else if (statusCode == 401) {
            callback.onError(null, statusCode, "");
        } else if (statusCode == 700) { // facebook token
            callback.onError(null, statusCode, "");
        } else if (uploading) {
            callback.onFinish();
        } else if (statusCode == 100) {
            // all ok
            if (callback != null) {
                callback.onResponse(json, false, false);
            }
            if (this.saveToCache) {
                // update the cache version
                PreferencesCache.setJsonPreference(url, json);
            }
            if (this.loginListener != null) {
                loginListener.refresh();
            }
        } else if (loginAttempts > 0) {
            Logger.logError("Cannot login user. Cannot try more than once.");
            if (callback != null) {
                callback.onError(null, statusCode, "Login failed after multiple attempts");
            }
        } else if (statusCode == 400) {
            // The count rises before the login call, so a second 400 after the retry lands in the
            // branch above. After loginUser succeeds, execute sends this same object to the pool
            // again, with its url, params and cache flags.
            loginAttempts++;
            // session invalid, re-establish session
            if (ServerApi.loginUser(null)) {
                this.execute();
            } else {
                Logger.logError("login failed");
                if (callback != null) {
                    callback.onError(null, statusCode, "Login failed after multiple attempts");
                }
            }
        } else {
            // The server's message is used when present; a blank one becomes the status text, e.g.
            // 500 gives "Unexpected error.  Status Code:500".
            String message = json.optString("message");
            if (StringUtil.isBlank(message)) {
                message = "Unexpected error.  Status Code:" + statusCode;
            }

            Logger.logError(message);
            if (callback != null) {
                callback.onError(null, statusCode, message);
            }
        }
    }
}
