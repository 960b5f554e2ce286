package com.velnovio.browser;

import android.content.Context;

import com.velnovio.browser.stubs.StubPageServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/** What the window's test classes share: the sample-page server for the class, and the first-run gates passed before each test. */
public abstract class SamplePagesFixture {

    static StubPageServer pages;

    @BeforeClass public static void startPages() throws Exception {
        pages = StubPageServer.start(0);
    }

    @AfterClass public static void stopPages() {
        pages.stop();
    }

    /** The first-run gates already passed, as on every start after the first. */
    static void pastGates(Context c) {
        Stores.setLegalAccepted(c, LegalDocs.CURRENT_VERSION);
        Stores.setOnboardingShown(c, true);
        Stores.setSearchPickerShown(c, true);
        Stores.setDefaultBrowserPromptDone(c, true);
    }

    /** Userscripts on for localhost with one script that sets the title; returns the script. */
    static String localhostUserscript(Context c) {
        Stores.setBoolSetting(c, "userscripts_on", true);
        Stores.setStringSetting(c, "userscript_sites", "localhost");
        String script = "// @match http://localhost*/*\ndocument.title='x';";
        Stores.setStringSetting(c, "userscript_source", script);
        return script;
    }

    @Before public void passGates() {
        pastGates(RuntimeEnvironment.getApplication());
    }
}
