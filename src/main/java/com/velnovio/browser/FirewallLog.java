/*
 * Keeps firewall events in a static deque capped at MAX_EVENTS. The allowed and blocked counters
 * and a sequence counter are updated alongside every add, eviction, clear and load. Every method
 * touching that state is synchronized on the class, so writers on any thread and readers calling
 * snapshot or formatExport see a consistent set. load restores the stored list and next sequence
 * number; add and clear bump an unsaved counter that saveIfNeeded uses to throttle writes through
 * Stores, and save writes both values and resets it. The formatting helpers turn events into the
 * pipe-separated lines of the export.
 */
package com.velnovio.browser;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * In-memory ring buffer of firewall events, persisted through Stores.
 *
 * Records destinations and metadata only, never traffic content.
 */
public final class FirewallLog {

    // Diagnostic logging for the firewall pipeline.
    public static final boolean DIAGNOSTIC_LOGGING = true;

    /**
     * Once the log holds this many events, each add evicts the oldest one.
     */
    public static final int MAX_EVENTS = 1000;   // bounded ring buffer

    public static final class Event {
        public final long time;
        public final String app;
        public final String dest;
        public final String proto;
        public final int port;
        public final boolean blocked;
        public final long seq;       // monotonic sequence number
        public final String note;    // diagnostic detail; null when empty

        public Event(long time, String app, String dest, String proto, int port, boolean blocked, long seq) {
            this(time, app, dest, proto, port, blocked, seq, null);
        }

        public Event(long time, String app, String dest, String proto, int port, boolean blocked, long seq, String note) {
            this.time = time;
            // A null or empty app becomes "unknown", dest becomes "", and an empty note becomes
            // null, so formatLine never prints "null" for these fields. proto is stored as given.
            this.app = (app == null || app.isEmpty()) ? "unknown" : app;
            this.dest = (dest == null || dest.isEmpty()) ? "" : dest;
            this.proto = proto;
            this.port = port;
            this.blocked = blocked;
            this.seq = seq;
            this.note = (note == null || note.isEmpty()) ? null : note;
        }
    }

    /**
     * Oldest event first. allowedCount plus blockedCount always equals its size.
     */
    private static final ArrayDeque<Event> EVENTS = new ArrayDeque<Event>();
    private static int allowedCount;
    private static int blockedCount;
    // persistence
    private static int unsaved;
    /**
     * Time of the last save or load, 0 before either. Together with unsaved it drives the
     * 30-second throttle in saveIfNeeded.
     */
    private static long lastSaveAt;
    // monotonic sequence for events
    private static long nextSeq = 1;

    /** Next sequence number that would be assigned. */
    public static synchronized long nextSeq() { return nextSeq; }

    private FirewallLog() { }

    public static synchronized void add(String app, String dest, String proto, int port, boolean blocked) {
        add(app, dest, proto, port, blocked, null);
    }

    public static synchronized void add(String app, String dest, String proto, int port, boolean blocked, String note) {
        // The sequence number is taken before the increment, so the first event gets 1 and numbers
        // keep rising even across clear.
        EVENTS.addLast(new Event(System.currentTimeMillis(), app, dest, proto, port, blocked, nextSeq++, note));
        // The evicted event's counter is decremented before the new event is counted, which keeps
        // both counts equal to what the deque holds.
        while (EVENTS.size() > MAX_EVENTS) {
            Event removed = EVENTS.removeFirst();
            if (removed.blocked) blockedCount--; else allowedCount--;
        }
        if (blocked) blockedCount++; else allowedCount++;
        // persistence
        unsaved++;
    }

    /**
     * Returns a copy, so callers can iterate while other threads keep adding events.
     */
    public static synchronized List<Event> snapshot() {
        return new ArrayList<Event>(EVENTS);
    }

    public static synchronized int allowed() { return allowedCount; }
    public static synchronized int blocked() { return blockedCount; }
    public static synchronized int size() { return EVENTS.size(); }

    /**
     * nextSeq is left alone so later events never reuse a number. The clear also counts as an
     * unsaved change, so the empty log is written on the next save.
     */
    public static synchronized void clear() {
        EVENTS.clear();
        allowedCount = 0;
        blockedCount = 0;
        unsaved++;
    }

    // persistence (load at boot)
    public static synchronized void load(Context ctx) {
        List<Event> persisted = Stores.getFirewallLog(ctx);
        // An empty store does not wipe events already recorded in memory, nor does any store while
        // memory holds changes not saved yet (new events, or a clear). In that case the counters,
        // nextSeq and unsaved are all left unchanged.
        if (unsaved > 0 || (persisted.isEmpty() && !EVENTS.isEmpty())) {
            return;
        }
        EVENTS.clear();
        allowedCount = 0;
        blockedCount = 0;
        long maxSeq = 0;
        for (Event e : persisted) {
            EVENTS.addLast(e);
            if (e.blocked) blockedCount++; else allowedCount++;
            if (e.seq > maxSeq) maxSeq = e.seq;
        }
        long storedNext = Stores.getFirewallNextSeq(ctx);
        // nextSeq only moves forward, taking the largest of its current value, the highest loaded
        // seq plus one, and the stored value. Current 1, highest seq 40 and stored 57 give 57.
        if (maxSeq >= nextSeq) nextSeq = maxSeq + 1;
        if (storedNext > nextSeq) nextSeq = storedNext;
        unsaved = 0;
        lastSaveAt = System.currentTimeMillis();
    }

    // persistence
    public static synchronized void saveIfNeeded(Context ctx) {
        long now = System.currentTimeMillis();
        if (unsaved == 0) {
            return;
        }
        // A save needs at least one unsaved change, plus either 100 changes piled up or 30 s
        // passed since the last save or load. Five changes after 10 s wait; five changes after 31
        // s are saved.
        if (unsaved < 100 && now - lastSaveAt < 30_000) {
            return;
        }
        save(ctx);
    }

    public static synchronized void save(Context ctx) {
        Stores.setFirewallLog(ctx, new ArrayList<Event>(EVENTS));
        Stores.setFirewallNextSeq(ctx, nextSeq);
        unsaved = 0;
        lastSaveAt = System.currentTimeMillis();
    }

    public static String formatTime(long ms) {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe and
        // this method is not synchronized. Times use the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date(ms));
    }

    /**
     * Single event as a log line: the same base columns as the export (no header block),
     * plus the diagnostic note when present.
     */
    public static String formatLine(Event e) {
        // Columns are time | app | dest | proto/port | BLOCKED or ALLOWED, followed by | note when
        // a note is present.
        String line = formatTime(e.time) + " | " + e.app + " | " + e.dest + " | " + e.proto + "/" + e.port
                + " | " + (e.blocked ? "BLOCKED" : "ALLOWED");
        if (e.note != null) {
            line = line + " | " + e.note;
        }
        return line;
    }

    /**
     * The header counts are the running totals, which match the listed events. Events follow
     * oldest first.
     */
    public static synchronized String formatExport(Context ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append("Velnovio Browser - Firewall log\n");
        sb.append("Exported: ").append(formatTime(System.currentTimeMillis())).append("\n");
        sb.append("Allowed: ").append(allowedCount).append(" - Blocked: ").append(blockedCount).append("\n");
        sb.append("The log records destinations and metadata only. ")
          .append("No traffic content is ever logged.\n");
        if (DIAGNOSTIC_LOGGING) {
            // state what diagnostic detail is recorded
            sb.append("Diagnostic logging is on: UDP flows record ")
              .append("protect() results, reply counts and ")
              .append("UDP checksums; failed TCP connections record ")
              .append("the protect result, connect time and failure ")
              .append("reason.\n");
        }
        sb.append("\n");
        for (Event e : EVENTS) {
            sb.append(formatLine(e)).append("\n");
        }
        return sb.toString();
    }
}
