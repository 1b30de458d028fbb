/*
 * Shows one exercise fetched by id or slug and lets the user favorite it or open its history. Once
 * the view exists, loadData fetches the exercise and switches between the loading, error and
 * content panels. showContent then rebuilds the list headers: a video, thumbnail or default image,
 * a detail cell, and a grid of muscle groups above the expandable details list. After the exercise
 * arrives, loadFavorite looks for a matching favorite, and the star item toggles it
 * optimistically. Because mExercise and favorite decide which menu items exist and how they look,
 * each change to them is followed by refreshOptionsMenu.
 */
package com.jallafen.android.common.fragments.exercises;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.adapters.exercise.ExerciseDetailsAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.misc.VideoEnabledWebChromeClient;
import com.jallafen.android.common.misc.VideoEnabledWebView;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Favorite;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.AsyncImageView;
import com.jallafen.android.common.views.GroupCell;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.menuitem.PowerMenu;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.NetworkUtils;
import com.lorretor.android.widgets.TypefacedTextView;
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

/**
 * The state lives in fields shared by the network callbacks, so each callback reads the latest
 * values when it fires rather than values captured when the request began.
 */
public class ExerciseFragment extends AppFragment {
  private static final String TAG = "ExerciseFragment";

  /**
   * May hold a numeric id or a slug; loadData sends it to the exercise request, the star toggle
   * sends it as favorite_id, and loadFavorite compares it with favorites in string form.
   */
  @PIArg private Object exerciseIdOrSlug;
  /**
   * Optional; when it is absent, the history action fills it from the current user.
   */
  @PIArg private Long userId;

  @PIView private ExpandableListView listView;
  @PIView private View loadingPanelView;
  @PIView private ViewGroup contentPanelView;
  @PIView private ViewGroup errorPanelView;
  @PIView private TextView errorTextView;

  /**
   * Blocks a second exercise request while one is in flight; the always callback in loadData
   * clears it on success and on failure.
   */
  private boolean isLoadingData;
  private Exercise mExercise;

  /**
   * Non-null means the star shows as favorited; during a create request it holds an empty
   * placeholder until the server result replaces it.
   */
  private Favorite favorite;

  /**
   * Records every header added to listView so the next showContent can remove them first; without
   * it, each reload would stack another copy of the headers.
   */
  private List<View> headerViews = new ArrayList<>();

  /**
   * Filled in getDetailGroup and then read by findLongestLength, together with screenWidth, for
   * measuring the muscle-group cells.
   */
  private DisplayMetrics metrics = new android.util.DisplayMetrics();
  private int screenWidth;

  private VideoEnabledWebView webView;
  /**
   * Set by the fullscreen-toggle callback of the video client and read by onBackPressed.
   */
  private boolean isFullScreen = false;
  private VideoEnabledWebChromeClient webChromeClient;

  @Override
  protected void onCreateFragment() {
    // Do nothing
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    setLoadArgs(true);
    super.onCreate(savedInstanceState);

    mTitle = "";
    // The title stays empty until showContent sets it to the exercise name.
    mLayout = R.layout.fragment_exercise;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onPause() {
    super.onPause();

    try {
      // Pauses the web view by reflection; when no video was embedded, webView is null, the invoke
      // throws, and the catch swallows it along with any other failure.
      Class.forName("android.webkit.WebView").getMethod("onPause").invoke(webView, (Object[]) null);
    } catch (Exception e) {
      // Do nothing
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Each time the fragment resumes it restores the back caret, hides the bottom bar, and logs a
    // screen-view event under TAG to Tag Manager and Crashlytics.
    showBackCaret();
    getMainActivity().hideBottomBar();

    // Push screen view
    TagManager.getInstance(getContext()).getDataLayer().pushEvent("screenView",
        DataLayer.mapOf("screenName", TAG));

    FirebaseCrashlytics.getInstance().log(TAG);
  }

  @Override
  public void actionBarForFragment(boolean drawerOpen) {
    super.actionBarForFragment(drawerOpen);

    if (!drawerOpen) {
      showBackCaret();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Loading starts only after the view exists, because the show* methods do nothing while
    // contentPanelView is still null.
    loadData();
  }

  @Override
  public boolean onBackPressed() {
    // While a video is fullscreen, back closes the video, which clears the flag and the fullscreen
    // window flags, and forces portrait orientation, consuming the event instead of leaving the
    // fragment.
    if (isFullScreen) {
      webChromeClient.onHideCustomView();
      getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      return true;
    }

    return super.onBackPressed();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    // No items are added until the exercise has loaded, or while the drawer is open.
    if (mExercise == null) return;
    if (getMainActivity().isDrawerOpen()) return;

    Drawable favoriteDrawable = getResources().getDrawable(R.drawable.favorite_mask);
    int id = R.id.star;
    String title;

    // The star icon and label reflect the favorite field: tinted with the on color and labelled
    // unfavorite when set, and with the foreground color otherwise.
    if (favorite != null) {
      title = getString(R.string.unfavorite);
      favoriteDrawable.setColorFilter(getResources().getColor(R.color.star_rating_on_color), PorterDuff.Mode.SRC_ATOP);
    } else {
      title = getString(R.string.favorite);
      favoriteDrawable.setColorFilter(getResources().getColor(R.color.main_foreground_color), PorterDuff.Mode.SRC_ATOP);
    }
    menu.add(Menu.NONE, id, Menu.NONE, title).setIcon(favoriteDrawable).setShowAsAction(
        MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

    id = R.id.history;
    title = getString(R.string.history);

    menu.add(Menu.NONE, id, Menu.NONE, title).setIcon(R.drawable.ic_history).setShowAsAction(
        MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

    // Gives the menu and this fragment to PowerMenu, so the star and history item ids reach the
    // onMenuItemClick handlers below.
    PowerMenu.setOnMenuItemClicks(this, getMainActivity(), menu);
  }

  /**
   * Chooses a user id: the argument first, then the logged-in user. If there is no user, it calls
   * canPerformActionWithLoggedIn and then returns without navigating. It passes the exercise's
   * numeric id, not the original slug, to the history screen. mExercise is non-null here because
   * the menu item only exists after loading.
   */
  @PIMenuMethod private void onMenuItemClickHistory() {
    User user = User.currentUser();
    if (user == null) {
      canPerformActionWithLoggedIn();
    }
    if (userId == null && user != null) {
      userId = user.getUserId();
    }
    if (userId == null) {
      return;
    }

    Bundle args = new Bundle();
    args.putLong("userId", userId);
    args.putLong("exerciseIdOrSlug", mExercise.getExerciseId());

    replaceFragment(ExerciseHistoryFragment.class, args, true, getString(R.string.tag_exercise_history));
  }

  /**
   * Toggles the favorite. When offline or logged out it shows a dialog and changes nothing.
   * Otherwise it updates the field before the server answers and restores it if the request fails.
   */
  @PIMethod private void onMenuItemClickStar() {
    if (!NetworkUtils.haveNetworkConnection(getMainActivity())) {
      if (getMainActivity() == null) return;
      getMainActivity().getDialogModule().makeDialog(
          "You must be online to favorite or unfavorite an exercise",
          getString(R.string.alert_ok),
          new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              // Intentionally Blank
            }
          });
      return;
    }

    if (User.currentUser() == null) {
      if (getMainActivity() == null) return;
      getMainActivity().getDialogModule().makeDialog(
          "Please Log in to favorite an exercise",
          getString(R.string.alert_ok),
          new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              // Intentionally Blank
            }
          });
      return;
    }

    // Keeps the old favorite so a failed delete can put it back and the star shows as favorited
    // again.
    final Favorite backupFavorite = favorite;
    if (backupFavorite != null) {
      favorite = null;

      Favorite.delete(backupFavorite.getFavoriteId())
          .fail(new FailCallback() {
            @Override public void onFail(Object o) {
              favorite = backupFavorite;
              refreshOptionsMenu();
            }
          });
    } else {
      // An empty placeholder makes the star show as favorited right away. The done callback
      // replaces it with the server's object, which supplies the id that a later delete needs.
      favorite = new Favorite();

      Map<String, Object> params = new HashMap<>();
      params.put("favorite_type", "exercise");
      params.put("favorite_id", exerciseIdOrSlug);

      Favorite.create(params)
          .done(new DoneCallback() {
            @Override public void onDone(Object o) {
              Api.ApiResponse response = (Api.ApiResponse) o;
              favorite = (Favorite) response.getResult();
            }
          })
          .fail(new FailCallback() {
            @Override public void onFail(Object o) {
              favorite = null;
              refreshOptionsMenu();
            }
          });
    }
    // Runs right after the request starts, so the menu shows the optimistic state rather than
    // waiting for the server.
    refreshOptionsMenu();
  }

  /**
   * Returns at once if a load is already running or there is no id. The loading panel appears only
   * when nothing is shown yet, so on a reload the existing content stays visible until the new
   * data replaces it.
   */
  private void loadData() {
    if (isLoadingData) return;
    if (exerciseIdOrSlug == null) return;

    isLoadingData = true;
    if (mExercise == null) showLoading();

    Exercise.show(exerciseIdOrSlug, null, Api.HTTPCachePolicy.XOR)
        .done(new DoneCallback() {
          @Override public void onDone(Object o) {
            Exercise exercise = (Exercise) ((Api.ApiResponse) o).getResult();
            mExercise = exercise;

            // The favorite lookup starts only after the content is built, so a match found there
            // always has a menu to refresh.
            showContent();
            loadFavorite();
          }
        })
        .always(new AlwaysCallback() {
          @Override public void onAlways(Promise.State state, Object o, Object o2) {
            isLoadingData = false;
          }
        })
        .fail(new FailCallback() {
          @Override public void onFail(Object o) {
            // Replaces whatever panel is showing with the error panel and its message.
            showError(getString(R.string.exercise_loading_failure));
          }
        });
  }

  /**
   * Each show* method returns early while the panel views are not bound, and otherwise makes
   * exactly one of the three panels visible.
   */
  private void showLoading() {
    if (contentPanelView == null) return;

    loadingPanelView.setVisibility(View.VISIBLE);
    errorPanelView.setVisibility(View.GONE);
    contentPanelView.setVisibility(View.GONE);
  }

  private void showError(String message) {
    if (contentPanelView == null) return;

    errorTextView.setText(message);

    loadingPanelView.setVisibility(View.GONE);
    errorPanelView.setVisibility(View.VISIBLE);
    contentPanelView.setVisibility(View.GONE);
  }

  private void showContent() {
    if (contentPanelView == null) return;

    // Removes the previous headers before building new ones, so a repeated load does not add them
    // twice.
    for (View view : headerViews) {
      listView.removeHeaderView(view);
    }
    headerViews = new ArrayList<>();

    listView.setBackgroundResource(android.R.color.white);

    // Headers go in this order: the media frame, then the detail cell, then the muscle-group grid.
    FrameLayout graphicGroup = getGraphicGroup();
    headerViews.add(graphicGroup);
    listView.addHeaderView(graphicGroup);

    GroupCell cell = new GroupCell(listView.getContext(), R.layout.view_detail_cell);
    cell.setDetailExerciseObject(mExercise);
    cell.setPressStateDisabled(true);
    cell.setClickable(true);

    listView.setGroupIndicator(null);

    headerViews.add(cell);
    listView.addHeaderView(cell);

    LinearLayout detailGroup = getDetailGroup();
    headerViews.add(detailGroup);
    listView.addHeaderView(detailGroup);

    ExerciseDetailsAdapter adapter = new ExerciseDetailsAdapter(mExercise);
    listView.setAdapter(adapter);

    // Opens the first details group. Any throwable is only printed, so the content panel is still
    // shown.
    try {
      listView.expandGroup(0);
    } catch (Throwable t) {
      t.printStackTrace();
    }

    loadingPanelView.setVisibility(View.GONE);
    errorPanelView.setVisibility(View.GONE);
    contentPanelView.setVisibility(View.VISIBLE);

    // The share text is the exercise name and its link, separated by a newline.
    mShareText = mExercise.getName() + "\n" + mExercise.getLink();
    setShowShare(true);

    refreshOptionsMenu();

    mTitle = mExercise.getName();
    // The options menu is rebuilt with the new title, except while the search view is open.
    if (!isSearchViewOpen) supportInvalidateOptionsMenu();
  }

  /**
   * Fetches all of the user's exercise favorites and looks for this exercise among them. The match
   * compares string forms, so a favoriteable id of 42 matches an argument of 42 as a Long or as
   * "42", but never a slug such as "push-up".
   */
  private void loadFavorite() {
    Map<String, Object> params = new HashMap<>();
    params.put("type", "exercise");
    params.put("fetch_all", true);

    Favorite.index(params, Api.HTTPCachePolicy.PriorityCache)
        .done(new DoneCallback() {
          @Override public void onDone(Object o) {
            Api.ApiResponse response = (Api.ApiResponse) o;
            List<Favorite> favorites = (List<Favorite>) response.getResult();

            // The loop variable hides the favorite field, hence the qualified assignment. When
            // nothing matches, the field is left as it was.
            for (Favorite favorite : favorites) {
              if (("" + favorite.getFavoriteableId()).equals("" + exerciseIdOrSlug)) {
                ExerciseFragment.this.favorite = favorite;
                refreshOptionsMenu();
                break;
              }
            }
          }
        })
        .fail(new FailCallback() {
          @Override public void onFail(Object o) {
            // A failed lookup clears the field, so the star shows as not favorited.
            favorite = null;
            refreshOptionsMenu();
          }
        })
        .always(new AlwaysCallback() {
          @Override public void onAlways(Promise.State state, Object o, Object o2) {
            // Intentionally blank
          }
        });
  }

  /**
   * Lays the muscle groups out as a grid with equal columns. If the main activity is gone, it
   * returns the empty padded layout.
   */
  private LinearLayout getDetailGroup() {
    LinearLayout layout = new LinearLayout(getActivity());
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setClickable(true);

    int padding = DeviceInfo.dip(5,getActivity());
    layout.setPadding(padding,padding, padding, padding);

    List<String> muscleGroups = mExercise.getMuscleGroups();

    MainActivity mainActivity = getMainActivity();
    if (mainActivity == null) return layout;

    mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    screenWidth = metrics.widthPixels;

    // The widest trimmed label with its checkmark, plus 10 pixels, sets the column width. The 10
    // pixels also keep the divisor below from being zero.
    int measuredWidth = findLongestLength(muscleGroups);

    // How many cells of the widest width fit in one row
    double columns = Math.floor(screenWidth/measuredWidth);

    int startButtonCount = 0;
    int buttonCount = startButtonCount; // Keeps track of how many cells are in a row.

    // Contains muscle group cells.
    LinearLayout rowLayout = new LinearLayout(getMainActivity());
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    // The first row is attached when n is 0. Later rows are created only when the current row
    // holds columns cells. With 6 groups and 4 columns, the first row gets 4 cells and the second
    // row gets 2 cells plus 2 spacers.
    for(int n=0;n<muscleGroups.size();n++) {
      /** This block of code just sets up the first rowLayout linear layout and places it in the
       * layout created before this block. Rows hold at most "columns" muscle group cells. */
      if ( n==startButtonCount ) {
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setLayoutParams(layoutParams);
        layout.addView(rowLayout);
      }
      /** muscle group cell **/
      TypefacedTextView muscleGroupCell = new TypefacedTextView(getMainActivity());

      // Null entries are skipped entirely and take no slot in the row.
      if ( null != muscleGroups.get(n) ) {
        muscleGroupCell.setText(((String) muscleGroups.get(n)).trim());
        Drawable checkMarkDrawable = getCheckmarkDrawable();
        muscleGroupCell.setCompoundDrawablesWithIntrinsicBounds(checkMarkDrawable, null, null, null);

        // Find out how wide this cell is.
        muscleGroupCell.setPadding(8,0,8,0);
        muscleGroupCell.setSingleLine(true);
        muscleGroupCell.measure(screenWidth, metrics.heightPixels);
        muscleGroupCell.setGravity(Gravity.LEFT);

        // (w, h, weight) Note the fill_parent, since the child cells must always fill their parent's dimensions.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.FILL_PARENT,1.0f);
        buttonParams.gravity = Gravity.LEFT;

        // Cells keep filling the current row until buttonCount reaches columns; after that each
        // new cell opens a new row and counts as its first cell.
        if ( buttonCount < columns ) {
          // Add as child of rowLayout
          rowLayout.addView(muscleGroupCell, buttonParams);
          ++buttonCount; // Add count of cells.
        } else { // Otherwise, start a new row
          rowLayout = new LinearLayout(getMainActivity());
          rowLayout.setOrientation(LinearLayout.HORIZONTAL);
          rowLayout.setLayoutParams(layoutParams);
          layout.addView(rowLayout);
          rowLayout.addView(muscleGroupCell, buttonParams);
          buttonCount = 1; // Reset the buttonCount.
        }
      }
    }

    // Fill the rest of the last row with empty spacer cells so its cells keep the same width
    if ( buttonCount < columns ) {
      // buttonCount now counts the spacers still needed to fill the last row.
      buttonCount = (int) (columns - buttonCount); // How many spacer cells to add

      if ( buttonCount > 0 ){
        View nullCell;
        LinearLayout.LayoutParams nullParams;

        // Post-decrement: the loop runs exactly buttonCount times, for example twice for a count
        // of 2.
        while( buttonCount --> 0){
          nullCell = new View(getMainActivity());
          nullCell.setPadding(8,0,8,0);
          nullParams = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
          nullParams.gravity = Gravity.LEFT;

          // Each spacer has weight 1, like the real cells, so every column of the last row keeps
          // the same width as the rows above it.
          rowLayout.addView(nullCell, nullParams);
        }
      }
    }

    return layout;
  }

  /**
   * Picks the media to show in this order: the embedded video, then the thumbnail, then the
   * default image. Each gets the full width and a height of width × 0.84375, for example 1080 →
   * 911.25 → 911 pixels after the int cast.
   */
  private FrameLayout getGraphicGroup() {
    FrameLayout layout = new FrameLayout(listView.getContext());

    if (mExercise.getVideoEmbedUrl() != null && mExercise.getVideoEmbedUrl().length() > 0) {
      float screenWidth = listView.getContext().getResources().getDisplayMetrics().widthPixels;
      float presentedWidth = (float) (screenWidth * 0.84375);

      webView = new VideoEnabledWebView(getContext());

      // Wraps the chrome client so web console messages are written to the debug log with their
      // line number and source.
      webChromeClient = new VideoEnabledWebChromeClient(contentPanelView, errorPanelView, null, webView) {
        @Override public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
          Log.d(TAG, consoleMessage.message() + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());

          return super.onConsoleMessage(consoleMessage);
        }
      };

      // Keeps isFullScreen in step with the video state. Entering fullscreen sets the window's
      // fullscreen and keep-screen-on flags and hides the system bars; leaving clears those flags
      // and makes the bars visible again.
      webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
        @Override public void toggledFullscreen(boolean fullscreen) {
          isFullScreen = fullscreen;
          Window window = getActivity().getWindow();
          WindowManager.LayoutParams attrs = window.getAttributes();

          if (fullscreen) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            window.setAttributes(attrs);

            // The system UI flags are applied only on API 14 and above.
            if (Build.VERSION.SDK_INT >= 14) {
              window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
          } else {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            window.setAttributes(attrs);

            if (Build.VERSION.SDK_INT >= 14) {
              window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
          }
        }
      });

      webView.setBackgroundColor(Color.BLACK);

      webView.setWebChromeClient(webChromeClient);
      // Returning false lets the WebView load each navigation itself instead of handing it to
      // another app.
      webView.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView wv, String url) {
          //load new url inside the same webview
          return false;
        }
      });
      // JavaScript is switched on before the embed URL is loaded.
      webView.getSettings().setJavaScriptEnabled(true);
      webView.loadUrl(mExercise.getVideoEmbedUrl());

      webView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) presentedWidth));
      layout.addView(webView);
    } else if (mExercise.getThumbnail() != null && mExercise.getThumbnail().length() > 0) {
      float screenWidth = listView.getContext().getResources().getDisplayMetrics().widthPixels;
      float presentedWidth = (float) (screenWidth * 0.84375);

      AsyncImageView asyncView = new AsyncImageView(getContext());
      // The thumbnail is loaded asynchronously, and the view keeps the same width-based height
      // while the image loads.
      asyncView.setImage(mExercise.getThumbnail()).load();
      asyncView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) presentedWidth));
      layout.addView(asyncView);
    } else {
      float screenWidth = listView.getContext().getResources().getDisplayMetrics().widthPixels;
      float presentedWidth = (float) (screenWidth * 0.84375);

      ImageView defaultImage = new ImageView(getContext());
      defaultImage.setImageResource(R.drawable.default_image_lg);
      defaultImage.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) presentedWidth));
      layout.addView(defaultImage);
    }

    return layout;
  }

  /**
   * Builds throwaway cells styled like the ones in getDetailGroup (trimmed text, tinted checkmark,
   * 8-pixel side padding, single line) and measures each one. It returns the widest measured width
   * plus 10. It reads screenWidth and metrics, so getDetailGroup sets them before calling it. Null
   * entries are skipped, and an empty list gives 10.
   */
  private int findLongestLength(List<String> measureDeviations){
    int maxWidth = 0;
    int currentWidth;
    for(int n=0;n<measureDeviations.size();n++){
      TypefacedTextView measuredCell = new TypefacedTextView(getMainActivity());

      if ( null != measureDeviations.get(n) ) {
        measuredCell.setText(((String) measureDeviations.get(n)).trim());
        Drawable checkMarkDrawable = getCheckmarkDrawable();
        measuredCell.setCompoundDrawablesWithIntrinsicBounds(checkMarkDrawable, null, null, null);
        measuredCell.setPadding(8,0,8,0);
        measuredCell.setSingleLine(true);
        measuredCell.measure(screenWidth, metrics.heightPixels);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,1);
        buttonParams.gravity = Gravity.LEFT;
        currentWidth = measuredCell.getMeasuredWidth();
        if (currentWidth > maxWidth) {
          maxWidth = currentWidth;
        }
      }
    }
    // Add a few pixels argument to measured width. Just a bit of padding
    return 10+maxWidth;
  }

  /**
   * Each call tints the checkmark with the checkmark color, so every cell gets the same look.
   */
  public Drawable getCheckmarkDrawable() {
    Drawable checkMarkDrawable = getResources().getDrawable(R.drawable.checkmark_mask);
    checkMarkDrawable.setColorFilter(getResources().getColor(R.color.checkmark_color), PorterDuff.Mode.SRC_ATOP);
    return checkMarkDrawable;
  }

  /**
   * Makes the activity rebuild the menu through onCreateOptionsMenu. Callbacks that arrive after
   * the fragment has detached find no activity and are ignored.
   */
  private void refreshOptionsMenu() {
    Activity activity;
    if ((activity = getActivity()) != null) activity.invalidateOptionsMenu();
  }
}
