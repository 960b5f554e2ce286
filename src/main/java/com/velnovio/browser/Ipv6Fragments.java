/*
 * Holds one table of partial IPv6 datagrams keyed by source, destination and fragment id.
 * addFragment parses each packet with PacketUtils, rejects bad or overlapping fragments by
 * dropping their whole datagram, stores payload copies, and when the pieces tile the full length
 * rebuilds one unfragmented packet via finish. Every path that removes an entry goes through
 * dropDatagram or sweepExpired, which subtract its bytes so totalBufferedBytes always equals the
 * sum of the entries' bufferedBytes. Instances are not synchronized.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reassembles IPv6 fragments. Pure Java.
 *
 * Bounded by a per-datagram cap (65535 bytes), an in-progress count cap
 * (16), a total buffered-byte cap (256 KiB), and a 60-second timeout. A
 * datagram with malformed, oversized or overlapping fragments is dropped
 * whole rather than buffered.
 */
public final class Ipv6Fragments {
    public static final int MAX_DATAGRAM_BYTES = 65535;
    public static final int MAX_DATAGRAMS = 16;
    public static final int MAX_TOTAL_BUFFERED_BYTES = 256 * 1024;
    public static final long FRAGMENT_TIMEOUT_MS = 60_000;

    private static final class Segment {
        final int offset;
        final byte[] bytes;

        Segment(int offset, byte[] bytes) {
            this.offset = offset;
            this.bytes = bytes;
        }
    }

    private static final class Reassembly {
        /**
         * Copies of the addresses and unfragmentable headers are taken so later reuse of the
         * caller's buffer cannot change a pending datagram.
         */
        final byte[] src;
        final byte[] dst;
        final long id;
        final int nextHeader;
        final byte[] unfragmentable;
        final long firstSeenMs;
        final List<Segment> segments = new ArrayList<>();
        int bufferedBytes;
        boolean hasFirst;
        /**
         * Stays -1 until the fragment without the more-fragments flag arrives and fixes the
         * datagram's end.
         */
        int totalLength = -1;

        Reassembly(byte[] src, byte[] dst, long id, int nextHeader,
                   byte[] unfragmentable, long firstSeenMs) {
            this.src = src.clone();
            this.dst = dst.clone();
            this.id = id;
            this.nextHeader = nextHeader;
            this.unfragmentable = unfragmentable.clone();
            this.firstSeenMs = firstSeenMs;
        }
    }

    private final Map<String, Reassembly> inProgress = new HashMap<>();
    private int totalBufferedBytes;

    public int inProgressCount() {
        return inProgress.size();
    }

    public int bufferedBytes() {
        return totalBufferedBytes;
    }

    /**
     * Feed one IPv6 packet (whole or fragment). Returns a complete whole
     * packet once its fragments have all arrived; null otherwise, including
     * when the datagram or fragment is dropped.
     */
    public byte[] addFragment(byte[] buf, int off, int len, long nowMs) {
        PacketUtils.Ipv6 ip;
        try {
            // Any parse exception is treated as a non-fragment and ignored, leaving the table
            // untouched.
            ip = PacketUtils.parseIpv6(buf, off, len);
        } catch (Exception malformed) {
            return null;
        }
        if (ip == null || !ip.fragmented) {
            return null;
        }
        // Non-final fragments must be a non-zero multiple of 8 bytes; otherwise
        // drop the whole datagram.
        if ((ip.fragmentMore && ip.fragmentDataLen % 8 != 0) || ip.fragmentDataLen == 0) {
            dropDatagram(key(ip.src, ip.dst, ip.fragmentId));
            return null;
        }
        // Offset plus length beyond 65535 can never form a valid datagram, so the pending datagram
        // is discarded too.
        if (ip.fragmentOffset + ip.fragmentDataLen > MAX_DATAGRAM_BYTES) {
            dropDatagram(key(ip.src, ip.dst, ip.fragmentId));
            return null;
        }
        // Expired entries are swept before the count and byte caps are checked, so stale datagrams
        // free room first.
        sweepExpired(nowMs);
        String key = key(ip.src, ip.dst, ip.fragmentId);
        Reassembly current = inProgress.get(key);
        if (current == null) {
            if (inProgress.size() >= MAX_DATAGRAMS) {
                // At most one entry is evicted per new datagram, which keeps the count at
                // MAX_DATAGRAMS.
                evictOldest();
            }
            // If this first fragment would exceed the byte cap, nothing is created and the
            // fragment is ignored.
            if (totalBufferedBytes + ip.fragmentDataLen > MAX_TOTAL_BUFFERED_BYTES) {
                return null;
            }
            byte[] unfragmentable = new byte[ip.unfragmentableLen];
            if (ip.unfragmentableLen > 0) {
                // The unfragmentable headers are taken from the packet that opens the entry,
                // starting right after the 40-byte base header.
                System.arraycopy(buf, off + 40, unfragmentable,
                        0, ip.unfragmentableLen);
            }
            current = new Reassembly(ip.src, ip.dst, ip.fragmentId,
                    ip.fragmentNextHeader, unfragmentable, nowMs);
            inProgress.put(key, current);
        }
        // Refuse any overlap with a byte we already have, and a final fragment that ends before
        // a byte we already have.
        for (Segment segment : current.segments) {
            if (segmentsOverlap(segment.offset, segment.bytes.length,
                    ip.fragmentOffset, ip.fragmentDataLen) || (!ip.fragmentMore
                    && segment.offset + segment.bytes.length > ip.fragmentOffset + ip.fragmentDataLen)) {
                dropDatagram(key);
                return null;
            }
        }
        // A fragment past the final length is malformed.
        if (current.totalLength >= 0
                && ip.fragmentOffset + ip.fragmentDataLen > current.totalLength) {
            dropDatagram(key);
            return null;
        }
        if (totalBufferedBytes + ip.fragmentDataLen > MAX_TOTAL_BUFFERED_BYTES) {
            // The datagram stays pending, and a later resend of this fragment can still complete
            // it.
            return null; // bounded memory; drop this fragment only
        }
        byte[] payload = new byte[ip.fragmentDataLen];
        System.arraycopy(buf, ip.fragmentDataOff, payload, 0, ip.fragmentDataLen);
        current.segments.add(new Segment(ip.fragmentOffset, payload));
        current.bufferedBytes += ip.fragmentDataLen;
        totalBufferedBytes += ip.fragmentDataLen;
        if (ip.fragmentOffset == 0) {
            current.hasFirst = true;
        }
        if (!ip.fragmentMore) {
            // Only the first final fragment gets here: a second one was refused above, as past the
            // end, as ending before bytes already held, or as an overlap.
            current.totalLength = ip.fragmentOffset + ip.fragmentDataLen;
        }
        if (!isComplete(current)) {
            return null;
        }
        return finish(key, current, buf, off);
    }

    /** Drop anything in flight longer than the timeout. */
    public void sweepExpired(long nowMs) {
        Iterator<Map.Entry<String, Reassembly>> it = inProgress.entrySet().iterator();
        while (it.hasNext()) {
            Reassembly r = it.next().getValue();
            if (nowMs - r.firstSeenMs > FRAGMENT_TIMEOUT_MS) {
                totalBufferedBytes -= r.bufferedBytes;
                it.remove();
            }
        }
    }

    private static boolean segmentsOverlap(int aOffset, int aLen, int bOffset, int bLen) {
        return aOffset < bOffset + bLen && bOffset < aOffset + aLen;
    }

    private boolean isComplete(Reassembly current) {
        // Without the offset-0 piece or a known end the datagram cannot be whole, so sorting is
        // skipped.
        if (!current.hasFirst || current.totalLength < 0) {
            return false;
        }
        // Sorted segments must tile [0, totalLength) exactly.
        List<Segment> sorted = new ArrayList<>(current.segments);
        // Example: pieces (0,1232), (1232,1232), (2464,500) with totalLength 2964 move the cursor
        // to 1232, 2464, 2964, which equals the end, so the datagram is complete.
        sorted.sort((a, b) -> Integer.compare(a.offset, b.offset));
        int cursor = 0;
        for (Segment s : sorted) {
            if (s.offset > cursor) {
                return false; // gap
            }
            cursor = Math.max(cursor, s.offset + s.bytes.length);
            if (cursor >= current.totalLength) {
                return cursor == current.totalLength;
            }
        }
        return cursor == current.totalLength;
    }

    private byte[] finish(String key, Reassembly current, byte[] fragmentBuf,
                          int off) {
        // Reassemble the payload first.
        byte[] payload = new byte[current.totalLength];
        // Overlaps were refused on entry, so each byte of the payload is written by exactly one
        // segment.
        for (Segment s : current.segments) {
            System.arraycopy(s.bytes, 0, payload, s.offset, s.bytes.length);
        }
        // Rebuild one whole packet: 40-byte base IPv6 header + unfragmentable
        // part + payload, with payload length and next header rewritten.
        int totalLen = 40 + current.unfragmentable.length
                + current.totalLength;
        byte[] whole = new byte[totalLen];
        // The base header comes from the fragment that completed the datagram; only payload length
        // at byte 4 and the next header that named the Fragment header are rewritten.
        System.arraycopy(fragmentBuf, off, whole, 0, 40);
        PacketUtils.put16(whole, 4, current.unfragmentable.length + current.totalLength);
        if (current.unfragmentable.length > 0) {
            System.arraycopy(current.unfragmentable, 0, whole,
                    40, current.unfragmentable.length);
        }
        // That is byte 6, or the next-header byte of the last unfragmentable extension header.
        int at = 6;
        for (int type = whole[6] & 0xFF, pos = 40; pos < 40 + current.unfragmentable.length; type = whole[at] & 0xFF) {
            at = pos;
            pos += type == PacketUtils.IPPROTO_AH ? (PacketUtils.u8(whole, pos + 1) + 2) * 4
                    : (PacketUtils.u8(whole, pos + 1) + 1) * 8;
        }
        whole[at] = (byte) current.nextHeader;
        System.arraycopy(payload, 0, whole,
                40 + current.unfragmentable.length,
                current.totalLength);
        // The finished entry is removed so its bytes leave the buffered total before the packet is
        // returned.
        dropDatagram(key);
        return whole;
    }

    private void dropDatagram(String key) {
        Reassembly removed = inProgress.remove(key);
        if (removed != null) {
            totalBufferedBytes -= removed.bufferedBytes;
        }
    }

    /**
     * Oldest means earliest first fragment; with an empty table no entry is dropped.
     */
    private void evictOldest() {
        String oldestKey = null;
        long oldest = Long.MAX_VALUE;
        for (Map.Entry<String, Reassembly> entry : inProgress.entrySet()) {
            if (entry.getValue().firstSeenMs < oldest) {
                oldest = entry.getValue().firstSeenMs;
                oldestKey = entry.getKey();
            }
        }
        if (oldestKey != null) {
            dropDatagram(oldestKey);
        }
    }

    private static String key(byte[] src, byte[] dst, long id) {
        // The id is part of the key, so fragments sharing the same addresses but with different
        // ids are reassembled separately.
        return PacketUtils.addrToString(src) + "|" + PacketUtils.addrToString(dst) + "|" + id;
    }
}
