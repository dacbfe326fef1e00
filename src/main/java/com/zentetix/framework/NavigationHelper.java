/*
 * Reads the shared IPConstants.app_settings map to report which navigation style the app is
 * configured for and which root activity class to open. Each check returns false when the map is
 * null, when the key is absent, or when the value is empty or matches nothing. Values are compared
 * without regard to case. The single navigation_type value selects left drawer menu, tab bar or
 * dashboard, and getNavActivity turns that choice into an activity class path.
 */
package com.zentetix.framework;

import android.content.Context;

import org.apache.commons.lang3.StringUtils;

/**
 * Calculate navigation style (menu, scrollable etc..)
 * */
public class NavigationHelper {
    /**
     * Key in app_settings whose value is compared against LEFT_DRAWER_MENU, TABBAR and DASH_BOARD.
     * It differs from NavigationFactory.NAVIGATION_TYPE, which is an intent extra key.
     */
    public static String NAVIGATION_TYPE      = "navigation_type";
    public static String LEFT_DRAWER_MENU     = "left_drawer_menu";
    public static String TABBAR               = "tabbar";
    public static String DASH_BOARD           = "dash_board";
    /**
     * Compared with equalsIgnoreCase, so "Yes" or "YES" also turn on the grouped and paged flags.
     */
    public static String YES                  = "yes";

    /*
     * Check if the navigation menu items are grouped
     * */
    public static boolean isGrouped() {
        if(IPConstants.app_settings != null && IPConstants.app_settings.size() > 0) {
            if(IPConstants.app_settings.containsKey("grouped_navigation_item")) {
                String menuNavigationType = IPConstants.app_settings.get("grouped_navigation_item");

                // The isNotEmpty check runs first, so a null value stored under the key gives
                // false instead of a NullPointerException from equalsIgnoreCase.
                if(StringUtils.isNotEmpty(menuNavigationType) && menuNavigationType.equalsIgnoreCase(YES)) {
                    return true;
                }
            }
        }
        return false;
    }

    /*
     * Check if the dashboard is paged
     * */
    public static boolean isPaginatedDashBoard() {
        if(IPConstants.app_settings != null && IPConstants.app_settings.containsKey("paged_dashboard")) {
            String menuNavigationType = IPConstants.app_settings.get("paged_dashboard");

            if(StringUtils.isNotEmpty(menuNavigationType) && menuNavigationType.equalsIgnoreCase(YES)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMenuNavigation() {
        if(IPConstants.app_settings != null && IPConstants.app_settings.size() > 0) {
            if(IPConstants.app_settings.containsKey(NAVIGATION_TYPE)) {
                String navigationType = IPConstants.app_settings.get(NAVIGATION_TYPE);
                // Because navigation_type holds one string, at most one of the menu, tab bar and
                // dashboard checks can return true at a time.
                if(StringUtils.isNotEmpty(navigationType) && navigationType.equalsIgnoreCase(LEFT_DRAWER_MENU)) {
                    return true;
                }
            }
        }
        return false;
    }


    public static boolean isTabBarNavigation() {
        if(IPConstants.app_settings != null && IPConstants.app_settings.size() > 0) {
            if(IPConstants.app_settings.containsKey(NAVIGATION_TYPE)) {
                String navigationType = IPConstants.app_settings.get(NAVIGATION_TYPE);
                if(StringUtils.isNotEmpty(navigationType) && navigationType.equalsIgnoreCase(TABBAR)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isDashBoardNavigation() {
        if(IPConstants.app_settings != null && IPConstants.app_settings.size() > 0) {
            if(IPConstants.app_settings.containsKey(NAVIGATION_TYPE)) {
                String navigationType = IPConstants.app_settings.get(NAVIGATION_TYPE);
                if(StringUtils.isNotEmpty(navigationType) && navigationType.equalsIgnoreCase(DASH_BOARD)) {
                    return true;
                }
            }
        }
        return false;
    }

    /*
     * @return current navigation activity
     * */
    public static String getNavActivity(Context contex) {
        // Tab bar is the default whenever navigation_type is missing or unrecognised. For example,
        // a value of "Dash_Board" replaces it with BASEPACKAGENAME plus "DashBoardActivity".
        String packagename = ClassUtils.BASEPACKAGENAME +AppTabBarActivity.class.getSimpleName();
        if(NavigationHelper.isDashBoardNavigation()) {
            packagename = ClassUtils.BASEPACKAGENAME + DashBoardActivity.class.getSimpleName();
        }
        if(NavigationHelper.isMenuNavigation()) {
            packagename = ClassUtils.BASEPACKAGENAME + SlidingNavigationActivity.class.getSimpleName();
        }

        return packagename;
    }

}
