/*
 * Static helpers that locate views and change their state. An Activity, a Fragment of either kind
 * or a View is first resolved to a root view by getParentView. Child views are then looked up by
 * id to set visibility, click listeners, animations, text, checked state or margins. Overloads
 * that take View objects act on those views directly. Other helpers build LayoutParams from sizes,
 * fill a LinearLayout from an adapter and keep it in step with that adapter, and ellipsize a
 * TextView's text after layout.
 */
package com.lorretor.android.util;

import android.app.Activity;
import android.database.DataSetObserver;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorretor.android.device.DeviceInfo;

/**
 * Holds no fields, so every method works only through the views and objects passed in.
 */
public class ViewUtils {

    /** Returns the top layer parent view, throws if object isn't an activity, fragment or view */
    public static View getParentView(Object inParent){
        View parentView = null;
        // A null argument fails every instanceof test and reaches the throw, which is why callers
        // test for null before calling. The androidx Fragment is checked before the framework
        // Fragment, since the two are unrelated types.
        if( inParent instanceof View)
            parentView = (View) inParent;
        else if( inParent instanceof Activity)
            parentView = ((Activity) inParent).getWindow().getDecorView();
        else if( inParent instanceof Fragment)
            parentView = ((Fragment) inParent).getView();
        else if( DeviceInfo.isAboveOrEqualToApiLevel(android.os.Build.VERSION_CODES.HONEYCOMB) && inParent instanceof android.app.Fragment)
            parentView =  ((android.app.Fragment) inParent).getView();
        else
            throw new IllegalArgumentException("Object passed in ViewUtils method was not an instance of Activity, Fragment, or View");

        // Can be null for a Fragment whose view has not been created yet or has been destroyed, so
        // every caller checks the result before using it.
        return parentView;
    }

    /** Sets the visibility of the views, accepts either a fragment, activity, or view */
    public static void setViewVisibility(Object inParentView, int inViewVisibility, int outView, int... outViews){
        // A null parent is silently ignored, while a non-null object of an unsupported type makes
        // getParentView throw IllegalArgumentException.
        if(inParentView != null) {
            View parentView = getParentView(inParentView);

            if(parentView != null) {
                // The first id is a separate parameter, so at least one id is always required. Ids
                // that are not found under the parent are skipped rather than failing.
                View view = parentView.findViewById(outView);
                if(view != null)
                    view.setVisibility(inViewVisibility);
                for(int i : outViews ){
                    View sets = parentView.findViewById(i);
                    if(sets != null)
                        sets.setVisibility(inViewVisibility);
                }
            }
        }
    }

    /**
     * Null entries are skipped, and an empty array changes nothing.
     */
    public static void setViewVisibility(int inViewVisibility, View... outViews){
        for(View outView : outViews ){
            if( outView != null)
                outView.setVisibility(inViewVisibility);
        }
    }

    /** Starts animations, accepts either a fragment, activity, or view */
    public static void startViewAnimation(Object inParentView, Animation.AnimationListener listener, int animation, int outView) {
        if(inParentView != null){
            View parentView = getParentView(inParentView);
            if(parentView != null) {
                View view = parentView.findViewById(outView);
                // A missing id yields a null view, which the View overload ignores.
                startViewAnimation(view, listener, animation);
            }
        }
    }
    /** Starts animations, accepts either a fragment, activity, or view */
    public static void startViewAnimation(Object inParentView, int animation, int outView) {
        startViewAnimation(inParentView, null, animation, outView);
    }
    public static void startViewAnimation(View inView, int animation) {
        startViewAnimation(inView, null, animation);
    }
    public static void startViewAnimation(View inView, Animation.AnimationListener listener, int animation) {
        if(inView != null) {
            // The animation is loaded with the view's own context, so an id that is not an
            // animation resource makes AnimationUtils throw here.
            Animation animate =  AnimationUtils.loadAnimation(inView.getContext(), animation);
            if(listener != null)
                animate.setAnimationListener(listener);
            inView.startAnimation(animate);
        }
    }

    /** Swaps the visibility of two views */
    public static void swapViewVisibility(View firstView, View secondView){
        // Both views must be non-null, since neither one is checked before use.
        int firstViewsServiceTexIsVisible = firstView.getVisibility();
        //first > second
        firstView.setVisibility(secondView.getVisibility());
        //second > first
        secondView.setVisibility(firstViewsServiceTexIsVisible);
    }

    /** Swaps the visibility of two views, accepts either a fragment, activity, or view */
    public static void swapViewVisibility(Object inParentView, int view1, int view2){
        if(inParentView != null) {
            View parentView = getParentView(inParentView);
            if(parentView != null) {
                // The findViewById results go straight into the View overload, so both ids must
                // exist under the parent.
                swapViewVisibility(parentView.findViewById(view1), parentView.findViewById(view2));
            }
        }
    }

    /** Sets the views invisible */
    public static void setViewsInvisible(View... outView){
        setViewVisibility(View.INVISIBLE, outView);
    }

    /**
     * Sets the views invisible, accepts either a fragment, activity, or view
     * @param views Optional, can be used to set multiple views invisible at the same time
     */
    public static void setViewsInvisible(Object inParentView, int view, int... views){
        setViewVisibility(inParentView, View.INVISIBLE, view, views);
    }

    /** Sets the views visible */
    public static void setViewsVisible(View... outView){
        setViewVisibility(View.VISIBLE, outView);
    }

    /** Sets the views visible, accepts either a fragment, activity, or view */
    public static void setViewsVisible(Object inParentView, int view1, int... views){
        setViewVisibility(inParentView, View.VISIBLE, view1, views);
    }

    /** Sets the views gone */
    public static void setViewsGone(View... outView){
        setViewVisibility(View.GONE, outView);
    }

    /** Sets the views gone, accepts either a fragment, activity, or view */
    public static void setViewsGone(Object inParentView, int view1, int... views){
        setViewVisibility(inParentView, View.GONE, view1, views);
    }

    /**
     * A false condition hides the views with GONE, which takes them out of layout, not INVISIBLE.
     */
    public static void setViewVisibilityWithCondition(Object inParentView, boolean inConditionToBeTrue, int view1, int... views){
        setViewVisibility(inParentView, inConditionToBeTrue ? View.VISIBLE : View.GONE, view1, views);
    }

    /** Sets the views visibility based on the condition provided */
    public static void setViewVisibilityWithCondition(boolean inConditionToBeTrue, View... inViews){
        setViewVisibility(inConditionToBeTrue ? View.VISIBLE : View.GONE, inViews);
    }

    /**
     * The same listener instance is attached to every view found. Passing null removes any
     * existing click listener from those views.
     */
    public static void setViewOnClickListeners( Object inParentView, View.OnClickListener inOnClickListener, int view1, int... views){
        if(inParentView != null) {
            View parentView = getParentView(inParentView);

            if(parentView != null) {
                View v = parentView.findViewById(view1);
                if(v != null)
                    v.setOnClickListener(inOnClickListener);

                for(int v2 : views ){
                    View v2View = parentView.findViewById(v2);
                    if(v2View != null)
                        v2View.setOnClickListener(inOnClickListener);
                }
            }
        }
    }

    /**
     * Null entries are skipped, so a mix of found and missing views can be passed.
     */
    public static void setViewOnClickListeners( View.OnClickListener inOnClickListener, View... views){
        for(View v2 : views ){
            if(v2 != null)
                v2.setOnClickListener(inOnClickListener);
        }
    }

    /** sets the margins of the view to the values provided*/
    public static void adjustLayoutMargins(View outView, int left, int top, int right, int bottom){
        if(outView != null) {
            try {
                // Works only when the view's parent gave it MarginLayoutParams, for example a
                // LinearLayout or a FrameLayout. Setting the params again makes the view request a
                // new layout with the new margins.
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) outView.getLayoutParams();
                p.setMargins(left, top, right, bottom);
                outView.setLayoutParams(p);
            } catch (Throwable t) {
                // Any failure in the block becomes an AssertionError, whether the cast fails or
                // the layout params are null.
                throw new AssertionError("This view doesn't contain a margin layout");
            }
        }
    }

    /** sets the margins of the view to the values provided*/
    public static void adjustLayoutMargins(View inParentView, int outView, int left, int top, int right, int bottom){
        if(inParentView != null) {
            // A missing id gives null, which the View overload ignores.
            adjustLayoutMargins(inParentView.findViewById(outView), left, top, right, bottom);
        }
    }

    public static void setViewAlpha(float alphaValue, View outView){
        if(DeviceInfo.isAboveOrEqualToApiLevel(android.os.Build.VERSION_CODES.HONEYCOMB)) {
            outView.setAlpha(alphaValue);
        }
        else {
            AlphaAnimation alpha = new AlphaAnimation(alphaValue, alphaValue);
            alpha.setDuration(0); // Make animation instant
            alpha.setFillAfter(true); // Tell it to persist after the animation ends
            outView.startAnimation(alpha);
        }
    }

    /** Returns maxDivisions if more views than that fit in the container's width, otherwise the number of views that fit, but at least minNumber*/
    public static int getNumberThatFits(ViewGroup viewToCenter, int maxDivisions, int viewWidth, int minNumber){
        // Integer division rounded down. For example, a measured width of 1000 and viewWidth 300
        // give floor(3.33) = 3. The measured width is 0 before the first measure pass, so the
        // result then falls back to minNumber.
        int currentNumber =  (int) Math.floor(viewToCenter.getMeasuredWidth() / (double)viewWidth );
        // With 3 views fitting, maxDivisions 2 and minNumber 1, the result is 2. When minNumber is
        // above maxDivisions, minNumber wins. For example, 5 views fitting with a max of 2 and a
        // min of 6 skip this branch and return 6.
        if (currentNumber > maxDivisions && currentNumber > minNumber)
            return maxDivisions;
        return currentNumber < minNumber ? minNumber : currentNumber;
    }

    /** Adds text to a view, text must be set*/
    public static void setText(View v, int resourceInt, CharSequence text){
        // A null text leaves the TextView unchanged instead of clearing it.
        if( text != null && v != null){
            // The cast throws ClassCastException if the id belongs to a view that is not a
            // TextView.
            TextView textView = (TextView) v.findViewById(resourceInt);
            if(textView != null)
                textView.setText(text);
        }
    }

    public  static void setText(View inView, int resourceInt ,int textId){
        if(inView != null) {
            TextView textView = (TextView) inView.findViewById(resourceInt);
            if(textView != null)
                textView.setText(textId);
        }
    }

    public static void setChecked(boolean isChecked, CompoundButton... compoundButtons){
        for(CompoundButton b: compoundButtons){
            if(b != null)
                b.setChecked(isChecked);
        }
    }

    public static void setChecked(Object inParentView, boolean isChecked, int... ids){
        if(inParentView != null){
            View parentView = getParentView(inParentView);
            if(parentView != null) {
                // Each id is boxed to Integer and unboxed again for findViewById. Ids whose view
                // is missing or is not a CompoundButton are skipped.
                for (Integer view : ids) {
                    View un = parentView.findViewById(view);
                    if (un != null && un instanceof CompoundButton)
                        ((CompoundButton) un).setChecked(isChecked);
                }
            }
        }
    }

    public static void fillLinearLayout(final LinearLayout linearLayout, final BaseAdapter baseAdapter, final LinearLayout.LayoutParams layoutParams){

        if (NullUtils.objectNull(linearLayout, baseAdapter))
            throw new RuntimeException("Both the linearLayout and baseAdapter were null when filling the linear layout");

        fillLinearLayoutInternal(linearLayout, baseAdapter, layoutParams);

        // Each call registers another observer. Calling this twice for the same adapter therefore
        // makes every data change rebuild the layout twice.
        baseAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                fillLinearLayoutInternal(linearLayout, baseAdapter, layoutParams);
            }
        });
    }

    private static void fillLinearLayoutInternal(LinearLayout linearLayout, BaseAdapter baseAdapter, LinearLayout.LayoutParams layoutParams){
        // Clears all children first, so every fill, including each one triggered by the observer,
        // rebuilds the layout from scratch.
        linearLayout.removeAllViews();

        for (int i = 0; i < baseAdapter.getCount(); i++) {
            // Passes a null convertView, so the adapter builds a new view for every position on
            // each rebuild.
            View view = baseAdapter.getView(i, null, linearLayout);
            // Sets weight 1 on the caller's params object itself. That one instance is shared by
            // every child, so all children get equal weight.
            layoutParams.weight = 1.0f;
            linearLayout.addView(view, layoutParams);
        }
    }

    public static ViewGroup.LayoutParams newWrapContent(){
        return new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static ViewGroup.LayoutParams newMatchParent(){
        return new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public static ViewGroup.LayoutParams newMatchWrap(){
        return new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static ViewGroup.LayoutParams newWrapMatch(){
        return new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public static ViewGroup.LayoutParams newLayoutParams(int x, int y){
        // Only positive values go through the DeviceInfo calls. Zero and the negative MATCH_PARENT
        // (-1) and WRAP_CONTENT (-2) constants are passed through unchanged.
        int l = x > 0 ? DeviceInfo.getScreenWidth(x) : x;
        int h = y > 0 ? DeviceInfo.getScreenHeight(y) : y;
        return new ViewGroup.LayoutParams(l, h);
    }

    public static void ellipsizeText( final TextView textView, final int maxNumberOfLines, final TextUtils.TruncateAt truncationStrategy ){
        // A maxNumberOfLines of 0 skips the work, leaving the ellipsize and max-lines settings
        // untouched.
        if( textView != null && maxNumberOfLines != 0 ){
            textView.setEllipsize( truncationStrategy );
            textView.setMaxLines( maxNumberOfLines );

            // Posted to the view's queue so it runs after the pending layout, when getWidth
            // returns the real width instead of 0.
            textView.post( new Runnable() {
                @Override
                public void run() {
                    // The space the text may fill is the one-line width multiplied by the number
                    // of lines. For example, a width of 200 px with 3 lines allows 600 px of text
                    // before it is cut with the chosen truncation.
                    int width = (int) ( textView.getWidth() * maxNumberOfLines );
                    TextPaint textPaint = textView.getPaint();
                    String text =  StringUtils.stringNotNullOrEmpty(String.valueOf(textView.getText()))? textView.getText().toString() : "";
                    CharSequence truncatedText = TextUtils.ellipsize(text, textPaint, width, truncationStrategy);
                    textView.setText(truncatedText);
                }
            });
        }
    }

    public static void ellipsizeText( final TextView textView, final int maxNumberOfLines ){
        ellipsizeText(textView, maxNumberOfLines, TextUtils.TruncateAt.END );
    }

    /** Sets the views visible if condition is true, gone if condition is false, accepts either a fragment, activity, or view */
    public static void setVisibleOrGone(Object parentView, boolean condition, int... views) {
        // Each id is handled in its own call, so the parent is resolved again for every id. An
        // empty id list does nothing.
        if (condition)
            for (int i : views)
                setViewsVisible(parentView, i);
        else
            for (int i : views)
                setViewsGone(parentView, i);
    }
}
