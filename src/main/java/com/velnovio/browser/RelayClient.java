/*
 * Live monitoring. While signed in and the firewall runs, each run posts the firewall events newer
 * than relay_last_sent_seq to the relay and takes back the relay's rules with their version,
 * rotated pins and a rotated token. A 401 marks the session expired. Every run stores its time,
 * result and pending count, which the Dashboard and Settings show.
 */
package com.velnovio.browser;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST {@code <relay>/firewall/events} with {@code {"events":[{seq,time,app,dest,proto,port,blocked}]}};
 * the reply may carry {@code version} and {@code rules} (block_domains/block_ips/block_apps),
 * {@code pins} and {@code token}. The connection is pinned like the update channel.
 */
public final class RelayClient {

    private RelayClient() {}

    /** Events sent per run; the rest wait for the next run and count as pending. */
    static final int MAX_EVENTS_PER_RUN = 500;
    /** Time between runs while the firewall runs. */
    static final long INTERVAL_MS = 60_000L;

    private static Thread loop;

    /** Starts the runs; the firewall calls this when it comes up. */
    public static synchronized void start(Context context) {
        if (loop != null) return;
        final Context app = context.getApplicationContext();
        loop = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    syncOnce(app);
                    Thread.sleep(INTERVAL_MS);
                }
            } catch (InterruptedException ignored) {
                // stopped
            }
        }, "relay-client");
        loop.setDaemon(true);
        loop.start();
    }

    /** Ends the runs; the firewall calls this when it stops. */
    public static synchronized void stop() {
        if (loop != null) loop.interrupt();
        loop = null;
    }

    /** One run on the calling thread. Signed out, nothing is sent or stored and null is returned. */
    public static String syncOnce(Context ctx) {
        Account.Session session = AccountStore.loadSession(ctx);
        if (session == null || !session.hasToken() || session.relayBaseUrl == null) return null;
        long lastSent = Stores.getRelayLastSentSeq(ctx);
        List<FirewallLog.Event> unsent = new ArrayList<>();
        for (FirewallLog.Event e : FirewallLog.snapshot()) if (e.seq > lastSent) unsent.add(e);
        List<FirewallLog.Event> batch = unsent.subList(0, Math.min(unsent.size(), MAX_EVENTS_PER_RUN));
        int pending = unsent.size();
        String result;
        String url = session.relayBaseUrl + "/firewall/events";
        try {
            JSONArray events = new JSONArray();
            for (FirewallLog.Event e : batch) {
                events.put(new JSONObject().put("seq", e.seq).put("time", e.time).put("app", e.app)
                        .put("dest", e.dest).put("proto", e.proto).put("port", e.port).put("blocked", e.blocked));
            }
            byte[] payload = new JSONObject().put("events", events).toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (conn instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(RelayPinning.socketFactoryForHost(
                            new URL(url).getHost(), RelayPinning.effectivePins(ctx)));
                }
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("User-Agent", BrowserIdentityAndroid.mobile(ctx));
                conn.setRequestProperty("Authorization", Account.authorizationHeader(session.token));
                conn.setRequestProperty(RelayPinning.DEVICE_ID_HEADER, Stores.getOrCreateDeviceId(ctx));
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(payload.length);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload);
                }
                int status = conn.getResponseCode();
                if (Account.isAuthExpired(status)) {
                    AccountStore.markSessionExpired(ctx,
                            "The relay no longer accepts this sign-in, so live monitoring has stopped.");
                    result = "session expired";
                } else if (status != 200) {
                    result = "relay said " + status;
                } else {
                    JSONObject reply = new JSONObject(new String(
                            AppUpdate.readFully(conn.getInputStream(), 256 * 1024), StandardCharsets.UTF_8));
                    if (!batch.isEmpty()) Stores.setRelayLastSentSeq(ctx, batch.get(batch.size() - 1).seq);
                    pending -= batch.size();
                    JSONObject rules = reply.optJSONObject("rules");
                    if (rules != null) RelayRules.applyIfNewer(ctx, rules, reply.optInt("version", 0));
                    JSONArray pins = reply.optJSONArray("pins");
                    if (pins != null) {
                        List<String> list = new ArrayList<>();
                        for (int i = 0; i < pins.length(); i++) list.add(pins.optString(i));
                        RelayPinning.updatePins(ctx, list);
                    }
                    String token = reply.optString("token", "");
                    if (RelayPinning.isUsableRotatedToken(token)) AccountStore.updateToken(ctx, token);
                    result = "synced";
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            result = isPinMismatch(e) ? ctx.getString(R.string.relay_pin_failed) : "failed: " + e.getMessage();
        }
        Stores.setRelayLastSync(ctx, System.currentTimeMillis());
        Stores.setRelayLastResult(ctx, result);
        Stores.setRelayPending(ctx, pending);
        AppLog.add("relay", "sync " + result + ", " + pending + " pending");
        return result;
    }

    private static boolean isPinMismatch(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (String.valueOf(t.getMessage()).contains("pin mismatch")) return true;
        }
        return false;
    }
}
