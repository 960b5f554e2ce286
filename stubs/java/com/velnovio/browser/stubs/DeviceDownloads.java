/*
 * STAND-IN for the system's download service behind DownloadManager, which Robolectric's own
 * ShadowDownloadManager only records. This shadow extends that one: each enqueued request is
 * fetched on a worker thread with the request's headers into its destination file, and its row
 * reads running, then successful with its sizes (or failed), with the time it last changed, as
 * the service's rows do; remove deletes the file too. Install it with @Config(shadows = DeviceDownloads.class).
 */
package com.velnovio.browser.stubs;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.util.Pair;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(DownloadManager.class)
public class DeviceDownloads extends ShadowDownloadManager {

    /** Robolectric's cursor has columns 0 to 9; the last-modified column is put after them. */
    private static final int TIME_COLUMN = 10;
    private static final Map<Long, Long> changed = new ConcurrentHashMap<>();

    @Resetter
    public static void reset() {
        ShadowDownloadManager.reset();
        changed.clear();
    }

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest r = Shadow.extract(request);
        status(r, DownloadManager.STATUS_PENDING);
        new Thread(() -> fetch(r)).start();
        return id;
    }

    @Implementation
    @Override
    protected int remove(long... ids) {
        for (long id : ids) {
            DownloadManager.Request request = getRequest(id);
            File f = request == null ? null : destination(Shadow.extract(request));
            if (f != null) f.delete();
        }
        return super.remove(ids);
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override public int getColumnIndex(String name) {
                return DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP.equals(name) ? TIME_COLUMN : super.getColumnIndex(name);
            }

            @Override public long getLong(int column) {
                if (column != TIME_COLUMN) return super.getLong(column);
                return changed.getOrDefault(super.getLong(super.getColumnIndex(DownloadManager.COLUMN_ID)), 0L);
            }
        };
    }

    private static void status(ShadowRequest r, int status) {
        r.setStatus(status);
        changed.put(r.getId(), System.currentTimeMillis());
    }

    private static File destination(ShadowRequest r) {
        return r.getDestination() == null || r.getDestination().getPath() == null ? null : new File(r.getDestination().getPath());
    }

    private static void fetch(ShadowRequest r) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
            for (Pair<String, String> h : r.getRequestHeaders()) conn.setRequestProperty(h.first, h.second);
            if (conn.getResponseCode() >= 400) throw new java.io.IOException("HTTP " + conn.getResponseCode());
            r.setTotalSize(conn.getContentLengthLong());
            status(r, DownloadManager.STATUS_RUNNING);
            File f = destination(r);
            if (f != null) f.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream();
                 OutputStream out = f == null ? OutputStream.nullOutputStream() : new FileOutputStream(f)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    r.setBytesSoFar(r.getBytesSoFar() + n);
                }
            }
            r.setTotalSize(r.getBytesSoFar());
            status(r, DownloadManager.STATUS_SUCCESSFUL);
        } catch (Exception e) {
            status(r, DownloadManager.STATUS_FAILED);
        }
    }
}
