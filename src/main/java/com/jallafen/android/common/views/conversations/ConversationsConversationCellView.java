/*
 * Renders one conversation as a summary row, showing an avatar, the sender's display name, the
 * date of the latest activity and a plain-text preview of up to three lines. setupUI inflates the
 * layout and the @PIMethod methods wire the views. setData then reads "conversation" and "sender"
 * from the map before refreshing the image, date, subject and body. The item button and the delete
 * view both report to the selection delegate with action "view" or "delete", type "conversation"
 * and the conversation id as a string. The date, subject and body updates dereference conversation
 * and sender without checks, so both must be present.
 */
package com.jallafen.android.common.views.conversations;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.Conversation;
import com.jallafen.android.common.models.Message;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.views.AsyncImageView;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ConversationsConversationCellView extends ItemView {
    private static final String TAG = "QuestionsQuestionCellView";

    @PIView private ImageView caretImageView;
    @PIView private AsyncImageView mainImageView;
    @PIView private TextView subjectTextView;
    @PIView private TextView bodyTextView;
    @PIView private TextView dateTextView;
    private Conversation conversation;
    private User sender;

    public ConversationsConversationCellView(Context context,
                                             ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
                                             MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_conversations_conversation_cell);
    }

    @PIMethod
    private void setupBodyTextView(TextView bodyTextView) {
        // Long previews are cut at three lines with a trailing ellipsis instead of making the row
        // taller.
        bodyTextView.setMaxLines(3);
        bodyTextView.setEllipsize(TextUtils.TruncateAt.END);
    }

    @PIMethod
    private void setupCaretImageView(ImageView mainImageView) {
        mainImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupItemButtonView(Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener reads the conversation field at tap time, so it reports whichever
                // conversation setData assigned last. Appending "" turns the id into a String.
                notifySelectionDelegate("view", "conversation", conversation.getConversationId() + "");
            }
        });
    }

    @PIMethod
    private void onClickDeleteView() {
        // This sends the same notification shape as the item button, differing only in the
        // "delete" action.
        notifySelectionDelegate("delete", "conversation", conversation.getConversationId() + "");
    }

    public Conversation getConversation() {
        return conversation;
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        this.conversation = (Conversation) data.get("conversation");
        this.sender = (User) data.get("sender");
        updateImageUI();
        updateDateUI();
        updateSubjectUI();
        updateBodyUI();
    }

    private void updateImageUI() {
        // If either value is null, nothing is set and the image view keeps whatever it showed
        // before.
        if ((conversation != null) &&
                (this.sender != null)) {
            String senderImageUrl = this.sender.getImageUrl();

            // Pick an image we want to display:
            // if the last message was sent by the current user, show their avatar
            List<Message> messages = conversation.getMessages();
            // The last entry of the list decides the avatar: if the current user sent it, their
            // own image replaces the sender's. User.currentUser() is dereferenced here, so a
            // current user must exist whenever messages are present.
            if (messages != null && messages.size() > 0) {
                Long lastSenderId = messages.get(messages.size() - 1).getSenderId();
                User currentUser = User.currentUser();
                if (lastSenderId.equals(currentUser.getUserId())) {
                    // Show our user avatar
                    senderImageUrl = currentUser.getImageUrl();
                }
            }

            mainImageView.setImage(senderImageUrl);

            int imageWidth = (int) getResources().getDimension(R.dimen.ex_item_image_width);
            int imageHeight = (int) getResources().getDimension(R.dimen.ex_item_image_width);
            mainImageView.resize(imageWidth, imageHeight).setError(R.drawable.profile_image_placeholder).load();
        }
    }

    private void updateSubjectUI() {
        subjectTextView.setText(this.sender.getDisplayName());
    }

    private void updateDateUI() {
        // Parse out the date string to the format we want
        List<Message> messages = conversation.getMessages();
        // With no messages, the conversation's own updatedAt is shown. Otherwise the last
        // message's updatedAt is shown, in the same MM/dd/yy pattern.
        if (messages == null || messages.size() <= 0) {
            // Default to the conversation's updatedAt
            Long updatedAtMilliseconds = this.conversation.getUpdatedAt().getMillis();
            Date updatedAtDate = new Date(updatedAtMilliseconds);
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy");
            String dateString = df.format(updatedAtDate);

            dateTextView.setText(dateString);
        } else {
            // There are messages, get the latest message
            Message lastMessage = messages.get(messages.size() - 1);

            // Get the message's updatedAt
            Long updatedAtMilliseconds = lastMessage.getUpdatedAt().getMillis();
            Date updatedAtDate = new Date(updatedAtMilliseconds);

            // Format it
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy");
            String dateString = df.format(updatedAtDate);

            // Set the text
            dateTextView.setText(dateString);
        }
    }

    private void updateBodyUI() {
        // Get the body of the last message
        String body = "";
        List<Message> messages = conversation.getMessages();
        // The threshold here is <= 1, not <= 0 as in updateDateUI. With exactly one message, the
        // preview shows the subject while the date comes from that message. With two or more
        // messages, the last message's body is used.
        if (messages == null || messages.size() <= 1) {
            // Use the subject as the body value by default
            body = conversation.getSubject();
        } else {
            // Get the last message
            Message lastMessage = messages.get(messages.size() - 1);
            body = lastMessage.getBody();
        }

        // toString() drops the spans from the parsed HTML, so the preview is plain text with the
        // markup removed and no clickable links.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
            // for api 24 and more
            bodyTextView.setText(Html.fromHtml(body, Html.FROM_HTML_MODE_COMPACT).toString());
        } else{
            // or for older api
            bodyTextView.setText(Html.fromHtml(body).toString());
        }
    }
}
