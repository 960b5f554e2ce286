/*
 * STAND-IN for the WebView renderer (Chromium), a host this machine lacks. A Robolectric shadow of
 * android.webkit.WebView: install it with @Config(shadows = ShadowRendererWebView.class) on a test,
 * or in the shadows list of a Robolectric configuration. It loads file:///android_asset/, file://
 * and http://localhost pages (and HTML handed to loadDataWithBaseURL) and reports to the clients
 * the engine set what a renderer would, on the main looper: page started, progress, the visited
 * address (a new history entry), each subresource (src= and <link href=>) through shouldInterceptRequest, the title, then
 * page finished, or the main-frame load error. evaluateJavascript answers a script that asks for
 * document.documentElement.outerHTML with the page's HTML as a JSON string, and every other script
 * with "null": it runs no JavaScript, but answers the toolbar's media script from the page's <video>.
 * Back, forward and reload load the history entry again.
 * A response with an attachment Content-Disposition, or of a type it does not render (not text or
 * an image), goes to the download listener with its address, user agent, disposition, type and
 * length, and the page on screen stays. A page whose inline script calls getUserMedia (video/audio)
 * or geolocation raises onPermissionRequest / onGeolocationPermissionsShowPrompt for its origin, and
 * prints the answer. hit(text) answers getHitTestResult with the page's link or image whose text,
 * alt text or address (as written or resolved) matches; tap(text) follows that link as a finger
 * would: shouldOverrideUrlLoading with a gesture, then the load, or for target="_blank"
 * onCreateWindow with a WebViewTransport whose new WebView then loads it.
 */
package com.velnovio.browser.stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.PermissionRequest;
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
import org.robolectric.util.ReflectionHelpers;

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
    private static final Pattern ANCHOR = Pattern.compile("<a\\b([^>]*)>([\\s\\S]*?)</a>", Pattern.CASE_INSENSITIVE);
    private static final Pattern IMAGE = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern SCRIPT = Pattern.compile("<script\\b[^>]*>([\\s\\S]*?)</script>", Pattern.CASE_INSENSITIVE);
    private static final Pattern MEDIA = Pattern.compile("getUserMedia\\s*\\(\\s*\\{([^}]*)\\}");
    private static final Pattern GEOLOCATION = Pattern.compile("geolocation\\s*\\.\\s*(?:getCurrentPosition|watchPosition)\\s*\\(");

    @RealObject private WebView real;
    /** HTML of the page on screen, and the HTML handed in per address by loadDataWithBaseURL. */
    private String html = "";
    /** Whether the page's video is muted by the media script. */
    private boolean videoMuted;
    private String title = "";
    /** The address of the page on screen. */
    private String pageUrl;
    private final Map<String, String> handed = new HashMap<>();
    private String permissionAnswer;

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
        // The toolbar's media script acts on the page's first <video>: none without one, mute toggles it.
        String answer = script.contains("document.documentElement.outerHTML") ? JSONObject.quote(html)
                : !script.contains("querySelector('video')") ? "null"
                : JSONObject.quote(!html.contains("<video") ? "none"
                        : script.contains("v.muted=!v.muted") ? (videoMuted = !videoMuted) ? "muted" : "unmuted" : "ok");
        new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(answer));
    }

    /** One page load, reported in the order a renderer reports it. */
    private void render(String url, String data, Map<String, String> headers, boolean newEntry) {
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            WebChromeClient chrome = getWebChromeClient();
            String page;
            Exception failure = null;
            try {
                page = data != null ? data : fetch(url, headers);
            } catch (Exception e) {
                page = null;
                failure = e;
            }
            if (page == null && failure == null) {
                // A download: the navigation never commits, the page on screen stays.
                ReflectionHelpers.setField(this, "originalUrl", pageUrl);
                return;
            }
            pageUrl = url;
            if (client != null) client.onPageStarted(real, url, null);
            if (chrome != null) chrome.onProgressChanged(real, 10);
            if (failure != null) {
                html = "";
                if (client != null) client.onReceivedError(real, request(url, true, false), error(failure));
                if (chrome != null) chrome.onProgressChanged(real, 100);
                if (client != null) client.onPageFinished(real, url);
                return;
            }
            html = page;
            videoMuted = false;
            if (newEntry) pushEntryToHistory(url);
            if (client != null) client.doUpdateVisitedHistory(real, url, false);
            Matcher m = SUBRESOURCE.matcher(page);
            while (m.find() && client != null) {
                String ref = m.group(1) != null ? m.group(1) : m.group(2);
                client.shouldInterceptRequest(real, request(resolve(url, ref), false, false));
            }
            if (chrome != null) chrome.onProgressChanged(real, 80);
            Matcher t = TITLE.matcher(page);
            title = t.find() ? t.group(1).trim() : url;
            if (chrome != null) chrome.onReceivedTitle(real, title);
            if (chrome != null) chrome.onProgressChanged(real, 100);
            if (chrome != null) askPermissions(chrome, url, page);
            if (client != null) client.onPageFinished(real, url);
        });
    }

    /** What the page's inline scripts ask for, raised as a WebView raises it for the page's origin. */
    private void askPermissions(WebChromeClient chrome, String url, String page) {
        Uri u = Uri.parse(url);
        if (u.getScheme() == null || u.getAuthority() == null) return;
        String origin = u.getScheme() + "://" + u.getAuthority() + "/";
        Matcher s = SCRIPT.matcher(page);
        while (s.find()) {
            Matcher m = MEDIA.matcher(s.group(1));
            while (m.find()) {
                java.util.List<String> wanted = new java.util.ArrayList<>();
                if (m.group(1).matches("(?s).*\\bvideo\\s*:(?!\\s*false\\b).*")) wanted.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                if (m.group(1).matches("(?s).*\\baudio\\s*:(?!\\s*false\\b).*")) wanted.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                String[] resources = wanted.toArray(new String[0]);
                if (resources.length > 0) chrome.onPermissionRequest(new PermissionRequest() {
                    @Override public Uri getOrigin() { return Uri.parse(origin); }
                    @Override public String[] getResources() { return resources; }
                    @Override public void grant(String[] granted) { answered(origin, String.join(", ", granted) + " granted"); }
                    @Override public void deny() { answered(origin, String.join(", ", resources) + " denied"); }
                });
            }
            if (GEOLOCATION.matcher(s.group(1)).find()) {
                chrome.onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answered(o, "geolocation " + (allow ? "granted" : "denied")));
            }
        }
    }

    /** A long press reaches the view's long-click listener, as the renderer hands it back to the view. */
    @Implementation(methodName = "performLongClick")
    protected boolean longClick() {
        View.OnLongClickListener listener = getOnLongClickListener();
        return real.getParent() != null && listener != null && listener.onLongClick(real);
    }

    /** The page learns the answer; the device shows it as the privacy indicator would. */
    private void answered(String origin, String answer) {
        permissionAnswer = answer;
        System.out.println("(page) " + origin + ": " + answer);
    }

    /** The last permission answer the page got, e.g. "android.webkit.resource.VIDEO_CAPTURE granted". */
    public String permissionAnswer() {
        return permissionAnswer;
    }

    /**
     * The page's element a finger on text lands on: its hit test result (link, image, or image in a
     * link), or null when nothing on the page matches; getHitTestResult answers with it from now on.
     */
    public WebView.HitTestResult hit(String text) {
        String[] found = find(text);
        WebView.HitTestResult result = found == null ? null
                : createHitTestResult(Integer.parseInt(found[0]), found[1]);
        setHitTestResult(result != null ? result : createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        return result;
    }

    /** A tap on the page's link named by text, followed as a renderer follows it; false when there is no such link. */
    public boolean tap(String text) {
        String[] found = find(text);
        if (found == null || found[2] == null) return false;
        String url = found[2];
        setHitTestResult(createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url));
        WebChromeClient chrome = getWebChromeClient();
        if (found[3] != null && chrome != null && real.getSettings().supportMultipleWindows()) {
            WebView.WebViewTransport transport = real.new WebViewTransport();
            Message msg = Message.obtain(new Handler(Looper.getMainLooper(), m -> {
                if (transport.getWebView() != null) transport.getWebView().loadUrl(url);
                return true;
            }));
            msg.obj = transport;
            chrome.onCreateWindow(real, false, true, msg);
            return true;
        }
        WebViewClient client = getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(real, request(url, true, true))) real.loadUrl(url);
        return true;
    }

    /** {hit test type, its address, the link's address or null, "_blank" or null} of the first element text names. */
    private String[] find(String text) {
        for (int pass = 0; pass < 2; pass++) {
            Matcher a = ANCHOR.matcher(html);
            while (a.find()) {
                String href = attribute(a.group(1), "href");
                Matcher img = IMAGE.matcher(a.group(2));
                String src = img.find() ? attribute(img.group(), "src") : null;
                String label = a.group(2).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
                if (href == null || !(matches(text, label, pass) || matches(text, href, 0)
                        || src != null && (matches(text, src, 0) || matches(text, attribute(img.group(), "alt"), pass)))) continue;
                String blank = "_blank".equalsIgnoreCase(attribute(a.group(1), "target")) ? "_blank" : null;
                return src != null
                        ? new String[] {String.valueOf(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE), resolve(pageUrl, src), resolve(pageUrl, href), blank}
                        : new String[] {String.valueOf(WebView.HitTestResult.SRC_ANCHOR_TYPE), resolve(pageUrl, href), resolve(pageUrl, href), blank};
            }
            Matcher img = IMAGE.matcher(html);
            while (img.find()) {
                String src = attribute(img.group(), "src");
                if (src != null && (matches(text, src, 0) || matches(text, attribute(img.group(), "alt"), pass))) {
                    return new String[] {String.valueOf(WebView.HitTestResult.IMAGE_TYPE), resolve(pageUrl, src), null, null};
                }
            }
        }
        return null;
    }

    /** Pass 0: the same text or address (as written or resolved); pass 1: a text that contains it. */
    private boolean matches(String want, String have, int pass) {
        if (have == null || want.isEmpty()) return false;
        if (pass == 1) return have.toLowerCase().contains(want.toLowerCase());
        return want.equalsIgnoreCase(have) || want.equals(resolve(pageUrl, have));
    }

    private static String attribute(String tag, String name) {
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE).matcher(tag);
        return m.find() ? m.group(1) : null;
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
        String type = conn.getContentType() == null ? "" : conn.getContentType().split(";")[0].trim().toLowerCase();
        String disposition = conn.getHeaderField("Content-Disposition");
        if (disposition != null && disposition.toLowerCase().startsWith("attachment")
                || !(type.isEmpty() || type.startsWith("text/") || type.startsWith("image/") || type.endsWith("xml"))) {
            conn.disconnect();
            if (getDownloadListener() != null) {
                getDownloadListener().onDownloadStart(url, real.getSettings().getUserAgentString(), disposition, type,
                        conn.getContentLengthLong());
            }
            return null;
        }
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

    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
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
