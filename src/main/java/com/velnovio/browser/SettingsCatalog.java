/*
 * Holds the settings screen's fixed catalogue: six categories, the entries that belong to them,
 * and a few group headings that split the network category into labelled runs. Every entry points
 * at its category through its categoryId string, and all lookups scan the two public lists in
 * their declared order, so the position of an entry in ENTRIES decides its position in every
 * result. entriesForCategory and groupHeadingFor together let a caller lay out one category's
 * page: list its entries in order and start a new labelled group wherever a heading is returned.
 * searchEntries and searchCategories build a text for each item and hand it, with the caller's
 * query, to SettingsSearch.matches, which alone decides what counts as a match. The catalogue is
 * built once, when the class is first loaded, and after that only read.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A holder of static data and lookups with no instance state, so every method can be called from
 * anywhere without setup, and each call works from the current contents of the two lists.
 */
public final class SettingsCatalog {
    /**
     * The categories, in the order searchCategories returns them. Each id is the string that
     * Entry.categoryId must equal exactly (case included) for entriesForCategory and searchEntries
     * to tie an entry to it. Ids should stay unique: categoryById stops at the first match, so a
     * second category with the same id could never be found. The list is an ArrayList copied from
     * Arrays.asList, so it can be added to at run time, and later lookups and searches see any
     * such additions.
     */
    public static final List<Category> CATEGORIES = new ArrayList<>(Arrays.asList(
            new Category("account", "Account", "Sign in, and what your account connects to", "account sign in sign out email password relay"),
            new Category("network", "Network", "Firewall, live monitoring and blocked lists", "network firewall vpn internet connection"),
            new Category("privacy", "Privacy & security", "Ad blocking, secure pages, cookies and browsing data", "privacy security ads tracking cookies https safe browsing clear data"),
            new Category("browsing", "Browsing", "Desktop site and search engine", "browsing desktop site search engine appearance"),
            new Category("data", "Your data", "Bookmarks and history", "data bookmarks history saved"),
            new Category("about", "About", "Version, updates and default browser", "about version update default browser whats new changelog")
    ));

    /**
     * Every entry shown in settings, one row per setting, in the order the lists and search
     * results show them. Entries are not kept together by category here: auto_tor_onion and
     * site_notifications are "privacy" rows placed among browsing ones, and sync_e2e and
     * account_recovery are "account" rows further down. entriesForCategory collects them by
     * categoryId rather than position, so each still lands on its own category's page, after the
     * earlier rows of that category. kind is one of "text", "button", "switch" or "info"
     * throughout; an empty description is used on the "text" rows. Ids must be unique, since
     * entryById and the heading map both key on them.
     */
    public static final List<Entry> ENTRIES = new ArrayList<>(Arrays.asList(
            new Entry("account_status", "account", "Account", "", "account signed in email", "text"),
            new Entry("account_sign_in", "account", "Sign in", "Sign in to your Velnovio Browser account.", "account sign in login", "button"),
            new Entry("account_sign_up", "account", "Create an account", "Make a Velnovio Browser account with an email and password.", "account sign up create register new", "button"),
            new Entry("account_sign_out", "account", "Sign out", "Signs you out and forgets your sign-in token on this phone.", "account sign out logout", "button"),
            new Entry("account_about", "account", "What your account does", "Your account is what connects this browser to the relay — live monitoring only works while you are signed in. The browser and the firewall work without an account.", "account relay what does", "info"),

            new Entry("firewall_toggle", "network", "Firewall", "Checks every connection on this phone and blocks ads and trackers.", "firewall vpn on off toggle filter", "switch"),
            new Entry("firewall_status", "network", "Firewall status", "", "firewall status on off starting", "text"),
            new Entry("firewall_mode", "network", "Firewall mode", "Balanced (recommended) blocks ads and trackers. Strict blocks more: fingerprinting, cryptominers and suspicious new domains.", "firewall mode balanced strict stronger", "button"),
            new Entry("firewall_blocklist", "network", "Blocklist", "", "blocklist domains blocked list", "text"),
            new Entry("block_doh", "network", "Block encrypted DNS (DoH/DoT)", "Stops apps looking up names over encrypted DNS, so the DNS filter cannot be dodged. Off — it can break apps that use their own DNS, including some browsers.", "encrypted dns doh dot block resolver", "switch"),
            new Entry("fail_closed", "network", "Block all traffic if the firewall stops", "If the firewall stops unexpectedly, the app tries to restart it at once. That alone cannot block traffic while it is down — only Android's \"Block connections without VPN\" does that.", "fail closed block traffic firewall stops", "switch"),
            new Entry("fail_closed_vpn", "network", "Open system VPN settings", "Turn on always-on VPN with \"Block connections without VPN\" for Velnovio Browser there. That is what truly blocks traffic while the firewall is down.", "fail closed vpn settings always-on block connections without vpn", "button"),
            new Entry("fail_closed_about", "network", "What fail-closed does", "With the toggle on, an unexpected stop keeps the firewall switched on and the service restarts itself, so the unfiltered window is as short as the restart takes — a few seconds, during which traffic may still flow unfiltered. It does not cover another VPN taking the slot, or the phone being restarted before the firewall is turned on. Switching the firewall off yourself always switches it off, whatever this setting says.", "fail closed what does guarantee", "info"),
            new Entry("firewall_per_app", "network", "Per-app network", "What each app connected to, and what was blocked — with one-tap block or allow per domain.", "per app network domains blocked allowed", "button"),
            new Entry("review_queue", "network", "Review queue", "Destinations flagged as unusual, with one-tap Block or Allow. A decision is remembered, so the same destination is not asked about again.", "review queue flagged unusual block allow", "button"),
            new Entry("relay_status", "network", "Live monitoring", "", "relay live monitoring sync rules", "text"),
            new Entry("firewall_domains", "network", "Blocked domains", "Domains you added to the blocklist.", "blocked domains custom list", "button"),
            new Entry("block_allow_lists", "network", "Block and allow lists", "Your blocked and allowed domains, in one place — with search, and import and export so a reinstall does not lose them.", "blocked allowed domains list import export", "button"),
            new Entry("firewall_apps", "network", "Blocked apps", "Apps blocked from using the network.", "blocked apps", "button"),
            new Entry("firewall_log", "network", "Firewall log", "Every connection the firewall allowed or blocked.", "firewall log connections", "button"),
            new Entry("firewall_debug_log", "network", "App debug log", "App events, not connections.", "debug log app events", "button"),
            new Entry("firewall_note", "network", "About the firewall", "While the firewall is on, other VPNs disconnect. It sees where connections go, never what is in them.", "firewall vpn note", "info"),
            new Entry("weekly_summary", "network", "Weekly summary", "One quiet notification a week, saying what the firewall blocked. Off — and a week with nothing blocked sends nothing at all.", "weekly summary notification blocked week quiet", "switch"),
            new Entry("network_profiles", "network", "Network profiles", "Strict on public Wi-Fi, Balanced at home — the firewall mode follows the network, and you can always pick a profile by hand.", "network profiles wifi home public strict balanced automatic", "button"),
            new Entry("current_profile", "network", "Current profile", "", "current profile network", "text"),
            new Entry("crash_reports", "network", "Crash & diagnostics reporting", "If the app crashes or the firewall misbehaves, stage a short report on this phone. Off — and nothing is sent anywhere yet.", "crash diagnostics report error reporting opt-in", "switch"),
            new Entry("crash_reports_about", "network", "What a diagnostics report contains", "Only the app version, the Android version, when it happened, the firewall's state, and a short error summary with a stack trace. Never page or message content, never destinations, never your sign-in token.", "diagnostics report contains sent privacy", "info"),
            new Entry("crash_reports_view", "network", "Staged diagnostics reports", "Reports staged on this phone, waiting to be sent once a reporting route exists — with a way to clear them.", "diagnostics staged reports view clear", "button"),

            new Entry("ad_block", "privacy", "Block ads", "Blocks ads and trackers.", "ad block ads trackers", "switch"),
            new Entry("popup_block", "privacy", "Block popups", "Stops pages opening new windows on their own.", "popup popups windows", "switch"),
            new Entry("dnt", "privacy", "Ask sites not to track you", "Asks sites not to track you. Sites can ignore this.", "do not track dnt privacy", "switch"),
            new Entry("global_privacy_control", "privacy", "Global Privacy Control", "Sends the Sec-GPC signal asking sites not to sell or share your data. Unlike Do Not Track, it has legal weight in some places.", "global privacy control gpc sec-gpc do not sell", "switch"),
            new Entry("https_upgrade", "privacy", "Upgrade pages to HTTPS automatically", "Tries the secure https:// version of a page first. Local addresses such as your router are left alone, and if the secure version fails the original page loads.", "https upgrade secure automatic http", "switch"),
            new Entry("strip_tracking_params", "privacy", "Remove tracking codes from links", "Removes utm_*, fbclid, gclid and similar click identifiers from addresses when you open, copy or share a link.", "tracking parameters utm fbclid gclid strip links", "switch"),
            new Entry("block_sensor_apis", "privacy", "Block sensor and device APIs", "Stops pages reading battery status, motion, orientation and ambient-light sensors, which can be used to fingerprint you.", "sensor battery motion orientation fingerprint device api", "switch"),
            new Entry("block_clipboard_read", "privacy", "Block pages reading your clipboard", "Pages cannot read what you have copied. Copying from a page and pasting into a page yourself still work.", "clipboard read paste copy block", "switch"),
            new Entry("block_webrtc", "privacy", "Block WebRTC (stops IP leaks)", "Stops pages opening WebRTC peer connections, which can reveal your real IP address even through a proxy or Tor. Allow a single site from the Security menu if a video call needs it.", "webrtc ip leak peer connection video call", "switch"),
            new Entry("block_local_network", "privacy", "Block websites probing your home network", "Public websites cannot fetch addresses on your home network (router, smart devices). Opening a local address yourself still works.", "local network router lan private probing", "switch"),
            new Entry("lookalike_warn", "privacy", "Warn about lookalike websites", "Warns before opening a site whose name looks like one of your bookmarks or frequent sites (paypa1.com), or uses a punycode name that can imitate another alphabet.", "lookalike phishing punycode homograph warning", "switch"),
            new Entry("download_warn", "privacy", "Warn about risky downloads", "Warns when a download is an app or program, disguised as another file type, or comes over plain HTTP.", "download warning apk executable mismatch http", "switch"),
            new Entry("password_guard", "privacy", "Password-field warning", "Banners a page whose password field is on plain HTTP or submits to a different site.", "password field warning http form origin", "switch"),
            new Entry("auto_signout", "privacy", "Automatic sign-out", "Sign out of the relay account after this long without opening the browser. The security dashboard also reports the sign-in token's age and certificate pinning status.", "auto sign out inactivity session token expiry", "button"),
            new Entry("referrer_trim", "privacy", "Trim referrer information", "Other sites are told only which site you came from, not the full page address with its search terms or tokens.", "referrer referer origin trim leak", "switch"),
            new Entry("cname_cloaking", "privacy", "Detect cloaked trackers", "Trackers disguised as part of a site (metrics.example.com pointing at a tracking company) are checked in the background and blocked.", "cname cloaking tracker disguised first party", "switch"),
            new Entry("anomaly_detection", "privacy", "Beaconing and exfiltration alerts", "The background check flags apps contacting the same destination at metronome intervals or moving unusual volumes.", "beaconing exfiltration anomaly pattern alert", "switch"),
            new Entry("doh_resolver", "privacy", "DNS-over-HTTPS resolver", "Which trusted resolver the browser asks for its own protected lookups (fake-IP and cloaked-tracker checks): Cloudflare, Google, Quad9 or AdGuard.", "dns over https doh resolver cloudflare google quad9 adguard", "button"),
            new Entry("category_filter", "privacy", "Category filtering", "Off by default. Malware/phishing, or the family level (also gambling and adult), through filtered resolvers for firewall DNS. Occasional false positives possible.", "category filtering malware phishing gambling adult family", "button"),
            new Entry("app_lock", "privacy", "App lock", "Off by default. Require your phone PIN, pattern or fingerprint to open the browser after it has been in the background. Private tabs also block screenshots while this is on.", "app lock biometric pin fingerprint private screenshot", "switch"),
            new Entry("fingerprint_resistance", "privacy", "Strict fingerprinting resistance", "Off by default, and it can break sites: reduced device detail and slight canvas noise. It can itself look unusual to fingerprinters.", "fingerprinting resistance canvas noise strict", "switch"),
            new Entry("https_only", "privacy", "Only use secure (HTTPS) pages", "Warns before opening a page that starts with http://, which is not encrypted.", "https secure http warning", "switch"),
            new Entry("block_3p_cookies", "privacy", "Block third-party cookies", "Stops other sites setting cookies while you browse. Some sign-ins and embedded content may not work.", "cookies third party", "switch"),
            new Entry("safe_browsing", "privacy", "Safe Browsing warnings are on", "Warns about pages known for phishing or malware.", "safe browsing phishing malware", "info"),
            new Entry("background_security_checks", "privacy", "Background security checks", "The browser checks itself about once a day, when it opens, and when the network changes, fixes what it safely can, and lists anything needing your decision on the security dashboard. Turning this off stops those background checks; “Run security check now” on the dashboard still works.", "background security checks audit vulnerability daily automatic", "switch"),
            new Entry("proxy", "privacy", "Proxy", "Send this browser’s traffic through Tor (using the Orbot app) or a custom proxy you name yourself, or keep it direct. Off by default.", "proxy tor orbot socks5 custom connection anonymous", "button"),
            new Entry("clear_data", "privacy", "Clear browsing data", "Clears the cache, cookies, site data and browsing history. Bookmarks are kept.", "clear data cache cookies history delete", "button"),
            new Entry("clear_on_exit", "privacy", "Clear data on exit", "When on, closing the browser clears history, cookies and cache. Bookmarks, settings and your blocked and allowed lists are always kept.", "clear data on exit close wipe history cookies cache", "switch"),
            new Entry("site_permissions", "privacy", "Site permissions", "Which sites may use your camera, microphone and location. The default for all three is deny.", "site permissions camera microphone location allow deny", "button"),
            new Entry("home_shortcuts", "browsing", "Home shortcuts", "Rename, recolour and reorder the shortcuts on the home page.", "home shortcuts rename colour reorder customise", "button"),
            new Entry("search_shortcuts", "browsing", "Search shortcuts", "Type !w for Wikipedia, !yt for YouTube, !maps, !gh and more in the address bar. Add your own: one per line, shortcut then address with %s for the search words.", "search shortcuts bang wikipedia youtube", "button"),
            new Entry("background_audio", "browsing", "Background audio", "Keep page audio playing when you leave the browser. Some sites pause themselves anyway.", "background audio video play minimise", "switch"),
            new Entry("download_options", "browsing", "Download options each time", "Ask for file name, folder and Wi-Fi-only before each download.", "download rename folder wifi only options", "switch"),
            new Entry("auto_tor_onion", "privacy", "Always use Tor for .onion addresses", "Switch the proxy to Tor automatically for onion sites instead of asking. Orbot must be running.", "onion tor automatic proxy", "switch"),
            new Entry("reader_theme", "browsing", "Reader theme and font", "Sepia, dark or follow the phone; sans, serif or a dyslexia-friendly spacing font.", "reader theme sepia dark font dyslexia", "button"),
            new Entry("data_saver", "browsing", "Data saver (block images)", "Pages load without images; use Load images on this page when you want them.", "data saver block images bandwidth", "switch"),
            new Entry("storage_usage", "browsing", "Storage usage by site", "How much site data is stored, with a way to clear it per site.", "storage usage site data cache clear", "button"),
            new Entry("site_notifications", "privacy", "Site notifications and quiet hours", "WebView sites cannot send push notifications in this browser; quiet hours silence the app's own weekly digest.", "notifications quiet hours site push", "button"),
            new Entry("toolbar_custom", "browsing", "Toolbar buttons", "Choose which toolbar buttons show. The address bar always keeps at least 160dp — layouts that would squeeze it are refused.", "toolbar buttons customise address bar width", "button"),
            new Entry("gestures", "browsing", "Edge swipe actions", "What left-edge and right-edge swipes do.", "gestures swipe edge back forward", "button"),
            new Entry("focus_mode", "browsing", "Focus mode", "Block chosen sites until a time you set.", "focus mode block sites timer distraction", "button"),
            new Entry("accessibility_pack", "browsing", "Accessibility", "High contrast, larger tap targets, reduce motion, colour filter, keyboard shortcuts (Ctrl+T/W/L/R/D).", "accessibility contrast tap targets motion colour filter keyboard dyslexia", "button"),
            new Entry("custom_engines", "browsing", "Custom search engines", "Add your own search engines with a %s template, e.g. https://example.com/?q=%s.", "search engines custom add template", "button"),
            new Entry("home_widgets", "browsing", "Home widgets", "Clock and countdown cards on the home page. Local only, removable, no feeds.", "home widgets clock countdown cards", "button"),
            new Entry("log_explorer", "privacy", "Firewall log explorer", "Search and filter the firewall log, per-app counts, CSV export, temporary allow and network tools.", "firewall log explorer search csv export temporary allow ping dns whois", "button"),
            new Entry("userscripts", "browsing", "Userscripts and custom CSS", "Off by default. Scripts run only on sites you enable and only where their @match pattern fits. A script can see everything on the page — only use ones you trust.", "userscripts custom css tampermonkey script", "button"),
            new Entry("autofill_profile", "browsing", "Address autofill", "Your name, address, postcode and email, stored on this phone only, filled only when you tap Fill my address. Passwords are never stored.", "autofill address name postcode email form", "button"),
            new Entry("sync_e2e", "account", "Encrypted sync", "Bookmarks, proxy profiles and settings, encrypted on this phone before upload. The relay cannot read them. Opt-in; needs sign-in.", "sync encrypted bookmarks devices passphrase", "button"),
            new Entry("account_recovery", "account", "Recovery code and delete account", "Generate a one-time recovery code (no email needed) or delete your account and all relay data.", "recovery code delete account password reset", "button"),
            new Entry("accent_colour", "browsing", "Accent colour", "Burnt orange by default; Material You dynamic colour on Android 12+ as an alternative.", "accent colour orange material you dynamic", "button"),
            new Entry("density", "browsing", "List density", "Comfortable or compact lists.", "density compact comfortable list spacing", "button"),
            new Entry("haptics", "browsing", "Haptics", "Light vibration ticks on toggles and tab switches.", "haptics vibration tick feedback", "switch"),
            new Entry("theme_export", "browsing", "Export or import theme", "Share accent, mode, density and font as a small text code.", "theme export import share accent", "button"),
            new Entry("ui_font", "browsing", "Interface font", "System, serif headings or dyslexia-friendly.", "font typography serif dyslexia interface", "button"),
            new Entry("home_background", "browsing", "Home background", "Plain sand, accent gradient, or hide the security card.", "home background gradient wallpaper card", "button"),
            new Entry("tab_overview_style", "browsing", "Tab overview style", "Grid or list, card size.", "tabs overview grid list cards", "button"),
            new Entry("menu_custom", "browsing", "Menu customisation", "Hide menu groups you never use; everyday actions stay first. Nothing moves into the toolbar.", "menu customise hide pin groups bottom sheet", "button"),
            new Entry("feature_matrix", "browsing", "What this phone supports", "Proxy override, picture-in-picture, client hints and other WebView features on this phone, shown honestly.", "feature matrix webview support proxy pip passkeys capabilities", "button"),
            new Entry("what_leaves_phone", "privacy", "What leaves this phone", "A live plain-English list based on your current settings.", "what leaves phone data flow privacy proxy account suggestions", "button"),
            new Entry("help_pages", "browsing", "Help", "Offline help: firewall, proxy, private tabs, backup, gestures.", "help guide how to firewall proxy backup gestures", "button"),
            new Entry("guest_mode", "browsing", "Guest mode", "Temporary browsing with no history kept, for lending your phone.", "guest mode lend temporary private", "switch"),
            new Entry("home_style", "browsing", "Home style", "Minimal, standard or dashboard home.", "home style minimal dashboard layout", "button"),
            new Entry("usage_insights", "privacy", "Local usage insights", "On-device only stats. Nothing leaves the phone; delete any time.", "insights stats usage local delete", "button"),
            new Entry("tips_off", "browsing", "Tips", "Contextual tips, at most one per session. Turn them off forever here.", "tips hints tutorial off", "switch"),
            new Entry("debug_report", "browsing", "Send debug report", "Preview and send a scrubbed diagnostic report. Auto-send crash reports is a separate opt-in, off by default.", "debug report crash bug diagnostics send", "button"),

            new Entry("appearance", "browsing", "Appearance", "Light, dark, or follow your phone. The browser's own screens go dark; web pages stay as they are.", "appearance dark mode light theme night system", "button"),
            new Entry("ui_text_size", "browsing", "Text size", "Larger text on the browser's own screens. Page text size is separate — it is in the browser menu.", "text size large font accessibility", "button"),
            new Entry("force_dark", "browsing", "Darken web pages", "Asks the browser to darken pages that have no dark style of their own. Off — it can make some sites look odd. Only takes effect while the browser itself is dark, on Android 13 or later.", "dark web pages force dark night", "switch"),
            new Entry("browser_engine", "browsing", "Browser engine", "WebView (Chromium, default) for now. A Gecko (Firefox engine) build is coming soon as a large update of about 100 MB — best on Wi-Fi. When it arrives Gecko stays opt-in here until it is proven; bookmarks, history and settings are kept, but site sign-ins do not carry over, so sites will need signing in again on Gecko.", "engine gecko firefox webview chromium browser", "button"),
            new Entry("desktop_site", "browsing", "Desktop site", "New tabs open the desktop version of pages instead of the mobile version.", "desktop site mobile version", "switch"),
            new Entry("search_engine", "browsing", "Search engine", "The address bar searches with this engine.", "search engine google bing duckduckgo", "button"),
            new Entry("toolbar_position", "browsing", "Toolbar position", "The toolbar and address bar sit at the top of the screen, or at the bottom for one-handed use. The same controls either way.", "toolbar bottom top address bar one handed position", "button"),
            new Entry("hide_toolbar", "browsing", "Hide toolbar on scroll", "The toolbar slides away as you scroll down a page and returns when you scroll up. It never hides while you are typing in the address bar.", "hide toolbar scroll full screen reading", "switch"),
            new Entry("search_suggestions", "browsing", "Search suggestions", "Show suggestions from your search engine as you type, as well as from history and bookmarks. Your query is only sent to the search engine you chose.", "search suggestions engine autocomplete", "switch"),
            new Entry("picture_in_picture", "browsing", "Picture-in-picture for videos",
                    "When you leave the browser while a video is playing, it shrinks to a small overlay window and keeps playing. Tap the overlay to come back. Some sites pause their videos when you leave, and those cannot be kept playing.",
                    "picture in picture pip video overlay youtube floating window background play", "switch"),

            new Entry("bookmarks", "data", "Bookmarks", "Pages you saved.", "bookmarks saved favourites", "button"),
            new Entry("history", "data", "History", "Pages you visited.", "history visited", "button"),
            new Entry("downloads", "data", "Downloads", "Files you downloaded, with open, share and delete.", "downloads files downloaded", "button"),
            new Entry("saved_pages", "data", "Saved pages", "Pages saved to read without a connection.", "saved pages offline reading", "button"),
            new Entry("clear_recent_searches", "data", "Clear recent searches", "Forgets the recent search terms shown in the address bar.", "clear recent searches address bar", "button"),
            new Entry("backup_restore", "data", "Back up and restore", "Save your bookmarks, blocked lists and settings to a file, or restore them from one — so a reinstall does not lose them.", "backup restore export import reinstall", "button"),

            new Entry("app_version", "about", "App version", "", "version app", "text"),
            new Entry("package_name", "about", "Package name", "", "package name", "text"),
            new Entry("build_date", "about", "Build date", "", "build date", "text"),
            new Entry("update_status", "about", "Update status", "", "update status latest version", "text"),
            new Entry("check_updates", "about", "Check for updates", "Checks for a new version now.", "check update", "button"),
            new Entry("install_update", "about", "Install update", "Installs the downloaded update.", "install update", "button"),
            new Entry("default_browser", "about", "Set as default browser", "Make Velnovio Browser the browser that opens links.", "default browser", "button"),
            new Entry("whats_new", "about", "What's new", "See what changed in this version and earlier ones.", "whats new changelog changes history", "button"),
            new Entry("privacy_policy", "about", "Privacy policy", "What the app collects, where it goes and your rights.", "privacy policy data gdpr", "button"),
            new Entry("terms_of_service", "about", "Terms of service", "The terms for using the app and the relay service.", "terms of service tos legal", "button"),
            new Entry("browser_identity", "about", "Browser identity", "The name and user-agent this browser gives websites. Details are also on the download page.", "browser identity user agent useragent name", "text"),
            new Entry("legal_accepted", "about", "Privacy policy and terms accepted", "", "legal accepted version privacy terms", "text")
    ));

    /**
     * Maps an entry id to the heading of the group that entry starts, for groupHeadingFor. Keys
     * are entry ids, not category ids, and are matched exactly, so renaming an entry id without
     * updating its key here silently drops the heading and merges that group into the one before
     * it. Filled only in the static block below and never changed after class loading.
     */
    private static final Map<String, String> GROUP_HEADINGS =
            new HashMap<>();

    static {
        // Read against the network entries' order in ENTRIES, these keys split that category into
        // runs: firewall_toggle to firewall_blocklist, block_doh to fail_closed_about,
        // firewall_per_app to firewall_apps, firewall_log to weekly_summary, network_profiles and
        // current_profile, then crash_reports to crash_reports_view. The order of these put calls
        // does not matter, since a HashMap has no order; the grouping follows only from the order
        // of ENTRIES. No other category has a headed key, so all their entries return null here.
        GROUP_HEADINGS.put("firewall_toggle", "Firewall");
        GROUP_HEADINGS.put("block_doh", "Encrypted DNS & fail-closed");
        GROUP_HEADINGS.put("firewall_per_app", "Blocking & review");
        GROUP_HEADINGS.put("firewall_log", "Logs & notifications");
        GROUP_HEADINGS.put("network_profiles", "Network profiles");
        GROUP_HEADINGS.put("crash_reports", "Diagnostics");
    }

    /**
     * Private so the class cannot be created; all of its state and methods are static.
     */
    private SettingsCatalog() {
    }

    // The labelled group an entry opens, or null for one in an
    // unheaded stretch.
    public static String groupHeadingFor(String key) {
        // A null key also returns null, the same answer as any entry that does not start a group,
        // so callers need no separate null check.
        return key == null ? null : GROUP_HEADINGS.get(key);
    }

    /**
     * Scans CATEGORIES from the start and returns the first whose id equals the argument, or null
     * when none does or the id is null. The comparison is exact and case-sensitive: "network"
     * finds the Network category, but "Network" (its title) finds nothing. Each call costs one
     * pass over the list, at most six comparisons for the catalogue as declared.
     */
    public static Category categoryById(String id) {
        if (id == null) return null;
        for (Category category : CATEGORIES) {
            if (category.id.equals(id)) return category;
        }
        return null;
    }

    /**
     * The same first-match scan over ENTRIES: exact, case-sensitive id comparison, null for a null
     * or unknown id. With more than a hundred entries, a caller that looks up many ids in a loop
     * pays a full scan per miss.
     */
    public static Entry entryById(String id) {
        if (id == null) return null;
        for (Entry entry : ENTRIES) {
            if (entry.id.equals(id)) return entry;
        }
        return null;
    }

    /**
     * Returns a new list on every call, so the caller may change it freely without touching
     * ENTRIES. Entries keep their ENTRIES order. For "account" this gives account_status through
     * account_about and then sync_e2e and account_recovery, because those two are declared further
     * down. A null or unknown category id gives an empty list, never null.
     */
    public static List<Entry> entriesForCategory(String categoryId) {
        List<Entry> result = new ArrayList<>();
        // The early return skips the scan for null; without it the loop would still add nothing,
        // since no entry's categoryId equals null.
        if (categoryId == null) return result;
        for (Entry entry : ENTRIES) {
            if (entry.categoryId.equals(categoryId)) result.add(entry);
        }
        return result;
    }

    /**
     * Tests every entry against the query and keeps those SettingsSearch.matches accepts, in
     * ENTRIES order, in a new list. The query is passed on unchanged, so what a null, blank or
     * mixed-case query does is decided entirely by SettingsSearch.matches. Because the owning
     * category's title is added to each entry's text, a word found only in that title, such as
     * "Browsing", is still tested against every browsing entry. Each entry also triggers a
     * categoryById scan, so a full search is roughly entries times categories comparisons.
     */
    public static List<Entry> searchEntries(String query) {
        List<Entry> result = new ArrayList<>();
        for (Entry entry : ENTRIES) {
            Category category = categoryById(entry.categoryId);
            // An entry whose categoryId names no category gets an empty title here; reading
            // category.title directly would throw a NullPointerException for such an entry, while
            // with "" it is still searched on its own fields.
            String categoryTitle = category == null ? "" : category.title;
            if (SettingsSearch.matches(entry.searchableText(categoryTitle), query)) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Same pattern as searchEntries, but over categories, each tested once against the query.
     * Results keep CATEGORIES order in a new list; an empty list comes back when nothing matches.
     * The id is not part of the text, so a category is found through its title, summary or
     * keywords only. For example, "vpn" appears only in the network category's keywords, so that
     * category is the one it can match among the categories.
     */
    public static List<Category> searchCategories(String query) {
        List<Category> result = new ArrayList<>();
        for (Category category : CATEGORIES) {
            // Single spaces join the fields so the last word of one and the first of the next stay
            // separate, e.g. "Network Firewall, live..." rather than "NetworkFirewall, live...".
            // keywords is never null here because the constructor replaces null with "".
            String haystack = category.title + " " + category.summary + " " + category.keywords;
            if (SettingsSearch.matches(haystack, query)) {
                result.add(category);
            }
        }
        return result;
    }

    /**
     * An immutable description of one settings category: all fields are final and set once in the
     * constructor. id ties entries to it, title appears on screen and in entry search text, and
     * title, summary and keywords together form the category's own search text.
     */
    public static final class Category {
        public final String id;
        public final String title;
        public final String summary;
        public final String keywords;

        public Category(String id, String title, String summary, String keywords) {
            this.id = id;
            this.title = title;
            this.summary = summary;
            // Only keywords is defaulted to the empty string; id, title and summary are stored
            // exactly as given, including null.
            this.keywords = keywords == null ? "" : keywords;
        }
    }

    /**
     * An immutable description of one settings row: its id, the category it belongs to, its label
     * and explanation, extra search words, and its kind. The constructor accepts any kind string
     * without checking it; in ENTRIES it is always one of "text", "button", "switch" or "info".
     */
    public static final class Entry {
        public final String id;
        public final String categoryId;
        public final String title;
        public final String description;
        public final String keywords;
        public final String kind;

        public Entry(String id, String categoryId, String title, String description, String keywords, String kind) {
            this.id = id;
            this.categoryId = categoryId;
            this.title = title;
            // A null description or keywords becomes "", so searchableText never contains the word
            // "null" for these two fields; id, categoryId, title and kind are kept as passed.
            this.description = description == null ? "" : description;
            this.keywords = keywords == null ? "" : keywords;
            this.kind = kind;
        }

        /**
         * Joins title, description, keywords and the given category title with single spaces, in
         * that fixed order. An empty field still leaves its separator, so the text can contain two
         * spaces in a row. For account_status under "Account" the result is "Account  account
         * signed in email Account": the title, an empty description, the keywords, then the
         * category title. The caller chooses the category title, so the same entry can be searched
         * under a different name, or with "" as searchEntries passes for an unknown category.
         */
        public String searchableText(String categoryTitle) {
            return title + " " + description + " " + keywords + " " + categoryTitle;
        }
    }
}
