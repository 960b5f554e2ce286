/*
 * Reports whether the app holds the browser role and starts a request for it, using RoleManager on
 * API 29 and up and otherwise falling back to the package manager's resolution of an https link or
 * to the default-apps settings screen. shouldPrompt is a separate pure rule that callers combine
 * with those checks.
 */
package com.velnovio.browser;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Detect and request default-browser status, decoupled from the activity UI.
 */
public final class DefaultBrowser {

    /** Request code used when launching the role-request activity. */
    public static final int REQUEST_CODE = 102;

    private DefaultBrowser() {
    }

    /**
     * Decide whether to prompt. Pure: depends only on the persisted booleans.
     */
    public static boolean shouldPrompt(boolean alreadyAsked, boolean declined) {
        // Prompts only when both flags are false; either one alone suppresses the prompt.
        return !alreadyAsked && !declined;
    }

    /** True if Velnovio is currently the registered default browser. */
    public static boolean isDefault(Context ctx) {
        if (ctx == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                RoleManager roleManager = (RoleManager) ctx.getSystemService(Context.ROLE_SERVICE);
                // A non-null RoleManager is final: its answer is returned without consulting the
                // resolver.
                if (roleManager != null) {
                    return roleManager.isRoleHeld(RoleManager.ROLE_BROWSER);
                }
            } catch (Exception ignored) {
                // Fall through to the resolver fallback.
            }
        }
        return isDefaultByResolver(ctx);
    }

    /**
     * Fallback for API below 29, or when RoleManager is unavailable or throws:
     * ask the package manager which activity resolves an https URL and check
     * whether it points to our package.
     */
    private static boolean isDefaultByResolver(Context ctx) {
        try {
            // Any https URL serves here; the host is never contacted, only matched against intent
            // filters.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com"));
            ResolveInfo resolved = ctx.getPackageManager().resolveActivity(
                    intent, PackageManager.MATCH_DEFAULT_ONLY);
            // True only when the default-only resolution lands in this package; a null result or
            // one with no activity info counts as not default.
            return resolved != null
                    && resolved.activityInfo != null
                    && ctx.getPackageName().equals(resolved.activityInfo.packageName);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Launch the system role request (API 29+) so the user can make Velnovio the
     * default browser. Falls back to the default-apps settings list when the
     * role API is unavailable.
     *
     * @return true if a request was launched, false if neither path worked.
     */
    public static boolean requestDefault(Activity activity) {
        if (activity == null) {
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager roleManager = (RoleManager) activity.getSystemService(Context.ROLE_SERVICE);
                // isRoleAvailable guards devices where the browser role does not exist; those drop
                // to the settings route below.
                if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_BROWSER)) {
                    Intent request = roleManager.createRequestRoleIntent(RoleManager.ROLE_BROWSER);
                    // REQUEST_CODE lets the activity's result handler recognise this request;
                    // returning true means the dialog was started, not that the user accepted.
                    activity.startActivityForResult(request, REQUEST_CODE);
                    return true;
                }
            }
            // No usable role API: route to the default-apps settings list.
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
            return true;
        } catch (Exception e) {
            // Covers, among other failures, a device with no activity for the settings action.
            return false;
        }
    }
}
