package com.norrozo.network;

import com.norrozo.data.AppConstant;

/**
 * Callbacks of RequestTask, all on the main thread.
 */
public interface RequestTaskDelegate {

    void backgroundActivityComp(String response, AppConstant.HttpRequestType completedRequestType);

    void percentageDownloadCompleted(int percentage, Object record);

    void codeError(int code);

    void timeOut();
}
