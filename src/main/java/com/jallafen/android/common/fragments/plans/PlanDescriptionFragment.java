/*
 * Shows a plan's description as HTML with tappable links and uses the plan's title as the screen
 * title. Both values come from the fragment arguments "Description" and "Title". mTitle is copied
 * from title after super.onCreate, so the arguments must be loaded by then, and the view fills the
 * text view once it exists.
 */
package com.jallafen.android.common.fragments.plans;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.AppFragment;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * The whole description of a plan (HTML), under the plan's name as title.
 */
public class PlanDescriptionFragment extends AppFragment {
    private static final String TAG = "PlanDescriptionFragment";

    @PIArg(argName = "Description")
    private String description;

    @PIArg(argName = "Title")
    private String title;

    @PIView
    private TextView descriptionTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        // A missing title argument leaves mTitle null.
        mTitle = title;
        mLayout = R.layout.fragment_plan_description;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A null description becomes empty text; Html.fromHtml turns the markup into styled spans.
        descriptionTextView.setText(Html.fromHtml(description == null ? "" : description));
        // Without this movement method the link spans would draw but would not respond to taps.
        descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onResume() {
        super.onResume();

        showBackCaret();
        getMainActivity().hideBottomBar();

        TagManager.getInstance(getContext()).getDataLayer().pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        FirebaseCrashlytics.getInstance().log(TAG);
    }

    @Override
    public void actionBarForFragment(boolean isOpen) {
        super.actionBarForFragment(isOpen);
        // The back caret is restored whenever the drawer closes, so it stays the only way out of
        // this screen.
        if (!isOpen) {
            showBackCaret();
        }
    }
}
