/*
 * Chooses DNS-over-HTTPS endpoints and plaintext DNS servers from a resolver key and a filtering
 * category, and gives display labels for both. It also decides the inactivity lock and carries a
 * page script that reports fixed navigator values. Everything works on plain strings and numbers:
 * unrecognized resolver keys resolve to Cloudflare and unrecognized categories to unfiltered.
 * dohTemplates builds an ordered fallback list for a caller to try in turn, and each entry still
 * needs the query name formatted into its %s.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure policy helpers: DoH templates, category DNS upstreams,
 * and the timed-lock decision. No android imports.
 */
public final class DnsAndLock {

    private DnsAndLock() {
    }

    /** Selectable resolvers, in preference order. */
    public static final String[] RESOLVERS = {
            "cloudflare", "google",
            "quad9", "adguard"
    };

    /**
     * Any key not matched, including null, labels as Cloudflare, matching the default of
     * dohTemplate.
     */
    public static String resolverLabel(String resolverRaw) {
        if ("google".equals(resolverRaw)) {
            return "Google";
        }
        if ("quad9".equals(resolverRaw)) {
            return "Quad9";
        }
        if ("adguard".equals(resolverRaw)) {
            return "AdGuard";
        }
        return "Cloudflare";
    }

    /**
     * DoH endpoint URL template for {@code resolverRaw}/{@code category},
     * carrying {@code %s} for the query name and the given record type.
     */
    public static String dohTemplate(String resolverRaw, String categoryRaw,
            String recordType) {
        String base;
        // The category overrides the resolver. The family category has only AdGuard and Cloudflare
        // endpoints, and the malware category has no Google one, so Google there falls to
        // Cloudflare's malware endpoint.
        if ("family".equals(categoryRaw)) {
            base = "adguard".equals(resolverRaw)
                    ? "https://family.adguard-dns.com/dns-query"
                    : "https://family.cloudflare-dns.com/dns-query";
        } else if ("malware".equals(categoryRaw)) {
            if ("quad9".equals(resolverRaw)) {
                base = "https://dns.quad9.net/dns-query";
            } else if ("adguard".equals(resolverRaw)) {
                base = "https://dns.adguard-dns.com/dns-query";
            } else {
                base = "https://security.cloudflare-dns.com/dns-query";
            }
        } else if ("google".equals(resolverRaw)) {
            base = "https://dns.google/resolve";
        } else if ("quad9".equals(resolverRaw)) {
            base = "https://dns.quad9.net/dns-query";
        } else if ("adguard".equals(resolverRaw)) {
            base = "https://dns.adguard-dns.com/dns-query";
        } else {
            // Cloudflare, or any unrecognized string.
            base = "https://cloudflare-dns.com/dns-query";
        }
        // recordType is appended as given; for example, resolver "quad9" with category "off" and
        // type "A" gives the Quad9 base followed by "?name=%s&type=A".
        return base + "?name=%s&type=" + recordType;
    }

    /**
     * All templates to try, best first: the chosen resolver for the category,
     * then the rest of {@link #RESOLVERS} as fallback, without duplicates.
     */
    public static List<String> dohTemplates(String resolverRaw,
            String categoryRaw, String recordType) {
        List<String> templates = new ArrayList<>();
        templates.add(dohTemplate(resolverRaw, categoryRaw, recordType));
        // Categories collapse several resolvers onto one endpoint, so the list length varies.
        // "google" with "family" yields two entries, the family Cloudflare one then the family
        // AdGuard one, while an unfiltered Cloudflare choice yields all four endpoints.
        for (String alt : RESOLVERS) {
            String template = dohTemplate(alt, categoryRaw, recordType);
            if (!templates.contains(template)) {
                templates.add(template);
            }
        }
        return templates;
    }

    /** Plaintext DNS servers for {@code categoryRaw}. */
    public static String[] dnsUpstreams(String categoryRaw) {
        // Each call returns a new two-server array, so a caller changing it does not affect later
        // calls.
        if ("family".equals(categoryRaw)) {
            return new String[]{"1.1.1.3", "1.0.0.3"};
        }
        if ("malware".equals(categoryRaw)) {
            return new String[]{"1.1.1.2", "9.9.9.9"};
        }
        return new String[]{"1.1.1.1", "8.8.8.8"};
    }

    /** Human label for the category-filtering row. */
    public static String categoryLabel(String categoryRaw) {
        if ("family".equals(categoryRaw)) {
            return "Malware, phishing, gambling and adult";
        }
        if ("malware".equals(categoryRaw)) {
            return "Malware and phishing";
        }
        return "Off";
    }

    /** Inactivity before the app locks: one minute. */
    public static final long LOCK_AFTER_MS = 60_000L;

    /**
     * Pure lock decision. Locks immediately when the app is not in the
     * foreground; otherwise locks once {@link #LOCK_AFTER_MS} of wall-clock
     * inactivity have passed since the last interaction.
     */
    public static boolean shouldLock(boolean lockOn, long lastInteractionMs,
                                     long nowMs, boolean appInForeground) {
        if (!lockOn) {
            return false;
        }
        if (!appInForeground) {
            return true;
        }
        // A non-positive timestamp means no interaction has been recorded yet, so an app in the
        // foreground stays unlocked.
        if (lastInteractionMs <= 0L) {
            return false;
        }
        // The wait must exceed one minute: a last interaction at 1000 locks at 61001 but not at
        // 61000.
        return nowMs - lastInteractionMs > LOCK_AFTER_MS;
    }

    /**
     * Fingerprint-resistance page script. Reports fixed navigator values and
     * flips the low bit of the first channel of pixel (0,0) for each
     * toDataURL() call so the canvas hash changes, then puts the pixel back.
     */
    public static final String FINGERPRINT_SCRIPT =
            "(function(){try{"
                    + "Object.defineProperty(navigator,'hardwareConcurrency',{value:4,configurable:true});"
                    + "Object.defineProperty(navigator,'deviceMemory',{value:4,configurable:true});"
                    + "Object.defineProperty(navigator,'languages',{value:['en-GB','en'],configurable:true});"
                    + "Object.defineProperty(navigator,'language',{value:'en-GB',configurable:true});"
                    + "Object.defineProperty(navigator,'platform',{value:'Linux armv8l',configurable:true});"
                    + "var toDataURL=HTMLCanvasElement.prototype.toDataURL;"
                    + "HTMLCanvasElement.prototype.toDataURL=function(){var ctx,img=null;try{ctx=this.getContext('2d');"
                    + "if(ctx&&this.width>0&&this.height>0){img=ctx.getImageData(0,0,1,1);var f=ctx.getImageData(0,0,1,1);f.data[0]=f.data[0]^1;ctx.putImageData(f,0,0);}"
                    + "}catch(e){}try{return toDataURL.apply(this,arguments);}finally{if(img)ctx.putImageData(img,0,0);}};"
                    + "}catch(e){}})();";
}
