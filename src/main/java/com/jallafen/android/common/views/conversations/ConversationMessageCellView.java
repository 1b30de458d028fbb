/*
 * Renders one message of a conversation as a list cell, showing the sender's avatar and name, the
 * message date, and an HTML body with links to any attachments. setupUI inflates the layout, and
 * the @PIMethod setup methods then configure individual views. setData stores the message and
 * sender from the data map and refreshes the image, date, subject and body in that order. Link
 * taps in the body are not opened here; they are forwarded through postMessage under the name
 * "openUrl". A null message gives an empty date and a placeholder body, but the sender must always
 * be present.
 */
package com.jallafen.android.common.views.conversations;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.Message;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.views.AsyncImageView;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

import org.apache.commons.lang3.StringUtils;

public class ConversationMessageCellView extends ItemView {
    private static final String TAG = ConversationMessageCellView.class.getSimpleName();

    @PIView private ImageView caretImageView;
    @PIView private AsyncImageView mainImageView;
    @PIView private TextView subjectTextView;
    @PIView private TextView bodyTextView;
    @PIView private TextView dateTextView;
    private Message message;
    private User sender;

    public ConversationMessageCellView(Context context,
                                       ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
                                       MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_conversation_message_cell);
    }

    @PIMethod
    private void setupCaretImageView(ImageView mainImageView) {
        // GONE removes the view from layout entirely instead of only making it invisible, so it
        // takes no space in the row.
        mainImageView.setVisibility(View.GONE);
    }

    @PIMethod
    private void setupBodyTextView(TextView bodyTextView) {
        // Use the BetterLinkMovementMethod to provide better support for
        // clicking on links
        BetterLinkMovementMethod method = BetterLinkMovementMethod.newInstance();

        // Returning true marks the tap as handled, so the movement method does not open the URL
        // itself; the URL goes out through postMessage instead.
        method.setOnLinkClickListener(new BetterLinkMovementMethod.OnLinkClickListener() {
            @Override public boolean onClick(TextView textView, String url) {
                postMessage("openUrl", url);
                return true;
            }
        });

        // Without a movement method on the view, the anchor spans in the body would render but
        // would not respond to taps.
        bodyTextView.setMovementMethod(method);
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        // Both values are cast straight from the map, so a value of the wrong type throws
        // ClassCastException. The update calls below read these fields, so the fields must be
        // assigned first.
        this.message = (Message) data.get("message");
        this.sender = (User) data.get("sender");
        updateImageUi();
        updateDateUi();
        updateSubjectUi();
        updateBodyUi();
    }

    private void updateImageUi() {
        // sender is dereferenced without a check, so the data map must carry a non-null "sender".
        String senderImageUrl = this.sender.getImageUrl();
        mainImageView.setImage(senderImageUrl);

        int imageWidth = (int) getResources().getDimension(R.dimen.ex_item_image_width);
        int imageHeight = (int) getResources().getDimension(R.dimen.ex_item_image_width);
        // The profile placeholder drawable is shown when loading the sender's image fails.
        mainImageView.resize(imageWidth, imageHeight).setError(R.drawable.profile_image_placeholder).load();
    }

    private void updateSubjectUi() {
        subjectTextView.setText(this.sender.getDisplayName());
    }

    private void updateDateUi() {
        String dateString = "";
        if (this.message == null) {
            dateString = "";
        } else {
            // Parse out the date string to the format we want
            Long updatedAtMilliseconds = this.message.getUpdatedAt().getMillis();
            Date updatedAtDate = new Date(updatedAtMilliseconds);
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy");
            dateString = df.format(updatedAtDate);
        }

        dateTextView.setText(dateString);
    }

    private void updateBodyUi() {
        // The resource string is the body only when no message is set; any message replaces it
        // just below.
        String body = getResources().getString(R.string.conversation_will_respond);
        if (this.message != null) {
            // The body is later parsed as HTML, so markup inside it is rendered rather than shown
            // literally.
            body = this.message.getBody();
        }

        // Append attachment URLs
        if (this.message != null && this.message.getAttachments().size() > 0){
            // Show a paperclip before each attachment link
            List<String> attachmentLinks = new ArrayList<String>();
            for (Message.MessageAttachment messageAttachment : this.message.getAttachments()) {
                // Build the attachment link
                String genericUrl = messageAttachment.getUrl();
                String genericFilename = messageAttachment.getFilename();

                // trim filename, needs to leave 15 characters on each side
                if (genericFilename.length() > 31) {
                    genericFilename = genericFilename.substring(0, 15) + "…" + genericFilename.substring(genericFilename.length() - 15);
                }

                // Each entry is an anchor tag, so the HTML conversion turns it into a span that
                // the movement method from setupBodyTextView makes clickable.
                String linkToAdd = "\uD83D\uDCCE" + " <a href=\"" + genericUrl + "\">" + genericFilename + "</a>";

                // save and join them together
                attachmentLinks.add(linkToAdd);
            }

            // Join for readability
            String allAttachments = StringUtils.join(attachmentLinks, "<br/>");

            // Append to our body with some newlines
            body += "<br/><br/>" + allAttachments;
        }

        // The two-argument fromHtml exists only from API 24. The Spanned result is set directly,
        // so the attachment links stay clickable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
            // for 24 api and more
            bodyTextView.setText(Html.fromHtml(body, Html.FROM_HTML_MODE_COMPACT));
        } else{
            // or for older api
            bodyTextView.setText(Html.fromHtml(body));
        }
    }
}
