/*
 * Edits free-text notes, and for workouts a body weight, for whichever target the arguments
 * supply: a workout form, a logged user workout, or an exercise form. The setup methods fill the
 * inputs from that target and attach watchers that set isChanged on any edit. Done writes the
 * values back to the first non-null target, checked in the order workout form, user workout,
 * exercise form, then goes back. Pressing back while isChanged is set asks the user before
 * leaving.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.utils.DecimalDigitsInputFilter;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.jallafen.android.common.views.DSEditText;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widgets.TypefacedTextView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class NotesFragment extends AppFragment {

    private static final String TAG = "NotesFragment";

    @PIArg(argName = "userWorkout") private UserWorkout userWorkout;
    @PIArg private UserWorkoutBlockExerciseForm mExerciseForm;
    @PIArg(argName = "WorkoutForm") private UserWorkoutFormObject mWorkoutForm;
    /**
     * Defaults to false when the argument is absent; it picks the title and the helper text and
     * decides whether the weight container is shown.
     */
    @PIArg(argName = "workout") private boolean isWorkout = false;

    /**
     * UI
     */
    @PIView(id = R.id.notes) private EditText notesInput;
    @PIView private DSEditText lbsInput;
    @PIView private View notesDivider;

    /**
     * Set by either text watcher and cleared by Done or by either dialog answer; onBackPressed
     * reads it to decide whether to ask.
     */
    private boolean isChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate, because the title choice below already reads isWorkout.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mTitle = getString(isWorkout ? R.string.workout_notes : R.string.exercise_notes);
        mLayout = R.layout.fragment_notes;
    }


    @Override
    public void onResume() {
        super.onResume();

        showBackCaret();
        getMainActivity().hideBottomBar();

        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));

        FirebaseCrashlytics.getInstance().log(TAG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Done is added only while the drawer is closed, so an open drawer shows no Done action.
        if (!getMainActivity().isDrawerOpen()) {
            menu.add(Menu.NONE, R.id.done, Menu.NONE, getString(R.string.done))
                    .setIcon(R.drawable.ic_white_check)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            // Wires click handling for the menu just built, which now holds the Done item.
            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
        }


    }

    /**
     * Menu Methods
     */
    @PIMenuMethod
    private void onMenuItemClickDone() {

        String notes = notesInput.getText().toString();
        // Stays 0 when the weight field is empty, so an empty field saves zero.
        long weight = 0L;

        //If coming from workouts
        if (mWorkoutForm != null) {
            if (!StringUtils.stringNullOrEmpty(lbsInput.getInputText()))
                weight = Double.valueOf(lbsInput.getInputText()).longValue();

            // The form goes out with the next Log or Update, also when a logged workout is edited.
            mWorkoutForm.setNotes(notes);
            mWorkoutForm.setBodyWeight(UnitsWrapper.resolveKilograms(weight));
        } else if (userWorkout != null) {
            if (!StringUtils.stringNullOrEmpty(lbsInput.getInputText()))
                weight = Double.valueOf(lbsInput.getInputText()).longValue();

            // The notes reach the workout through the details fragment found by tag; if no such
            // fragment exists, nothing is saved.
            UserWorkoutFragment fragment = (UserWorkoutFragment) getFragmentManager().findFragmentByTag(getString(R.string.tag_workout_details));

            if (fragment != null){
                fragment.setWorkoutNotes(weight, notes);
            }
        } else {
            if (mExerciseForm != null) {
                // The exercise path saves only the notes, never a weight.
                mExerciseForm.setUserNotes(notes);
            }
        }

        // Cleared before going back so the unsaved-changes question is not raised by this same
        // navigation.
        this.isChanged = false;

        getMainActivity().onBackPressed();
    }

    @Override
    public void actionBarForFragment(boolean open) {
        super.actionBarForFragment(open);
        // Runs only when open is false, putting back the back caret and the hidden bottom bar.
        if (!open) {
            showBackCaret();
            getMainActivity().hideBottomBar();
        }
    }

    @PIMethod
    private void setupWeightContainer(LinearLayout weightContainer) {
        // The weight row is shown only for workouts.
        ViewUtils.setViewVisibilityWithCondition(isWorkout, weightContainer);
    }

    @PIMethod(id = R.id.lbsInput)
    private void setupWeight(DSEditText lbsInput) {

        notesDivider.setVisibility(View.VISIBLE);

        if (mWorkoutForm != null) {
            // A stored weight of 0.0 counts as unset, so the user's profile weight is shown
            // instead; either value is cast to int, so a fractional pound value is shown
            // truncated.
            if (mWorkoutForm.getBodyWeight() == 0.0) {
                lbsInput.setInputText(String.valueOf((int) UnitsWrapper.resolvePounds(User.currentUser().getWeight().longValue())));
            } else {
                lbsInput.setInputText(String.valueOf((int) UnitsWrapper.resolvePounds(mWorkoutForm.getBodyWeight())));
            }

            lbsInput.setLabel(UnitsWrapper.getWeightUnitsString());
            lbsInput.getLabel().setTextSize(18);
            lbsInput.setHint("");
        } else if (userWorkout != null) {
            // A logged workout always starts from the profile weight, not from a weight stored on
            // the workout.
            lbsInput.setInputText(String.valueOf((int) UnitsWrapper.resolvePounds(User.currentUser().getWeight().longValue())));
        }

        // Added after the prefill so that filling the field does not mark the screen as changed.
        lbsInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isChanged = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // setFilters replaces the filter array of the inner edit text instead of adding to it.
        lbsInput.getInputEditText().setFilters(new InputFilter[]{
                new DecimalDigitsInputFilter(3, 1)
        });

    }

    @PIMethod(id = R.id.text)
    private void setupTextDisplay(TypefacedTextView typefacedTextView) {
        if (!isWorkout) {
            typefacedTextView.setText(getString(R.string.generalExerciseNotes));
        } else {
            typefacedTextView.setText(getString(R.string.generalWorkoutNotes));
        }
    }

    /**
     * Uses the same target order as Done, but an empty value falls through: a workout form with
     * empty notes shows the user workout's notes if one was passed, or else the exercise form's
     * notes.
     */
    @PIMethod(id = R.id.notes)
    private void setupNotes(EditText notesInput) {

        //If coming from workouts
        if (mWorkoutForm != null && StringUtils.stringNotNullOrEmpty(mWorkoutForm.getNotes())) {
            notesInput.setText(mWorkoutForm.getNotes());
        } else if (userWorkout != null && StringUtils.stringNotNullOrEmpty(userWorkout.getNotes())) {
            notesInput.setText(userWorkout.getNotes());
        } else {
            if (mExerciseForm != null && StringUtils.stringNotNullOrEmpty(mExerciseForm.getUserNotes())) {
                notesInput.setText(mExerciseForm.getUserNotes());
            }
        }

        // Attached only after the initial text is set, so loading saved notes does not count as an
        // edit.
        notesInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                isChanged = true;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public boolean onBackPressed() {
        // With unsaved edits, "yes" saves and goes back, and "no" discards and goes back; the
        // screen stays until then.
        if (isChanged) {
            // The cancel button has a null listener, so it only closes the dialog and the screen
            // stays unchanged.
            getMainActivity().getDialogModule().makeQuestion(getString(R.string.alert_unfinished_changes), getString(R.string.alert_unfinished_title), getString(R.string.yes), getString(R.string.no), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isChanged = false;
                    onMenuItemClickDone();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isChanged = false;
                    getMainActivity().onBackPressed();
                }
            }, null);
            // Returning true consumes the back press while the question is open.
            return true;
        }
        // With no pending edits, back handling falls to AppFragment.
        return super.onBackPressed();
    }
}
