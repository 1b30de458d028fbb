/*
 * Edits the blocks of a workout form: each block is shown as a list section with one row per
 * exercise. The user can drag a row into another place or block, check rows and group them into a
 * new "superset" block, or select one block and open it in the block editor. The inner data source
 * first loads Exercise details for every exercise id in the form, then builds row maps that the
 * cell views render. Row events go up through the data source's selected() to the fragment's
 * selected(), which refreshes the toolbar or calls moveExercise back on the data source. Done
 * passes the form to the fragment found under the log-workout tag; a block edited elsewhere comes
 * back through blockDidChange, which also writes the form to the in-progress cache.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.log.EditBlockWorkoutExerciseCellView;
import com.jallafen.android.common.views.log.EditBlockWorkoutNameCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortItemView;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The fragment is both the data source delegate and the selection delegate of its adapter, and
 * receives edited blocks from EditWorkoutBlockFragment through blockDidChange.
 */
public class EditBlockWorkoutFragment extends ContentFragment implements EditWorkoutBlockFragment.Delegate  {
    /**
     * Used as the log tag, as the screenName of the Tag Manager screenView event and as the
     * Crashlytics breadcrumb.
     */
    private static final String TAG = "EditBlockWorkoutFragmen";

    @PIView private DragSortListView listView;
    @PIView private ImageButton editButtonView;
    @PIView private ImageButton createButtonView;
    @PIView private EditBlockWorkoutNameCellView nameCellView;
    /**
     * Filled from the fragment arguments, then replaced in onCreate with the result of clone().
     * The same object is later handed to the data source, so its edits land on this reference.
     */
    @PIArg private UserWorkoutFormObject workoutForm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, because workoutForm is read as an argument and is used at the
        // end of this method.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        // The drawer stays locked for the whole life of this screen and is unlocked again in
        // onDestroy.
        getMainActivity().getDrawerLayoutModule().setLocked(true);
        mLayout = R.layout.fragment_edit_block_workout;
        mTitle = getString(R.string.edit_workout);
        workoutForm = this.workoutForm.clone();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyTextView.setText("No exercises found");
        // A new name cell replaces the injected field and is filled from the form, so an edited
        // name must be written back to the form before the view is destroyed (see
        // onClickEditButtonView).
        nameCellView = new EditBlockWorkoutNameCellView(getContext(), this, this);
        nameCellView.setName(workoutForm.getName());
        // The header is added before either setAdapter call below. Header rows shift list
        // positions by one against the section rows.
        listView.addHeaderView(nameCellView);
        // Show the list if:
        if (adapter != null && adapter.canShowData()) {
            listView.setAdapter(adapter);
            updateMainUi();
        // Otherwise, fetch the list:
        } else {
            initDataSource();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();

        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf( "screenName", TAG));
        FirebaseCrashlytics.getInstance().log(TAG);
    }

    @Override
    public void onDestroy() {
        getMainActivity().getDrawerLayoutModule().setLocked(false);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Add toolbar menu items if drawer is closed:
        if (!getMainActivity().isDrawerOpen()) {
            // Only added while the drawer is closed. The click on this item is wired by
            // PowerInflater just below.
            menu.add(Menu.NONE, R.id.done, 0, getString(R.string.done))
                .setIcon(R.drawable.ic_white_check)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
        }
    }

    // -------------------------- ListView set up

    @PIMethod
    private void setupListView(DragSortListView listView) {
        DragSortController dragSortController = new DragSortController(listView);
        // Only a touch on the view with id dragButtonView inside a row starts a drag. Drops then
        // reach the data source's drop().
        dragSortController.setDragHandleId(R.id.dragButtonView);
        listView.setFloatViewManager(dragSortController);
        listView.setOnTouchListener(dragSortController);
    }

    @PIMethod
    private void setupCreateButtonView(ImageButton createButtonView) {
        // Tints the create icon white on top of its own colours.
        createButtonView.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
    }

    // -------------------------- Clicks

    @PIMethod
    private void onMenuItemClickDone(MenuItem item) {
        // Save the name and hand the edited workout to the log workout screen
        workoutForm.setName(nameCellView.getName());

        try {
            // The receiver is whatever fragment is registered under the log-workout tag. Only a
            // ClassCastException is caught and logged, and no navigation happens in this method.
            EditWorkoutDelegate delegate = (EditWorkoutDelegate) getFragmentManager().findFragmentByTag(getString(R.string.tag_log_workout));
            delegate.workoutDidChange(workoutForm);
        } catch (ClassCastException e) {
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));
        }

    }

    @PIMethod
    private void onClickEditButtonView() {
        // The edit button is only enabled when this index is 0 or more (see updateToolbarStateUi),
        // so the get() below expects a valid block index.
        Integer blockIndex = getAdapter().selectedBlockIndex;
        UserWorkoutBlockForm blockForm = getAdapter().workoutForm.getBlocks().get(blockIndex);
        // The name cell is built again from the form when this screen comes back.
        workoutForm.setName(nameCellView.getName());
        // The block editor gets the index and the block under these keys, and returns the result
        // through blockDidChange with the same index.
        Bundle bundle = new Bundle();
        bundle.putSerializable("blockIndex", blockIndex);
        bundle.putSerializable("blockForm", blockForm);
        replaceFragment(EditWorkoutBlockFragment.class, bundle, true, getString(R.string.tag_log_workout_block_edit));
    }

    @PIMethod
    private void onClickCreateButtonView() {
        // rowSelection is an unordered set, so it is copied into a list; createBlock then sorts
        // that list in place.
        ArrayList<String> rowSelection = new ArrayList<>(getAdapter().rowSelection);
        getAdapter().createBlock(rowSelection);
    }

    // -------------------------- View Updating

    @Override
    protected void updateMainUi() {
        // Toolbar state is only refreshed once the adapter can show data, because it reads the
        // adapter's selection fields.
        super.updateMainUi();

        // Update toolbar buttons:
        if (adapter != null && adapter.canShowData()) {
            updateToolbarStateUi();
        }
    }

    protected void updateToolbarStateUi() {
        // A selected block and checked rows exclude each other. Selecting a block clears the
        // checked rows, and checking a row clears the block selection. So at most one of the two
        // buttons is ever enabled.
        Integer blockIndex = getAdapter().selectedBlockIndex;
        if (blockIndex != null && blockIndex >= 0) {
            setButtonEnabled(true, editButtonView);
            setButtonEnabled(false, createButtonView);
        } else if (getAdapter().rowSelection.size() > 0) {
            setButtonEnabled(false, editButtonView);
            setButtonEnabled(true, createButtonView);
        } else {
            setButtonEnabled(false, editButtonView);
            setButtonEnabled(false, createButtonView);
        }
    }

    // -------------------------- Selection

    @Override
    public void selected(String action, String type, String value) {
        // "changed"/"selection" is sent by the data source after any change to the selection.
        // "move"/"exercise" comes from drop() with a "from:to" pair of list positions, for example
        // "3:5" calls moveExercise(3, 5).
        if (action.equals("changed") && type.equals("selection")) {
            updateToolbarStateUi();
        } else if (action.equals("move") && type.equals("exercise")) {
            String[] values = value.split(":");
            Integer fromPosition = Integer.parseInt(values[0]);
            Integer toPosition = Integer.parseInt(values[1]);
            getAdapter().moveExercise(fromPosition, toPosition);
        } else {
            // Any other event goes to the base fragment's handling.
            super.selected(action, type, value);
        }
    }

    // -------------------------- EditWorkoutBlockFragment.Delegate

    @Override
    public void blockDidChange(Integer blockIndex, UserWorkoutBlockForm blockForm) {
        // Indexes at or past the block count are ignored by replaceBlock. The back press closes
        // the block editor so this screen shows again.
        getAdapter().replaceBlock(blockIndex, blockForm);
        getMainActivity().onBackPressed();

        updateMainUi();

        // Save to memory:
        saveUserWorkoutForm(getAdapter().workoutForm);
    }

    // -------------------------- Data Source/Delegate

    @SuppressWarnings("unchecked")
    protected void initDataSource() {
        // The data source is given the fragment's own form object, so moves, groupings and block
        // replacements change the same form that Done passes on.
        adapter = new EditBlockWorkoutDataSource(listView.getContext(), this, this, workoutForm);
        listView.setAdapter(adapter);
    }

    private EditBlockWorkoutDataSource getAdapter() {
        return (EditBlockWorkoutDataSource) adapter;
    }

    @SuppressWarnings("WeakerAccess")
    private class EditBlockWorkoutDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate, DragSortListView.DropListener {
        /**
         * Key for the loading, loaded and failed flags of the exercise request in the base
         * adapter.
         */
        static private final int DATA_SOURCE_REQUEST_EXERCISES = 1;

        private UserWorkoutFormObject workoutForm; // Current workout form being edited
        /**
         * For example "1:0" is the first exercise of the second block. Keys refer to the current
         * layout and are cleared whenever rows move.
         */
        private Set<String> rowSelection = new HashSet<>(); // Selected rows, each as "section:row"
        /**
         * Maps exercise id to the loaded Exercise. It is rebuilt on each response, and an id
         * without a result yields a null "exercise" in its row.
         */
        private Map<Long, Exercise> exercises; // Exercise objects
        private Integer selectedBlockIndex = -1; // Index of the block selected for editing, -1 if none

        @SuppressWarnings("unchecked")
        public EditBlockWorkoutDataSource(
                Context context,
                ScreenDataSourceDelegate dataSourceDelegate,
                SelectionDelegate selectionDelegate,
                UserWorkoutFormObject workoutForm
        ) {
            super(context, dataSourceDelegate, selectionDelegate);
            this.workoutForm = workoutForm;
            this.exercises = new HashMap<>();

            // Request exercises shortly after construction:
            final Runnable refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    requestExercises();
                }
            };
            // Posts to a Handler on the constructing thread, so requestExercises runs after the
            // constructor and after the setAdapter call that follows it in initDataSource.
            new Handler().postDelayed(refreshRunnable, 10);
        }

        public Map<Long, Exercise> getExercises() {
            return exercises;
        }

        // -------------------------- Data request

        private void requestExercises() {
            // A request already in flight is not started twice.
            if (isLoading(DATA_SOURCE_REQUEST_EXERCISES)) return;
            List<Promise<Api.ApiResponse<Exercise>, Throwable, Double>> requests = new ArrayList<>();

            List<Long> exerciseIds = workoutForm.allExerciseIds();
            for (Long exerciseId : exerciseIds) {
                // One request is made per id returned by allExerciseIds. If an id appears twice,
                // both results land on the same key in processExercisesResponse.
                Promise<Api.ApiResponse<Exercise>, Throwable, Double> promise = Exercise.show(exerciseId, null, Api.HTTPCachePolicy.XOR);
                requests.add(promise);
            }

            // A workout without exercises has nothing to fetch.
            if (requests.isEmpty()) {
                // Builds an empty exercise map and the view model right away, without touching the
                // loading flags.
                processExercisesResponse(null);
                return;
            }

            // Set loading state:
            setLoading(DATA_SOURCE_REQUEST_EXERCISES);
            clearLoaded(DATA_SOURCE_REQUEST_EXERCISES);
            clearFailed(DATA_SOURCE_REQUEST_EXERCISES);
            // While loading is set, canShowData() is false and generateViewModelDebounced draws
            // nothing.
            notifyDelegateRequestStarted("exercises");

            DefaultDeferredManager dm = new DefaultDeferredManager();
            dm
                    .when(requests.toArray(new Promise[requests.size()]))
                    .done(new DoneCallback<MultipleResults>() {
                        @Override
                        public void onDone(MultipleResults multipleResults) {
                            List<Exercise> combinedResponse = new ArrayList<>();
                            for (OneResult oneResult : multipleResults) {
                                Api.ApiResponse<Exercise> response = (Api.ApiResponse<Exercise>) oneResult.getResult();
                                // Each response body is collected; the map built from them is
                                // keyed by exercise id, so their order does not matter.
                                combinedResponse.add(response.getResult());
                            }
                            clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                            setLoaded(DATA_SOURCE_REQUEST_EXERCISES);
                            processExercisesResponse(combinedResponse);
                            notifyDelegateDataUpdated("exercises");
                        }
                    })
                    .fail(new FailCallback() {
                        @Override public void onFail(Object result) {
                            // On failure only the failed flag is set; the view model is not
                            // rebuilt from this callback.
                            setFailed(DATA_SOURCE_REQUEST_EXERCISES);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object resolved, Object rejected) {
                            // Runs after done or fail, so the loading flag is cleared on both
                            // paths before the delegate hears that the request resolved.
                            clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                            notifyDelegateRequestResolved("exercises");
                        }
                    });
        }

        private void processExercisesResponse(final List<Exercise> response) {
            // A fresh map replaces the old one, so exercises that no longer appear in the form
            // drop out.
            exercises = new HashMap<>();
            if (response != null) {
                for (Exercise exercise : response) {
                    exercises.put(exercise.getExerciseId(), exercise);
                }
            }

            // Populate view model with all exercises that are available:
            generateViewModel();
        }

        // -------------------------- ScreenDataSourceAdapter

        @Override
        protected void generateViewModelDebounced() {
            // Don't show anything if:
            if (!canShowData()) {
                return;
            }
            // Sections are rebuilt from the form each time. Each section map holds only its "rows"
            // list, in block order, and each row's "section:row" id matches its indexes at this
            // moment.
            sections = new ArrayList<>();

            // Generate a section for each <block> in the workout, and an individual row for each exercise in the block
            for (int i = 0; i < workoutForm.getBlocks().size(); i++) {
                final UserWorkoutBlockForm blockForm = workoutForm.getBlocks().get(i);
                final List<HashMap<String, Object>> rows = new ArrayList<>();

                sections.add(new HashMap<String, Object>() {{
                    put("rows", rows);
                }});

                for (int j = 0; j < blockForm.getExercises().size(); j++) {
                    final UserWorkoutBlockExerciseForm exerciseForm = blockForm.getExercises().get(j);
                    final Exercise exercise = exercises.get(exerciseForm.getExerciseId());
                    final Integer blockIndex = i;
                    final String itemId = i + ":" + j;

                    rows.add(new HashMap<String, Object>() {{
                        put("type", EditBlockWorkoutExerciseCellView.class);
                        // A snapshot of the current selection. setSelectedBlockIndex later
                        // overwrites this key in place on every row.
                        put("selectedBlockIndex", selectedBlockIndex);
                        put("blockIndex", blockIndex);
                        put("blockForm", blockForm);
                        put("exerciseForm", exerciseForm);
                        put("exercise", exercise);

                        put("workoutHasSpecialBlocks", workoutForm.getHasSpecialBlocks());

                        // Tapping a row selects its whole block: the value is the block index, for
                        // example "2".
                        put("tap", new HashMap<String, Object>() {{
                            put("action", "selected");
                            put("type", "block");
                            put("value", blockIndex + "");
                        }});

                        // The toggle carries the "section:row" id. selected() expects a third
                        // ':'-separated part, "true" or "false", after it.
                        put("toggle", new HashMap<String, Object>() {{
                            put("action", "toggled");
                            put("type", "radio");
                            put("value", itemId);
                        }});

                    }});
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            // isLoading() with no key is false only when no request is loading, so the list stays
            // empty during any request.
            return workoutForm != null && !isLoading();
        }

        @Override
        public void selected(String action, String type, final String value) {
            if (action.equals("selected") && type.equals("block")) {
                Integer newSelection = Integer.valueOf(value);
                // Tapping the block that is already selected deselects it. With block 2 selected,
                // tapping block 2 gives -1, and tapping block 1 gives 1.
                if (selectedBlockIndex.intValue() == newSelection.intValue()) {
                    setSelectedBlockIndex(-1);
                } else {
                    setSelectedBlockIndex(newSelection);
                }
            } else if (action.equals("toggled") && type.equals("radio")) {
                String[] values = value.split(":");
                // For example "0:2:true" becomes the key "0:2" and checks it. The key is rebuilt
                // from the parsed numbers, so it has the same form as the ids in the view model.
                Integer section = Integer.parseInt(values[0]);
                Integer row = Integer.parseInt(values[1]);
                String itemId = section + ":" + row;
                Boolean checked = values[2].equals("true");

                if (checked) {
                    rowSelection.add(itemId);
                } else {
                    rowSelection.remove(itemId);
                }

                // With -1 the checked rows are kept; only the block selection is cleared.
                setSelectedBlockIndex(-1);
                super.notifySelectionDelegate("changed", "selection", "exercise");
            } else {
                super.notifySelectionDelegate(action, type, value);
            }
        }

        @Override
        public void drop(int from, int to) {
            // The list positions go up to the fragment, which calls moveExercise back on this
            // adapter.
            notifySelectionDelegate("move", "exercise", from + ":" + to);
        }

        // -------------------------- Adapter position

        // Sums the rows of all sections up to and including the given one, then adds the row
        private int getAdapterPosition(int section, int row) {
            // With sections of 2 and 3 rows, section 1 row 0 gives 2 + 3 + 0 = 5.
            int index = 0;
            for (int i = 0; i < sections.size() && i <= section; ++i) {
                index += ((List) sections.get(i).get("rows")).size();
            }
            return index + row;
        }

        // -------------------------- Editing

        public void moveExercise(Integer draggedPosition, Integer droppedPosition) {
            if (draggedPosition == droppedPosition) return;

            // Extract "from" values from UserWorkoutFormObject:
            Integer fromSection = getSectionIndex(draggedPosition);
            Integer fromRow = getRowIndex(draggedPosition);
            UserWorkoutBlockForm fromBlock = workoutForm.getBlocks().get(fromSection);

            // Extract "to" values from UserWorkoutFormObject:
            Integer toSection = getSectionIndex(droppedPosition);
            Integer toRow = getRowIndex(droppedPosition);
            // The drop position counts the list without the dragged row, so a downward move into a
            // later block lands after the row found at that position on the current layout.
            if (draggedPosition.intValue() < droppedPosition.intValue() && toSection.intValue() != fromSection.intValue()) {
                toRow++;
            }
            // The target block is fetched before the source block may be removed, so the insert
            // below still reaches the right block even though later indexes shift.
            UserWorkoutBlockForm toBlock = workoutForm.getBlocks().get(toSection);

            // Move exercise:
            UserWorkoutBlockExerciseForm exercise = fromBlock.getExercises().get(fromRow);
            // Cast to int so that List.remove(int) removes by index and not by object.
            fromBlock.getExercises().remove((int) fromRow);
            if (fromBlock.getExercises().size() < 1) {
                // A block left without exercises is dropped from the form.
                workoutForm.getBlocks().remove((int) fromSection);
            }
            // toRow may equal the target block's size, which appends the exercise to the end.
            toBlock.getExercises().add(toRow, exercise);

            // Checked "section:row" keys and the selected block refer to the old layout, so they
            // are cleared:
            rowSelection = new HashSet<>();
            setSelectedBlockIndex(-1);

            // Generate view model again:
            generateViewModelDebounced();
        }

        @SuppressWarnings("unchecked")
        public void setSelectedBlockIndex(Integer newSelection) {
            // A value of 0 or more also unchecks every row and empties rowSelection. A value of -1
            // leaves the checked rows as they are.
            selectedBlockIndex = newSelection;

            // Clear existing movement selection:
            if (newSelection >= 0) {
                for (int i = 0; i < sections.size(); i++) {
                    List<HashMap<String, Object>> rows = (List<HashMap<String, Object>>) sections.get(i).get("rows");
                    for (int j = 0; j < rows.size(); j++) {
                        rows.get(j).put("selected", false);
                    }
                }

                rowSelection = new HashSet<>();
            }

            // Update all UI:
            for (int i = 0; i < sections.size(); i++) {
                List<HashMap<String, Object>> rows = (List<HashMap<String, Object>>) sections.get(i).get("rows");
                for (int j = 0; j < rows.size(); j++) {
                    // Row maps are changed in place instead of being rebuilt, so the next binding
                    // of any row sees the new selection.
                    rows.get(j).put("selectedBlockIndex", newSelection);
                }
            }

            // Update sub views:
            int start = listView.getFirstVisiblePosition();
            int end = listView.getLastVisiblePosition();
            // Visible rows are redrawn by setting their data again, without notifyDataSetChanged.
            // Each row is wrapped in a DragSortItemView whose first child is the cell.
            for (int i = start; i <= end; i++) {
                // Child views are indexed relative to the first visible position
                View itemView = listView.getChildAt(i - start);
                // Visible views that are not wrapped rows are skipped here.
                if (itemView instanceof DragSortItemView) {
                    ItemView child = (ItemView) ((DragSortItemView) itemView).getChildAt(0);
                    child.setData(child.getData());
                }
            }

            // Tells the fragment, which refreshes the toolbar buttons.
            super.notifySelectionDelegate("changed", "selection", "block");
        }

        @SuppressWarnings("unchecked")
        private void createBlock(List<String> indexPaths) {
            // Sorts the keys by block, then by row. For example ["1:0","0:2","0:1"] becomes
            // ["0:1","0:2","1:0"].
            Collections.sort(indexPaths, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    // A => { section, row }
                    String[] valuesA = a.split(":");
                    String[] valuesB = b.split(":");
                    Integer sectionA = Integer.parseInt(valuesA[0]);
                    Integer rowA = Integer.parseInt(valuesA[1]);

                    // B => { section, row }
                    Integer sectionB = Integer.parseInt(valuesB[0]);
                    Integer rowB = Integer.parseInt(valuesB[1]);

                    // If different <block> blocks, sort ascending:
                    if (sectionA != sectionB) {
                        return sectionA.compareTo(sectionB);
                    }

                    // If the same <block> blocks, sort ascending:
                    return rowA.compareTo(rowB);
                }
            });

            // Pull out all selected cells, in index order
            UserWorkoutBlockForm newBlock = new UserWorkoutBlockForm();
            newBlock.setBlockType("superset");
            // Works from the last key to the first, so removing a row never shifts the index of a
            // key still to come. Prepending keeps sorted order: with the keys above, the new block
            // grows C, then B C, then A B C.
            for (int i = indexPaths.size() - 1; i >= 0; i--) {
                String indexPath = indexPaths.get(i);
                Integer sectionIndex = Integer.parseInt(indexPath.split(":")[0]);
                Integer rowIndex = Integer.parseInt(indexPath.split(":")[1]);

                UserWorkoutBlockForm blockForm = workoutForm.getBlocks().get(sectionIndex);
                UserWorkoutBlockExerciseForm exerciseForm = blockForm.getExercises().get(rowIndex);
                blockForm.getExercises().remove(exerciseForm);
                newBlock.getExercises().add(0, exerciseForm);
            }

            // Add the new <block> block back to the workoutForm
            int newSection;

            {
                // The new block goes where the first selected row was. If rows came before it in
                // that block, they are moved into a block of their own placed in front of it.
                String firstIndexPath = indexPaths.get(0);
                Integer sectionIndex = Integer.parseInt(firstIndexPath.split(":")[0]);
                Integer rowIndex = Integer.parseInt(firstIndexPath.split(":")[1]);

                int insertionPoint = sectionIndex;

                // If we need to split the existing selected block, do that first:
                if (rowIndex > 0) {
                    UserWorkoutBlockForm selectedBlock = workoutForm.getBlocks().get(sectionIndex);
                    UserWorkoutBlockForm splitBlock = new UserWorkoutBlockForm();

                    // After the pull above, the first rowIndex exercises of that block are exactly
                    // the rows before the first selected one. For example, block 0 [X,A,B,Y] with
                    // "0:1" and "0:2" selected becomes [X], new block [A,B], then [Y], and
                    // newSection is 1.
                    for (int i = 0; i < rowIndex; i++) {
                        UserWorkoutBlockExerciseForm exerciseForm = selectedBlock.getExercises().get(0);
                        selectedBlock.getExercises().remove(0);
                        splitBlock.getExercises().add(exerciseForm);
                    }

                    workoutForm.getBlocks().add(insertionPoint, splitBlock);
                    insertionPoint++; // Move insertion point by one
                }

                newSection = insertionPoint;
            }

            // Remove any empty blocks left:
            for (int i = workoutForm.getBlocks().size() - 1; i >= 0; i--) {
                UserWorkoutBlockForm actualBlock = workoutForm.getBlocks().get(i);
                if (actualBlock.getExercises().size() < 1) {
                    workoutForm.getBlocks().remove(i);
                }
            }

            workoutForm.getBlocks().add(newSection, newBlock);
            generateViewModel();
            final Integer newSectionIndex = newSection;

            // Runs 200 ms later on the base adapter's debouncer. Selecting the new block clears
            // the checked rows, enables only the edit button, and scrolls the list to the block's
            // first row.
            debouncer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setSelectedBlockIndex(newSectionIndex);

                    Integer position = getAdapterPosition(newSectionIndex, 0);
                    listView.smoothScrollToPosition(position);
                }
            }, 200);
        }

        public void replaceBlock(Integer blockIndex, UserWorkoutBlockForm blockForm) {
            // An index at or past the block count is ignored. Otherwise the block is swapped in
            // place and the rows are rebuilt.
            if (blockIndex >= workoutForm.getBlocks().size()) return;
            workoutForm.getBlocks().set(blockIndex, blockForm);
            generateViewModel();
        }
    }

    // -------------------------- Controller <=> Data Modification

    public void saveUserWorkoutForm(UserWorkoutFormObject userWorkoutFormObject) {
        // Stores the form in the shared in-progress cache.
        InProgressWorkoutFormCache.getSharedInstance().setData(userWorkoutFormObject);
    }

    /**
     * Implemented by the fragment registered under the log-workout tag, which receives the edited
     * form when Done is pressed.
     */
    public interface EditWorkoutDelegate {
        public void workoutDidChange(UserWorkoutFormObject userWorkoutFormObject);
    }

    // -------------------------- Misc.

    private void setButtonEnabled(Boolean enabled, ImageButton button) {
        // A disabled button is also dimmed to half opacity, and an enabled one is shown fully
        // opaque.
        button.setEnabled(enabled);

        // Change icon opacity:
        if (enabled) {
            button.setAlpha(1f);
        } else {
            button.setAlpha(0.5f);
        }
    }
}
