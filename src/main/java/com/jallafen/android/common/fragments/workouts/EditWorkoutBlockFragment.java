/*
 * A screen for editing one workout block's name, type, rounds and time, working on the object
 * returned by cloning the passed form. onCreate builds a two-way map between type strings and
 * radio ids, and onViewCreated attaches the type listener and fills the fields. Changing the type
 * clears the fields that type hides and updates their visibility. Time enters the form only
 * through the picker dialog, while name, type and rounds are read from the fields on Done and sent
 * to the Delegate found by fragment tag. The drawer is locked from onCreate until onDestroy.
 */
package com.jallafen.android.common.fragments.workouts;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.jallafen.android.common.R;
import com.jallafen.android.common.dialogs.HourMinuteSecondPickerDialog;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.dialogviews.HourMinuteSecondView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.concurrent.TimeUnit;

/**
 **********************************************
 *
 * Edit block information for a <bold>workout<bold>
 * This will allow editing number of rounds, set
 * block type etc
 *
 **********************************************
 */
public class EditWorkoutBlockFragment extends ContentFragment {

    /**
     * Serves as the log tag, the Tag Manager screen name and the Crashlytics breadcrumb, so
     * changing it also changes the screen name reported to analytics.
     */
    private static final String TAG = "EditWorkoutBlockFragmen";

    /**
     * <b>Required | Set via PI</b>
     *
     * This identifies the workout block which is being edited
     */
    @PIArg
    private Integer blockIndex;

    /**
     * <b>Required | Set via PI</b>
     *
     * The UserWorkoutBlockForm being edited
     */
    @PIArg
    private UserWorkoutBlockForm blockForm;



    /** Delegate callback */
    public interface Delegate {
        /**
         * Called from onMenuItemClickDone with the index received as an argument and the edited
         * form.
         */
        void blockDidChange(Integer blockIndex, UserWorkoutBlockForm blockForm);
    }

    /** UI Elements */
    @PIView
    private EditText blockNameFieldView;
    @PIView
    private SegmentedGroup blockTypeView;
    @PIView
    private View roundsWrapperView;
    @PIView
    private EditText roundsFieldView;
    @PIView
    private View timeWrapperView;
    @PIView
    private EditText timeFieldView;

    /** A mapping of the possible block types to ids */
    private BiMap<String, Integer> blockTypes;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate; blockForm must already be non-null when it is cloned a few
        // lines below.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        getMainActivity().getDrawerLayoutModule().setLocked(true);
        mLayout = R.layout.fragment_edit_workout_block;
        mTitle = getString(R.string.edit_block);
        // All later edits go to the cloned object, and that object is what Done delivers; leaving
        // without Done delivers nothing.
        blockForm = blockForm.clone();
        // Forward lookups turn the form's type string into the radio id to check, and the inverse
        // turns the checked id back into the string; the form's type must be one of these three
        // keys because updateMainUi unboxes the result.
        blockTypes = HashBiMap.create();
        blockTypes.put("normal", R.id.radioButtonNormalView);
        blockTypes.put("circuit", R.id.radioButtonCircuitView);
        blockTypes.put("superset", R.id.radioButtonSupersetView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        blockTypeView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching to superset clears the time and switching to normal clears both
                // fields, so values hidden by the new type are not kept on Done. Circuit keeps
                // both.
                String blockType = blockTypes.inverse().get(blockTypeView.getCheckedRadioButtonId());
                if (blockType.equals("superset")) {
                    timeFieldView.setText("");
                    // Time is only read from the form, never from the field, so the form's value
                    // is zeroed here as well; rounds needs only its text cleared because Done
                    // re-reads that field.
                    blockForm.setTime(0L);
                } else if (blockType.equals("normal")) {
                    roundsFieldView.setText("");
                    timeFieldView.setText("");
                    blockForm.setTime(0L);
                }
                // Runs after the clearing so the wrappers match the newly checked type.
                updateRoundsAndTimeUiVisibility();
            }
        });
        updateMainUi();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also posts a screenView event and a Crashlytics log line on every resume, not just the
        // first.
        showBackCaret();

        /** Tag Manager screen view */
        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));

        /** Firebase Crashlytics */
        FirebaseCrashlytics.getInstance().log(TAG);
    }

    @Override
    public void onDestroy() {
        // Undoes the lock set in onCreate before the fragment goes away.
        getMainActivity().getDrawerLayoutModule().setLocked(false);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Done is only offered while the drawer is closed.
        if (!getMainActivity().isDrawerOpen()) {
            menu.add(0, R.id.done, 0, getString(R.string.done))
                    .setIcon(R.drawable.ic_white_check)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            // Hooks the menu's clicks to this fragment's @PIMethod handlers, including
            // onMenuItemClickDone.
            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
        }
    }

    /** Handles when the done button is clicked */
    @PIMethod
    private void onMenuItemClickDone(MenuItem menuItem) {

        /** Get the new block details from the form and set them on the workout block */
        blockForm.setName(blockNameFieldView.getText() + "");
        // The type comes from the checked radio button, mapped back through the inverse lookup.
        String blockType = blockTypes.inverse().get(blockTypeView.getCheckedRadioButtonId());
        blockForm.setBlockType(blockType);
        // An empty rounds field stores 0; otherwise the text is parsed, so "5" stores 5. Time is
        // not read here because the picker already wrote it into the form.
        if (roundsFieldView.getText() != null && roundsFieldView.getText().length() > 0) {
            blockForm.setRounds(Long.valueOf(roundsFieldView.getText() + ""));
        } else {
            blockForm.setRounds(0L);
        }

        /** Get the log workout fragment and notify of the block change */
        try {
            // The receiver is the fragment registered under the log-workout edit tag; if it does
            // not implement Delegate, the cast fails, the error is logged and no change is
            // delivered.
            Delegate delegate = (Delegate) getFragmentManager().findFragmentByTag(getString(R.string.tag_log_workout_edit));
            delegate.blockDidChange(blockIndex, blockForm);
        } catch (ClassCastException e) {
            Log.e(TAG, e.getMessage() + "");
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }


    /** Handles when the time button is clicked */
    @PIMethod
    private void onClickTimeButtonView() {
        HourMinuteSecondPickerDialog timePickerDialog = new HourMinuteSecondPickerDialog(getContext(),
                new HourMinuteSecondPickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(HourMinuteSecondView hourMinuteSecondView) {
                        int hour = hourMinuteSecondView.getCurrentHour();
                        int minute = hourMinuteSecondView.getCurrentMinute();
                        int second = hourMinuteSecondView.getCurrentSecond();
                        // The picker's fields become total seconds, for example 1 h 2 m 3 s gives
                        // 3600 + 120 + 3 = 3723.
                        Long seconds = TimeUnit.HOURS.toSeconds(hour) + TimeUnit.MINUTES.toSeconds(minute) + second;
                        blockForm.setTime(seconds);
                        if (seconds > 0) {
                            // The form stores seconds but DateUtils.getTimerTime takes
                            // milliseconds, hence the multiplication; a zero total empties the
                            // field.
                            timeFieldView.setText(DateUtils.getTimerTime(blockForm.getTime() * 1000));
                        } else {
                            timeFieldView.setText(null);
                        }
                    }
                });
        Long time = blockForm.getTime();
        // A form with no time opens the picker at zero; the dialog is given milliseconds.
        if (time == null) time = 0L;
        timePickerDialog.setTotalTimeMillis(time * 1000);
        timePickerDialog.setTitle(getContext().getString(R.string.alert_select_time));
        timePickerDialog.show();
    }


    @Override
    protected void updateMainUi() {
        super.updateMainUi();
        blockNameFieldView.setText(blockForm.getName());
        Integer blockTypeId = blockTypes.get(blockForm.getBlockType());
        // If this changes the selection, the listener attached in onViewCreated may clear fields
        // and zero the form's time; the fields are filled after this call, so the rounds value
        // from the form is still shown.
        blockTypeView.check(blockTypeId);
        // Null or zero rounds and time are both shown as empty fields.
        if (blockForm.getRounds() != null && blockForm.getRounds() > 0) {
            roundsFieldView.setText(blockForm.getRounds() + "");
        } else {
            roundsFieldView.setText("");
        }
        if (blockForm.getTime() != null && blockForm.getTime() > 0) {
            timeFieldView.setText(DateUtils.getTimerTime(blockForm.getTime() * 1000));
        } else {
            timeFieldView.setText("");
        }
        updateRoundsAndTimeUiVisibility();
    }

    /** Used to display the correct UI based on the block type */
    protected void updateRoundsAndTimeUiVisibility() {
        // Both wrappers are hidden first, and then only the ones the checked type uses are
        // revealed: circuit shows both, superset shows rounds, and normal leaves both hidden.
        // INVISIBLE keeps their layout space.
        roundsWrapperView.setVisibility(View.INVISIBLE);
        timeWrapperView.setVisibility(View.INVISIBLE);
        String blockType = blockTypes.inverse().get(blockTypeView.getCheckedRadioButtonId());
        if (blockType.equals("circuit")) {
            roundsWrapperView.setVisibility(View.VISIBLE);
            timeWrapperView.setVisibility(View.VISIBLE);
        } else if (blockType.equals("superset")) {
            roundsWrapperView.setVisibility(View.VISIBLE);
        }
    }

}
