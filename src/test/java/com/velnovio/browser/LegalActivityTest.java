/*
 * Drives LegalActivity in two modes under Robolectric. Opened with a document name, it shows that
 * document read-only. Opened with a null document, it acts as a gate with read, accept and decline
 * controls. Each test builds a fresh activity through open and reads its text views through text.
 * The tests then check the views, the result code and what Stores holds afterwards.
 */
package com.velnovio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reading the privacy policy and the terms, and accepting or declining them. */
@RunWith(RobolectricTestRunner.class)
public class LegalActivityTest {

    /**
     * The Robolectric application, shared by intent building, string lookups and the Stores reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private LegalActivity open(String doc) {
        // setup runs create, start and resume, so the title and body are filled in before the test
        // reads them.
        return Robolectric.buildActivity(LegalActivity.class, LegalActivity.intent(app, doc)).setup().get();
    }

    private String text(Activity a, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void documentsShowTheirAssetsWithoutAcceptanceControls() {
        LegalActivity privacy = open("privacy");
        assertEquals(app.getString(R.string.legal_privacy_title), text(privacy, R.id.legalTitle));
        assertTrue(text(privacy, R.id.legalBody).contains("No analytics, no ads, no tracking SDKs."));
        assertTrue(text(privacy, R.id.legalBody).startsWith("Privacy policy\n")); // the head's title is not shown
        // GONE rather than INVISIBLE: a read-only document takes no space for the accept control.
        assertEquals(View.GONE, privacy.findViewById(R.id.legalAccept).getVisibility());
        LegalActivity terms = open("terms");
        assertEquals(app.getString(R.string.legal_terms_title), text(terms, R.id.legalTitle));
        assertTrue(text(terms, R.id.legalBody).contains("relay service"));
    }

    @Test
    public void declineStoresNothingAndAcceptStoresTheCurrentVersion() {
        // A null document opens the acceptance gate instead of a single document.
        LegalActivity gate = open(null);
        gate.findViewById(R.id.legalReadTerms).performClick();
        // Reading the terms from the gate starts a second LegalActivity carrying doc "terms",
        // rather than showing them inline.
        Intent read = shadowOf(gate).getNextStartedActivity();
        assertEquals(LegalActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("terms", read.getStringExtra("doc"));
        gate.findViewById(R.id.legalDecline).performClick();
        assertTrue(gate.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gate).getResultCode());
        // A decline leaves the accepted version at 0.
        assertEquals(0, Stores.getLegalAcceptedVersion(app));

        // The first gate has finished, so a new one is built for the accept path.
        gate = open(null);
        gate.findViewById(R.id.legalAccept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(gate).getResultCode());
        assertEquals(LegalDocs.CURRENT_VERSION, Stores.getLegalAcceptedVersion(app));
        // The acceptance time is stored along with the version.
        assertTrue(Stores.getLegalAcceptedAt(app) > 0);
    }
}
