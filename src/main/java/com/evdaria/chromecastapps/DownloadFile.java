/*
 * Holds a download's source, destination and listener, and starts the transfer by handing itself
 * to DownloadFileAsync. The integer constants name result codes from 0 for success up to 4.
 */
package com.evdaria.chromecastapps;

public class DownloadFile {
    protected String source = null;
    protected String destination = null;
    protected DownloadFileListener listener;

    public static final int DOWNLOADEDFILE_SUCCESS = 0;
    public static final int DOWNLOADEDFILE_ERROR_NOSPACE = 1;
    public static final int DOWNLOADEDFILE_ERROR_CONNECTION = 2;
    public static final int DOWNLOADEDFILE_ERROR_CONNECTION_2ATTEMPTS = 3;
    public static final int UNKNOWN_HOST_EXCEPTION = 4;

    public interface DownloadFileListener {
        public void onSuccessDownload();
        public void onFailDownload();
    }

    public DownloadFile(String source, String destination) {
        this.source = source;
        this.destination = destination;

        // A no-op default lets callers skip setListener without a null listener.
        this.listener = new DownloadFileListener() {
            public void onSuccessDownload() {}
            public void onFailDownload() {}
        };
    }

    public void setListener(DownloadFileListener listener) {
        this.listener = listener;
    }

    public void startDownload() {
        // Each call starts a new asynchronous task for this object.
        new DownloadFileAsync(this).execute();
    }
}
