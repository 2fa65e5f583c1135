/*
 * Sends HTTP POST and PUT requests and parses the response body as JSON. Each public method
 * returns null when the body is not valid JSON. Each call builds a fresh client through
 * createHttpClient, which shares one static cookie store, requests gzip and unzips gzip responses.
 * The client's connection manager is shut down when the call ends. postForJson and postMultipart
 * go through sendPost and doPost, which retry an IOException only after a network change is
 * reported; uploadFile runs a resumable PUT on an UploadThread that the calling thread watches.
 * Network failures that cannot be recovered surface as the unchecked NetworkException.
 */
package com.welsazo.android.api;

import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.AppState;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHttpClient {

    /**
     * Shared by every client this class creates, so cookies set by one response are sent on later
     * requests.
     */
    private static CookieStore cookieStore = new BasicCookieStore();
    private static ExecutorService executor = null;

    /**
     * Form-encoded POST. A NetworkException passes through, while an error text or an empty body
     * fails to parse and yields null.
     */
    public static JSONObject postForJson(String requestUrl, Map<String, Object> data) {
        JSONObject jsonResult = null;
        try {
            jsonResult = new JSONObject(sendPost(requestUrl, data, null, null, null, null));
        } catch (JSONException je) {
        }
        return jsonResult;
    }

    /**
     * fieldNames, files and fileNames are matched by index, so files and fileNames must be at
     * least as long as fieldNames.
     */
    public static JSONObject postMultipart(String requestUrl, Map<String, Object> data, String[] fieldNames, File[] files, String[] fileNames, CountingRequestBody.ProgressListener progressListener) {
        JSONObject jsonResult = null;
        try {
            jsonResult = new JSONObject(sendPost(requestUrl, data, fieldNames, files, fileNames, progressListener));
        } catch (JSONException je) {
        }
        return jsonResult;
    }

    private static String sendPost(String requestUrl, Map<String, Object> data, String[] fieldNames, File[] files, String[] fileNames, CountingRequestBody.ProgressListener progressListener) {
        String responseBody = "";
        // A non-null files array selects the upload socket timeout, even when fieldNames is empty
        // and the request goes out form-encoded.
        HttpClient client = createHttpClient(files != null);
        try {
            responseBody = doPost(client, requestUrl, data, fieldNames, files, fileNames, progressListener);
        } finally {
            // Runs even when doPost throws, releasing the connections of this one-off client.
            client.getConnectionManager().shutdown();
        }
        return responseBody;
    }

    private static String doPost(HttpClient client, String requestUrl, Map<String, Object> data, String[] fieldNames, File[] files, String[] fileNames, CountingRequestBody.ProgressListener progressListener) {
        String responseBody = "";
        HttpPost httppost = new HttpPost(requestUrl);
        try {
            // Multipart is chosen when field names are present, not when files are.
            if (fieldNames != null && fieldNames.length > 0) {
                CountingRequestBody cbody = new CountingRequestBody(progressListener);
                if (data != null && data.size() > 0) {
                    Iterator<Map.Entry<String, Object>> it = data.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Object> pairs = it.next();
                        Object value = pairs.getValue();
                        // Only String values become text parts; other values are dropped here,
                        // whereas the form branch sends them through toString.
                        if (value instanceof String) {
                            cbody.addPart(pairs.getKey(), new org.apache.http.entity.mime.content.StringBody((String) value));
                        }
                    }
                }

                for (int i = 0; i < fieldNames.length; i++) {
                    cbody.addPart(fieldNames[i], new org.apache.http.entity.mime.content.FileBody(files[i], fileNames[i]));
                }
                httppost.setEntity(cbody);
            } else {
                // With neither data nor field names, the POST is sent without a body.
                if (data != null && data.size() > 0) {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    Iterator<Map.Entry<String, Object>> it = data.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Object> pairs = it.next();
                        // Null values are skipped rather than sent as empty fields.
                        if (pairs.getValue() != null) {
                            nameValuePairs.add(new BasicNameValuePair(pairs.getKey(), pairs.getValue().toString()));
                        }
                    }
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                }
            }

            // Execute HTTP Post Request
            int retryCount = 0;
            // At most three attempts. For example, an IOException after a network change on
            // attempt 1 is retried, and success on attempt 2 breaks out with the body. An
            // IOException on attempt 3 always throws NetworkException.
            while (retryCount < 3) {
                // Reset before each attempt; the IOException handler retries only if the flag
                // reads true again afterwards.
                AppState.setNetworkChanged(false);
                retryCount++;

                try {
                    HttpResponse response = client.execute(httppost);
                    responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
                    break;
                } catch (ClientProtocolException e) {
                    responseBody = "error, " + e.getLocalizedMessage();
                    Logger.logClassError(JsonHttpClient.class, "received exception = ClientProtocolException for url =" + requestUrl + ", message = " + e.getMessage());

                    break;
                } catch (IOException e) {
                    if(retryCount >= 3){
                        responseBody = "error, " + e.getLocalizedMessage();
                        Logger.logError("Network error: retry count exceeeded");
                        throw new NetworkException(e);
                    }

                    // An I/O failure with no reported network change is treated as final and
                    // thrown at once.
                    if(AppState.isNetworkChanged()){
                        Logger.logClassError(JsonHttpClient.class, "received exception = IOException for url =" + requestUrl + ", message = " + e.getMessage());
                        Logger.logError("Network error: retry count = " + retryCount);
                    } else {
                        responseBody = "error, " + e.getLocalizedMessage();
                        Logger.logError("Network error and it is not due to data network change");
                        throw new NetworkException(e);
                    }

                } catch (Exception e) {
                    responseBody = "error, " + e.getLocalizedMessage();
                    Logger.logClassError(JsonHttpClient.class, e.getMessage());

                    break;
                }
            }

        } catch (NetworkException ne) {
            throw ne;
        } catch (Exception e) {
        }
        return responseBody;
    }

    /**
     * progress is the byte offset to resume from. md5, when not blank, is sent in a checksum
     * header.
     */
    public static JSONObject uploadFile(String requestUrl, File file, String mimeType, long progress, String md5, ProgressEntity.ProgressListener progressListener) {
        HttpClient client = createHttpClient(file != null);
        JSONObject jsonResult = null;
        try {
            String json = doUpload(client, requestUrl, file, mimeType, progress, md5, progressListener);
            jsonResult = new JSONObject(json);
        } catch (JSONException je) {
        }
        finally {
            client.getConnectionManager().shutdown();
        }
        return jsonResult;
    }

    private static String doUpload(HttpClient client, String requestUrl, File file, String mimeType, long progress, String md5, ProgressEntity.ProgressListener progressListener) {
        String responseBody;
        HttpPut request = new HttpPut(requestUrl);
        InputStream in = null;
        try {
            if (file != null) {
                in = new BufferedInputStream(new FileInputStream(file));
                long size = file.length();
                // For example, a 1000-byte file with progress 400 skips 400 bytes, sends the
                // remaining 600 and declares Content-Range bytes 400-999/1000.
                long toSend = size - progress;
                if (progress > 0) {
                    long skipped = in.skip(progress);
                    // A short skip, for example with a file shorter than progress, abandons the
                    // upload. The exception ends up as an error text, so uploadFile returns null.
                    if (skipped != progress) {
                        throw  new RuntimeException("inconsistent status of the file to be uploaded");
                    }
                    request.setHeader("Content-Range", String.format("bytes %d-%d/%d", progress, size - 1, size));
                }
                if (StringUtil.isNotBlank(md5)) {
                    request.setHeader("X-SZ-MD5Checksum", md5);
                }
                // Passing progress as the offset makes listener counts positions in the whole file
                // rather than bytes sent in this request.
                InputStreamEntity entity = new ProgressEntity(in, toSend, progress, progressListener);
                entity.setContentType(mimeType);
                request.setEntity(entity);
            }

            // Runs the request on its own thread so the caller can stop waiting when progress
            // stalls.
            final UploadThread uthread = new UploadThread(client, request);
            // The lock is taken before start, so the thread's final notifyAll cannot run until
            // this thread is inside wait. The one-second bound and the isAlive check cover any
            // other wake-up.
            synchronized (uthread) {
                uthread.start();
                // wait until the upload finishes or no progress was reported within the timeout
                while (true) {
                    try {
                        uthread.wait(1000);
                    } catch (InterruptedException ignored) {
                    }
                    if (!uthread.isAlive()) break;
                    // progressListener must be non-null here. The value of getProgress is compared
                    // as a time in milliseconds: if now minus that value is 40000 and the setting
                    // is 30000, waiting stops.
                    long timeElapsed = Calendar.getInstance().getTimeInMillis() - progressListener.getProgress();
                    if (timeElapsed > AppConfig.getInt("socketTimeoutResumableUpload")) break;
                }
            }
            // If the thread is still running, getResponse throws a plain IOException, which
            // becomes NetworkException below. An IOException stored by the thread does the same;
            // any other stored exception becomes an error text.
            responseBody = EntityUtils.toString(uthread.getResponse().getEntity(), "UTF-8");

        } catch (IOException e) {
            throw new NetworkException(e);
        } catch(Exception e){
            responseBody = "error, " + e.getLocalizedMessage();
            Logger.logClassError(JsonHttpClient.class, e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }

        return responseBody;
    }

    /**
     * uploading selects which socket timeout applies; the connection timeout is the same for all
     * requests.
     */
    private static HttpClient createHttpClient(boolean uploading) {
        final HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, AppConfig.getInt("connectionTimeout"));
        // Uploads use socketTimeoutResumableUpload or socketTimeoutUpload depending on
        // resumableUploadEnabled; other requests use socketTimeout.
        HttpConnectionParams.setSoTimeout(httpParams, uploading ? (AppConfig.getBoolean("resumableUploadEnabled") ? AppConfig.getInt("socketTimeoutResumableUpload") : AppConfig.getInt("socketTimeoutUpload")) : AppConfig.getInt("socketTimeout"));
        DefaultHttpClient client = new DefaultHttpClient(httpParams);
        client.setCookieStore(cookieStore);

        client.addRequestInterceptor(new HttpRequestInterceptor() {
            public final void process(final HttpRequest request, final HttpContext context)
                    throws HttpException, IOException {
                // An Accept-Encoding header set by the caller is kept as is.
                if (!request.containsHeader("Accept-Encoding")) {
                    request.addHeader("Accept-Encoding", "gzip");
                }
            }
        });

        client.addResponseInterceptor(new HttpResponseInterceptor() {
            public final void process(final HttpResponse response, final HttpContext context)
                    throws HttpException, IOException {
                final HttpEntity entity = response.getEntity();
                final Header ceheader = entity.getContentEncoding();
                // Only responses that list gzip in Content-Encoding are wrapped; others pass
                // through unchanged.
                if (ceheader != null) {
                    final HeaderElement[] codecs = ceheader.getElements();
                    for (int i = 0; i < codecs.length; i++) {
                        if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                            response.setEntity(new GzipResponseEntity(response.getEntity()));
                            return;
                        }
                    }
                }
            }
        });
        return client;
    }

    /**
     * Decompresses on read, so EntityUtils.toString in this class sees plain text.
     */
    static final class GzipResponseEntity extends HttpEntityWrapper {
        public GzipResponseEntity(final HttpEntity entity) {
            super(entity);
        }

        @Override
        public final InputStream getContent() throws IOException, IllegalStateException {
            // Each call wraps the underlying stream in a new GZIPInputStream.
            final InputStream wrappedin = wrappedEntity.getContent();
            return new GZIPInputStream(wrappedin);
        }

        @Override
        public final long getContentLength() {
            // length of ungzipped content is not known
            return -1;
        }
    }

    /**
     * Carries the result of one execute call from the worker thread back to doUpload. run sets
     * either response or error, then notifyAll wakes the waiting caller.
     */
    private static final class UploadThread extends Thread {
        private HttpResponse response;
        private Exception error;
        private HttpClient client;
        private HttpUriRequest request;

        public UploadThread(HttpClient client, HttpUriRequest request) {
            this.client = client;
            this.request = request;
        }

        @Override
        public void run() {
            try {
                response = client.execute(request);
            } catch (Exception e) {
                error = e;
            } finally {
                synchronized(this) {
                    notifyAll();
                }
            }
        }

        /**
         * No response and no error means the request had not finished when the caller stopped
         * waiting. The plain IOException makes doUpload report a network failure.
         */
        public HttpResponse getResponse() throws Exception {
            if (error != null) {
                throw error;
            }
            if (response == null) {
                throw new IOException();
            }
            return response;
        }
    }

}
