/*
 * Tests writing to a trainer from the Conversations screen. The ask action opens a form, the
 * recipient is picked in a SelectFragment, subject and body are typed, and submit posts to the
 * test server. The premium flag set on the server before start decides what happens. With the
 * flag, the conversation is stored and heads the list. Without it, a premium-required dialog
 * appears, the form stays open and nothing is stored.
 */
package com.jallafen.android.common.fragments.conversations;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.SelectFragment;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Writing to one's trainer: the recipient, subject and body, sent for a premium member only.
 */
public class AskFragmentTest extends AppTestCase {
    /**
     * Walks the tree depth-first, so EditTexts are collected in layout order and index 0 is the
     * first field on screen.
     */
    private static void editTexts(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            editTexts(((ViewGroup) view).getChildAt(i), found);
        }
    }

    private void openAsk() {
        drawer("Conversations");
        menu(R.id.ask);
    }

    private void writeAndSubmit(String subject, String body) {
        List<EditText> fields = new ArrayList<>();
        editTexts(screen(), fields);
        // The form's first two edit fields are taken as subject and body. A form with fewer than
        // two would throw IndexOutOfBoundsException here.
        fields.get(0).setText(subject);
        fields.get(1).setText(body);
        settle();
        menu(R.id.submit);
    }

    @Test
    public void sendsAMessageToTheChosenTrainer() {
        server.setPremium("client@example.com", true);
        start("client@example.com", "client123");
        openAsk();
        // The recipient button opens the selection list, which holds a single trainer for this
        // client.
        screen().findViewById(R.id.itemButtonView).performClick();
        settle();
        content(SelectFragment.class);
        assertEquals(List.of("Tess Trainer"), texts(screen().findViewById(R.id.listView)));
        tap("Tess Trainer");
        assertTrue(texts(screen()).contains("Tess Trainer"));

        writeAndSubmit("Rest days", "How many rest days a week?");
        content(ConversationsFragment.class);
        // Index 2 is the new record because the server already holds two conversations, as the
        // second test's count shows.
        JSONObject sent = server.records("conversations").get(2);
        assertEquals("Rest days", sent.getString("subject"));
        // The participants are checked in order, 2 then 1.
        assertEquals(List.of(2L, 1L), sent.getJSONArray("participants").toJavaList(Long.class));
        assertEquals("How many rest days a week?", sent.getJSONArray("messages").getJSONObject(0).getString("body"));
        // The list shows dates as MM/dd/yy from the device clock, so the new conversation appears
        // first with today's date.
        String today = new SimpleDateFormat("MM/dd/yy").format(new Date());
        assertEquals(List.of("Tess Trainer", today, "Rest days", "Delete"), texts(screen()).subList(0, 4));
    }

    @Test
    public void keepsTheMessageOfAMemberWithoutPremium() {
        start("client@example.com", "client123");
        openAsk();
        writeAndSubmit("Rest days", "How many rest days a week?");
        assertTrue(texts(dialogView()).contains(this.main.getString(R.string.alert_premium_required)));
        content(AskFragment.class);
        // The count is still 2, so the refused message was never posted.
        assertEquals(2, server.records("conversations").size());
    }
}
