package com.jallafen.android.common;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.manager.SingleDBManager;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;
import com.jallafen.android.common.caches.NotificationDataCache;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.services.Api;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import standin.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stand-in server back at its seed, nobody signed in, and settle()
 * to let the app's calls to the server and its delayed work run out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
    protected ApiServer server;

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
