/*
 * Asks a trusted DNS-over-HTTPS resolver, in the JSON form, for a name's A records (the fake-IP
 * check and the firewall's fake-IP substitution) or its CNAME (the cloaked-tracker check). The
 * resolver and category come from the settings; DnsAndLock gives the ordered templates to try. A run
 * on a machine without those resolvers points the "velnovio.doh" setting (a base URL) at a
 * stand-in.
 */
package com.velnovio.browser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

public final class TrustedDoh {

    /** One of DnsAndLock.RESOLVERS; set from the stored "doh_resolver" setting. */
    public static volatile String preferredResolver = "cloudflare";
    /** off / malware / family; set from the stored "category_filter" setting. */
    public static volatile String categoryFilter = "off";

    private static final int TIMEOUT_MS = 5000;

    private TrustedDoh() {
    }

    /** Real IPv4 addresses for {@code domain}, or null. Blocking. */
    public static FakeIpDns.DohAnswer resolveA(String domain) {
        for (String template : templates("A")) {
            FakeIpDns.DohAnswer answer = FakeIpDns.parseDohJson(fetch(template, domain));
            if (answer != null) return answer;
        }
        return null;
    }

    /** The CNAME target the resolver reports for {@code domain}, or null. Blocking. */
    public static String resolveCname(String domain) {
        for (String template : templates("CNAME")) {
            String target = AnomalyGuard.parseCnameTarget(fetch(template, domain));
            if (target != null) return target;
        }
        return null;
    }

    private static List<String> templates(String type) {
        String base = System.getProperty("velnovio.doh");
        return base != null ? Collections.singletonList(base + "?name=%s&type=" + type)
                : DnsAndLock.dohTemplates(preferredResolver, categoryFilter, type);
    }

    private static String fetch(String template, String domain) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(String.format(template,
                    URLEncoder.encode(domain, "UTF-8"))).openConnection();
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setRequestProperty("Accept", "application/dns-json");
            if (c.getResponseCode() != 200) return null;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0 && body.size() < 65536) body.write(buf, 0, n);
            }
            return body.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
