/*
 * Knows which version of the privacy policy and terms this build ships, and words the labels the
 * settings screens show about it. Acceptance is stored through Stores against CURRENT_VERSION, so a
 * new version of the documents asks for acceptance again.
 */
package com.velnovio.browser;

/**
 * Version and acceptance texts for the privacy policy and the terms of service.
 */
public final class LegalDocs {

    /** Version of the privacy.html and terms.html assets in this build. */
    public static final int CURRENT_VERSION = 6;

    private LegalDocs() {}

    public static String currentVersionLabel() {
        return "version " + CURRENT_VERSION;
    }

    /** Whether a stored acceptance (0 = never) is older than the documents in this build. */
    public static boolean needsAcceptance(int acceptedVersion) {
        return acceptedVersion < CURRENT_VERSION;
    }

    /**
     * The "accepted" row's text. acceptedDate is null when no time was recorded; an older
     * version than the current one is named as such.
     */
    public static String acceptedLabel(int version, long acceptedAt, String acceptedDate) {
        if (version <= 0) return "Not accepted yet";
        String label = "Version " + version;
        if (acceptedAt > 0 && acceptedDate != null) label += ", accepted " + acceptedDate;
        if (needsAcceptance(version)) label += " (" + currentVersionLabel() + " not accepted yet)";
        return label;
    }

    /** Null when the box is ticked, otherwise the message that blocks sign-up. */
    public static String signUpAcceptanceError(boolean accepted) {
        return accepted ? null
                : "Tick the box to accept the privacy policy and terms before creating an account.";
    }
}
