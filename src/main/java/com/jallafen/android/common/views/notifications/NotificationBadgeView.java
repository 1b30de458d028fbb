/*
 * A tappable badge that inflates an icon and a count label, fixes its own height at 48 dp and
 * shows a number only when it is not zero. Each constructor runs setupUI right after the
 * superclass constructor, so the bound views exist before any other method is called. invokeClick
 * fires the click listener set on this view. On newer platform levels it uses the public call, and
 * on older ones it reads the listener by reflection.
 */
package com.jallafen.android.common.views.notifications;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.FZLog;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widget.PressStateRelativeLayout;

import java.lang.reflect.Field;

public class NotificationBadgeView extends PressStateRelativeLayout {

    @PIView
    private TextView badgeImage;

    @PIView
    private ImageView image;

    public NotificationBadgeView(Context context) {
        super(context);
        setupUI(context);
    }

    public NotificationBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public NotificationBadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_notification_badge);

        // 48 dp is converted to pixels for this device, while the width wraps the content.
        int layoutHeight = DeviceInfo.dip(48, context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, layoutHeight));

        // update minimum width
        image.post(new Runnable() {

            @Override
            public void run() {
                // Posting delays the sizing until after the image has been laid out, so its
                // measured height is known. From API level 16 the view's minimum height can be
                // read and is used instead. Either way the minimum width equals the height, which
                // keeps the icon at least square.
                if (DeviceInfo.isAboveOrEqualToApiLevel(16)) {
                    image.setMinimumWidth(image.getMinimumHeight());
                } else {
                    image.setMinimumWidth(image.getMeasuredHeight());
                }
            }
        });
    }

    /**
     * A count of 0 hides the label. Any other value, negative ones included, is shown as decimal
     * text, e.g. 7 as "7".
     */
    public void setNotificationCount(int count) {
        badgeImage.setText("" + count);
        ViewUtils.setViewVisibilityWithCondition(count != 0, badgeImage);
    }

    public void invokeClick() {
        // callOnClick exists from API level 15 and runs the attached listener directly.
        if (DeviceInfo.isAboveOrEqualToApiLevel(15)) {
            callOnClick();
        } else {
            try {
                // The field is declared on View itself, so it is looked up there rather than on
                // the runtime class.
                Field f = View.class.getDeclaredField("mListenerInfo");
                f.setAccessible(true);
                if (f != null) {
                    Object listenerInfo = f.get(this);
                    // The holder object is null when no listener was ever set, and then nothing
                    // runs.
                    if (listenerInfo != null) {
                        // The listener field is looked up on the holder's runtime class, which is
                        // where it is declared.
                        Field lf = listenerInfo.getClass().getDeclaredField("mOnClickListener");
                        lf.setAccessible(true);
                        OnClickListener l = (OnClickListener) lf.get(listenerInfo);
                        if (l != null) {
                            l.onClick(this);
                        }
                    }
                }
            } catch (Exception e) {
                // Any reflection failure, such as a missing field, is logged and the click is
                // dropped.
                FZLog.throwable("NotificationBadgeView", e);
            }
        }
    }
}
