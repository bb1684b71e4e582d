/*
 * Awards gamification bonus points. consumeBonusPoints first checks a feature flag and an admin
 * block preference. It then gathers matching BonusRule entries from GamificationDAO, pulling in a
 * linked rule for some rule ids, and posts each entry through GamificationAPI while summing its
 * points. A positive total is shown in a custom crouton, either directly through showCroutonOnTop
 * or through a local broadcast that EarnPointBroadcast sends from a background thread after 500
 * ms.
 */
package com.ralnevel.android.eventedge.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;

import com.ralnevel.android.eventedge.gamification.GamificationAPI;
import com.ralnevel.android.eventedge.gamification.GamificationDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomTextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;

public class CroutonUtil {

    /**
     * Runs on its own thread so the 500 ms wait never blocks the caller. It sends the total under
     * "extra_earned_points" with action "BaseActivity.Earn_Points", and whichever receiver handles
     * that action does the display.
     */
    private static class EarnPointBroadcast implements java.lang.Runnable {

        private final Context context;
        private final int totalPointsEarned;

        EarnPointBroadcast(Context context, int totalPointsEarned) {
            this.context = context;
            this.totalPointsEarned = totalPointsEarned;
        }

        @Override
        public void run() {
            try {
                // An interrupt only prints the trace; the broadcast is still sent.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent("BaseActivity.Earn_Points");
            intent.putExtra("extra_earned_points", totalPointsEarned);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public static void showCroutonOnTop(Activity activity, String point) {
        View croutonView = activity.getLayoutInflater().inflate(R.layout.croutom_custom_view, null);
        CustomTextView txtLable = (CustomTextView) croutonView.findViewById(R.id.txtLable);
        SpannableStringBuilder spanString = new SpannableStringBuilder(activity.getResources().getString(R.string.lable_earned_points, point));
        // bold the points value, which starts at index 16 of the message
        spanString.setSpan(new StyleSpan(Typeface.BOLD), 16, 16 + point.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        txtLable.setText(spanString);

        final Crouton crouton = Crouton.make(activity, croutonView);
        crouton.show();

        // Tapping msgLayout hides this crouton early, before its normal timeout.
        croutonView.findViewById(R.id.msgLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Crouton.hide(crouton);
            }
        });


    }


    public enum RuleMatch {
        Exact, Contains
    }

    /**
     * Plain holder filled by GamificationDAO and handed unchanged to
     * GamificationAPI.postBonusActivity.
     */
    public static class BonusRule {
        public String id;
        public int masterRuleId;
        public int point;
    }

    /**
     * Defaults to no screen filter, no match mode and a directly shown crouton.
     */
    public static void consumeBonusPoints(Activity activity, int masterRuleId) {
        consumeBonusPoints(activity, masterRuleId, null, null);
    }

    public static void consumeBonusPoints(Activity activity, int masterRuleId, String focusScreenName, RuleMatch ruleMatch) {
        consumeBonusPoints(activity, masterRuleId, focusScreenName, ruleMatch, false);
    }

    /**
     * @param activity
     * @param masterRuleId
     * @param focusScreenName
     * @param ruleMatch
     * @param showCroutonAsBroadCast : Crouton will be shown through a broadcast sent after 500 ms
     *                               instead of being shown directly.
     */
    public static void consumeBonusPoints(final Activity activity, int masterRuleId, String focusScreenName, RuleMatch ruleMatch, final boolean showCroutonAsBroadCast) {
        // Nothing is looked up or posted when feature 25 is missing or the
        // "block_gamification_admin" preference is true.
        if (!CommonsDAO.hasFeature(25) || SharedPreferenceUtil.getBoolean("block_gamification_admin", false)) {
            return;
        }
        // The last argument carries the list built so far; null starts a new one, and each later
        // lookup's result replaces arrayList.
        ArrayList<BonusRule> arrayList = GamificationDAO.getEarnedBonusByRule(masterRuleId, focusScreenName, ruleMatch, null);
        // rules 3 and 1 also count towards the generic rule 2
        if (masterRuleId == 3 || masterRuleId == 1) {
            arrayList = GamificationDAO.getEarnedBonusByRule(2, focusScreenName, ruleMatch, arrayList);
        }
        // Rules 7 and 8 pull in rules 5 and 6, always matched Exact whatever ruleMatch the caller
        // gave.
        if (masterRuleId == 7) {
            arrayList = GamificationDAO.getEarnedBonusByRule(5, focusScreenName, RuleMatch.Exact, arrayList);
        }
        if (masterRuleId == 8) {
            arrayList = GamificationDAO.getEarnedBonusByRule(6, focusScreenName, RuleMatch.Exact, arrayList);
        }
        // For example, rules worth 10 and 5 post two activities and show "15". Zero-point rules
        // are still posted, but a total of 0 shows nothing.
        if (arrayList != null && arrayList.size() > 0) {
            int totalPointsEarned = 0;
            for (CroutonUtil.BonusRule bonusRule : arrayList) {

                totalPointsEarned += bonusRule.point;
                GamificationAPI.postBonusActivity(activity, bonusRule);

            }
            if (totalPointsEarned > 0) {
                if (!showCroutonAsBroadCast) {
                    CroutonUtil.showCroutonOnTop(activity, String.valueOf(totalPointsEarned));
                } else {
                    // Each call starts a new thread rather than using a shared pool.
                    new Thread(new EarnPointBroadcast(activity, totalPointsEarned)).start();
                }
            }
        }
    }
}
