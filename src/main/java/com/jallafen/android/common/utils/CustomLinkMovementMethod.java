/*
 * Intercepts finger-up touches on a TextView and maps the touch point to a character offset. If a
 * URLSpan covers that offset, the URL goes to NavigationMediator with the hosting MainActivity,
 * and then the optional listener is told; otherwise the stock LinkMovementMethod handling runs.
 * getInstance returns one shared instance, so a listener set on it applies to every widget that
 * uses it.
 */
package com.jallafen.android.common.utils;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.jallafen.android.common.activities.MainActivity;

public class CustomLinkMovementMethod extends LinkMovementMethod
{
    private static String TAG = "CustomLinkMovementMethod";

    private static CustomLinkMovementMethod linkMovementMethod = new CustomLinkMovementMethod();
    private OnLinkClickListener mLinkListener;

    public interface OnLinkClickListener
    {
        public void onLinkClick(String url);
        public void onLinkDone();
    }

    public void setLinkListener(OnLinkClickListener mLinkListener) {
        this.mLinkListener = mLinkListener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Moves from view to layout coordinates: padding is removed, then scroll is added, so
            // text scrolled out of view still maps to the right line.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

            if (link.length != 0) {
                String url = link[0].getURL();
                // The widget's context is cast to MainActivity, so the TextView must be hosted in
                // one. Only the first span at the offset is used.
                NavigationMediator.navigate((MainActivity)widget.getContext(), url, true);

                if (mLinkListener != null) {
                    mLinkListener.onLinkClick(url);
                }
                return true;
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }

    public static CustomLinkMovementMethod getInstance() {
        return linkMovementMethod;
    }
}
