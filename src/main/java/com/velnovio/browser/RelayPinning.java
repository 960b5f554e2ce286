/*
 * Builds TLS socket factories that add public-key pinning for hosts ending in ".workers.dev".
 * socketFactoryForHost returns the platform default for any other host. For relay hosts it picks
 * the active pin set and reuses the memoised factory when that set is equal; otherwise
 * buildPinnedFactory wraps the platform trust manager in PinningTrustManager. socketFactoryForHost
 * never reads storage, so callers pass the stored set, for example from effectivePins. updatePins
 * validates and persists a new set through Stores and clears the memo. Pins come from
 * spkiSha256Base64 and are checked by chainMatches.
 */
package com.velnovio.browser;

import android.content.Context;

import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Relay certificate pinning for {@code *.workers.dev} relay hosts.
 *
 * <p>A {@link SSLSocketFactory} backed by a {@link PinningTrustManager} first
 * defers to the platform's normal chain validation, and then additionally
 * requires that at least one certificate in the presented chain produces an
 * SPKI SHA-256 pin present in the active pin set. A chain that passes the
 * platform check but carries none of the pinned keys is treated as a hard TLS
 * failure ({@code CertificateException}).</p>
 *
 * <p>The stored pin set can be replaced at runtime via {@link #updatePins};
 * when no pins are stored or supplied, {@link #BAKED_IN_PINS} is used.</p>
 *
 * <p>Pins are base64 of {@code SHA-256(SubjectPublicKeyInfo DER)}.
 * {@link #spkiSha256Base64} is the canonical derivation.</p>
 *
 * <p>The pure pin/derivation helpers and the {@link #isUsableRotatedToken}
 * predicate use {@link Base64} (Java 8+) rather than {@code android.util.Base64}.</p>
 */
public final class RelayPinning {

    /** Request header carrying the device identity on relay calls. */
    public static final String DEVICE_ID_HEADER = "X-Device-Id";

    /** Base64 SPKI SHA-256 pin of the relay leaf certificate. */
    public static final String PIN_LEAF = "Hwcf+s35JzmSGi2xZK996UkCoYN24Tni6AnwrlESHyo=";

    /** Base64 SPKI SHA-256 pin of the YE1 intermediate. */
    public static final String PIN_YE1 = "brzvtCELCIZUo4sD/qPX0ccRtPsd3DY6RfmxpOU9oB4=";

    /** Base64 SPKI SHA-256 pin of the YE root. */
    public static final String PIN_ROOT_YE = "sCkq5UWXjg+7mKu9lMhhYF5bGLsy7VI/UNW3tccdR7w=";

    /** Base64 SPKI SHA-256 pin of ISRG Root X1. */
    public static final String PIN_ISRG_X1 = "C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=";

    /** Base64 SPKI SHA-256 pin of ISRG Root X2. */
    public static final String PIN_ISRG_X2 = "diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=";

    /**
     * The bootstrap active pin set (the pins above). A chain whose public key
     * matches ANY of these is accepted. Used when no stored or supplied pin set
     * is available.
     */
    public static final Set<String> BAKED_IN_PINS = new HashSet<>();

    static {
        // A mutable HashSet filled once here; socketFactoryForHost compares it with cachedPins by
        // content.
        BAKED_IN_PINS.add(PIN_LEAF);
        BAKED_IN_PINS.add(PIN_YE1);
        BAKED_IN_PINS.add(PIN_ROOT_YE);
        BAKED_IN_PINS.add(PIN_ISRG_X2);
        BAKED_IN_PINS.add(PIN_ISRG_X1);
    }

    // Memoised factory + the exact pin set it was built from, keyed so a pin
    // update rebuilds it.
    private static volatile SSLSocketFactory cachedFactory;
    /**
     * socketFactoryForHost reuses cachedFactory only when the requested set equals this one, and
     * updatePins nulls both fields.
     */
    private static volatile Set<String> cachedPins;

    private RelayPinning() {}

    /** True when {@code host} is a workers.dev relay host that needs pinning. */
    public static boolean appliesToHost(String host) {
        if (host == null) return false;
        // Lower-cases and trims the host, then matches the suffix with its leading dot, so
        // "relay.workers.dev" qualifies while "workers.dev" itself and "myworkers.dev" do not.
        String h = host.trim().toLowerCase(Locale.US);
        return h.endsWith(".workers.dev");
    }

    /** Convenience: {@link #appliesToHost} on a full URL's host. */
    public static boolean appliesToUrl(String url) {
        if (url == null) return false;
        try {
            // Malformed URLs and unknown protocols throw during URL parsing and count as not
            // applying.
            return appliesToHost(new URL(url).getHost());
        } catch (Exception e) {
            return false;
        }
    }

    // --- pure pin derivation + matching (Base64 only; JVM-safe) ----------------

    /**
     * Canonical pin derivation: base64 of {@code SHA-256} over the
     * SubjectPublicKeyInfo DER of {@code key}. Returns {@code null} for a null
     * key or if the digest is unavailable.
     */
    public static String spkiSha256Base64(PublicKey key) {
        if (key == null) return null;
        // For X.509 public keys, getEncoded returns the SubjectPublicKeyInfo DER, which is the
        // input the pin hashes.
        return spkiSha256Base64(key.getEncoded());
    }

    /** Pin a raw SubjectPublicKeyInfo DER byte array. */
    public static String spkiSha256Base64(byte[] spkiDer) {
        if (spkiDer == null || spkiDer.length == 0) return null;
        try {
            // SHA-256 output is 32 bytes, which base64-encodes with padding to 44 characters, the
            // shape isValidPin requires.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64.getEncoder().encodeToString(digest.digest(spkiDer));
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Pin for a live certificate (SPKI SHA-256 of its public key). */
    public static String pinForCertificate(X509Certificate cert) {
        if (cert == null) return null;
        return spkiSha256Base64(cert.getPublicKey());
    }

    /** True when any element of {@code candidates} is present in {@code activePins}. */
    public static boolean matches(Collection<String> candidates, Collection<String> activePins) {
        // Null entries in candidates are skipped rather than looked up.
        if (candidates == null || activePins == null) return false;
        for (String candidate : candidates) {
            if (candidate != null && activePins.contains(candidate)) return true;
        }
        return false;
    }

    /**
     * True when ANY certificate in {@code chain} yields an SPKI pin present in
     * {@code activePins}. This is the pinning predicate: the chain must contain
     * at least one pinned key (the leaf and/or any intermediate).
     */
    public static boolean chainMatches(X509Certificate[] chain, Collection<String> activePins) {
        if (chain == null || activePins == null) return false;
        // Order does not matter: any certificate from leaf to root can satisfy the check, so a
        // pinned intermediate still matches after the leaf key changes.
        for (X509Certificate cert : chain) {
            // A certificate whose key cannot be hashed yields null and is passed over.
            String pin = pinForCertificate(cert);
            if (pin != null && activePins.contains(pin)) return true;
        }
        return false;
    }

    /**
     * Validate a single pin string before adopting it: exactly the base64 of
     * SHA-256 (32 bytes → 44 base64 chars incl. padding).
     */
    public static boolean isValidPin(String pin) {
        if (pin == null) return false;
        // The length check comes first, so anything other than 44 characters is rejected without
        // decoding. A 44-character string with bad base64 characters throws and returns false, and
        // one without padding decodes to 33 bytes and fails the length test.
        if (pin.length() != 44) return false;
        try {
            byte[] raw = Base64.getDecoder().decode(pin);
            return raw.length == 32;
        } catch (IllegalArgumentException badB64) {
            return false;
        }
    }

    /** The subset of {@code candidates} that pass {@link #isValidPin}. */
    public static List<String> validPins(Collection<String> candidates) {
        List<String> out = new ArrayList<>();
        if (candidates == null) return out;
        for (String c : candidates) if (isValidPin(c)) out.add(c);
        return out;
    }

    // --- socket factory ---------------------------------------------------------

    /**
     * Build (and memoise) a {@link SSLSocketFactory} for {@code host} whose
     * {@link PinningTrustManager} enforces both platform validation and the
     * pin check. Non-relay hosts get the platform default factory unchanged.
     *
     * @throws Exception on TLS setup failure.
     */
    public static SSLSocketFactory socketFactoryForHost(String host, Collection<String> pins) throws Exception {
        // Non-relay hosts skip the memo entirely and always get the default factory.
        if (!appliesToHost(host)) {
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        // Active pin set = the supplied pins if any, else the baked-in set.
        Set<String> effective;
        // Supplied pins are copied into a HashSet so that equality with cachedPins is by content.
        // isValidPin does not filter them here.
        if (pins != null && !pins.isEmpty()) {
            effective = new HashSet<>(pins);
        } else {
            effective = BAKED_IN_PINS;
        }
        // Reads the volatile field once so the check and the return use the same factory. Example:
        // two calls with the same pins return one factory, while alternating between two sets
        // rebuilds the factory on every call.
        SSLSocketFactory factory = cachedFactory;
        if (factory != null && effective.equals(cachedPins)) {
            return factory;
        }
        factory = buildPinnedFactory(effective);
        cachedFactory = factory;
        cachedPins = effective;
        return factory;
    }

    /** The currently-effective pin set (stored, else baked-in). */
    public static Set<String> effectivePins(Context ctx) {
        try {
            // A read failure or an empty stored list falls back to BAKED_IN_PINS. A non-empty
            // stored list is copied into a new set.
            List<String> stored = Stores.getRelayPins(ctx);
            if (stored != null && !stored.isEmpty()) return new HashSet<>(stored);
        } catch (Exception ignored) {
            // fall through to baked-in
        }
        return BAKED_IN_PINS;
    }

    /**
     * Adopt a new pin set. Pins are run through {@link #validPins} first, so a
     * malformed entry is dropped rather than persisted; only the valid subset is
     * stored, and the memoised factory is invalidated so the next build enforces
     * the new set.
     *
     * <p>Returns {@code true} only when a non-empty valid pin set was persisted;
     * {@code false} when the input yields no valid pin or storing failed.</p>
     */
    public static boolean updatePins(Context ctx, Collection<String> newPins) {
        List<String> valid = validPins(newPins);
        // Input with no valid entry leaves both the stored set and the memo untouched.
        if (valid.isEmpty()) return false;
        try {
            Stores.setRelayPins(ctx, valid);
        } catch (Exception ignored) {
            return false;
        }
        // The memo is cleared only after a successful store, so a failed write keeps the current
        // factory.
        cachedFactory = null; // force rebuild with the rotated pin set
        cachedPins = null;
        return true;
    }

    /**
     * A rotated token is "usable" iff it is exactly 43 characters of URL-safe
     * base64 alphabet ({@code A-Z a-z 0-9 - _}). No cryptographic validation is
     * done; this only rejects wrong-shape tokens.
     */
    public static boolean isUsableRotatedToken(String token) {
        if (token == null) return false;
        // 43 unpadded characters is the base64 length of 32 bytes. Padding '=' and the
        // standard-alphabet '+' and '/' all fail the character test.
        if (token.length() != 43) return false;
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            boolean ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_';
            if (!ok) return false;
        }
        return true;
    }

    private static SSLSocketFactory buildPinnedFactory(Set<String> activePins) throws Exception {
        // Resolve the platform-default X509TrustManager (the validation we defer to).
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust anchors.
        tmf.init((KeyStore) null);
        X509TrustManager platform = null;
        // The first X509TrustManager found becomes the delegate.
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                platform = (X509TrustManager) tm;
                break;
            }
        }
        if (platform == null) {
            // Fail closed rather than silently dropping chain validation.
            throw new CertificateException("no default trust manager");
        }

        // Null key managers and a null random source leave those choices to the provider defaults.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new PinningTrustManager(platform, activePins)}, null);
        return context.getSocketFactory();
    }

    /**
     * X509TrustManager that defers chain validation to the platform manager and
     * then requires an SPKI pin match. A chain that fails platform validation
     * never reaches the pin check (platform throws first).
     */
    public static final class PinningTrustManager implements X509TrustManager {
        private final X509TrustManager delegate;
        private final Set<String> pins;

        public PinningTrustManager(X509TrustManager delegate, Collection<String> pins) {
            this.delegate = delegate;
            // Pins are copied into a private set, so later changes to the caller's collection do
            // not affect this manager. A null collection gives an empty set, and then every server
            // chain fails the pin check.
            this.pins = pins == null ? new HashSet<String>() : new HashSet<>(pins);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // Client checks only delegate to the platform; pinning applies to server chains alone.
            delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // 1) Platform validation first — any chain the trust anchors
            //    reject is a hard failure regardless of pins.
            delegate.checkServerTrusted(chain, authType);
            // 2) Pin enforcement — at least one presented cert's SPKI must be pinned.
            if (!chainMatches(chain, pins)) {
                // Thrown after the platform has accepted the chain, so the handshake still fails
                // even for a chain the system trusts.
                throw new CertificateException(
                        "relay certificate pin mismatch: none of the presented certificates "
                                + "matches a pinned key");
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Reports the platform's issuers; the pin set is not reflected here.
            return delegate.getAcceptedIssuers();
        }
    }
}
