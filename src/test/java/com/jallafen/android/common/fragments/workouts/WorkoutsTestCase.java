package com.jallafen.android.common.fragments.workouts;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.views.DSEditText;
import com.jallafen.android.common.views.ItemView;

import java.time.Duration;
import java.util.List;

import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the logging screens as a user does: a restored user, the app started through
 * SplashActivity, taps on rows, buttons, menu items and dialog buttons.
 */
@Config(qualifiers = "w480dp-h2000dp")
public abstract class WorkoutsTestCase extends AppTestCase
{
    protected MainActivity main;

    /**
     * Signs in through the app's own call, then starts it as the launcher does.
     */
    protected MainActivity start(final String email, final String password)
    {
        assertNotNull("signed in", this.signIn(email, password));
        return this.relaunch();
    }

    /**
     * Starts the app again through the launcher, with the user it restores.
     */
    protected MainActivity relaunch()
    {
        this.main = this.startMain();
        return this.main;
    }

    protected Fragment content()
    {
        return this.main.getSupportFragmentManager().findFragmentById(R.id.ContentView);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T content(final Class<T> type)
    {
        Fragment fragment = this.content();
        assertTrue("showing " + type.getSimpleName() + " but is " + fragment, type.isInstance(fragment));
        return (T) fragment;
    }

    protected View screen()
    {
        return this.content().getView();
    }

    protected void bottomBar()
    {
        View button = this.main.findViewById(R.id.bottomBarButton);
        assertTrue("bottom bar shown", button.getVisibility() == View.VISIBLE);
        button.performClick();
        this.settle();
    }

    /**
     * Taps the row (or button) showing the text: its own click listener, the first one inside it,
     * or its list's item click.
     */
    protected void tap(final String text)
    {
        this.tap(this.screen(), text);
    }

    /**
     * Taps the view with this id in the row showing the text.
     */
    protected void tap(final String text, final int id)
    {
        View view = this.row(this.screen(), text).findViewById(id);
        assertNotNull("in the row of " + text, view);
        view.performClick();
        this.settle();
    }

    /**
     * The row (ItemView, list item or clickable) holding the shown text.
     */
    protected static View row(final View root, final String text)
    {
        TextView label = find(root, text);
        assertNotNull("shown: " + text + " in " + texts(root), label);
        View row = label;
        while (!(row instanceof ItemView) && row.getParent() instanceof View && !(row.getParent() instanceof AdapterView))
        {
            if (row.hasOnClickListeners())
            {
                break;
            }
            row = (View) row.getParent();
        }
        return row;
    }

    protected void tap(final View root, final String text)
    {
        View row = row(root, text);
        View clickable = row.hasOnClickListeners() ? row : row.findViewById(R.id.itemButtonView);
        if (clickable == null && !(row.getParent() instanceof AdapterView))
        {
            clickable = clickableIn(row);
        }
        if (clickable != null)
        {
            clickable.performClick();
        }
        else
        {
            View item = row;
            while (!(item.getParent() instanceof AdapterView))
            {
                item = (View) item.getParent();
            }
            AdapterView<?> list = (AdapterView<?>) item.getParent();
            int position = list.getPositionForView(item);
            list.performItemClick(item, position, list.getItemIdAtPosition(position));
        }
        this.settle();
    }

    private static View clickableIn(final View view)
    {
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && child.hasOnClickListeners())
                {
                    return child;
                }
                View inner = clickableIn(child);
                if (inner != null)
                {
                    return inner;
                }
            }
        }
        return null;
    }

    /**
     * The shown TextView whose text is the given text, else the first that starts with it.
     */
    protected static TextView find(final View view, final String text)
    {
        TextView exact = find(view, text, true);
        return exact != null ? exact : find(view, text, false);
    }

    private static TextView find(final View view, final String text, final boolean exact)
    {
        if (view == null || view.getVisibility() != View.VISIBLE)
        {
            return null;
        }
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (shown != null && (exact ? shown.equals(text) : shown.startsWith(text)))
        {
            return (TextView) view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                TextView found = find(((ViewGroup) view).getChildAt(i), text, exact);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Builds the action bar menu as the activity does and clicks the item.
     */
    protected void menu(final int id)
    {
        Menu menu = new RoboMenu(this.main);
        this.main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        this.main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = menu.findItem(id);
        assertNotNull("menu item " + this.main.getResources().getResourceEntryName(id), item);
        assertTrue("menu item enabled", item.isEnabled());
        ((RoboMenuItem) item).click();
        this.settle();
    }

    /**
     * Opens the action bar search and types the query.
     */
    protected void search(final String query)
    {
        Menu menu = new RoboMenu(this.main);
        this.main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem item = menu.findItem(R.id.search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, false);
        this.settle();
    }

    /**
     * Lets the main looper and real time run until the screen shows the text (work that does not
     * go through the app's Api client, such as Volley requests, is not seen by settle()).
     */
    protected void waitFor(final String text)
    {
        long deadline = System.currentTimeMillis() + 10000;
        while (find(this.screen(), text) == null && System.currentTimeMillis() < deadline)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        this.settle();
    }

    /**
     * Sets a time in the h/m/s picker that the button opens and confirms it.
     */
    protected void pickTime(final View button, final int hours, final int minutes, final int seconds)
    {
        button.performClick();
        this.settle();
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.hourPickerView)).setValue(hours);
        ((NumberPicker) picker.findViewById(R.id.minutePickerView)).setValue(minutes);
        ((NumberPicker) picker.findViewById(R.id.secondPickerView)).setValue(seconds);
        this.dialog(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The draft of the workout being logged, with its totals worked out as the logger does.
     */
    protected static UserWorkoutFormObject draft()
    {
        UserWorkoutFormObject form = InProgressWorkoutFormCache.getSharedInstance().getData();
        assertNotNull("a draft", form);
        form.calculateTotals();
        return form;
    }

    /**
     * The workout the server stored last, as GET workouts/{id} sends it.
     */
    protected JSONObject lastWorkout()
    {
        List<JSONObject> workouts = this.server.records("workouts");
        return this.server.workout(workouts.get(workouts.size() - 1).getLongValue("id"));
    }

    protected void back()
    {
        this.main.onBackPressed();
        this.settle();
    }

    /**
     * Presses the button of the shown dialog (DialogInterface.BUTTON_POSITIVE...).
     */
    protected void dialog(final int which)
    {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", dialog);
        assertTrue("dialog shown", dialog.isShowing());
        ((android.app.AlertDialog) dialog).getButton(which).performClick();
        this.settle();
    }

    /**
     * The first shown view of this class under the root (depth first), or null.
     */
    protected static <T extends View> T child(final View root, final Class<T> type)
    {
        if (root == null || root.getVisibility() != View.VISIBLE)
        {
            return null;
        }
        if (type.isInstance(root))
        {
            return type.cast(root);
        }
        if (root instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                T found = child(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    protected void closeDrawer()
    {
        this.main.getDrawerLayout().closeDrawer(GravityCompat.START, false);
        this.settle();
    }

    /**
     * Types into a number field as a user does: focus, text, the keyboard's Done.
     */
    protected void type(final DSEditText field, final String text)
    {
        EditText input = field.getInputEditText();
        input.requestFocus();
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        this.settle();
    }
}
