/*
 * Reads the relay's version document into an UpdateInfo and builds the update URLs. Pure: no
 * Android, so the rules can be unit-tested. AppUpdate does the I/O and decides what to do.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The version document, as the relay publishes it:
 * {"format":2,"version_code":82,"version_name":"1.81","abi":"universal","apk_url":"…",
 * "size_bytes":N,"sha256":"<hex>","chunks":[{"index":0,"size_bytes":n,"sha256":"<hex>","url":"…"}]}
 */
public final class UpdateCheck {

    private UpdateCheck() {}

    /** One published build. */
    public static final class UpdateInfo {
        public final int versionCode;
        public final String versionName;
        /** Null or empty = the relay's default APK URL. */
        public final String apkUrl;
        /** 0 = unknown. */
        public final long sizeBytes;
        /** Lowercase hex as published; never lower-cased here, so a wrong-case hash never verifies. */
        public final String sha256;
        /** Null, empty or "universal" = any ABI. */
        public final String abi;
        /** 2 = chunked document; anything else is the pre-chunk form. */
        public final int format;
        /** In byte order; never null. */
        public final List<Chunk> chunks;

        public UpdateInfo(int versionCode, String versionName, String apkUrl, long sizeBytes,
                          String sha256, String abi, int format, List<Chunk> chunks) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apkUrl = apkUrl;
            this.sizeBytes = sizeBytes;
            this.sha256 = sha256;
            this.abi = abi;
            this.format = format;
            this.chunks = chunks == null ? Collections.<Chunk>emptyList() : chunks;
        }

        public boolean isChunked() {
            return format == 2 && !chunks.isEmpty();
        }

        /**
         * Every chunk has a 64-hex hash and a size, indices run 0..n-1 in order (they name the
         * chunk files), and the sizes add up to the published size when one is given.
         */
        public boolean chunksValid() {
            if (chunks.isEmpty()) return false;
            long total = 0;
            for (int i = 0; i < chunks.size(); i++) {
                Chunk c = chunks.get(i);
                if (c.index != i || c.sizeBytes <= 0) return false;
                if (c.sha256 == null || !c.sha256.matches("[0-9a-fA-F]{64}")) return false;
                total += c.sizeBytes;
            }
            return sizeBytes <= 0 || total == sizeBytes;
        }
    }

    /** One separately hashed piece of the APK. */
    public static final class Chunk {
        public final int index;
        public final long sizeBytes;
        public final String sha256;
        /** Null or empty = {@code <relay>/app/chunk/<sha256>/<index>}. */
        public final String url;

        public Chunk(int index, long sizeBytes, String sha256, String url) {
            this.index = index;
            this.sizeBytes = sizeBytes;
            this.sha256 = sha256;
            this.url = url;
        }
    }

    private static String trimBase(String base) {
        return base == null ? "" : base.replaceAll("/+$", "");
    }

    /** The version document for one ABI. */
    public static String versionUrl(String base, String abi) {
        String a = abi == null || abi.isEmpty() ? "universal" : abi;
        try {
            a = java.net.URLEncoder.encode(a, "UTF-8");
        } catch (Exception ignored) {
        }
        return trimBase(base) + "/app/version?abi=" + a;
    }

    /** The whole APK, when the document names no URL. */
    public static String defaultApkUrl(String base) {
        return trimBase(base) + "/app/apk";
    }

    /** The document's build, or null when it is malformed or names no version code. */
    public static UpdateInfo parse(String json) {
        if (json == null) return null;
        try {
            JSONObject o = new JSONObject(json);
            int code = o.optInt("version_code", 0);
            if (code <= 0) return null;
            List<Chunk> chunks = new ArrayList<>();
            JSONArray a = o.optJSONArray("chunks");
            if (a != null) {
                for (int i = 0; i < a.length(); i++) {
                    JSONObject c = a.getJSONObject(i);
                    chunks.add(new Chunk(c.optInt("index", -1), c.optLong("size_bytes", 0),
                            opt(c, "sha256"), opt(c, "url")));
                }
            }
            return new UpdateInfo(code, o.optString("version_name", String.valueOf(code)),
                    opt(o, "apk_url"), o.optLong("size_bytes", 0), opt(o, "sha256"),
                    opt(o, "abi"), o.optInt("format", 1), chunks);
        } catch (Exception e) {
            return null;
        }
    }

    private static String opt(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key, null);
    }

    public static boolean isNewer(int installedCode, UpdateInfo info) {
        return info != null && info.versionCode > installedCode;
    }

    public static String formatSize(long bytes) {
        return DataSaved.formatBytes(bytes);
    }
}
