/*
 * Shows the privacy policy or the terms of service, read from the privacy.html and terms.html
 * assets, or, when no document is named, asks for acceptance of both. Accept stores the current
 * document version through Stores.setLegalAccepted and finishes with RESULT_OK; Decline, like
 * Back, finishes with RESULT_CANCELED and stores nothing.
 */
package com.velnovio.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

/**
 * One screen for both legal documents and for accepting them.
 */
public class LegalActivity extends Activity {

    /** Intent extra: "privacy" or "terms"; absent for the acceptance screen. */
    private static final String EXTRA_DOC = "doc";

    /**
     * An intent for the document named by doc ("privacy" or "terms"). Any other value, null
     * included, opens the acceptance screen; start it for a result to learn whether it was
     * accepted.
     */
    public static Intent intent(Context context, String doc) {
        return new Intent(context, LegalActivity.class).putExtra(EXTRA_DOC, doc);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Appearance.wrapBaseContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_acceptance);
        String doc = getIntent().getStringExtra(EXTRA_DOC);
        TextView title = findViewById(R.id.legalTitle);
        TextView body = findViewById(R.id.legalBody);
        View accept = findViewById(R.id.legalAccept);
        View decline = findViewById(R.id.legalDecline);
        View readPrivacy = findViewById(R.id.legalReadPrivacy);
        View readTerms = findViewById(R.id.legalReadTerms);

        if ("privacy".equals(doc) || "terms".equals(doc)) {
            boolean privacy = "privacy".equals(doc);
            title.setText(privacy ? R.string.legal_privacy_title : R.string.legal_terms_title);
            // The head is dropped: Html would show its <title> as text above the heading.
            body.setText(Html.fromHtml(MainActivity.readAsset(this, doc + ".html").replaceFirst("(?s)<head>.*</head>", ""),
                    Html.FROM_HTML_MODE_COMPACT));
            // Reading a document accepts nothing, so the acceptance controls are hidden.
            accept.setVisibility(View.GONE);
            decline.setVisibility(View.GONE);
            readPrivacy.setVisibility(View.GONE);
            readTerms.setVisibility(View.GONE);
            return;
        }
        title.setText(R.string.legal_accept_title);
        body.setText(getString(R.string.legal_accept_body) + " ("
                + LegalDocs.currentVersionLabel() + ")");
        readPrivacy.setOnClickListener(v -> startActivity(intent(this, "privacy")));
        readTerms.setOnClickListener(v -> startActivity(intent(this, "terms")));
        accept.setOnClickListener(v -> {
            Stores.setLegalAccepted(this, LegalDocs.CURRENT_VERSION);
            setResult(RESULT_OK);
            finish();
        });
        decline.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }
}
