/*
 * Decides whether a page address may be printed and builds a print job name from the page title,
 * falling back to HomeShortcuts.hostOf for the address and then to a fixed default.
 */
package com.velnovio.browser;

/**
 * Pure policy for printing a page: which addresses can be printed and what
 * to call the print job. No Android API is used here.
 */
public final class PrintPage {

    /** Maximum length of a print job name. */
    public static final int MAX_JOB_NAME_LENGTH = 60;

    private PrintPage() {}

    /**
     * Whether this address can be printed: only http and https addresses,
     * after trimming.
     */
    public static boolean isPrintable(String address) {
        if (address == null) return false;
        String trimmed = address.trim();
        return trimmed.startsWith("http://") || trimmed.startsWith("https://");
    }

    /**
     * Name for the print job: the page title, else the host of the address,
     * else "Velnovio Browser page". Characters other than ASCII letters, digits,
     * space, '.', '-' and '_' become '_', and the result is limited to
     * {@link #MAX_JOB_NAME_LENGTH} characters.
     */
    public static String jobName(String title, String address) {
        String source = (title == null ? "" : title.trim());
        if (source.isEmpty()) {
            // Reached for a null or blank title; an empty host then moves on to the fixed default
            // name.
            source = HomeShortcuts.hostOf(address);
        }
        if (source.isEmpty()) {
            source = "Velnovio Browser page";
        }
        // Replace every character outside the allowed set with '_'.
        StringBuilder clean = new StringBuilder();
        for (int i = 0; i < source.length(); i++) {
            // Each UTF-16 unit is checked on its own, so "Café – Menu" becomes "Caf_ _ Menu" and
            // an emoji made of a surrogate pair becomes two underscores.
            char symbol = source.charAt(i);
            boolean kept = (symbol >= 'a' && symbol <= 'z')
                    || (symbol >= 'A' && symbol <= 'Z')
                    || (symbol >= '0' && symbol <= '9')
                    || symbol == ' ' || symbol == '.'
                    || symbol == '-' || symbol == '_';
            clean.append(kept ? symbol : '_');
        }
        String name = clean.toString().trim();
        if (name.isEmpty()) {
            name = "Velnovio Browser page";
        }
        if (name.length() > MAX_JOB_NAME_LENGTH) {
            // Cutting at 60 characters may leave a trailing space, which is trimmed, so the result
            // can be shorter than 60.
            name = name.substring(0, MAX_JOB_NAME_LENGTH).trim();
        }
        return name;
    }
}
