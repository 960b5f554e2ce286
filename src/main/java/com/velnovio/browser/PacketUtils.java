/*
 * Converts between raw packet bytes and structured views for a tunnel. The u8/u16/u32 readers and
 * the put16/put32 writers underlie everything else. The header parsers turn packet bytes into
 * Ipv4, Ipv6, Tcp and Udp objects, and the parseIpv6 overload that takes a byte array also walks
 * IPv6 extension headers. The builders assemble new packets for the tunnel-to-client direction,
 * and they always fill each checksum last, after every byte it covers is in place. The DNS part
 * reads single-question queries through readName, builds block or error replies that echo the
 * question bytes, and pulls A/AAAA records out of responses. No state is kept between calls, and
 * every returned packet is a newly allocated array.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Byte-level packet helpers: IPv4/IPv6 header parsing, TCP/UDP header
 * parsing and construction, ICMPv6 construction, the Internet checksum and
 * pseudo-header checksums, IP string conversion, a {@code /proc/net} line
 * parser, and minimal DNS parsing and response building.
 *
 * <p>Everything here operates on explicit byte arrays and offsets. All
 * multi-byte fields on the wire are big-endian; the {@code u16} helpers read
 * them as unsigned ints (0–65535) and {@code u8} reads a single unsigned
 * byte.
 *
 * <p>The constants at the top are the IANA protocol, TCP flag and ICMPv6
 * type numbers the parsers and builders use.
 */
public final class PacketUtils {

    // ---- protocol numbers ---------------------------------------------------

    /** IP protocol number for ICMP ({@code 1}). */
    public static final int IPPROTO_ICMP = 1;
    /** IP protocol number for TCP ({@code 6}). */
    public static final int IPPROTO_TCP = 6;
    /** IP protocol number for UDP ({@code 17}). */
    public static final int IPPROTO_UDP = 17;

    // ---- IP protocol numbers ----------------------------------------------

    /** IPv6 Hop-by-Hop Options header ({@code 0}). */
    public static final int IPPROTO_HOPOPT = 0;
    /** IPv6 Routing header ({@code 43}); walked just like Hop-by-Hop by the parser. */
    public static final int IPPROTO_ROUTING = 43;
    /** IPv6 Fragment header ({@code 44}); a fragment's payload is never parsed as transport. */
    public static final int IPPROTO_FRAGMENT = 44;
    /** IPv6 Destination Options header ({@code 60}); walked just like Hop-by-Hop by the parser. */
    public static final int IPPROTO_DSTOPTS = 60;
    /** IPv6 Authentication Header ({@code 51}); skipped by the parser using its 4-byte length units. */
    public static final int IPPROTO_AH = 51;
    /** IPv6 Encapsulating Security Payload ({@code 50}); refused by the parser. */
    public static final int IPPROTO_ESP = 50;
    /** IPv6 "No Next Header" ({@code 59}); refused by the parser like ESP. */
    public static final int IPPROTO_NONE = 59;
    /** IPv6 next-header / protocol number for ICMPv6 ({@code 58}). */
    public static final int IPPROTO_ICMPV6 = 58;

    // ---- TCP flag bits ------------------------------------------------------

    /** TCP FIN flag bit ({@code 0x01}): sender has finished sending. */
    public static final int TCP_FIN = 0x01;
    /** TCP SYN flag bit ({@code 0x02}): synchronize sequence numbers (connection open). */
    public static final int TCP_SYN = 0x02;
    /** TCP RST flag bit ({@code 0x04}): abort the connection. */
    public static final int TCP_RST = 0x04;
    /** TCP PSH flag bit ({@code 0x08}): push buffered data to the receiver. */
    public static final int TCP_PSH = 0x08;
    /** TCP ACK flag bit ({@code 0x10}): the acknowledgment-number field is significant. */
    public static final int TCP_ACK = 0x10;

    // ---- ICMPv6 message types ----------------------------------------------

    /** ICMPv6 Destination Unreachable type ({@code 1}). */
    public static final int ICMPV6_DEST_UNREACH = 1;
    /** ICMPv6 Packet Too Big type ({@code 2}). */
    public static final int ICMPV6_PACKET_TOO_BIG = 2;
    /** ICMPv6 Echo Request type ({@code 128}). */
    public static final int ICMPV6_ECHO_REQUEST = 128;
    /** ICMPv6 Echo Reply type ({@code 129}). */
    public static final int ICMPV6_ECHO_REPLY = 129;
    /** ICMPv6 Router Solicitation type ({@code 133}). */
    public static final int ICMPV6_ROUTER_SOLICIT = 133;
    /** ICMPv6 Router Advertisement type ({@code 134}). */
    public static final int ICMPV6_ROUTER_ADVERT = 134;
    /** ICMPv6 Neighbor Solicitation type ({@code 135}). */
    public static final int ICMPV6_NEIGHBOR_SOLICIT = 135;
    /** ICMPv6 Neighbor Advertisement type ({@code 136}). */
    public static final int ICMPV6_NEIGHBOR_ADVERT = 136;

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private PacketUtils() {
    }

    // ---------------------------------------------------------------------
    // Numeric readers
    // ---------------------------------------------------------------------

    /** Unsigned byte at {@code offset} (0–255). */
    public static int u8(byte[] b, int offset) {
        // Masking with 0xFF undoes Java's sign extension, so the byte 0x80 reads as 128 rather
        // than -128.
        return b[offset] & 0xFF;
    }

    /** Big-endian unsigned 16-bit at {@code offset} (0–65535). */
    public static int u16(byte[] b, int offset) {
        // Example: the bytes 0x1F 0x90 give (0x1F << 8) | 0x90 = 8080. There is no bounds check,
        // so an offset at the last index throws ArrayIndexOutOfBoundsException.
        return ((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF);
    }

    /** Big-endian unsigned 32-bit at {@code offset}, returned as a non-negative long. */
    public static long u32(byte[] b, int offset) {
        // Each byte is widened to long before shifting, so a first byte of 0x80 or more cannot
        // make the result negative; FF FF FF FF yields 4294967295, not -1.
        return ((long) (b[offset] & 0xFF) << 24)
                | ((long) (b[offset + 1] & 0xFF) << 16)
                | ((long) (b[offset + 2] & 0xFF) << 8)
                | (long) (b[offset + 3] & 0xFF);
    }

    /**
     * Writes the low 16 bits of {@code v} into {@code b} at {@code offset} in
     * big-endian order, overwriting two bytes.
     */
    public static void put16(byte[] b, int offset, int v) {
        // The byte casts keep only the low eight bits of each shift, so bits above 16 in v are
        // dropped: 0x12345 writes 0x23 0x45.
        b[offset] = (byte) (v >> 8);
        b[offset + 1] = (byte) v;
    }

    /**
     * Writes the low 32 bits of {@code v} into {@code b} at {@code offset} in
     * big-endian order, overwriting four bytes.
     */
    public static void put32(byte[] b, int offset, long v) {
        // Only the low 32 bits of v survive, so a sequence number incremented past 0xFFFFFFFF is
        // written as its low 32 bits.
        b[offset] = (byte) (v >> 24);
        b[offset + 1] = (byte) (v >> 16);
        b[offset + 2] = (byte) (v >> 8);
        b[offset + 3] = (byte) v;
    }

    // ---------------------------------------------------------------------
    // IP address helpers
    // ---------------------------------------------------------------------

    /** Renders a big-endian 32-bit IPv4 address integer as a dotted-quad string. */
    public static String ipToString(int ip) {
        // The shifts are arithmetic, but each octet is masked, so an address with a high first
        // octet still renders correctly even though it is a negative int: 0xC0A80105 gives
        // 192.168.1.5.
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
                + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    /** Reads a 4-byte IPv4 address at {@code offset} as a big-endian 32-bit integer (inverse of {@link #ipToBytes}). */
    public static int ipFromBytes(byte[] b, int offset) {
        // Addresses with a first octet of 128 or more come back as negative ints; they are meant
        // to be handled as 32-bit patterns, not compared numerically.
        return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16)
                | ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
    }

    /**
     * Encodes a 32-bit IPv4 address integer (as produced by {@link
     * #parseIp(String)}) as a 4-byte big-endian array. Inverse of
     * {@link #ipFromBytes}.
     */
    public static byte[] ipToBytes(int ip) {
        // The casts keep the low byte of each shift, which is the same layout put32 produces, so
        // ipFromBytes(ipToBytes(x), 0) returns x.
        return new byte[] {
                (byte) (ip >> 24), (byte) (ip >> 16), (byte) (ip >> 8), (byte) ip
        };
    }

    /**
     * Parses a dotted-quad IPv4 string into a 32-bit big-endian integer, or
     * {@code -1} if the string is not exactly four in-range octets.
     */
    public static int parseIp(String value) {
        if (value == null) {
            return -1;
        }
        // String.split drops trailing empty fields, so "1.2.3.4." still yields four parts and
        // parses, while "1..2.3" yields an empty field that fails below.
        String[] parts = value.split("\\.");
        if (parts.length != 4) {
            return -1;
        }
        int ip = 0;
        for (String part : parts) {
            int v;
            try {
                // Integer.parseInt accepts a leading sign and leading zeros, so "+1" and "001" are
                // both read as 1. An empty field throws and is reported as -1.
                v = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                return -1;
            }
            if (v < 0 || v > 255) {
                return -1;
            }
            ip = (ip << 8) | v;
        }
        return ip;
    }

    // ---- IPv6 address helpers -----------------------------------------------

    /** True when {@code addr} is a 16-byte IPv6 address (as opposed to a 4-byte IPv4 one). */
    public static boolean isIpv6Address(byte[] addr) {
        return addr != null && addr.length == 16;
    }

    /**
     * Renders an IPv4 (4-byte) address as a dotted quad or an IPv6 (16-byte)
     * address in compressed form; any other length gives an empty string.
     */
    public static String addrToString(byte[] addr) {
        if (addr == null) {
            return "";
        }
        // Only the array length picks the family; any length other than 4 or 16 gives "" rather
        // than throwing.
        if (addr.length == 4) {
            return ipToString(ipFromBytes(addr, 0));
        }
        if (addr.length == 16) {
            return ipv6ToString(addr);
        }
        return "";
    }

    /**
     * Renders a 16-byte IPv6 address in compressed RFC 5952 form: the longest
     * run of two or more zero groups collapses to {@code ::} (an isolated
     * zero group stays as {@code 0}); IPv4-mapped addresses render as
     * {@code ::ffff:a.b.c.d}. Returns {@code null} for anything that is not
     * exactly 16 bytes.
     */
    public static String ipv6ToString(byte[] addr) {
        if (addr == null || addr.length != 16) {
            return null;
        }
        // IPv4-mapped form: 80 zero bits, two ff bytes, then the v4 address.
        boolean mapped = true;
        // All ten leading bytes must be zero before the ff ff test below can treat the address as
        // IPv4-mapped.
        for (int i = 0; i < 10; i++) {
            if (addr[i] != 0) {
                mapped = false;
            }
        }
        if (mapped && (addr[10] & 0xFF) == 0xFF && (addr[11] & 0xFF) == 0xFF) {
            return "::ffff:" + (addr[12] & 0xFF) + "." + (addr[13] & 0xFF)
                    + "." + (addr[14] & 0xFF) + "." + (addr[15] & 0xFF);
        }
        int[] g = new int[8];
        for (int i = 0; i < 8; i++) {
            // Byte pairs are combined into eight 16-bit groups, each in the range 0 to 0xFFFF,
            // before the zero-run search.
            g[i] = ((addr[i * 2] & 0xFF) << 8) | (addr[i * 2 + 1] & 0xFF);
        }
        // Longest run of zero groups (first one wins ties, per RFC 5952).
        int bestStart = -1;
        int bestLen = 0;
        int runStart = -1;
        int runLen = 0;
        // A single pass tracks the current zero run. bestLen changes only when a run is strictly
        // longer, so when two runs are equal the earlier one is kept.
        for (int i = 0; i < 8; i++) {
            if (g[i] == 0) {
                if (runStart < 0) {
                    runStart = i;
                    runLen = 1;
                } else {
                    runLen++;
                }
                if (runLen > bestLen) {
                    bestLen = runLen;
                    bestStart = runStart;
                }
            } else {
                runStart = -1;
                runLen = 0;
            }
        }
        // Example: for 2001:db8:0:0:1:0:0:1, groups 2–3 and 5–6 tie at length 2, so the first run
        // is compressed, giving 2001:db8::1:0:0:1.
        if (bestLen < 2) {
            // A lone zero group is not compressed.
            bestLen = 0;
            bestStart = -1;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            // Groups inside the chosen run emit nothing except one "::" at the start of the run.
            // The colon check below then stops a third colon from following it.
            if (bestStart >= 0 && i >= bestStart && i < bestStart + bestLen) {
                if (i == bestStart) {
                    sb.append("::");
                }
                continue;
            }
            // A separator is added only when the builder is non-empty and does not already end in
            // ':', so a group directly after "::" is not written as ":::".
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ':') {
                sb.append(':');
            }
            // toHexString produces lowercase digits without leading zeros, so 0x0db8 is written as
            // db8.
            sb.append(Integer.toHexString(g[i]));
        }
        return sb.length() == 0 ? "::" : sb.toString();
    }

    /**
     * Parses an IPv6 literal (any standard compressed form, a zone id is
     * stripped) into 16 big-endian bytes, or returns {@code null} when the
     * string is not a valid IPv6 address.
     */
    public static byte[] parseIpv6(String value) {
        if (value == null) {
            return null;
        }
        // Trimming and lowercasing come first, so "FE80::1%eth0" and "fe80::1%eth0" parse the same
        // way.
        String v = value.trim().toLowerCase(Locale.US);
        // Strip a zone id if present.
        int zone = v.indexOf('%');
        // Everything from the first '%' onward is discarded, so "fe80::1%wlan0" parses as fe80::1.
        // A string that is only a zone id becomes empty and is rejected just below.
        if (zone >= 0) {
            v = v.substring(0, zone);
        }
        if (v.isEmpty()) {
            return null;
        }
        // Split around the single permitted "::".
        int idx = v.indexOf("::");
        // A second "::" would leave it unclear how many zero groups each one stands for, so the
        // whole string is refused.
        if (idx >= 0 && v.indexOf("::", idx + 2) >= 0) {
            return null;
        }
        // When "::" is present, the text splits into a head before it and a tail after it, and
        // either may be empty. Without "::", the whole string is the head and the tail is empty.
        String headStr = idx >= 0 ? v.substring(0, idx) : v;
        String tailStr = idx >= 0 ? v.substring(idx + 2) : "";
        int[] head = parseV6Groups(headStr);
        int[] tail = parseV6Groups(tailStr);
        if (head == null || tail == null) {
            return null;
        }
        int headCount = head.length;
        int tailCount = tail.length;
        // With "::", at most seven explicit groups are allowed so that it stands for at least one
        // zero group. Without it, exactly eight are required, and an embedded IPv4 tail counts as
        // two. Example: "2001:db8::1" gives head [0x2001, 0xdb8] and tail [1], so 8 - 1 - 2 = 5
        // zero groups are filled in.
        if (idx >= 0) {
            // "::" stands for at least one zero group.
            if (headCount + tailCount > 7) {
                return null;
            }
        } else if (headCount + tailCount != 8) {
            return null;
        }
        int[] groups = new int[8];
        int out = 0;
        for (int group : head) {
            groups[out++] = group;
        }
        // fill is zero whenever no "::" was present, because head plus tail must already equal
        // eight groups.
        int fill = 8 - tailCount - headCount;
        for (int i = 0; i < fill; i++) {
            groups[out++] = 0;
        }
        for (int group : tail) {
            groups[out++] = group;
        }
        if (out != 8) {
            return null;
        }
        byte[] r = new byte[16];
        for (int i = 0; i < 8; i++) {
            // Each group is written high byte first, which is the order ipv6ToString reads back.
            r[i * 2] = (byte) (groups[i] >> 8);
            r[i * 2 + 1] = (byte) groups[i];
        }
        return r;
    }

    /** Parses the colon-separated groups of a "::"-less IPv6 segment, or null on error. */
    private static int[] parseV6Groups(String part) {
        // An empty segment means "::" was at the start or end of the address, so it contributes no
        // groups.
        if (part.isEmpty()) {
            return new int[0];
        }
        // The -1 limit keeps trailing empty fields, so a stray colon such as "1:" produces an
        // empty field and is rejected rather than silently dropped.
        String[] fields = part.split(":", -1);
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < fields.length; i++) {
            String f = fields[i];
            if (f.isEmpty()) {
                return null; // ":::" or a stray leading/trailing single colon
            }
            if (f.contains(".")) {
                // An embedded IPv4 tail, legal only as the last two groups.
                if (i != fields.length - 1) {
                    return null;
                }
                int v4 = parseIp(f);
                if (v4 == -1) {
                    return null;
                }
                // The 32-bit IPv4 value is split into two 16-bit groups. The masks also clear the
                // sign bits for addresses whose first octet is 128 or more.
                out.add((v4 >> 16) & 0xFFFF);
                out.add(v4 & 0xFFFF);
            } else {
                // Allowing at most four hex digits keeps each group within 16 bits; parseInt with
                // radix 16 rejects other non-hex text.
                if (f.length() > 4) {
                    return null;
                }
                try {
                    out.add(Integer.parseInt(f, 16));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        int[] r = new int[out.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = out.get(i);
        }
        return r;
    }

    /**
     * Canonicalizes an IP string: IPv4 loses leading zeros
     * ({@code 192.168.001.005} → {@code 192.168.1.5}) and IPv6 becomes
     * compressed lowercase form. Anything unparseable is returned trimmed and
     * lowercased as-is.
     */
    public static String normalizeIp(String value) {
        if (value == null) {
            return "";
        }
        String v = value.trim().toLowerCase(Locale.US);
        if (v.contains(":")) {
            byte[] bytes = parseIpv6(v);
            return bytes != null ? ipv6ToString(bytes) : v;
        }
        if (v.contains(".")) {
            int ip = parseIp(v);
            // A failed parse returns the trimmed, lowercased text, so the result is always a
            // string but not necessarily a valid address.
            return ip != -1 ? ipToString(ip) : v;
        }
        // Text with neither ':' nor '.', such as a bare number, is returned unchanged apart from
        // trimming and lowercasing.
        return v;
    }

    // ---------------------------------------------------------------------
    // Checksums (RFC 1071 ones'-complement)
    // ---------------------------------------------------------------------

    /**
     * Internet checksum over {@code length} bytes of {@code b} starting at
     * {@code offset}. A trailing odd byte is treated as if padded with a
     * zero byte. Returns the 16-bit ones'-complement result ready to store.
     */
    public static int checksum(byte[] b, int offset, int length) {
        // A long accumulator cannot overflow in practice, because each addition is at most 0xFFFF
        // and about 2^47 words would be needed to fill it.
        long sum = 0;
        int end = offset + length;
        int i = offset;
        // Words are summed as big-endian pairs. This gives the value in network order, ready to
        // store with put16.
        while (i + 1 < end) {
            sum += ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
            i += 2;
        }
        if (i < end) {
            // Example: the three bytes 01 02 03 sum as 0x0102 + 0x0300 = 0x0402.
            sum += (b[i] & 0xFF) << 8; // odd trailing byte, zero pad
        }
        // End-around carry folding repeats because one fold can carry again: 0x1FFFF becomes
        // 0xFFFF + 1 = 0x10000, then 0x0001.
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        // This is the complement of the folded sum. Running the function over a header that
        // already holds a correct checksum returns 0.
        return (int) (~sum & 0xFFFF);
    }

    /**
     * TCP checksum including the IPv4 pseudo-header (source address,
     * destination address, protocol 6, and TCP segment length). The checksum
     * field inside {@code b} must be zeroed before calling.
     *
     * @param srcIp  source IPv4 address as a big-endian integer (see {@link #parseIp(String)})
     * @param dstIp  destination IPv4 address as a big-endian integer
     * @param b      buffer containing the TCP segment (header + payload)
     * @param offset offset of the TCP segment within {@code b}
     * @param length TCP segment length in bytes
     * @return the 16-bit ones'-complement checksum to store in the TCP header
     */
    public static int tcpChecksum(int srcIp, int dstIp, byte[] b, int offset, int length) {
        // The pseudo-header is added as 16-bit words: each address contributes its high and low
        // halves, then protocol 6 and the segment length. The & 0xFFFF masks stop the arithmetic
        // shift of a negative int address from adding sign bits.
        long sum = 0;
        // Pseudo-header.
        sum += (srcIp >> 16) & 0xFFFF;
        sum += srcIp & 0xFFFF;
        sum += (dstIp >> 16) & 0xFFFF;
        sum += dstIp & 0xFFFF;
        sum += IPPROTO_TCP;
        // length must be the TCP segment length alone, header plus payload, not the IP total
        // length; buildTcpPacket passes tcpLen here.
        sum += length;
        int end = offset + length;
        int i = offset;
        // Segment bytes are summed with the same pairing and odd-byte zero padding as checksum().
        while (i + 1 < end) {
            sum += ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
            i += 2;
        }
        if (i < end) {
            sum += (b[i] & 0xFF) << 8; // odd trailing byte, zero pad
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        // The caller stores this value as it is; TCP has no substitution for a zero result.
        return (int) (~sum & 0xFFFF);
    }

    /**
     * UDP checksum including the IPv4 pseudo-header (source address,
     * destination address, protocol 17, and UDP datagram length). A computed
     * value of {@code 0x0000} means "not transmitted" on the wire, so callers
     * substitute {@code 0xFFFF} before storing, per RFC 768. The checksum
     * field inside {@code b} must be zeroed before calling.
     *
     * @param srcIp  source IPv4 address as a big-endian integer
     * @param dstIp  destination IPv4 address as a big-endian integer
     * @param b      buffer containing the UDP datagram (header + payload)
     * @param offset offset of the UDP datagram within {@code b}
     * @param length UDP datagram length in bytes
     * @return the 16-bit ones'-complement checksum
     */
    public static int udpChecksum(int srcIp, int dstIp, byte[] b, int offset, int length) {
        // Works like tcpChecksum but with protocol 17. A zero result is returned as is, and the
        // builders replace it with 0xFFFF.
        long sum = 0;
        sum += (srcIp >> 16) & 0xFFFF;
        sum += srcIp & 0xFFFF;
        sum += (dstIp >> 16) & 0xFFFF;
        sum += dstIp & 0xFFFF;
        sum += IPPROTO_UDP;
        // The UDP length is summed here as part of the pseudo-header, and again from the header
        // bytes below; both are required by the checksum definition.
        sum += length;
        int end = offset + length;
        int i = offset;
        while (i + 1 < end) {
            sum += ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
            i += 2;
        }
        if (i < end) {
            sum += (b[i] & 0xFF) << 8;
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) (~sum & 0xFFFF);
    }

    /**
     * Checksum over the IPv6 pseudo-header (source address, destination
     * address, 32-bit upper-layer length, next-header value) plus the
     * {@code length} bytes of {@code b} at {@code offset}. Shared by TCP,
     * UDP, and ICMPv6 over IPv6; the checksum field inside {@code b} must be
     * zeroed before calling.
     */
    public static int ipv6PseudoChecksum(byte[] src, byte[] dst, int nextHeader,
                                         byte[] b, int offset, int length) {
        // src and dst must each hold at least 16 bytes. Their eight words are summed in one loop,
        // and because addition is commutative this gives the same sum as adding them in order.
        long sum = 0;
        for (int i = 0; i < 16; i += 2) {
            sum += ((src[i] & 0xFF) << 8) | (src[i + 1] & 0xFF);
            sum += ((dst[i] & 0xFF) << 8) | (dst[i + 1] & 0xFF);
        }
        // The IPv6 pseudo-header carries a 32-bit upper-layer length, so both halves are added;
        // for lengths under 65536 the high half is zero.
        sum += (length >> 16) & 0xFFFF;
        sum += length & 0xFFFF;
        // nextHeader fills the low byte of the last pseudo-header word, whose upper bytes are
        // zero, so it is added unshifted. The builders here pass IPPROTO_TCP, IPPROTO_UDP or
        // IPPROTO_ICMPV6.
        sum += nextHeader & 0xFF;
        int end = offset + length;
        int i = offset;
        while (i + 1 < end) {
            sum += ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
            i += 2;
        }
        if (i < end) {
            sum += (b[i] & 0xFF) << 8;
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) (~sum & 0xFFFF);
    }

    // ---------------------------------------------------------------------
    // Header parsing
    // ---------------------------------------------------------------------

    /** Parsed view of an IPv4 header: source/destination addresses, protocol, IHL, and total length. */
    public static final class Ipv4 {
        /** Source address as a big-endian 32-bit integer. */
        public int src;
        /** Destination address as a big-endian 32-bit integer. */
        public int dst;
        /** Protocol field ({@link #IPPROTO_TCP}, {@link #IPPROTO_UDP}, ...). */
        public int protocol;
        /** Header length in bytes (IHL × 4). */
        public int ihl;
        /** Total length field — header plus payload, in bytes. */
        public int totalLength;
    }

    /** Parsed view of a TCP header plus its payload extent. */
    public static final class Tcp {
        /** Source port (0–65535). */
        public int srcPort;
        /** Destination port (0–65535). */
        public int dstPort;
        /** Sequence number. */
        public long seq;
        /** Acknowledgment number. */
        public long ack;
        /** Header length in bytes (data-offset field × 4). */
        public int dataOffset;
        /** Raw TCP flags byte (FIN/SYN/RST/PSH/ACK/... bits). */
        public int flags;
        /** Advertised window size. */
        public int window;
        /** Buffer offset of the TCP payload (after the TCP header + options). */
        public int payloadOff;
        /** Payload length in bytes. */
        public int payloadLen;
    }

    /** Parsed view of a UDP header plus its payload extent. */
    public static final class Udp {
        /** Source port (0–65535). */
        public int srcPort;
        /** Destination port (0–65535). */
        public int dstPort;
        /** UDP header-plus-payload length field, in bytes (as claimed by the sender; {@link #payloadLen} may be smaller if the packet is truncated). */
        public int length;
        /** Buffer offset of the UDP payload (after the UDP header). */
        public int payloadOff;
        /** Payload length in bytes. */
        public int payloadLen;
    }

    /**
     * Parsed view of an IPv6 header (RFC 8200 §3) and the result of walking
     * its extension-header chain. When the chain ends at a Fragment header
     * the fragment fields are filled instead of a transport offset.
     */
    public static final class Ipv6 {
        /** Source address, always 16 bytes, copied out of the packet buffer. */
        public byte[] src = new byte[16];
        /** Destination address, always 16 bytes, copied out of the packet buffer. */
        public byte[] dst = new byte[16];
        /** Hop Limit field of the fixed header. */
        public int hopLimit;
        /** Protocol after skipping Hop-by-Hop, Routing, Destination Options and AH headers ({@link #IPPROTO_TCP}, {@link #IPPROTO_UDP}, {@link #IPPROTO_ICMPV6}, {@link #IPPROTO_FRAGMENT}, ...). */
        public int nextHeader;
        /** Absolute buffer offset of the transport header when {@link #fragmented} is false; {@code -1} otherwise. */
        public int transportOff;
        /** True when the extension chain ended at a Fragment header (RFC 8200 §4.5). */
        public boolean fragmented;
        /** Next-header byte advertised by the Fragment header, valid only when {@link #fragmented} is true. */
        public int fragmentNextHeader;
        /** Byte offset of this fragment's data within the original packet (Fragment header offset field ×8). Valid only when {@link #fragmented} is true. */
        public int fragmentOffset;
        /** True when more fragments follow (Fragment header M flag), false on the last fragment. */
        public boolean fragmentMore;
        /** Fragment identification value (32 bits). Valid only when {@link #fragmented} is true. */
        public long fragmentId;
        /** Absolute buffer offset of this fragment's data (past the Fragment header), valid only when {@link #fragmented} is true. */
        public int fragmentDataOff;
        /** Length of this fragment's data segment, valid only when {@link #fragmented} is true. */
        public int fragmentDataLen;
        /** Bytes of extension headers between the fixed 40-byte header and the Fragment header; valid only when {@link #fragmented} is true. */
        public int unfragmentableLen;
        /** Payload Length field — bytes following the fixed 40-byte header (RFC 8200 §3). */
        public int payloadLength;
    }

    /**
     * Parses an IPv6 header starting at {@code off}, with {@code len} bytes
     * of packet data available. Returns null if the packet is too short,
     * not version 6, has a zero Payload Length, or carries a Payload Length
     * that exceeds {@code len}.
     *
     * <p>Walks the extension-header chain (Hop-by-Hop {@code 0}, Routing
     * {@code 43} and Destination Options {@code 60} in 8-byte units, AH
     * {@code 51} in 4-byte units) until reaching a Fragment header, ESP or
     * No Next Header (both return null), or any other protocol, which is
     * reported with its offset in {@code transportOff}. When the chain ends
     * in a Fragment header, {@code fragmented} is set, {@code transportOff}
     * is {@code -1} and the transport header is not parsed.
     *
     * <p>A chain of more than 8 walked extension headers returns null.
     */
    public static Ipv6 parseIpv6(byte[] b, int off, int len) {
        // The off + 40 bound protects the fixed-header reads below, whatever value len has.
        if (b == null || len < 40 || off < 0 || off + 40 > b.length) {
            return null;
        }
        // The version is the top nibble of the first byte: 0x60 passes and 0x45, an IPv4 header,
        // does not.
        if (((b[off] & 0xFF) >> 4) != 6) {
            return null;
        }
        Ipv6 ip = new Ipv6();
        ip.payloadLength = u16(b, off + 4);
        // A zero Payload Length leaves nothing after the fixed header, so the packet is refused.
        if (ip.payloadLength == 0) {
            return null;
        }
        // With off 0, this requires the whole declared payload to be present; any bytes beyond it
        // are ignored. Passing this check bounds every later read by end.
        if (off + 40 + ip.payloadLength > len) {
            return null;
        }
        ip.hopLimit = u8(b, off + 7);
        System.arraycopy(b, off + 8, ip.src, 0, 16);
        System.arraycopy(b, off + 24, ip.dst, 0, 16);
        // nextHeader starts from the fixed header and is replaced by each extension header's first
        // byte as the walk advances. cur moves forward, and end is one past the last payload byte.
        int nextHeader = u8(b, off + 6);
        int cur = off + 40;
        int end = off + 40 + ip.payloadLength;
        int hops = 0;
        // Each pass either consumes one extension header and loops, or returns. hops counts
        // Hop-by-Hop, Routing, Destination Options and AH headers together, and the ninth one
        // fails the parse, so the walk always ends.
        while (true) {
            if (nextHeader == IPPROTO_HOPOPT
                    || nextHeader == IPPROTO_ROUTING
                    || nextHeader == IPPROTO_DSTOPTS) {
                // Two bytes are needed to read the next-header and length fields before the
                // header's full length is known.
                if (cur + 2 > end || ++hops > 8) {
                    return null;
                }
                // Hdr Ext Len counts 8-byte units beyond the first, so 0 means 8 bytes and 1 means
                // 16.
                int extLen = (u8(b, cur + 1) + 1) * 8;
                if (cur + extLen > end) {
                    return null;
                }
                nextHeader = u8(b, cur);
                cur += extLen;
            } else if (nextHeader == IPPROTO_FRAGMENT) {
                if (cur + 8 > end) {
                    return null;
                }
                // This 16-bit field holds the 13-bit offset, two reserved bits and the M flag in
                // bit 0.
                int fragField = u16(b, cur + 2);
                ip.fragmented = true;
                ip.transportOff = -1;
                ip.nextHeader = IPPROTO_FRAGMENT;
                ip.fragmentNextHeader = u8(b, cur);
                // Offset is in 8-byte units in the top 13 bits; the shift
                // drops the reserved bits and the M flag.
                ip.fragmentOffset = (fragField >> 3) * 8;
                // Example: a fragField of 0x00B9 has an offset field of 23, so fragmentOffset is
                // 184, and M is set because bit 0 is 1.
                ip.fragmentMore = (fragField & 0x0001) != 0;
                ip.fragmentId = u32(b, cur + 4);
                ip.fragmentDataOff = cur + 8;
                // Fragment data runs up to end, the end of the declared payload, not the end of
                // the buffer. unfragmentableLen counts the extension-header bytes walked before
                // the Fragment header.
                ip.fragmentDataLen = end - (cur + 8);
                ip.unfragmentableLen = cur - (off + 40);
                return ip;
            } else if (nextHeader == IPPROTO_AH) {
                // AH shares the same hop budget as the other walked extension headers.
                if (cur + 2 > end || ++hops > 8) {
                    return null;
                }
                // AH length is in 4-byte units, minus 2.
                int extLen = (u8(b, cur + 1) + 2) * 4;
                // AH Payload Len is in 4-byte units minus 2, so a value of 4 means (4 + 2) * 4 =
                // 24 bytes.
                if (cur + extLen > end) {
                    return null;
                }
                nextHeader = u8(b, cur);
                cur += extLen;
            } else if (nextHeader == IPPROTO_ESP
                    || nextHeader == IPPROTO_NONE) {
                // ESP contents are encrypted and No Next Header carries nothing, so no transport
                // header can be found and null is returned.
                return null;
            } else {
                // Any other value, including ICMPv6 or an unknown protocol, ends the walk. Only
                // the transport header's offset is recorded; its contents are not checked here.
                ip.nextHeader = nextHeader;
                ip.transportOff = cur;
                return ip;
            }
        }
    }

    /**
     * Parses an IPv4 header starting at {@code offset} with {@code length}
     * bytes of packet available. Returns null if the packet is too short,
     * not IPv4, or structurally malformed.
     */
    public static Ipv4 parseIpv4(byte[] b, int offset, int length) {
        // length is the number of bytes available. The 20-byte minimum covers the fixed header
        // read below, and the b.length test keeps those reads inside the array.
        if (b == null || length < 20 || offset < 0 || offset + 20 > b.length) {
            return null;
        }
        int version = u8(b, offset) >> 4;
        if (version != 4) {
            return null;
        }
        Ipv4 ip = new Ipv4();
        // IHL counts 32-bit words, so the usual 0x45 gives 5 * 4 = 20 bytes; values under 5 are
        // rejected.
        ip.ihl = (u8(b, offset) & 0x0F) * 4;
        if (ip.ihl < 20 || length < ip.ihl) {
            return null;
        }
        ip.totalLength = u16(b, offset + 2);
        // totalLength must cover at least the header and must fit in the bytes available. Extra
        // bytes beyond totalLength are allowed, and parseTcp and parseUdp ignore them.
        if (ip.totalLength < ip.ihl || ip.totalLength > length) {
            return null;
        }
        ip.protocol = u8(b, offset + 9);
        // Addresses are kept as big-endian ints, the form tcpChecksum and buildTcpPacket take.
        ip.src = ipFromBytes(b, offset + 12);
        ip.dst = ipFromBytes(b, offset + 16);
        return ip;
    }

    /**
     * Parses a TCP header located at {@code base + ipHeaderLength}, where
     * {@code base} is the start of the IPv4 header and {@code ipHeaderLength}
     * is its IHL in bytes. The payload length is derived from
     * {@code ipTotalLength} rather than the on-wire bytes, so bytes past the
     * IP total length are excluded. Returns null on a malformed header.
     */
    public static Tcp parseTcp(byte[] b, int base, int ipHeaderLength, int ipTotalLength) {
        // base plus the IHL gives the TCP header start. ipHeaderLength and ipTotalLength are
        // expected to be the ihl and totalLength values from parseIpv4.
        int off = base + ipHeaderLength;
        // There must be room for the 20-byte fixed header both within the IP total length and
        // within the array.
        if (ipTotalLength < ipHeaderLength + 20 || off + 20 > b.length) {
            return null;
        }
        Tcp tcp = new Tcp();
        tcp.srcPort = u16(b, off);
        tcp.dstPort = u16(b, off + 2);
        tcp.seq = u32(b, off + 4);
        tcp.ack = u32(b, off + 8);
        // The data offset is the top nibble of byte 12, counted in 32-bit words: 0x50 gives 20
        // bytes and 0x80 gives 32, which includes 12 bytes of options.
        tcp.dataOffset = (u8(b, off + 12) >> 4) * 4;
        if (tcp.dataOffset < 20) {
            return null;
        }
        tcp.flags = u8(b, off + 13);
        tcp.window = u16(b, off + 14);
        tcp.payloadOff = off + tcp.dataOffset;
        // Example: totalLength 60, IHL 20 and data offset 32 give 60 - 20 - 32 = 8 payload bytes.
        // A data offset larger than the IP payload makes this negative, and the parse fails.
        tcp.payloadLen = (ipTotalLength - ipHeaderLength) - tcp.dataOffset;
        if (tcp.payloadLen < 0 || tcp.payloadOff + tcp.payloadLen > b.length) {
            return null;
        }
        return tcp;
    }

    /**
     * Parses a UDP header located at {@code base + ipHeaderLength}, deriving
     * the payload from the IPv4 {@code ipTotalLength} (same caveat as
     * {@link #parseTcp}). Returns null on a malformed header.
     */
    public static Udp parseUdp(byte[] b, int base, int ipHeaderLength, int ipTotalLength) {
        int off = base + ipHeaderLength;
        if (ipTotalLength < ipHeaderLength + 8 || off + 8 > b.length) {
            return null;
        }
        Udp udp = new Udp();
        udp.srcPort = u16(b, off);
        udp.dstPort = u16(b, off + 2);
        // The UDP length field is kept as claimed, but it is not used alone to size the payload.
        udp.length = u16(b, off + 4);
        udp.payloadOff = off + 8;
        int ipPayload = ipTotalLength - ipHeaderLength;
        // The payload is the smaller of what the UDP header and the IP header each allow. Example:
        // UDP length 100 with an IP payload of 60 gives min(92, 52) = 52. A UDP length under 8
        // makes the result negative, and the parse fails.
        udp.payloadLen = Math.min(udp.length - 8, ipPayload - 8);
        if (udp.payloadLen < 0 || udp.payloadOff + udp.payloadLen > b.length) {
            return null;
        }
        return udp;
    }

    /**
     * Parses a TCP header at absolute offset {@code off} in {@code b}. The
     * payload length is {@code ipTotalLength - ipHeaderLength} minus the TCP
     * header length, as in {@link #parseTcp}, but the header is not required
     * to sit directly after an IP header. Returns null on a malformed header.
     */
    public static Tcp parseTcpAt(byte[] b, int off, int ipHeaderLength, int ipTotalLength) {
        // Only the 20-byte header is checked against the array. For payloadLen to be right,
        // ipTotalLength - ipHeaderLength must equal the byte count from off to the end of the
        // segment, so any bytes between the IP header and off must be folded into ipHeaderLength.
        if (off < 0 || off + 20 > b.length) {
            return null;
        }
        Tcp tcp = new Tcp();
        tcp.srcPort = u16(b, off);
        tcp.dstPort = u16(b, off + 2);
        tcp.seq = u32(b, off + 4);
        tcp.ack = u32(b, off + 8);
        tcp.dataOffset = (u8(b, off + 12) >> 4) * 4;
        if (tcp.dataOffset < 20) {
            return null;
        }
        tcp.flags = u8(b, off + 13);
        tcp.window = u16(b, off + 14);
        tcp.payloadOff = off + tcp.dataOffset;
        // A negative payload, or one reaching past the array, makes the parse fail as in parseTcp.
        tcp.payloadLen = (ipTotalLength - ipHeaderLength) - tcp.dataOffset;
        if (tcp.payloadLen < 0 || tcp.payloadOff + tcp.payloadLen > b.length) {
            return null;
        }
        return tcp;
    }

    /**
     * Parses a UDP header at absolute offset {@code off}, deriving the
     * payload from {@code ipTotalLength} exactly as {@link #parseUdp} does
     * (see {@link #parseTcpAt}). Returns null on a malformed header.
     */
    public static Udp parseUdpAt(byte[] b, int off, int ipHeaderLength, int ipTotalLength) {
        if (off < 0 || off + 8 > b.length) {
            return null;
        }
        Udp udp = new Udp();
        udp.srcPort = u16(b, off);
        udp.dstPort = u16(b, off + 2);
        udp.length = u16(b, off + 4);
        udp.payloadOff = off + 8;
        int ipPayload = ipTotalLength - ipHeaderLength;
        // Uses the same minimum rule as parseUdp: the smaller of the UDP length minus 8 and the
        // caller's IP payload minus 8.
        udp.payloadLen = Math.min(udp.length - 8, ipPayload - 8);
        if (udp.payloadLen < 0 || udp.payloadOff + udp.payloadLen > b.length) {
            return null;
        }
        return udp;
    }

    // ---------------------------------------------------------------------
    // Packet construction (tunnel -> client direction)
    // ---------------------------------------------------------------------

    /**
     * Builds a minimal IPv4+TCP packet. The IPv4 header checksum and the TCP
     * checksum are computed. {@code srcIp:srcPort} go in the packet's source
     * fields and {@code dstIp:dstPort} in its destination fields.
     *
     * @param mss when greater than 0, an MSS option advertising this segment
     *            size is appended to the TCP header.
     */
    public static byte[] buildTcpPacket(int srcIp, int dstIp, int srcPort, int dstPort,
                                        long seq, long ack, int flags, int window,
                                        byte[] payload, int payloadOff, int payloadLen,
                                        int mss) {
        // The MSS option is the only option ever added. It makes the header 24 bytes instead of 20
        // and keeps the data offset a multiple of four.
        int optLen = mss > 0 ? 4 : 0;
        int tcpHeaderLen = 20 + optLen;
        int tcpLen = tcpHeaderLen + payloadLen;
        // Example: payloadLen 100 with an mss of 1460 gives tcpHeaderLen 24, tcpLen 124 and
        // totalLen 144.
        int totalLen = 20 + tcpLen;
        byte[] p = new byte[totalLen];

        // IPv4 header.
        p[0] = 0x45; // version 4, IHL 5 (20 bytes)
        p[1] = 0x00;
        put16(p, 2, totalLen);
        // The identification is the low 16 bits of System.nanoTime(), so it changes from call to
        // call but is not a counter.
        put16(p, 4, (int) (System.nanoTime() & 0xFFFF)); // identification
        put16(p, 6, 0x4000); // don't fragment
        p[8] = 64; // TTL
        p[9] = (byte) IPPROTO_TCP;
        // The checksum field must be zero while the header is summed, so it is zeroed here and
        // filled once the addresses are in place.
        put16(p, 10, 0); // checksum placeholder
        // Masking into a long carries the int's 32 bits without sign extension into put32.
        put32(p, 12, srcIp & 0xFFFFFFFFL);
        put32(p, 16, dstIp & 0xFFFFFFFFL);
        // The IPv4 header checksum covers only these 20 bytes, so it can be finished before the
        // TCP part is written.
        put16(p, 10, checksum(p, 0, 20));

        // TCP header.
        int t = 20;
        put16(p, t, srcPort);
        put16(p, t + 2, dstPort);
        put32(p, t + 4, seq);
        put32(p, t + 8, ack);
        // tcpHeaderLen / 4 goes in the top nibble: 20 bytes gives 0x50 and 24 gives 0x60.
        p[t + 12] = (byte) ((tcpHeaderLen / 4) << 4); // data offset
        // Only the low eight flag bits are written. Combine the TCP_* constants, for example
        // TCP_SYN | TCP_ACK = 0x12.
        p[t + 13] = (byte) flags;
        put16(p, t + 14, window);
        put16(p, t + 16, 0); // checksum placeholder
        put16(p, t + 18, 0); // urgent pointer
        if (optLen > 0) {
            // MSS option: kind=2, length=4, value=mss
            p[t + 20] = 2;
            p[t + 21] = 4;
            // The option follows the fixed 20 bytes directly, and its four bytes bring the header
            // to exactly 24, so no padding is needed.
            put16(p, t + 22, mss);
        }
        if (payloadLen > 0) {
            // payload is read only when payloadLen is positive, so a null array is accepted for an
            // empty segment.
            System.arraycopy(payload, payloadOff, p, t + tcpHeaderLen, payloadLen);
        }
        // The TCP checksum comes last because it covers the payload copied just above. Its field
        // was zeroed earlier, so it adds nothing to the sum.
        put16(p, t + 16, tcpChecksum(srcIp, dstIp, p, t, tcpLen));
        return p;
    }

    /**
     * Builds a minimal IPv4+UDP packet (the UDP equivalent of
     * {@link #buildTcpPacket}): {@code srcIp:srcPort} go in the source fields
     * and {@code dstIp:dstPort} in the destination fields. The IPv4 header
     * checksum and the UDP checksum (with pseudo-header) are computed.
     */
    public static byte[] buildUdpPacket(int srcIp, int dstIp, int srcPort, int dstPort,
                                        byte[] payload, int payloadOff, int payloadLen) {
        // Uses the same IPv4 header layout as buildTcpPacket. Example: payloadLen 30 gives udpLen
        // 38 and totalLen 58.
        int udpLen = 8 + payloadLen;
        int totalLen = 20 + udpLen;
        byte[] p = new byte[totalLen];

        p[0] = 0x45; // version 4, IHL 5
        p[1] = 0x00;
        put16(p, 2, totalLen);
        put16(p, 4, (int) (System.nanoTime() & 0xFFFF)); // identification
        put16(p, 6, 0x4000); // don't fragment
        p[8] = 64; // TTL
        p[9] = (byte) IPPROTO_UDP;
        put16(p, 10, 0);
        put32(p, 12, srcIp & 0xFFFFFFFFL);
        put32(p, 16, dstIp & 0xFFFFFFFFL);
        put16(p, 10, checksum(p, 0, 20));

        int u = 20;
        put16(p, u, srcPort);
        put16(p, u + 2, dstPort);
        // The UDP length field and the pseudo-header length are both udpLen, which counts the
        // 8-byte header.
        put16(p, u + 4, udpLen);
        put16(p, u + 6, 0); // checksum placeholder
        if (payloadLen > 0) {
            System.arraycopy(payload, payloadOff, p, u + 8, payloadLen);
        }
        int sum = udpChecksum(srcIp, dstIp, p, u, udpLen);
        // A computed 0 is stored as 0xFFFF, because 0 in this field means no checksum. In
        // ones'-complement both values stand for zero, so the receiver's check still passes.
        put16(p, u + 6, sum == 0 ? 0xFFFF : sum);
        return p;
    }

    // ---- IPv6 construction (tunnel -> client direction) --------------------

    /**
     * Writes the 40-byte fixed IPv6 header (RFC 8200 §3) at
     * {@code buf[off..off+40)}: version 6, traffic class/flow label 0, next
     * header, hop limit 64, and {@code src}/{@code dst}. {@code payloadLen}
     * is the length of everything following the fixed header.
     */
    private static void putIpv6Header(byte[] buf, int off, byte[] src, byte[] dst,
                                      int payloadLen, int nextHeader) {
        // The first four bytes pack the version, traffic class and flow label. 0x60 followed by
        // zeros sets version 6 and leaves the other two at zero.
        buf[off] = 0x60; // version 6, TC 0
        buf[off + 1] = 0x00;
        buf[off + 2] = 0x00; // flow label 0
        buf[off + 3] = 0x00;
        // payloadLen excludes these 40 bytes; the builders pass their TCP, UDP, ICMPv6 or fragment
        // length.
        put16(buf, off + 4, payloadLen);
        buf[off + 6] = (byte) nextHeader;
        buf[off + 7] = 64; // hop limit
        // src and dst must hold at least 16 bytes, or arraycopy throws.
        System.arraycopy(src, 0, buf, off + 8, 16);
        System.arraycopy(dst, 0, buf, off + 24, 16);
    }

    /**
     * IPv6 equivalent of {@link #buildTcpPacket}: {@code srcAddr:srcPort} go
     * in the source fields and {@code dstAddr:dstPort} in the destination
     * fields; the checksum uses the IPv6 pseudo-header. {@code mss} behaves
     * exactly like {@link #buildTcpPacket}'s.
     */
    public static byte[] buildTcpPacket6(byte[] srcAddr, byte[] dstAddr, int srcPort, int dstPort,
                                         long seq, long ack, int flags, int window,
                                         byte[] payload, int payloadOff, int payloadLen,
                                         int mss) {
        // The TCP layout is the same as in buildTcpPacket, shifted to start at 40. IPv6 has no
        // header checksum, so only the TCP checksum is computed.
        int optLen = mss > 0 ? 4 : 0;
        int tcpHeaderLen = 20 + optLen;
        int tcpLen = tcpHeaderLen + payloadLen;
        byte[] p = new byte[40 + tcpLen];

        // The IPv6 Payload Length is the whole TCP segment, since no extension headers are added.
        putIpv6Header(p, 0, srcAddr, dstAddr, tcpLen, IPPROTO_TCP);

        int t = 40;
        put16(p, t, srcPort);
        put16(p, t + 2, dstPort);
        put32(p, t + 4, seq);
        put32(p, t + 8, ack);
        p[t + 12] = (byte) ((tcpHeaderLen / 4) << 4); // data offset
        p[t + 13] = (byte) flags;
        put16(p, t + 14, window);
        put16(p, t + 16, 0); // checksum placeholder
        put16(p, t + 18, 0); // urgent pointer
        if (optLen > 0) {
            p[t + 20] = 2; // kind=MSS
            p[t + 21] = 4; // length
            put16(p, t + 22, mss);
        }
        if (payloadLen > 0) {
            System.arraycopy(payload, payloadOff, p, t + tcpHeaderLen, payloadLen);
        }
        // The pseudo-header uses the same srcAddr and dstAddr written into the IPv6 header, so a
        // receiver recomputing it from those fields gets a match.
        put16(p, t + 16, ipv6PseudoChecksum(srcAddr, dstAddr, IPPROTO_TCP, p, t, tcpLen));
        return p;
    }

    /** IPv6 equivalent of {@link #buildUdpPacket}; argument 1 is the source fields. */
    public static byte[] buildUdpPacket6(byte[] srcAddr, byte[] dstAddr, int srcPort, int dstPort,
                                         byte[] payload, int payloadOff, int payloadLen) {
        // The layout mirrors buildUdpPacket, placed after the 40-byte fixed header.
        int udpLen = 8 + payloadLen;
        byte[] p = new byte[40 + udpLen];

        putIpv6Header(p, 0, srcAddr, dstAddr, udpLen, IPPROTO_UDP);

        int u = 40;
        put16(p, u, srcPort);
        put16(p, u + 2, dstPort);
        put16(p, u + 4, udpLen);
        put16(p, u + 6, 0); // checksum placeholder
        if (payloadLen > 0) {
            System.arraycopy(payload, payloadOff, p, u + 8, payloadLen);
        }
        int sum = ipv6PseudoChecksum(srcAddr, dstAddr, IPPROTO_UDP, p, u, udpLen);
        // Same zero-to-0xFFFF substitution as buildUdpPacket; over IPv6 a zero UDP checksum would
        // be taken as absent.
        put16(p, u + 6, sum == 0 ? 0xFFFF : sum);
        return p;
    }

    /**
     * Builds a single IPv6 fragment (RFC 8200 §4.5): the fixed header, a
     * Fragment header carrying {@code nextHeader}, the fragment offset
     * {@code offset} (rounded down to 8-byte units), the M flag
     * {@code more} and the identification {@code fragId}, then the
     * {@code payloadLen} payload bytes.
     */
    public static byte[] buildFragmentPacket6(byte[] srcAddr, byte[] dstAddr, int nextHeader,
                                              long fragId, int offset, boolean more,
                                              byte[] payload, int payloadOff, int payloadLen) {
        // The payload is copied exactly as given and no transport checksum is computed here. Any
        // checksum inside the reassembled data must already be present in the payload bytes.
        byte[] p = new byte[40 + 8 + payloadLen];

        // The fixed header's next header is Fragment, and its Payload Length covers the 8-byte
        // Fragment header plus the data.
        putIpv6Header(p, 0, srcAddr, dstAddr, 8 + payloadLen, IPPROTO_FRAGMENT);

        int f = 40;
        p[f] = (byte) nextHeader;
        p[f + 1] = 0; // reserved
        // offset / 8 drops any remainder, and << 3 moves the result above the reserved bits and
        // the M flag. Example: offset 1448 with more set gives (181 << 3) | 1 = 0x05A9.
        put16(p, f + 2, ((offset / 8) << 3) | (more ? 1 : 0));
        // fragId is written as 32 bits, and parseIpv6 reads it back into fragmentId.
        put32(p, f + 4, fragId);
        if (payloadLen > 0) {
            System.arraycopy(payload, payloadOff, p, f + 8, payloadLen);
        }
        return p;
    }

    // ---- ICMPv6 construction (tunnel -> client direction) ------------------

    /**
     * Builds a complete IPv6 packet wrapping an ICMPv6 message (RFC 4443).
     * {@code body} is the message's type-specific content after the 4-byte
     * type/code/checksum header — this method writes the type, code, and the
     * pseudo-header-computed checksum.
     */
    public static byte[] buildIcmpv6Packet(byte[] srcAddr, byte[] dstAddr, int type, int code,
                                           byte[] body, int bodyOff, int bodyLen) {
        // icmpLen covers the 4-byte type, code and checksum header plus the body.
        int icmpLen = 4 + bodyLen;
        byte[] p = new byte[40 + icmpLen];

        putIpv6Header(p, 0, srcAddr, dstAddr, icmpLen, IPPROTO_ICMPV6);

        int i = 40;
        p[i] = (byte) type;
        p[i + 1] = (byte) code;
        put16(p, i + 2, 0); // checksum placeholder
        if (bodyLen > 0) {
            System.arraycopy(body, bodyOff, p, i + 4, bodyLen);
        }
        // The ICMPv6 checksum covers the IPv6 pseudo-header with next header 58 as well as the
        // message.
        put16(p, i + 2, ipv6PseudoChecksum(srcAddr, dstAddr, IPPROTO_ICMPV6, p, i, icmpLen));
        return p;
    }

    /**
     * Builds a Neighbor Advertisement (RFC 4861 §4.4, type
     * {@link #ICMPV6_NEIGHBOR_ADVERT}) for {@code targetAddr}: Solicited +
     * Override flags set, sent from {@code advAddr} with a target link-layer
     * address option carrying {@code srcLinkAddr}.
     */
    public static byte[] buildNeighborAdvertisement(byte[] advAddr, byte[] dstAddr,
                                                    byte[] targetAddr, byte[] srcLinkAddr) {
        // The body is the 4-byte flags word, the 16-byte target address and one 8-byte option, 28
        // bytes in all.
        byte[] body = new byte[20 + 8];
        // Flags byte: Solicited (0x40) + Override (0x20). The 3 rightmost
        // bytes of RFC 4861's 32-bit flags word are Reserved and left zero.
        body[0] = 0x60;
        // body[1..4): reserved, left zero.
        System.arraycopy(targetAddr, 0, body, 4, 16);
        // Target link-layer address option (RFC 4861 §4.6.1): type 2,
        // length 1 (8 bytes total), then the 6-byte MAC.
        body[20] = 2;
        body[21] = 1;
        // Only the first six bytes of srcLinkAddr are used, which fills the option to exactly 8
        // bytes.
        System.arraycopy(srcLinkAddr, 0, body, 22, 6);
        // The code is 0, and the checksum is filled in by buildIcmpv6Packet over this body.
        return buildIcmpv6Packet(advAddr, dstAddr, ICMPV6_NEIGHBOR_ADVERT, 0, body, 0, body.length);
    }

    /**
     * Builds a Router Advertisement (RFC 4861 §4.2, type
     * {@link #ICMPV6_ROUTER_ADVERT}) with a source link-layer address option
     * and one prefix information option: Cur Hop Limit 64, no M/O flags,
     * Router Lifetime 1800s, Reachable Time and Retrans Timer 0.
     */
    public static byte[] buildRouterAdvertisement(byte[] advAddr, byte[] dstAddr, byte[] srcLinkAddr,
                                                  byte[] prefix, int prefixLen) {
        // The body is 12 bytes of fixed fields, an 8-byte source link-layer option and a 32-byte
        // prefix option, 52 bytes in all.
        byte[] body = new byte[12 + 8 + 32];
        body[0] = 64;   // Cur Hop Limit
        body[1] = 0x00; // flags byte: M (0x80) and O (0x40) both clear
        put16(body, 2, 1800); // Router Lifetime (seconds)
        put32(body, 4, 0);    // Reachable Time
        put32(body, 8, 0);    // Retrans Timer

        // Source link-layer address option (RFC 4861 §4.6.1): type 1,
        // length 1.
        body[12] = 1;
        body[13] = 1;
        System.arraycopy(srcLinkAddr, 0, body, 14, 6);

        // Prefix information option (RFC 4861 §4.6.2): type 3, length 4.
        int o = 20;
        body[o] = 3;
        body[o + 1] = 4;
        // prefixLen is stored as one byte, so only the low eight bits of the int survive.
        body[o + 2] = (byte) prefixLen;
        body[o + 3] = (byte) 0x80; // L (on-link) set; A, R and reserved bits clear
        put32(body, o + 4, 86400);   // Valid Lifetime
        put32(body, o + 8, 14400);   // Preferred Lifetime
        // body[o+12..o+16): Reserved2, left zero.
        System.arraycopy(prefix, 0, body, o + 16, 16);

        // advAddr becomes the IPv6 source address, and dstAddr is used unchanged as the
        // destination.
        return buildIcmpv6Packet(advAddr, dstAddr, ICMPV6_ROUTER_ADVERT, 0, body, 0, body.length);
    }

    /**
     * Builds an ICMPv6 Packet Too Big (RFC 4443 §3.2, type
     * {@link #ICMPV6_PACKET_TOO_BIG}) carrying {@code mtu} and up to 1228 of
     * the original packet's leading bytes from {@code orig[origOff..)}, so
     * the whole message stays within the 1280-byte IPv6 minimum MTU.
     */
    public static byte[] buildPacketTooBig(byte[] srcAddr, byte[] dstAddr, int mtu,
                                           byte[] orig, int origOff, int origLen) {
        // This works out to 1232 bytes, so the finished packet is at most 40 + 4 + 4 + 1232 = 1280
        // bytes.
        int maxOrig = 1280 - 40 - 4 - 4; // minimum IPv6 MTU minus IPv6 header,
                                         // ICMP header and MTU field
        int copyLen = Math.min(origLen, maxOrig);
        // A negative origLen is clamped to zero, giving a message that carries only the MTU field.
        if (copyLen < 0) {
            copyLen = 0;
        }
        byte[] body = new byte[4 + copyLen];
        // mtu fills the 4-byte field that comes before the copied original bytes.
        put32(body, 0, mtu);
        if (copyLen > 0) {
            System.arraycopy(orig, origOff, body, 4, copyLen);
        }
        return buildIcmpv6Packet(srcAddr, dstAddr, ICMPV6_PACKET_TOO_BIG, 0, body, 0, body.length);
    }

    // ---- family-agnostic convenience wrappers (by address length) ----------

    /**
     * Builds a TCP packet in whichever IP family {@code srcAddr}/{@code dstAddr}
     * belong to: IPv6 when both are 16 bytes, otherwise IPv4 from their first
     * four bytes. Arguments follow {@link #buildTcpPacket}.
     */
    public static byte[] buildTcpPacketAddr(byte[] srcAddr, byte[] dstAddr, int srcPort, int dstPort,
                                            long seq, long ack, int flags, int window,
                                            byte[] payload, int payloadOff, int payloadLen,
                                            int mss) {
        // IPv6 is used only when both addresses are 16 bytes. Any other pair falls to the IPv4
        // path, which reads the first four bytes of each, so both arrays need at least four bytes.
        if (srcAddr.length == 16 && dstAddr.length == 16) {
            return buildTcpPacket6(srcAddr, dstAddr, srcPort, dstPort, seq, ack, flags, window,
                    payload, payloadOff, payloadLen, mss);
        }
        return buildTcpPacket(ipFromBytes(srcAddr, 0), ipFromBytes(dstAddr, 0), srcPort, dstPort,
                seq, ack, flags, window, payload, payloadOff, payloadLen, mss);
    }

    /** Family-agnostic wrapper for {@link #buildUdpPacket}/{@link #buildUdpPacket6}. */
    public static byte[] buildUdpPacketAddr(byte[] srcAddr, byte[] dstAddr, int srcPort, int dstPort,
                                            byte[] payload, int payloadOff, int payloadLen) {
        // Uses the same family rule as buildTcpPacketAddr: IPv6 only when both addresses are 16
        // bytes.
        if (srcAddr.length == 16 && dstAddr.length == 16) {
            return buildUdpPacket6(srcAddr, dstAddr, srcPort, dstPort, payload, payloadOff, payloadLen);
        }
        return buildUdpPacket(ipFromBytes(srcAddr, 0), ipFromBytes(dstAddr, 0), srcPort, dstPort,
                payload, payloadOff, payloadLen);
    }

    // ---------------------------------------------------------------------
    // /proc/net line parsing
    // ---------------------------------------------------------------------

    /**
     * Parses one line of {@code /proc/net/tcp} (or {@code udp}) into
     * {@code {localPort, uid}}. The line looks like:
     * <pre>
     * sl  local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid ...
     *  0: 0100007F:1F90 00000000:0000 0A ...                                       10086 ...
     * </pre>
     * and only the local port and uid are returned.
     *
     * @param line a single line of a {@code /proc/net} socket table
     * @return {@code {localPort, uid}}, or null for the header line or any malformed entry
     */
    public static int[] parseProcNetLine(String line) {
        if (line == null) {
            return null;
        }
        // Trimming first stops the spaces that pad the "sl" column from producing an empty field
        // 0. Lines with fewer than eight fields are rejected.
        String[] f = line.trim().split("\\s+");
        // Field indices: 0=sl, 1=local, 2=remote, 3=state, 7=uid.
        if (f.length < 8) {
            return null;
        }
        String local = f[1];
        // The local address is a hex address and a hex port joined by ':'. For the example
        // 0100007F:1F90, the port is 0x1F90 = 8080.
        String[] lp = local.split(":");
        // The header line stops here, because "local_address" contains no colon.
        if (lp.length != 2) {
            return null;
        }
        try {
            // The port is parsed as hex, but the uid column is decimal.
            int localPort = Integer.parseInt(lp[1], 16);
            // Field 7 must be the uid column and must parse as a decimal int; any other text
            // rejects the line.
            int uid = Integer.parseInt(f[7]);
            return new int[] { localPort, uid };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------
    // DNS (RFC 1035) — minimal parsing for DNS filtering
    // ---------------------------------------------------------------------

    // Only single-question queries are parsed; responses are built by
    // echoing the original question back.

    /**
     * Parsed view of a DNS query's header and its single question. {@link
     * #questionLength} is the byte length of the question in the original
     * datagram, so the caller can echo the question back verbatim when
     * synthesising a response.
     */
    public static final class DnsQuery {
        /** Transaction id — copied into the response so the client can match it. */
        public int id;
        /** Flags field — checked for the QR bit (response vs query). */
        public int flags;
        /** Question count (qdCount field); always 1 for a parsed query. */
        public int qdCount;
        /** Lowercase dot-separated query name (no trailing dot). */
        public String name;
        /** Query type ({@code 1}=A, {@code 28}=AAAA, ...). */
        public int qtype;
        /** Query class; {@code 1} is IN. */
        public int qclass;
        /** Byte length of the question (name + type + class) following the 12-byte header. */
        public int questionLength;
    }

    /**
     * Parses a DNS query (UDP payload) starting at {@code off} covering
     * {@code len} bytes. Returns null if the payload is not a
     * single-question DNS query with a non-empty name.
     */
    public static DnsQuery parseDnsQuery(byte[] b, int off, int len) {
        // Twelve bytes form the fixed DNS header, so both len and the array must hold at least
        // that many.
        if (b == null || len < 12 || off < 0 || off + 12 > b.length) {
            return null;
        }
        DnsQuery q = new DnsQuery();
        q.id = u16(b, off);
        q.flags = u16(b, off + 2);
        q.qdCount = u16(b, off + 4);
        // Queries with zero or several questions are refused, so questionLength always describes
        // exactly one question.
        if (q.qdCount != 1) {
            return null; // we only handle single-question queries
        }
        if ((q.flags & 0x8000) != 0) {
            return null; // QR set -> this is a response, not a query
        }
        // end bounds every read, so name parsing stays inside the len bytes supplied even when the
        // array is longer.
        int end = off + len;
        int pos = off + 12;
        // A compression pointer in the question is followed like any other label; name.next still
        // points just past the two pointer bytes.
        NameRead name = readName(b, off, pos, end);
        // The root name, a lone zero byte, reads as an empty string and is refused.
        if (name == null || name.name.isEmpty()) {
            return null;
        }
        pos = name.next;
        if (pos + 4 > end) {
            return null;
        }
        q.name = name.name;
        q.qtype = u16(b, pos);
        q.qclass = u16(b, pos + 2);
        pos += 4;
        // Example: a question for example.com has 1 + 7 + 1 + 3 + 1 = 13 name bytes plus 4 bytes
        // of type and class, so questionLength is 17.
        q.questionLength = pos - (off + 12);
        return q;
    }

    /** A name read at some offset plus the offset just past it. */
    private static final class NameRead {
        /** The dot-joined domain name. */
        String name;
        /** Offset of the byte just past the (possibly compressed) name encoding. */
        int next;
    }

    /**
     * Reads a possibly-compressed DNS label sequence starting at {@code pos}.
     * Returns the dotted name and the offset just past the name's own bytes
     * (a compression pointer counts as two bytes). Guards against pointer
     * loops. Returns null on malformed input. Pointers count from {@code base}, the start of
     * the DNS message.
     */
    static NameRead readName(byte[] b, int base, int pos, int end) {
        // afterFirstPtr records where parsing resumes in the original byte stream. It is set at
        // the first compression pointer, or at the terminating zero if no pointer is met, and
        // later jumps never change it.
        StringBuilder sb = new StringBuilder();
        int jumps = 0;
        int afterFirstPtr = -1;
        while (pos < end) {
            // The top two bits of a length byte give its kind: 00 is a plain label, 11 is a
            // pointer, and the other two patterns are reserved.
            int len = u8(b, pos);
            if (len == 0) {
                if (afterFirstPtr < 0) {
                    afterFirstPtr = pos + 1;
                }
                break;
            }
            if ((len & 0xC0) == 0xC0) {
                // Compression pointer: 2-byte offset into the message.
                if (pos + 1 >= end) {
                    return null;
                }
                // The pointer is the low 14 bits of the two bytes, so C0 0C gives 12, counted from
                // the start of the message.
                int ptr = ((len & 0x3F) << 8) | u8(b, pos + 1);
                if (afterFirstPtr < 0) {
                    afterFirstPtr = pos + 2;
                }
                // Pointer following is capped at 128 jumps, so a pointer to itself or a cycle
                // returns null instead of looping forever.
                if (base + ptr >= end || ++jumps > 128) {
                    return null; // out of range or pointer loop
                }
                pos = base + ptr;
                continue;
            }
            if ((len & 0xC0) != 0) {
                return null; // reserved label type
            }
            // The length byte is skipped, and the whole label must then lie before end.
            pos++;
            if (pos + len > end) {
                return null;
            }
            if (sb.length() > 0) {
                sb.append('.');
            }
            for (int i = 0; i < len; i++) {
                // Each byte is widened to a char from 0 to 255 and lowercased, so "ExAmple" and
                // "example" compare equal. Bytes are not checked as hostname characters.
                sb.append(Character.toLowerCase((char) (b[pos + i] & 0xFF)));
            }
            pos += len;
        }
        // If neither a zero label nor a pointer was reached before end, afterFirstPtr is still
        // unset and the name is rejected.
        if (afterFirstPtr < 0) {
            return null; // ran out of data before the terminating zero label
        }
        NameRead r = new NameRead();
        r.name = sb.toString();
        r.next = afterFirstPtr;
        return r;
    }

    /**
     * Builds a blocked DNS response echoing the query's id and question.
     * For A/AAAA queries the answer is 0.0.0.0 / :: (TTL 60); for any other
     * qtype the response carries no answer with NXDOMAIN. The response is
     * flagged recursion-desired + recursion-available.
     */
    public static byte[] buildDnsBlockResponse(DnsQuery q, byte[] query) {
        // query must hold the DNS message from index 0, since the question is copied from
        // query[12..12+ql). q must come from parsing that same message.
        int ql = q.questionLength;
        boolean forV4 = q.qtype == 1;     // A
        boolean forV6 = q.qtype == 28;    // AAAA
        // Any qtype other than A or AAAA gets no answer record, so the response is just the header
        // plus the echoed question.
        if (!forV4 && !forV6) {
            // Unknown qtype: NXDOMAIN, no answer.
            byte[] resp = new byte[12 + ql];
            put16(resp, 0, q.id);
            put16(resp, 2, 0x8183); // QR=1, RD+RA, RCODE=NXDOMAIN(3)
            put16(resp, 4, 1);
            put16(resp, 6, 0);
            put16(resp, 8, 0);
            put16(resp, 10, 0);
            System.arraycopy(query, 12, resp, 12, ql);
            return resp;
        }
        int rdlen = forV4 ? 4 : 16;
        // Example: an A query for example.com has ql 17, giving 12 + 17 + 12 + 4 = 45 bytes; the
        // AAAA version is 57.
        int total = 12 + ql + 12 + rdlen; // header+question + (name+type+class+ttl+rdlen) + rdata
        byte[] resp = new byte[total];
        put16(resp, 0, q.id);
        put16(resp, 2, 0x8180); // QR=1, RD+RA, RCODE=0
        put16(resp, 4, 1);      // qdCount
        put16(resp, 6, 1);      // anCount
        put16(resp, 8, 0);      // nsCount
        put16(resp, 10, 0);     // arCount
        // Copying the question verbatim keeps the client's original bytes, including letter case,
        // which q.name has lowercased.
        System.arraycopy(query, 12, resp, 12, ql);
        // The answer record starts right after the echoed question. Its owner name can point back
        // to offset 12 because the question sits at offset 12 in both query and response.
        int a = 12 + ql;
        put16(resp, a, 0xC00C); // name -> pointer to offset 12 (question name)
        put16(resp, a + 2, q.qtype);
        put16(resp, a + 4, 1);  // class IN
        put32(resp, a + 6, 60); // TTL
        put16(resp, a + 10, rdlen);
        // rdata is already zeroed (0.0.0.0 / ::).
        return resp;
    }

    /**
     * Builds a minimal DNS error response (no answer) carrying {@code rcode},
     * echoing the query's id and question.
     */
    public static byte[] buildDnsErrorResponse(DnsQuery q, byte[] query, int rcode) {
        // Same shape as the NXDOMAIN branch of buildDnsBlockResponse, but any 4-bit rcode can be
        // given. Higher bits are masked off so they cannot disturb the flag bits; rcode 2 gives
        // flags 0x8182.
        int ql = q.questionLength;
        byte[] resp = new byte[12 + ql];
        put16(resp, 0, q.id);
        put16(resp, 2, 0x8180 | (rcode & 0x0F)); // QR=1, RD+RA, RCODE
        put16(resp, 4, 1);
        put16(resp, 6, 0);
        put16(resp, 8, 0);
        put16(resp, 10, 0);
        System.arraycopy(query, 12, resp, 12, ql);
        return resp;
    }

    /** A single answer record: the owner name, its type, TTL, and rdata bytes. */
    public static final class DnsAnswer {
        /** Owner name (dot-joined, lower-case). */
        public String name;
        /** Resource-record type (1=A, 28=AAAA). */
        public int type;
        /** Time-to-live in seconds. */
        public long ttl;
        /** Raw rdata: 4 bytes for A, 16 for AAAA. */
        public byte[] rdata;
    }

    /**
     * Parses the ANSWER section of a DNS response (UDP payload). Only A
     * (4-byte) and AAAA (16-byte) records are returned; other record types
     * are skipped. Returns null on a malformed or truncated message.
     */
    public static List<DnsAnswer> parseDnsAnswers(byte[] b, int off, int len) {
        // The 12-byte header check matches parseDnsQuery; the counts at offsets 4 and 6 are read
        // from it.
        if (b == null || len < 12 || off < 0 || off + 12 > b.length) {
            return null;
        }
        int pos = off + 12;
        int end = off + len;
        // No limit is placed on the header counts, but every record must fit before end, so a
        // large count on short data returns null.
        int qd = u16(b, off + 4);
        int an = u16(b, off + 6);
        // Skip the question section.
        for (int i = 0; i < qd; i++) {
            NameRead n = readName(b, off, pos, end);
            if (n == null || n.next + 4 > end) {
                return null;
            }
            // Each question is a name followed by 4 bytes of type and class, which are skipped
            // unread.
            pos = n.next + 4; // qtype + qclass
        }
        List<DnsAnswer> out = new ArrayList<>();
        for (int i = 0; i < an; i++) {
            NameRead n = readName(b, off, pos, end);
            // Ten fixed bytes follow each owner name: type 2, class 2, TTL 4 and rdlength 2.
            if (n == null || n.next + 10 > end) {
                return null;
            }
            pos = n.next;
            int type = u16(b, pos);
            // rdlength is at pos + 8 and the TTL at pos + 4. The class at pos + 2 is never read,
            // so records of any class are accepted.
            int rdlen = u16(b, pos + 8);
            long ttl = u32(b, pos + 4);
            pos += 10;
            if (pos + rdlen > end) {
                return null;
            }
            // Only A records with 4 bytes and AAAA records with 16 are kept. Others, such as
            // CNAMEs, are skipped by moving past their rdata, so each kept address carries its own
            // owner name.
            if ((type == 1 && rdlen == 4) || (type == 28 && rdlen == 16)) {
                DnsAnswer a = new DnsAnswer();
                a.name = n.name;
                a.type = type;
                a.ttl = ttl;
                a.rdata = new byte[rdlen];
                // rdata is copied out, so the returned answers stay valid if b is reused.
                System.arraycopy(b, pos, a.rdata, 0, rdlen);
                out.add(a);
            }
            pos += rdlen;
        }
        // An empty list, rather than null, means a well-formed response that holds no A or AAAA
        // records.
        return out;
    }
}
