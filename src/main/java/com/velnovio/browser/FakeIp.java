package com.velnovio.browser;

/**
 * Pure detection of the 198.18.0.0/15 range, so the firewall can say when a
 * DNS answer is a placeholder rather than a real destination.
 */
public final class FakeIp {

    private FakeIp() {
    }

    /**
     * True when the host is a 198.18.0.0/15 address — a placeholder the DNS
     * layer made up rather than a real destination. A host that is not a
     * dotted-quad at all (a real name) is false.
     */
    public static boolean isFakeIp(String host) {
        if (host == null) {
            return false;
        }
        // Surrounding whitespace is trimmed first, and the -1 limit keeps trailing empty pieces,
        // so "198.18.0.1." splits into five parts and is rejected.
        String[] parts = host.trim().split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        int[] octet = new int[4];
        for (int i = 0; i < 4; i++) {
            if (parts[i].isEmpty() || parts[i].length() > 3) {
                return false;
            }
            for (int j = 0; j < parts[i].length(); j++) {
                if (!Character.isDigit(parts[i].charAt(j))) {
                    return false;
                }
            }
            try {
                octet[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                return false;
            }
            if (octet[i] > 255) {
                return false;
            }
        }
        // 198.18.0.0/15 is 198.18.x.x and 198.19.x.x.
        return octet[0] == 198 && (octet[1] == 18 || octet[1] == 19);
    }

    /** Human label for a fake-IP answer, e.g. "example.com -> 198.18.0.42 (...)". */
    public static String describe(String domain, String address) {
        // The domain and address are joined as given without checks; a null argument appears as
        // the text "null".
        return domain + " -> " + address
                + " (fake-IP placeholder: something in this network's DNS path hands out"
                + " 198.18.x.x addresses instead of real ones, so this answer does not"
                + " show the real destination)";
    }

}
