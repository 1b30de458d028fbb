/*
 * Fills a profile header from a User: points, rank, about-me text, biometrics, membership length
 * and a row of four stat tiles. Each constructor inflates the layout and hides the stats view.
 * refresh then recolors and refreshes the points view and calls the setters in turn, and each
 * setter writes only its own bound views. setUserStats rebuilds its tiles from scratch on each
 * call, and getStatsText builds each tile with an icon on its left.
 */
package com.jallafen.android.common.views.user;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.jallafen.android.common.views.TwoTextView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widgets.TypefacedTextView;

import java.text.NumberFormat;

public class UserProfileInformationHeaderView extends RelativeLayout {

    @PIView
    private TwoTextView points;

    @PIView
    private TwoTextView rank;

    @PIView
    private UserPointsView userPointsView;

    @PIView
    private TextView userAboutMe;

    @PIView
    private TextView userBiometrics;

    @PIView
    private TextView userMembershipLength;

    @PIView
    private LinearLayout userStatsLayout;
    
    @PIView
    private View statsView;

    public UserProfileInformationHeaderView(Context context) {
        super(context);
        setupUI(context);
    }

    public UserProfileInformationHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public UserProfileInformationHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_profile_header);
        // The stats view starts hidden, and refresh leaves it that way.
        statsView.setVisibility(View.GONE);
    }
    
    public void refresh(User user) {
        
        // The inner labels of the points view are recolored before its own refresh runs.
        userPointsView.getPointsForUser().setTextColor(getResources().getColor(R.color.exercise_detail_grey));
        
        userPointsView.getUserName().setTextColor(getResources().getColor(android.R.color.black));
        
        userPointsView.refresh();
        
        // When there is no about-me text, both the text view and the view with id userDivider are
        // set gone.
        if (StringUtils.stringNotNullOrEmpty(user.getAboutMe())) {
            userAboutMe.setText(user.getAboutMe());
        } else {
            ViewUtils.setViewsGone(userAboutMe);
            ViewUtils.setViewsGone(this, R.id.userDivider);
        }
        
        // The rank is formatted with the default locale's digit grouping, so 12345 shows as 12,345
        // in English locales. Points go through the thousands helper instead.
        initTwoText(rank, "" + NumberFormat.getInstance().format(user.getRank()), R.string.rank);
        initTwoText(points, UnitsWrapper.getThousands(user.getPoints()), R.string.points);
        
        setMembershipLength(user);
        
        setUserBiometrics(user);
                
        setUserStats(user);        
    }    
    
    /**
     * Applies the shared style to a two-line stat. Press feedback is turned off, text sizes are 19
     * for the value and 12 for the label, and the value uses the bold regular font. The label
     * resource is upper-cased in the default locale.
     */
    private void initTwoText(TwoTextView view, String topText, int bottomTextResId) {
        TwoTextView twoTextView = view;

        twoTextView.setPressStateDisabled(true);

        twoTextView.setTextSizes(19, 12);

        twoTextView.setMainText(topText);

        twoTextView.getMainText().setFontName(Application.getResourceString(R.string.font_roboto_regular), Typeface.BOLD);

        twoTextView.setSubText(getResources().getString(bottomTextResId).toUpperCase());
    }
    
    private void setUserBiometrics(User user) {
        // Each piece is appended only when present: gender followed by a space, height when
        // positive, weight when positive, and age when the birthdate is non-zero. Zero or negative
        // height and weight are skipped.
        boolean hasGender = StringUtils.stringNotNullOrEmpty(user.getGender());
        String biometricsString = "";
        if (hasGender) {
            biometricsString = user.getGender() + " ";
        }
        if (user.getHeight() > 0) {
            biometricsString += UnitsWrapper.getUserHeight(user.getHeight());
        }

        if (user.getWeight() > 0) {
            // The resolvePounds result is rounded to a whole number before the unit label is
            // added.
            biometricsString += " " + Math.round(UnitsWrapper.resolvePounds(user.getWeight())) + " " + UnitsWrapper.getWeightUnitsString();
        }
        // A birthdate of zero milliseconds counts as unset, so no age is added.
        if (user.getBirthdate().getMillis() != 0){
            biometricsString += DateUtils.getAge(user.getBirthdate().getMillis());
        }
        
        userBiometrics.setText(biometricsString);        
    }

    /**
     * Builds one stat tile with bold text and an icon drawn at its own size on the left, 10 dp
     * from the text. The tile has 5 dp padding above and below, and weight 1 so the tiles share
     * the row's spare width equally.
     */
    private TypefacedTextView getStatsText(String statsText, int drawableResId) {
        TypefacedTextView statsTextView = new TypefacedTextView(getContext());
        statsTextView.setText(statsText);
        statsTextView.setFontName(getResources().getString(R.string.font_roboto_regular), Typeface.BOLD);
        statsTextView.setCompoundDrawablePadding(DeviceInfo.dip(10, getContext()));

        Drawable d = getResources().getDrawable(drawableResId);
        // SRC_ATOP tints the icon with the light stats color while keeping its shape.
        d.setColorFilter(getResources().getColor(R.color.stats_icon_light_color), PorterDuff.Mode.SRC_ATOP);

        statsTextView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        params.weight = 1;
        int paddingSize = DeviceInfo.dip(5, getContext());
        statsTextView.setPadding(0, paddingSize, 0, paddingSize);
        statsTextView.setLayoutParams(params);

        return statsTextView;
    }

    private void setUserStats(User user) {
        // Clearing the row first stops repeated refresh calls from stacking tiles. The four tiles
        // are then added in order: workouts, total weight, cardio distance and calories.
        userStatsLayout.removeAllViews();
        userStatsLayout.addView(getStatsText(UnitsWrapper.getThousands(user.getNumWorkouts()) + " " + getResources().getString(R.string.workouts), R.drawable.profile_time_mask));
        userStatsLayout.addView(getStatsText(UnitsWrapper.getResolvedWeightString(user.getTotalWeight()), R.drawable.profile_lbs_mask));
        userStatsLayout.addView(getStatsText(UnitsWrapper.getResolvedDistanceString(user.getTotalCardio(), false), R.drawable.profile_miles_mask));
        userStatsLayout.addView(getStatsText(UnitsWrapper.getThousands(user.getTotalCalories()) + " " + getResources().getString(R.string.calories), R.drawable.profile_cals_mask));
    }

    public void setMembershipLength(User user) {
        // The "member for" label is followed by the length counted from the account's creation
        // time in milliseconds.
        userMembershipLength.setText(getResources().getString(R.string.member_for) + " " + DateUtils.getMembershipLength(user.getCreatedAt().getMillis()));
    }
}
