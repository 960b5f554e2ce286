/*
 * Stand-in for the public resolvers the firewall and TrustedDoh use (plain DNS on port 53 and
 * DNS-over-HTTPS in the JSON form), which this machine cannot reach. It answers from a small zone
 * of "name TYPE value" lines (A, AAAA, CNAME; a CNAME is followed to its target's addresses;
 * unknown names get NXDOMAIN). Point the firewall at it with the settings
 * -Dvelnovio.dns=<dnsSetting()> and -Dvelnovio.doh=<dohSetting()>.
 */
package com.velnovio.browser.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers plain DNS over UDP and JSON DNS-over-HTTPS from one in-memory zone through lookup(),
 * which both answer() and json() call; unlike public resolvers it knows only A, AAAA and CNAME
 * records, has no upstream, and reports NXDOMAIN only by whether the queried name itself is in the
 * zone.
 */
public final class ResolverStandIn implements Closeable {
    private static final int TTL = 300;
    /** name -> records {type, value}. */
    private final Map<String, List<String[]>> zone = new HashMap<>();
    private final DatagramSocket udp;
    private final HttpServer http;

    private ResolverStandIn(String zoneText) throws IOException {
        for (String line : zoneText.split("\n")) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 3 && !f[0].startsWith("#")) {
                zone.computeIfAbsent(f[0].toLowerCase(Locale.US), k -> new ArrayList<>())
                        .add(new String[]{f[1].toUpperCase(Locale.US), f[2]});
            }
        }
        udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/dns-query", ex -> {
            Map<String, String> q = new HashMap<>();
            for (String kv : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) q.put(kv.substring(0, eq), java.net.URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
            // Any type other than the names AAAA or CNAME, numeric codes such as 28 included, is
            // answered as A here, whereas public JSON resolvers also accept numeric types.
            byte[] body = json(String.valueOf(q.get("name")), typeCode(q.get("type"))).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/dns-json");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        });
    }

    /** Start entry: serves the zone on two free loopback ports until closed. */
    public static ResolverStandIn start(String zoneText) throws IOException {
        ResolverStandIn r = new ResolverStandIn(zoneText);
        r.http.start();
        Thread t = new Thread(r::serveDns, "resolver-stand-in");
        t.setDaemon(true);
        t.start();
        return r;
    }

    public String dnsSetting() {
        return "127.0.0.1:" + udp.getLocalPort();
    }

    public String dohSetting() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/dns-query";
    }

    @Override public void close() {
        udp.close();
        http.stop(0);
    }

    private static int typeCode(String type) {
        if ("AAAA".equalsIgnoreCase(type)) return 28;
        if ("CNAME".equalsIgnoreCase(type)) return 5;
        return 1;
    }

    /** The records answering (name, type): a CNAME first, then its target's records. */
    private List<String[]> lookup(String name, int type) {
        List<String[]> out = new ArrayList<>();
        for (int hops = 0; hops < 8; hops++) {
            List<String[]> records = zone.get(name);
            if (records == null) return out;
            String next = null;
            for (String[] r : records) {
                int t = typeCode(r[0]);
                if (t == type || t == 5) out.add(new String[]{name, r[0], r[1]});
                if (t == 5 && type != 5) next = r[1].toLowerCase(Locale.US).replaceAll("\\.$", "");
            }
            if (next == null) return out;
            name = next;
        }
        return out;
    }

    private String json(String name, int type) {
        String n = name.toLowerCase(Locale.US).replaceAll("\\.$", "");
        StringBuilder sb = new StringBuilder("{\"Status\":").append(zone.containsKey(n) ? 0 : 3).append(",\"Answer\":[");
        List<String[]> rs = lookup(n, type);
        for (int i = 0; i < rs.size(); i++) {
            sb.append(i == 0 ? "" : ",").append("{\"name\":\"").append(rs.get(i)[0]).append(".\",\"type\":")
                    .append(typeCode(rs.get(i)[1])).append(",\"TTL\":").append(TTL).append(",\"data\":\"")
                    .append(rs.get(i)[2]).append("\"}");
        }
        return sb.append("]}").toString();
    }

    private void serveDns() {
        byte[] buf = new byte[4096];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                byte[] reply = answer(buf, p.getLength());
                if (reply != null) udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (IOException ignored) {
            }
        }
    }

    /** A response to one query: header and question echoed, then the zone's records. */
    private byte[] answer(byte[] q, int len) throws IOException {
        int pos = 12;
        StringBuilder name = new StringBuilder();
        while (pos < len && q[pos] != 0) {
            int l = q[pos] & 0xFF;
            if (pos + 1 + l > len) return null;
            name.append(name.length() > 0 ? "." : "").append(new String(q, pos + 1, l, StandardCharsets.US_ASCII));
            pos += 1 + l;
        }
        if (pos + 5 > len) return null;
        int qtype = ((q[pos + 1] & 0xFF) << 8) | (q[pos + 2] & 0xFF);
        int qEnd = pos + 5;
        String n = name.toString().toLowerCase(Locale.US);
        List<String[]> rs = lookup(n, qtype);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(q, 0, qEnd);
        byte[] head = out.toByteArray();
        // The flags are fixed: response and recursion-desired always set with opcode 0, and the
        // next line sets recursion-available with RCODE 0 or 3; real resolvers copy RD and the
        // opcode from the query.
        head[2] = (byte) 0x81;
        head[3] = (byte) (zone.containsKey(n) ? 0x80 : 0x83);
        head[6] = (byte) (rs.size() >> 8);
        head[7] = (byte) rs.size();
        head[8] = head[9] = head[10] = head[11] = 0;
        out.reset();
        out.write(head);
        for (String[] r : rs) {
            if (r[0].equals(n)) {
                out.write(new byte[]{(byte) 0xC0, 12});
            } else {
                out.write(encodeName(r[0]));
            }
            int t = typeCode(r[1]);
            byte[] data = t == 5 ? encodeName(r[2].replaceAll("\\.$", "")) : InetAddress.getByName(r[2]).getAddress();
            out.write(new byte[]{0, (byte) t, 0, 1, 0, 0, (byte) (TTL >> 8), (byte) TTL, (byte) (data.length >> 8), (byte) data.length});
            out.write(data);
        }
        return out.toByteArray();
    }

    private static byte[] encodeName(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String label : name.split("\\.")) {
            out.write(label.length());
            out.write(label.getBytes(StandardCharsets.US_ASCII), 0, label.length());
        }
        out.write(0);
        return out.toByteArray();
    }
}
