/*
 * Shows a user's profile (the user passed in the arguments, or else the signed-in user) as a
 * header view above a one-column grid of two-cell rows, and turns cell taps into navigation to
 * other screens. A private ProfileDataSource, built in onViewCreated, fetches the user and their
 * user-plans side by side, then fetches each referenced Plan once the user-plans arrive. Every
 * start, resolve and data-update notice from that source lands in updateMainUi, which refreshes
 * the header and ProfileAdapter once canShowData is true. The adapter's data-set observer then
 * rebuilds the grid in setupProfile. updateMainUi and onClick use profileAdapter, which only
 * setupGrid creates, so the grid must be set up before data arrives.
 */
package com.jallafen.android.common.fragments.userprof;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.adapters.profile.ProfileAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.fragments.plans.PlanDataSource;
import com.jallafen.android.common.fragments.plans.PlansHomeFragment;
import com.jallafen.android.common.fragments.plans.UserPlansDataSource;
import com.jallafen.android.common.fragments.plans.UserPlansFragment;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.requests.WebViewRequestHelper;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.ProfileItemCell;
import com.jallafen.android.common.views.user.UserProfileInformationHeaderView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;
import org.joda.time.DateTime;

/**
 * The ProfileFragment displays information about a user (the signed-in user by default)
 * shown as a grid of profile items.
 */
public class ProfileFragment extends AppFragment implements ProfileAdapter.OnClickListener, ScreenDataSourceAdapter.ScreenDataSourceDelegate, ScreenDataSourceAdapter.SelectionDelegate {
    /**
     * Tag written to the Crashlytics log each time the screen resumes.
     */
    private final static String TAG = "ProfileFragment";

    /**
     * Profile owner. onCreate substitutes User.currentUser() when the arguments supply none, and
     * onDestroy resets it to null.
     */
    @PIArg
    private User mUser;

    @PIView
    private UserProfileInformationHeaderView userProfileInformationHeaderView;

    /**
     * Created only in setupGrid. updateMainUi and onClick dereference it directly, so setupGrid
     * has to run before any data notice reaches the fragment.
     */
    private ProfileAdapter profileAdapter;

    /**
     * Null until onViewCreated. Its user and plans are the only data that the header, the adapter
     * and the click routing read.
     */
    private ProfileDataSource dataSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate, so that mUser is loaded from the arguments.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        mLayout = R.layout.fragment_user_profile;

        // No profile was passed in, so the signed-in user's own profile is shown.
        if(mUser == null)
            mUser = User.currentUser();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On a first view creation dataSource is still null, so this returns at the guard. On a
        // re-created view the earlier source is still held, and its data is redrawn here.
        updateMainUi();

        // The constructor defers its first fetch, so this field is assigned before any delegate
        // callback can call updateMainUi.
        dataSource = new ProfileDataSource(getContext(), mUser.getUserId(), this, this);
    }

    /**
     * ScreenDataSourceDelegate Method
     *
     * @param dataSourceAdapter
     * @param type
     */
    @Override
    public void didStartRequest(ScreenDataSourceAdapter dataSourceAdapter, String type) {
        // All three delegate callbacks funnel into the same full refresh. The type argument
        // ("user", "userPlans" or "plans") is ignored.
        updateMainUi();
    }

    @Override
    public void didResolveRequest(ScreenDataSourceAdapter dataSourceAdapter, String type) {
        updateMainUi();
    }

    @Override
    public void didUpdateData(ScreenDataSourceAdapter dataSourceAdapter, String type) {
        updateMainUi();
    }

    /**
     * Standard Updating
     */

    protected void updateMainUi() {
        //Sanity Check
        if(dataSource == null || !dataSource.canShowData() || userProfileInformationHeaderView == null) return;

        // The guard above skips silently until the source holds a user and both lists and the
        // header view is bound. The same user goes to the header and the adapter, and
        // notifyDataSetChanged fires the observer that rebuilds the grid rows.
        userProfileInformationHeaderView.refresh(dataSource.getUser());
        profileAdapter.refresh(dataSource.getUser(), dataSource.getPlans());
        profileAdapter.notifyDataSetChanged();
    }

    /**
     * Private Methods
     */
    @PIMethod(id = R.id.userProfileGrid)
    private void setupGrid(final GridLayout userProfileGrid) {
        // One column: each grid child is a horizontal LinearLayout row that holds two cells of its
        // own.
        userProfileGrid.setColumnCount(1);
        userProfileGrid.setBackgroundColor(getResources().getColor(R.color.settings_bg));
        userProfileGrid.setUseDefaultMargins(false);

        profileAdapter = new ProfileAdapter();
        // A change and an invalidation both rebuild the whole grid from scratch. This is how
        // updateMainUi's notifyDataSetChanged puts fresh cells on screen.
        profileAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                setupProfile(userProfileGrid);
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                setupProfile(userProfileGrid);
            }
        });
        profileAdapter.setOnClickListener(this);
        // Initial build. The adapter's current count decides whether any rows appear, and a count
        // of 0 leaves the grid empty.
        setupProfile(userProfileGrid);
    }

    @PIMethod
    private void setupProfile(GridLayout userProfileGrid) {
        // Skips the build while the fragment has no Activity, because every row uses the Activity
        // as its Context.
        if(getActivity() == null) return;
        // Old cells are discarded on every rebuild. getView is always called with a null
        // convertView, so no cell view is reused.
        userProfileGrid.removeAllViews();
        userProfileGrid.setUseDefaultMargins(false);

        //Image Sizes
        float imageWidth = (getResources().getDisplayMetrics().widthPixels / 2.0f) - DeviceInfo.dip(40, userProfileGrid.getContext());

        // Each image is half the screen width minus 40 dp, with a height of three quarters of
        // that. For example, a 1080 px screen where 40 dp is 100 px gives 440 by 330. The loop
        // steps two items at a time, one row per pair.
        for(int i = 0; i < profileAdapter.getCount(); i+=2) {
            LinearLayout row = new LinearLayout(getActivity());
            row.setLayoutParams(new GridLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)));
            row.setOrientation(LinearLayout.HORIZONTAL);

            // Equal weights of 1 split the row width evenly between its two slots.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1.0f;
            ProfileItemCell item = profileAdapter.getView(i, null, userProfileGrid);
            row.addView(item, params);
            item.setImageDimens((int)imageWidth, (int)(imageWidth * 0.75));

            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1.0f;
            // With 5 items the rows start at 0, 2 and 4. At i = 4 the test 4 < 4 fails, so an
            // empty View with the same weight fills the second slot and the last cell keeps half
            // the width.
            if(i < profileAdapter.getCount() - 1) {
                item = profileAdapter.getView(i+1, null, userProfileGrid);
                row.addView(item, params);
                item.setImageDimens((int)imageWidth, (int)(imageWidth * 0.75));
            }
            else {
                row.addView(new View(userProfileGrid.getContext()), params);
            }
            userProfileGrid.addView(row);
        }
    }

    /**
     * AppFragment Methods
     */
    @Override
    public void onResume() {
        super.onResume();

        showBackCaret(getString(R.string.profile_title));
        getMainActivity().hideBottomBar();

        // monitor screen views w/ google tag manager
        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        // Pushes a screenView event with a fixed screen name on every resume.
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "ProfileFragment"));

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(TAG);
    }

    /**
     * OnClickListener Methods
     */
    @Override
    public void onClick(int section, ProfileItemCell profileCell) {
        // Taps are routed by comparing the cell title with localized strings, so a title that
        // matches none of the branches does nothing.
        String title = profileCell.getProfileItem().getTitle();

        //Progress Photos
        if(title.equals(getString(R.string.progress_photos))) {

        }
        //Workout Plans
        else if(title.equals(getString(R.string.workout_plan))) {
            //Does This User Have Plans
            Boolean hasPlans = dataSource.getPlans().size() > 0;

            //If We Are The Current User Or This User Is Not Private - Then Show Them
            if(hasPlans) {
                // hasPlans is based on the loaded Plan list, not on the user-plan list. Another
                // user's plans open only if that user is not private, and the app user's own plans
                // always open.
                if(!profileAdapter.isShowingAppUser() && dataSource.user.isPrivate()) return;

                Bundle args = new Bundle();
                args.putBoolean("ShowBack", true);
                args.putSerializable("date", new DateTime());
                // UserPlansFragment receives the profile owner's id and the current moment as its
                // date.
                args.putLong("userId", dataSource.getUser().getUserId());
                replaceFragment(UserPlansFragment.class, args, true, getString(R.string.tag_plans));
            }
            //If We Are The Current User Send Them To Plans To Pick One To Do
            else {
                // With no plans, only the app user is sent on to choose a plan. On someone else's
                // profile the tap does nothing.
                if(!profileAdapter.isShowingAppUser()) return;

                Bundle plansArgs = new Bundle();
                plansArgs.putBoolean("ShowBack", true);
                replaceFragment(PlansHomeFragment.class, plansArgs, true, getString(R.string.tag_plans));
            }
        }
        //Badges
        else if (title.equals(getString(R.string.badges))) {
            replaceFragment(ProfileBadgesFragment.class, null, true, getString(R.string.tag_badges));
        }
        //Challenges
        else if (title.equals(getString(R.string.challenges))) {

        }
        //Goals
        else if (title.equals(getString(R.string.goals))) {

        }
        //Battles
        else if (title.equals(getString(R.string.battles))) {

        }
        //Activity
        else if (title.equals("Activity")) {
            // This branch matches a literal title, not a string resource. The day comes from
            // DateUtils.getLenientDay and is formatted year-month-day. Each part is zero-padded to
            // at least two digits, so the year keeps its full width.
            DateTime today = DateUtils.getLenientDay();
            String todayString = String.format("%02d-%02d-%02d", today.getYear(), today.getMonthOfYear(), today.getDayOfMonth());
            Bundle b = WebViewRequestHelper.ACTIVITY.getIntent(mUser.getUserId(), todayString);
            String tag = getString(R.string.tag_web);
            // The fragment tag joins the literal "Activity" with the web tag string.
            replaceFragment(WebFragment.class, b, true, "Activity" + tag);
        }
        //Groups
        else if(title.equals(getString(R.string.groups))) {

        }
    }

    /**
     * Action Bar Visibility
     */
    @Override
    public void actionBarForFragment(boolean show){
        super.actionBarForFragment(show);

        //Action Bar Closed - Reset The Caret
        if(!show)
            showBackCaret(mTitle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared only after the base teardown has run.
        mUser = null;
    }

    /**
     * Action Bar Items
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);

        // The edit action is added only while the navigation drawer is closed, so a menu built
        // with the drawer open has no edit item.
        boolean drawerOpen = getMainActivity().isDrawerOpen();

        if(!drawerOpen){
            //MenuItem for edit
            int order = Menu.NONE;
            menu.add(0, R.id.edit, order, getString(R.string.edit))
                    .setIcon(R.drawable.ic_wrench)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Consumes only the edit item. Every other item goes to the base class.
        if(item.getItemId() == R.id.edit){
            onMenuItemClickEdit();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    private void onMenuItemClickEdit(){
        // ProfileEditFragment is given no arguments, so it is not told which profile is on screen.
        replaceFragment(ProfileEditFragment.class, null, true, getString(R.string.tag_edit_profile));
    }

    /**
     * SelectionDelegate Method
     */
    @Override
    public void selected(String action, String type, String value) {}

    /**
     * ScreenDataSource
     */
    private class ProfileDataSource extends ScreenDataSourceAdapter implements ScreenDataSourceAdapter.SelectionDelegate {
        /**
         * The request keys are the powers of two 1, 2 and 4, so each one has its own bit.
         */
        private final static int DATA_SOURCE_REQUEST_USER = 1;
        private final static int DATA_SOURCE_REQUEST_USER_PLANS = 2;
        private final static int DATA_SOURCE_REQUEST_PLANS = 4;

        /**
         * userId is whose profile gets fetched. user stays null until the first successful user
         * response.
         */
        private Long userId;
        private User user;
        /**
         * Both lists start empty rather than null. canShowData can therefore turn true as soon as
         * the user arrives, before any plans load.
         */
        private List<UserPlan> userPlans = new ArrayList<>();
        private List<Plan> plans = new ArrayList<>();

        public ProfileDataSource(Context context, Long userId, ScreenDataSourceDelegate responseDelegate, SelectionDelegate selectionDelegate) {
            super(context, responseDelegate, selectionDelegate);
            this.userId = userId;

            // The first fetch is posted 10 ms later on a Handler bound to the constructing
            // thread's Looper. requestData therefore runs after the constructor returns and after
            // the caller has stored the reference.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            Handler handler = new Handler();
            handler.postDelayed(runnable, 10);
        }

        /**
         * Getters / Setters
         */
        public User getUser() {
            return user;
        }

        public List<Plan> getPlans() {
            return plans;
        }

        /**
         * Standard Methods
         */
        @Override
        public void requestData() {
            // The user and user-plans requests start side by side. Plans are fetched only after
            // user-plans succeed, from processUserPlansResponse.
            requestUser();
            requestUserPlans();
        }

        /**
         * Private Methods
         */
        private void requestUser() {
            // A repeat is skipped while a user request is in flight. Otherwise the loaded and
            // failed marks are reset, so an earlier outcome does not linger during a retry.
            if(isLoading(DATA_SOURCE_REQUEST_USER)) return;

            setLoading(DATA_SOURCE_REQUEST_USER);
            clearLoaded(DATA_SOURCE_REQUEST_USER);
            clearFailed(DATA_SOURCE_REQUEST_USER);

            notifyDelegateRequestStarted("user");

            // On success the request is marked loaded, the user is stored and a data-updated
            // notice goes out. On failure the user keeps its previous value. In both cases the
            // always callback then reports the request as resolved.
            User.show(userId, null, Api.HTTPCachePolicy.PriorityCache)
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {
                            clearLoading(DATA_SOURCE_REQUEST_USER);
                            setLoaded(DATA_SOURCE_REQUEST_USER);
                            // The promise result is an Api.ApiResponse whose getResult holds the
                            // User.
                            Api.ApiResponse res = (Api.ApiResponse)result;
                            processUserResponse((User)res.getResult());
                            notifyDelegateDataUpdated("user");
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object rejection) {
                            clearLoading(DATA_SOURCE_REQUEST_USER);
                            setFailed(DATA_SOURCE_REQUEST_USER);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object result, Object rejection) {
                            notifyDelegateRequestResolved("user");
                        }
                    });
        }

        private void requestUserPlans() {
            if(isLoading(DATA_SOURCE_REQUEST_USER_PLANS)) return;

            // Unlike requestUser, this never calls setLoading before the request, so the isLoading
            // guard above only blocks a repeat if something else has set the flag. The request
            // uses UserPlansDataSource parameters, with userId when it is another user's profile.
            Map<String, Object> apiParams = UserPlansDataSource.apiParamsUserPlans();
            // When User.currentUser() is null, user_id is also left out.
            User currentUser = User.currentUser();
            if (currentUser != null && !userId.equals(currentUser.getUserId())) {
                apiParams.put("user_id", userId);
            }
            UserPlan.index(apiParams, Api.HTTPCachePolicy.PriorityCache)
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {
                            // The list is stored, and the chain goes straight into requestPlans
                            // before the userPlans data-updated notice is sent.
                            setLoaded(DATA_SOURCE_REQUEST_USER_PLANS);
                            Api.ApiResponse res = (Api.ApiResponse)result;
                            processUserPlansResponse((List<UserPlan>)res.getResult());
                            notifyDelegateDataUpdated("userPlans");
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object rejection) {
                            setFailed(DATA_SOURCE_REQUEST_USER_PLANS);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object result, Object rejection) {
                            // Loading is cleared here rather than in done or fail, so it clears on
                            // both outcomes.
                            clearLoading(DATA_SOURCE_REQUEST_USER_PLANS);
                            notifyDelegateRequestResolved("userPlans");
                        }
                    });
        }

        private void requestPlans() {
            if(isLoading(DATA_SOURCE_REQUEST_PLANS)) return;

            // Collections2.transform gives a lazy view over the current userPlans, mapping each
            // one to its workout plan id. Duplicates are kept, so a plan referenced twice is
            // fetched twice.
            Collection<Long> planIds = Collections2.transform(userPlans, new Function<UserPlan, Long>() {
                @Override
                public Long apply(final UserPlan userPlan) {
                    return userPlan.getWorkoutPlanId();
                }
            });

            // With no user plans, plans is reset to an empty list without touching the loading
            // flags or sending notices. The userPlans data-updated notice that follows in
            // requestUserPlans carries the change to the fragment.
            if(planIds == null || planIds.size() < 1) {
                processPlansResponse(new ArrayList<Plan>());
                return;
            }

            Map<String, Object> apiParams = PlanDataSource.apiParamsPlanSummary();

            // One Plan.show promise is made per id, and all of them exist before the loading flags
            // are set.
            List<Promise> planShowPromises = new ArrayList<>();
            for(Long planId : planIds)
                planShowPromises.add(Plan.show(planId, apiParams, Api.HTTPCachePolicy.XOR));

            setLoading(DATA_SOURCE_REQUEST_PLANS);
            clearLoaded(DATA_SOURCE_REQUEST_PLANS);
            clearFailed(DATA_SOURCE_REQUEST_PLANS);

            notifyDelegateRequestStarted("plans");

            DefaultDeferredManager manager = new DefaultDeferredManager();
            // when() resolves once every promise succeeds, with one result per promise in array
            // order. A single rejection takes the fail path instead, and plans keep their previous
            // value.
            manager.when(planShowPromises.toArray(new Promise[planShowPromises.size()]))
                    .done(new DoneCallback<MultipleResults>() {
                        @Override
                        public void onDone(MultipleResults results) {
                            try {
                                // Loaded is set before the results are read. If a cast below
                                // throws, the request still reads as loaded, plans stay unchanged
                                // and no plans data-updated notice is sent.
                                setLoaded(DATA_SOURCE_REQUEST_PLANS);

                                List<Plan> plans = new ArrayList<Plan>();
                                for (OneResult result : results) {
                                    Api.ApiResponse res = (Api.ApiResponse) result.getResult();
                                    plans.add((Plan) res.getResult());
                                }
                                processPlansResponse(plans);

                                notifyDelegateDataUpdated("plans");
                            }
                            catch (Exception e) {
                                // The exception is logged and recorded to Crashlytics instead of
                                // propagating. The always callback still clears loading and
                                // reports the request resolved.
                                String stackString = Log.getStackTraceString(e);
                                String tag = "ScreenDataSourceAdapter";
                                Log.e(tag, e.getMessage());
                                Log.e(tag, stackString);

                                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                                crashlytics.log("" + e.getMessage());
                                crashlytics.log(stackString);
                                crashlytics.recordException(new Error("ScreenDataSourceAdapter"));
                            }
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object rejection) {
                            setFailed(DATA_SOURCE_REQUEST_PLANS);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object result, Object rejection) {
                            clearLoading(DATA_SOURCE_REQUEST_PLANS);
                            notifyDelegateRequestResolved("plans");
                        }
                    });
        }

        private void processUserResponse(User user) {
            this.user = user;
        }

        /**
         * Replacing userPlans while a plans batch is loading starts no second fetch, because
         * requestPlans returns early on its loading flag.
         */
        private void processUserPlansResponse (List<UserPlan> userPlans) {
            this.userPlans = userPlans;

            //Now Try To Get Workout Plans
            requestPlans();
        }

        private void processPlansResponse (List<Plan> plans)
        {
            this.plans = plans;
        }

        /**
         * ScreenDataSourceAdapter
         */
        @Override
        protected void generateViewModelDebounced() {

        }

        @Override
        public Boolean canShowData() {
            // Example: after the user loads but before user-plans answer, both lists are still the
            // initial empty ones, so this already returns true.
            boolean canShow = (user != null && userPlans != null && plans != null);
            return canShow;
        }

        @Override
        public int getCount() {
            // Returns 0 in every case. The grid takes its items from ProfileAdapter, not from this
            // source.
            if (!canShowData()) {

            }
            return 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            return null;
        }

        @Override
        public void selected(final String action, final String type, String value) {
            // Selections are passed on unchanged through the base class's notifySelectionDelegate.
            super.notifySelectionDelegate(action, type, value);
        }
    }

}
