package com.lorretor.android.endlessviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that pages up and down: each page is moved from beside the current one to below it,
 * and touch movement is turned by 90 degrees so that vertical swipes page.
 */
public class VerticalViewPager extends ViewPager {
    public VerticalViewPager(final Context context) {
        super(context);
        init();
    }

    public VerticalViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Each page is transformed by its offset from the current one.
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // ViewPager places a page at offset p about p widths to the side. This cancels
                // that and moves it p heights down. At p = 1 the page sits directly below.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        });
        // No edge glow, since the pager's glow would appear at the sides.
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void setAdapter(final VerticalPagerAdapter adapter) {
        super.setAdapter(adapter);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // swapXY changes the event in place. The second call undoes the first, so that children
        // that get this event see its real coordinates.
        boolean intercepted = super.onInterceptTouchEvent(swapXY(event));
        swapXY(event);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return super.onTouchEvent(swapXY(event));
    }

    /**
     * Maps the event's y across the height to x across the width, and the other way round.
     */
    private MotionEvent swapXY(final MotionEvent event) {
        float width = getWidth();
        float height = getHeight();
        // Before layout the size is 0; the event is left alone rather than divided by zero.
        if (width > 0 && height > 0) {
            // Each axis is scaled to the other. For example, in a 1000 x 2000 view a touch at
            // (100, 500) becomes (250, 200).
            event.setLocation(event.getY() / height * width, event.getX() / width * height);
        }
        return event;
    }
}
