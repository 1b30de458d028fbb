/*
 * Builds a sectioned list with sticky headers from `sections`, a list of maps that each hold an
 * optional "header" map and a "rows" list, where every header or row map names a "type" class used
 * to build its ItemView by reflection. A flat list position is turned into a section and a row by
 * walking the row counts in order (getSectionIndex, getRowIndex), and getCount sums those counts
 * only while canShowData is true. Subclasses fill `sections` in generateViewModelDebounced, which
 * generateViewModel schedules on a Handler. Bitmask fields record request status. Delegates are
 * held weakly, and calls from item views come back through selected and handleMessage to reach
 * them.
 */
package com.jallafen.android.common.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.views.ItemView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public abstract class ScreenDataSourceAdapter extends BaseAdapter implements StickyListHeadersAdapter, MessageDelegate {
    protected static final String TAG = "ScreenDataSourceAdapter";

    /**
     * Hint Request flags are used for selectively checking the status of various requests
     * Usage:
     * <p/>
     * -setLoading(), setLoaded(), setFailed()
     * Check group status with:
     * -isLoading(), hasFailedRequests()
     * Check singular status with:
     * -isLoading(REQUEST_ONE)
     */
    private static final int REQUEST_NONE  = 0x00;

    /**
     * Bitmasks where each request is a distinct bit, so several requests can be tracked at once;
     * with requests 0x01 and 0x04 both loading, `loading` is 0x05.
     */
    private int loading = 0;
    private int loaded = 0;
    private int failed = 0;

    public interface SelectionDelegate {
        void selected(String source, String action, String itemId);
    }

    public interface ScreenDataSourceDelegate {
        void didStartRequest(ScreenDataSourceAdapter source, String action);
        void didResolveRequest(ScreenDataSourceAdapter source, String action);
        void didUpdateData(ScreenDataSourceAdapter source, String action);
    }

    protected Handler debouncer = new Handler();

    /**
     * Weak references keep the adapter from holding its delegates reachable; once the caller drops
     * its own reference, the matching notifications are silently skipped.
     */
    private WeakReference<ScreenDataSourceDelegate> dataSourceDelegateRef;
    private WeakReference<SelectionDelegate> selectionDelegateRef;
    private WeakReference<MessageDelegate> messageDelegateRef;

    protected WeakReference<Context> contextRef;

    protected List<Map<String, Object>> sections = new ArrayList<Map<String, Object>>();

    /**
     * Wires only a selection delegate; the message reference wraps null, so postMessage never
     * delivers anything.
     */
    @Deprecated
    public ScreenDataSourceAdapter(Context context,
                                   ScreenDataSourceDelegate dataSourceDelegate,
                                   SelectionDelegate selectionDelegate) {
        this.contextRef = new WeakReference<Context>(context);
        this.dataSourceDelegateRef = new WeakReference<ScreenDataSourceDelegate>(dataSourceDelegate);
        this.messageDelegateRef = new WeakReference<MessageDelegate>(null);
        this.selectionDelegateRef = new WeakReference<SelectionDelegate>(selectionDelegate);
    }

    /**
     * Wires only a message delegate; notifySelectionDelegate finds null and does nothing.
     */
    public ScreenDataSourceAdapter(Context context,
                                   ScreenDataSourceDelegate dataSourceDelegate,
                                   MessageDelegate messageDelegate) {
        this.contextRef = new WeakReference<Context>(context);
        this.dataSourceDelegateRef = new WeakReference<ScreenDataSourceDelegate>(dataSourceDelegate);
        this.messageDelegateRef = new WeakReference<MessageDelegate>(messageDelegate);
        this.selectionDelegateRef = new WeakReference<SelectionDelegate>(null);
    }

    protected Context getContext() {
        return contextRef.get();
    }

    protected SelectionDelegate getSelectionDelegate() {
        return selectionDelegateRef.get();
    }

    protected MessageDelegate getMessageDelegate() {
        return messageDelegateRef.get();
    }

    /**
     * Set a request as loading, adds the request to the current loading hint requests
     * @param request
     */
    public void setLoading(int request) {
        // OR adds the bits without touching others already set.
        this.loading |= request;
    }
    /**
     * Set a request as loaded, adds the request to the loaded hint requests
     * @param request
     */
    public void setLoaded(int request) {
        this.loaded |= request;
    }
    /**
     * Set a request as a failure, adds the request to the failed hint requests
     * @param request
     */
    public void setFailed(int request){
        this.failed |= request;
    }
    /**
     * Clear a loading request, removes the request from the loading status of the hint
     * flags
     * @param request
     */
    public void clearLoading(int request) {
        // AND with the complement removes only the given bits; loading 0x05 after
        // clearLoading(0x01) becomes 0x04.
        this.loading &= ~request;
    }
    /**
     * Clear a loaded request, removes the request from the loaded status of the hint
     * flags
     * @param request
     */
    public void clearLoaded(int request) {
        this.loaded &= ~request;
    }
    /**
     * Clear a failed request, removes the request from the failed status of the hint
     * flags
     * @param request
     */
    public void clearFailed(int request) {
        this.failed &= ~request;
    }

    /**
     * Check loading status
     * @param request The request to check
     * @return True if the requests are currently loading
     */
    public Boolean isLoading(int request) {
        // True only when every bit of `request` is set: with loading 0x04, isLoading(0x05) is
        // false; isLoading(0) is always true.
        return (loading & request) == request;
    }
    /**
     * Check loading status
     * @return Returns True if there are any currently loading requests
     */
    public Boolean isLoading() {
        // True when any bit at all is set, whichever request it belongs to.
        return !(this.loading == REQUEST_NONE);
    }

    /**
     * Checks to see if any requests have failed
     * @return True if there are failed requests
     */
    public Boolean hasFailedRequests() {
        return !(this.failed == REQUEST_NONE);
    }

    public void requestData() {

    }

    protected void notifyDelegateRequestStarted(String event) {
        if (dataSourceDelegateRef == null) return;
        ScreenDataSourceDelegate dataSourceDelegate = dataSourceDelegateRef.get();

        // The referent may already have been garbage-collected, in which case the event is
        // dropped.
        if(dataSourceDelegate == null) return;
        dataSourceDelegate.didStartRequest(this, event);
    }

    protected void notifyDelegateRequestResolved(String event) {
        if (dataSourceDelegateRef == null) return;
        ScreenDataSourceDelegate dataSourceDelegate = dataSourceDelegateRef.get();

        if (dataSourceDelegate == null) return;
        dataSourceDelegate.didResolveRequest(this, event);
    }

    protected void notifyDelegateDataUpdated(String event) {
        if (dataSourceDelegateRef == null) return;
        ScreenDataSourceDelegate dataSourceDelegate = dataSourceDelegateRef.get();

        if (dataSourceDelegate == null) return;
        dataSourceDelegate.didUpdateData(this, event);
    }

    protected void notifySelectionDelegate(String source, String action, String itemId) {
        if (selectionDelegateRef == null) return;
        SelectionDelegate selectionDelegate = selectionDelegateRef.get();

        if (selectionDelegate == null) return;
        selectionDelegate.selected(source, action, itemId);
    }

    protected void postMessage(String source, Object content) {
        if (messageDelegateRef == null) return;
        MessageDelegate messageDelegate = messageDelegateRef.get();

        if (messageDelegate == null) return;
        messageDelegate.handleMessage(source, content);
    }

    /**
     * Returns an empty string instead of failing once the Context has been collected.
     */
    protected final String getString(int resourceId) {
        Context context = getContext();
        if (context == null) {
            return "";
        }
        Resources resources = context.getResources();
        return resources.getString(resourceId);
    }

    /**
     * Gate checked by both getCount and generateViewModel; while it is false the list reports no
     * items and no rebuild is scheduled.
     */
    public abstract Boolean canShowData();

    /**
     * Generates data presented to the user.
     * i.e. Data parsed from model
     */
    public void generateViewModel() {
        // Nothing is scheduled if data can't be shown or the Context is gone, so callers may call
        // this freely.
        if(canShowData()) {
            if(getContext() == null) {
                return;
            }

            // kills debouncer
            debouncer.removeCallbacksAndMessages(null);
            // delays 100ms, debouncer prevents this from running too much
            debouncer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    generateViewModelDebounced();
                }
            }, 100);
        }
    }

    protected abstract void generateViewModelDebounced();

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Every row in a section maps to that section's index, so they all share one sticky header.
     */
    @Override
    public long getHeaderId(int position) {
        return getSectionIndex(position);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        int sectionIndex = getSectionIndex(position);

        Map<String, Object> sectionContainer = sections.get(sectionIndex);
        // A section without a "header" map leaves `section` null; the fallback ItemView is then
        // given null data.
        Map<String, Object> section = (Map<String, Object>) sectionContainer.get("header");
        Class<?> sectionClass = null;

        if (section != null) {
            sectionClass = (Class<?>)section.get("type");
        }

        ItemView itemView = null;

        if(sectionClass != null) {
            if(convertView != null) {
                // Reuse needs an exact class match; a recycled view of any other class, subclasses
                // included, is replaced.
                if(convertView.getClass() == sectionClass) {
                    // reuse convertView
                    itemView = (ItemView)convertView;
                }
            }

            if(itemView == null) {
                try {
                    // The type class needs a public (Context, SelectionDelegate, MessageDelegate)
                    // constructor; the adapter passes itself for both delegates so view callbacks
                    // return through selected and handleMessage.
                    itemView = (ItemView) sectionClass.getConstructor(Context.class, SelectionDelegate.class, MessageDelegate.class).newInstance(getContext(), this, this);
                } catch (Exception e) {
                    // A failed construction is only logged; control falls through to the plain
                    // ItemView below.
                    Log.e(TAG, "" + e.getMessage());
                    Log.e(TAG, "" + Log.getStackTraceString(e));
                }
            }
        }

        if(itemView == null) {
            itemView = new ItemView(getContext(), (SelectionDelegate) this, this);
        }

        itemView.setData(section);

        return itemView;
    }

    @Override
    public int getCount() {
        if (!canShowData()) {
            return 0;
        } else {
            if (sections == null) {
                return 0;
            }

            int count = 0;

            // Sections with no "rows" list add nothing to the count.
            for(Map<String, Object> sectionContainer : sections) {
                List<Map<String, Object>> rows = (List<Map<String, Object>>)sectionContainer.get("rows");

                if(rows == null) {
                    continue;
                }

                count += rows.size();
            }

            return count;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionIndex = getSectionIndex(position);
        int rowIndex = getRowIndex(position);

        Map<String, Object> sectionContainer = sections.get(sectionIndex);
        // Position is first split into section and row by the two walks below; the section must
        // have a "rows" list.
        List<Map<String, Object>> rows = (List<Map<String, Object>>)sectionContainer.get("rows");
        Map<String, Object> row = rows.get(rowIndex);
        Class<?> rowClass = (Class<?>)row.get("type");

        ItemView itemView = null;

        if(rowClass != null) {
            if(convertView != null) {
                if(convertView.getClass() == rowClass) {
                    // reuse convertView
                    itemView = (ItemView)convertView;
                }
            }

            if(itemView == null) {
                try {
                    itemView = (ItemView) rowClass.getConstructor(Context.class, SelectionDelegate.class, MessageDelegate.class).newInstance(getContext(), this, this);
                } catch (Exception e) {
                    Log.e(TAG, "" + e.getMessage());
                    Log.e(TAG, "" + Log.getStackTraceString(e));
                }
            }
        }

        if(itemView == null) {
            itemView = new ItemView(getContext(), (SelectionDelegate) this, this);
        }

        Map<String, Object> header = (Map<String, Object>)sectionContainer.get("header");

        if (header == null) {
            header = new HashMap<String, Object>();
        }

        // A missing header or missing "expanded" flag counts as expanded.
        Object expandedObj = header.get("expanded");

        if(expandedObj == null) {
            expandedObj = new Boolean(true);
        }

        Boolean expanded = (Boolean)expandedObj;

        // Collapsed sections still count their rows, but each renders as a GONE view with no data
        // bound.
        if(expanded.booleanValue() == true) {
            itemView.setVisibility(View.VISIBLE);
            itemView.setData(row);
        } else {
            itemView.setVisibility(View.GONE);
        }

        return itemView;
    }

    /**
     * Forwards view selections to the selection delegate.
     */
    public void selected(String source, String action, final String value) {
        notifySelectionDelegate(source, action, value);
    }

    @Override
    public void handleMessage(String name, Object obj) {
        postMessage(name, obj);
    }

    /**
     * Walks running row totals: with row counts [3, 2] and position 4, section 0 covers 0–2, so
     * startIndex becomes 3, and section 1 covers 3–4, giving 1. A position past every row returns
     * sections.size(), one beyond the last index.
     */
    protected int getSectionIndex(int position) {
        if (sections == null || sections.size() < 1) {
            return 0;
        }

        int startIndex = 0;
        for (int i = 0; i < sections.size(); i++) {
            List<Map<String, Object>> rows = (List<Map<String, Object>>)sections.get(i).get("rows");
            if (startIndex + rows.size() > position) {
                return i;
            }
            startIndex += rows.size();
        }

        return sections.size();
    }

    /**
     * Same walk as getSectionIndex, but returns the offset inside the section: with [3, 2] and
     * position 4 it gives 4 − 3 = 1.
     */
    protected int getRowIndex(int position) {
        if (sections == null || sections.size() < 1) {
            return 0;
        }

        int startIndex = 0;

        for (int i = 0; i < sections.size(); i++) {
            List<Map<String, Object>> rows = (List<Map<String, Object>>)sections.get(i).get("rows");
            if (startIndex + rows.size() > position) {
                return (position - startIndex);
            }
            startIndex += rows.size();
        }

        // Past the end, this is position minus the total row count.
        return position - startIndex;
    }
}
