package com.jallafen.android.common;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.activeandroid.manager.SingleDBManager;
import com.android.volley.RequestQueue;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.activities.SplashActivity;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;
import com.jallafen.android.common.caches.NotificationDataCache;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.BackgroundExecutor;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.volley.VolleyExecutor;

import org.jdeferred.Promise;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import standin.ApiServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stand-in server back at its seed, nobody signed in, settle() to let
 * the app's calls to the server and its delayed work run out, and a user's taps on the screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ApiServer server;
    protected MainActivity main;
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @Before
    public void startServer() {
        // Each test starts from the server's seed data, whatever the previous test changed.
        this.server = ApiServer.start().reset();
    }

    /**
     * What signing out in Settings clears, so that no test sees the one before it.
     */
    @After
    public void signOut() {
        // the screens go first, as when the app closes, so that none reacts to the sign-out
        for (ActivityController<MainActivity> main : this.started) {
            if (!main.get().isDestroyed()) {
                main.pause().stop().destroy();
            }
        }
        User.logout();
        InProgressWorkoutFormCache.getSharedInstance().erase();
        CalendarCache.clearMap();
        SingleDBManager.getSharedInstance().deleteAll(NotificationObject.class);
        NotificationDataCache.getSharedInstance().delete();
        // Calls started by the sign-out run out here, so none reaches into the next test.
        this.settle();
    }

    /**
     * Runs the main looper, moving its clock on, until no call to the server (the Api's or
     * Volley's) nor background work is under way and nothing more happens for a while.
     */
    protected void settle() {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // This is a wall-clock cap. A call that never ends stops settle after 30 s without failing
        // the test.
        long deadline = System.currentTimeMillis() + 30000;
        int quietRounds = 0;
        // Three quiet rounds in a row are needed, each moving the looper 200 ms. That is at least
        // 600 ms of looper time with nothing under way.
        while (quietRounds < 3 && System.currentTimeMillis() < deadline) {
            // Posts delayed up to 200 ms become due and run, including ones queued by earlier
            // rounds.
            mainLooper.idleFor(Duration.ofMillis(200));
            // the work handed to the background executor so far has run and posted its results
            CountDownLatch background = new CountDownLatch(1);
            BackgroundExecutor.processOnBackground(background::countDown);
            try {
                // The await's result is ignored, so background work still busy after 10 s doesn't
                // fail the test. It only delays the round.
                background.await(10, TimeUnit.SECONDS);
                if (callsUnderWay() > 0) {
                    quietRounds = 0;
                    // Any call still under way restarts the count. The short real sleep lets
                    // network threads move on before the looper runs again.
                    Thread.sleep(20);
                } else {
                    quietRounds++;
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the runner, and settling stops at once.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Signs in through the app's own User.login, as the login screen does, and waits for it.
     */
    protected User signIn(final String email, final String password) {
        JSONObject credentials = new JSONObject();
        credentials.put("email", email);
        credentials.put("password", password);
        User.login(credentials);
        this.settle();
        // This is whatever User.currentUser() holds after settling. start() asserts it is not
        // null.
        return User.currentUser();
    }

    /**
     * Opens the app as its launcher does for a saved user: SplashActivity, then the MainActivity it starts.
     */
    protected MainActivity startMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // MainActivity is built from the very Intent the splash started, so its extras and flags
        // carry over.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity());
        // The controller is listed before setup, so signOut tears it down even when setup throws.
        this.started.add(main);
        main.setup();
        this.settle();
        this.main = main.get();
        return this.main;
    }

    /**
     * Recreates the main screen as a rotation does: state saved, a new MainActivity restored from it.
     */
    protected MainActivity recreate() {
        // This is the latest started screen. It throws IndexOutOfBoundsException when startMain
        // was never called.
        ActivityController<MainActivity> main = this.started.get(this.started.size() - 1);
        main.recreate();
        // After recreate the controller holds the new instance, so the field must be read again.
        this.main = main.get();
        this.settle();
        return this.main;
    }

    /**
     * Signs in through the app's own call, then starts it as the launcher does.
     */
    protected MainActivity start(final String email, final String password) {
        assertNotNull("signed in", this.signIn(email, password));
        return this.startMain();
    }

    /**
     * What a model's server call (show, create...) resolved with: its response's result.
     */
    protected Object result(final Promise promise) {
        // A one-slot array lets the lambda store the answer.
        final Object[] response = new Object[1];
        promise.done(done -> response[0] = done);
        this.settle();
        // A promise still pending or rejected after settling fails here, before the cast.
        assertTrue("server call resolved", promise.isResolved());
        return ((Api.ApiResponse) response[0]).getResult();
    }

    /**
     * Every answer of an Api GET of the path, each as [error, json].
     */
    protected List<Object[]> get(final String path, final Api.HTTPCachePolicy policy) {
        final List<Object[]> answers = new ArrayList<>();
        Api.getInstance().get(Api.getInstance().urlWithPath(path, null), null, policy,
                (error, response) -> answers.add(new Object[]{error, response == null ? null : response.getJson()}));
        this.settle();
        return answers;
    }

    private static int callsUnderWay() {
        Api api = Api.getInstance();
        // client is private, so it is read by reflection. Running and queued calls of both clients
        // count.
        OkHttpClient client = (OkHttpClient) field(Api.class, api, "client");
        int calls = api.patientClient.dispatcher().runningCallsCount() + api.patientClient.dispatcher().queuedCallsCount()
                + client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount();
        // Volley's requests stay in the queue's current requests until their answer is delivered
        VolleyExecutor volley = (VolleyExecutor) field(AppRequest.class, null, "mExecutor");
        // Before AppRequest has an executor, no Volley request can be under way, so it counts 0.
        RequestQueue queue = volley == null ? null : (RequestQueue) field(VolleyExecutor.class, volley, "mQueue");
        return calls + (queue == null ? 0 : ((Collection<?>) field(RequestQueue.class, queue, "mCurrentRequests")).size());
    }

    private static Object field(final Class<?> type, final Object owner, final String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // A field that no longer exists fails the test instead of letting settle return early.
            throw new AssertionError(e);
        }
    }

    protected Fragment content() {
        return this.main.getSupportFragmentManager().findFragmentById(R.id.ContentView);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T content(final Class<T> type) {
        Fragment fragment = this.content();
        assertTrue("showing " + type.getSimpleName() + " but is " + fragment, type.isInstance(fragment));
        return (T) fragment;
    }

    protected View screen() {
        return this.content().getView();
    }

    /**
     * Taps the row (or button) showing the text: its own click listener, the first one inside it,
     * or its list's item click.
     */
    protected void tap(final String text) {
        this.tap(this.screen(), text);
    }

    /**
     * Taps the view with this id in the row showing the text.
     */
    protected void tap(final String text, final int id) {
        View view = row(this.screen(), text).findViewById(id);
        assertNotNull("in the row of " + text, view);
        view.performClick();
        this.settle();
    }

    protected void tap(final View root, final String text) {
        View row = row(root, text);
        // The order is the row's own listener, then its itemButtonView, then the first visible
        // clickable view inside it. That last search is skipped for list items, so they get their
        // list's item click.
        View clickable = row.hasOnClickListeners() ? row : row.findViewById(R.id.itemButtonView);
        if (clickable == null && !(row.getParent() instanceof AdapterView)) {
            clickable = clickableIn(row);
        }
        if (clickable != null) {
            clickable.performClick();
        } else {
            View item = row;
            // The loop climbs to the list's direct child, which is what getPositionForView takes.
            while (!(item.getParent() instanceof AdapterView)) {
                item = (View) item.getParent();
            }
            AdapterView<?> list = (AdapterView<?>) item.getParent();
            int position = list.getPositionForView(item);
            list.performItemClick(item, position, list.getItemIdAtPosition(position));
        }
        this.settle();
    }

    /**
     * The row (ItemView, list item or clickable) holding the shown text.
     */
    protected static View row(final View root, final String text) {
        TextView label = find(root, text);
        assertNotNull("shown: " + text + " in " + texts(root), label);
        View row = label;
        // The climb stops at an ItemView, at a view with its own click listener, at a list item,
        // or at the top of the tree.
        while (!(row instanceof ItemView) && row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            if (row.hasOnClickListeners()) {
                break;
            }
            row = (View) row.getParent();
        }
        return row;
    }

    private static View clickableIn(final View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && child.hasOnClickListeners()) {
                    return child;
                }
                View inner = clickableIn(child);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /**
     * The shown TextView whose text is the given text, else the first that starts with it.
     */
    protected static TextView find(final View view, final String text) {
        // An exact match anywhere wins over a prefix match. For "Run", a "Run" label is found even
        // if "Running" comes earlier.
        TextView exact = find(view, text, true);
        return exact != null ? exact : find(view, text, false);
    }

    private static TextView find(final View view, final String text, final boolean exact) {
        // A view that is not VISIBLE is skipped with its whole subtree.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (shown != null && (exact ? shown.equals(text) : shown.startsWith(text))) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The first shown view of this class under the root (depth first), or null.
     */
    protected static <T extends View> T child(final View root, final Class<T> type) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = child(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the item of the action bar's menu as the user does.
     */
    protected void menu(final int id) {
        Menu menu = shadowOf(this.main).getOptionsMenu();
        MenuItem item = menu.findItem(id);
        assertNotNull("menu item " + this.main.getResources().getResourceEntryName(id), item);
        // A disabled item fails here rather than silently doing nothing.
        assertTrue("menu item enabled", item.isEnabled());
        menu.performIdentifierAction(id, 0);
        this.settle();
    }

    /**
     * Opens the action bar search and types the query; an empty one closes the search.
     */
    protected void search(final String query) {
        MenuItem item = shadowOf(this.main).getOptionsMenu().findItem(R.id.search);
        // An empty query collapses the search instead of typing "".
        if (query.isEmpty()) {
            item.collapseActionView();
        } else {
            item.expandActionView();
            ((SearchView) item.getActionView()).setQuery(query, false);
        }
        this.settle();
    }

    protected void back() {
        this.main.onBackPressed();
        this.settle();
    }

    /**
     * The shown dialog's window.
     */
    protected static View dialogView() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", dialog);
        return dialog.getWindow().getDecorView();
    }

    /**
     * Presses the button of the shown dialog (DialogInterface.BUTTON_POSITIVE...).
     */
    protected void dialog(final int which) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", dialog);
        assertTrue("dialog shown", dialog.isShowing());
        ((AlertDialog) dialog).getButton(which).performClick();
        this.settle();
    }

    /**
     * Opens the drawer, taps the row with this name and closes the drawer.
     */
    protected void drawer(final String name) {
        // false opens the drawer without animation, so its rows are laid out at once.
        this.main.getDrawerLayout().openDrawer(GravityCompat.START, false);
        this.settle();
        this.tap(this.main.findViewById(R.id.menuContainer), name);
        this.closeDrawer();
    }

    protected void closeDrawer() {
        this.main.getDrawerLayout().closeDrawer(GravityCompat.START, false);
        this.settle();
    }

    /**
     * The screen's shown texts that are among the names, in the screen's order.
     */
    protected List<String> shown(final List<String> names) {
        List<String> shown = texts(this.screen());
        // retainAll keeps the screen's order and its duplicates. Names not shown are simply
        // absent.
        shown.retainAll(names);
        return shown;
    }

    /**
     * The texts of the shown TextViews (buttons included) under the view, in order.
     */
    protected static List<String> texts(final View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(final View view, final List<String> texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
