/*
 * Lets a user compose and send a new message: a list shows an optional recipient picker plus
 * subject and body fields, and a Submit menu action validates them and posts a create-conversation
 * request. The inner adapter loads recipients after it is constructed and builds its row views
 * only once at least one recipient has arrived. On each text change or recipient pick, the
 * fragment copies the adapter's recipient, subject and body into its own fields. The adapter reads
 * those fields when it builds rows, so typed values carry over to a newly created adapter. Picking
 * a recipient goes through a separate selection screen whose result comes back through selected.
 */
package com.jallafen.android.common.fragments.conversations;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.fragments.SelectFragment;
import com.jallafen.android.common.models.Conversation;
import com.jallafen.android.common.models.Recipient;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.AskSelectView;
import com.jallafen.android.common.views.AskTextView;
import com.jallafen.android.common.views.LoadingDialog;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class AskFragment extends ContentFragment
{
    private static final String TAG = "AskFragment";

    /**
     * Copies of the adapter's recipient label, recipient id, subject and body; the inner adapter
     * reads these directly when building its rows, so they seed the fields of a freshly created
     * adapter.
     */
    private String recipientName;
    private String recipientValue;
    private String subject;
    private String body;

    @PIView private ListView listView;

    private LoadingDialog mDialog;

    /**
     * Chooses the title and sending-dialog texts by account kind: a user who neither has an
     * assigned trainer nor is a trainer gets the default strings, anyone else the trainer strings.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set title

        if (!User.currentUser().hasAssignedTrainer() && !User.currentUser().getIsTrainer())
        {
            mTitle = getString(R.string.menu_conversations_default);

            mDialog = new LoadingDialog(getMainActivity())
                .setMessage(getString(R.string.conversations_alert_sending_default))
                .setFinalMessage(getString(R.string.conversations_alert_sent_default))
                .setTimeOut(AppRequest.LONG_TIMEOUT);
        }
        else
        {
            mTitle = getString(R.string.menu_conversations_trainer);

            mDialog = new LoadingDialog(getMainActivity())
                .setMessage(getString(R.string.conversations_alert_sending_trainer))
                .setFinalMessage(getString(R.string.conversations_alert_sent_trainer))
                .setTimeOut(AppRequest.LONG_TIMEOUT);
        }

        // Set layout

        mLayout = R.layout.fragment_ask;
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Text for the inherited empty-state view; the adapter reports zero rows until at least
        // one recipient has loaded.
        emptyTextView.setText("Messaging has not been enabled for your account.");

        updateMainUi();

        // Set adapter
        adapter = new AskDataSource(listView.getContext(), recipientName, recipientValue, subject, body, this, this);
        // The adapter's constructor only schedules the recipient request, so no rows exist yet
        // when it is attached here.
        listView.setAdapter(adapter);
    }

    /**
     * Each time the screen resumes, pushes a screenView event named after TAG into the Tag Manager
     * data layer and adds a Crashlytics log line.
     */
    public void onResume() {
        super.onResume();

        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();

        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("AskFragment");
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // Submit is only added while the navigation drawer is closed.
        if (!getMainActivity().isDrawerOpen())
        {
            menu.add(0, R.id.submit, 0, getString(R.string.submit)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            // onMenuItemClickSubmit is private, marked @PIMenuMethod and called nowhere in this
            // class, so this PowerInflater registration is what links the submit item to it.
            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);

        }
    }

    /**
     * Checks recipient, subject and body in that order and stops at the first empty one, so at
     * most one toast appears per tap; for example, with a recipient set, an empty subject and a
     * filled body, only the no-subject toast shows.
     */
    @PIMenuMethod
    private void onMenuItemClickSubmit(@SuppressWarnings("unused") MenuItem item)
    {
        String recipient = ((AskDataSource) listView.getAdapter()).getRecipientValue();
        String subject = ((AskDataSource) listView.getAdapter()).getSubject();
        String body = ((AskDataSource) listView.getAdapter()).getBody();

        // Verify beforehand that the message has everything
        if (StringUtils.stringNullOrEmpty(recipient)) {
            Toast.makeText(getMainActivity(), getString(R.string.alert_no_recipient), Toast.LENGTH_LONG).show();
            return;
        } else if (StringUtils.stringNullOrEmpty(subject)) {
            Toast.makeText(getMainActivity(), getString(R.string.alert_no_subject), Toast.LENGTH_LONG).show();
            return;
        } else if (StringUtils.stringNullOrEmpty(body)) {
            Toast.makeText(getMainActivity(), getString(R.string.alert_no_body), Toast.LENGTH_LONG).show();
            return;
        }

        // Make the request
        if (!canPerformActionWithAuthenticationAndNetwork()) return;

        // The request body has the shape {"message": {"subject", "body", "receiver_id"}};
        // receiver_id is the string from getRecipientValue, which is the default trainer id when
        // the account has no non-default recipient.
        JSONObject messageRequest = new JSONObject();
        messageRequest.put("subject", subject);
        messageRequest.put("body", body);
        messageRequest.put("receiver_id", recipient);

        JSONObject request = new JSONObject();
        request.put("message", messageRequest);

        Conversation.create(request).done(new DoneCallback<Object>() {
            @Override
            public void onDone(Object o) {
                // Success leaves the compose screen the same way the back button would.
                getMainActivity().onBackPressed();
            }
        }).fail(new FailCallback<Object>() {
            @Override
            public void onFail(Object o) {
                // Failure keeps the screen and its typed text and only shows a generic error
                // dialog.
                getMainActivity().getDialogModule()
                        .makeDialog(
                                "Failed to create a conversation",
                                getString(R.string.alert_generic_error_title),
                                null
                        );
            }
        });
    }

    /**
     * SelectionDelegate and implements select view(s)
     *
     * @see ScreenDataSourceAdapter.SelectionDelegate
     *
     */

    public void selected(String eventName, String type, String value)
    {
        // Trigger the select fragment

        if (eventName.equals("pressed") && type.equals("button") && value.equals("recipient"))
        {
            // With no adapter attached there is nothing to choose from, so the press is ignored.
            AskDataSource edit = (AskDataSource) listView.getAdapter();
            if (edit == null) return;

            // Get values

            Bundle args = new Bundle();
            args.putBoolean("ShowBack", true);
            // The selection screen gets the full recipient list and the current id; this fragment
            // becomes its delegate, so the user's pick comes back here as a selected/option event.
            args.putSerializable("options", edit.getRecipients());
            args.putString("selection", edit.getRecipientValue());

            // Transition to options fragment

            SelectFragment selectFragment = new SelectFragment();
            selectFragment.setSelectionDelegate(this);
            selectFragment.setArguments(args);
            getMainActivity().getDrawerLayoutModule().replaceFragment(selectFragment, true, R.id.ContentView, getString(R.string.tag_select), false);
        }

        // Update instance state for later

        else if (eventName.equals("changed") && type.equals("text"))
        {
            // Update instance state

            extractInstanceState();
        }

        // Extract the option from an options select screen

        else if (eventName.equals("selected") && type.equals("option"))
        {
            // Returns from the selection screen, then applies the chosen id and copies the
            // resulting label and id into the fields; subject and body were already saved by
            // earlier text-change events.
            getFragmentManager().popBackStack();

            ((AskDataSource) adapter).setRecipientId(value);

            recipientName = ((AskDataSource)adapter).getRecipientName();
            recipientValue = ((AskDataSource)adapter).getRecipientValue();
        }

        // Otherwise, send up the chain

        else super.selected(eventName, type, value);
    }

    /**
     * Copies all four current values from the attached adapter into the fragment fields, or does
     * nothing without an adapter; subject and body come back null if rows have not been built yet.
     */
    private void extractInstanceState()
    {
        AskDataSource edit = (AskDataSource) listView.getAdapter();
        if (edit == null) return;

        recipientName = edit.getRecipientName();
        recipientValue = edit.getRecipientValue();
        subject = edit.getSubject();
        body = edit.getBody();
    }

    /**
     * List adapter whose rows are prebuilt views. In order: construction schedules
     * requestRecipients, the response fills recipients and rebuilds the rows, and the getters then
     * read straight from the row views.
     */
    private class AskDataSource extends ScreenDataSourceAdapter
    {
        private static final int REQUEST_TRAINERS = 1;
        /**
         * Key for the inherited loading, loaded and failed flags of the recipients request.
         */
        private static final int REQUEST_RECIPIENTS = 2;

        /**
         * Each entry maps label to the recipient name, value to its id and prompt to a fixed text;
         * the list is replaced, not appended to, on every response.
         */
        private ArrayList<HashMap> recipients = new ArrayList<HashMap>();

        protected AskTextView bodyView;
        protected AskSelectView recipientView;
        protected AskTextView subjectView;

        /**
         * Rows in display order: the recipient picker when present, then subject, then body.
         */
        protected List<View> views = new ArrayList<View>();

        /**
         * The recipient and text parameters are not stored; row values come from the enclosing
         * fragment's fields when the rows are built.
         */
        public AskDataSource(Context context, String recipientName, String recipientValue, String subject, String body, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate)
        {
            super(context, dataSourceDelegate, selectionDelegate);

            Runnable runnable = new Runnable()
            {
                @Override
                public void run() {
                    requestData();
                }
            };

            // Handler() binds to the current thread's looper, so requestData runs about 10 ms
            // later as a separate message, after the constructor and the caller's setAdapter have
            // finished.
            new Handler().postDelayed(runnable, 10);
        }

        public ArrayList<HashMap> getRecipients()
        {
            return recipients;
        }

        /**
         * Without a non-default recipient there is no picker row, so this returns the default
         * trainer id as a string, the same value as getRecipientValue.
         */
        public String getRecipientName()
        {
            // If there is no trainer on the account, just get the ID of the
            // default trainer.

            if (!hasNonDefaultRecipient()) {
                return "" + getInteger(R.integer.default_trainer_id);

            // Otherwise, just get the label of the selected trainer.

            } else {
                return recipientView.getLabel();
            }
        }

        /**
         * Example: a single recipient whose value equals the default trainer id gives no picker,
         * so this returns that id; with two recipients it returns the picker's current value.
         */
        public String getRecipientValue() {
            // If there is no trainer on the account, just get the ID of the
            // default trainer.

            if (!hasNonDefaultRecipient()) {
                return "" + getInteger(R.integer.default_trainer_id);

            // Otherwise, just get the ID of the selected trainer.
            } else {
                return recipientView.getValue();
            }
        }

        public String getSubject() {
            // Views don't exist until recipients have loaded
            if (subjectView == null) return null;

            return subjectView.getValue();
        }

        /**
         * Like getSubject, null until the rows have been built.
         */
        public String getBody() {
            if (bodyView == null) return null;

            return bodyView.getValue();
        }

        /**
         * Hands the whole matching map to the picker; an id with no match changes nothing, and if
         * several entries match, the last one wins.
         */
        public void setRecipientId(String id)
        {
            for (Map object : recipients)
            {
                if (object.get("value").equals(id)) {
                    recipientView.setData(object);
                }
            }
        }

        public void requestData()
        {
            requestRecipients();
        }

        /*
        ** Request recipients
         */

        private void requestRecipients() {
            // If already loading, ignore this request
            if (isLoading(REQUEST_RECIPIENTS)) return;

            // Update state
            setLoading(REQUEST_RECIPIENTS);
            // The isLoading check above makes any overlapping call a no-op until a response or a
            // failure clears the loading flag.
            clearLoaded(REQUEST_RECIPIENTS);
            clearFailed(REQUEST_RECIPIENTS);
            notifyDelegateRequestStarted("recipients");

            // Make authenticated request
            Recipient.index(null, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback<Object>() {
                @Override
                public void onDone(Object _response) {
                    clearLoading(REQUEST_RECIPIENTS);
                    setLoaded(REQUEST_RECIPIENTS);

                    // Relies on Recipient.index resolving with an ApiResponse that wraps the
                    // recipient list; the cast is unchecked.
                    Api.ApiResponse<List<Recipient>> response = (Api.ApiResponse<List<Recipient>>) _response;
                    processRecipientsResponse(response.getResult());
                    notifyDelegateDataUpdated("recipients");
                }
            }).fail(new FailCallback<Object>() {
                @Override
                public void onFail(Object o) {
                    clearLoading(REQUEST_RECIPIENTS);
                    // On failure recipients keeps its previous contents, so rows built from an
                    // earlier response stay.
                    setFailed(REQUEST_RECIPIENTS);
                }
            }).always(new AlwaysCallback<Object, Object>() {
                @Override
                public void onAlways(Promise.State state, Object o, Object o2) {
                    // Runs after either outcome, so every started notice is matched by a resolved
                    // one.
                    notifyDelegateRequestResolved("recipients");
                }
            });
        }

        /**
         * Converts each Recipient into the map form the picker and the selection screen use, then
         * rebuilds the rows from the new list.
         */
        private void processRecipientsResponse(List<Recipient> response) {
            recipients = new ArrayList<HashMap>();

            for (Recipient recipient : response) {
                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put("label", recipient.getName());
                item.put("value", recipient.getRecipientId());
                item.put("prompt", "Select recipient");
                recipients.add(item);
            }

            generateViewModel();
        }

        /**
         * Builds fresh row views from recipients and the fragment's saved values, then redraws the
         * list; it exits early while no recipient is loaded. Every build creates new view objects,
         * so text survives a rebuild only through the fragment fields.
         */
        protected void generateViewModelDebounced()
        {
            // Check to see if can show data

            if (!canShowData()) return;

            Map<String, Object> recipientData = new HashMap<String, Object>();
            recipientData.put("label", recipientName);
            recipientData.put("value", recipientValue);
            recipientData.put("hint", getString(R.string.conversation_select_recipient));

            // With exactly one recipient, the picker is preset to that entry instead of the saved
            // label, id and hint; for example, a single entry with value 7 gives a picker already
            // holding 7.
            if (recipients != null && recipients.size() == 1) {
                recipientData = recipients.get(0);
            }

            views = new ArrayList<View>();

            // The picker row exists only when hasNonDefaultRecipient holds; otherwise
            // recipientView keeps its earlier value, which is null on a first build.
            if (hasNonDefaultRecipient()) {
                recipientView = new AskSelectView(getContext(), getSelectionDelegate(), getMessageDelegate());
                recipientView.setData(recipientData);
                views.add(recipientView);
            }

            subjectView = new AskTextView(getContext(), getSelectionDelegate(), getMessageDelegate());

            bodyView = new AskTextView(getContext(), getSelectionDelegate(), getMessageDelegate());

            views.add(subjectView);
            views.add(bodyView);

            Map<String, Object> subjectData = new HashMap<String, Object>();
            subjectData.put("value", subject);
            subjectData.put("hint", getString(R.string.conversation_subject_hint));
            subjectData.put("lines", 2);
            subjectView.setData(subjectData);

            Map<String, Object> bodyData = new HashMap<String, Object>();
            bodyData.put("value", body);

            // The same account test as in onCreate, here choosing the body hint.
            if (!User.currentUser().hasAssignedTrainer() && !User.currentUser().getIsTrainer())
                bodyData.put("hint", getString(R.string.conversation_body_hint_default));
            else
                bodyData.put("hint", getString(R.string.conversation_body_hint_trainer));

            bodyData.put("lines", 4);
            bodyData.put("minLines", 4);
            bodyData.put("maxLines", 2);
            bodyView.setData(bodyData);

            notifyDataSetChanged();
        }

        public Boolean canShowData()
        {
            // Don't show until data has been loaded
            if (recipients == null || recipients.size() <= 0) return false;

            return true;
        }

        @Override
        public int getCount() {
            // Zero rows until canShowData holds, even if views already has entries.
            if (!canShowData()) return 0;

            return views.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Returns the stored view for the position and ignores convertView, since each row is a
         * fixed view; positions past the end give null.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= views.size()) return null;

            return views.get(position);
        }

        /**
         * The count decides: none gives false, two or more give true, and exactly one gives true
         * only if its value differs from the default trainer id as a string. Example: with a
         * default id of 5, a single entry whose value is "5" gives false.
         */
        private Boolean hasNonDefaultRecipient() {
            if (recipients.size() < 1)
                return false;

            else if (recipients.size() > 1)
                return true;

            else if (recipients.size() > 0 && !recipients.get(0).get("value").equals("" + getInteger(R.integer.default_trainer_id)))
                return true;

            return false;
        }

        /**
         * Reads the integer resource through the application instance rather than the adapter's
         * context.
         */
        private int getInteger(int id) {
            return Application.getInstance().getResources().getInteger(id);
        }
    }
}
