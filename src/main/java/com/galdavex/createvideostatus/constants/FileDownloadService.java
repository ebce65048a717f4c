package com.galdavex.createvideostatus.constants;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a URL into a file on a background thread, reporting progress, and unpacks it when it
 * is a zip. The listener hears everything on the main thread.
 */
public class FileDownloadService {

    public static class DownloadRequest {
        private final String url;
        private final String destinationPath;
        private boolean unzipEnabled;
        private boolean deleteAfterUnzip;
        private String unzipDir;

        public DownloadRequest(String url, String destinationPath) {
            this.url = url;
            this.destinationPath = destinationPath;
        }

        public void setUnzipEnabled(boolean unzipEnabled) {
            this.unzipEnabled = unzipEnabled;
        }

        public void setDeleteAfterUnzip(boolean deleteAfterUnzip) {
            this.deleteAfterUnzip = deleteAfterUnzip;
        }

        public void setUnzipDir(String unzipDir) {
            this.unzipDir = unzipDir;
        }
    }

    public interface DownloadListener {
        void onStart();

        void onProgress(int progress);

        void onSuccess();

        void onFailure();
    }

    public static class Downloader {
        private final DownloadRequest request;
        private final DownloadListener listener;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        private Downloader(DownloadRequest request, DownloadListener listener) {
            this.request = request;
            this.listener = listener;
        }

        public static Downloader create(DownloadRequest request, DownloadListener listener) {
            return new Downloader(request, listener);
        }

        public void start(Activity activity) {
            // Callers start it from a background thread; onStart touches views too.
            mainHandler.post(listener::onStart);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean done;
                    try {
                        download();
                        if (request.unzipEnabled) {
                            unzip();
                        }
                        done = true;
                    } catch (IOException e) {
                        new File(request.destinationPath).delete();
                        done = false;
                    }
                    final boolean success = done;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                listener.onSuccess();
                            } else {
                                listener.onFailure();
                            }
                        }
                    });
                }
            }).start();
        }

        private void download() throws IOException {
            URLConnection connection = new URL(request.url).openConnection();
            long length = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(request.destinationPath)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int lastReported = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                    final int progress = length > 0 ? (int) (total * 100 / length) : 0;
                    if (progress != lastReported) {
                        lastReported = progress;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(progress);
                            }
                        });
                    }
                }
            }
        }

        /** A file that holds no zip entry is a bad zip. */
        private void unzip() throws IOException {
            File dir = new File(request.unzipDir);
            dir.mkdirs();
            int entries = 0;
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(request.destinationPath))) {
                ZipEntry entry;
                byte[] buffer = new byte[8192];
                while ((entry = zip.getNextEntry()) != null) {
                    entries++;
                    File file = new File(dir, entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        int read;
                        while ((read = zip.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                }
            }
            if (entries == 0) {
                throw new IOException("Not a zip: " + request.url);
            }
            if (request.deleteAfterUnzip) {
                new File(request.destinationPath).delete();
            }
        }
    }
}
