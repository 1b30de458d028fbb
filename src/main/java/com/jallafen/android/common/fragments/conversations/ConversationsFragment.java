/*
 * Shows the current user's conversations as a single-section sticky-header list, and lets the user
 * open one, delete one or start a new one. The fragment sets the title and layout, shows an
 * empty-state prompt chosen by the user's trainer role, and either reattaches its existing data
 * source or builds a new ConversationsDataSource. The data source first fetches conversations,
 * gathers every participant id from them, then fetches those users and keys them by id. Both
 * results feed the rows built in generateViewModelDebounced, so the two collections are shared
 * state read together. Taps on rows come back through selected, which deletes or opens a
 * conversation.
 */
package com.jallafen.android.common.fragments.conversations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Conversation;
import com.jallafen.android.common.models.Message;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.conversations.ConversationsConversationCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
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

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ConversationsFragment extends ContentFragment {

    private static final String TAG = "ConversationsFragment";

    @PIView private StickyListHeadersListView listView;
    @PIView private ImageView emptyImageView;

    /**
     * Optional id from the fragment arguments; when set, that conversation is opened automatically
     * after creation.
     */
    @PIArg
    protected Long conversationId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which runs with it; conversationId is only read after that
        // call returns.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        // The default title is used only when the user is neither a trainer nor a client with an
        // assigned trainer; every other user gets the trainer title.
        if (!User.currentUser().hasAssignedTrainer() &&
                !User.currentUser().getIsTrainer()) {
            mTitle = getString(R.string.menu_conversations_default);
        } else {
            mTitle = getString(R.string.menu_conversations_trainer);
        }
        mLayout = R.layout.fragment_conversations;

        // The 500 ms delay posts the switch to the conversation screen after onCreate returns,
        // instead of replacing fragments during creation.
        if (conversationId != null) {
            showConversation(conversationId, 500);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The trainer check comes first, so a trainer who also has an assigned trainer gets the
        // trainer prompt, not the client one.
        if (User.currentUser().getIsTrainer()) {
            emptyTextView.setText(R.string.ask_a_trainer_empty_prompt_trainer);
        } else if (User.currentUser().hasAssignedTrainer()) {
            emptyTextView.setText(R.string.ask_a_trainer_empty_prompt_client);
        } else {
            emptyTextView.setText(R.string.ask_a_trainer_empty_prompt_default);
        }

        // An adapter that survives view recreation, such as on return from the back stack, is
        // reattached and shows what it has while it reloads (a message just sent from Ask). A
        // fresh data source, which starts a new network request, is built only when there is
        // nothing to show.
        if (adapter != null && adapter.canShowData()) {
            listView.setAdapter(adapter);
            updateMainUi();
            adapter.requestData();
        } else {
            initDataSource();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The back caret follows the showBack flag; screens opened from here pass "ShowBack" true
        // in their own arguments.
        if (showBack) {
            showBackCaret();
        } else {
            hideBackCaret();
        }
        getMainActivity().hideBottomBar();

        // A screen-view event goes to the Tag Manager data layer, and a Crashlytics breadcrumb is
        // logged, on every resume and not just the first.
        TagManager tm = TagManager.getInstance(getContext());
        tm.getDataLayer().pushEvent("screenView", DataLayer.mapOf("screenName", "ConversationsFragment"));

        FirebaseCrashlytics.getInstance().log("ConversationsFragment");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // While the drawer is open the screen adds no menu items of its own.
        if (getMainActivity().isDrawerOpen()) {
            return;
        }

        // Both branches add an item with the same id, R.id.ask, so both reach the same handler;
        // only the label differs, "Ask" for users with no trainer relationship and "New message"
        // otherwise.
        if (!User.currentUser().hasAssignedTrainer() && !User.currentUser().getIsTrainer()) {
            MenuItem askItem = menu.add(0, R.id.ask, 0, getString(R.string.ask));
            askItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            MenuItem newMessageItem = menu.add(0, R.id.ask, 0, getString(R.string.new_message));
            newMessageItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        // Hooks the menu's clicks to this fragment's @PIMenuMethod handlers, such as
        // onMenuItemClickAsk.
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    public void selected(String action, String type, String value) {
        super.selected(action, type, value);
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();
        if (adapter != null && !adapter.canShowData()) {
        }
    }

    /**
     * Loading, loaded and failed flags are kept per request key, so the conversations and users
     * requests each track their own state and guard against running twice.
     */
    private class ConversationsDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
        private static final int REQUEST_CONVERSATIONS = 1;
        private static final int REQUEST_USERS = 2;

        /**
         * Replaced wholesale by each conversations response, and trimmed in place by a successful
         * delete.
         */
        private List<Conversation> conversations;
        /**
         * Keyed by user id; rebuilt from scratch by each users response.
         */
        private Map<Long, User> users;

        public ConversationsDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate) {
            super(context, dataSourceDelegate, selectionDelegate);
            conversations = new ArrayList<>();
            users = new HashMap<>();

            // Handler() binds to the constructing thread's looper, so the first request runs on
            // that thread 10 ms later.
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };

            // Start the first request shortly after construction.
            new Handler().postDelayed(task, 10);
        }

        public List<Conversation> getConversations() {
            return conversations;
        }

        /**
         * Only the conversations request starts here; the users request always follows from its
         * response.
         */
        @Override
        public void requestData() {
            requestConversations();
        }

        private void requestConversations() {
            // Prevent duplicate calls
            if (this.isLoading(REQUEST_CONVERSATIONS)) {
                return;
            }

            // Set state information at the start of the call
            this.setLoading(REQUEST_CONVERSATIONS);
            // Clearing loaded and failed makes both flags reflect only this attempt.
            this.clearLoaded(REQUEST_CONVERSATIONS);
            this.clearFailed(REQUEST_CONVERSATIONS);
            this.notifyDelegateRequestStarted("conversations");

            // Request data from the back-end
            Conversation.index(
                    null,
                    Api.HTTPCachePolicy.PriorityFresh
            ).done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    // Loading is cleared and loaded set before processing, so the users request
                    // started inside processConversationsResponse sees a finished conversations
                    // request.
                    clearLoading(REQUEST_CONVERSATIONS);
                    setLoaded(REQUEST_CONVERSATIONS);
                    Api.ApiResponse castResult = (Api.ApiResponse) result;
                    processConversationsResponse(
                            (List<Conversation>) castResult.getResult()
                    );
                    // Tell any delegate that the data has updated.
                    notifyDelegateDataUpdated("conversations");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object result) {
                    // On failure the users request is never made, and conversations and users keep
                    // whatever they held before.
                    clearLoading(REQUEST_CONVERSATIONS);
                    setFailed(REQUEST_CONVERSATIONS);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object result, Object rejection) {
                    // Tell any delegate that the loading cycle has finished.
                    notifyDelegateRequestResolved("conversations");
                }
            });
        }

        private void requestUsers(Set<Long> userIds) {
            // Prevent duplicate calls
            if (this.isLoading(REQUEST_USERS)) {
                return;
            }

            // With no ids there is nothing to fetch: users becomes an empty map and the view model
            // is regenerated anyway. For example, an empty conversation list gives an empty id
            // set, leading here, and canShowData then returns false.
            if (userIds.size() < 1) {
                processUsersResponse(new ArrayList<User>());
                return;
            }

            // Set state information at the start of the call
            this.setLoading(REQUEST_USERS);
            this.clearLoaded(REQUEST_USERS);
            this.clearFailed(REQUEST_USERS);
            this.notifyDelegateRequestStarted("users");


            // Request data from the back-end
            User.show(userIds,
                    null,
                    Api.HTTPCachePolicy.XOR)
                    .done(new DoneCallback<MultipleResults>() {
                        @Override
                        public void onDone(MultipleResults results) {
                            clearLoading(REQUEST_USERS);
                            setLoaded(REQUEST_USERS);
                            List<User> users = new ArrayList<>();
                            // Each OneResult wraps an ApiResponse whose result is a single User.
                            for (OneResult result : results) {
                                Api.ApiResponse castResult =
                                        (Api.ApiResponse) result.getResult();
                                users.add((User) castResult.getResult());
                            }
                            processUsersResponse(users);
                            // Tell any delegate that the data has updated.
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
                            // Tell any delegate that the loading cycle has finished.
                            notifyDelegateRequestResolved("users");
                        }
                    });
        }

        /**
         * The HashSet drops repeated ids, so two conversations that share participant 7 request
         * user 7 only once.
         */
        private void processConversationsResponse(List<Conversation> items) {
            conversations = items;
            Set<Long> userIds = new HashSet<>();
            for (Conversation conversation : conversations) {
                userIds.addAll(conversation.userIds());
            }

            requestUsers(userIds);
        }

        /**
         * If two users share an id, the later one in the list wins.
         */
        private void processUsersResponse(List<User> items) {
            users = new HashMap<>();
            for (User user : items) {
                users.put(user.getUserId(), user);
            }
            this.generateViewModel();
        }

        @Override
        protected void generateViewModelDebounced() {
            // Without data, sections are left as they were and the adapter is not notified.
            if (!canShowData()) {
                return;
            }

            // Rows follow the order of conversations, one row per conversation.
            final List<HashMap> rows = new ArrayList<>();
            for (Conversation c : conversations) {
                List<Message> messages = c.getMessages();
                // The secondary peer is the fallback sender when no message matches the rule
                // below.
                User sender = users.get(c.secondaryPeerId());
                for (Message m : messages) {
                    User myUser = users.get(m.getSenderId());
                    // Prefer the first sender on the other side of the trainer/client relationship.
                    if (User.currentUser().getIsTrainer() && !myUser.getIsTrainer()) {
                        sender = myUser;
                        break;
                    } else if (!User.currentUser().getIsTrainer() && myUser.getIsTrainer()) {
                        sender = myUser;
                        break;
                    }
                }
                // Final copies let the anonymous row map capture this iteration's values.
                final User finalSender = sender;
                final Conversation conversation = c;

                // Each row names its cell view class under "type" and passes the conversation and
                // chosen sender to that cell.
                rows.add(new HashMap() {{
                    put("type", ConversationsConversationCellView.class);
                    put("conversation", conversation);
                    put("sender", finalSender);
                }});
            }

            // Every row sits in one section, as a map holding the list under "rows".
            sections = new ArrayList() {{
                add(new HashMap() {{
                    put("rows", rows);
                }});
            }};
            this.notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            // Returns false for an empty conversation list, so deleting the last conversation
            // leaves its row in sections, shown no longer.
            return conversations != null && conversations.size() > 0 && users != null;
        }

        /**
         * For the conversation actions, value carries the conversation id as a decimal string.
         */
        @Override
        public void selected(String action, String type, final String value) {
            if (action.equals("delete") && type.equals("conversation")) {
                // Delete the conversation
                Conversation.delete(new Long(value))
                        .done(new DoneCallback() {
                            @Override
                            public void onDone(Object result) {
                                // Remove the conversation from the data set.
                                for (int i = 0; i < conversations.size(); i++) {
                                    Conversation conversation = conversations.get(i);
                                    // The match compares strings, so value "42" matches
                                    // conversation id 42.
                                    if (!value.equals("" + conversation.getConversationId())) {
                                        continue;
                                    }

                                    // Only the first match is removed; the break also stops the
                                    // loop before the shifted indexes are read.
                                    conversations.remove(i);
                                    notifyDelegateDataUpdated("conversations");

                                    // Regenerate the view model directly to show the change;
                                    // with none left there is no model, and the list shows none.
                                    generateViewModel();
                                    notifyDataSetChanged();
                                    break;
                                }
                            }
                        }).fail(new FailCallback() {
                            @Override
                            public void onFail(Object result) {
                                // On failure an alert is shown and the list keeps the
                                // conversation.
                                showErrorAlert("Failed to delete conversation.");
                            }
                        });
            } else if (action.equals("view") && type.equals("conversation")) {
                // Opens the conversation screen with the same arguments showConversation builds,
                // but with no delay.
                Long conversationId = new Long(value);

                Bundle args = new Bundle();
                args.putBoolean("ShowBack", true);
                args.putLong("conversationId", conversationId);
                getMainActivity().getDrawerLayoutModule()
                        .replaceFragment(ConversationFragment.class, args,
                                true, R.id.ContentView,
                                getString(R.string.tag_conversation));
            } else {
                // Any other action or type is passed on to the selection delegate unchanged.
                super.notifySelectionDelegate(action, type, value);
            }
        }

        /**
         * Builds a cancelable error dialog whose OK button just dismisses it.
         */
        private void showErrorAlert(String message) {
            String title = getString(R.string.alert_error);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(message)
                    .setCancelable(true)
                    .setTitle(title)
                    .setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Opens the Ask screen with a back caret and closes any open drawer.
     */
    @PIMenuMethod
    private void onMenuItemClickAsk(MenuItem item) {
        Bundle args = new Bundle();
        args.putBoolean("ShowBack", true);
        getMainActivity().getDrawerLayoutModule()
                .replaceFragment(AskFragment.class, args,
                        true, R.id.ContentView,
                        getString(R.string.tag_ask));
        getMainActivity().getDrawerLayout().closeDrawers();
    }

    /**
     * SRC_ATOP keeps the icon's own transparency and paints the chrome color over its visible
     * pixels.
     */
    @PIMethod
    private void setupEmptyImageView(ImageView imageView) {
        Drawable myIcon = imageView.getDrawable();
        myIcon.setColorFilter(getResources().getColor(R.color.main_chrome_color), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * The delay is in milliseconds; the task is posted to the current thread's looper and replaces
     * the content view with the conversation screen.
     */
    private void showConversation(final Long conversationId, Integer delay) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Bundle args = new Bundle();
                args.putBoolean("ShowBack", true);
                args.putLong("conversationId", conversationId);
                getMainActivity().getDrawerLayoutModule()
                        .replaceFragment(ConversationFragment.class, args,
                                true, R.id.ContentView,
                                getString(R.string.tag_conversation));
            }
        };

        new Handler().postDelayed(task, delay);
    }

    /**
     * The fragment is both data source delegate and selection delegate; building the data source
     * also schedules its first request.
     */
    protected void initDataSource() {
        adapter = new ConversationsDataSource(
                listView.getContext(),
                this,
                this
        );

        listView.setAdapter(adapter);

    }
}
