/*
 * Runs a fixed series of network probes on a background thread and hands their results to the main
 * thread in one callback. The probes run in order: IPv4 lookup, IPv4 TCP connect, IPv6 lookup,
 * IPv6 TCP connect, then the blocked-domain lookup. Each probe appends one Result, so a normal run
 * yields six entries in that order. tcpCheck turns a connect outcome into a Result, using TcpDiag
 * to tell a timeout from a reset, and messageOf supplies readable error text. The firewall's
 * running and IPv6 flags are read once at the start and passed through unchanged.
 */
package com.velnovio.browser;

import android.os.Handler;
import android.os.Looper;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * One-tap connectivity check through the firewall: DNS and TCP over IPv4 and
 * IPv6, plus whether a known ad domain is blocked.
 *
 * Only connect() outcomes are used, never close()/read().
 *
 * Stateless. The callback arrives on the main thread.
 */
public final class FirewallSelfTest {

    /**
     * Connect timeout for each TCP probe. tcpCheck also divides it by 1000 for its message, so
     * 10000 reads as "10s".
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Resolved by both DNS probes and connected to on port 80 by both TCP probes.
     */
    private static final String TEST_HOST = "example.com";

    /** A domain the firewall is expected to block. */
    private static final String BLOCKED_HOST = "ad.doubleclick.net";

    private FirewallSelfTest() {}

    /**
     * Receives the finished list once per run, on the main looper.
     */
    public interface Callback {
        /**
         * @param firewallRunning whether the local firewall is running
         * @param ipv6 whether IPv6 is enabled for the firewall
         */
        void onDone(List<Result> results, boolean firewallRunning, boolean ipv6);
    }

    /** status: "PASS" / "FAIL" / "N/A". */
    public static final class Result {
        /**
         * Identifies the probe. The blocked-domain step also matches it as text to find the IPv4
         * DNS outcome, so renaming "IPv4 DNS" changes that step's result.
         */
        public final String label;
        public final String status;
        public final String detail;

        Result(String label, String status, String detail) {
            this.label = label;
            this.status = status;
            this.detail = detail;
        }
    }

    /**
     * Returns at once. The work runs on a new thread named firewall-self-test, and the callback is
     * posted back through a main-looper Handler. Each call starts its own thread and list, so
     * overlapping calls do not share results.
     */
    public static void run(Callback callback) {
        // Network on the main thread throws NetworkOnMainThreadException.
        new Thread(() -> {
            List<Result> results = new ArrayList<>();
            // Both flags are sampled before any probe, so they describe the firewall as it was
            // when the test began.
            boolean running = FirewallService.isRunning();
            boolean ipv6 = FirewallService.isIpv6Enabled();

            // IPv4 DNS. A fake IP from the relay still counts as resolved.
            try {
                // Any address returned counts as a pass. The detail uses FakeIp.describe when
                // FakeIp.isFakeIp flags the address, and plain "host -> address" otherwise.
                InetAddress a = InetAddress.getByName(TEST_HOST);
                results.add(new Result("IPv4 DNS", "PASS",
                    FakeIp.isFakeIp(a.getHostAddress())
                            ? FakeIp.describe(TEST_HOST, a.getHostAddress())
                            : TEST_HOST + " -> " + a.getHostAddress()));
            } catch (Exception e) {
                results.add(new Result("IPv4 DNS", "FAIL",
                    "lookup failed: " + messageOf(e)));
            }

            // IPv4 TCP. Uses the hostname so the connect goes through DNS.
            results.add(tcpCheck("IPv4 TCP",
                new InetSocketAddress(TEST_HOST, 80), TEST_HOST + ":80"));

            // IPv6 DNS and TCP. No IPv6 address means N/A, not a failure.
            String ipv6Addr = null;
            try {
                // This is a separate lookup from the IPv4 one, and the first Inet6Address wins. An
                // answer with only IPv4 addresses leaves ipv6Addr null, which drives both the N/A
                // DNS row and the N/A TCP row below.
                for (InetAddress a : InetAddress.getAllByName(TEST_HOST)) {
                    if (a instanceof Inet6Address) {
                        ipv6Addr = a.getHostAddress();
                        break;
                    }
                }
                if (ipv6Addr != null) {
                    results.add(new Result("IPv6 DNS", "PASS",
                        TEST_HOST + " -> " + ipv6Addr));
                } else {
                    results.add(new Result("IPv6 DNS", "N/A",
                        "no IPv6 address returned; this network may be IPv4-only"));
                }
            } catch (Exception e) {
                results.add(new Result("IPv6 DNS", "FAIL",
                    "lookup failed: " + messageOf(e)));
            }
            // Only connect to an address that really came back as IPv6.
            if (ipv6Addr != null) {
                try {
                    // Parsing the textual address gives an InetAddress without a name lookup, so
                    // the connect targets that literal directly. The endpoint text brackets it,
                    // e.g. [2001:db8::1]:80.
                    InetAddress literal = InetAddress.getByName(ipv6Addr);
                    results.add(tcpCheck("IPv6 TCP",
                        new InetSocketAddress(literal, 80), "[" + ipv6Addr + "]:80"));
                } catch (Exception e) {
                    results.add(new Result("IPv6 TCP", "FAIL",
                        "bad IPv6 address: " + messageOf(e)));
                }
            } else {
                results.add(new Result("IPv6 TCP", "N/A",
                    "no IPv6 address to connect to"));
            }

            // Blocked domain. 0.0.0.0 or :: means blocked; a failed lookup
            // only counts as a block if IPv4 DNS itself worked.
            try {
                InetAddress blocked = InetAddress.getByName(BLOCKED_HOST);
                String a = blocked.getHostAddress();
                if ("0.0.0.0".equals(a) || "::".equals(a)) {
                    results.add(new Result("Blocked domain", "PASS",
                        BLOCKED_HOST + " -> " + a + " (blocked)"));
                } else if (FakeIp.isFakeIp(a)) {
                    // A fake IP says nothing either way about the block.
                    results.add(new Result("Blocked domain", "N/A", FakeIp.describe(BLOCKED_HOST, a) + " — the block cannot be judged from this answer"));
                } else {
                    // Any other address means the domain resolved normally, which is reported as a
                    // failed block.
                    results.add(new Result("Blocked domain", "FAIL",
                        BLOCKED_HOST + " -> " + a + " (not blocked)"));
                }
            } catch (Exception e) {
                // Scans the rows gathered so far for a passing IPv4 DNS row, which was added
                // earlier in this same run. For example, if the test host resolved but this lookup
                // threw, the row is PASS; if both lookups threw, it is FAIL with the extra note.
                boolean dnsOk = false;
                for (Result r : results) {
                    if ("IPv4 DNS".equals(r.label) && "PASS".equals(r.status)) {
                        dnsOk = true;
                    }
                }
                results.add(new Result("Blocked domain",
                    dnsOk ? "PASS" : "FAIL",
                    BLOCKED_HOST + " did not resolve (blocked)"
                        + (dnsOk ? "" : " — but DNS itself failed")));
            }

            // This thread does not touch the list after the post, so the main thread reads it alone.
            new Handler(Looper.getMainLooper()).post(
                () -> callback.onDone(results, running, ipv6));
        }, "firewall-self-test").start();
    }

    /**
     * Opens a plain socket and attempts only a connect, within TIMEOUT_MS. Any exception becomes a
     * FAIL whose wording depends on TcpDiag.classify: "timeout", "rst", or anything else for the
     * generic message. The finally block closes the socket on every path.
     */
    private static Result tcpCheck(String label, InetSocketAddress addr,
                                   String endpoint) {
        Socket s = new Socket();
        try {
            s.connect(addr, TIMEOUT_MS);
            return new Result(label, "PASS", "connected to " + endpoint);
        } catch (Exception e) {
            String kind = TcpDiag.classify(e);
            if ("timeout".equals(kind)) {
                return new Result(label, "FAIL",
                    "timed out after " + (TIMEOUT_MS / 1000)
                        + "s — no RST and no connection (upstream may be slow or unreachable)");
            }
            if ("rst".equals(kind)) {
                return new Result(label, "FAIL",
                    "relay sent RST — the firewall's upstream connect failed: "
                        + messageOf(e) + " (see the firewall log for the reason)");
            }
            return new Result(label, "FAIL", "connect failed: " + messageOf(e));
        } finally {
            // No I/O on it, only close.
            try { s.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Falls back to the exception's simple class name when the message is null or empty, so the
     * text after the colon is never blank. For example, an UnknownHostException with no message
     * shows as "UnknownHostException".
     */
    private static String messageOf(Exception e) {
        String m = e.getMessage();
        return m != null && !m.isEmpty() ? m : e.getClass().getSimpleName();
    }
}
