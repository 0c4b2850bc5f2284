/*
 * Decides whether a rate-the-app dialog is due, from two static dates and the thresholds held in a
 * static Config.
 */
package com.selvitro.motiondetectionultimate.utils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class RateThisApp {
    public static Date mInstallDate = new Date();
    public static Date mAskLaterDate = new Date();
    public static Config sConfig = new Config();

    public static boolean shouldShowRateDialog() {
        // mCriteriaLaunchTimes is used only here: zero or a negative value makes the dialog always
        // due. It is not compared with any launch count.
        if (sConfig.mCriteriaLaunchTimes <= 0) {
            return true;
        }
        // With the default 7 days this is 604,800,000 ms. Both dates default to class-load time,
        // so the method returns false for a week unless they are reset.
        long minInstallDate = TimeUnit.DAYS.toMillis(sConfig.mCriteriaInstallDays);
        return new Date().getTime() - mInstallDate.getTime() >= minInstallDate &&
                new Date().getTime() - mAskLaterDate.getTime() >= minInstallDate;
    }

    public static final class Config {
        public int mCriteriaInstallDays;
        public int mCriteriaLaunchTimes;

        public Config() {
            mCriteriaInstallDays = 7;
            mCriteriaLaunchTimes = 10;
        }

        public Config(int criteriaInstallDays,
               int criteriaLaunchTimes) {
            mCriteriaInstallDays = criteriaInstallDays;
            mCriteriaLaunchTimes = criteriaLaunchTimes;
        }
    }
}
