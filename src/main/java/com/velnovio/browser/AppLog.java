/*
 * Keeps a process-wide bounded queue of app event entries, guarded by the class lock, and mirrors
 * it to storage through Stores. add appends and counts unsaved changes; saveIfNeeded writes once
 * enough changes or time have built up, save writes unconditionally, and both reset the counters.
 * Entries added before load are discarded whenever the store holds any, so load belongs before
 * logging starts. formatLine and formatExport render entries as plain text with FirewallLog's
 * timestamp format.
 */
package com.velnovio.browser;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The in-app readable self-diagnostic log: app EVENTS only (startup,
 * firewall on/off, shutdown timing, relay sync and errors), persisted so it
 * can survive a process death and exportable as readable text.
 *
 * This is app events, NOT network traffic: no traffic content is logged here.
 *
 * In-memory ring first, persisted in batches via {@link #saveIfNeeded} or
 * forced via {@link #save}. RAM is bounded at {@value #MAX_ENTRIES}. The
 * process-wide static ring plus the load() guard make the log survive
 * Activity recreation within a live process: load() keeps a populated ring
 * when the persisted store is empty; otherwise it replaces the ring with the
 * persisted entries.
 */
public final class AppLog {

    /** Bounded RAM AND persisted window. */
    public static final int MAX_ENTRIES = 500;

    /** Background saves are batched: a save happens at most once per this
     *  many milliseconds OR after this many unsaved entries, whichever comes
     *  first. */
    private static final long SAVE_MIN_INTERVAL_MS = 30_000L;
    private static final int SAVE_MAX_PENDING = 20;

    /**
     * One event entry. {@code tag} names the event area (defaults to "app");
     * {@code message} is one line describing what happened.
     */
    public static final class Entry {
        public final long time;
        public final String tag;
        public final String message;

        public Entry(long time, String tag, String message) {
            this.time = time;
            // A null or empty tag becomes "app" and a null message becomes empty, so formatLine
            // never prints "null".
            this.tag = (tag == null || tag.isEmpty()) ? "app" : tag;
            this.message = message == null ? "" : message;
        }
    }

    /** Newest at the tail. */
    private static final ArrayDeque<Entry> ENTRIES = new ArrayDeque<>();

    /**
     * Counts changes since the last write rather than entries: clear increments it too.
     */
    private static int unsaved = 0;
    /**
     * Zero until the first load or save, so the first saveIfNeeded with any unsaved change writes
     * at once because the interval has long passed.
     */
    private static long lastSaveAt = 0L;

    private AppLog() { }

    /**
     * Add an event. Pure in-memory — callers use {@link #saveIfNeeded}
     * (batched) or {@link #save} (forced) to persist.
     */
    public static synchronized void add(String tag, String message) {
        // Line breaks become spaces so every entry stays on one exported line.
        String m = message == null ? "" : message.replace('\n', ' ').replace('\r', ' ');
        ENTRIES.addLast(new Entry(System.currentTimeMillis(), tag, m));
        while (ENTRIES.size() > MAX_ENTRIES) ENTRIES.removeFirst();
        unsaved++;
    }

    /** Oldest-first copy of the ring. */
    public static synchronized List<Entry> snapshot() {
        return new ArrayList<>(ENTRIES);
    }

    public static synchronized int size() {
        return ENTRIES.size();
    }

    /** Empty the ring; counts as an unsaved change. */
    public static synchronized void clear() {
        ENTRIES.clear();
        unsaved++;
    }

    // ---------------- persistence ----------------

    /** Restore from the store. A populated ring is kept when the store is
     *  empty; otherwise the ring is replaced by the persisted entries. */
    public static synchronized void load(Context context) {
        List<Entry> stored = Stores.getAppDebugLog(context);
        if (stored.isEmpty() && !ENTRIES.isEmpty()) return;
        // Any entries already in the ring are discarded here even if they were never saved, and
        // the counters restart from the stored state.
        ENTRIES.clear();
        for (Entry e : stored) ENTRIES.addLast(e);
        // Batch-save state starts from the imported truth.
        unsaved = 0;
        lastSaveAt = System.currentTimeMillis();
    }

    /** Batched store write: saves at most once per
     *  {@value #SAVE_MIN_INTERVAL_MS} ms or after {@value #SAVE_MAX_PENDING}
     *  unsaved entries. A process death can lose only the tail that is both
     *  recent (< 30 s) and few (< 20 entries). */
    public static synchronized void saveIfNeeded(Context context) {
        long now = System.currentTimeMillis();
        if (unsaved == 0) return;
        // Example: 5 unsaved entries with the last save 31 s ago writes; 19 unsaved with 10 s
        // elapsed waits.
        if (unsaved >= SAVE_MAX_PENDING || now - lastSaveAt >= SAVE_MIN_INTERVAL_MS) {
            save(context);
        }
    }

    /** Forced store write of the whole ring. */
    public static synchronized void save(Context context) {
        // The store receives a copy, so later adds leave what is being written unchanged.
        Stores.setAppDebugLog(context, new ArrayList<>(ENTRIES));
        unsaved = 0;
        lastSaveAt = System.currentTimeMillis();
    }

    // ---------------- export ----------------

    /** One entry as a readable line: "timestamp | tag | message". */
    public static String formatLine(Entry e) {
        return FirewallLog.formatTime(e.time) + " | " + e.tag + " | " + e.message;
    }

    /** A self-describing plain-text snapshot for sharing/archiving,
     *  oldest first, stating up front that these are app events and that no
     *  traffic content is included. No I/O. */
    public static synchronized String formatExport(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("Velnovio Browser - App debug log\n");
        sb.append("Exported: ").append(FirewallLog.formatTime(System.currentTimeMillis())).append("\n");
        // The class lock is held throughout, so this count and the lines below come from the same
        // state.
        sb.append("Entries: ").append(ENTRIES.size()).append("\n");
        sb.append("App events, not connections: startup, firewall ")
                .append("on/off, shutdown timing, relay sync and errors. ")
                .append("No traffic content is ever logged.\n");
        sb.append("\n");
        for (Entry e : ENTRIES) {
            sb.append(formatLine(e)).append("\n");
        }
        return sb.toString();
    }
}
