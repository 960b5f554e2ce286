/*
 * The BrowserEngine built on the system WebView: each BrowserTab brings its own WebView, which is
 * given its clients and settings the first time the engine sees it. Renderer callbacks become
 * Listener calls on the UI thread; shouldInterceptRequest blocks listed and local-network requests
 * off it. Built like the optional Gecko engine, from (Activity, Listener).
 */
package com.velnovio.browser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * One engine instance serves every tab; per-WebView state lives in the tabs and guards maps, which
 * setup fills and closeTab empties, while current, the fullscreen view and the file callback are
 * single slots shared by all tabs.
 */
public class WebViewEngine implements BrowserEngine {

    /** Request code for the page's file chooser; MainActivity hands the result back. */
    static final int REQUEST_FILE = 104;

    private final Activity activity;
    private final Listener listener;
    /** Every tab whose WebView has its clients set, keyed by that WebView. */
    private final Map<WebView, BrowserTab> tabs = new HashMap<>();
    /**
     * The tab last passed to showTab; onResume, onPause and view act only on it, and hideTab
     * clears it when that tab leaves.
     */
    private BrowserTab current;
    /**
     * The page's fullscreen view and its callback, kept so onHideCustomView can detach the view
     * and exitFullscreen can ask the page to leave.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customCallback;
    /**
     * At most one file chooser is pending; a new one answers the old callback with null before
     * taking its place.
     */
    private ValueCallback<Uri[]> fileCallback;
    /** Allow-once and always-allowed domains, read at each page start for the intercept. */
    private volatile Map<String, Long> allowOnce = new HashMap<>();
    /**
     * Both sets are replaced whole at each page start rather than changed in place, so the request
     * thread reading them through the volatile fields sees one complete map or set.
     */
    private volatile Set<String> allowed = new java.util.HashSet<>();
    /** The guard scripts registered per WebView, where document-start scripts are supported. */
    private final Map<WebView, List<ScriptHandler>> guards = new HashMap<>();

    public WebViewEngine(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Does nothing before any tab is shown; resumeTimers undoes the pauseTimers of onPause.
     */
    @Override public void onResume() {
        if (current == null) return;
        current.webView.onResume();
        current.webView.resumeTimers();
    }

    /**
     * pauseTimers acts on every WebView in the process, not just the current one, which is why a
     * single call on the current tab is enough.
     */
    @Override public void onPause() {
        if (current == null) return;
        // Audio keeps playing in picture-in-picture, or when background audio is on.
        if (activity.isInPictureInPictureMode() || Stores.getBoolSetting(activity, "background_audio", false)) return;
        current.webView.onPause();
        current.webView.pauseTimers();
    }

    @Override public void applySettings() {
        for (BrowserTab t : tabs.values()) apply(t);
    }

    /**
     * Safe to call again on a configured tab: every setting is written from scratch, and
     * registerGuards swaps out the earlier guard scripts.
     */
    private void apply(BrowserTab tab) {
        WebSettings s = tab.webView.getSettings();
        boolean p = tab.privateTab;
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(PrivateTab.useDomStorage(p));
        s.setDatabaseEnabled(PrivateTab.useDatabase(p));
        s.setCacheMode(PrivateTab.useCache(p) ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
        // Third-party cookies are accepted only when the tab's private mode permits them and the
        // global block is off.
        CookieManager.getInstance().setAcceptThirdPartyCookies(tab.webView,
                PrivateTab.acceptThirdPartyCookies(p) && !Stores.isThirdPartyCookiesBlocked(activity));
        // The per-site size for this tab's host wins over the global text zoom, which serves as
        // the fallback.
        s.setTextZoom(SiteTextSize.Store.decode(Stores.getSiteTextSizeRaw(activity))
                .effectiveZoom(UrlPrivacy.hostOf(tab.url), Stores.getTextZoom(activity)));
        // The user agents are filled lazily and then kept on the tab, so later calls and
        // setDesktopMode reuse the same strings.
        if (tab.mobileUserAgent.isEmpty()) tab.mobileUserAgent = BrowserIdentityAndroid.mobile(activity);
        if (tab.desktopUserAgent.isEmpty()) tab.desktopUserAgent = BrowserIdentityAndroid.desktop(activity);
        s.setUserAgentString(tab.desktopMode ? tab.desktopUserAgent : tab.mobileUserAgent);
        s.setUseWideViewPort(tab.desktopMode);
        s.setLoadWithOverviewMode(tab.desktopMode);
        BrowserIdentityAndroid.applyClientHints(tab.webView, tab.desktopMode);
        // The WebView's Chromium major version and the SDK level go along because ForceDark picks
        // its method from them.
        ForceDark.applyTo(s, Stores.isForceDarkEnabled(activity) && Appearance.isDarkNow(activity),
                webViewMajor(), Build.VERSION.SDK_INT);
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(!Stores.isPopupBlockEnabled(activity));
        // Saved pages open as file:// archives.
        s.setAllowFileAccess(true);
        s.setSafeBrowsingEnabled(true);
        s.setBlockNetworkImage(Stores.getBoolSetting(activity, "data_saver", false));
        s.setMediaPlaybackRequiresUserGesture(true);
        if (documentStartScripts()) registerGuards(tab);
    }

    /**
     * Takes the text before the first dot, so "120.0.6099.0" gives 120; an empty or non-numeric
     * version falls into the catch and gives 0.
     */
    private int webViewMajor() {
        String v = BrowserIdentityAndroid.chromiumVersion(activity);
        try { return Integer.parseInt(v.split("\\.")[0]); } catch (Exception e) { return 0; }
    }

    /**
     * setup comes first so a tab that has never been shown still gets its clients and settings
     * before its first load.
     */
    @Override public void load(BrowserTab tab, String url) {
        setup(tab);
        // "Load images on this page" lasts for that page: data saver blocks them again on the next address.
        tab.webView.getSettings().setBlockNetworkImage(Stores.getBoolSetting(activity, "data_saver", false));
        // When an upgrade happens, the original address is kept as the fallback; otherwise the
        // fallback is empty, which fellBack reads as "nothing to retry".
        String upgraded = Stores.isHttpsUpgradeEnabled(activity) ? UrlPrivacy.httpsUpgrade(url) : null;
        tab.upgradeFallbackUrl = upgraded != null ? url : "";
        // The DNT and Sec-GPC headers travel only with this top-level request; the GPC guard
        // script covers what the page can read for itself.
        Map<String, String> headers = new HashMap<>();
        if (Stores.isDntEnabled(activity)) headers.put("DNT", "1");
        if (Stores.isGpcEnabled(activity)) headers.put("Sec-GPC", "1");
        tab.webView.loadUrl(upgraded != null ? upgraded : url, headers);
    }

    /**
     * The base URL also serves as the history URL, so the page is recorded in history under that
     * address.
     */
    @Override public void loadHtml(BrowserTab tab, String html, String baseUrl) {
        setup(tab);
        tab.webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", baseUrl);
    }

    @Override public void goBack(BrowserTab tab) { tab.webView.goBack(); }
    @Override public void goForward(BrowserTab tab) { tab.webView.goForward(); }
    @Override public void reload(BrowserTab tab) { tab.webView.reload(); }
    @Override public boolean canGoBack(BrowserTab tab) { return tab.webView.canGoBack(); }
    @Override public boolean canGoForward(BrowserTab tab) { return tab.webView.canGoForward(); }

    /**
     * The WebView is detached from any earlier parent before it is added, because a view cannot
     * have two parents.
     */
    @Override public void showTab(BrowserTab tab, FrameLayout container) {
        setup(tab);
        if (tab.webView.getParent() != container) {
            detach(tab.webView);
            // Index 0 keeps the pull-to-refresh indicator above the page.
            container.addView(tab.webView, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        tab.webView.onResume();
        current = tab;
    }

    /**
     * Pausing after detaching keeps a hidden tab from running media or timers; current is cleared
     * only when it was this tab.
     */
    @Override public void hideTab(BrowserTab tab) {
        detach(tab.webView);
        tab.webView.onPause();
        if (current == tab) current = null;
    }

    private static void detach(View v) {
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
    }

    /**
     * Order matters: hideTab detaches and pauses the WebView first, and destroy comes last, after
     * which the WebView can no longer be used. Then its entries leave both maps so setup and
     * applySettings never reach it again.
     */
    @Override public void closeTab(BrowserTab tab) {
        hideTab(tab);
        tab.webView.stopLoading();
        if (PrivateTab.shouldClearCookiesOnClose(tab.privateTab)) CookieManager.getInstance().removeAllCookies(null);
        tab.webView.destroy();
        tabs.remove(tab.webView);
        guards.remove(tab.webView);
    }

    /**
     * The find listener is replaced on each search; only the final callback (done) is passed on,
     * with the active match index and the total count.
     */
    @Override public void find(BrowserTab tab, String query) {
        tab.webView.setFindListener((active, matches, done) -> {
            if (done) listener.onFindResult(tab, active, matches);
        });
        tab.webView.findAllAsync(query);
    }

    @Override public void findNext(BrowserTab tab, boolean forward) { tab.webView.findNext(forward); }
    @Override public void clearFind(BrowserTab tab) { tab.webView.clearMatches(); }

    @Override public void captureThumbnail(BrowserTab tab, Consumer<Bitmap> done) {
        done.accept(TabThumbnail.capture(tab.webView));
    }

    /**
     * setup then apply writes the new user agent and viewport settings, and the reload fetches the
     * page again under them.
     */
    @Override public void setDesktopMode(BrowserTab tab, boolean enabled) {
        tab.desktopMode = enabled;
        setup(tab);
        apply(tab);
        tab.webView.reload();
    }

    /**
     * The mute flag is kept on the tab because onPageFinished runs the mute script again after
     * every new page.
     */
    @Override public void setMuted(BrowserTab tab, boolean muted) {
        tab.muted = muted;
        tab.webView.evaluateJavascript(TabMute.scriptFor(muted), null);
    }

    @Override public void exitFullscreen(BrowserTab tab) {
        if (customCallback != null) customCallback.onCustomViewHidden();
    }

    @Override public View view() { return current == null ? null : current.webView; }

    /** The chosen files (or none) for the page's file chooser. */
    void onFileChosen(int resultCode, Intent data) {
        // Only the single Uri from getData is passed on; a cancelled or empty result gives the
        // page null, and the callback is dropped so it is answered only once.
        if (fileCallback == null) return;
        Uri picked = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        fileCallback.onReceiveValue(picked == null ? null : new Uri[] {picked});
        fileCallback = null;
    }

    /** The guards that must run before the page's own scripts, gated by their settings, the same on every site. */
    private List<String> guardScripts() {
        // Order matters only in the sense that these all run before the page's scripts; each one
        // is included only when its own setting is on.
        List<String> out = new ArrayList<>();
        if (Stores.isGpcEnabled(activity)) out.add(PageGuards.GPC_SCRIPT);
        if (Stores.isSensorBlockEnabled(activity)) out.add(PageGuards.SENSOR_SCRIPT);
        if (Stores.isClipboardBlockEnabled(activity)) out.add(PageGuards.clipboardScript("velnovioGuard"));
        if (Stores.getBoolSetting(activity, "fingerprint_resistance", false)) out.add(DnsAndLock.FINGERPRINT_SCRIPT);
        if (Stores.getBoolSetting(activity, "referrer_trim", true)) out.add(AnomalyGuard.REFERRER_SCRIPT);
        return out;
    }

    /** The scripts that depend on the site: the WebRTC block unless allowed there, or (loaded) matching userscripts. */
    private List<String> siteScripts(String url, boolean loaded) {
        // With loaded false this returns at most the WebRTC block, and only when document-start
        // scripts are unavailable; with loaded true it returns at most one userscript.
        List<String> out = new ArrayList<>();
        String host = UrlPrivacy.hostOf(url);
        // Where document-start scripts exist, registerGuards injects the WebRTC block instead, so
        // skipping it here keeps it from running twice.
        if (!loaded && Stores.isWebrtcBlockEnabled(activity) && !documentStartScripts()
                && !NetworkGuard.webrtcAllowed(Stores.getStringSetting(activity, "webrtc_allowed", ""), host)) {
            out.add(NetworkGuard.WEBRTC_SCRIPT);
        }
        if (loaded && Stores.getBoolSetting(activity, "userscripts_on", false) && host != null
                && ("," + Stores.getStringSetting(activity, "userscript_sites", "").replace(" ", "") + ",").contains("," + host + ",")) {
            String source = Stores.getStringSetting(activity, "userscript_source", "");
            // The script is added once if any of its match patterns fits the full URL; break stops
            // it from being added again on a second match.
            for (String glob : LogExportAndScripts.scriptMatches(source)) {
                if (LogExportAndScripts.matchPattern(glob, url)) { out.add(source); break; }
            }
        }
        return out;
    }

    /** Whether this WebView runs scripts at document start (androidx.webkit); else they go in at page start. */
    private static boolean documentStartScripts() {
        // Throwable is caught so that a failing feature check reads as unsupported rather than
        // crashing apply and onPageStarted.
        try {
            return WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
        } catch (Throwable e) {
            return false;
        }
    }

    /** Registers the guards to run first in every document the tab loads, replacing the earlier set. */
    private void registerGuards(BrowserTab tab) {
        // The old handlers are removed before new ones are added, so settings applied again never
        // leave a guard registered twice.
        List<ScriptHandler> old = guards.remove(tab.webView);
        if (old != null) for (ScriptHandler h : old) h.remove();
        List<ScriptHandler> now = new ArrayList<>();
        List<String> scripts = guardScripts();
        // The WebRTC block goes in first as well; the page checks the per-site allow list itself.
        if (Stores.isWebrtcBlockEnabled(activity)) {
            // The allow list is embedded as a JSON array, so "a.com,b.com" becomes
            // ["a.com","b.com"], and the block script runs only when location.hostname is not in
            // it.
            scripts.add("if(" + new org.json.JSONArray(java.util.Arrays.asList(
                    Stores.getStringSetting(activity, "webrtc_allowed", "").split(","))) + ".indexOf(location.hostname)<0)"
                    + NetworkGuard.WEBRTC_SCRIPT);
        }
        for (String script : scripts) {
            // The "*" origin rule registers each script for every origin.
            now.add(WebViewCompat.addDocumentStartJavaScript(tab.webView, script, Collections.singleton("*")));
        }
        guards.put(tab.webView, now);
    }

    /** Whether a subresource is blocked, and why; null lets it through. */
    private String blockReason(String pageUrl, String url) {
        // The allow lists are checked before any block rule, so an allowed domain lets through
        // trackers and local-network requests alike.
        String host = UrlPrivacy.hostOf(url);
        if (host == null) return null;
        long now = System.currentTimeMillis();
        // Walks from the full host toward its parents: "x.ads.example.com" checks itself, then
        // "ads.example.com" and "example.com"; it stops at "com", which has no dot, and a host
        // without any dot skips the allow lists entirely.
        for (String d = host; d.contains("."); d = d.substring(d.indexOf('.') + 1)) {
            if (allowed.contains(d) || AllowOnce.isAllowed(allowOnce, d, now)) return null;
        }
        if (Stores.isAdBlockEnabled(activity) && AdBlocker.isBlocked(url)) return "tracker";
        // The local-network rule compares the page's host with the request's host, so it needs the
        // page URL that onPageStarted recorded.
        if (Stores.isLocalNetworkBlockEnabled(activity)
                && NetworkGuard.shouldBlockLocalRequest(UrlPrivacy.hostOf(pageUrl), host)) return "local-network";
        return null;
    }

    private void setup(BrowserTab tab) {
        // The tabs map doubles as the "already configured" mark, which makes setup cheap to call
        // from load, showTab and onCreateWindow.
        if (tabs.containsKey(tab.webView)) return;
        tabs.put(tab.webView, tab);
        WebView wv = tab.webView;
        apply(tab);
        // The page-side clipboard guard calls this bridge by the name "velnovioGuard"; bridge
        // calls arrive off the UI thread, hence runOnUiThread.
        wv.addJavascriptInterface(new Object() {
            @JavascriptInterface public void clipboardReadBlocked() {
                activity.runOnUiThread(() -> listener.onGuardEvent(tab, "clipboard"));
            }
        }, "velnovioGuard");
        wv.setWebViewClient(new WebViewClient() {
            // Each WebView gets its own client, so failed and pageUrl describe only that tab's
            // current page.
            private boolean failed;
            private volatile String pageUrl = "";

            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // failed is reset for each new page; the error callbacks set it, and
                // onPageFinished reads it.
                failed = false;
                pageUrl = url;
                allowOnce = AllowOnce.decode(Stores.getAllowOnceJson(activity));
                allowed = Stores.getAllowedDomains(activity);
                listener.onPageStart(tab, url);
                List<String> scripts = siteScripts(url, false);
                // Without document-start support, the guards are put ahead of the WebRTC block
                // here, at page start, where the page's first scripts may already have run.
                if (!documentStartScripts()) scripts.addAll(0, guardScripts());
                for (String script : scripts) view.evaluateJavascript(script, null);
            }

            @Override public void onPageFinished(WebView view, String url) {
                // A secure page that loaded needs no fallback for later failures.
                if (!failed) tab.upgradeFallbackUrl = "";
                tab.certificate = view.getCertificate();
                if (tab.muted) view.evaluateJavascript(TabMute.scriptFor(true), null);
                // Userscripts run on the loaded document, which a real WebView has only now.
                for (String script : siteScripts(url, true)) view.evaluateJavascript(script, null);
                listener.onPageStop(tab, !failed);
            }

            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                listener.onLocationChange(tab, url);
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!request.isForMainFrame()) return;
                failed = true;
                // When the fallback applies, the original address loads in place of the error
                // page.
                if (fellBack(tab, view)) return;
                showError(tab, ErrorPages.classify(error.getErrorCode(), String.valueOf(error.getDescription())),
                        request.getUrl().toString());
            }

            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Certificate errors are always cancelled; the tab then either falls back to the
                // original address or shows the CERT failure page.
                handler.cancel();
                if (fellBack(tab, view)) return;
                failed = true;
                tab.certError = true;
                tab.securityState = SiteSecurity.resolve(error.getUrl(), true);
                showError(tab, ErrorPages.Kind.CERT, error.getUrl());
            }

            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Top-level navigations are never blocked here; only subresources go through
                // blockReason.
                if (request.isForMainFrame()) return null;
                String url = request.getUrl().toString();
                String reason = blockReason(pageUrl, url);
                if (reason == null) return null;
                // This runs on a WebView worker thread, so the listener is called on the UI
                // thread, and the empty response stands in for the blocked resource.
                activity.runOnUiThread(() -> listener.onBlocked(tab, url, reason));
                return AdBlocker.emptyResponse();
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                String scheme = request.getUrl().getScheme();
                // Internal error-page and remove-shortcut links are handled by the activity, and
                // the WebView does not load them.
                if (url.startsWith(ErrorPages.SCHEME + "://") || url.startsWith(HomeShortcuts.REMOVE_SCHEME + "://")) {
                    if (activity instanceof MainActivity) ((MainActivity) activity).onInternalLink(tab, url);
                    return true;
                }
                // A link in the page gets the checks of a typed address (MainActivity.open); a redirect does not.
                if (request.isForMainFrame() && !request.isRedirect() && ("http".equals(scheme) || "https".equals(scheme))
                        && activity instanceof MainActivity) {
                    ((MainActivity) activity).open(tab, url);
                    return true;
                }
                // Schemes the WebView can load itself continue as normal (false); every other
                // scheme goes to an outside app.
                if (scheme == null || scheme.equals("http") || scheme.equals("https")
                        || scheme.equals("file") || scheme.equals("about") || scheme.equals("data")) {
                    // A link may lead to a site with its own proxy (per-site rules, .onion to Tor).
                    if (request.isForMainFrame() && activity instanceof MainActivity) ((MainActivity) activity).routeProxy(url);
                    return false;
                }
                try {
                    // "intent:" URIs are parsed as Android intents; any failure, such as no app
                    // for the scheme, is ignored and the navigation is still cancelled.
                    activity.startActivity(url.startsWith("intent:")
                            ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME) : new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {
                }
                return true;
            }

            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Removing the dead WebView from tabs means a later setup call configures it
                // again; returning true tells WebView the app has handled the crash, so the app is
                // not killed.
                tabs.remove(view);
                listener.onCrash(tab);
                return true;
            }
        });
        wv.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int newProgress) { listener.onProgress(tab, newProgress); }
            @Override public void onReceivedTitle(WebView view, String title) { listener.onTitleChange(tab, title); }
            @Override public void onReceivedIcon(WebView view, Bitmap icon) { listener.onFavicon(tab, icon); }

            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                customView = view;
                customCallback = callback;
                ((ViewGroup) activity.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                listener.onFullscreen(tab, true);
            }

            @Override public void onHideCustomView() {
                if (customView != null) detach(customView);
                customView = null;
                customCallback = null;
                listener.onFullscreen(tab, false);
            }

            @Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean userGesture, android.os.Message resultMsg) {
                // Returning false refuses the window; a popup the person did not trigger is
                // reported as a guard event when popup blocking is on.
                if (Stores.isPopupBlockEnabled(activity) && !userGesture) {
                    listener.onGuardEvent(tab, "popup");
                    return false;
                }
                WebView.HitTestResult hit = view.getHitTestResult();
                // The hit test supplies the link under the touch, if any; a null child means the
                // listener declined the window.
                BrowserTab child = listener.onNewWindow(tab, hit == null ? null : hit.getExtra());
                if (child == null) return false;
                // The child is configured before it is handed to the transport, so its clients are
                // in place for the page the window loads.
                setup(child);
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(child.webView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override public void onPermissionRequest(PermissionRequest request) {
                String[] res = request.getResources();
                listener.onPermissionRequest(tab, request.getOrigin().toString(), res, permitted -> {
                    List<String> granted = new ArrayList<>();
                    // The permitted array lines up with res index by index; with nothing granted
                    // the request is denied, otherwise it is granted only what was permitted.
                    for (int i = 0; i < res.length; i++) if (permitted[i]) granted.add(res[i]);
                    if (granted.isEmpty()) request.deny();
                    else request.grant(granted.toArray(new String[0]));
                });
            }

            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                listener.onPermissionRequest(tab, origin, new String[] {"android.webkit.resource.GEOLOCATION"},
                        permitted -> callback.invoke(origin, permitted[0], false));
            }

            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                // If no activity can take the chooser intent, the callback is dropped and false
                // tells the page the chooser did not open.
                try {
                    activity.startActivityForResult(params.createIntent(), REQUEST_FILE);
                } catch (Exception e) {
                    fileCallback = null;
                    return false;
                }
                return true;
            }
        });
        wv.setDownloadListener((url, userAgent, disposition, mime, length) ->
                listener.onDownload(tab, url, mime, disposition, length, null));
        wv.setOnLongClickListener(v -> {
            WebView.HitTestResult hit = wv.getHitTestResult();
            // Only links and images get a context menu; any other long press returns false, so
            // normal handling such as text selection goes on.
            if (hit == null || hit.getExtra() == null) return false;
            int type = hit.getType();
            if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE) listener.onContextMenu(tab, hit.getExtra(), "link");
            else if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
                listener.onContextMenu(tab, hit.getExtra(), "image");
            else return false;
            return true;
        });
    }

    /**
     * When the secure version failed, the original address loads as it was; false when there is none,
     * or when HTTPS-only asks first (the failure shows until the person chooses to continue).
     */
    private boolean fellBack(BrowserTab tab, WebView view) {
        // Empties the fallback before using it, so one failure triggers at most one retry of the
        // original address.
        if (tab.upgradeFallbackUrl.isEmpty()) return false;
        String original = tab.upgradeFallbackUrl;
        tab.upgradeFallbackUrl = "";
        // Under HTTPS-only the original loads only if the person agrees in the dialog; returning
        // false lets the caller show the error page in the meantime.
        if (Stores.isHttpsOnlyEnabled(activity) && activity instanceof MainActivity) {
            ((MainActivity) activity).askInsecure(UrlPrivacy.hostOf(original), () -> view.loadUrl(original));
            return false;
        }
        view.loadUrl(original);
        return true;
    }

    /** Puts the failure page in the tab, with the address it could not reach. */
    private void showError(BrowserTab tab, ErrorPages.Kind kind, String url) {
        // Sets errorUrl and showingError before the HTML loads; the page is loaded under the
        // internal scheme, whose links shouldOverrideUrlLoading passes to MainActivity.
        tab.errorUrl = url;
        tab.showingError = true;
        loadHtml(tab, ErrorPages.html(kind, url, Stores.isFirewallEnabled(activity)), ErrorPages.SCHEME + "://page");
    }
}
