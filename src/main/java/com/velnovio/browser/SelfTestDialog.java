/*
 * Shows the firewall self-test's outcome: whether the firewall was running and carried IPv6 when
 * the test began, then one line per probe with its status and detail.
 */
package com.velnovio.browser;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.List;

public final class SelfTestDialog {

    private SelfTestDialog() {
    }

    /** The two flags are FirewallSelfTest's: firewall running, IPv6 enabled. */
    public static void show(Activity activity, List<FirewallSelfTest.Result> results,
            boolean firewallRunning, boolean ipv6) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        StringBuilder text = new StringBuilder();
        text.append(activity.getString(firewallRunning ? R.string.firewall_test_on : R.string.firewall_test_off))
                .append('\n')
                .append(activity.getString(!firewallRunning ? R.string.dashboard_ipv6_unfiltered
                        : ipv6 ? R.string.firewall_test_ipv6_on : R.string.firewall_test_ipv6_off));
        for (FirewallSelfTest.Result r : results) {
            text.append("\n\n").append(r.label).append(": ").append(r.status)
                    .append('\n').append(r.detail);
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.firewall_test)
                .setMessage(text.toString())
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
