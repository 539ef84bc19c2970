// Stand-in for Firebase Storage's StorageReference: downloads its URL over HTTP on a background thread.
package com.google.firebase.storage;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class StorageReference {
    private final String url;

    StorageReference(String url) {
        this.url = url;
    }

    public FileDownloadTask getFile(final File destination) {
        final TaskCompletionSource<FileDownloadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() >= 400) throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                long total = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; total += n) out.write(buffer, 0, n);
                }
                source.setResult(new FileDownloadTask.TaskSnapshot(total));
            } catch (Exception e) {
                // Failures reach listeners as the raw exception, such as the IOException above,
                // not as Firebase's StorageException.
                source.setException(e);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "StorageReference.getFile").start();
        return new FileDownloadTask(source.getTask());
    }
}
