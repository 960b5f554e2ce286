/*
 * STAND-IN for the WebView renderer (Chromium), a host this machine lacks. A Robolectric shadow of
 * android.webkit.WebView: install it with @Config(shadows = ShadowRendererWebView.class) on a test,
 * or in the shadows list of a Robolectric configuration. It loads file:///android_asset/, file://
 * and http://localhost pages (and HTML handed to loadDataWithBaseURL) and reports to the clients
 * the engine set what a renderer would, on the main looper: page started, progress, the visited
 * address (a new history entry), each subresource (src= and <link href=>) through shouldInterceptRequest, the title, then
 * page finished, or the main-frame load error. evaluateJavascript answers a script that asks for
 * document.documentElement.outerHTML with the page's HTML as a JSON string, and every other script
 * with "null": it runs no JavaScript. Back, forward and reload load the history entry again.
 */
package com.velnovio.browser.stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class ShadowRendererWebView extends ShadowWebView {

    private static final Pattern SUBRESOURCE = Pattern.compile(
            "<(?:img|script|iframe|video|audio|source)\\b[^>]*?\\bsrc=[\"']([^\"']+)[\"']"
                    + "|<link\\b[^>]*?\\bhref=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>([\\s\\S]*?)</title>", Pattern.CASE_INSENSITIVE);

    @RealObject private WebView real;
    /** HTML of the page on screen, and the HTML handed in per address by loadDataWithBaseURL. */
    private String html = "";
    private String title = "";
    private final Map<String, String> handed = new HashMap<>();

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        render(url, null, headers, true);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        String url = baseUrl == null ? "about:blank" : baseUrl;
        handed.put(url, data);
        render(url, data, null, historyUrl != null);
    }

    @Implementation
    @Override
    protected void reload() {
        super.reload();
        if (getUrl() != null) render(getUrl(), handed.get(getUrl()), null, false);
    }

    @Implementation
    @Override
    protected void goBack() {
        super.goBack();
        if (getUrl() != null) render(getUrl(), handed.get(getUrl()), null, false);
    }

    @Implementation
    @Override
    protected void goForward() {
        super.goForward();
        if (getUrl() != null) render(getUrl(), handed.get(getUrl()), null, false);
    }

    @Implementation
    @Override
    protected String getTitle() {
        return title;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (callback == null) return;
        String answer = script.contains("document.documentElement.outerHTML") ? JSONObject.quote(html) : "null";
        new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(answer));
    }

    /** One page load, reported in the order a renderer reports it. */
    private void render(String url, String data, Map<String, String> headers, boolean newEntry) {
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            WebChromeClient chrome = getWebChromeClient();
            if (client != null) client.onPageStarted(real, url, null);
            if (chrome != null) chrome.onProgressChanged(real, 10);
            String page;
            try {
                page = data != null ? data : fetch(url, headers);
            } catch (Exception e) {
                html = "";
                if (client != null) client.onReceivedError(real, request(url, true), error(e));
                if (chrome != null) chrome.onProgressChanged(real, 100);
                if (client != null) client.onPageFinished(real, url);
                return;
            }
            html = page;
            if (newEntry) pushEntryToHistory(url);
            if (client != null) client.doUpdateVisitedHistory(real, url, false);
            Matcher m = SUBRESOURCE.matcher(page);
            while (m.find() && client != null) {
                String ref = m.group(1) != null ? m.group(1) : m.group(2);
                client.shouldInterceptRequest(real, request(resolve(url, ref), false));
            }
            if (chrome != null) chrome.onProgressChanged(real, 80);
            Matcher t = TITLE.matcher(page);
            title = t.find() ? t.group(1).trim() : url;
            if (chrome != null) chrome.onReceivedTitle(real, title);
            if (chrome != null) chrome.onProgressChanged(real, 100);
            if (client != null) client.onPageFinished(real, url);
        });
    }

    private String fetch(String url, Map<String, String> headers) throws Exception {
        if (url.startsWith("about:")) return "";
        if (url.startsWith("file:///android_asset/")) {
            try (InputStream in = real.getContext().getAssets().open(url.substring("file:///android_asset/".length()))) {
                return read(in);
            }
        }
        if (url.startsWith("file://")) {
            try (InputStream in = new FileInputStream(new File(Uri.parse(url).getPath()))) {
                return read(in);
            }
        }
        String host = Uri.parse(url).getHost();
        if (!url.startsWith("http://") || !("localhost".equals(host) || "127.0.0.1".equals(host))) {
            throw new java.net.UnknownHostException("net::ERR_NAME_NOT_RESOLVED " + host);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
        if (conn.getResponseCode() >= 400) throw new java.io.FileNotFoundException("net::ERR_HTTP_RESPONSE_CODE_FAILURE");
        try (InputStream in = conn.getInputStream()) {
            return read(in);
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String resolve(String base, String ref) {
        try {
            return new java.net.URI(base).resolve(ref).toString();
        } catch (Exception e) {
            return ref;
        }
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error(Exception e) {
        int code = e instanceof java.net.UnknownHostException ? WebViewClient.ERROR_HOST_LOOKUP
                : e instanceof java.net.ConnectException ? WebViewClient.ERROR_CONNECT
                : e instanceof java.io.FileNotFoundException ? WebViewClient.ERROR_FILE_NOT_FOUND : WebViewClient.ERROR_UNKNOWN;
        String description = String.valueOf(e.getMessage());
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return description; }
        };
    }
}
