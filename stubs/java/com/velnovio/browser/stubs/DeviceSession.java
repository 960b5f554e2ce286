/*
 * Stand-in for the Android device (screen, touch, keyboard, back key and activity stack), run by
 * Device.main. Not a test: its one @Test opens an activity in Robolectric, prints the screen as
 * text and carries out the commands typed on stdin until "quit" or the last activity finishes.
 */
package com.velnovio.browser.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velnovio.browser.PacketUtils;
import com.velnovio.browser.Stores;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {ShadowRendererWebView.class, FakeTun.OwnerShadow.class, DeviceDownloads.class})
public class DeviceSession {
    private static final String HELP = "commands: tap X | long X | type [FIELD] TEXT | enter [FIELD] | back | menu"
            + " | pick TEXT (dialog item/button, menu item, spinner item, system screen choice) | wait [SECONDS]"
            + " | read X (a text in full) | lookup NAME (another app's DNS lookup, through the firewall)"
            + " | alarms (time passes: every set alarm goes off)"
            + " | intent shortcut ID | intent widget | intent view URL (the launcher's shortcut, a tap on the search"
            + " widget, a link from another app; -Ddevice.intent=\"view URL\" sends one as the first start) | quit\n"
            + "  X and FIELD: an id name (as printed after #), @N as printed, or a shown text; quote FIELD when it has spaces; \\n in TEXT types a new line\n"
            + "  tap WebView T | long WebView T: a finger on the page's link or image whose text, alt text or address is T";

    /** One activity on the stack, with the request code and requester its result goes back to. */
    private static final class Screen {
        final ActivityController<? extends Activity> ctl;
        final int requestCode;
        final Screen from;
        boolean resumed = true;
        final List<Object[]> results = new ArrayList<>();
        Screen(ActivityController<? extends Activity> ctl, int requestCode, Screen from) {
            this.ctl = ctl; this.requestCode = requestCode; this.from = from;
        }
    }

    private final PrintStream out = System.out;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Screen> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private FakeTun tun;
    private int lookups;
    private Menu menu;
    private Spinner spinner;
    private int toastsSeen;
    /** The search widget on the home screen, placed at the first tap. */
    private int widget = -1;
    private final java.util.Set<android.app.Notification> notificationsSeen =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /** Where the document picker stand-in saves and finds files. */
    private final java.io.File documents = new java.io.File(System.getProperty("device.documents",
            System.getProperty("java.io.tmpdir") + "/velnovio-documents"));
    /** The platform's runtime-permission screen (Activity.requestPermissions), the names it asks for and its answers. */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    /** A system screen (VPN consent, document picker, PIN, permission) waiting for an answer: its intent, request code and requester. */
    private Intent system;
    private int systemRequest;
    private Screen systemFrom;
    /** The shown views of the window that takes input, as last printed; "@N" names the Nth. */
    private final List<View> handles = new ArrayList<>();

    @Test
    public void session() throws Exception {
        String name = System.getProperty("device.activity", "");
        String via = System.getProperty("device.intent", "");
        Intent first = !via.isEmpty() ? outside(via) : name.isEmpty() ? launcher() : new Intent().setClassName(app,
                name.contains(".") ? name : app.getPackageName() + "." + name);
        standIns();
        if (first != null) start(first, -1);
        if (stack.isEmpty()) {
            out.println("Nothing to start: name an activity, e.g. -Dexec.args=DownloadsActivity");
            return;
        }
        settle();
        follow();
        if (!stack.isEmpty()) show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        while (!stack.isEmpty()) {
            out.print("> ");
            out.flush();
            String line = in.readLine();
            if (line == null) break;
            if (System.console() == null) out.println(line);
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("quit")) break;
            try {
                command(line);
                settle();
                follow();
                if (stack.isEmpty()) out.println("(the app has closed)");
                else show();
            } catch (Throwable t) {
                report(t);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) close(stack.get(i));
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
    }

    /** Starts the servers this machine lacks on free local ports and points the app at them. */
    private void standIns() throws Exception {
        StubPageServer pages = StubPageServer.start(0);
        StubListServer lists = StubListServer.start(0);
        Stores.setStringSetting(app, "blocklist_base_url", lists.baseUrl());
        tun = FakeTun.install();
        // The platform's VPN consent screen is asked for until the person allows it once.
        ShadowVpnService.setPrepareResult(new Intent().setClassName("com.android.vpndialogs",
                "com.android.vpndialogs.ConfirmDialog"));
        // The device has a screen lock (a PIN), which app lock asks for on its own system screen.
        shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setIsDeviceSecure(true);
        documents.mkdirs();
        StubRelay relay = StubRelay.start(0);
        publishRelease(relay);
        ResolverStandIn dns = ResolverStandIn.start("localhost A 127.0.0.1\n" + StubPageServer.TRACKER_HOST + " A 127.0.0.1\n"
                + "example.com A 192.0.2.10\n");
        if (System.getProperty("velnovio.dns") == null) System.setProperty("velnovio.dns", dns.dnsSetting());
        if (System.getProperty("velnovio.doh") == null) System.setProperty("velnovio.doh", dns.dohSetting());
        out.println("Stand-ins: pages " + pages.url("index.html") + " | blocklists " + lists.baseUrl()
                + " | relay " + relay.url() + " (Settings > Account, relay field) | DNS " + System.getProperty("velnovio.dns")
                + ", DoH " + System.getProperty("velnovio.doh") + " | documents " + documents
                + "\nType help for the commands.");
    }

    /**
     * The relay publishes a release, as the real one does: this build's resource APK as the installed
     * version, or, with -Ddevice.update=CODE:NAME, as that version (a newer one starts the update jobs).
     */
    private void publishRelease(StubRelay relay) throws Exception {
        java.util.Properties config = new java.util.Properties();
        try (java.io.InputStream in = getClass().getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        android.content.pm.PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        String[] update = System.getProperty("device.update", self.versionCode + ":" + self.versionName).split(":", 2);
        relay.publish(new java.io.File(config.getProperty("android_resource_apk")), Integer.parseInt(update[0]),
                update.length > 1 ? update[1] : update[0], 32 * 1024);
    }

    private void report(Throwable t) {
        StackTraceElement[] st = t.getStackTrace();
        if (st.length > 0 && st[0].getClassName().equals(DeviceSession.class.getName())) {
            out.println("! " + t.getMessage());
            return;
        }
        out.println("! " + t);
        for (int i = 0; i < Math.min(4, st.length); i++) out.println("!   at " + st[i]);
    }

    private void command(String line) throws Exception {
        int sp = line.indexOf(' ');
        String cmd = sp < 0 ? line : line.substring(0, sp);
        String arg = sp < 0 ? "" : line.substring(sp + 1).trim();
        Menu open = menu;
        Spinner openSpinner = spinner;
        menu = null;
        spinner = null;
        if (system != null && !cmd.equals("wait")) {
            if (cmd.equals("pick")) answerSystem(arg);
            else if (cmd.equals("back")) answerSystem(null);
            else out.println("(a system screen is open: pick one of its choices, or back)");
            return;
        }
        switch (cmd) {
            case "tap": if (!onPage(arg, false)) touch(find(arg), false); break;
            case "long": if (!onPage(arg, true)) touch(find(arg), true); break;
            case "type": type(arg); break;
            case "enter": enter(arg); break;
            case "back": back(); break;
            case "menu": openMenu(); break;
            case "pick": pick(arg, open, openSpinner); break;
            case "wait": waitFor(arg.isEmpty() ? 1 : Double.parseDouble(arg)); break;
            case "lookup": lookup(arg); break;
            case "read": out.println(label(find(arg))); break;
            case "alarms": alarms(); break;
            case "intent": {
                Intent sent = outside(arg);
                // Sent from the home screen or another app: the app was left first.
                Screen left = stack.get(stack.size() - 1);
                if (left.resumed) left.ctl.userLeaving().pause().stop();
                left.resumed = false;
                start(sent, -1);
                break;
            }
            default: out.println(HELP);
        }
    }

    // ── Activities ───────────────────────────────────────────────────────

    private Intent launcher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo r = app.getPackageManager().resolveActivity(main, 0);
        return r == null ? null : main.setClassName(app, r.activityInfo.name);
    }

    /**
     * What the launcher or another app sends: the intent of a launcher shortcut by its id in
     * res/xml/shortcuts.xml (with the NEW_TASK and CLEAR_TASK a static shortcut starts with), the
     * PendingIntent that SearchWidgetProvider puts on the widget's box, tapped, or a link to view.
     */
    private Intent outside(String arg) throws Exception {
        String[] p = arg.split("\\s+", 2);
        String rest = p.length > 1 ? p[1] : "";
        if (p[0].equals("view") && !rest.isEmpty()) {
            return new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(rest)).addCategory(Intent.CATEGORY_BROWSABLE)
                    .setPackage(app.getPackageName());
        }
        if (p[0].equals("widget")) {
            android.appwidget.AppWidgetManager wm = android.appwidget.AppWidgetManager.getInstance(app);
            if (widget < 0) widget = shadowOf(wm).createWidget(com.velnovio.browser.SearchWidgetProvider.class,
                    com.velnovio.browser.R.layout.widget_search);
            shadowOf(wm).getViewFor(widget).findViewById(com.velnovio.browser.R.id.widgetSearchBox).performClick();
            return shadowOf(app).getNextStartedActivity();
        }
        if (p[0].equals("shortcut")) {
            android.content.res.XmlResourceParser x = app.getResources().getXml(com.velnovio.browser.R.xml.shortcuts);
            String ns = "http://schemas.android.com/apk/res/android";
            boolean named = false;
            for (int e = x.next(); e != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; e = x.next()) {
                if (e != org.xmlpull.v1.XmlPullParser.START_TAG) continue;
                if (x.getName().equals("shortcut")) named = rest.equals(x.getAttributeValue(ns, "shortcutId"));
                else if (named && x.getName().equals("intent")) {
                    // Only the first intent under the named shortcut is used. For a shortcut with
                    // several intents, Android launches the last one and puts the earlier ones
                    // beneath it on the back stack.
                    return new Intent(x.getAttributeValue(ns, "action")).setClassName(x.getAttributeValue(ns, "targetPackage"),
                            x.getAttributeValue(ns, "targetClass")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
            }
            throw new IllegalArgumentException("no shortcut \"" + rest + "\" in res/xml/shortcuts.xml");
        }
        throw new IllegalArgumentException("intent shortcut ID | intent widget | intent view URL");
    }

    private Activity top() {
        return stack.get(stack.size() - 1).ctl.get();
    }

    /** Opens the activity an intent names inside this app; anything else is only reported. */
    private void start(Intent intent, int requestCode) {
        String cls = null;
        if (intent.getComponent() != null) {
            if (intent.getComponent().getPackageName().equals(app.getPackageName())) {
                cls = intent.getComponent().getClassName();
            }
        } else {
            ResolveInfo r = app.getPackageManager().resolveActivity(intent, 0);
            if (r != null && app.getPackageName().equals(r.activityInfo.packageName)) cls = r.activityInfo.name;
        }
        Class<? extends Activity> type;
        try {
            type = cls == null ? null : Class.forName(cls, true, getClass().getClassLoader()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            type = null;
        }
        String action = String.valueOf(intent.getAction());
        // A permission request opens this screen even when every name it asks for is already
        // granted; Android answers such a request at once, without showing anything. Only with a
        // request code of 0 or more does it wait here for an answer, as do the document, PIN and
        // VPN screens.
        if (type == null && !stack.isEmpty() && (action.equals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                || requestCode >= 0 && (action.equals(Intent.ACTION_CREATE_DOCUMENT)
                || action.equals(Intent.ACTION_OPEN_DOCUMENT) || action.equals(Intent.ACTION_GET_CONTENT)
                || action.equals(android.app.KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL)
                || action.equals(REQUEST_PERMISSIONS)
                || "com.android.vpndialogs".equals(intent.getComponent() == null ? null : intent.getComponent().getPackageName())))) {
            system = intent;
            systemRequest = requestCode;
            systemFrom = stack.get(stack.size() - 1);
            return;
        }
        // Apart from the system screens above, an intent that leaves the app is only printed. No
        // other app's activity, chooser or settings page opens, as one would on a device.
        if (type == null) {
            out.println("(outside the app" + (cls == null ? "" : ", " + cls + " is not in the build") + ": "
                    + describe(intent) + ")");
            return;
        }
        // The launch flags, as Android applies them: CLEAR_TASK finishes every activity; CLEAR_TOP those above the
        // open one, which with SINGLE_TOP (or when on top with SINGLE_TOP alone) gets onNewIntent instead of a new one.
        int flags = intent.getFlags(), at = stack.size() - 1;
        // Only the intent's flags count here. A launchMode set in the manifest, which Android also
        // applies, is never read, so such an activity stacks like a standard one.
        // FLAG_ACTIVITY_NEW_TASK without CLEAR_TASK adds to the one stack, with no separate task.
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0, clearTask = (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) while (at >= 0 && stack.get(at).ctl.get().getClass() != type) at--;
        else if (at >= 0 && (!singleTop || stack.get(at).ctl.get().getClass() != type)) at = -1;
        for (int i = clearTask ? 0 : at < 0 ? stack.size() : singleTop ? at + 1 : at; i < stack.size(); i++) stack.get(i).ctl.get().finish();
        if (!clearTask && at >= 0 && singleTop) {
            Screen s = stack.get(at);
            if (s.resumed) s.ctl.pause();
            s.ctl.newIntent(intent);
            if (s.resumed) s.ctl.resume();
            return;
        }
        Screen from = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (from != null && from.resumed) from.ctl.pause();
        Screen s = new Screen(Robolectric.buildActivity(type, intent), requestCode, from);
        try {
            s.ctl.setup();
        } finally {
            if (from != null && from.resumed) {
                from.ctl.stop();
                from.resumed = false;
            }
        }
        stack.add(s);
    }

    /** Opens what was started, drops finished activities with their results, resumes the top one. */
    private void follow() {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            try {
                start(next.intent, next.requestCode);
            } catch (RuntimeException e) {
                report(e);
            }
        }
        shadowOf(app).clearNextStartedActivities();
        Intent svc;
        while ((svc = shadowOf(app).getNextStartedService()) != null) service(svc, true);
        while ((svc = shadowOf(app).getNextStoppedService()) != null) service(svc, false);
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen s = stack.get(i);
            if (!s.ctl.get().isFinishing()) continue;
            stack.remove(i);
            ShadowActivity sa = shadowOf(s.ctl.get());
            if (s.requestCode >= 0 && s.from != null) {
                s.from.results.add(new Object[] {s.requestCode, sa.getResultCode(), sa.getResultIntent()});
            }
            close(s);
        }
        if (stack.isEmpty()) return;
        Screen top = stack.get(stack.size() - 1);
        if (top.resumed) return;
        top.ctl.restart();
        for (Object[] r : top.results) {
            shadowOf(top.ctl.get()).callOnActivityResult((Integer) r[0], (Integer) r[1], (Intent) r[2]);
        }
        top.results.clear();
        top.ctl.resume();
        top.resumed = true;
        settle();
        follow(); // what the resumed activity starts in turn (the next first-run gate)
    }

    /** Runs a started service of this app (the firewall) and destroys it when it is stopped. */
    private void service(Intent intent, boolean start) {
        if (intent.getComponent() == null) return;
        String cls = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = services.remove(cls);
        try {
            if (start) {
                if (c == null) {
                    c = Robolectric.buildService(Class.forName(cls, true, getClass().getClassLoader())
                            .asSubclass(Service.class), intent).create();
                }
                // Every start passes flags 0 and start id 1. Android gives each start request its
                // own new start id, so here the service sees each start with the same id.
                c.withIntent(intent).startCommand(0, 1);
                services.put(cls, c);
            } else if (c != null) {
                // A stop destroys the service at once. Android keeps a stopped service alive while
                // clients are still bound to it, and bindings are not modelled here.
                c.destroy();
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            report(e);
        }
    }

    /** What an intent leaving the app asks for, with its extras (a chooser's own intent unwrapped). */
    private static String describe(Intent intent) {
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        StringBuilder b = new StringBuilder(intent.toString());
        if (inner != null) b.append(" of ").append(describe(inner));
        else if (intent.getExtras() != null) {
            for (String k : intent.getExtras().keySet()) b.append(' ').append(k).append('=').append(clip(String.valueOf(intent.getExtras().get(k))));
        }
        return b.toString();
    }

    /** The system screen's answer: a choice (OK, Allow, Save or a file name), or null for Back/Cancel. */
    private void answerSystem(String choice) {
        String action = String.valueOf(system.getAction());
        boolean consent = system.getAction() == null;
        Intent data = null;
        if (choice != null && !choice.equalsIgnoreCase("cancel")) {
            if (action.equals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)) {
                if (!choice.equalsIgnoreCase("allow")) throw new IllegalArgumentException("nothing to pick called \"" + choice + "\"");
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            } else if (action.equals(android.app.KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL)) {
                // Any OK counts as the right PIN: nothing is asked for or checked. The platform's
                // screen returns OK only after the device credential has been entered.
                if (!choice.equalsIgnoreCase("ok")) throw new IllegalArgumentException("nothing to pick called \"" + choice + "\"");
            } else if (action.equals(REQUEST_PERMISSIONS)) {
                if (!choice.equalsIgnoreCase("allow") && !choice.equalsIgnoreCase("don't allow")) {
                    throw new IllegalArgumentException("nothing to pick called \"" + choice + "\"");
                }
                if (choice.equalsIgnoreCase("allow")) shadowOf(app).grantPermissions(system.getStringArrayExtra(PERMISSION_NAMES));
            } else if (consent) {
                if (!choice.equalsIgnoreCase("ok")) throw new IllegalArgumentException("nothing to pick called \"" + choice + "\"");
                ShadowVpnService.setPrepareResult(null);
            } else {
                java.io.File f = Intent.ACTION_CREATE_DOCUMENT.equals(system.getAction())
                        ? (choice.equalsIgnoreCase("save") ? newDocument() : null) : new java.io.File(documents, choice);
                if (f == null || !f.isFile()) throw new IllegalArgumentException("nothing to pick called \"" + choice + "\"");
                // A document provider's address, read and written through the file.
                android.net.Uri uri = android.net.Uri.parse("content://com.android.externalstorage.documents/document/"
                        + android.net.Uri.encode(f.getName()));
                shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
                    try {
                        return new java.io.FileInputStream(f);
                    } catch (java.io.IOException e) {
                        throw new IllegalStateException(e);
                    }
                });
                shadowOf(app.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
                    try {
                        return new java.io.FileOutputStream(f);
                    } catch (java.io.IOException e) {
                        throw new IllegalStateException(e);
                    }
                });
                data = new Intent().setData(uri);
            }
        }
        Screen s = systemFrom;
        Intent asked = system;
        system = null;
        if (!stack.contains(s)) return;
        if (s.resumed) s.ctl.pause();
        if (REQUEST_PERMISSIONS.equals(asked.getAction())) {
            String[] names = asked.getStringArrayExtra(PERMISSION_NAMES);
            int[] results = new int[names.length];
            for (int i = 0; i < names.length; i++) results[i] = app.checkSelfPermission(names[i]);
            // Handed back as the system does, so the activity may ask again later.
            shadowOf(s.ctl.get()).receiveResult(asked, Activity.RESULT_OK,
                    new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results));
        } else if (systemRequest >= 0) {
            shadowOf(s.ctl.get()).callOnActivityResult(systemRequest, choice == null || choice.equalsIgnoreCase("cancel")
                    ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        }
        s.ctl.resume();
        s.resumed = true;
    }

    /** The file Save creates: the suggested title in the documents folder, numbered when taken. */
    private java.io.File newDocument() {
        String title = system.getStringExtra(Intent.EXTRA_TITLE);
        if (title == null || title.isEmpty()) title = "document";
        java.io.File f = new java.io.File(documents, title);
        for (int n = 1; f.exists(); n++) f = new java.io.File(documents, n + "-" + title);
        try {
            f.createNewFile();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot create " + f, e);
        }
        return f;
    }

    private void close(Screen s) {
        if (s.resumed) s.ctl.pause().stop();
        s.resumed = false;
        s.ctl.destroy();
    }

    /** Runs what the main looper has due, letting real background threads finish quick work. */
    private void settle() {
        // Main-looper work runs only between commands, here and in waitFor, not continuously as on
        // a device. The 50 ms real pause gives background threads a chance, not a promise, to post
        // their results before the looper's clock is moved 100 ms ahead.
        ShadowLooper.shadowMainLooper().idle();
        try {
            Thread.sleep(50);
        } catch (InterruptedException ignored) { }
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
    }

    private void waitFor(double seconds) throws InterruptedException {
        // Time passes in 100 ms steps, real sleep and looper clock together. For example, wait 1.5
        // runs 15 steps, while wait 0.05 still runs one full step of 100 ms.
        for (long ms = 0; ms < seconds * 1000; ms += 100) {
            Thread.sleep(100);
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
        }
    }

    /** Another app on the device looks a name up: the query goes into the tun, the answer comes out. */
    private void lookup(String name) throws Exception {
        if (!com.velnovio.browser.FirewallService.isRunning()) {
            out.println("(the firewall is off: the lookup does not pass through it)");
            return;
        }
        byte[] q = new byte[12 + name.length() + 2 + 4];
        PacketUtils.put16(q, 0, ++lookups);
        PacketUtils.put16(q, 2, 0x0100);
        PacketUtils.put16(q, 4, 1);
        int p = 12;
        for (String label : name.split("\\.")) {
            q[p++] = (byte) label.length();
            for (char c : label.toCharArray()) q[p++] = (byte) c;
        }
        PacketUtils.put16(q, p + 1, 1); // type A, class IN
        PacketUtils.put16(q, p + 3, 1);
        tun.write(PacketUtils.buildUdpPacket(PacketUtils.parseIp("10.0.0.2"), PacketUtils.parseIp("10.0.0.1"),
                40000 + lookups % 20000, 53, q, 0, q.length));
        byte[] reply = tun.read(5000);
        PacketUtils.Ipv4 ip = reply == null ? null : PacketUtils.parseIpv4(reply, 0, reply.length);
        PacketUtils.Udp u = ip == null ? null : PacketUtils.parseUdp(reply, 0, ip.ihl, ip.totalLength);
        if (u == null) {
            out.println("(lookup) " + name + ": no answer");
            return;
        }
        List<PacketUtils.DnsAnswer> answers = PacketUtils.parseDnsAnswers(
                java.util.Arrays.copyOfRange(reply, u.payloadOff, u.payloadOff + u.payloadLen), 0, u.payloadLen);
        out.println("(lookup) " + name + " -> " + (answers.isEmpty() ? "no address" : PacketUtils.addrToString(answers.get(0).rdata)));
    }

    /** Time passes: each alarm the app has set goes off once (a repeating one stays set). */
    private void alarms() throws Exception {
        android.app.AlarmManager am = app.getSystemService(android.app.AlarmManager.class);
        List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> set = new ArrayList<>(shadowOf(am).getScheduledAlarms());
        if (set.isEmpty()) out.println("(no alarm is set)");
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : set) {
            // Alarms set with a listener instead of a PendingIntent are skipped, and the rest fire
            // at once, whatever their trigger times. Android also calls listeners, and fires each
            // alarm only when it is due.
            if (a.operation == null) continue;
            out.println("(alarm) " + shadowOf(a.operation).getSavedIntent());
            if (a.getIntervalMs() == 0) am.cancel(a.operation);
            a.operation.send();
        }
    }

    // ── Input ────────────────────────────────────────────────────────────

    private Dialog topDialog() {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && (d.getOwnerActivity() == null || d.getOwnerActivity() == top())) found = d;
        }
        return found;
    }

    /** The window that takes input: an open dialog, else the top activity's content. */
    private View root() {
        Dialog d = topDialog();
        return d != null ? d.getWindow().getDecorView() : top().findViewById(android.R.id.content);
    }

    private View find(String target) {
        View v = tryFind(target);
        if (v == null) throw new IllegalArgumentException("no shown view \"" + target + "\"" + (topDialog() != null ? " in the open dialog" : ""));
        return v;
    }

    private View tryFind(String target) {
        if (target.matches("@\\d+") && Integer.parseInt(target.substring(1)) < handles.size()) {
            return handles.get(Integer.parseInt(target.substring(1)));
        }
        List<View> all = new ArrayList<>();
        collect(root(), all);
        for (View v : all) if (target.equals(idName(v))) return v;
        String t = target.toLowerCase();
        View found = null;
        // A shown text that names both a title and a button is the button's.
        for (int pass = 0; pass < 2 && found == null; pass++) {
            for (View v : all) {
                String l = label(v);
                if (pass == 0 ? target.equalsIgnoreCase(l) : !t.isEmpty() && l.toLowerCase().contains(t)) {
                    if (v.isClickable()) return v;
                    if (found == null) found = v;
                }
            }
        }
        return found;
    }

    private void collect(View v, List<View> all) {
        if (!v.isShown()) return;
        all.add(v);
        if (v instanceof ViewGroup && !(v instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), all);
        }
    }

    /** A finger on v: the first clickable view from v up takes it, else the list row that holds v. */
    private void touch(View v, boolean longPress) {
        // The target is found by walking up the parents, and clicks are called directly, so no
        // touch events are dispatched. A view drawn on top, an OnTouchListener or an intercepting
        // parent neither sees nor blocks the press, as it would on a screen.
        View t = v;
        while (t != null && !(t instanceof Spinner) && !t.isClickable() && !t.isLongClickable()
                && !(t.getParent() instanceof AdapterView && !(t.getParent() instanceof Spinner))) {
            t = t.getParent() instanceof View ? (View) t.getParent() : null;
        }
        if (t instanceof Spinner && !longPress) {
            if (t.isEnabled()) spinner = (Spinner) t;
            return;
        }
        if (t == null || !t.isEnabled()) {
            out.println("(nothing reacts)");
        } else if (t.isClickable() || t.isLongClickable()) {
            if (!longPress) t.performClick();
            else if (!t.isLongClickable() || !t.performLongClick()) out.println("(no long-press action)");
        } else {
            AdapterView<?> list = (AdapterView<?>) t.getParent();
            int pos = list.getPositionForView(t);
            if (!longPress) list.performItemClick(t, pos, list.getItemIdAtPosition(pos));
            else if (!list.showContextMenuForChild(t)) out.println("(no long-press action)");
        }
    }

    /** "WebView T": a finger on the shown page's link or image named T, as the renderer stand-in finds it. */
    private boolean onPage(String arg, boolean longPress) {
        if (!arg.startsWith("WebView ")) return false;
        List<View> all = new ArrayList<>();
        collect(root(), all);
        WebView page = null;
        for (View v : all) if (page == null && v instanceof WebView) page = (WebView) v;
        if (page == null) return false;
        ShadowRendererWebView renderer = Shadow.extract(page);
        String text = arg.substring("WebView ".length()).trim();
        if (longPress ? renderer.hit(text) == null : !renderer.tap(text)) {
            out.println("(no " + (longPress ? "link or image" : "link") + " \"" + text + "\" on the page)");
        } else if (longPress) {
            touch(page, true);
        }
        return true;
    }

    /** Splits a leading quoted or single-word field name off the rest. */
    private static String[] fieldAndText(String arg) {
        if (arg.startsWith("\"") && arg.indexOf('"', 1) > 0) {
            int end = arg.indexOf('"', 1);
            return new String[] {arg.substring(1, end), arg.substring(end + 1).trim()};
        }
        int sp = arg.indexOf(' ');
        return sp < 0 ? new String[] {arg, ""} : new String[] {arg.substring(0, sp), arg.substring(sp + 1)};
    }

    private EditText focusedField() {
        View f = root().findFocus();
        if (f instanceof EditText) return (EditText) f;
        List<View> all = new ArrayList<>();
        collect(root(), all);
        for (View v : all) if (v instanceof EditText) return (EditText) v;
        throw new IllegalStateException("no text field is shown" + (topDialog() != null ? " in the open dialog" : ""));
    }

    private void type(String arg) {
        String[] ft = fieldAndText(arg);
        View v = ft[1].isEmpty() ? null : tryFind(ft[0]);
        EditText field = v instanceof EditText ? (EditText) v : focusedField();
        String text = v instanceof EditText ? ft[1] : arg;
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) text = text.substring(1, text.length() - 1);
        text = text.replace("\\n", "\n"); // the return key in a multi-line field
        field.requestFocus();
        // The whole text is set in one call, replacing what was there. A keyboard inserts at the
        // cursor one edit at a time, so a TextWatcher here sees a single change instead of one per
        // key.
        field.setText(text);
        field.setSelection(field.length());
    }

    /** The keyboard's action key: the field's IME action (Done when it names none). */
    private void enter(String arg) {
        View v = arg.isEmpty() ? focusedField() : find(arg);
        if (!(v instanceof TextView)) throw new IllegalArgumentException("not a text field");
        int action = ((TextView) v).getImeOptions() & EditorInfo.IME_MASK_ACTION;
        v.requestFocus();
        ((TextView) v).onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
    }

    private void back() {
        Dialog d = topDialog();
        if (d != null) d.onBackPressed();
        else top().onBackPressed();
    }

    private void openMenu() {
        // A new menu is built and onCreateOptionsMenu runs each time the menu is opened, whereas
        // Android creates the options menu once, until invalidateOptionsMenu, and calls only
        // onPrepareOptionsMenu on each later showing. The activity's methods are called directly,
        // so items that fragments would add are absent.
        RoboMenu m = new RoboMenu(top());
        if (top().onCreateOptionsMenu(m) && top().onPrepareOptionsMenu(m) && !menuItems(m).isEmpty()) menu = m;
        else out.println("(no options menu)");
    }

    private static int best(List<CharSequence> labels, String want) {
        for (int i = 0; i < labels.size(); i++) if (want.equalsIgnoreCase(String.valueOf(labels.get(i)))) return i;
        for (int i = 0; i < labels.size(); i++) {
            if (String.valueOf(labels.get(i)).toLowerCase().contains(want.toLowerCase())) return i;
        }
        return -1;
    }

    private void pick(String want, Menu open, Spinner openSpinner) {
        Dialog d = topDialog();
        if (d instanceof AlertDialog) {
            AlertDialog ad = (AlertDialog) d;
            CharSequence[] items = items(ad);
            int i = items == null ? -1 : best(List.of(items), want);
            if (i >= 0) {
                shadowOf(ad).clickOnItem(i);
                return;
            }
            List<CharSequence> labels = new ArrayList<>();
            List<Button> buttons = buttons(ad);
            for (Button b : buttons) labels.add(b.getText());
            i = best(labels, want);
            if (i >= 0) {
                buttons.get(i).performClick();
                return;
            }
        }
        if (open != null) {
            List<CharSequence> labels = new ArrayList<>();
            List<MenuItem> items = menuItems(open);
            for (MenuItem m : items) labels.add(m.getTitle());
            int i = best(labels, want);
            if (i >= 0 && items.get(i).hasSubMenu()) {
                menu = items.get(i).getSubMenu();
            } else if (i >= 0) {
                // The activity's onOptionsItemSelected is called directly. An item's own click
                // listener, which Android tries first, is skipped, and fragments never see the
                // selection.
                if (items.get(i).isEnabled()) top().onOptionsItemSelected(items.get(i));
            }
            if (i >= 0) return;
        }
        if (openSpinner != null) {
            List<CharSequence> labels = new ArrayList<>();
            Adapter a = openSpinner.getAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++) labels.add(String.valueOf(a.getItem(i)));
            int i = best(labels, want);
            if (i >= 0) {
                openSpinner.setSelection(i);
                return;
            }
        }
        View shown = d != null ? tryFind(want) : null;
        if (shown == null) throw new IllegalArgumentException("nothing to pick called \"" + want + "\"");
        touch(shown, false);
    }

    private static CharSequence[] items(AlertDialog ad) {
        // A dialog with a message shows no list: the platform puts one or the other in its content.
        return ad.getListView() == null || !ad.getListView().isShown() ? null : shadowOf(ad).getItems();
    }

    private static List<Button> buttons(AlertDialog ad) {
        List<Button> out = new ArrayList<>();
        for (int w : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL,
                DialogInterface.BUTTON_POSITIVE}) {
            Button b = ad.getButton(w);
            if (b != null && b.getVisibility() == View.VISIBLE && b.getText().length() > 0) out.add(b);
        }
        return out;
    }

    private static List<MenuItem> menuItems(Menu m) {
        List<MenuItem> out = new ArrayList<>();
        for (int i = 0; i < m.size(); i++) if (m.getItem(i).isVisible()) out.add(m.getItem(i));
        return out;
    }

    // ── Output ───────────────────────────────────────────────────────────

    private String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() >>> 24 == 0) return null; // ids set in code name no resource
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String label(View v) {
        CharSequence s = null;
        if (v instanceof TextView) {
            s = ((TextView) v).getText();
            if (s.length() == 0) s = ((TextView) v).getHint();
        }
        if (v instanceof Spinner && ((Spinner) v).getSelectedItem() != null) s = String.valueOf(((Spinner) v).getSelectedItem());
        if (s == null || s.length() == 0) s = v.getContentDescription();
        return s == null ? "" : s.toString();
    }

    private static String clip(CharSequence s) {
        String t = String.valueOf(s).replace('\n', '/');
        return t.length() > 160 ? t.substring(0, 157) + "..." : t;
    }

    private void show() {
        Activity a = top();
        handles.clear();
        collect(root(), handles);
        out.println("== " + a.getClass().getSimpleName() + " \"" + a.getTitle() + "\" ==");
        ViewGroup content = a.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) dump(content.getChildAt(i), 1);
        Dialog d = topDialog();
        if (d instanceof AlertDialog) {
            AlertDialog ad = (AlertDialog) d;
            out.println("-- dialog \"" + clip(String.valueOf(shadowOf(ad).getTitle())) + "\" --");
            CharSequence message = shadowOf(ad).getMessage();
            if (message != null && message.length() > 0) out.println("  " + String.valueOf(message).replace("\n", "\n  "));
            CharSequence[] items = items(ad);
            ListView lv = ad.getListView();
            for (int i = 0; items != null && i < items.length; i++) {
                boolean choice = lv != null && lv.getChoiceMode() != ListView.CHOICE_MODE_NONE;
                out.println("  * " + clip(items[i]) + (choice ? (lv.isItemChecked(i) ? " [x]" : " [ ]") : ""));
            }
            if (shadowOf(ad).getView() != null) dump(shadowOf(ad).getView(), 1);
            StringBuilder b = new StringBuilder("  buttons:");
            for (Button button : buttons(ad)) b.append(" [").append(button.getText()).append(']');
            if (!buttons(ad).isEmpty()) out.println(b);
        } else if (d != null) {
            out.println("-- dialog --");
            dump(d.getWindow().getDecorView(), 1);
        }
        if (system != null && system.getComponent() != null && system.getAction() == null) {
            out.println("-- system screen \"Connection request\" --\n  " + a.getApplicationInfo().loadLabel(a.getPackageManager())
                    + " wants to set up a VPN connection that allows it to monitor network traffic.\n  buttons: [Cancel] [OK]");
        } else if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(system == null ? null : system.getAction())) {
            out.println("-- system screen \"Install unknown apps\" --\n  Allow from this source: "
                    + (a.getPackageManager().canRequestPackageInstalls() ? "[x]" : "[ ]") + "\n  buttons: [Cancel] [Allow]");
        } else if (Intent.ACTION_CREATE_DOCUMENT.equals(system == null ? null : system.getAction())) {
            out.println("-- system screen \"Save to " + documents + "\" --\n  name: "
                    + system.getStringExtra(Intent.EXTRA_TITLE) + "\n  buttons: [Cancel] [Save]");
        } else if (android.app.KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL.equals(system == null ? null : system.getAction())) {
            out.println("-- system screen \"" + system.getCharSequenceExtra("android.app.extra.TITLE")
                    + "\" --\n  Confirm your PIN\n  buttons: [Cancel] [OK]");
        } else if (REQUEST_PERMISSIONS.equals(system == null ? null : system.getAction())) {
            out.println("-- system screen \"Allow " + a.getApplicationInfo().loadLabel(a.getPackageManager()) + " to use "
                    + String.join(", ", system.getStringArrayExtra(PERMISSION_NAMES)) + "?\" --\n  buttons: [Don't allow] [Allow]");
        } else if (system != null) {
            out.println("-- system screen \"Open from " + documents + "\" --");
            String[] names = documents.list();
            if (names != null) {
                java.util.Arrays.sort(names);
                for (String n : names) out.println("  * " + n);
            }
            out.println("  buttons: [Cancel]");
        }
        if (menu != null) {
            out.println("-- menu --");
            for (MenuItem m : menuItems(menu)) {
                out.println("  * " + m.getTitle() + (m.hasSubMenu() ? " >" : "")
                        + (m.isCheckable() ? (m.isChecked() ? " [x]" : " [ ]") : "") + (m.isEnabled() ? "" : " (disabled)"));
            }
        }
        if (spinner != null) {
            out.println("-- choices --");
            Adapter ad = spinner.getAdapter();
            for (int i = 0; ad != null && i < ad.getCount(); i++) out.println("  * " + clip(String.valueOf(ad.getItem(i))));
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            out.println("(toast) " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
        }
        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            if (notificationsSeen.add(n)) {
                out.println("(notification) " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + ": "
                        + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
            }
        }
    }

    private void dump(View v, int depth) {
        if (!v.isShown()) return;
        String id = idName(v);
        String text = label(v);
        if (id != null || !text.isEmpty() || v.isClickable() || v instanceof AdapterView || v instanceof WebView
                || v instanceof Checkable) {
            Class<?> c = v.getClass();
            while (c.getSimpleName().isEmpty()) c = c.getSuperclass();
            StringBuilder b = new StringBuilder("  ".repeat(depth)).append(c.getSimpleName());
            if (id != null) b.append(" #").append(id);
            else if ((text.isEmpty() || v.isClickable()) && handles.contains(v)) b.append(" @").append(handles.indexOf(v));
            if (v instanceof EditText) {
                b.append(" [").append(clip(((EditText) v).getText())).append(']');
                if (((EditText) v).getText().length() == 0 && ((EditText) v).getHint() != null) {
                    b.append(" hint \"").append(((EditText) v).getHint()).append('"');
                }
            } else if (!text.isEmpty()) {
                b.append(" \"").append(clip(text)).append('"');
            }
            if (v instanceof Checkable) b.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
            if (v instanceof AdapterView && !(v instanceof Spinner)) {
                Adapter a = ((AdapterView<?>) v).getAdapter();
                b.append(" (").append(a == null ? 0 : a.getCount()).append(" items)");
            }
            if (v instanceof WebView) b.append(' ').append(((WebView) v).getUrl()).append(" \"").append(((WebView) v).getTitle()).append('"');
            if (!v.isEnabled()) b.append(" (disabled)");
            out.println(b);
            depth++;
        }
        if (v instanceof ViewGroup && !(v instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), depth);
        }
    }
}
