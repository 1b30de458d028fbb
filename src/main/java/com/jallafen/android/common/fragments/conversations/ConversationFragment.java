/*
 * Shows one conversation as a list of message rows. A private data source fetches the
 * conversation, then fetches the users its messages refer to. Only when both are present does it
 * build a single section of rows and redraw the list. updateMainUi then takes the conversation
 * subject as the title, and link taps from the cells come back to handleMessage as "openUrl"
 * messages. The adapter is kept in a field across view rebuilds, so a recreated view reattaches
 * the loaded data instead of fetching again.
 */
package com.jallafen.android.common.fragments.conversations;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.Conversation;
import com.jallafen.android.common.models.Message;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.NavigationMediator;
import com.jallafen.android.common.views.conversations.ConversationMessageCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;

/**
 * One conversation: its messages in order, each with the sender's avatar, name and date. Links in
 * a message open through NavigationMediator: their app screen, else the web screen.
 */
public class ConversationFragment extends ContentFragment {

    /**
     * Used as the screen name in the analytics event and as the Crashlytics log line on each
     * resume.
     */
    private static final String TAG = "ConversationFragment";

    /**
     * Bound from the layout; initDataSource reads its context, so it must not run before
     * onViewCreated.
     */
    @PIView private ListView listView;

    /**
     * Read from the fragment arguments and passed as is to Conversation.show; a null id is not
     * checked here.
     */
    @PIArg
    protected Long conversationId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enables argument loading for conversationId, and is set before super.onCreate so the
        // flag is already on when the base class runs.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        // Stays empty until updateMainUi sees a loaded conversation and takes its subject.
        mTitle = "";
        mLayout = R.layout.fragment_conversation;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A rebuilt view takes the loaded messages back; a fresh load only when there are none.
        if (adapter != null && adapter.canShowData()) {
            listView.setAdapter(adapter);
            updateMainUi();
        } else {
            initDataSource();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (showBack) {
            showBackCaret(mTitle);
        } else {
            hideBackCaret();
        }
        getMainActivity().hideBottomBar();

        TagManager.getInstance(getContext()).getDataLayer()
                .pushEvent("screenView", DataLayer.mapOf("screenName", TAG));

        FirebaseCrashlytics.getInstance().log(TAG);
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        // initDataSource creates a ConversationDataSource, so the cast holds; a null adapter casts
        // to null and is caught by the check below.
        ConversationDataSource dataSource = (ConversationDataSource) adapter;
        // The action bar is redrawn only when the subject differs from the current title, e.g. the
        // first load turns "" into the subject.
        if (dataSource != null && dataSource.getConversation() != null
                && !dataSource.getConversation().getSubject().equals(mTitle)) {
            mTitle = dataSource.getConversation().getSubject();
            if (showBack) {
                showBackCaret(mTitle);
            } else {
                // Without a back caret the action bar is drawn for the drawer state, and a missing
                // activity counts as a closed drawer.
                actionBarForFragment(getMainActivity() != null && getMainActivity().isDrawerOpen());
            }
        }
    }

    /**
     * Links tapped in a message body.
     */
    @Override
    public void handleMessage(String name, Object data) {
        // "openUrl" messages carry the URL string as data; every other message name falls through
        // to the base class.
        if (name.equals("openUrl")) {
            NavigationMediator.navigate(getMainActivity(), (String) data, true);
        } else {
            super.handleMessage(name, data);
        }
    }

    protected void initDataSource() {
        // Built with the message delegate, so the cells' link taps reach handleMessage.
        adapter = new ConversationDataSource(listView.getContext(), this, this);
        listView.setAdapter(adapter);
    }

    /**
     * Loads the conversation, then every user who sent or received one of its messages, and
     * builds one row per message once both are in hand. Rows are built with the adapter as their
     * selection delegate, hence the interface.
     */
    private class ConversationDataSource extends ScreenDataSourceAdapter implements ScreenDataSourceAdapter.SelectionDelegate {
        /**
         * Keys for the base class's loading, loaded and failed flags, so the two requests are
         * tracked apart.
         */
        private static final int REQUEST_CONVERSATION = 1;
        private static final int REQUEST_USERS = 2;

        /**
         * Set by processConversationResponse; canShowData needs both this and users.
         */
        private Conversation conversation;
        /**
         * Replaced as a whole on each users response and keyed by user id.
         */
        private Map<Long, User> users;

        public ConversationDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, MessageDelegate messageDelegate) {
            super(context, dataSourceDelegate, messageDelegate);

            // Start the first request shortly after construction.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This is posted on the constructing thread and runs after initDataSource
                    // returns, so the list already has this adapter when the first delegate
                    // notifications go out.
                    requestData();
                }
            }, 10);
        }

        public Conversation getConversation() {
            return conversation;
        }

        @Override
        public void requestData() {
            // The users request is chained from the conversation response, so one call here
            // reloads both.
            requestConversation();
        }

        private void requestConversation() {
            // Prevent duplicate calls
            if (this.isLoading(REQUEST_CONVERSATION)) {
                return;
            }

            // Stale loaded and failed flags are cleared so that a retry after a failure starts
            // from a clean state.
            this.setLoading(REQUEST_CONVERSATION);
            this.clearLoaded(REQUEST_CONVERSATION);
            this.clearFailed(REQUEST_CONVERSATION);
            this.notifyDelegateRequestStarted("conversation");

            Conversation.show(conversationId, null, Api.HTTPCachePolicy.PriorityFresh)
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {
                            clearLoading(REQUEST_CONVERSATION);
                            setLoaded(REQUEST_CONVERSATION);
                            // The response wraps the Conversation. Processing it starts the users
                            // request before the delegate hears that the conversation updated.
                            processConversationResponse((Conversation) ((Api.ApiResponse) result).getResult());
                            notifyDelegateDataUpdated("conversation");
                        }
                    }).fail(new FailCallback() {
                        @Override
                        public void onFail(Object result) {
                            // On failure only the flags change and no users request follows; any
                            // conversation and users from an earlier load stay in place.
                            clearLoading(REQUEST_CONVERSATION);
                            setFailed(REQUEST_CONVERSATION);
                        }
                    }).always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object result, Object rejection) {
                            // Runs on success and on failure alike, so each "conversation" started
                            // notice is matched by a resolved one.
                            notifyDelegateRequestResolved("conversation");
                        }
                    });
        }

        private void requestUsers(Set<Long> userIds) {
            // Prevent duplicate calls
            if (this.isLoading(REQUEST_USERS)) {
                return;
            }

            // An empty set would give an empty when(), which jdeferred refuses.
            if (userIds.size() < 1) {
                // Short cut: users becomes an empty map, so canShowData turns true, every message
                // is skipped for lacking a sender, and no started or resolved notice is sent.
                processUsersResponse(new ArrayList<User>());
                return;
            }

            // The flags are set in the same order as for the conversation request, so both kinds
            // of request behave alike for the base class.
            this.setLoading(REQUEST_USERS);
            this.clearLoaded(REQUEST_USERS);
            this.clearFailed(REQUEST_USERS);
            this.notifyDelegateRequestStarted("users");

            User.show(userIds, null, Api.HTTPCachePolicy.XOR)
                    .done(new DoneCallback<MultipleResults>() {
                        @Override
                        public void onDone(MultipleResults results) {
                            clearLoading(REQUEST_USERS);
                            setLoaded(REQUEST_USERS);
                            List<User> users = new ArrayList<>();
                            // There is one result per requested id, and each one wraps its User in
                            // an ApiResponse.
                            for (OneResult result : results) {
                                users.add((User) ((Api.ApiResponse) result.getResult()).getResult());
                            }
                            // The rows are built from the users before the delegate is told they
                            // updated.
                            processUsersResponse(users);
                            notifyDelegateDataUpdated("users");
                        }
                    }).fail(new FailCallback() {
                        @Override
                        public void onFail(Object result) {
                            clearLoading(REQUEST_USERS);
                            setFailed(REQUEST_USERS);
                        }
                    }).always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object result, Object rejection) {
                            notifyDelegateRequestResolved("users");
                        }
                    });
        }

        private void processConversationResponse(Conversation conversation) {
            this.conversation = conversation;

            // A message may lack a sender or receiver id.
            Set<Long> userIds = new HashSet<>(conversation.userIds());
            // The set also drops duplicates, so each user is fetched once: the ids [5, 7, 5, null]
            // become {5, 7}.
            userIds.remove(null);
            // If a users request is already in flight, this returns without a new fetch, and that
            // earlier request's result builds the rows for the new conversation.
            requestUsers(userIds);
        }

        private void processUsersResponse(List<User> items) {
            // A fresh map drops users from an earlier load; a user id that occurs twice keeps the
            // last User put.
            users = new HashMap<>();
            for (User user : items) {
                users.put(user.getUserId(), user);
            }
            this.generateViewModel();
        }

        @Override
        protected void generateViewModelDebounced() {
            // Both the conversation and the users map must be loaded, otherwise no rows are built.
            if (!canShowData()) {
                return;
            }

            final List<Map<String, Object>> rows = new ArrayList<>();
            // Turns true as soon as any message has a sender other than the current user; a thread
            // sent only by the current user leaves it false.
            boolean answered = false;
            for (final Message message : conversation.getMessages()) {
                final User sender = users.get(message.getSenderId());
                if (!User.currentUser().getUserId().equals(message.getSenderId())) {
                    answered = true;
                }
                // The cell shows the sender's name and avatar, so a message without one is left
                // out.
                if (sender == null) {
                    continue;
                }
                // Each row map gives the cell class under "type", plus the message and its sender.
                rows.add(new HashMap<String, Object>() {{
                    put("type", ConversationMessageCellView.class);
                    put("message", message);
                    put("sender", sender);
                }});
            }

            // A client's question nobody has answered yet: the other side will respond.
            final User peer = users.get(conversation.secondaryPeerId());
            // Every condition must hold: nobody else has written, the current user is not a
            // trainer, the peer is loaded and at least one row exists. For example, a client's two
            // unanswered messages get a third row that holds only the peer as sender and no
            // message.
            if (!answered && !User.currentUser().getIsTrainer() && peer != null && rows.size() > 0) {
                rows.add(new HashMap<String, Object>() {{
                    put("type", ConversationMessageCellView.class);
                    put("sender", peer);
                }});
            }

            // All rows go into one headerless section, and the whole section list is replaced on
            // each build.
            sections = new ArrayList<Map<String, Object>>();
            sections.add(new HashMap<String, Object>() {{
                put("rows", rows);
            }});
            this.notifyDataSetChanged();
            notifyDelegateDataUpdated("rows");
        }

        @Override
        public Boolean canShowData() {
            // users is non-null after the first users response, even an empty one, so a
            // conversation whose users are all missing shows an empty list.
            return conversation != null && users != null;
        }
    }
}
