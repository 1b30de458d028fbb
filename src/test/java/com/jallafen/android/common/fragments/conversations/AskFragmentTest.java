package com.jallafen.android.common.fragments.conversations;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.fragments.SelectFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.jallafen.android.common.fragments.conversations.ConversationsFragmentTest.openFromDrawer;
import static com.jallafen.android.common.fragments.conversations.ConversationsFragmentTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Writing to one's trainer: the recipient, subject and body, sent for a premium member only.
 */
public class AskFragmentTest extends AppTestCase
{
    private MainActivity main;

    private static void editTexts(View view, List<EditText> found)
    {
        if (view instanceof EditText)
        {
            found.add((EditText) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            editTexts(((ViewGroup) view).getChildAt(i), found);
        }
    }

    private void openAsk()
    {
        openFromDrawer(this.main, "Conversations");
        settle();
        shadowOf(this.main).getOptionsMenu().performIdentifierAction(R.id.ask, 0);
        settle();
    }

    private void writeAndSubmit(String subject, String body)
    {
        List<EditText> fields = new ArrayList<>();
        editTexts(screen(this.main).getView(), fields);
        fields.get(0).setText(subject);
        fields.get(1).setText(body);
        settle();
        shadowOf(this.main).getOptionsMenu().performIdentifierAction(R.id.submit, 0);
        settle();
    }

    @Test
    public void sendsAMessageToTheChosenTrainer()
    {
        server.setPremium("client@example.com", true);
        signIn("client@example.com", "client123");
        this.main = startMain();
        openAsk();
        screen(this.main).getView().findViewById(R.id.itemButtonView).performClick();
        settle();
        assertTrue(screen(this.main) instanceof SelectFragment);
        ListView options = screen(this.main).getView().findViewById(R.id.listView);
        assertEquals(List.of("Tess Trainer"), texts(options));
        options.performItemClick(options.getChildAt(0), 0, 0);
        settle();
        assertTrue(texts(screen(this.main).getView()).contains("Tess Trainer"));

        writeAndSubmit("Rest days", "How many rest days a week?");
        assertTrue(screen(this.main) instanceof ConversationsFragment);
        JSONObject sent = server.records("conversations").get(2);
        assertEquals("Rest days", sent.getString("subject"));
        assertEquals(List.of(2L, 1L), sent.getJSONArray("participants").toJavaList(Long.class));
        assertEquals("How many rest days a week?", sent.getJSONArray("messages").getJSONObject(0).getString("body"));
        String today = new SimpleDateFormat("MM/dd/yy").format(new Date());
        assertEquals(List.of("Tess Trainer", today, "Rest days", "Delete"), texts(screen(this.main).getView()).subList(0, 4));
    }

    @Test
    public void keepsTheMessageOfAMemberWithoutPremium()
    {
        signIn("client@example.com", "client123");
        this.main = startMain();
        openAsk();
        writeAndSubmit("Rest days", "How many rest days a week?");
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(this.main.getString(R.string.alert_premium_required)));
        assertTrue(screen(this.main) instanceof AskFragment);
        assertEquals(2, server.records("conversations").size());
    }
}
