/*
 * Logs one exercise inside a workout that is being logged. onCreate marks the exercise as started
 * and finds its block and position in the workout form by reference; onViewCreated hands those
 * indexes, the forms, the exercise and the user to LogExerciseView. Set additions, removals and
 * field updates from the view, leaving edit mode and onPause all save the whole workout form
 * through LogWorkoutDataSource. The menu offers edit or done, notes, and a favorite star that
 * changes the favorites map first and restores it if the request fails. An exercise swap is passed
 * to the log-workout screen found by tag.
 */
package com.jallafen.android.common.fragments.workouts;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Favorite;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.log.LogExerciseView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * Logs the sets of one exercise of the workout being logged. The forms passed in are the logger's
 * own instances, so every change lands in the workout form directly; the form is saved as a draft
 * after each change.
 */
public class LogExerciseFragment extends AppFragment implements ScreenDataSourceAdapter.SelectionDelegate {
    private static final String TAG = "LogExerciseFragment";

    @PIArg
    private User user;
    /**
     * The workout being logged; findIndexes searches its blocks for exerciseForm.
     */
    @PIArg
    private UserWorkoutFormObject workoutForm;
    /**
     * Must be the very instance held in workoutForm's blocks, because findIndexes compares
     * references.
     */
    @PIArg
    private UserWorkoutBlockExerciseForm exerciseForm;
    /**
     * Exercise id to exercise; it may be null, and then the title falls back to the form's name.
     */
    @PIArg
    private HashMap<Long, Exercise> exercises;
    /**
     * Exercise id to favorite; null hides the star. The star action edits this map in place.
     */
    @PIArg
    private HashMap<Long, Favorite> favorites;

    @PIView
    private LogExerciseView logExerciseView;

    /**
     * Both stay -1 when exerciseForm is not found in workoutForm.
     */
    private Integer blockIndex = -1;
    private Integer exerciseIndex = -1;

    /* LIFECYCLE _____________________________________________________________________________________________________ */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Comes before super.onCreate, which fills the @PIArg fields that are read below.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        mLayout = R.layout.fragment_log_exercise;

        Exercise exercise = getExercise();
        // The exercise's name when it is in the exercises map, otherwise the name stored on the
        // form.
        mTitle = exercise != null ? exercise.getName() : exerciseForm.getName();

        // Opening an exercise starts it: from now on its sets count towards status and totals.
        exerciseForm.setDidStartExercise(true);

        findIndexes();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("blockIndex", blockIndex);
        data.put("exerciseIndex", exerciseIndex);
        // With blockIndex -1 the view gets a new, empty UserWorkoutBlockForm.
        data.put("blockForm", blockIndex >= 0 ? workoutForm.getBlocks().get(blockIndex) : new UserWorkoutBlockForm());
        data.put("exerciseForm", exerciseForm);
        data.put("exercise", getExercise());
        data.put("user", user);

        logExerciseView.setSelectionDelegate(this);
        logExerciseView.setData(data);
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
    public void onPause() {
        super.onPause();

        // Saving on pause keeps the saved form current when the user leaves this screen or the app
        // goes to the background.
        LogWorkoutDataSource.saveUserWorkoutForm(workoutForm);
    }

    @Override
    public void actionBarForFragment(boolean open) {
        super.actionBarForFragment(open);

        // Closing the drawer brings back this screen's caret and hides the bottom bar again.
        if (!open) {
            showBackCaret();
            getMainActivity().hideBottomBar();
        }
    }

    /* OPTIONS CALLBACKS _____________________________________________________________________________________________ */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // With the drawer open, none of the items below are added.
        if (getMainActivity().isDrawerOpen()) {
            return;
        }

        // Edit mode toggles the fields of all sets and lets sets be deleted.
        if (Settings.getInstance().getAllowEditingWorkouts()) {
            // Edit or Done follows the adapter's editing flag; each toggle calls
            // supportInvalidateOptionsMenu, which rebuilds this menu.
            if (isEditing()) {
                menu.add(0, R.id.done, 0, getString(R.string.done))
                        .setIcon(R.drawable.ic_white_check)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            } else {
                menu.add(0, R.id.edit, 0, getString(R.string.edit))
                        .setIcon(R.drawable.ic_wrench)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        }

        menu.add(0, R.id.notes, 0, getString(R.string.notes))
                .setIcon(R.drawable.ic_notes)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // The star shows whether this exercise is one of the user's favorites.
        if (favorites != null) {
            Drawable iconStar = getResources().getDrawable(R.drawable.favorite_mask);
            String titleStar;
            // Any non-null entry counts as a favorite, including the empty Favorite put in while a
            // create request is pending.
            if (favorites.get(exerciseForm.getExerciseId()) != null) {
                titleStar = getString(R.string.unfavorite);
                iconStar.setColorFilter(getResources().getColor(R.color.star_rating_on_color), PorterDuff.Mode.SRC_ATOP);
            } else {
                titleStar = getString(R.string.favorite);
                iconStar.setColorFilter(getResources().getColor(R.color.main_foreground_color), PorterDuff.Mode.SRC_ATOP);
            }
            menu.add(0, R.id.star, 0, titleStar)
                    .setIcon(iconStar)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @PIMethod
    private void onMenuItemClickEdit() {
        // Without an adapter there are no sets to edit.
        if (logExerciseView.getAdapter() == null) return;

        logExerciseView.getAdapter().setEditing(true);
        supportInvalidateOptionsMenu();
    }

    @PIMethod
    private void onMenuItemClickDone() {
        if (logExerciseView.getAdapter() == null) return;

        // Every set must keep at least one field.
        if (!logExerciseView.getAdapter().canEndEditing()) {
            getMainActivity().getDialogModule().makeDialog(getString(R.string.alert_set_needs_field), getString(R.string.edit), null);
            return;
        }

        logExerciseView.getAdapter().setEditing(false);
        // Leaving edit mode saves, because sets may have been deleted or fields toggled.
        LogWorkoutDataSource.saveUserWorkoutForm(workoutForm);
        supportInvalidateOptionsMenu();
    }

    @PIMethod
    private void onMenuItemClickNotes() {
        Bundle b = new Bundle();
        b.putSerializable("mExerciseForm", exerciseForm);
        replaceFragment(NotesFragment.class, b, true, getString(R.string.tag_notes));
    }

    @PIMethod
    private void onMenuItemClickStar() {
        final Long exerciseId = exerciseForm.getExerciseId();
        // Whether an entry exists decides between removing and adding.
        final Favorite currentFavorite = favorites.get(exerciseId);

        // The map changes at once and is rolled back if the server refuses.
        if (currentFavorite != null) {
            favorites.remove(exerciseId);
            // The delete uses the server's favorite id; on failure the entry is put back and the
            // star redrawn.
            Favorite.delete(currentFavorite.getFavoriteId()).fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    favorites.put(exerciseId, currentFavorite);
                    supportInvalidateOptionsMenu();
                }
            });
        } else {
            // An empty Favorite turns the star on at once; a successful create replaces it with
            // the server's favorite.
            favorites.put(exerciseId, new Favorite());

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("favorite_type", "exercise");
            params.put("favorite_id", exerciseId);
            Favorite.create(params).done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    // Replacing the empty entry gives a later unfavorite the real favorite id to
                    // delete.
                    favorites.put(exerciseId, (Favorite) ((Api.ApiResponse) result).getResult());
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    favorites.remove(exerciseId);
                    supportInvalidateOptionsMenu();
                }
            });
        }

        // Redraws the menu at once with the changed state, before any reply arrives.
        supportInvalidateOptionsMenu();
    }

    /* SELECTION _____________________________________________________________________________________________________ */

    @Override
    public void selected(String action, String type, String value) {
        if (action.equals("use") && type.equals("exercise")) {
            // Swapping the exercise is the logger's job; it closes this screen and opens the new one.
            ScreenDataSourceAdapter.SelectionDelegate logger = (ScreenDataSourceAdapter.SelectionDelegate)
                    getFragmentManager().findFragmentByTag(getString(R.string.tag_log_workout));
            if (logger != null) {
                // If the logger is not in the fragment manager, the swap is dropped.
                logger.selected(action, type, value);
            }
        } else if (action.equals("view") && type.equals("exercise")) {
            Bundle args = new Bundle();
            args.putLong("exerciseIdOrSlug", Long.parseLong(value));
            // userId is added only when both the user and its id are present.
            if (user != null && user.getUserId() != null) {
                args.putLong("userId", user.getUserId());
            }
            replaceFragment(ExerciseFragment.class, args, true, getString(R.string.tag_exercise));
        } else if ((action.equals("added") || action.equals("removed")) && type.equals("set")) {
            // Adding or removing a set has already changed the workout form in place, so saving
            // the whole form records it.
            LogWorkoutDataSource.saveUserWorkoutForm(workoutForm);
        } else if (action.equals("updated") && type.equals("field")) {
            // Field edits are saved the same way.
            LogWorkoutDataSource.saveUserWorkoutForm(workoutForm);
        }
    }

    /* HELPERS _______________________________________________________________________________________________________ */

    private boolean isEditing() {
        // False until the view and its adapter exist, so the menu starts with Edit.
        return logExerciseView != null && logExerciseView.getAdapter() != null && logExerciseView.getAdapter().isEditing();
    }

    private Exercise getExercise() {
        // Null when no exercises map was passed or the form's id is not in it.
        return exercises != null ? exercises.get(exerciseForm.getExerciseId()) : null;
    }

    /**
     * Finds where the exercise sits in the workout; the alternate-exercise swap needs the position.
     */
    private void findIndexes() {
        for (int b = 0; b < workoutForm.getBlocks().size(); b++) {
            UserWorkoutBlockForm block = workoutForm.getBlocks().get(b);
            for (int e = 0; e < block.getExercises().size(); e++) {
                // == compares references, so a copy with equal contents is not found and both
                // indexes stay -1.
                if (block.getExercises().get(e) == exerciseForm) {
                    blockIndex = b;
                    exerciseIndex = e;
                    // Stops at the first match.
                    return;
                }
            }
        }
    }
}
