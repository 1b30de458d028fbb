/*
 * Renders one exercise set as a list cell: a "Set N" label, an optional each-side note, a grid of
 * field tiles, a swipe-to-delete panel and a countdown rest timer. setData reads the set form and
 * the editing flag from a map, and updateUi then builds a fresh inner adapter that creates the
 * tiles. A tile's selection goes to that adapter, then to this cell, then to the cell's own
 * selection delegate. propagateFieldStatus refreshes the tiles' selected flags after the form's
 * fields change, so it needs setData to have run first.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.utils.VibratorUtils;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.TimerView;
import com.lorretor.android.dialogs.DialogModule;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogExerciseSetCellView
        extends ItemView
        implements ScreenDataSourceAdapter.SelectionDelegate,
        TimerView.TimeListener
{

    @PIView
    private TextView setLabelView;

    @PIView
    private TextView notesLabelView;

    @PIView
    private SwipeLayout swipeView;

    @PIView
    private FrameLayout deleteRevealView;

    @PIView
    private GridView gridView;

    @PIView
    private TimerView restTimerView;

    private final static String TAG = "LogExcerciseSetCellView";

    private UserWorkoutBlockExerciseSetForm setForm;

    ///////////////////////////////////////////
    /// Data Source
    ///////////////////////////////////////////

    private class LogExerciseSetViewDataSource extends ScreenDataSourceAdapter implements ScreenDataSourceAdapter.SelectionDelegate
    {
        /**
         * Fixes the order of tiles in the grid, since iterating the HashMaps below gives no
         * defined order.
         */
        List<String> fieldOrder = new ArrayList<>(Arrays.asList("reps","weight","time", "distance"));

        /**
         * Field name to tile title, passed to each tile under the "title" key.
         */
        private final Map fieldTitles = new HashMap<String, String>(){
            {
                put("reps", "Reps");
                put("weight", "Weight");
                put("time", "Time");
                put("distance", "Distance");
            }
        };

        /**
         * Field name to tile class, used by viewForFieldName through reflection, so each class
         * needs a public (Context, SelectionDelegate, MessageDelegate) constructor.
         */
        private final Map fieldViewMap =
                new HashMap<String, Class<? extends LogExcerciseSetTileView>>(){
                    {
                        put("reps", LogExcerciseSetTileRepsView.class);
                        put("weight", LogExcerciseSetTileWeightView.class);
                        put("distance", LogExcerciseSetTileDistanceView.class);
                        put("time", LogExcerciseSetTileTimeView.class);
                    }
                };

        private List<View> views = new ArrayList();
        private Boolean editing = false;
        private UserWorkoutBlockExerciseSetForm setForm;

        /**
         * generateViewModel is called after the assignments because the build reads setForm and
         * editing, and canShowData is false while setForm is unset.
         */
        public LogExerciseSetViewDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate, UserWorkoutBlockExerciseSetForm setForm, Boolean editing)
        {
            super(context, dataSourceDelegate, selectionDelegate);
            this.setForm = setForm;
            this.editing = editing;
            generateViewModel();
        }

        @Override
        protected void generateViewModelDebounced()
        {
            // Without a form or context, the existing views list is left unchanged.
            if (!canShowData() || getContext() == null) {
                return;
            }
            // Each rebuild makes new tile instances, and earlier tiles are dropped.
            views = new ArrayList<>();
            for (String fieldName : fieldOrder)
            {
                LogExcerciseSetTileView v = viewForFieldName(fieldName);
                // Describes the toggle this tile stands for: action "toggle", type "field", value
                // the field name.
                final Map<String, String> selectData = new HashMap<>();
                selectData.put("action", "toggle");
                selectData.put("type","field");
                selectData.put("value", fieldName);
                final Map userData = new HashMap();
                userData.put("editing", editing);
                userData.put("select", selectData);
                userData.put("title", fieldTitles.get(fieldName));
                userData.put("setForm", setForm);
                // A field in the form is shown selected, and any other field is shown unselected
                // only while editing. With fields [reps, weight], editing false gives two tiles,
                // and editing true gives four, with time and distance unselected.
                if (setForm.getFields().contains(fieldName))
                {
                    userData.put("selected", true);
                    v.setData(userData);
                    views.add(v);
                } else if (editing) {
                    userData.put("selected", false);
                    v.setData(userData);
                    views.add(v);
                }
            }
            // Makes the grid query getCount and getView again for the new tiles.
            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            return setForm != null;
        }

        @Override
        public int getCount() {
            // Returns zero when there is no form or when no tiles have been built.
            if (!canShowData()) {
                return 0;
            }
            if (views == null) {
                return 0;
            }
            return views.size();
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
            // Returns the prebuilt tile and ignores convertView, so each tile instance stays bound
            // to its own position. Returns null past the end.
            if (position < views.size()) {
                return views.get(position);
            } else {
                return null;
            }
        }

        /**
         * Relays a tile's selection to the delegate passed to the constructor, which is the cell.
         */
        @Override
        public void selected(String action, String type, String value) {
            notifySelectionDelegate(action, type, value);
        }

        /**
         * Creates a tile through reflection, with this adapter as both delegates. Any failure is
         * logged and gives null.
         */
        private LogExcerciseSetTileView viewForFieldName(String fieldName) {
            LogExcerciseSetTileView v = null;

            try {
                Class<? extends LogExcerciseSetTileView> clazz =
                        (Class<? extends LogExcerciseSetTileView>) fieldViewMap.get(fieldName);
                v = clazz.getConstructor(Context.class, SelectionDelegate.class, MessageDelegate.class)
                        .newInstance(getContext(), this, this);
            } catch (Exception e) {
                Log.e("ScreenDataSourceAdapter", "" + e.getMessage());
                Log.e("ScreenDataSourceAdapter", "" + Log.getStackTraceString(e));
            }
            return v;
        }

        /**
         * Resets each tile's "selected" flag from the form's current fields and calls setData
         * again so the tile redraws. Tiles are neither added nor removed, so a field left out
         * while not editing stays out.
         */
        public void propagateFieldStatus() {
            for (int i = 0; i < views.size(); i++) {
                LogExcerciseSetTileView tileView = (LogExcerciseSetTileView) views.get(i);
                Map data = (Map) tileView.getData().get("select");
                if (setForm.getFields().contains(data.get("value"))) {
                    tileView.getData().put("selected", true);
                } else {
                    tileView.getData().put("selected", false);
                }
                tileView.setData(tileView.getData());
            }
        }
    }

    /**
     * The cell's editing flag, which enables swiping, shows the delete reveal and is passed to the
     * adapter.
     */
    private Boolean editing = false;

    ///////////////////////////////////////////
    /// Initialization
    ///////////////////////////////////////////

	public LogExerciseSetCellView(Context context, 
								  ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, 
								  MessageDelegate messageDelegate)
	{
		super(context, selectionDelegate, messageDelegate);
	}

	@Override
	protected void setupUI(Context context)
	{
		PowerInflater.inflate(this, context, R.layout.view_log_exercise_set_cell);
	}

    @Override
    public void requestLayout()
    {
        // gridView may still be null here, before inflation has filled it, so the grid is
        // forwarded the layout request only once it exists.
        if (gridView != null) {
            gridView.requestLayout();
        }
        super.requestLayout();
    }

    @Override
    public void invalidate()
    {
        // Same null guard as requestLayout, so a redraw of the cell also redraws the tile grid.
        if (gridView != null) {
            gridView.invalidate();
        }
        super.invalidate();
    }

    @PIMethod
    private void setupRestTimerView(TimerView restTimerView) {
        // Sets up a header-less countdown timer that reports to this cell, whose onTimerFinished
        // shows the rest dialog.
        restTimerView.setHeaderVisibility(View.GONE);
        restTimerView.setTimerType(TimerView.TimerType.TimerTypeCountDown);
        restTimerView.setData("", getResources().getString(R.string.start), getResources().getString(R.string.set_time));
        restTimerView.setTimeListener(this);
    }

    @PIMethod
    private void setupDeleteRevealView(View deleteRevealView) {
        deleteRevealView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the reveal area toggles the swipe panel, opening it only from the fully
                // closed state.
                if (swipeView.getOpenStatus() == SwipeLayout.Status.Close) {
                    swipeView.open(true);
                } else {
                    swipeView.close(true);
                }
            }
        });
    }

    @PIMethod
    private void setupDeleteView(View deleteView) {
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the panel before reporting removal. The value is the set number as a
                // string, so set 3 sends "3".
                swipeView.close(true);
                notifySelectionDelegate("remove", "set", "" + setForm.getExerciseSetNum());
            }
        });
    }

    @PIMethod
    private void setupMinusIconView(ImageView imageView) {
        imageView.setColorFilter(getResources().getColor(R.color.delete_color));
    }

    ///////////////////////////////////////////
    /// Data Configuration
    ///////////////////////////////////////////

    @Override
    public void setData(Map data)
    {
        // The map is expected to hold "setForm" and "editing", because updateUi dereferences the
        // form and unboxes the flag.
        super.setData(data);
        setForm = (UserWorkoutBlockExerciseSetForm) data.get("setForm");
        editing = (Boolean) data.get("editing");
        updateUi();
    }

    private void updateUi() {
        // An each-side set gets a trailing " - " on its label and the note "Perform Each Side".
        // Otherwise the note is cleared.
        if (setForm.getEachSide()) {
            setLabelView.setText("Set " + setForm.getExerciseSetNum() + " - ");
            notesLabelView.setText("Perform Each Side");
        } else {
            setLabelView.setText("Set " + setForm.getExerciseSetNum());
            notesLabelView.setText("");
        }

        // Each call builds a new adapter and tiles for the current form, with no data-source
        // delegate and this cell receiving selections.
        final LogExerciseSetViewDataSource ds = new LogExerciseSetViewDataSource(getContext(), null, this, setForm, editing);
        gridView.setAdapter(ds);
        swipeView.setSwipeEnabled(editing);
        deleteRevealView.setVisibility(editing ? View.VISIBLE : View.GONE);
        // Pausing and then resetting keeps a running timer from a previously bound set from
        // carrying over. A rest time of 90 resets to 90, and a null or zero rest time falls back
        // to 60.
        restTimerView.pause(false);
        if (setForm.getExerciseSetRestTime() != null && setForm.getExerciseSetRestTime() > 0) {
            restTimerView.reset(setForm.getExerciseSetRestTime(), 0l);
        } else {
            restTimerView.reset(60l, 0l);
        }
    }

    ///////////////////////////////////////////
    /// <<TIMER DELEGATE>>
    ///////////////////////////////////////////

    @Override
    public void onStart(TimerView timer) {}

    @Override
    public void onStop(TimerView timer, long wallTime, long elapsedTime, boolean stoppedManually) {}

    @Override
    public void onValueChanged(TimerView timer, Long elapsedTime) {}

    @Override
    public void onValueSet(TimerView timer, long elapsedTime) {}

    @Override
    public void onTimerFinished(TimerView timer) {
        // Shows the finished dialog, and vibrates only when the user's cached settings enable
        // vibration on timer expiry.
        DialogModule.makeDialog(getContext(), getContext().getString(R.string.rest_timer_finished_message), getContext().getString(R.string.rest_timer_finished_title), getContext().getString(R.string.close), null);
        if (UserSettingsCache.getSharedInstance().getData().isVibrate_on_timer_expired()) {
            VibratorUtils.getSharedInstance().vibrate(5000L);
        }
    }

    @Override
    public void selected(String action, String type, String value) {
        notifySelectionDelegate(action, type, value);
    }

    public void propagateFieldStatus() {
        // The adapter comes from the last updateUi, so this must follow setData. It updates the
        // existing tiles without rebuilding them.
        LogExerciseSetViewDataSource ds = (LogExerciseSetViewDataSource) gridView.getAdapter();
        ds.propagateFieldStatus();
    }
}
