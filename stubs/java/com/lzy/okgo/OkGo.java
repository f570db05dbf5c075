package com.lzy.okgo;

import android.app.Application;

import okhttp3.OkHttpClient;

/**
 * Replacement for OkGo 3 (com.lzy.net:okgo, not on Maven Central): only the holder of the shared
 * OkHttpClient that the app sets at start and its network users read. The Application and retry
 * count the app also hands over are not read by anything.
 */
public class OkGo {

    private static final OkGo INSTANCE = new OkGo();

    private OkHttpClient okHttpClient;

    private OkGo() {
    }

    public static OkGo getInstance() {
        return INSTANCE;
    }

    public OkGo init(Application application) {
        return this;
    }

    public OkGo setOkHttpClient(OkHttpClient client) {
        this.okHttpClient = client;
        return this;
    }

    public OkGo setRetryCount(int retryCount) {
        return this;
    }

    /**
     * The client set at start, or a default one when none was set.
     */
    public synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }
}
