/*
 * The browser window: the toolbar with its address bar, the tabs and their overview, the menu
 * sheet, and the page events the engine reports. onCreate follows StartupPath: the launch-critical
 * steps (layout, toolbar, session, first tab) run at once and the rest is posted after the first
 * frame. The first-run gates (legal acceptance, onboarding, search engine, default browser) run
 * once each, in that order; the mandatory update gate and app lock are checked on every resume.
 */
package com.velnovio.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Rational;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Both the browser engine and the tab grid report back to this one activity: page events such as
 * onPageStart, onPageStop and onBlocked update the BrowserTab they are given, and onSelect and
 * onClose come from the overview grid. All of them share the tabs list and the current index, so
 * any change to one must keep the other in step.
 */
public class MainActivity extends Activity implements BrowserEngine.Listener, TabGridAdapter.Listener {

    /** Launcher shortcut actions (xml/shortcuts) and the search widget's "ready to type". */
    public static final String ACTION_NEW_TAB = "com.velnovio.browser.NEW_TAB";
    public static final String ACTION_NEW_PRIVATE_TAB = "com.velnovio.browser.NEW_PRIVATE_TAB";
    public static final String ACTION_SEARCH = "com.velnovio.browser.SEARCH";
    /**
     * handleIntent handles each of these actions once and then clears the intent's action, so
     * recreating the window does not repeat it.
     */
    public static final String ACTION_SECURITY = "com.velnovio.browser.SECURITY";

    // Request codes; 101 is OnboardingActivity's own and 102 DefaultBrowser's.
    private static final int REQUEST_ONBOARDING = 110;
    /**
     * A RESULT_OK answer continues the gate chain in nextGate; any other answer finishes the
     * activity.
     */
    private static final int REQUEST_LEGAL = 111;
    /**
     * The answer to VpnService's consent screen; only RESULT_OK runs pendingVpnAction, and the
     * field is cleared whatever the answer.
     */
    private static final int REQUEST_VPN = 112;
    /**
     * The device-credential screen started by locked(); its answer clears unlocking and either
     * finishes the window or handles the held intent.
     */
    private static final int REQUEST_UNLOCK = 113;
    /**
     * The RECORD_AUDIO request made by the "Voice command" page tool; a grant starts listen()
     * straight away.
     */
    private static final int REQUEST_VOICE = 114;
    /**
     * The Android permissions a site's camera, microphone or location request still needs after
     * decide(); the answer completes pendingPermission.
     */
    private static final int REQUEST_SITE_PERMISSION = 115;

    /**
     * Chosen once in onCreate, either the Gecko engine when that loader returns one, or
     * WebViewEngine; every load, find, navigation and tab show or hide goes through it.
     */
    private BrowserEngine engine;
    /**
     * In on-screen order; newTab, undoClose and onNewWindow insert just after or at the current
     * position, so the order the person sees is the order saved in the session.
     */
    private final List<BrowserTab> tabs = new ArrayList<>();
    /**
     * Index into tabs, or -1 when there is none; tab() then returns null. closeTab, undoClose and
     * archiveIdleTabs shift it whenever a tab before it is removed or inserted.
     */
    private int current = -1;

    private FrameLayout webContainer;
    /**
     * toolbarBar is moved to the top or bottom of mainColumn by applyLayoutSettings; the panels
     * below it are shown and hidden by visibility alone, and onBackPressed closes them in a fixed
     * order.
     */
    private LinearLayout mainColumn, toolbarBar, suggestionPanel, findBar, tabOverview, undoBar;
    private EditText addressBar, findInput;
    private ImageButton buttonBack, buttonSecurity, buttonShield, buttonMenu;
    private TextView buttonTabs, trackerBadge, findCount;
    private ProgressBar progressBar;
    private ImageView pullIndicator;
    private GridView tabRows;

    /**
     * Holds its own copy of the list and current index; update(tabs, current) is called after each
     * change so the grid shows the same state.
     */
    private TabGridAdapter tabAdapter;
    /**
     * Scroll-driven hidden or shown state of the toolbar; it is reset whenever a tab is shown or a
     * page starts, so a new page always begins with the toolbar visible.
     */
    private final ToolbarHide toolbarHide = new ToolbarHide();
    /**
     * Fed the down, move, up and cancel events from dispatchTouchEvent; it reports the indicator's
     * offset and whether a release passed the refresh threshold.
     */
    private final PullToRefresh pull = new PullToRefresh();
    /**
     * Remembers only the index of the last closed tab; closedTab keeps its title and URL, and both
     * are dropped together after five seconds or when a private tab is closed.
     */
    private final TabUndo tabUndo = new TabUndo();
    /** Title and URL of the tab TabUndo remembers; TabUndo keeps only its place. */
    private String[] closedTab;
    /**
     * Decoded from the store in onCreate and again on each resume; navigate adds each search term
     * and writes it back at once.
     */
    private RecentSearches.Store recents;

    /**
     * Together with uiScaleAtCreate, compared in onResume against the current theme and text
     * scale; a difference recreates the window.
     */
    private boolean themeDarkAtCreate;
    private float uiScaleAtCreate;
    /**
     * Set by onFullscreen; Back leaves fullscreen before anything else, and the picture-in-picture
     * decision is given it.
     */
    private boolean fullscreen;
    /**
     * Once true, nextGate does nothing more and onNewIntent hands intents straight to
     * handleIntent; before that, an intent waits in getIntent() until the last gate.
     */
    private boolean gatesDone;
    /** Time of the last touch or key, for app lock; 0 until the window first pauses. */
    private long lastInteractionMs;
    /** The person left the app (home, recents) or launches it anew; app lock then asks at once. */
    private boolean leftApp;
    /**
     * True while the credential screen is open; locked() does not start a second one meanwhile and
     * returns true, so callers hold back the intent.
     */
    private boolean unlocking;
    /**
     * Replaced on each "Read aloud"; the old one is shut down first, and onDestroy shuts down the
     * last.
     */
    private TextToSpeech tts;
    /**
     * Recreated for each spoken command and destroyed in onDestroy.
     */
    private SpeechRecognizer recognizer;
    // Touch tracking for pull to refresh, edge swipes and toolbar flings.
    private float downX, downY;
    private long downTime;
    /**
     * Where the gesture began decides what its release means: a toolbar fling switches tabs, a
     * page swipe runs a gesture setting.
     */
    private boolean downOnToolbar, downOnPage;
    /**
     * Set by decide() while Android's own permission request is open; onRequestPermissionsResult
     * takes it once and clears it before answering the page.
     */
    private BrowserEngine.PermissionAnswer pendingPermission;
    /** Per tab, the address and LogExportAndScripts form snapshot taken when the window paused; filled back after a renderer crash. */
    private final Map<BrowserTab, String[]> forms = new HashMap<>();
    /**
     * Runs only when the VPN consent screen answers RESULT_OK, and is cleared either way.
     */
    private Runnable pendingVpnAction;
    /** The proxy in force is a site's own rule rather than the active selection. */
    private boolean siteProxyApplied;
    /**
     * Kept per activity instance, so a recreated window can show the tip again.
     */
    private boolean tipShown;

    /**
     * Every resource and configuration lookup of the window goes through the context
     * Appearance.wrapBaseContext returns, since it becomes the base before onCreate runs.
     */
    @Override protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Appearance.wrapBaseContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both handlers go in before any other step of onCreate, so a failure in the steps that
        // follow reaches them.
        CrashReport.installHandler(this);
        DebugReport.installCrashHandler(this);
        AppLog.load(this);
        // onResume compares these two values with the current ones and recreates the window when
        // they differ.
        themeDarkAtCreate = Appearance.isDarkNow(this);
        uiScaleAtCreate = Stores.getUiTextScale(this);

        // Launch-critical: inflate, wire the toolbar, restore the session, create the first tab.
        setContentView(R.layout.activity_main);
        // bindViews must come first: wireToolbar and applyLayoutSettings use the fields it fills.
        bindViews();
        wireToolbar();
        applyLayoutSettings();
        // The stored engine choice is read once; if Gecko is chosen but its loader gives back
        // null, the WebView engine is used instead.
        BrowserEngine gecko = EngineChoice.isGecko(Stores.getStringSetting(this, EngineChoice.KEY, EngineChoice.WEBVIEW))
                ? GeckoEngineLoader.create(this, this) : null;
        engine = gecko != null ? gecko : new WebViewEngine(this, this);
        recents = RecentSearches.Store.decode(Stores.getRecentSearchesRaw(this));
        // The session is restored before the fallback below, and restoreSession shows its saved
        // current tab itself.
        restoreSession();
        // Only an empty session, or one that could not be read, gets the home page in a new tab.
        if (tabs.isEmpty()) newTab(getString(R.string.home_url), false);
        // A launch comes from outside the app; a recreate (theme change) does not.
        leftApp = getLastNonConfigurationInstance() == null;

        AdBlocker.loadAsync(this);
        // The strict flag is set from the stored firewall mode before the strict lists start
        // loading.
        StrictLists.setStrictEnabled(FirewallMode.isStrict(Stores.getFirewallMode(this)));
        StrictLists.loadAsync(this);
        // The Android proxy controller is set up only for the WebView engine.
        if (engine instanceof WebViewEngine) ProxyControllerAndroid.apply(this);
        SecurityCheck.onAppOpen(this);
        NetworkProfileWatcher.register(this);
        webContainer.post(this::deferredStartup);
        // Starts the gate chain; each gate calls nextGate again when it finishes.
        nextGate();
    }

    /** StartupPath.DEFERRED, after the first frame. */
    private void deferredStartup() {
        // The threads below get the application context, so none of them holds on to the activity.
        Context app = getApplicationContext();
        new Thread(() -> FirewallLog.load(app)).start();
        BlocklistRefreshScheduler.schedule(this);
        new Thread(() -> BlocklistRefreshWorker.refreshIfDue(app), "blocklist-refresh-start").start();
        // The update check runs with the application context from the deferred step, after the
        // window is drawn.
        AppUpdate.checkForUpdate(app, false, null);
        if (Stores.isWeeklySummaryEnabled(this)) WeeklySummaryScheduler.schedule(this);
        new Thread(() -> WeeklySummaryReceiver.checkAndNotify(app), "weekly-summary-start").start();
        BrowserIdentityAndroid.mobile(this);
        // A saved debug report is sent only with debug_auto_send on, and cleared only when the
        // send succeeds, so a failed send stays for a later launch.
        String pending = DebugReport.pendingReport(this);
        if (pending != null && Stores.getBoolSetting(this, "debug_auto_send", false)) {
            DebugReport.send(app, pending, (ok, message) -> { if (ok) DebugReport.clearPending(app); });
        }
    }

    /** The first-run gates, each shown once and in this order; each result calls back here. */
    private void nextGate() {
        // Each gate ends by calling back here, so the chain steps forward one gate per call; a
        // finishing window stops it.
        if (gatesDone || isFinishing()) return;
        // The legal gate comes first; onActivityResult finishes the window if it is not accepted,
        // so no later gate or intent runs.
        if (LegalDocs.needsAcceptance(Stores.getLegalAcceptedVersion(this))) {
            startActivityForResult(LegalActivity.intent(this, null), REQUEST_LEGAL);
        } else if (Onboarding.shouldShow(Stores.isOnboardingShown(this))) {
            startActivityForResult(new Intent(this, OnboardingActivity.class), REQUEST_ONBOARDING);
        } else if (!Stores.isSearchPickerShown(this)) {
            // The search engine picker is a dialog rather than an activity; its callback records
            // that it was shown and moves on.
            SearchEnginePicker.showPicker(this, () -> {
                Stores.setSearchPickerShown(this, true);
                nextGate();
            }, false);
        } else {
            // Set before the intent is handled, so onNewIntent handles later intents directly from
            // here on.
            gatesDone = true;
            // A link, shortcut or widget tap from outside is acted on only past the gates and the app lock.
            if (!locked()) handleIntent(getIntent());
            // The one stored flag stands for both "already asked" and "declined".
            boolean done = Stores.isDefaultBrowserPromptDone(this);
            if (!DefaultBrowser.isDefault(this) && DefaultBrowser.shouldPrompt(done, done)) {
                // The flag is stored before the dialog appears, so the prompt is recorded whether
                // the person answers yes, no or dismisses it.
                Stores.setDefaultBrowserPromptDone(this, true);
                new AlertDialog.Builder(this).setTitle(R.string.default_browser_title)
                        .setMessage(R.string.default_browser_message)
                        .setPositiveButton(R.string.default_browser_yes, (d, w) -> DefaultBrowser.requestDefault(this))
                        .setNegativeButton(R.string.default_browser_no, null).show();
            }
        }
    }

    private void bindViews() {
        mainColumn = findViewById(R.id.mainColumn);
        toolbarBar = findViewById(R.id.toolbarBar);
        webContainer = findViewById(R.id.webContainer);
        addressBar = findViewById(R.id.addressBar);
        buttonBack = findViewById(R.id.buttonBack);
        buttonSecurity = findViewById(R.id.buttonSecurity);
        buttonShield = findViewById(R.id.buttonShield);
        buttonTabs = findViewById(R.id.buttonTabs);
        buttonMenu = findViewById(R.id.buttonMenu);
        trackerBadge = findViewById(R.id.trackerBadge);
        progressBar = findViewById(R.id.progressBar);
        pullIndicator = findViewById(R.id.pullIndicator);
        suggestionPanel = findViewById(R.id.suggestionPanel);
        findBar = findViewById(R.id.findBar);
        findInput = findViewById(R.id.findInput);
        findCount = findViewById(R.id.findCount);
        tabOverview = findViewById(R.id.tabOverview);
        tabRows = findViewById(R.id.tabRows);
        undoBar = findViewById(R.id.undoBar);
        // keys and ids are parallel: keys[i] is the accessibility label for ids[i]. The loop runs
        // over ids, so a button added to one array needs its key at the same place in the other.
        String[] keys = {"back", "security_indicator", "address_bar", "shield", "tabs_button", "menu", "find_previous",
                "find_next", "find_close", "close_overview", "new_tab", "new_private_tab", "close_all_tabs", "undo_close_tab"};
        int[] ids = {R.id.buttonBack, R.id.buttonSecurity, R.id.addressBar, R.id.buttonShield, R.id.buttonTabs,
                R.id.buttonMenu, R.id.findPrevious, R.id.findNext, R.id.findClose, R.id.buttonCloseOverview,
                R.id.buttonNewTab, R.id.buttonNewPrivateTab, R.id.buttonCloseAllTabs, R.id.buttonUndoTab};
        for (int i = 0; i < ids.length; i++) findViewById(ids[i]).setContentDescription(AccessibilityLabels.label(keys[i]));
    }

    private void wireToolbar() {
        // Typed text is sent to navigate on the keyboard's Go or Done key, or on a hardware Enter.
        addressBar.setOnEditorActionListener((v, actionId, event) -> {
            // Only the Enter key's ACTION_DOWN counts, so the matching key-up does not navigate a
            // second time.
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                navigate(addressBar.getText().toString());
                return true;
            }
            return false;
        });
        addressBar.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // refreshChrome sets the address text only while the bar has no focus, so checking
            // focus here keeps those programmatic changes from opening the suggestion panel.
            @Override public void afterTextChanged(Editable s) { if (addressBar.hasFocus()) showSuggestions(s.toString()); }
        });
        // Losing focus hides suggestions; gaining it brings a scrolled-away toolbar back when
        // toolbarHide.show() reports a change.
        addressBar.setOnFocusChangeListener((v, has) -> {
            if (!has) suggestionPanel.setVisibility(View.GONE);
            else if (toolbarHide.show()) moveToolbar(false);
        });
        addressBar.setOnLongClickListener(v -> { showAddressActions(); return true; });
        buttonBack.setOnClickListener(v -> {
            haptic(v);
            // In BACK mode the button goes back in history; otherwise it goes to the home page,
            // unless the tab is already there.
            if (BackButtonState.mode(engine.canGoBack(tab())) == BackButtonState.Mode.BACK) engine.goBack(tab());
            else if (!getString(R.string.home_url).equals(tab().url)) open(tab(), getString(R.string.home_url));
        });
        buttonBack.setOnLongClickListener(v -> {
            // Returning false when BackButtonState allows no history long-press lets the ordinary
            // long click handling go on.
            if (!BackButtonState.longPressHistory(BackButtonState.mode(engine.canGoBack(tab())))) return false;
            startActivity(new Intent(this, HistoryActivity.class));
            return true;
        });
        buttonSecurity.setOnClickListener(v -> showSecurityDetails());
        trackerBadge.setOnClickListener(v -> showTrackerDetails());
        buttonShield.setOnClickListener(v -> startActivity(new Intent(this, DashboardActivity.class)));
        // The stored firewall state is read and the opposite is asked for, so each long-press
        // flips it.
        buttonShield.setOnLongClickListener(v -> { haptic(v); setFirewall(!Stores.isFirewallEnabled(this)); return true; });
        buttonTabs.setOnClickListener(v -> showOverview());
        buttonMenu.setOnClickListener(v -> showMenu());
        findInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Each change of the find text runs a new search; onFindResult then fills in the
            // count.
            @Override public void afterTextChanged(Editable s) { engine.find(tab(), s.toString()); }
        });
        findViewById(R.id.findPrevious).setOnClickListener(v -> engine.findNext(tab(), false));
        findViewById(R.id.findNext).setOnClickListener(v -> engine.findNext(tab(), true));
        findViewById(R.id.findClose).setOnClickListener(v -> closeFind());
        findViewById(R.id.buttonNewTab).setOnClickListener(v -> { hideOverview(); newTab(getString(R.string.home_url), false); });
        findViewById(R.id.buttonNewPrivateTab).setOnClickListener(v -> { hideOverview(); newPrivateTab(); });
        findViewById(R.id.buttonCloseAllTabs).setOnClickListener(v -> confirmCloseAll());
        findViewById(R.id.buttonCloseOverview).setOnClickListener(v -> hideOverview());
        findViewById(R.id.buttonUndoTab).setOnClickListener(v -> undoClose());
        // The adapter shares the tabs list; current is still -1 at this point in onCreate, and
        // switchTo passes the real index through update() once a tab is shown.
        tabAdapter = new TabGridAdapter(tabs, current, this);
        tabRows.setAdapter(tabAdapter);
    }

    /** Toolbar position, hidden buttons, and the look and accessibility settings. */
    private void applyLayoutSettings() {
        // The toolbar is removed and added again at the first or last place; removing first
        // matters because applyLayoutSettings runs again on every resume, and Android refuses to
        // add a view that still has a parent.
        boolean bottom = ToolbarPosition.isBottom(Stores.getToolbarPosition(this));
        mainColumn.removeView(toolbarBar);
        mainColumn.addView(toolbarBar, bottom ? mainColumn.getChildCount() : 0);
        // Commas are wrapped around the stored list so each key matches a whole entry: "back,tabs"
        // becomes ",back,tabs,", which contains ",back," and ",tabs," but would not match a key
        // that only begins an entry.
        String hidden = "," + Stores.getStringSetting(this, "toolbar_hidden", "") + ",";
        buttonBack.setVisibility(hidden.contains(",back,") ? View.GONE : View.VISIBLE);
        buttonShield.setVisibility(hidden.contains(",shield,") ? View.GONE : View.VISIBLE);
        buttonTabs.setVisibility(hidden.contains(",tabs,") ? View.GONE : View.VISIBLE);
        // The security button's visibility also depends on the page, so the hidden choice is kept
        // in its tag and refreshChrome reads it there.
        buttonSecurity.setTag(hidden.contains(",security,"));
        float density = getResources().getDisplayMetrics().density;
        // Icon size in pixels is 48 dp with large tap targets, or ToolbarAndFocus.ICON_DP
        // otherwise, times the screen density; at density 2.75, 48 dp gives 132 px.
        int icon = (int) ((Stores.getBoolSetting(this, "large_tap_targets", false) ? 48 : ToolbarAndFocus.ICON_DP) * density);
        for (View b : new View[] {buttonBack, buttonSecurity, buttonShield, buttonMenu}) {
            b.getLayoutParams().width = icon;
            b.getLayoutParams().height = icon;
        }
        boolean dark = Appearance.isDarkNow(this);
        progressBar.setProgressTintList(ColorStateList.valueOf(
                ThemeTokens.accent(Stores.getStringSetting(this, "accent_colour", "burnt_orange"), dark)));
        View root = findViewById(R.id.rootLayout);
        // High contrast takes precedence; the AMOLED background applies only when high contrast is
        // off.
        if (Stores.getBoolSetting(this, "high_contrast", false)) {
            root.setBackgroundColor(dark ? Color.BLACK : Color.WHITE);
            addressBar.setTextColor(dark ? Color.WHITE : Color.BLACK);
        } else if (Appearance.MODE_AMOLED.equals(Stores.getAppearanceMode(this))) {
            root.setBackgroundColor(ThemeTokens.AMOLED_BG);
        }
        // Compact density gives no toolbar padding, any other value 4 dp on each side.
        int pad = (int) (("compact".equals(Stores.getStringSetting(this, "density", "comfortable")) ? 0 : 4) * density);
        toolbarBar.setPadding(pad, pad, pad, pad);
        String font = Stores.getStringSetting(this, "ui_font", "system");
        // Only "serif" changes the typeface; "dyslexia" keeps the default face and widens letter
        // spacing by 0.08 em instead.
        Typeface face = "serif".equals(font) ? Typeface.SERIF : Typeface.DEFAULT;
        addressBar.setTypeface(face);
        buttonTabs.setTypeface(face);
        addressBar.setLetterSpacing("dyslexia".equals(font) ? 0.08f : 0f);
        // Greyscale draws the whole window through a saturation-0 filter.
        Paint grey = null;
        if (Stores.getBoolSetting(this, "greyscale", false)) {
            ColorMatrix m = new ColorMatrix();
            m.setSaturation(0);
            grey = new Paint();
            grey.setColorFilter(new ColorMatrixColorFilter(m));
        }
        // With a hardware layer the paint's colour filter is applied to the whole view tree under
        // root; LAYER_TYPE_NONE with a null paint takes it away again when the setting is off.
        root.setLayerType(grey == null ? View.LAYER_TYPE_NONE : View.LAYER_TYPE_HARDWARE, grey);
        // The "list" style gives one column; every other value gives the two-column grid.
        tabRows.setNumColumns("list".equals(Stores.getStringSetting(this, "tab_overview_style", "grid")) ? 1 : 2);
    }

    // ---- lifecycle ---------------------------------------------------------------------------

    @Override public Object onRetainNonConfigurationInstance() {
        // Any non-null value will do: after a recreate getLastNonConfigurationInstance returns it,
        // and onCreate reads that as "not a fresh launch", so leftApp stays false.
        return Boolean.TRUE;
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps the newest intent, so a later handleIntent(getIntent()) after unlocking
        // or after the gates acts on this one.
        setIntent(intent);
        if (gatesDone) handleIntent(intent);
    }

    /** open_url from the library screens, VIEW from other apps, shortcuts, the widget, PiP buttons. */
    private void handleIntent(Intent intent) {
        // open_url wins over any action and is removed from the intent, so handling the same
        // intent again after an unlock or recreate does not open it twice.
        if (intent == null) return;
        String openUrl = intent.getStringExtra("open_url");
        String action = intent.getAction() == null ? "" : intent.getAction();
        if (openUrl != null) {
            intent.removeExtra("open_url");
            hideOverview();
            open(tab(), openUrl);
            return;
        }
        switch (action) {
            case Intent.ACTION_VIEW:
                String scheme = intent.getData() == null ? null : intent.getData().getScheme();
                // Only http and https addresses open a tab; any other scheme is dropped, though
                // the action is still cleared below.
                if ("http".equals(scheme) || "https".equals(scheme)) newTab(intent.getDataString(), false);
                break;
            case ACTION_NEW_TAB:
                newTab(getString(R.string.home_url), false);
                break;
            case ACTION_NEW_PRIVATE_TAB:
                newPrivateTab();
                break;
            case ACTION_SECURITY:
                startActivity(new Intent(this, DashboardActivity.class));
                break;
            case ACTION_SEARCH:
                hideOverview();
                // After the window is up, so the keyboard has a view to type into.
                addressBar.post(() -> {
                    addressBar.requestFocus();
                    getSystemService(InputMethodManager.class).showSoftInput(addressBar, InputMethodManager.SHOW_IMPLICIT);
                });
                break;
            case ACTION_PIP:
                BrowserTab t = tab();
                String what = intent.getStringExtra("pip");
                // "toggle" plays or pauses, then rebuilds the picture-in-picture params from the
                // script's answer so the middle button shows pause while playing and play while
                // paused.
                if ("toggle".equals(what)) t.webView.evaluateJavascript(PictureInPicture.TOGGLE_SCRIPT,
                        r -> setPictureInPictureParams(pipParams(null, "playing".equals(unquote(r)))));
                else t.webView.evaluateJavascript(BangsAndAnswers.videoScript("seek", "rewind".equals(what) ? -10 : 10), null);
                break;
            default:
                // Actions not listed, such as the launcher's, leave the intent untouched.
                return;
        }
        // Handled once: a recreated window must not open the same tab again.
        intent.setAction(null);
    }

    /** App lock: asks for the device credential when DnsAndLock says so; true until it is given. */
    private boolean locked() {
        // The lock check gets the app_lock setting, the time of the last touch or key, the current
        // time, and whether the app is being returned to from inside rather than reopened.
        long now = System.currentTimeMillis();
        if (!unlocking && DnsAndLock.shouldLock(Stores.getBoolSetting(this, "app_lock", false), lastInteractionMs, now, !leftApp)) {
            KeyguardManager km = getSystemService(KeyguardManager.class);
            // KeyguardManager gives no intent when the device has no secure lock set, so the
            // window stays open and unlocking stays false.
            Intent cred = km == null ? null : km.createConfirmDeviceCredentialIntent(getString(R.string.app_name), null);
            if (cred != null) {
                unlocking = true;
                startActivityForResult(cred, REQUEST_UNLOCK);
            }
        }
        // Reset after each check, so the next check goes by idle time alone until the person
        // leaves the app again.
        leftApp = false;
        return unlocking;
    }

    @Override protected void onResume() {
        super.onResume();
        if (Appearance.themeChanged(this, themeDarkAtCreate, uiScaleAtCreate)) {
            // recreate() rebuilds the window with the new theme; returning here keeps the rest of
            // resume from running on the instance being replaced.
            recreate();
            return;
        }
        // The mandatory update screen opens on top and resume stops here, before the lock check
        // and the engine resume.
        if (AppUpdate.hasMandatoryUpdate(this)) {
            startActivity(new Intent(this, MandatoryUpdateActivity.class));
            return;
        }
        // The result is not used here: when a lock is due, the credential screen opens over the
        // window.
        locked();
        engine.onResume();
        engine.applySettings();
        // Re-read each resume so the suggestions follow the stored recent searches.
        recents = RecentSearches.Store.decode(Stores.getRecentSearchesRaw(this));
        applyLayoutSettings();
        // Idle tabs are archived before refreshChrome, so the tab count it shows is already up to
        // date.
        archiveIdleTabs();
        offerDownloadedUpdate();
        refreshChrome();
    }

    /** Tabs left alone for a week move to the closed-tab list, unless grouped or bookmarked. */
    private void archiveIdleTabs() {
        long now = System.currentTimeMillis();
        // Walking backwards means removing tab i does not shift any tab not yet visited.
        for (int i = tabs.size() - 1; i >= 0; i--) {
            BrowserTab t = tabs.get(i);
            String url = shownUrl(t);
            // The current tab is never archived; other tabs are kept unless ReadingListAndArchive
            // decides a week has passed and the tab is neither bookmarked nor in a group.
            if (i == current || !ReadingListAndArchive.shouldArchive(t.lastUsedMs, now, 7, Stores.isBookmarked(this, url), !t.groupName.isEmpty())) continue;
            tabs.remove(i);
            engine.closeTab(t);
            // Private tabs vanish without a trace; others are pushed onto the closed_tabs list
            // under their title, or their URL when the title is empty.
            if (!t.privateTab) Stores.setStringSetting(this, "closed_tabs",
                    StoredLists.pushClosed(Stores.getStringSetting(this, "closed_tabs", ""), t.title.isEmpty() ? url : t.title, url));
            // With tabs A, B, C and current 2, archiving B (i = 1) moves C to index 1, and current
            // drops to 1 so it still points at C.
            if (i < current) current--;
        }
        tabAdapter.update(tabs, current);
    }

    /** A downloaded update that is not mandatory: install now, or later for this version. */
    private void offerDownloadedUpdate() {
        if (!AppUpdate.hasDownloadedUpdate(this)) return;
        int code = AppUpdate.downloadedVersionCode(this);
        // The dismissed code is kept per version: "Later" silences this version only, and a
        // download with a different version code is offered again.
        if (code == Stores.getUpdateDismissedCode(this)) return;
        new AlertDialog.Builder(this).setTitle(R.string.update_ready_title)
                .setMessage(getString(R.string.update_ready_message, Stores.getUpdateLatestName(this)))
                .setPositiveButton(R.string.update_install, (d, w) -> {
                    // The install goes ahead only once installing from unknown sources is allowed;
                    // otherwise the system's settings screen is asked for and the person taps
                    // Install again afterwards.
                    if (AppUpdate.canInstallUnknownSources(this)) AppUpdate.installUpdate(this);
                    else AppUpdate.requestInstallPermission(this);
                })
                .setNegativeButton(R.string.update_later, (d, w) -> Stores.setUpdateDismissedCode(this, code))
                .show();
    }

    @Override protected void onPause() {
        super.onPause();
        BrowserTab t = tab();
        // The snapshot comes back asynchronously; its callback stores it with the tab's URL so
        // onPageStop fills it in only on the same page. Private tabs are never snapshotted.
        if (t != null && !t.privateTab) pageText(t, LogExportAndScripts.formSnapshotJs(), snap -> forms.put(t, new String[] {t.url, snap}));
        engine.onPause();
        // The session is saved on every pause, since the process may be ended while in the
        // background.
        saveSession();
        AppLog.saveIfNeeded(this);
        // The app-lock idle time starts from the moment the window pauses.
        lastInteractionMs = System.currentTimeMillis();
    }

    @Override protected void onDestroy() {
        // Clearing happens only when the activity is finishing, not when it is destroyed to be
        // recreated.
        if (isFinishing() && Stores.isClearOnExitEnabled(this)) {
            for (String item : ClearOnExit.cleared()) {
                if ("history".equals(item)) Stores.clearHistory(this);
                else if ("cookies".equals(item)) {
                    CookieManager.getInstance().removeAllCookies(null);
                    CookieManager.getInstance().flush();
                } else if ("cache".equals(item) && !tabs.isEmpty()) tabs.get(0).webView.clearCache(true);
            }
        }
        for (BrowserTab t : tabs) engine.closeTab(t);
        if (tts != null) tts.shutdown();
        if (recognizer != null) recognizer.destroy();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Back closes things in a set order: fullscreen, the tab overview, the find bar,
        // suggestions, then page history, and only then leaves the activity.
        if (fullscreen) engine.exitFullscreen(tab());
        else if (tabOverview.getVisibility() == View.VISIBLE) hideOverview();
        else if (findBar.getVisibility() == View.VISIBLE) closeFind();
        else if (suggestionPanel.getVisibility() == View.VISIBLE) suggestionPanel.setVisibility(View.GONE);
        else if (engine.canGoBack(tab())) engine.goBack(tab());
        else super.onBackPressed();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        lastInteractionMs = System.currentTimeMillis();
        // Ctrl shortcuts act on key-down and return true so the page never receives them; any
        // other key goes on to the normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.isCtrlPressed()) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_T: newTab(getString(R.string.home_url), false); return true;
                case KeyEvent.KEYCODE_W: closeTab(current); return true;
                case KeyEvent.KEYCODE_L: addressBar.requestFocus(); addressBar.selectAll(); return true;
                case KeyEvent.KEYCODE_R: engine.reload(tab()); return true;
                case KeyEvent.KEYCODE_D: bookmarkPage(); return true;
                default: break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches are seen here before any child view; every event is still passed to super at the
        // end, so the page gets the same gestures.
        lastInteractionMs = System.currentTimeMillis();
        float density = getResources().getDisplayMetrics().density;
        BrowserTab t = tab();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downTime = ev.getEventTime();
                downOnToolbar = inside(toolbarBar, ev);
                // A touch on the page counts only when the tab overview is not covering it.
                downOnPage = inside(webContainer, ev) && tabOverview.getVisibility() != View.VISIBLE;
                // Pull to refresh is armed only when the page is scrolled to the very top and its
                // URL can be refreshed.
                pull.onDown(downX, downY, downOnPage && t != null && t.webView.getScrollY() == 0
                        && PullToRefresh.isRefreshableUrl(t.url));
                break;
            case MotionEvent.ACTION_MOVE:
                // The offset is limited to MAX_OFFSET_DP in pixels; the touch slop keeps small
                // movements and multi-finger moves from starting a pull.
                float offset = pull.onMove(ev.getX(), ev.getY(), ev.getPointerCount(),
                        ViewConfiguration.get(this).getScaledTouchSlop(), 0, PullToRefresh.MAX_OFFSET_DP * density);
                pullIndicator.setVisibility(offset > 0 ? View.VISIBLE : View.GONE);
                pullIndicator.setTranslationY(offset);
                // The indicator never fades below 30% opacity, so a short pull is still visible.
                pullIndicator.setAlpha(Math.max(0.3f, pull.progress(PullToRefresh.THRESHOLD_DP * density)));
                break;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX, dy = ev.getY() - downY;
                // Velocity in pixels per second: 300 px over 150 ms gives 300 × 1000 / 150 = 2000
                // px/s. Math.max(1, ...) avoids dividing by zero when down and up share a
                // timestamp.
                float vx = dx * 1000f / Math.max(1, ev.getEventTime() - downTime);
                float minPx = SwipeGestures.MIN_FLING_DP * density, minVel = SwipeGestures.MIN_VELOCITY_DP_S * density;
                // A release past the threshold reloads; any other release hides the indicator.
                if (pull.onUp(PullToRefresh.THRESHOLD_DP * density) && t != null) engine.reload(t);
                else pullIndicator.setVisibility(View.GONE);
                // A fling on the toolbar moves one tab left or right, never past either end; it is
                // ignored while the address bar has focus, where the fingers are editing text.
                if (downOnToolbar && !addressBar.hasFocus()) {
                    int fling = SwipeGestures.toolbarFling(dx, dy, vx, minPx, minVel);
                    if (fling == SwipeGestures.NEXT_TAB && current < tabs.size() - 1) switchTo(current + 1);
                    else if (fling == SwipeGestures.PREV_TAB && current > 0) switchTo(current - 1);
                } else if (downOnPage && t != null) {
                    // An edge swipe on the page runs the gesture setting, back by default from the
                    // left and forward from the right.
                    int swipe = SwipeGestures.edgeSwipe(downX, webContainer.getWidth(), dx, dy, vx, minPx, minVel,
                            SwipeGestures.EDGE_ZONE_DP * density, false, false);
                    if (swipe == SwipeGestures.GO_BACK) runGesture(Stores.getStringSetting(this, "gesture_left", "back"));
                    else if (swipe == SwipeGestures.GO_FORWARD) runGesture(Stores.getStringSetting(this, "gesture_right", "forward"));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                pull.onCancel();
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private static boolean inside(View v, MotionEvent ev) {
        // A view that is not visible never counts as touched; otherwise the event's position is
        // compared with the view's bounds in window coordinates.
        if (v == null || v.getVisibility() != View.VISIBLE) return false;
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return ev.getX() >= at[0] && ev.getX() < at[0] + v.getWidth() && ev.getY() >= at[1] && ev.getY() < at[1] + v.getHeight();
    }

    /** One of ToolbarAndFocus.GESTURE_ACTIONS (and the voice commands that share them). */
    private void runGesture(String action) {
        BrowserTab t = tab();
        // Unknown action names do nothing; back and forward act only when the tab can move that
        // way.
        switch (action) {
            case "back": if (engine.canGoBack(t)) engine.goBack(t); break;
            case "forward": if (engine.canGoForward(t)) engine.goForward(t); break;
            case "new_tab": newTab(getString(R.string.home_url), false); break;
            case "close_tab": closeTab(current); break;
            case "reload": engine.reload(t); break;
            case "bookmarks": startActivity(new Intent(this, BookmarksActivity.class)); break;
            default: break;
        }
    }

    // ---- picture-in-picture -------------------------------------------------------------------

    private static final String ACTION_PIP = "com.velnovio.browser.PIP";

    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving through home or recents makes the next lock check ask at once.
        leftApp = true;
        BrowserTab t = tab();
        if (t == null || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return;
        // The page is probed first; picture-in-picture starts only once the probe reports a
        // playing video and the setting allows it.
        t.webView.evaluateJavascript(PictureInPicture.PROBE_SCRIPT, raw -> {
            PictureInPicture.VideoState state = PictureInPicture.parseProbeResult(unquote(raw));
            if (!PictureInPicture.shouldEnter(Stores.isPictureInPictureEnabled(this), fullscreen,
                    state.playing, state.playing, t.url)) return;
            t.webView.evaluateJavascript(PictureInPicture.ENTER_SCRIPT,
                    r -> AppLog.add("pip", PictureInPicture.describeEnterResult(unquote(r))));
            try {
                // The system can refuse picture-in-picture at this point; the refusal is logged
                // instead of crashing the window.
                enterPictureInPictureMode(pipParams(state, state.playing));
            } catch (IllegalStateException e) {
                AppLog.add("pip", "refused: " + e.getMessage());
            }
        });
    }

    /** Aspect ratio and source rectangle from the video (when known), and rewind, play or pause, forward. */
    private PictureInPictureParams pipParams(PictureInPicture.VideoState state, boolean playing) {
        PictureInPictureParams.Builder params = new PictureInPictureParams.Builder();
        if (state != null) {
            // The video's width and height become the window's aspect ratio.
            int[] ratio = PictureInPicture.aspectRatio(state.width, state.height);
            params.setAspectRatio(new Rational(ratio[0], ratio[1]));
            int[] xy = new int[2];
            tab().webView.getLocationInWindow(xy);
            int[] hint = PictureInPicture.sourceRectHint(state, getResources().getDisplayMetrics().density, xy[0], xy[1]);
            // The hint, the video's rectangle on screen, is left out when PictureInPicture cannot
            // work one out.
            if (hint != null) params.setSourceRectHint(new Rect(hint[0], hint[1], hint[2], hint[3]));
        }
        List<RemoteAction> actions = new ArrayList<>();
        // what, icons and labels are parallel: index 0 rewinds, 1 plays or pauses, 2 goes forward.
        String[] what = {"rewind", "toggle", "forward"};
        int[] icons = {R.drawable.ic_pip_rewind,
                PictureInPicture.actionShowsPause(playing) ? R.drawable.ic_pip_pause : R.drawable.ic_pip_play,
                R.drawable.ic_pip_forward};
        String[] labels = {getString(R.string.pip_rewind),
                getString(PictureInPicture.actionShowsPause(playing) ? R.string.pip_pause : R.string.pip_play), getString(R.string.pip_forward)};
        for (int i = 0; i < what.length; i++) {
            // SINGLE_TOP delivers a button tap to this instance through onNewIntent, which hands
            // it to handleIntent's ACTION_PIP case once the gates are done.
            Intent intent = new Intent(this, MainActivity.class).setAction(ACTION_PIP).putExtra("pip", what[i])
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            actions.add(new RemoteAction(Icon.createWithResource(this, icons[i]), labels[i], labels[i],
                    PendingIntent.getActivity(this, i, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)));
        }
        return params.setActions(actions).build();
    }

    @Override public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPip, newConfig);
        // The toolbar is hidden inside the small window and brought back on leaving it, when the
        // exit script also runs.
        toolbarBar.setVisibility(inPip ? View.GONE : View.VISIBLE);
        if (!inPip && tab() != null) tab().webView.evaluateJavascript(PictureInPicture.EXIT_SCRIPT, null);
    }

    @Override protected void onStop() {
        super.onStop();
        // The PiP window was dismissed: the video stops with it.
        if (isInPictureInPictureMode() && tab() != null) tab().webView.evaluateJavascript(PictureInPicture.PAUSE_SCRIPT, null);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQUEST_LEGAL) {
            // Without acceptance the browser does not open.
            if (res == RESULT_OK) nextGate(); else finish();
        } else if (req == REQUEST_ONBOARDING) {
            // Onboarding continues the chain whatever its result.
            nextGate();
        } else if (req == REQUEST_VPN) {
            if (res == RESULT_OK && pendingVpnAction != null) pendingVpnAction.run();
            pendingVpnAction = null;
        } else if (req == REQUEST_UNLOCK) {
            unlocking = false;
            // A failed or cancelled unlock closes the window; a successful one handles the intent
            // that was held back.
            if (res != RESULT_OK) finish();
            else if (gatesDone) handleIntent(getIntent());
        } else if (req == WebViewEngine.REQUEST_FILE && engine instanceof WebViewEngine) {
            ((WebViewEngine) engine).onFileChosen(res, data);
        }
    }

    @Override public void onRequestPermissionsResult(int req, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(req, permissions, results);
        // A granted microphone permission starts listening at once; a denial does nothing more.
        if (req == REQUEST_VOICE && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) listen();
        if (req != REQUEST_SITE_PERMISSION || pendingPermission == null) return;
        // ok starts true only when there is at least one result, and stays true only if every
        // result is granted: camera granted and microphone denied gives false.
        boolean ok = results.length > 0;
        for (int r : results) ok &= r == PackageManager.PERMISSION_GRANTED;
        if (!ok) Toast.makeText(this, R.string.site_permission_phone_denied, Toast.LENGTH_LONG).show();
        BrowserEngine.PermissionAnswer answer = pendingPermission;
        // Cleared before answering, so the callback can set up a new request without it being
        // lost.
        pendingPermission = null;
        // The answer is a one-element array; decide's callback reads granted[0] and applies it to
        // every site permission it allowed.
        answer.answer(new boolean[] {ok});
    }

    // ---- tabs ----------------------------------------------------------------------------------

    private BrowserTab tab() {
        // Null when there is no tab or current is out of range, which callers such as onPause and
        // onUserLeaveHint check for.
        return current >= 0 && current < tabs.size() ? tabs.get(current) : null;
    }

    /** The tab's address as the person knows it: on an error page, the one that failed. */
    private static String shownUrl(BrowserTab t) {
        // Closed, archived and saved tabs store this address, so reopening an error page retries
        // the page that failed rather than the error page.
        return t.showingError ? t.errorUrl : t.url;
    }

    private BrowserTab createTab(boolean privateTab) {
        BrowserTab t = new BrowserTab(new WebView(this));
        // Guest mode makes every new tab private.
        t.privateTab = privateTab || Stores.getBoolSetting(this, "guest_mode", false);
        t.desktopMode = Stores.isDesktopSiteDefault(this);
        t.webView.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
            // Only the current tab's scrolling moves the toolbar, and only while hide-on-scroll is
            // on.
            if (!Stores.isHideToolbarOnScrollEnabled(this) || t != tab()) return;
            boolean wasHidden = toolbarHide.isHidden();
            toolbarHide.onScroll(y - oldY, addressBar.hasFocus(), findBar.getVisibility() == View.VISIBLE);
            // The toolbar is moved only when the hidden state actually flips, not on every scroll
            // step.
            if (wasHidden != toolbarHide.isHidden()) moveToolbar(toolbarHide.isHidden());
        });
        return t;
    }

    private void moveToolbar(boolean hide) {
        boolean bottom = ToolbarPosition.isBottom(Stores.getToolbarPosition(this));
        // Hiding slides the toolbar off its own edge by its height: down when it is at the bottom,
        // up when at the top; 0 brings it back.
        float y = hide ? (bottom ? toolbarBar.getHeight() : -toolbarBar.getHeight()) : 0;
        // Reduce motion jumps straight to the position; otherwise it animates over 150 ms.
        if (Stores.getBoolSetting(this, "reduce_motion", false)) toolbarBar.setTranslationY(y);
        else toolbarBar.animate().translationY(y).setDuration(150).start();
    }

    /** Opens a tab after the current one, shows it and loads the URL. */
    private void newTab(String url, boolean privateTab) {
        BrowserTab t = createTab(privateTab);
        // Inserted just after the current tab; with no tab (current -1) it goes in at index 0.
        tabs.add(current + 1, t);
        switchTo(current + 1);
        open(t, url);
    }

    private void newPrivateTab() {
        newTab(getString(R.string.home_url), true);
        Toast.makeText(this, R.string.private_tab_opened, Toast.LENGTH_SHORT).show();
    }

    private void switchTo(int index) {
        BrowserTab old = tab();
        // The old tab's thumbnail is captured and the tab hidden only when another tab is chosen;
        // re-showing the same index skips both.
        if (old != null && index != current) {
            engine.captureThumbnail(old, bmp -> { if (bmp != null) old.thumbnail = bmp; });
            engine.hideTab(old);
        }
        current = index;
        BrowserTab t = tab();
        t.lastUsedMs = System.currentTimeMillis();
        engine.showTab(t, webContainer);
        // A restored tab loads only when it is first shown.
        if (t.webView.getUrl() == null && !t.url.isEmpty()) open(t, t.url);
        toolbarHide.reset();
        toolbarBar.setTranslationY(0);
        // The window blocks screenshots and the recents preview only for a private tab while app
        // lock is on; any other tab clears the flag.
        if (Stores.getBoolSetting(this, "app_lock", false) && t.privateTab) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        tabAdapter.update(tabs, current);
        refreshChrome();
    }

    private void closeTab(int index) {
        if (index < 0 || index >= tabs.size()) return;
        BrowserTab t = tabs.remove(index);
        engine.closeTab(t);
        // A private tab is not remembered: closedTab keeps its previous value and the closed_tabs
        // list is not touched.
        if (!t.privateTab) {
            String url = shownUrl(t);
            closedTab = new String[] {t.title, url};
            Stores.setStringSetting(this, "closed_tabs",
                    StoredLists.pushClosed(Stores.getStringSetting(this, "closed_tabs", ""), t.title.isEmpty() ? url : t.title, url));
        }
        if (tabs.isEmpty()) {
            current = -1;
            // Closing the last tab opens the home page in a new one, so the window always has a
            // tab.
            newTab(getString(R.string.home_url), false);
        } else {
            // current moves back one when the closed tab was before it, or when it now runs past
            // the end: tabs A, B, C with current 2, closing C gives current 1 (B); closing A gives
            // current 1 (still C).
            if (index < current || current >= tabs.size()) current--;
            switchTo(Math.max(0, current));
        }
        // The place is recorded after the list has shrunk, so undoIndex can check it against the
        // size then.
        tabUndo.record(index, tabs.size());
        // A private tab is never kept for reopening.
        if (t.privateTab) tabUndo.invalidate();
        undoBar.setVisibility(tabUndo.hasUndo() ? View.VISIBLE : View.GONE);
        // Each close restarts the five-second timer, so the bar stays up five seconds after the
        // most recent close.
        undoBar.removeCallbacks(hideUndo);
        undoBar.postDelayed(hideUndo, 5000);
        saveSession();
    }

    private final Runnable hideUndo = () -> {
        undoBar.setVisibility(View.GONE);
        // Once the bar is gone, undo is no longer possible.
        tabUndo.invalidate();
    };

    private void undoClose() {
        // A negative index means nothing can be undone, for instance after a private tab or the
        // timeout.
        int at = tabUndo.undoIndex(tabs.size());
        undoBar.setVisibility(View.GONE);
        if (at < 0 || closedTab == null) return;
        // The reopened tab leaves Recently closed.
        String[] closedRows = Stores.getStringSetting(this, "closed_tabs", "").split("\n", 2);
        // The first row of closed_tabs is removed only when it ends with a tab character and this
        // URL, so another entry is never taken out by mistake.
        if (closedRows[0].endsWith("\t" + closedTab[1])) Stores.setStringSetting(this, "closed_tabs", closedRows.length > 1 ? closedRows[1] : "");
        BrowserTab t = createTab(false);
        t.title = closedTab[0];
        t.url = closedTab[1];
        closedTab = null;
        // The reopened tab is not loaded here; switchTo loads it because its WebView has no URL
        // yet.
        tabs.add(at, t);
        // Inserting at or before the current tab pushes it one place right, so current follows it.
        if (at <= current) current++;
        switchTo(at);
    }

    private void confirmCloseAll() {
        new AlertDialog.Builder(this).setTitle(R.string.close_all_tabs_title)
                .setMessage(R.string.close_all_tabs_message)
                .setPositiveButton(R.string.close_all_tabs_confirm, (d, w) -> {
                    // All tabs are closed and the list emptied before the fresh home tab is made,
                    // and undo is dropped since there is nothing left to put back.
                    for (BrowserTab t : tabs) engine.closeTab(t);
                    tabs.clear();
                    current = -1;
                    tabUndo.invalidate();
                    undoBar.setVisibility(View.GONE);
                    hideOverview();
                    newTab(getString(R.string.home_url), false);
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    private void showOverview() {
        BrowserTab t = tab();
        // The thumbnail arrives asynchronously; the grid shows the older one until then.
        if (t != null) engine.captureThumbnail(t, bmp -> { if (bmp != null) t.thumbnail = bmp; });
        tabAdapter.update(tabs, current);
        tabOverview.setVisibility(View.VISIBLE);
    }

    private void hideOverview() {
        tabOverview.setVisibility(View.GONE);
    }

    @Override public void onSelect(int index) {
        haptic(tabRows);
        hideOverview();
        switchTo(index);
    }

    @Override public void onClose(int index) {
        closeTab(index);
        // closeTab has already updated the grid through switchTo; this second update keeps it in
        // step in either case.
        tabAdapter.update(tabs, current);
    }

    private void saveSession() {
        try {
            JSONArray list = new JSONArray();
            // Index of the current tab within the saved list, which leaves out private tabs: with
            // A, a private tab, B, and B current, B is saved at 1 and current is stored as 1. If
            // the current tab is private, 0 is stored.
            int currentSaved = 0;
            for (int i = 0; i < tabs.size(); i++) {
                BrowserTab t = tabs.get(i);
                if (!PrivateTab.shouldPersistInSession(t.privateTab)) continue;
                if (i == current) currentSaved = list.length();
                // u, t, d, l, g and c are the keys restoreSession reads back; the saved address is
                // the one shownUrl gives.
                list.put(new JSONObject().put("u", shownUrl(t)).put("t", t.title).put("d", t.desktopMode)
                        .put("l", t.lastUsedMs).put("g", t.groupName).put("c", t.groupColour));
            }
            Stores.setSessionJson(this, new JSONObject().put("current", currentSaved).put("tabs", list).toString());
        } catch (Exception ignored) {
            // org.json only throws for non-finite numbers, which are never put here.
        }
    }

    private void restoreSession() {
        try {
            JSONObject session = new JSONObject(Stores.getSessionJson(this));
            JSONArray list = session.getJSONArray("tabs");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                // Restored tabs are never private, since private tabs are not saved.
                BrowserTab t = createTab(false);
                t.url = o.optString("u");
                t.title = o.optString("t");
                t.desktopMode = o.optBoolean("d");
                // A tab saved without a time keeps the one createTab gave it.
                t.lastUsedMs = o.optLong("l", t.lastUsedMs);
                t.groupName = o.optString("g");
                t.groupColour = o.optString("c");
                tabs.add(t);
            }
            // The saved index is clamped to the last tab; switchTo loads only that tab, and the
            // rest load when first shown.
            if (!tabs.isEmpty()) switchTo(Math.min(session.optInt("current"), tabs.size() - 1));
        } catch (Exception ignored) {
            // No session yet, or an unreadable one: the window starts with a fresh tab.
        }
    }

    // ---- address bar and loading ----------------------------------------------------------------

    /** Typed text: a bang, an address, or a search with the chosen engine; the term is kept. */
    private void navigate(String text) {
        String q = text.trim();
        if (q.isEmpty()) return;
        suggestionPanel.setVisibility(View.GONE);
        addressBar.clearFocus();
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        if (imm != null) imm.hideSoftInputFromWindow(addressBar.getWindowToken(), 0);
        // A bang in the search shortcuts comes first, then a recognisable address, and only then a
        // search.
        String url = BangsAndAnswers.bangUrl(q, Stores.getStringSetting(this, "search_shortcuts", ""));
        if (url == null) url = toUrl(q);
        if (url == null) {
            // The engine template's %s is replaced by the URL-encoded query, and only searches are
            // added to the recent searches.
            url = SearchEnginePicker.currentTemplate(this).replace("%s", encode(q));
            recents.add(q);
            Stores.setRecentSearchesRaw(this, recents.encode());
        }
        open(tab(), url);
    }

    /** The address typed text stands for, or null when it is a search. */
    static String toUrl(String q) {
        // Text with a space is always a search.
        if (q.contains(" ")) return null;
        String lower = q.toLowerCase(Locale.US);
        if (lower.matches("^[a-z][a-z0-9+.-]*://.*") || lower.startsWith("about:") || lower.startsWith("data:")) return q;
        if (lower.matches("^(localhost|[a-z0-9-]+(\\.[a-z0-9-]+)*\\.[a-z]{2,}|\\d{1,3}(\\.\\d{1,3}){3})(:\\d+)?([/?#].*)?$")) {
            return (lower.startsWith("localhost") || Character.isDigit(lower.charAt(0)) ? "http://" : "https://") + q;
        }
        return null;
    }

    private static String encode(String s) {
        // Spaces become "+" and other reserved characters %XX, so "a b&c" becomes "a+b%26c".
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /**
     * Every load goes through here: the home page is built, links are cleaned, focus mode and
     * proxy routing apply, and a look-alike name, or a plain-http address when HTTPS-only is on, asks first.
     */
    void open(BrowserTab t, String url) {
        if (t == null || url == null || url.isEmpty()) return;
        // The home page is built locally, before link cleaning, focus mode or any proxy rule
        // applies.
        if (url.equals(getString(R.string.home_url))) {
            showHome(t);
            return;
        }
        String target = Stores.isStripTrackingEnabled(this) ? UrlPrivacy.stripTrackingParams(url) : url;
        String host = UrlPrivacy.hostOf(target);
        // focus_until is stored as text; an unset or unreadable value becomes 0.
        long focusUntil = parseLong(Stores.getStringSetting(this, "focus_until", "0"));
        long now = System.currentTimeMillis();
        // A blocked focus site stops here with a toast showing how long is left.
        if (host != null && ToolbarAndFocus.focusBlocked(Stores.getStringSetting(this, "focus_sites", ""), focusUntil, now, host)) {
            Toast.makeText(this, "Focus mode: " + host + " is blocked for " + ToolbarAndFocus.focusCountdown(focusUntil, now),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Proxy routing is worked out before the look-alike and HTTPS-only questions.
        routeProxy(target);
        String like = Stores.getBoolSetting(this, "lookalike_warn", true) ? lookalikeOf(host) : null;
        if (like != null) {
            // Asked before the page opens: a punycode name, or one that reads like a bookmarked or visited site.
            new AlertDialog.Builder(this).setTitle("Look-alike address")
                    .setMessage(like.equals(host) ? host + " uses letters that can imitate another alphabet."
                            : host + " looks like " + like + ", a site you know. It may be an imitation.")
                    .setPositiveButton(R.string.https_only_continue, (d, w) -> loadChecked(t, target, host))
                    .setNegativeButton(R.string.https_only_go_back, null).show();
            return;
        }
        loadChecked(t, target, host);
    }

    /**
     * The proxy for an address about to load, also for links tapped in a page: auto_tor_onion switches
     * the proxy itself to Tor; a per-site rule holds only while its site loads, and leaves the active
     * selection as it is (ProxyActivity's per-site rule).
     */
    void routeProxy(String url) {
        boolean onion = Stores.getBoolSetting(this, "auto_tor_onion", false) && BangsAndAnswers.isOnion(url);
        // Tor is switched on only when the selection is not already Tor; the stored selection is
        // then Tor from here on.
        boolean toTor = onion && !ProxyProfiles.SELECTION_TOR.equals(Stores.getProxySelection(this));
        if (toTor) Stores.setProxySelection(this, ProxyProfiles.SELECTION_TOR);
        String siteProxy = onion ? null
                : BangsAndAnswers.proxyForSite(Stores.getStringSetting(this, "proxy_site_rules", ""), UrlPrivacy.hostOf(url));
        // The proxy is reapplied when switching to Tor, when a site rule applies, or when the
        // previous load had a site rule, so leaving a ruled site puts the active selection back in
        // force.
        if (toTor || siteProxy != null || siteProxyApplied) {
            String active = Stores.getProxySelection(this);
            if (siteProxy != null) Stores.setProxySelection(this, siteProxy);
            ProxyControllerAndroid.apply(this);
            // The stored selection is put back at once, so a site's rule only affects what
            // ProxyControllerAndroid.apply read. For example, with "direct" active and a rule for
            // one host, loading that host applies its proxy and the stored selection stays
            // "direct"; the next load elsewhere reapplies "direct".
            Stores.setProxySelection(this, active);
        }
        siteProxyApplied = siteProxy != null;
    }

    /** The known host this one imitates (itself for a punycode name), or null. */
    private String lookalikeOf(String host) {
        // Any punycode label in the name, first or later, counts.
        if (host.startsWith("xn--") || host.contains(".xn--")) return host;
        List<String> known = new ArrayList<>();
        for (Stores.Bookmark b : Stores.getBookmarks(this)) known.add(UrlPrivacy.hostOf(b.url));
        for (Stores.HistoryEntry h : Stores.getHistory(this)) known.add(UrlPrivacy.hostOf(h.url));
        // The first bookmarked or visited host that differs but folds to the same text is
        // returned; bookmarks are checked before history.
        for (String k : known) if (!k.equals(host) && foldLookalikes(k).equals(foldLookalikes(host))) return k;
        return null;
    }

    /** Digits and letter pairs that pass for letters: paypa1.com and www.paypal.com fold alike. */
    private static String foldLookalikes(String host) {
        return host.replaceFirst("^www\\.", "").replace("rn", "m").replace("vv", "w").replace('0', 'o').replace('1', 'l');
    }

    /** The HTTPS-only question for a plain-http address that is not upgraded, then the load. */
    private void loadChecked(BrowserTab t, String target, String host) {
        // A plain-http address that the HTTPS upgrade would rewrite is not asked about, since it
        // will not load over plain http.
        boolean upgrades = Stores.isHttpsUpgradeEnabled(this) && UrlPrivacy.httpsUpgrade(target) != null;
        if (Stores.isHttpsOnlyEnabled(this) && HttpsOnly.isInsecureHttp(target) && !upgrades) {
            askInsecure(host, () -> engine.load(t, target));
            return;
        }
        engine.load(t, target);
    }

    /** HTTPS-only's warning before a plain-http page: the page loads only if the person continues. */
    void askInsecure(String host, Runnable load) {
        // Only "continue" runs the load; going back leaves the current page as it is.
        new AlertDialog.Builder(this).setTitle(R.string.https_only_title)
                .setMessage(getString(R.string.https_only_message, host))
                .setPositiveButton(R.string.https_only_continue, (d, w) -> load.run())
                .setNegativeButton(R.string.https_only_go_back, null).show();
    }

    private static long parseLong(String s) {
        // Empty or unreadable text gives 0.
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; }
    }

    /** home.html with the shortcut grid, What's new and the cards the settings ask for. */
    private void showHome(BrowserTab t) {
        String style = Stores.getStringSetting(this, "home_style", "standard");
        String shortcuts = "", whatsNew = "";
        StringBuilder cards = new StringBuilder();
        // The minimal style skips shortcuts, What's new and every card.
        if (!"minimal".equals(style)) {
            List<HomeShortcuts.Site> marks = new ArrayList<>();
            for (Stores.Bookmark b : Stores.getBookmarks(this)) marks.add(new HomeShortcuts.Site(b.title, b.url));
            List<HomeShortcuts.Site> visits = new ArrayList<>();
            // A private tab's home page uses bookmarks only, never history.
            if (!t.privateTab) for (Stores.HistoryEntry h : Stores.getHistory(this)) visits.add(new HomeShortcuts.Site(h.title, h.url));
            // Custom names and colours from Settings.
            String custom = Stores.getStringSetting(this, "shortcut_custom", "");
            Map<String, String> accents = new HashMap<>();
            List<HomeShortcuts.Shortcut> named = new ArrayList<>();
            for (HomeShortcuts.Shortcut s : HomeShortcuts.select(marks, visits,
                    HomeShortcuts.decodeHidden(Stores.getHomeHiddenShortcutsRaw(this)))) {
                // The custom entry for a shortcut's URL holds a name at index 1 and an accent
                // colour at index 2; an empty field keeps the default.
                String[] c = StoredLists.shortcutCustom(custom, s.url);
                if (c != null && c.length > 2 && !c[2].isEmpty()) accents.put(s.url, c[2]);
                named.add(c != null && c.length > 1 && !c[1].isEmpty() ? new HomeShortcuts.Shortcut(c[1], s.url, s.bookmarked) : s);
            }
            shortcuts = HomeShortcuts.toHtml(named, accents);
            String md = readAsset(this, "changelog.md");
            if (!md.isEmpty()) {
                List<Changelog.Version> all = Changelog.parse(md);
                // What's new is built only when the changelog asset could be read.
                whatsNew = Changelog.toHtml(Changelog.currentFor(BuildConfig.VERSION_CODE, all), all);
            }
            long now = System.currentTimeMillis();
            if (Stores.getBoolSetting(this, "widget_clock", false)) {
                // The clock card shows the time the page was built, in the device locale, such as
                // the weekday name and "14:05".
                cards.append("<div class=\"card\">").append(new java.text.SimpleDateFormat("EEEE HH:mm", Locale.getDefault())
                        .format(new java.util.Date(now))).append("</div>");
            }
            for (String line : Stores.getStringSetting(this, "countdown_cards", "").split("\n")) {
                String[] p = line.split("\t");
                // Only lines with exactly two tab-separated fields, a label and a time in
                // milliseconds, become cards; the text is HTML-escaped.
                if (p.length == 2) cards.append("<div class=\"card\">")
                        .append(Changelog.escapeHtml(ToolbarAndFocus.countdownText(p[0], parseLong(p[1]), now))).append("</div>");
            }
            if (!Stores.getBoolSetting(this, "hide_home_security_card", false)) {
                cards.append("<div class=\"card\">").append(getString(Stores.isFirewallEnabled(this)
                        ? R.string.firewall_status_on : R.string.firewall_status_off)).append("</div>");
            }
            // At most one tip a session: the first home page shows it.
            if (!Stores.getBoolSetting(this, "tips_off", false) && !tipShown) {
                tipShown = true;
                cards.append("<div class=\"card\">Tip: long-press the shield to turn the firewall on or off.</div>");
            }
        }
        String background = "gradient".equals(Stores.getStringSetting(this, "home_background", "plain"))
                ? String.format(" style=\"background:linear-gradient(#%06X,#%06X);color:#fff\"",
                        ThemeTokens.ORANGE_GRADIENT_START & 0xFFFFFF, ThemeTokens.ORANGE_GRADIENT_END & 0xFFFFFF) : "";
        // Each placeholder comment in home.html is replaced once with its part; cards and
        // shortcuts go in as HTML.
        String html = readAsset(this, "home.html")
                .replace("<!--style-->", style)
                .replace("<!--background-->", background)
                .replace("<!--cards-->", cards)
                .replace("<!--shortcuts-->", shortcuts)
                .replace("<!--whatsnew-->", whatsNew);
        // The page is loaded under the home URL, so the address bar and history see that address
        // rather than the HTML.
        engine.loadHtml(t, html, getString(R.string.home_url));
    }

    /** An asset's text, or "" when it cannot be read; the legal screen reads its documents here too. */
    static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            // Any failure gives an empty string, which callers such as showHome treat as "nothing
            // to show".
            return "";
        }
    }

    /** Taps on the error page's buttons and on the home page's remove links. */
    void onInternalLink(BrowserTab t, String url) {
        String removed = HomeShortcuts.parseRemoveUrl(url);
        // A remove link adds the URL to the hidden set and redraws the home page in the same tab.
        if (removed != null) {
            Set<String> hidden = HomeShortcuts.decodeHidden(Stores.getHomeHiddenShortcutsRaw(this));
            hidden.add(removed);
            Stores.setHomeHiddenShortcutsRaw(this, HomeShortcuts.encodeHidden(hidden));
            showHome(t);
            return;
        }
        String action = ErrorPages.actionOf(url);
        if (ErrorPages.ACTION_RETRY.equals(action)) {
            // Retry goes through open, so cleaning, focus mode, proxy routing and the HTTPS-only
            // question all apply again.
            open(t, t.errorUrl);
        } else if (ErrorPages.ACTION_LOG.equals(action)) {
            startActivity(new Intent(this, FirewallActivity.class).putExtra("mode", "log"));
        } else if (ErrorPages.ACTION_FIREWALL_OFF.equals(action)) {
            // Off for this one load; onPageStop turns it back on.
            t.firewallOffRetry = true;
            setFirewall(false);
            Toast.makeText(this, R.string.error_firewall_off_toast, Toast.LENGTH_LONG).show();
            // This load calls engine.load directly, skipping open's checks, since the firewall has
            // only just been switched off.
            engine.load(t, t.errorUrl);
        }
    }

    private void showSuggestions(String typed) {
        suggestionPanel.removeAllViews();
        String q = typed.trim();
        // Empty text, or suggestions turned off, clears and hides the panel.
        if (q.isEmpty() || !Stores.isSearchSuggestionsEnabled(this)) {
            suggestionPanel.setVisibility(View.GONE);
            return;
        }
        String answer = BangsAndAnswers.instantAnswer(q);
        // An instant answer is shown first, and its null target makes the row not clickable.
        if (answer != null) addSuggestion("= " + answer, null);
        for (String term : recents.matching(q)) addSuggestion(term, term);
        List<HistorySearch.Entry> history = new ArrayList<>();
        Set<String> listed = new LinkedHashSet<>();
        // Bookmarks come before history, and the LinkedHashSet keeps each URL once in first-seen
        // order, so a bookmarked page is not listed again from history.
        for (Stores.Bookmark b : Stores.getBookmarks(this)) if (listed.add(b.url)) history.add(new HistorySearch.Entry(b.title, b.url));
        for (Stores.HistoryEntry h : Stores.getHistory(this)) if (listed.add(h.url)) history.add(new HistorySearch.Entry(h.title, h.url));
        List<HistorySearch.Entry> found = HistorySearch.filter(history, q);
        // At most five bookmark or history rows are shown, each with its title above its URL.
        for (int i = 0; i < found.size() && i < 5; i++) addSuggestion(found.get(i).title + "\n" + found.get(i).url, found.get(i).url);
        suggestionPanel.setVisibility(suggestionPanel.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void addSuggestion(String label, String go) {
        TextView row = new TextView(this);
        row.setText(label);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        row.setPadding(pad * 2, pad, pad * 2, pad);
        row.setBackgroundResource(R.drawable.chip_background);
        // A tap runs the row's target through navigate, so a recent search searches again and a
        // URL opens.
        if (go != null) row.setOnClickListener(v -> navigate(go));
        suggestionPanel.addView(row);
    }

    private void showAddressActions() {
        BrowserTab t = tab();
        if (t == null) return;
        String url = shownUrl(t);
        // The rows are the actions AddressBarActions allows for this address, followed by two
        // fixed rows.
        List<Integer> actions = AddressBarActions.actionsFor(InternalPages.addressBarText(url));
        List<String> labels = new ArrayList<>();
        for (int a : actions) {
            labels.add(getString(a == AddressBarActions.ACTION_COPY_LINK ? R.string.link_copy
                    : a == AddressBarActions.ACTION_SHARE ? R.string.link_share : R.string.menu_add_to_home));
        }
        labels.add("Paste and go");
        labels.add("Clean link");
        new AlertDialog.Builder(this).setItems(labels.toArray(new String[0]), (d, which) -> {
            // The two fixed rows come right after the allowed actions, so their positions are
            // actions.size() and actions.size() + 1.
            if (which == actions.size()) {
                ClipData clip = getSystemService(ClipboardManager.class).getPrimaryClip();
                // The clipboard's first item, turned into text, goes through navigate like typed
                // text.
                if (clip != null && clip.getItemCount() > 0) navigate(String.valueOf(clip.getItemAt(0).coerceToText(this)));
            } else if (which == actions.size() + 1) {
                // Clean link rewrites the address bar's text only; nothing loads until the person
                // submits it.
                addressBar.setText(UrlPrivacy.stripTrackingParams(addressBar.getText().toString()));
            } else if (actions.get(which) == AddressBarActions.ACTION_COPY_LINK) copyLink(url);
            else if (actions.get(which) == AddressBarActions.ACTION_SHARE) share(t.title, url);
            else addToHome(t);
        }).show();
    }

    private String cleanLink(String url) {
        // Copy, share and QR codes strip tracking parameters only when that setting is on.
        return Stores.isStripTrackingEnabled(this) ? UrlPrivacy.stripTrackingParams(url) : url;
    }

    private void copyLink(String url) {
        getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("link", cleanLink(url)));
        Toast.makeText(this, R.string.link_copied, Toast.LENGTH_SHORT).show();
    }

    private void share(String title, String url) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, cleanLink(url));
        startActivity(Intent.createChooser(send, getString(R.string.share_via)));
    }

    private void addToHome(BrowserTab t) {
        ShortcutManager sm = getSystemService(ShortcutManager.class);
        // The shortcut is refused when the launcher cannot pin shortcuts or the page cannot be
        // one.
        if (sm == null || !sm.isRequestPinShortcutSupported() || !HomeShortcut.isShortcuttable(t.url)) {
            Toast.makeText(this, R.string.add_to_home_unsupported, Toast.LENGTH_SHORT).show();
            return;
        }
        // The pinned shortcut sends a VIEW intent to this activity, which handleIntent opens in a
        // new tab for http and https addresses.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(t.url), this, MainActivity.class);
        sm.requestPinShortcut(new ShortcutInfo.Builder(this, HomeShortcut.shortcutId(t.url))
                .setShortLabel(HomeShortcut.label(t.title, t.url))
                .setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
                .setIntent(open).build(), null);
    }

    // ---- chrome -------------------------------------------------------------------------------

    /** Address, back button, security, tracker badge, shield, tab count and progress for the current tab. */
    private void refreshChrome() {
        BrowserTab t = tab();
        if (t == null) return;
        // The address is rewritten only while the bar has no focus, so a page event never
        // overwrites what the person is typing.
        if (!addressBar.hasFocus()) addressBar.setText(InternalPages.addressBarText(shownUrl(t)));
        BackButtonState.Mode mode = BackButtonState.mode(engine.canGoBack(t));
        buttonBack.setImageResource(drawable(BackButtonState.icon(mode)));
        buttonBack.setContentDescription(BackButtonState.label(mode));
        // The security button shows only for pages SiteSecurity covers and when the person has not
        // hidden it in the toolbar settings.
        boolean show = SiteSecurity.shouldShow(t.securityState) && !Boolean.TRUE.equals(buttonSecurity.getTag());
        buttonSecurity.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) buttonSecurity.setImageResource(drawable(SiteSecurity.iconName(t.securityState)));
        String badge = PageBadge.label(PageBadge.total(pageCounts(t)));
        trackerBadge.setText(badge);
        // An empty label means nothing was blocked, and the badge hides.
        trackerBadge.setVisibility(badge.isEmpty() ? View.GONE : View.VISIBLE);
        buttonShield.setContentDescription(getString(Stores.isFirewallEnabled(this) ? R.string.shield_firewall_on : R.string.shield_firewall_off));
        buttonTabs.setText(String.valueOf(tabs.size()));
        buttonTabs.setContentDescription(getString(t.privateTab ? R.string.tabs_private_current : R.string.tabs));
        // The bar shows only while a load runs, 0 to 99; onPageStop's -1 and a finished 100 hide
        // it, and Math.max keeps -1 from reaching the bar.
        progressBar.setVisibility(t.loadProgress >= 0 && t.loadProgress < 100 ? View.VISIBLE : View.GONE);
        progressBar.setProgress(Math.max(0, t.loadProgress));
    }

    private int drawable(String name) {
        // Looks up a drawable by its name; an unknown name gives 0.
        return getResources().getIdentifier(name, "drawable", getPackageName());
    }

    /** The page's blocked counts, with the firewall's events for this app since the load started. */
    private Map<String, Integer> pageCounts(BrowserTab t) {
        // The page's own blocked hosts are merged with the firewall log's events for this package
        // between the page's load start and now.
        return PageBadge.mergeCounts(t.blockedHosts, FirewallLog.snapshot(), getPackageName(),
                t.pageLoadStartMs, System.currentTimeMillis());
    }

    private void showSecurityDetails() {
        BrowserTab t = tab();
        if (t == null) return;
        // Pages SiteSecurity does not cover, such as internal ones, get a short toast instead of
        // the details.
        if (!SiteSecurity.shouldShow(t.securityState)) {
            Toast.makeText(this, R.string.security_not_a_page, Toast.LENGTH_SHORT).show();
            return;
        }
        StringBuilder body = new StringBuilder(SiteSecurity.label(t.securityState)).append("\n\n")
                .append(SiteSecurity.detail(t.securityState)).append("\n\n");
        body.append(t.certificate == null ? getString(R.string.security_no_certificate)
                : getString(R.string.security_certificate, t.certificate.getIssuedTo().getCName(), t.certificate.getIssuedBy().getCName()));
        Map<String, Integer> counts = pageCounts(t);
        body.append("\n\n").append(getString(R.string.security_trackers, PageBadge.total(counts)));
        // Each blocked host is listed on its own line, in PageBadge's order.
        for (Map.Entry<String, Integer> e : PageBadge.sorted(counts)) body.append("\n").append(e.getKey());
        new AlertDialog.Builder(this).setTitle(R.string.security_details_title).setMessage(body)
                .setPositiveButton(R.string.security_dashboard, (d, w) -> startActivity(new Intent(this, DashboardActivity.class)))
                .setNegativeButton(R.string.ok, null).show();
    }

    private void showTrackerDetails() {
        BrowserTab t = tab();
        if (t == null) return;
        Map<String, Integer> counts = pageCounts(t);
        StringBuilder body = new StringBuilder(getString(R.string.tracker_badge_desc));
        // The explanation is followed by each host with its count, or by a line saying nothing was
        // blocked.
        if (counts.isEmpty()) body.append("\n\n").append(getString(R.string.tracker_badge_none));
        for (Map.Entry<String, Integer> e : PageBadge.sorted(counts)) {
            body.append("\n").append(getString(R.string.tracker_badge_times, e.getKey(), e.getValue()));
        }
        body.append("\n\n").append(getString(R.string.tracker_badge_estimate, DataSaved.label(PageBadge.total(counts))));
        new AlertDialog.Builder(this).setTitle(R.string.tracker_badge_title).setMessage(body)
                .setPositiveButton(R.string.tracker_badge_dashboard, (d, w) -> startActivity(new Intent(this, DashboardActivity.class)))
                .setNegativeButton(R.string.ok, null).show();
    }

    /** The shield's long-press, and the error page's one-load bypass. */
    private void setFirewall(boolean on) {
        if (on) {
            Runnable start = () -> {
                Stores.setFirewallEnabled(this, true);
                AppLog.add("firewall", "toggle on requested");
                startForegroundService(new Intent(this, FirewallService.class));
                Toast.makeText(this, R.string.firewall_turned_on, Toast.LENGTH_SHORT).show();
                refreshChrome();
            };
            // VpnService.prepare returns null once the person has given VPN consent; otherwise the
            // consent screen opens and start waits in pendingVpnAction.
            Intent prepare = VpnService.prepare(this);
            if (prepare == null) start.run();
            else {
                pendingVpnAction = start;
                startActivityForResult(prepare, REQUEST_VPN);
            }
        } else {
            // The stored flag is turned off before the service stops.
            Stores.setFirewallEnabled(this, false);
            FirewallService.noteUserStop();
            FirewallService.shutdownTunNow();
            stopService(new Intent(this, FirewallService.class));
            Toast.makeText(this, R.string.firewall_turned_off, Toast.LENGTH_SHORT).show();
            refreshChrome();
        }
    }

    private void closeFind() {
        // Clearing the text afterwards also fires findInput's watcher, which passes an empty
        // search to the engine.
        engine.clearFind(tab());
        findInput.setText("");
        findBar.setVisibility(View.GONE);
    }

    private void haptic(View v) {
        if (Stores.getBoolSetting(this, "haptics", true)) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    // ---- menu sheet ------------------------------------------------------------------------------

    /** The grouped sheet; groups named in menu_hidden_groups are left out. */
    private void showMenu() {
        BrowserTab t = tab();
        if (t == null) return;
        String hiddenGroups = "," + Stores.getStringSetting(this, "menu_hidden_groups", "") + ",";
        // Each group row holds: the key matched against menu_hidden_groups, its header string, its
        // rows given as string resources, and optionally rows given as plain labels, which
        // runPageTool matches by text.
        Object[][] groups = {
                {"Tabs", R.string.tabs, new int[] {R.string.menu_new_tab, R.string.menu_new_private_tab,
                        R.string.menu_close_all_tabs, t.muted ? R.string.menu_unmute_tab : R.string.menu_mute_tab},
                        new String[] {"Group this tab", "Recently closed tabs"}},
                {"This page", R.string.menu_group_this_page, new int[] {R.string.forward, R.string.reload,
                        R.string.bookmark_this_page, R.string.menu_find_in_page, R.string.menu_desktop_site,
                        R.string.menu_text_size, R.string.menu_reader_mode},
                        // Page tools that have no string of their own.
                        Stores.getBoolSetting(this, "data_saver", false)
                                ? new String[] {"Load images on this page", "Read aloud", "Translate page", "Save to reading list",
                                        "Fill my address", "Voice command", "Media controls"}
                                : new String[] {"Read aloud", "Translate page", "Save to reading list",
                                        "Fill my address", "Voice command", "Media controls"}},
                {"Share & save", R.string.menu_group_share_save, new int[] {R.string.menu_share, R.string.menu_qr_code,
                        R.string.menu_print, R.string.menu_save_page, R.string.menu_add_to_home}},
                {"Library", R.string.menu_group_library, new int[] {R.string.menu_bookmarks, R.string.menu_history,
                        R.string.menu_downloads, R.string.saved_pages, R.string.menu_reading_list, R.string.menu_proxy, R.string.menu_settings}},
                {"Security", R.string.menu_group_security, new int[] {R.string.menu_security, R.string.menu_firewall,
                        R.string.menu_allow_webrtc, R.string.menu_background_checks, R.string.menu_clear_data}},
        };
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        LinearLayout sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundResource(R.drawable.sheet_background);
        Dialog dialog = new Dialog(this);
        for (Object[] g : groups) {
            // Wrapping the key in commas matches whole names in the setting, as in
            // applyLayoutSettings.
            if (hiddenGroups.contains("," + g[0] + ",")) continue;
            TextView header = new TextView(this);
            header.setText((Integer) g[1]);
            header.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable(GlyphIcons.menuGroupIcon((String) g[0])), 0, 0, 0);
            header.setCompoundDrawablePadding(pad);
            header.setPadding(pad, pad, pad, pad / 2);
            sheet.addView(header);
            // Each row captures its own id, so a tap runs the action it was built for.
            for (int id : (int[]) g[2]) addMenuRow(sheet, dialog, getString(id), () -> runMenu(id), pad);
            // Only groups with a fourth element have labelled rows; here those are Tabs and This
            // page.
            if (g.length > 3) for (String tool : (String[]) g[3]) addMenuRow(sheet, dialog, tool, () -> runPageTool(tool), pad);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(sheet);
        dialog.setContentView(scroll);
        dialog.show();
    }

    private void addMenuRow(LinearLayout sheet, Dialog dialog, String label, Runnable action, int pad) {
        TextView row = new TextView(this);
        row.setText(label);
        row.setPadding(pad * 2, pad, pad * 2, pad);
        row.setTextSize(16);
        // The sheet closes before the action runs, so any dialog the action opens is not left
        // under it.
        row.setOnClickListener(v -> { dialog.dismiss(); action.run(); });
        sheet.addView(row);
    }

    /**
     * The string resource id doubles as the action key; the mute row's id depends on t.muted when
     * the sheet was built.
     */
    private void runMenu(int id) {
        BrowserTab t = tab();
        if (id == R.string.menu_new_tab) newTab(getString(R.string.home_url), false);
        else if (id == R.string.menu_new_private_tab) newPrivateTab();
        else if (id == R.string.menu_close_all_tabs) confirmCloseAll();
        else if (id == R.string.menu_mute_tab || id == R.string.menu_unmute_tab) {
            engine.setMuted(t, !t.muted);
            Toast.makeText(this, t.muted ? R.string.tab_muted : R.string.tab_unmuted, Toast.LENGTH_SHORT).show();
        } else if (id == R.string.forward) engine.goForward(t);
        else if (id == R.string.reload) engine.reload(t);
        else if (id == R.string.bookmark_this_page) bookmarkPage();
        else if (id == R.string.menu_find_in_page) {
            findBar.setVisibility(View.VISIBLE);
            // Opening find brings a hidden toolbar back.
            if (toolbarHide.show()) moveToolbar(false);
            findInput.requestFocus();
        } else if (id == R.string.menu_desktop_site) engine.setDesktopMode(t, !t.desktopMode);
        else if (id == R.string.menu_text_size) showTextSize(t);
        else if (id == R.string.menu_reader_mode) toggleReader(t);
        else if (id == R.string.menu_share) share(t.title, shownUrl(t));
        else if (id == R.string.menu_qr_code) showQr(t.url);
        else if (id == R.string.menu_print) print(t);
        else if (id == R.string.menu_save_page) savePage(t);
        else if (id == R.string.menu_add_to_home) addToHome(t);
        else if (id == R.string.menu_bookmarks) startActivity(new Intent(this, BookmarksActivity.class));
        else if (id == R.string.menu_history) startActivity(new Intent(this, HistoryActivity.class));
        else if (id == R.string.menu_downloads) startActivity(new Intent(this, DownloadsActivity.class));
        else if (id == R.string.saved_pages) startActivity(new Intent(this, SavedPagesActivity.class));
        else if (id == R.string.menu_reading_list) showReadingList();
        else if (id == R.string.menu_proxy) startActivity(new Intent(this, ProxyActivity.class));
        else if (id == R.string.menu_settings) startActivity(new Intent(this, SettingsActivity.class));
        else if (id == R.string.menu_security) startActivity(new Intent(this, DashboardActivity.class));
        else if (id == R.string.menu_firewall) startActivity(new Intent(this, FirewallActivity.class));
        else if (id == R.string.menu_allow_webrtc) {
            String host = UrlPrivacy.hostOf(t.url);
            if (host == null || host.isEmpty()) return;
            String list = Stores.getStringSetting(this, "webrtc_allowed", "");
            // Each use flips the host between allowed and blocked.
            boolean allow = !NetworkGuard.webrtcAllowed(list, host);
            Stores.setStringSetting(this, "webrtc_allowed", NetworkGuard.webrtcToggle(list, host, allow));
            Toast.makeText(this, (allow ? "WebRTC allowed on " : "WebRTC blocked on ") + host, Toast.LENGTH_SHORT).show();
            // The changed list reaches the engine through applySettings, and the page reloads
            // under it.
            engine.applySettings();
            engine.reload(t);
        } else if (id == R.string.menu_background_checks) {
            boolean on = !Stores.isSecurityChecksEnabled(this);
            Stores.setSecurityChecksEnabled(this, on);
            // Turning the checks on runs SecurityCheck.onAppOpen at once; turning them off cancels
            // the schedule.
            if (on) SecurityCheck.onAppOpen(this);
            else SecurityCheckScheduler.cancel(this);
            Toast.makeText(this, "Background checks " + (on ? "on" : "off"), Toast.LENGTH_SHORT).show();
        } else if (id == R.string.menu_clear_data) {
            new AlertDialog.Builder(this).setTitle(R.string.clear_data_title).setMessage(R.string.clear_data_message)
                    .setPositiveButton(R.string.clear, (d, w) -> {
                        // Clearing covers the HTTP cache, all cookies, web storage and history
                        // together.
                        t.webView.clearCache(true);
                        CookieManager.getInstance().removeAllCookies(null);
                        CookieManager.getInstance().flush();
                        WebStorage.getInstance().deleteAllData();
                        Stores.clearHistory(this);
                        Toast.makeText(this, R.string.data_cleared, Toast.LENGTH_SHORT).show();
                    }).setNegativeButton(R.string.cancel, null).show();
        }
    }

    /** The star: a bookmarked page is removed; otherwise it is added to a chosen folder. */
    private void bookmarkPage() {
        BrowserTab t = tab();
        // Internal pages such as the home page are never bookmarked.
        if (t == null || InternalPages.isInternal(t.url)) return;
        if (Stores.isBookmarked(this, t.url)) {
            Stores.removeBookmark(this, t.url);
            Toast.makeText(this, R.string.bookmark_removed, Toast.LENGTH_SHORT).show();
            return;
        }
        List<String> names = new ArrayList<>(), ids = new ArrayList<>();
        // names and ids are parallel; row 0 is "no folder", whose id is the empty string.
        names.add(getString(R.string.bookmark_no_folder));
        ids.add("");
        for (BookmarkFolders.Folder f : BookmarkFolders.Store.decode(Stores.getBookmarkFoldersRaw(this)).folders()) {
            names.add(f.name);
            ids.add(f.id);
        }
        new AlertDialog.Builder(this).setTitle(R.string.bookmark_choose_folder)
                .setItems(names.toArray(new String[0]), (d, which) -> {
                    boolean added = Stores.addBookmark(this, t.title, t.url, ids.get(which));
                    Toast.makeText(this, added ? R.string.bookmark_added : R.string.bookmark_exists, Toast.LENGTH_SHORT).show();
                }).show();
    }

    private void showTextSize(BrowserTab t) {
        String host = UrlPrivacy.hostOf(t.url);
        SiteTextSize.Store sizes = SiteTextSize.Store.decode(Stores.getSiteTextSizeRaw(this));
        // A one-element array, so the button listeners can change the zoom the dialog lambdas
        // read. It starts at the site's own size, or the global one when the site has none.
        int[] zoom = {sizes.effectiveZoom(host, Stores.getTextZoom(this))};
        TextView label = new TextView(this), minus = new TextView(this), plus = new TextView(this);
        label.setGravity(Gravity.CENTER);
        minus.setText(" A− ");
        plus.setText(" A+ ");
        for (TextView v : new TextView[] {label, minus, plus}) v.setTextSize(20);
        LinearLayout row = new LinearLayout(this);
        row.addView(minus);
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(plus);
        Runnable show = () -> {
            label.setText(TextZoom.label(zoom[0]));
            // Each step is applied to the page at once as a preview.
            t.webView.getSettings().setTextZoom(zoom[0]);
        };
        show.run();
        minus.setOnClickListener(v -> { zoom[0] = TextZoom.stepDown(zoom[0]); show.run(); });
        plus.setOnClickListener(v -> { zoom[0] = TextZoom.stepUp(zoom[0]); show.run(); });
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(R.string.text_size_title).setView(row)
                .setPositiveButton(R.string.text_size_done, (d, w) -> {
                    // Done keeps the size for every site that has none of its own.
                    if (!sizes.hasSiteSize(host)) Stores.setTextZoom(this, zoom[0]);
                    engine.applySettings();
                })
                .setNeutralButton(R.string.text_size_reset, (d, w) -> {
                    // Reset puts back only the global default; a site's own size stays until it is
                    // cleared.
                    Stores.setTextZoom(this, TextZoom.DEFAULT_ZOOM);
                    engine.applySettings();
                });
        // The save and clear rows appear only for pages with a host.
        if (host != null && !host.isEmpty()) {
            b.setItems(new String[] {getString(R.string.text_size_site_label, host) + ": " + getString(R.string.text_size_save_site),
                    getString(R.string.text_size_clear_site)}, (d, which) -> {
                // Row 0 saves the current zoom for this host; row 1 removes it, so the global size
                // applies again.
                if (which == 0) sizes.set(host, zoom[0]);
                else sizes.clear(host);
                Stores.setSiteTextSizeRaw(this, sizes.encode());
                Toast.makeText(this, which == 0 ? R.string.text_size_site_saved : R.string.text_size_site_cleared, Toast.LENGTH_SHORT).show();
                engine.applySettings();
            });
        }
        b.show();
    }

    /** Evaluates a script that answers with text, and hands over the unquoted answer. */
    private void pageText(BrowserTab t, String script, Consumer<String> done) {
        // The script's JSON result is unquoted before the callback sees it.
        t.webView.evaluateJavascript(script, raw -> done.accept(unquote(raw)));
    }

    private static final String PAGE_HTML = "document.documentElement.outerHTML";

    /** evaluateJavascript answers with a JSON value; strings come back quoted. */
    static String unquote(String raw) {
        // A JavaScript null or undefined comes back as "null", which becomes "".
        if (raw == null || raw.equals("null")) return "";
        try {
            // A quoted string is parsed as JSON by wrapping it in an array, which undoes escapes:
            // "\"a\\nb\"" gives a and b with a newline between them. Any other value, such as 42
            // or true, is returned as it came.
            return raw.startsWith("\"") ? new JSONArray("[" + raw + "]").getString(0) : raw;
        } catch (Exception e) {
            return raw;
        }
    }

    private void toggleReader(BrowserTab t) {
        // Leaving reader mode loads the address the article came from.
        if (t.readerMode) {
            t.readerMode = false;
            engine.load(t, t.readerOriginalUrl);
            Toast.makeText(this, R.string.reader_mode_off, Toast.LENGTH_SHORT).show();
            return;
        }
        pageText(t, PAGE_HTML, html -> {
            ReaderMode.Article article = ReaderMode.extract(html);
            // A page ReaderMode finds no article in stays as it is.
            if (article == null) {
                Toast.makeText(this, R.string.reader_mode_not_article, Toast.LENGTH_SHORT).show();
                return;
            }
            String url = t.url;
            t.readerOriginalUrl = url;
            t.readerMode = true;
            // The article is loaded under the page's own URL, so the address bar stays the same;
            // onPageStart keeps readerMode on only while the URL equals readerOriginalUrl.
            engine.loadHtml(t, ReaderMode.render(article, url, Stores.getStringSetting(this, "reader_theme", "auto"),
                    Stores.getStringSetting(this, "reader_font", "sans"), 16), url);
            Toast.makeText(this, R.string.reader_mode_on, Toast.LENGTH_SHORT).show();
        });
    }

    private void showQr(String url) {
        QrCode.Result qr = QrCode.encode(cleanLink(url));
        // A null result means the link did not fit in a code.
        if (qr == null) {
            Toast.makeText(this, R.string.qr_too_long, Toast.LENGTH_SHORT).show();
            return;
        }
        // Each module is 8×8 pixels, with a 4-module white border on each side: a 25-module code
        // gives (25 + 8) × 8 = 264 px per side.
        int scale = 8, quiet = 4, side = (qr.size + quiet * 2) * scale;
        Bitmap bmp = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        for (int y = 0; y < qr.size; y++) for (int x = 0; x < qr.size; x++) {
            if (!qr.isDark(x, y)) continue;
            for (int dy = 0; dy < scale; dy++) for (int dx = 0; dx < scale; dx++) {
                // Module (x, y) fills the square starting at pixel ((x + 4) × 8, (y + 4) × 8).
                bmp.setPixel((x + quiet) * scale + dx, (y + quiet) * scale + dy, Color.BLACK);
            }
        }
        ImageView image = new ImageView(this);
        image.setImageBitmap(bmp);
        image.setContentDescription(getString(R.string.qr_content_description));
        new AlertDialog.Builder(this).setTitle(R.string.qr_title).setView(image)
                .setPositiveButton(R.string.qr_close, null).show();
    }

    private void print(BrowserTab t) {
        PrintManager pm = getSystemService(PrintManager.class);
        // Pages PrintPage does not allow, or a missing print service, get a toast instead.
        if (pm == null || !PrintPage.isPrintable(t.url)) {
            Toast.makeText(this, R.string.print_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        String job = PrintPage.jobName(t.title, t.url);
        try {
            pm.print(job, t.webView.createPrintDocumentAdapter(job), null);
        } catch (RuntimeException e) {
            // No print service or no document from the page.
            Toast.makeText(this, R.string.print_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private void savePage(BrowserTab t) {
        if (InternalPages.isInternal(t.url)) {
            Toast.makeText(this, R.string.saved_page_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The base-36 time in milliseconds serves as the page's id and its file name.
        String id = Long.toString(System.currentTimeMillis(), 36);
        String fileName = SavedPages.fileNameFor(id);
        File dir = SavedPagesActivity.savedDir(this);
        dir.mkdirs();
        String title = t.title, url = t.url;
        // The archive is written asynchronously; a null path means it failed, and only a saved
        // file is added to the saved pages list.
        t.webView.saveWebArchive(new File(dir, fileName).getPath(), false, path -> {
            if (path == null) {
                Toast.makeText(this, R.string.saved_page_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            SavedPages.Store store = SavedPages.Store.decode(Stores.getSavedPagesRaw(this));
            store.add(new SavedPages.Page(id, title, url, fileName, System.currentTimeMillis()));
            Stores.setSavedPagesRaw(this, store.encode());
            Toast.makeText(this, R.string.saved_page_saved, Toast.LENGTH_SHORT).show();
        });
    }

    /** The menu rows without a string resource: tab groups and closed tabs, and the page tools. */
    private void runPageTool(String tool) {
        BrowserTab t = tab();
        // The labels are the keys: each case must match the text used in showMenu exactly, and any
        // label not listed here opens the media controls.
        switch (tool) {
            case "Group this tab":
                // A group keeps its tabs from being archived; its colour follows from its name.
                EditText name = new EditText(this);
                name.setText(t.groupName);
                new AlertDialog.Builder(this).setTitle(tool).setView(name)
                        .setPositiveButton(R.string.ok, (d, w) -> {
                            t.groupName = name.getText().toString().trim();
                            t.groupColour = t.groupName.isEmpty() ? ""
                                    : ReadingListAndArchive.GROUP_COLOURS[Math.abs(t.groupName.hashCode() % ReadingListAndArchive.GROUP_COLOURS.length)];
                            // The session is saved at once so the group survives.
                            saveSession();
                        }).setNegativeButton(R.string.cancel, null).show();
                break;
            case "Recently closed tabs":
                List<String[]> closed = StoredLists.closedTabs(Stores.getStringSetting(this, "closed_tabs", ""));
                String[] titles = new String[closed.size()];
                for (int i = 0; i < titles.length; i++) titles[i] = closed.get(i)[0];
                new AlertDialog.Builder(this).setTitle(tool)
                        .setItems(titles, (d, which) -> newTab(closed.get(which)[1], false)).show();
                break;
            case "Load images on this page":
                // Images are allowed for this tab's WebView only, and the page reloads to fetch
                // them.
                t.webView.getSettings().setBlockNetworkImage(false);
                engine.reload(t);
                break;
            case "Read aloud":
                pageText(t, PAGE_HTML, html -> {
                    // A reading already under way is stopped before the new one starts.
                    if (tts != null) tts.shutdown();
                    String text = ReaderMode.plainText(ReaderMode.stripUnwanted(html));
                    tts = new TextToSpeech(this, status -> {
                        if (status != TextToSpeech.SUCCESS) return;
                        // The text is split into pieces no longer than the engine accepts in one
                        // call; QUEUE_ADD reads them one after another.
                        for (String chunk : SpeechAndTranslate.speechChunks(text, TextToSpeech.getMaxSpeechInputLength())) {
                            tts.speak(chunk, TextToSpeech.QUEUE_ADD, null, "read");
                        }
                    });
                });
                break;
            case "Translate page":
                pageText(t, "window.getSelection().toString()", selection -> {
                    String lang = Locale.getDefault().getLanguage();
                    // Selected text is translated on its own; with nothing selected the whole
                    // page's URL is sent. The new tab is private when this one is.
                    newTab(selection.trim().isEmpty() ? SpeechAndTranslate.translatePageUrl(t.url, lang) : SpeechAndTranslate.translateTextUrl(selection, lang),
                            t.privateTab);
                });
                break;
            case "Save to reading list":
                pageText(t, PAGE_HTML, html -> {
                    String text = ReaderMode.plainText(ReaderMode.stripUnwanted(html)).trim();
                    // Words are counted by splitting on runs of whitespace; empty text counts as
                    // 0.
                    int words = text.isEmpty() ? 0 : text.split("\\s+").length;
                    Stores.setStringSetting(this, "reading_list", ReadingListAndArchive.addReading(
                            Stores.getStringSetting(this, "reading_list", ""), t.title, t.url, ReadingListAndArchive.readingMinutes(words)));
                    Toast.makeText(this, "Saved to reading list", Toast.LENGTH_SHORT).show();
                });
                break;
            case "Fill my address":
                // The saved lines are name, address, postcode and email; fields match by autocomplete hint or name.
                String[] lines = (Stores.getStringSetting(this, "autofill_profile", "") + "\n\n\n\n").split("\n", -1);
                // Each value goes to fields whose autocomplete list has the token, or whose name
                // contains the part before the first hyphen: "street-address" matches names
                // containing "street", "postal-code" those with "postal". Empty values are
                // skipped.
                t.webView.evaluateJavascript("(function(v){['name','street-address','postal-code','email'].forEach(function(a,i){"
                        + "document.querySelectorAll('[autocomplete~=\"'+a+'\"],[name*=\"'+a.split('-')[0]+'\"]')"
                        + ".forEach(function(e){if(v[i])e.value=v[i];});});})("
                        + new JSONArray(Arrays.asList(lines).subList(0, 4)) + ")", null);
                break;
            case "Voice command":
                if (!SpeechRecognizer.isRecognitionAvailable(this)) {
                    Toast.makeText(this, "Voice input is not available", Toast.LENGTH_SHORT).show();
                } else if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // The answer arrives in onRequestPermissionsResult, which starts listening
                    // only if the permission was granted.
                    requestPermissions(new String[] {android.Manifest.permission.RECORD_AUDIO}, REQUEST_VOICE);
                } else {
                    listen();
                }
                break;
            default:
                String[] media = {"Mute or unmute", "Back 10 seconds", "Forward 10 seconds", "Playback speed"};
                new AlertDialog.Builder(this).setTitle(tool).setItems(media, (d, which) -> {
                    if (which < 3) {
                        // Row 0 mutes or unmutes; rows 1 and 2 seek by -10 and +10 seconds.
                        media(t, which == 0 ? "mute" : "seek", which == 1 ? -10 : 10, media[which]);
                        return;
                    }
                    String[] speeds = new String[BangsAndAnswers.SPEEDS.length];
                    // Speeds are shown with at most two decimals: 1.5 becomes "1.5×" and 1.0
                    // becomes "1×".
                    for (int i = 0; i < speeds.length; i++) speeds[i] = new java.text.DecimalFormat("0.##").format(BangsAndAnswers.SPEEDS[i]) + "×";
                    new AlertDialog.Builder(this).setTitle(media[3]).setItems(speeds,
                            (d2, s) -> media(t, "speed", BangsAndAnswers.SPEEDS[s], media[3] + " " + speeds[s])).show();
                }).show();
                break;
        }
    }

    /** One of the media buttons on the page's video, and what came of it. */
    private void media(BrowserTab t, String action, double value, String done) {
        // The script's answer picks the toast: muted, unmuted, the row's own text on "ok", and "No
        // video on this page" for anything else.
        pageText(t, BangsAndAnswers.videoScript(action, value), result -> Toast.makeText(this, "muted".equals(result) ? "Video muted"
                : "unmuted".equals(result) ? "Video unmuted" : "ok".equals(result) ? done : "No video on this page",
                Toast.LENGTH_SHORT).show());
    }

    /** The reading list, unread first: a tap opens an entry and marks it read, a long press removes it. */
    private void showReadingList() {
        List<String[]> entries = ReadingListAndArchive.readingList(Stores.getStringSetting(this, "reading_list", ""));
        if (entries.isEmpty()) {
            Toast.makeText(this, "The reading list is empty", Toast.LENGTH_SHORT).show();
            return;
        }
        // Entries are ordered by their read flag, field 0; a read entry has "1" there and is
        // marked with a tick.
        entries.sort((x, y) -> x[0].compareTo(y[0]));
        String[] labels = new String[entries.size()];
        for (int i = 0; i < labels.length; i++) {
            String[] e = entries.get(i);
            // Each label shows the title, or the URL when there is none, and the reading time in
            // minutes.
            labels[i] = ("1".equals(e[0]) ? "✓ " : "") + (e[1].isEmpty() ? e[2] : e[1]) + " · " + e[3] + " min";
        }
        AlertDialog list = new AlertDialog.Builder(this).setTitle(getString(R.string.menu_reading_list) + " (hold to remove)")
                .setItems(labels, (d, which) -> {
                    Stores.setStringSetting(this, "reading_list",
                            ReadingListAndArchive.markRead(Stores.getStringSetting(this, "reading_list", ""), entries.get(which)[2], true));
                    open(tab(), entries.get(which)[2]);
                }).create();
        list.getListView().setOnItemLongClickListener((parent, row, which, id) -> {
            Stores.setStringSetting(this, "reading_list",
                    ReadingListAndArchive.removeReading(Stores.getStringSetting(this, "reading_list", ""), entries.get(which)[2]));
            list.dismiss();
            Toast.makeText(this, "Removed from reading list", Toast.LENGTH_SHORT).show();
            // Returning true uses up the long press, so the tap handler does not open the entry as
            // well.
            return true;
        });
        list.show();
    }

    /** One spoken command, through the platform's speech recogniser. */
    private void listen() {
        if (recognizer != null) recognizer.destroy();
        recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override public void onResults(Bundle results) {
                List<String> said = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Only the first, most likely result is used; errors and partial results are
                // ignored.
                if (said != null && !said.isEmpty()) runVoiceCommand(LinksAndVoice.voiceCommand(said.get(0)));
            }
            @Override public void onReadyForSpeech(Bundle params) {}
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float rmsdB) {}
            @Override public void onBufferReceived(byte[] buffer) {}
            @Override public void onEndOfSpeech() {}
            @Override public void onError(int error) {}
            @Override public void onPartialResults(Bundle partialResults) {}
            @Override public void onEvent(int eventType, Bundle params) {}
        });
        recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM));
    }

    /** An action from LinksAndVoice.voiceCommand. */
    private void runVoiceCommand(String command) {
        if (command == null) return;
        // "search:" is seven characters and "open:" five; both go through navigate, so the text is
        // matched as a bang, an address or a search again.
        if (command.startsWith("search:")) navigate(command.substring(7));
        else if (command.startsWith("open:")) navigate(command.substring(5));
        else if ("home".equals(command)) open(tab(), getString(R.string.home_url));
        else if ("bookmark".equals(command)) bookmarkPage();
        else if ("read_aloud".equals(command)) runPageTool("Read aloud");
        else runGesture(command);
    }

    // ---- engine events ----------------------------------------------------------------------------

    @Override public void onPageStart(BrowserTab tab, String url) {
        tab.url = url;
        tab.loadProgress = 0;
        tab.pageLoadStartMs = System.currentTimeMillis();
        // Blocked counts and the blocked notice start over with each load.
        tab.blockedHosts.clear();
        tab.blockedNoticeShown = false;
        tab.showingError = url.startsWith(ErrorPages.SCHEME + "://");
        // An error page keeps the certificate error, so its security state still shows what went
        // wrong.
        if (!tab.showingError) tab.certError = false;
        if (!url.equals(tab.readerOriginalUrl)) tab.readerMode = false;
        tab.securityState = SiteSecurity.resolve(url, tab.certError);
        if (!tab.showingError) {
            // The site's own text size, or the global one, is applied as each non-error page
            // starts.
            tab.webView.getSettings().setTextZoom(SiteTextSize.Store.decode(Stores.getSiteTextSizeRaw(this))
                    .effectiveZoom(UrlPrivacy.hostOf(url), Stores.getTextZoom(this)));
        }
        // The toolbar and chrome change only for the tab on screen; a background tab's state is
        // updated quietly.
        if (tab == tab()) {
            toolbarHide.reset();
            toolbarBar.setTranslationY(0);
            refreshChrome();
        }
    }

    @Override public void onProgress(BrowserTab tab, int percent) {
        tab.loadProgress = percent;
        if (tab == tab()) refreshChrome();
    }

    @Override public void onPageStop(BrowserTab tab, boolean ok) {
        // -1 marks the load as finished, which hides the progress bar.
        tab.loadProgress = -1;
        pull.finishRefresh();
        pullIndicator.setVisibility(View.GONE);
        // Only successful, non-error, non-reader loads of regular pages are recorded in history,
        // never in private tabs or guest mode.
        if (ok && !tab.showingError && !tab.readerMode && PrivateTab.shouldRecordHistory(tab.privateTab)
                && !Stores.getBoolSetting(this, "guest_mode", false) && !InternalPages.isInternal(tab.url)) {
            Stores.addHistory(this, tab.title, tab.url);
        }
        if (tab.firewallOffRetry) {
            // The one load with the firewall off is over, loaded or not; it comes back on.
            tab.firewallOffRetry = false;
            // The firewall comes back on only if VPN consent still holds; otherwise it stays off
            // and a toast says so.
            if (VpnService.prepare(this) == null) setFirewall(true);
            else Toast.makeText(this, R.string.error_firewall_stays_off, Toast.LENGTH_LONG).show();
        }
        // The snapshot is taken out on the first load after the pause, even when it is not used.
        String[] form = forms.remove(tab);
        if (ok && form != null && form[0].equals(tab.url)) {
            // Each saved field is filled by name, or by id when no element has that name.
            tab.webView.evaluateJavascript("(function(m){for(var k in m){var e=document.getElementsByName(k)[0]||document.getElementById(k);"
                    + "if(e)e.value=m[k];}})(" + new JSONObject(LogExportAndScripts.parseFormSnapshot(form[1])) + ")", null);
        }
        if (ok && tab == tab()) {
            showBlockedNotice(tab);
            engine.captureThumbnail(tab, bmp -> { if (bmp != null) tab.thumbnail = bmp; });
            // After a plain-http load, the page's HTML is checked for a password field.
            if (Stores.getBoolSetting(this, "password_guard", true) && HttpsOnly.isInsecureHttp(tab.url)) {
                pageText(tab, PAGE_HTML, html -> {
                    if (html.toLowerCase(Locale.US).matches("(?s).*<input[^>]*type=[\"']?password.*")) {
                        Toast.makeText(this, "This page asks for a password over an insecure connection", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        if (tab == tab()) refreshChrome();
        // The session is saved after each load so it holds the latest addresses.
        saveSession();
    }

    /** Once per load: name the main blocked domain and offer allow once, always, or keep blocked. */
    private void showBlockedNotice(BrowserTab tab) {
        // The notice appears at most once per load; onPageStart clears the flag.
        if (tab.blockedNoticeShown) return;
        Map<String, Integer> counts = pageCounts(tab);
        String host = UrlPrivacy.hostOf(tab.url);
        if (!BlockedPageNotice.shouldShow(host, counts)) return;
        String domain = BlockedPageNotice.topOffender(host, counts);
        if (domain == null) return;
        // The flag is set before the dialog shows, so a later stop of the same load does not show
        // it again.
        tab.blockedNoticeShown = true;
        new AlertDialog.Builder(this).setTitle(R.string.blocked_notice_title)
                .setMessage(getString(R.string.blocked_notice_message, domain))
                .setPositiveButton(R.string.blocked_notice_allow_once, (d, w) -> {
                    // Allow once is stored with the current time, then the page reloads without
                    // the block.
                    Stores.setAllowOnceJson(this, AllowOnce.encode(AllowOnce.allow(
                            AllowOnce.decode(Stores.getAllowOnceJson(this)), domain, System.currentTimeMillis())));
                    Toast.makeText(this, getString(R.string.blocked_notice_allowed_once, domain), Toast.LENGTH_SHORT).show();
                    engine.reload(tab);
                })
                .setNeutralButton(R.string.blocked_notice_allow_always, (d, w) -> {
                    // Allow always adds the domain to the permanent allowed set, keeping its
                    // existing order, and reloads.
                    Set<String> allowed = new LinkedHashSet<>(Stores.getAllowedDomains(this));
                    allowed.add(domain);
                    Stores.setAllowedDomains(this, allowed);
                    Toast.makeText(this, getString(R.string.blocked_notice_allowed_always, domain), Toast.LENGTH_SHORT).show();
                    engine.reload(tab);
                })
                .setNegativeButton(R.string.blocked_notice_keep_blocked, null).show();
    }

    @Override public void onLocationChange(BrowserTab tab, String url) {
        tab.url = url;
        tab.securityState = SiteSecurity.resolve(url, tab.certError);
        if (tab == tab()) refreshChrome();
    }

    @Override public void onTitleChange(BrowserTab tab, String title) {
        // The title is cleaned against the tab's URL; the chrome is not refreshed here, and the
        // overview shows it at its next update.
        tab.title = InternalPages.cleanTitle(title, tab.url);
    }

    @Override public void onFavicon(BrowserTab tab, Bitmap icon) {
        tab.favicon = icon;
    }

    @Override public void onFindResult(BrowserTab tab, int active, int matches) {
        // The count is formatted knowing whether any text is being searched.
        findCount.setText(FindInPage.formatCount(active, matches, !findInput.getText().toString().isEmpty()));
    }

    @Override public void onFullscreen(BrowserTab tab, boolean enabled) {
        fullscreen = enabled;
        // Fullscreen hides the toolbar and panels and switches to sticky immersive mode; 0 returns
        // the system bars.
        mainColumn.setVisibility(enabled ? View.GONE : View.VISIBLE);
        getWindow().getDecorView().setSystemUiVisibility(enabled
                ? View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0);
    }

    @Override public void onGuardEvent(BrowserTab tab, String kind) {
        AppLog.add("guard", kind);
    }

    @Override public void onBlocked(BrowserTab tab, String url, String reason) {
        String host = UrlPrivacy.hostOf(url);
        // Addresses without a host are not counted.
        if (host == null) return;
        Integer n = tab.blockedHosts.get(host);
        // Counts per host: the first block sets 1, each later one adds 1.
        tab.blockedHosts.put(host, n == null ? 1 : n + 1);
        if (tab == tab()) refreshChrome();
    }

    @Override public void onContextMenu(BrowserTab tab, String url, String type) {
        boolean image = "image".equals(type);
        String[] items = image
                ? new String[] {getString(R.string.image_open_new_tab), getString(R.string.image_copy_link),
                        getString(R.string.image_download), getString(R.string.image_share)}
                : new String[] {getString(R.string.link_open_new_tab), getString(R.string.link_copy), getString(R.string.link_share)};
        new AlertDialog.Builder(this).setTitle(image ? R.string.image_menu_title : R.string.link_menu_title)
                .setItems(items, (d, which) -> {
                    // Opening in a new tab keeps the source tab's private state.
                    if (which == 0) newTab(url, tab.privateTab);
                    else if (which == 1) copyLink(url);
                    else if (image && which == 2) onDownload(tab, url, null, null, -1, null);
                    else share("", url);
                }).show();
    }

    @Override public void onDownload(BrowserTab tab, String url, String mime, String disposition, long length, InputStream stream) {
        // Data, blob and other non-network addresses are turned away with a toast.
        if (!URLUtil.isNetworkUrl(url)) {
            // DownloadManager takes http(s) only: a blob: or data: address cannot be handed to it.
            Toast.makeText(this, "This address cannot be downloaded", Toast.LENGTH_SHORT).show();
            return;
        }
        // name and wifiOnly are one-element arrays so the dialog can change what start later
        // reads.
        String[] name = {URLUtil.guessFileName(url, disposition, mime)};
        boolean[] wifiOnly = {false};
        Runnable start = () -> {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setTitle(name[0]).setMimeType(mime).setAllowedOverMetered(!wifiOnly[0])
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name[0]);
            // Non-private tabs pass their cookies with the download request; private tabs send
            // none.
            String cookies = tab.privateTab ? null : CookieManager.getInstance().getCookie(url);
            if (cookies != null) request.addRequestHeader("Cookie", cookies);
            getSystemService(DownloadManager.class).enqueue(request);
            Toast.makeText(this, getString(R.string.download_started, name[0]), Toast.LENGTH_SHORT).show();
        };
        String lower = name[0].toLowerCase(Locale.US);
        // An .apk, .exe, .bat or .scr file counts as risky while download_warn is on.
        boolean risky = Stores.getBoolSetting(this, "download_warn", true)
                && (lower.endsWith(".apk") || lower.endsWith(".exe") || lower.endsWith(".bat") || lower.endsWith(".scr"));
        boolean options = Stores.getBoolSetting(this, "download_options", false);
        if (risky || options) {
            // Download options each time: the file name and Wi-Fi only; the folder is Downloads.
            LinearLayout form = new LinearLayout(this);
            form.setOrientation(LinearLayout.VERTICAL);
            EditText nameInput = new EditText(this);
            nameInput.setText(name[0]);
            android.widget.CheckBox wifi = new android.widget.CheckBox(this);
            wifi.setText("Wi-Fi only");
            form.addView(nameInput);
            form.addView(wifi);
            // A risky file always asks first; the name and Wi-Fi fields appear only with download
            // options on.
            AlertDialog.Builder ask = new AlertDialog.Builder(this).setTitle(name[0])
                    .setMessage(risky ? "This kind of file can harm your phone. Download it anyway?" : url)
                    .setPositiveButton("Download", (d, w) -> {
                        // A slash in the typed name becomes an underscore; an empty entry keeps
                        // the guessed name.
                        String typed = nameInput.getText().toString().trim().replace('/', '_');
                        if (options && !typed.isEmpty()) name[0] = typed;
                        wifiOnly[0] = options && wifi.isChecked();
                        start.run();
                    })
                    .setNegativeButton(R.string.cancel, null);
            if (options) ask.setView(form);
            ask.show();
        } else {
            start.run();
        }
    }

    @Override public void onCrash(BrowserTab tab) {
        // A tab no longer in the list is ignored.
        int index = tabs.indexOf(tab);
        if (index < 0) return;
        // The dead renderer's WebView cannot be reused; a fresh tab takes its place.
        BrowserTab fresh = createTab(tab.privateTab);
        fresh.url = tab.url;
        fresh.title = tab.title;
        fresh.desktopMode = tab.desktopMode;
        // The dead tab is closed before the fresh one takes its place in the list.
        engine.closeTab(tab);
        String[] form = forms.remove(tab);
        // The form snapshot moves to the fresh tab, so it can be filled in after the reload.
        if (form != null) forms.put(fresh, form);
        tabs.set(index, fresh);
        if (index == current) {
            // Setting current to -1 first keeps switchTo from capturing or hiding the dead tab,
            // and showing the fresh one loads its URL. A tab in the background loads when it is
            // next shown.
            current = -1;
            switchTo(index);
        }
        AppLog.add("engine", "renderer gone; tab reopened");
    }

    @Override public void onPermissionRequest(BrowserTab tab, String origin, String[] permissions, BrowserEngine.PermissionAnswer onDecision) {
        String site = SitePermissions.hostOf(origin);
        SitePermissions.Store store = SitePermissions.Store.decode(Stores.getSitePermissionsRaw(this));
        String[] keys = new String[permissions.length];
        List<String> ask = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            String p = permissions[i];
            // Android permission names are mapped by substring: VIDEO to camera, AUDIO to
            // microphone, GEOLOCATION to location. Anything else has no key and is always denied.
            keys[i] = p.contains("VIDEO") ? SitePermissions.CAMERA : p.contains("AUDIO") ? SitePermissions.MICROPHONE
                    : p.contains("GEOLOCATION") ? SitePermissions.LOCATION : null;
            String decision = keys[i] == null ? "deny" : store.decision(site, keys[i]);
            // Only kinds with no stored decision are asked about; the dialog lists their display
            // names.
            if (decision == null) ask.add(SitePermissions.displayName(keys[i]));
        }
        if (ask.isEmpty()) {
            // A stored choice still needs the phone's own permission for what it allows.
            decide(store, site, keys, false, onDecision);
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.site_permission_title)
                .setMessage(getString(R.string.site_permission_message, site, String.join(", ", ask)))
                .setPositiveButton(R.string.site_permission_allow, (d, w) -> decide(store, site, keys, true, onDecision))
                .setNegativeButton(R.string.site_permission_deny, (d, w) -> decide(store, site, keys, false, onDecision))
                .setCancelable(false).show();
    }

    /** Stores the choice for the site, then asks Android for what the phone must grant too. */
    private void decide(SitePermissions.Store store, String site, String[] keys, boolean allow, BrowserEngine.PermissionAnswer answer) {
        boolean[] result = new boolean[keys.length];
        List<String> runtime = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == null) continue;
            // Only kinds without a stored decision take this answer; earlier choices stay as they
            // are.
            if (store.decision(site, keys[i]) == null) store.set(site, keys[i], allow ? "allow" : "deny");
            result[i] = store.isAllowed(site, keys[i]);
            String perm = SitePermissions.CAMERA.equals(keys[i]) ? android.Manifest.permission.CAMERA
                    : SitePermissions.MICROPHONE.equals(keys[i]) ? android.Manifest.permission.RECORD_AUDIO
                    : android.Manifest.permission.ACCESS_FINE_LOCATION;
            // An allowed kind whose Android permission is not yet granted is added to the runtime
            // request.
            if (result[i] && checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) runtime.add(perm);
        }
        // The store is written before any request, so the choice survives even if the system
        // dialog is left unanswered.
        Stores.setSitePermissionsRaw(this, store.encode());
        if (runtime.isEmpty()) {
            answer.answer(result);
            return;
        }
        pendingPermission = granted -> {
            // granted[0] holds only if every requested permission was granted, and it is applied
            // to all results: camera and microphone both allowed, with the microphone refused by
            // the phone, gives false for both.
            for (int i = 0; i < result.length; i++) result[i] &= granted[0];
            answer.answer(result);
        };
        requestPermissions(runtime.toArray(new String[0]), REQUEST_SITE_PERMISSION);
    }

    @Override public BrowserTab onNewWindow(BrowserTab parent, String url) {
        // The page's own window request loads the new tab.
        BrowserTab t = createTab(parent.privateTab);
        // The page's new window gets a new tab after the current one, private when its parent is,
        // and shown at once.
        tabs.add(current + 1, t);
        switchTo(current + 1);
        // A null URL leaves the new tab's URL at its default.
        if (url != null) t.url = url;
        return t;
    }
}
