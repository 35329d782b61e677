/*
 * Runs a single form-encoded POST off the main thread and reads the whole body when the status is
 * 200. doInBackground parses the response on the worker thread before returning, so the parse
 * results exist by the time onPostExecute runs. Timeout, error status and other exceptions are
 * recorded in fields that onPostExecute reads to decide which extra delegate callback to make. The
 * caller must assign delegate before the task finishes, or no callback is made.
 */
package com.norrozo.network;

import android.os.AsyncTask;

import com.norrozo.custom.AppDebugLog;
import com.norrozo.data.AppConstant;
import com.norrozo.parser.ParseManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Posts a body to a URL and hands the answer to ParseManager, then tells the delegate on the main
 * thread. Any failure is parsed as an empty answer, which records ServerError.
 * Params: the URL, then the post body.
 */
public class RequestTask extends AsyncTask<String, Integer, String> {

    /**
     * Used for both the connect and the read timeout, so each phase may wait up to ten seconds.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Public and not set by the constructor; whoever starts the task assigns it.
     */
    public RequestTaskDelegate delegate;
    private AppConstant.HttpRequestType requestType;
    /**
     * Stays 0 unless the server answers with a status other than 200, so 0 means no HTTP error.
     */
    private int errorCode;
    private boolean isTimeOut;

    /**
     * No progress is reported for these small answers, so record is not kept.
     */
    public RequestTask(String url, AppConstant.HttpRequestType requestType, Object record) {
        this.requestType = requestType;
    }

    @Override
    protected String doInBackground(String... params) {
        String response = "";
        // Declared outside the try so the finally block can disconnect it even when the request
        // fails partway.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setDoOutput(true);

            // Writing the body and closing the stream must happen before getResponseCode, which
            // sends the request.
            OutputStream out = connection.getOutputStream();
            out.write(params[1].getBytes("UTF-8"));
            out.close();

            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The body is copied in 4096-byte chunks until read returns -1, so a response of
                // any length is read in full.
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                in.close();
                response = bytes.toString("UTF-8");
            } else {
                // A non-200 answer leaves response empty and keeps the status for codeError.
                errorCode = code;
            }
        } catch (SocketTimeoutException e) {
            isTimeOut = true;
            AppDebugLog.println("Timeout in RequestTask : " + e.getLocalizedMessage());
        } catch (Exception e) {
            AppDebugLog.println("Exception in RequestTask : " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        AppDebugLog.println("response in RequestTask : " + response);
        // Only the latest-application request is parsed here; every other request type just
        // returns its raw text.
        if (requestType == AppConstant.HttpRequestType.LatestApplicationRequest) {
            ParseManager.parseLatestApplicationResponse(response, this);
        }
        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        if (delegate != null) {
            // A timeout wins over an error code; either way backgroundActivityComp still follows,
            // with an empty response after any failure.
            if (isTimeOut) {
                delegate.timeOut();
            } else if (errorCode != 0) {
                delegate.codeError(errorCode);
            }
            delegate.backgroundActivityComp(response, requestType);
        }
    }
}
