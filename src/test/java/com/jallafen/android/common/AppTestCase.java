package com.jallafen.android.common;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.activities.SplashActivity;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;
import com.jallafen.android.common.caches.NotificationDataCache;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.services.Api;

import org.jdeferred.Promise;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import standin.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stand-in server back at its seed, nobody signed in, and settle()
 * to let the app's calls to the server and its delayed work run out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
    protected ApiServer server;
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @Before
    public void startServer()
    {
        this.server = ApiServer.start().reset();
    }

    /**
     * What signing out in Settings clears, so that no test sees the one before it.
     */
    @After
    public void signOut()
    {
        // the screens go first, as when the app closes, so that none reacts to the sign-out
        for (ActivityController<MainActivity> main : this.started)
        {
            if (!main.get().isDestroyed())
            {
                main.pause().stop().destroy();
            }
        }
        User.logout();
        InProgressWorkoutFormCache.getSharedInstance().erase();
        CalendarCache.clearMap();
        SingleDBManager.getSharedInstance().deleteAll(NotificationObject.class);
        NotificationDataCache.getSharedInstance().delete();
        this.settle();
    }

    /**
     * Runs the main looper, moving its clock on, until no call to the server is under way and
     * nothing more happens for a while.
     */
    protected void settle()
    {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 30000;
        int quietRounds = 0;
        while (quietRounds < 3 && System.currentTimeMillis() < deadline)
        {
            mainLooper.idleFor(Duration.ofMillis(200));
            if (callsUnderWay() > 0)
            {
                quietRounds = 0;
                try
                {
                    Thread.sleep(20);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            else
            {
                quietRounds++;
            }
        }
    }

    /**
     * Signs in through the app's own User.login, as the login screen does, and waits for it.
     */
    protected User signIn(final String email, final String password)
    {
        JSONObject credentials = new JSONObject();
        credentials.put("email", email);
        credentials.put("password", password);
        User.login(credentials);
        this.settle();
        return User.currentUser();
    }

    /**
     * Opens the app as its launcher does for a saved user: SplashActivity, then the MainActivity it starts.
     */
    protected MainActivity startMain()
    {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity());
        this.started.add(main);
        main.setup();
        this.settle();
        return main.get();
    }

    /**
     * What a model's server call (show, create...) resolved with: its response's result.
     */
    protected Object result(final Promise promise)
    {
        final Object[] response = new Object[1];
        promise.done(done -> response[0] = done);
        this.settle();
        assertTrue("server call resolved", promise.isResolved());
        return ((Api.ApiResponse) response[0]).getResult();
    }

    private static int callsUnderWay()
    {
        Api api = Api.getInstance();
        int calls = api.patientClient.dispatcher().runningCallsCount() + api.patientClient.dispatcher().queuedCallsCount();
        try
        {
            Field field = Api.class.getDeclaredField("client");
            field.setAccessible(true);
            OkHttpClient client = (OkHttpClient) field.get(api);
            calls += client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount();
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
        return calls;
    }

    /**
     * The texts of the shown TextViews (buttons included) under the view, in order.
     */
    protected static List<String> texts(final View view)
    {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(final View view, final List<String> texts)
    {
        if (view == null || view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
