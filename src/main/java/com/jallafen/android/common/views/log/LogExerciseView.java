/*
 * Shows one exercise of a workout block as a list the user logs sets in, above a user badge that
 * appears only when the sets belong to another user. setData reads the block, exercise, form and
 * user from a map, then builds an inner adapter that creates every row view up front: an about
 * cell, optional suggestion, notes and alternate-exercise sections, one cell per set, and an
 * add-set cell. Section headers flip an "expanded" flag on the cells after them, and getView swaps
 * collapsed cells for blank views. Cell events reach the adapter's selected first; the rest pass
 * on as selection events, and this view's selected handles suggestions and field updates and
 * forwards the others to a weakly held delegate.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.formstrategies.UserWorkoutExerciseDescriptionStrategy;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.UserMnemonicView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the selection delegate of its own adapter, so events the adapter does not handle itself
 * can come back through selected below.
 */
public class LogExerciseView extends FrameLayout implements ScreenDataSourceAdapter.SelectionDelegate {
    private final static String TAG = LogExerciseView.class.getSimpleName();

    /**
     * Keeps the whole map given to setData; initDataSource reads the exercise from it again.
     */
    protected Map data;

    private Integer blockIndex;
    private Integer exerciseIndex;
    private Exercise exercise;
    private User user;

    protected UserWorkoutBlockExerciseForm exerciseForm;
    private UserWorkoutBlockForm blockForm;

    /**
     * Held weakly, so this view does not keep its delegate alive; once the delegate is collected,
     * events are dropped.
     */
    private WeakReference<ScreenDataSourceAdapter.SelectionDelegate> selectionDelegateRef;

    @PIView
    private UserMnemonicView userMnemonicView;

    @PIView
    private ListView listView;

    public LogExerciseView(Context context) {
        super(context);
        setupUI(context);
    }

    public LogExerciseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public LogExerciseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        // The @PIView fields are filled by this inflate, so nothing may touch listView or
        // userMnemonicView before this line.
        PowerInflater.inflate(this, context, R.layout.view_log_exercise);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Once scrolling stops, every visible set cell is measured and drawn again; other
                // row types are left as they are.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        View child = listView.getChildAt(i);
                        if (child instanceof LogExerciseSetCellView) {
                            child.requestLayout();
                            child.invalidate();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    protected void updateUserUi() {
        // The badge shows only when the user has an id that differs from the signed-in user's id;
        // a null id hides it. This needs user and User.currentUser() with its id set, which
        // setData guarantees only for the first.
        Boolean showUser = user.getUserId() != null && user.getUserId().intValue() != User.currentUser().getUserId().intValue();

        userMnemonicView.setVisibility(showUser ? View.VISIBLE : View.GONE);
        userMnemonicView.setUser(user);
    }

    public void setData(Map data) {
        // The fields must be set before initDataSource, because the adapter's first build reads
        // the outer user and blockForm fields.
        this.data = data;
        blockIndex = (Integer) data.get("blockIndex");
        exerciseIndex = (Integer) data.get("exerciseIndex");
        blockForm = (UserWorkoutBlockForm) data.get("blockForm");
        exerciseForm = (UserWorkoutBlockExerciseForm) data.get("exerciseForm");
        exercise = (Exercise) data.get("exercise");
        user = (User) data.get("user");
        initDataSource();
        updateUserUi();
    }

    public void setSelectionDelegate(ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        selectionDelegateRef = new WeakReference<ScreenDataSourceAdapter.SelectionDelegate>(selectionDelegate);
    }

    /**
     * Does nothing when no delegate was set or the delegate has been collected.
     */
    protected void notifySelectionDelegate(String action, String type, String itemId) {
        if (selectionDelegateRef == null) { return; }
        ScreenDataSourceAdapter.SelectionDelegate del = selectionDelegateRef.get();
        if (del == null) { return; }
        del.selected(action, type, itemId);
    }

    @Override
    public void selected(String action, String type, String itemId) {
        // Alternate-exercise taps get the block and exercise position put in front of the id, e.g.
        // blockIndex 2, exerciseIndex 0, itemId "57" give "2:0:57".
        if (action.equals("use") && type.equals("exercise")) {
            notifySelectionDelegate(action, type, blockIndex + ":" + exerciseIndex + ":" + itemId);
        } else if (action.equals("use") && type.equals("suggestion")) {
            // itemId must parse as an integer ("-1" means apply all suggestions), or this throws
            // NumberFormatException.
            getAdapter().useSuggestion(new Integer(itemId));
        } else if (action.equals("updated") && type.equals("field")) {
            getAdapter().refreshSuggestionStatusUi();
        } else {
            notifySelectionDelegate(action, type, itemId);
        }
    }

    /**
     * The adapter gets no data-source delegate and uses this view as its selection delegate. A new
     * adapter replaces the old one, so each setData rebuilds every row.
     */
    protected void initDataSource() {
        Exercise exercise = (Exercise) data.get("exercise");
        LogExerciseViewDataSource adapter = new LogExerciseViewDataSource(listView.getContext(), null, this, exerciseForm, exercise);
        listView.setAdapter(adapter);
    }

    /**
     * Returns null until setData has run, because no adapter is attached before then.
     */
    public LogExerciseViewDataSource getAdapter() {
        return (LogExerciseViewDataSource) listView.getAdapter();
    }

    public class LogExerciseViewDataSource extends ScreenDataSourceAdapter implements ScreenDataSourceAdapter.SelectionDelegate, MessageDelegate {
        /**
         * Holds every row in list order; a list position is an index into this list.
         */
        private List<View> views = new ArrayList<View>();
        private Boolean editing = false;
        private UserWorkoutBlockExerciseForm exerciseForm;
        private Exercise exercise;

        public LogExerciseViewDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate, UserWorkoutBlockExerciseForm exerciseForm, Exercise exercise) {
            super(context, dataSourceDelegate, selectionDelegate);
            this.exerciseForm = exerciseForm;
            this.exercise = exercise;
            this.generateViewModel();
        }

        /**
         * Returns early when the mode is unchanged. Otherwise, in each set form, values for fields
         * that are not enabled are set to zero, e.g. a set whose fields hold only "reps" loses its
         * weight, time and distance. Each set cell then gets the new "editing" flag.
         */
        public void setEditing(Boolean e) {
            if (editing == e) return;

            editing = e;
            for (int i = 0; i < exerciseForm.getSetForms().size(); i++) {
                UserWorkoutBlockExerciseSetForm setForm = exerciseForm.getSetForms().get(i);
                setForm.setRepNumber(setForm.getFields().contains("reps") ? setForm.getRepNumber() : 0);
                setForm.setWeight(setForm.getFields().contains("weight") ? setForm.getWeight() : 0.0);
                setForm.setExerciseSetTime(setForm.getFields().contains("time") ? setForm.getExerciseSetTime() : 0.0);
                setForm.setDistance(setForm.getFields().contains("distance") ? setForm.getDistance() : 0.0);
            }

            for (View view : views) {
                ItemView itemView = (ItemView) view;
                if (!(itemView instanceof LogExerciseSetCellView)) continue;
                Map data = itemView.getData();
                data.put("editing", e);
                itemView.setData(data);
            }
        }

        public Boolean isEditing() {
            return editing;
        }

        // Overrides


        @Override
        protected void generateViewModelDebounced() {
            // Builds every row view from scratch; the constructor and the apply-all suggestion
            // path start this rebuild through generateViewModel.
            views = new ArrayList<View>();

            // Counts headers in the order they are added, so a header's tap itemId is its 0-based
            // place among headers. With no suggestions but with notes and alternates, the notes
            // header is "0" and the alternates header is "1".
            Integer sectionNum = 0;
            LogExcerciseAboutCellView aboutView = new LogExcerciseAboutCellView(getContext(), this, this);
            Map data = new HashMap();
            data.put("exercise", exercise);
            data.put("blockForm", blockForm);
            aboutView.setData(data);
            views.add(aboutView);

            // Suggestions are offered only for the signed-in user's own sets (or a user with no
            // id), only when the setting does not hide them, and only if there is at least one.
            if ((user.getUserId() == null || user.getUserId().intValue() == User.currentUser().getUserId().intValue()) && !Settings.getInstance().getHideSuggestedSets() && exerciseForm.getSuggestions().size() > 0) {
                LogExcerciseToggleHeaderView sugHeader = new LogExcerciseToggleHeaderView(getContext(), this, this);
                Map headerData = new HashMap();
                Map tap = new HashMap();
                tap.put("action", "toggle");
                tap.put("type", "section");
                tap.put("itemId", sectionNum + "");
                headerData.put("expanded", false);
                headerData.put("leadingText", "Suggested:");
                headerData.put("trailingText", exerciseForm.suggestionSummary());
                headerData.put("tap", tap);
                sugHeader.setData(headerData);
                views.add(sugHeader);
                sectionNum++;

                LogExcerciseSuggestionCellView sugCell = new LogExcerciseSuggestionCellView(getContext(), this, this);
                Map sugData = new HashMap();
                Map sugTap = new HashMap();
                sugTap.put("action", "use");
                sugTap.put("type", "suggestion");
                // "-1" marks the cell that applies all suggestions at once; useSuggestion asks for
                // confirmation on this id.
                sugTap.put("itemId", "-1");
                // Every cell inside a section starts collapsed, so getView shows only the headers
                // until one is tapped.
                sugData.put("expanded", false);
                sugData.put("enabled", shouldEnableGlobalSuggestions());
                sugData.put("leadingText", UserWorkoutExerciseDescriptionStrategy.suggestionSummary(exerciseForm));
                sugData.put("trailingText", "");
                sugData.put("tap", sugTap);
                sugCell.setData(sugData);
                views.add(sugCell);

                for (int i = 0; i < exerciseForm.getSuggestions().size(); i++) {
                    UserWorkoutBlockExerciseSetForm form = exerciseForm.getSuggestions().get(i);
                    LogExcerciseSuggestionCellView cell = new LogExcerciseSuggestionCellView(getContext(), this, this);
                    Map cellData = new HashMap();
                    Map cellTap = new HashMap();
                    cellTap.put("action", "use");
                    cellTap.put("type", "suggestion");
                    // The itemId is the suggestion's 0-based index, which useSuggestion also
                    // treats as the target set position.
                    cellTap.put("itemId", "" + i);
                    cellData.put("expanded", false);
                    cellData.put("enabled", shouldEnableSuggestionAtIndex(i));
                    cellData.put("leadingText", "Set " + (i + 1));
                    cellData.put("trailingText", form.suggestionSummary());
                    cellData.put("tap", cellTap);
                    cell.setData(cellData);
                    views.add(cell);
                }
            }

            if (StringUtils.stringNotNullOrEmpty(exerciseForm.getInstructions())) {
                LogExcerciseToggleHeaderView notesHeader = new LogExcerciseToggleHeaderView(getContext(), this, this);
                Map headerData = new HashMap();
                Map tap = new HashMap();
                tap.put("action", "toggle");
                tap.put("type", "section");
                tap.put("itemId", sectionNum + "");
                headerData.put("expanded", false);
                headerData.put("leadingText", "View Exercise Notes");
                headerData.put("trailingText", "");
                headerData.put("tap", tap);
                notesHeader.setData(headerData);
                views.add(notesHeader);
                sectionNum++;

                LogExcerciseNotesCellView notesView = new LogExcerciseNotesCellView(getContext(), this, this);
                Map notesData = new HashMap();
                notesData.put("expanded", false);
                notesData.put("instructions", exerciseForm.getInstructions());
                notesView.setData(notesData);
                views.add(notesView);
            }

            if (exerciseForm.getActiveAlternateExercises().size() > 0) {
                LogExcerciseToggleHeaderView snipHeader = new LogExcerciseToggleHeaderView(getContext(), this, this);
                Map headerData = new HashMap();
                Map tap = new HashMap();
                tap.put("action", "toggle");
                tap.put("type", "section");
                tap.put("itemId", sectionNum + "");
                headerData.put("expanded", false);
                headerData.put("leadingText", "View Alternate Exercises");
                headerData.put("trailingText", "");
                headerData.put("tap", tap);
                snipHeader.setData(headerData);
                views.add(snipHeader);
                sectionNum++;

                LogExcerciseAltPromptCellView snipView = new LogExcerciseAltPromptCellView(getContext(), this, this);
                Map snipData = new HashMap();
                snipData.put("expanded", false);
                snipView.setData(snipData);
                views.add(snipView);

                for (AltExercise altExercise : exerciseForm.getActiveAlternateExercises()) {
                    LogExcerciseAltExerciseCellView altCellView = new LogExcerciseAltExerciseCellView(getContext(), this, this);
                    Map altEData = new HashMap();
                    Map tApp = new HashMap();
                    tApp.put("action", "use");
                    tApp.put("type", "exercise");
                    // The id goes up as a "use"/"exercise" event, which this view turns into
                    // "block:exercise:id" before forwarding.
                    tApp.put("itemId", altExercise.getExerciseId() + "");
                    altEData.put("expanded", false);
                    altEData.put("altExercise", altExercise);
                    altEData.put("tap", tApp);
                    altCellView.setData(altEData);
                    views.add(altCellView);
                }
            }

            // Set cells carry no "expanded" key, so they are always shown and also stop a section
            // toggle scan.
            for (UserWorkoutBlockExerciseSetForm setForm : exerciseForm.getSetForms()) {
                LogExerciseSetCellView setSectionView = createSetSection(setForm);
                views.add(setSectionView);
            }

            // When present, the add-set cell is the last row; addSet inserts new set cells just
            // before the last row.
            if (Settings.getInstance().getAllowEditingWorkouts()) {
                LogExcerciseAddSetCellView addView = new LogExcerciseAddSetCellView(getContext(), this, this);
                addView.setData(new HashMap());
                views.add(addView);
            }

            // The adapter is told its rows changed after every rebuild.
            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            // Without a form or an exercise the list shows nothing, as getCount then returns 0.
            return exerciseForm == null || exercise == null ? false : true;
        }

        @Override
        public int getCount() {
            if (!canShowData()) return 0;

            return views == null ? 0 : views.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (position >= views.size()) {
                return null;
            }

            view = views.get(position);
            Map data = ((ItemView) view).getData();
            if (view instanceof LogExcerciseToggleHeaderView) {
            } else {
                if (data.containsKey("expanded")) {
                    Boolean shouldExpand = (Boolean) data.get("expanded");
                    if (!shouldExpand) {
                        view = new View(getContext());
                    }
                }
            }

            return view;
        }

        @Override
        public void selected(String action, String type, String itemId) {
            // First finds the header whose count matches itemId: curSectionNum starts at -1 and
            // goes up at each header, so the about cell before the first header never matches.
            // That header's flag is flipped and scanning resumes after it. If no header matches,
            // scanStartIndex stays at Integer.MAX_VALUE and the second loop does nothing.
            if (action.equals("toggle") && type.equals("section")) {
                Integer scanStartIndex = Integer.MAX_VALUE;
                Integer sectionNum = Integer.parseInt(itemId);
                Integer curSectionNum = -1;
                for (int i = 0; i < views.size(); i++) {
                    View view = views.get(i);
                    if (view instanceof LogExcerciseToggleHeaderView) {
                        curSectionNum += 1;
                    }
                    if (curSectionNum != sectionNum) {
                        continue;
                    }

                    ItemView itemView = (ItemView) view;
                    Map data = itemView.getData();
                    Boolean selectedBool = !(Boolean) data.get("expanded");
                    data.put("expanded", selectedBool);
                    itemView.setData(data);
                    scanStartIndex = i + 1;
                    break;
                }

                // Flips every following cell up to the next header or the first cell with no
                // "expanded" key. With rows [about, sugHeader, all, sug0, sug1, notesHeader, ...],
                // toggling "0" flips the rows at 1 through 4 and stops at 5.
                for (int i = scanStartIndex; i < views.size(); i++) {
                    View view = views.get(i);
                    if (view instanceof LogExcerciseToggleHeaderView) {
                        break;
                    }

                    ItemView itemView = (ItemView) view;
                    Map data = itemView.getData();
                    if (!data.containsKey("expanded")) break;
                    Boolean selectedBool = !(Boolean) data.get("expanded");
                    data.put("expanded", selectedBool);
                    itemView.setData(data);
                }

                notifyDataSetChanged();
            } else if (action.equals("toggle") && type.equals("field")) {
                // The field name is added to or removed from every set form's field list, one form
                // at a time, so forms that differed before still differ afterwards. Set cells then
                // redraw their field state, and the change goes up as "updated"/"field".
                for (UserWorkoutBlockExerciseSetForm setForm : exerciseForm.getSetForms()) {
                    if (setForm.getFields().contains(itemId)) {
                        setForm.getFields().remove(itemId);
                    } else {
                        setForm.getFields().add(itemId);
                    }
                }
                for (int i = 0; i < views.size(); i++) {
                    ItemView cell = (ItemView) views.get(i);
                    if (!(cell instanceof LogExerciseSetCellView)) continue;

                    LogExerciseSetCellView setCell = (LogExerciseSetCellView) cell;
                    setCell.propagateFieldStatus();
                }
                notifySelectionDelegate("updated", "field", "");
            } else if (action.equals("pressed") && type.equals("button") && itemId.equals("add")) {
                // A new set copies the last set and is numbered count + 1, e.g. 3 sets give a copy
                // of set 3 numbered 4. With no sets, it starts empty and takes the exercise-level
                // field list.
                Integer numSets = exerciseForm.getSetForms().size();
                UserWorkoutBlockExerciseSetForm newForm;
                if (numSets > 0) {
                    newForm = exerciseForm.getSetForms().get(numSets - 1).clone();
                    newForm.setExerciseSetNum(new Long(exerciseForm.getSetForms().size() + 1));
                } else {
                    newForm = new UserWorkoutBlockExerciseSetForm();
                    newForm.setExerciseSetNum(new Long(exerciseForm.getSetForms().size() + 1));
                    newForm.setFields(exerciseForm.getFields());
                }
                addSet(newForm);
                notifySelectionDelegate("added", "set", "");
            } else if (action.equals("remove") && type.equals("set")) {
                // itemId here is a 1-based set number, not a list index.
                removeSet(new Integer(itemId));
                notifySelectionDelegate("removed", "set", "");
            } else {
                notifySelectionDelegate(action, type, itemId);
            }
        }

        private void addSet(UserWorkoutBlockExerciseSetForm newForm) {
            exerciseForm.getSetForms().add(newForm);
            LogExerciseSetCellView cell = createSetSection(newForm);
            // Inserts before the last row, which is the add-set cell that sent the "add" press.
            views.add(views.size() - 1, cell);
            notifyDataSetChanged();
            listView.smoothScrollToPosition(views.size() - 1);
            refreshSuggestionStatusUi();
        }

        private void removeSet(Integer setToDelete) {
            // Removes the first form with that set number. The matching cell is then found through
            // the form kept in its data, which still has the old number.
            for (int i = 0; i < exerciseForm.getSetForms().size(); i++) {
                if (exerciseForm.getSetForms().get(i).getExerciseSetNum().intValue() == setToDelete.intValue()) {
                    exerciseForm.getSetForms().remove(i);
                    break;
                }
            }

            for (View view : views) {
                ItemView itemView = (ItemView) view;
                if (!(itemView instanceof LogExerciseSetCellView)) continue;

                UserWorkoutBlockExerciseSetForm setForm = (UserWorkoutBlockExerciseSetForm) itemView.getData().get("setForm");
                if (setForm.getExerciseSetNum().intValue() == setToDelete.intValue()) {
                    views.remove(itemView);
                    break;
                }
            }

            // Renumbers the remaining sets from 1, e.g. removing set 2 of 1, 2, 3 leaves sets
            // numbered 1 and 2.
            for (int i = 0; i < exerciseForm.getSetForms().size(); i++) {
                UserWorkoutBlockExerciseSetForm setForm = exerciseForm.getSetForms().get(i);
                setForm.setExerciseSetNum(i + 1L);
            }

            // Each set cell is given its own data again so it redraws with the new number.
            for (View view : views) {
                ItemView itemView = (ItemView) view;
                if (!(itemView instanceof LogExerciseSetCellView)) continue;

                Map data = itemView.getData();
                itemView.setData(data);
            }

            notifyDataSetChanged();

            // Changing the sets can change which suggestions match, so their enabled state is
            // recomputed.
            refreshSuggestionStatusUi();
        }

        /**
         * Every set cell gets a data map holding its form and the adapter's current editing flag.
         */
        private LogExerciseSetCellView createSetSection(UserWorkoutBlockExerciseSetForm setForm) {
            LogExerciseSetCellView setSectionView = new LogExerciseSetCellView(getContext(), this, this);
            Map data = new HashMap();
            data.put("setForm", setForm);
            data.put("editing", editing);
            setSectionView.setData(data);
            return setSectionView;
        }

        public void useSuggestion(final Integer itemId) {
            // Applying all suggestions asks first, through the hosting MainActivity's dialog
            // module, so the context must be a MainActivity. On "yes", every set is replaced by a
            // copy of each suggestion, numbered 1 to n, and all rows are rebuilt.
            if (itemId < 0) {
                ((MainActivity) getContext()).getDialogModule().makeQuestion(
                    getContext().getString(R.string.replace_suggested_message),
                    getContext().getString(R.string.replace_suggested_title),
                    getContext().getString(R.string.yes),
                    getContext().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exerciseForm.getSetForms().clear();
                            for (UserWorkoutBlockExerciseSetForm form : exerciseForm.getSuggestions()) {
                                exerciseForm.getSetForms().add(form.clone());
                                exerciseForm.getSetForms().get(exerciseForm.getSetForms().size() - 1).setExerciseSetNum((long) exerciseForm.getSetForms().size());
                            }
                            LogExerciseViewDataSource.this.generateViewModel();
                        }
                    },
                    null
                );
                return;
            }

            // A suggestion index past the last set is appended as the next set, e.g. with 2 sets,
            // itemId 4 gives newSetNum 2 and is added as set 3. itemId must be a valid suggestion
            // index for the get below.
            Integer newSetNum = Math.min(itemId, exerciseForm.getSetForms().size());
            Integer insertIndex = firstSetSectionIndex() + newSetNum;

            // An existing set at that index is replaced: its form and its cell come out, and the
            // copy goes into the same position, e.g. itemId 1 with 3 sets replaces set 2.
            if (itemId < exerciseForm.getSetForms().size()) {
                exerciseForm.getSetForms().remove(itemId.intValue());
                views.remove(firstSetSectionIndex() + itemId);
            }

            UserWorkoutBlockExerciseSetForm newSetForm = exerciseForm.getSuggestions().get(itemId).clone();
            newSetForm.setExerciseSetNum(new Long(newSetNum + 1));
            LogExerciseSetCellView setSectionView = createSetSection(newSetForm);
            exerciseForm.getSetForms().add(newSetNum, newSetForm);
            views.add(insertIndex, setSectionView);
            notifyDataSetChanged();
            listView.smoothScrollToPosition(firstSetSectionIndex());

            refreshSuggestionStatusUi();
        }

        /**
         * Falls back to the last row's index when there are no set cells, so a first set goes just
         * before the add-set cell.
         */
        private Integer firstSetSectionIndex() {
            for (int i = 0; i < views.size(); i++) {
                View view = views.get(i);

                if (view instanceof LogExerciseSetCellView)
                    return i;
            }
            return views.size() - 1;
        }

        /**
         * The first suggestion cell in list order is the apply-all cell and uses the global check;
         * each later cell n maps to suggestion n - 1. Flags are written first, then each cell
         * redraws.
         */
        public void refreshSuggestionStatusUi() {
            int index = 0;
            for (View view : views) {
                ItemView itemView = (ItemView) view;
                if (!(itemView instanceof LogExcerciseSuggestionCellView)) continue;
                Map data = itemView.getData();
                if (index == 0) {
                    data.put("enabled", shouldEnableGlobalSuggestions());
                } else {
                    data.put("enabled", shouldEnableSuggestionAtIndex(index - 1));
                }
                index++;
            }

            for (View view : views) {
                ItemView itemView = (ItemView) view;
                if (!(itemView instanceof LogExcerciseSuggestionCellView)) continue;
                LogExcerciseSuggestionCellView cell = (LogExcerciseSuggestionCellView) itemView;
                cell.refreshSuggestionStatusUi();
            }
        }

        /**
         * Editing may end only when every set cell's form still has at least one field enabled.
         */
        public Boolean canEndEditing() {
            for (View view : views) {
                ItemView itemView = (ItemView) view;
                if (!(itemView instanceof LogExerciseSetCellView)) continue;
                UserWorkoutBlockExerciseSetForm form = (UserWorkoutBlockExerciseSetForm) itemView.getData().get("setForm");
                if (form.getFields().size() < 1) return false;
            }

            return true;
        }

        /**
         * A suggestion is disabled only when both lists have that index and the current set
         * already matches it; any index past either list stays enabled.
         */
        private Boolean shouldEnableSuggestionAtIndex(Integer index) {
            if (index < exerciseForm.getSetForms().size() && index < exerciseForm.getSuggestions().size()) {
                UserWorkoutBlockExerciseSetForm currentSetForm = exerciseForm.getSetForms().get(index);
                UserWorkoutBlockExerciseSetForm suggestedSetForm = exerciseForm.getSuggestions().get(index);
                return !currentSetForm.isEqualToSuggestion(suggestedSetForm);
            }

            return true;
        }

        /**
         * Checks up to the longer of the two lists, so any difference in length makes the result
         * true, e.g. 3 sets and 2 suggestions hit index 2. With both lists empty it returns false.
         */
        private Boolean shouldEnableGlobalSuggestions() {
            for (Integer i = 0; i < Math.max(exerciseForm.getSetForms().size(), exerciseForm.getSuggestions().size()); i++) {
                if (shouldEnableSuggestionAtIndex(i)) return true;
            }

            return false;
        }

    }
}
