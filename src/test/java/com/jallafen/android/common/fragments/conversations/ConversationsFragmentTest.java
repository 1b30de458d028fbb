/*
 * Covers the conversations list, one conversation and its links. It runs with native graphics so
 * that TextView layouts have real line and glyph positions, which tapLink turns into touch
 * coordinates. Expected texts come from the server's first conversation, whose second message is
 * the trainer's answer; its HTML is stripped with a tag regex and its updated_at seconds give the
 * shown date. Links in the answer lead to a WebFragment for the attachment or an ExerciseFragment
 * for an exercise. The last test leaves while the attachment download's answer is still queued.
 */
package com.jallafen.android.common.fragments.conversations;

import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import standin.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The conversations list from the drawer, one conversation read with its links, and a
 * conversation deleted.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationsFragmentTest extends AppTestCase {
    /**
     * Touches a text where the link with this label is.
     */
    private static void tapLink(TextView text, String label) {
        // Adding 1 aims one character into the label, inside its link rather than on its left
        // edge. A label that is not found gives indexOf -1, so the offset becomes 0, the start of
        // the text.
        int offset = text.getText().toString().indexOf(label) + 1;
        Layout layout = text.getLayout();
        // Layout positions are relative to the text area, so the total padding is added to reach
        // view coordinates. y sits one pixel below the top of the line.
        float x = layout.getPrimaryHorizontal(offset) + text.getTotalPaddingLeft();
        float y = layout.getLineTop(layout.getLineForOffset(offset)) + text.getTotalPaddingTop() + 1;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a short tap rather than a long press.
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The client opens the first conversation and touches the link with this label in the trainer's
     * answer.
     */
    private void tapLinkInTheTrainersAnswer(String label) {
        start("client@example.com", "client123");
        drawer("Conversations");
        // The item button of the first row opens the first conversation.
        screen().findViewById(R.id.itemButtonView).performClick();
        settle();
        ListView list = screen().findViewById(R.id.listView);
        // Child 1 of the list is the trainer's answer and child 0 is the client's opening message.
        tapLink((TextView) list.getChildAt(1).findViewById(R.id.bodyTextView), label);
        settle();
    }

    @Test
    public void listsReadsAndDeletesConversations() {
        start("client@example.com", "client123");
        drawer("Conversations");
        JSONObject squatDepth = server.records("conversations").get(0);
        JSONArray messages = squatDepth.getJSONArray("messages");
        JSONObject answer = messages.getJSONObject(1);
        // updated_at is in seconds and is multiplied by 1000 for Date. Tags are removed because
        // the list shows the body as plain text.
        String answerText = answer.getString("body").replaceAll("<[^>]+>", "");
        String answerDate = new SimpleDateFormat("MM/dd/yy").format(new Date(answer.getLongValue("updated_at") * 1000));
        assertEquals(List.of("Tess Trainer", answerDate, answerText, "Delete"), texts(screen()));

        screen().findViewById(R.id.itemButtonView).performClick();
        settle();
        content(ConversationFragment.class);
        assertEquals(squatDepth.getString("subject"), this.main.getActionBar().getTitle());
        List<String> shown = texts(screen());
        // Only indexes 0, 2 and 3 are compared: the sender's name, the opening body and the
        // answerer's name. The other entries are not checked.
        assertEquals(List.of("Cal Client", messages.getJSONObject(0).getString("body"), "Tess Trainer"),
                List.of(shown.get(0), shown.get(2), shown.get(3)));
        // The answer is shown with the attachment name after it, so entry 5 starts with the
        // stripped body and ends with the file name.
        assertTrue(shown.get(5).startsWith(answerText) && shown.get(5).endsWith("training-guide.txt"));

        ListView list = screen().findViewById(R.id.listView);
        tapLink((TextView) list.getChildAt(1).findViewById(R.id.bodyTextView), "training-guide.txt");
        settle();
        content(WebFragment.class);
        String attachment = answer.getJSONArray("attachments").getJSONObject(0).getString("url");
        // The web view loads the attachment's relative url under the server's web root.
        assertEquals(ApiServer.WEB + attachment, shadowOf((WebView) screen().findViewById(R.id.webView)).getLastLoadedUrl());
        // Two backs leave the web page and then the conversation, returning to the list where the
        // delete button sits.
        back();
        back();

        screen().findViewById(R.id.deleteView).performClick();
        settle();
        // After the delete the record is gone from the server, and the list falls back to the
        // client's empty prompt.
        assertFalse(server.records("conversations").contains(squatDepth));
        assertEquals(List.of(this.main.getString(R.string.ask_a_trainer_empty_prompt_client)), texts(screen()));
    }

    @Test
    public void aLinkToAnExerciseOpensItsScreen() {
        tapLinkInTheTrainersAnswer("Back Squat");
        // The exerciseIdOrSlug argument carries numeric id 5 for the linked exercise.
        assertEquals(5L, content(ExerciseFragment.class).getArguments().getLong("exerciseIdOrSlug"));
        assertEquals("Back Squat", this.main.getActionBar().getTitle());
    }

    /**
     * Opens the attachment and goes back before its download answers: the conversation stays, no chooser opens.
     */
    @Test
    public void leavingWhileTheAttachmentDownloadsStaysOnTheConversation() {
        tapLinkInTheTrainersAnswer("training-guide.txt");
        WebView web = content(WebFragment.class).getView().findViewById(R.id.webView);
        String attachment = shadowOf(web).getLastLoadedUrl();
        // the page's navigation to the resource, as the WebView asks its client: the download starts
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, attachment));
        // no main looper turn since, so its answer (posted to the main looper) is not handled yet
        back();
        // The cache file already has content even though the posted answer was never handled.
        assertTrue(new File(this.main.getCacheDir(), "training-guide.txt").length() > 0);
        content(ConversationFragment.class);
        assertNull(shadowOf(this.main).getNextStartedActivity());
    }
}
