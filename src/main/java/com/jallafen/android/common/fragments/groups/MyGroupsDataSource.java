/*
 * Loads the current user's groups from the API, keeps them in memory and turns them into a list of
 * sections for a sticky-header list, optionally narrowed by a search query. A request started
 * shortly after construction fills allGroups when it succeeds, then resets the query to empty,
 * which rebuilds the view model from the full list. Later calls to setQuery fill filteredGroups
 * and rebuild it, and generateViewModelDebounced picks the full or filtered list depending on
 * whether query is empty. The fields query, allGroups, filteredGroups and the inherited sections
 * are the shared state between these steps.
 */
package com.jallafen.android.common.fragments.groups;

import android.content.Context;
import android.os.Handler;

import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Group;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.SectionHeaderView;
import com.jallafen.android.common.views.groups.GroupsGroupCellView;
import com.lorretor.android.util.StringUtils;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class MyGroupsDataSource extends ScreenDataSourceAdapter
    implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {

  private String query;
  private List<Group> allGroups;
  private List<Group> filteredGroups;

  private static final int REQUEST_GROUPS = 1;

  /**
   * The no-argument Handler binds to the constructing thread's Looper, so this constructor must
   * run on a thread that has one, normally the main thread.
   */
  public MyGroupsDataSource(
      Context context,
      ScreenDataSourceDelegate dataSourceDelegate,
      SelectionDelegate selectionDelegate) {
    super(context, dataSourceDelegate, selectionDelegate);

    Runnable r =
        new Runnable() {
          @Override
          public void run() {
            // Run this stuff after we return
            requestData();
          }
        };

    new Handler().postDelayed(r, 10);
  }

  /**
   * Expects allGroups to be already loaded, since both branches copy or filter it.
   */
  public void setQuery(final String query) {
    this.query = query;

    if (StringUtils.stringNullOrEmpty(query)) {
      filteredGroups = new ArrayList<Group>(allGroups);
    } else {
      // Matching is a case-insensitive substring test, and groups with a null name never match.
      filteredGroups =
          new ArrayList<>(
              Collections2.filter(
                  allGroups,
                  new Predicate<Group>() {
                    @Override
                    public boolean apply(Group input) {
                      return input.getName() != null
                          && input.getName().toLowerCase().contains(query.toLowerCase());
                    }
                  }));

      // Orders matches by trimmed name length, shortest first, so for query "run" the group "Run"
      // (3) comes before "Running Club" (12). Names here are non-null because the filter above
      // dropped null ones.
      Collections.sort(
          filteredGroups,
          new Comparator<Group>() {
            @Override
            public int compare(Group o1, Group o2) {
              String one = o1.getName().trim();
              String two = o2.getName().trim();
              return new Integer(one.length()).compareTo(new Integer(two.length()));
            }
          });
    }

    generateViewModel();
  }

  @Override
  public void requestData() {
    requestGroups();
  }

  private void requestGroups() {
    // Skips a second request while one is still in flight, so repeated calls to requestData send
    // at most one request at a time.
    if (isLoading(REQUEST_GROUPS)) return;
    setLoading(REQUEST_GROUPS);
    clearLoaded(REQUEST_GROUPS);
    clearFailed(REQUEST_GROUPS);

    notifyDelegateRequestStarted("groups");

    Group.index(apiParamsGroups(), Api.HTTPCachePolicy.XOR)
        .done(
            new DoneCallback() {
              @Override
              public void onDone(Object result) {
                clearLoading(REQUEST_GROUPS);
                setLoaded(REQUEST_GROUPS);
                // The promise result is expected to be an Api.ApiResponse whose payload is the
                // list of groups.
                processGroupsResponse((List<Group>) ((Api.ApiResponse) result).getResult());
                notifyDelegateDataUpdated("groups");
              }
            })
        .fail(
            new FailCallback() {
              @Override
              public void onFail(Object rejection) {
                clearLoading(REQUEST_GROUPS);
                setFailed(REQUEST_GROUPS);
              }
            })
        .always(
            new AlwaysCallback() {
              @Override
              public void onAlways(Promise.State state, Object resolved, Object rejected) {
                // Runs after either the success or the failure callback, so the delegate always
                // hears that the request finished.
                notifyDelegateRequestResolved("groups");
              }
            });
  }

  private void processGroupsResponse(List<Group> groups) {
    this.allGroups = groups;
    // Resetting to an empty query copies the whole list into filteredGroups and selects the home
    // layout on the next rebuild.
    setQuery("");

    generateViewModel();
  }

  @Override
  protected void generateViewModelDebounced() {
    // With no groups, or none loaded yet, the sections are left as they were and the adapter is
    // not notified.
    if (!canShowData()) {
      return;
    }

    if (StringUtils.stringNullOrEmpty(query)) {
      generateViewModelGroupsHome();
    } else {
      generateViewModelGroupsSearch();
    }

    notifyDataSetChanged();
  }

  /**
   * Builds a single section whose rows cover every loaded group. Each row map carries the cell
   * view class, the group itself and a tap descriptor whose value is the group id as a string.
   */
  private void generateViewModelGroupsHome() {
    sections = new ArrayList<>();
    final List<HashMap<String, Object>> rows = new ArrayList<>();

    for (final Group group : allGroups) {
      rows.add(
          new HashMap<String, Object>() {
            {
              put("type", GroupsGroupCellView.class);
              put("group", group);

              put(
                  "tap",
                  new HashMap<String, String>() {
                    {
                      put("action", "view");
                      put("type", "group");
                      put("value", "" + group.getGroupId());
                    }
                  });
            }
          });
    }

    sections.add(
        new HashMap<String, Object>() {
          {
            put(
                "header",
                new HashMap<String, Object>() {
                  {
                    put("type", SectionHeaderView.class);
                    put(
                        "text",
                        Settings.getInstance().getI18n().format("My %{group.other}"));
                  }
                });
            put("rows", rows);
          }
        });
  }

  /**
   * Builds the same section layout and header text as the home version, but only from the groups
   * kept by the latest query, in their length-sorted order.
   */
  private void generateViewModelGroupsSearch() {
    sections = new ArrayList<>();
    final List<HashMap<String, Object>> rows = new ArrayList<>();

    for (final Group group : filteredGroups) {
      rows.add(
          new HashMap<String, Object>() {
            {
              put("type", GroupsGroupCellView.class);
              put("group", group);

              put(
                  "tap",
                  new HashMap<String, String>() {
                    {
                      put("action", "view");
                      put("type", "group");
                      put("value", "" + group.getGroupId());
                    }
                  });
            }
          });
    }

    sections.add(
        new HashMap<String, Object>() {
          {
            put(
                "header",
                new HashMap<String, Object>() {
                  {
                    put("type", SectionHeaderView.class);
                    put(
                        "text",
                        Settings.getInstance().getI18n().format("My %{group.other}"));
                  }
                });
            put("rows", rows);
          }
        });
  }

  @Override
  public Boolean canShowData() {
    // A loaded but empty list counts the same as not loaded.
    return allGroups != null && allGroups.size() > 0;
  }

  /**
   * Builds a new map on each call, with both flags passed as the string "true".
   */
  public static Map<String, Object> apiParamsGroups() {
    return new HashMap<String, Object>() {
      {
        put("fetch_all", "true");
        put("for_user", "true");
      }
    };
  }
}
