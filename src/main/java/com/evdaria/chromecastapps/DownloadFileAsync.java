/*
 * Runs one HTTP download off the UI thread and turns its outcome into an integer status, which the
 * UI-thread callback turns into a success or failure call on the DownloadFile's listener.
 * doInBackground hands off to downloadFile, which opens the connection and creates the
 * destination's parent folders. It then copies the response body in 1024-byte chunks, publishing
 * progress in kilobytes. onPostExecute hands off to handleResult. The source, destination and
 * listener all come from the DownloadFile passed to the constructor.
 */
package com.evdaria.chromecastapps;

import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Downloads mDownloadFile.source into mDownloadFile.destination in the background, then reports
 * success or failure to mDownloadFile.listener on the UI thread.
 */
class DownloadFileAsync extends AsyncTask<Void, String, Integer> {

    private DownloadFile mDownloadFile;

    DownloadFileAsync(DownloadFile download_file)
    {
        mDownloadFile = download_file;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Integer doInBackground(Void... params) {
        return downloadFile(params);
    }

    protected Integer downloadFile(Void... params)
    {
        // Return codes:
        // 2 - Connection excepction
        // 4 - Host exception
        // 0 - OK
        String destination = mDownloadFile.destination;
        URL url;
        try {
            // A malformed URL gets no code of its own and is reported as a connection error.
            url = new URL(mDownloadFile.source);
        } catch (MalformedURLException e) {
            Log.e("apps_guides", "Malforem excention launched!");

            return DownloadFile.DOWNLOADEDFILE_ERROR_CONNECTION;
        }
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();

            InputStream input = new BufferedInputStream(urlConnection.getInputStream());

            File out_file = new File(destination);
            File out_file_folders = new File(out_file.getParent());

            // mkdirs also returns false when the folders already exist, so this log does not mean
            // failure, and the download continues either way.
            boolean out_file_folders_success = out_file_folders.mkdirs();
            if (!out_file_folders_success) {
                Log.d("File_Dirs", "Result not expected creating dirs");
            }

            // FileOutputStream truncates any existing file at the destination before the new bytes
            // are written.
            OutputStream output = new FileOutputStream(destination);

            byte data[] = new byte[1024];
            long total = 0;
            int count;
            Log.d("Downloading", "Starting download " + mDownloadFile.source + " into " + destination);
            // read returns -1 at end of stream, and the last chunk is usually shorter than 1024
            // bytes, so only count bytes are written.
            while ((count = input.read(data)) != -1) {
                total += count;
                Log.d("Downloading", Long.toString(total));
                // total/1024 is long division done before conversion to text, so 1500 bytes
                // publishes "1.0", not "1.46".
                publishProgress(Float.toString(total/1024));

                output.write(data, 0, count);
            }
            Log.d("Downloading", "Download finished");

            output.flush();
            output.close();
            input.close();
        }
        catch (SocketException e) {
            return DownloadFile.DOWNLOADEDFILE_ERROR_CONNECTION;
        }
        catch (UnknownHostException e) {
            return DownloadFile.UNKNOWN_HOST_EXCEPTION;
        }
        catch (IOException e)
        {
            // Any other I/O failure is recorded with Crashlytics and reported as a connection
            // error.
            Crashlytics.logException(e);
            Log.e("Chromecast", "exception", e);
            return DownloadFile.DOWNLOADEDFILE_ERROR_CONNECTION;
        }

        return DownloadFile.DOWNLOADEDFILE_SUCCESS;
    }

    @Override
    protected void onPostExecute(Integer result) {
        handleResult(result);
    }

    protected void handleResult(Integer result) {
        super.onPostExecute(result);

        // Any code other than success, including the unknown-host code, ends in onFailDownload.
        if (result == DownloadFile.DOWNLOADEDFILE_SUCCESS) {
            mDownloadFile.listener.onSuccessDownload();
        }
        else {
            mDownloadFile.listener.onFailDownload();
        }
    }
}
