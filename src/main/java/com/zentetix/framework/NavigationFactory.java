package com.zentetix.framework;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Factory to work with controllers pages, /activities etc
 * */
public class NavigationFactory {
    public static String NAVIGATION_TYPE = "navigation_t";
    public static String NAVIGATION_TYPE_CONTROLLER = "navigation_t_ctr";
    public static String NAVIGATION_BUTTON_BACK = "back";
    public static String NAVIGATION_BUTTON_MENU = "menu";
    public static String NAVIGATION_BACK_ICON = "back_ic";
    public static String NAVIGATION_BACK_ICON_TYPE_1 = "f053";
    public static String NAVIGATION_BACK_ICON_TYPE_2 = "f100";

    /**
     * Built by makeIntents, which clears this list before appending to it.
     */
    private static ArrayList<Intent> app_intents = new ArrayList<Intent>();
    private static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();


    /**
     * Get all application intents(controllers/pages/activities like .java files)
     * */
    public static ArrayList<Intent> getAppIntents(Context context) {
        // A non-empty list is returned as is. An empty one makes this rebuild from the settings
        // database.
        if(app_intents != null && app_intents.size() > 0) {
            return app_intents;
        }

        return makeIntents(context);
    }

    /**
     * Builds the application intents from the stored controllers.
     * */
    public static void prepare(Context context) {
        makeIntents(context);
    }

    /**
     * Get intent by position; If is not yet created, create all intents
     * */
    public static Intent getIntent(Context context, int position) {
        if(app_intents == null || app_intents.size() == 0) {
            makeIntents(context);
        }

        // Positions follow the database order of controllers; those createIntent skipped are
        // dropped from both lists, so a position is also the controller's index.
        return app_intents.get(position);
    }

    /**
     * When nothing is loaded, prepare runs, which reloads controllers and also builds the intents.
     */
    public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getControllers(Context context) {
        if(controllers == null || controllers.size() == 0) {
            prepare(context);
        }
        return controllers;
    }

    private static ArrayList<Intent> makeIntents(Context context) {
        SettingsManager.createInstance(context);
        // Replaces the controller list with the database result. When that result is null or
        // empty, the intent list is returned unchanged. A controller whose screen is not in the
        // app is dropped, so that the menu rows match the intents.
        controllers = SettingsManager.getInstance().getAllControllersFromDB();
        if(controllers == null || controllers.size() == 0) {
            return app_intents;
        }

        app_intents.clear();
        for(ConcurrentHashMap<String, String> controller : controllers){
            Intent intent = createIntent(context, controller);
            if(intent != null) {app_intents.add(intent);} else {controllers.remove(controller);}
        }
        return app_intents;
    }

    public static Intent getIntentByName(Context context, String activityName) {
        SettingsManager.createInstance(context);

        ConcurrentHashMap<String, String> controller = SettingsManager.getInstance().getControllerByName(activityName);
        return createIntent(context, controller);
    }

    /**
     * Returns null for a null context or controller, for a missing "android_controller", or for an
     * unloadable class. Otherwise every controller entry, including "android_controller", is
     * copied as a string extra.
     */
    private static Intent createIntent(Context context, ConcurrentHashMap<String, String> controller) {
        if(context == null || controller == null) return null;
        Intent inte = null;
        String activity_name = controller.get("android_controller");

        //skip if don't have controller
        if(activity_name == null || activity_name.length() == 0) return null;
        String activity = ClassUtils.getActivityPath(activity_name);

        try {
            inte = new Intent(context, Class.forName(activity));
        } catch (ClassNotFoundException e) {
            Logger.logD(NavigationFactory.class.getSimpleName(), e);
        }

        if(inte != null) {
            Set<Map.Entry<String, String>> set = controller.entrySet();
            Iterator<Map.Entry<String, String>> i = set.iterator();
            while(i.hasNext()){
                Map.Entry<String, String> me = i.next();
                inte.putExtra(me.getKey(), me.getValue());
            }
        }
        return inte;
    }

    /**
     * Set menu navigation items
     * */
    public static HashMap<String, String> getNavigationButton(String className, Intent intent) {
        HashMap<String, String> settings = new HashMap<String, String>();
        boolean isMenuNavigation = NavigationHelper.isMenuNavigation();
        boolean isDashboard = NavigationHelper.isDashBoardNavigation();
        boolean isNavigationActivity = false;//current root activity

        if(className.compareToIgnoreCase(DashBoardActivity.class.getSimpleName()) == 0
                || className.compareToIgnoreCase(AppTabBarActivity.class.getSimpleName()) == 0
                || className.compareToIgnoreCase(SlidingNavigationActivity.class.getSimpleName()) == 0
                ) {
            isNavigationActivity = true;
        }

        if(!isNavigationActivity) {
            String navigation_type = "";
            try{
                // With no intent or no extras the exception is swallowed and the type stays "".
                // With extras but no key, it becomes null.
                navigation_type = intent.getExtras().getString(NavigationFactory.NAVIGATION_TYPE);
            }catch(Exception e){}

            //set default back icon
            settings.put(NAVIGATION_BACK_ICON, NAVIGATION_BACK_ICON_TYPE_1);
            int activityStackSize = UIService.getHistoryStackSize();
            if(isMenuNavigation) {
                // Stack size 2 or more gives back, size 1 gives menu, and 0 gives neither.
                if(activityStackSize > 1) {
                    settings.put(NAVIGATION_BUTTON_BACK, "back");
                } else if (activityStackSize == 1) {
                    settings.put(NAVIGATION_BUTTON_MENU, "menu");
                }

            }
            if(isDashboard) {
                settings.put(NAVIGATION_BUTTON_BACK, "back");
                // A stack of 3 or more switches to the second back icon.
                if(activityStackSize > 2) {//if more than one controller was clicked inside dashboard
                    settings.put(NAVIGATION_BACK_ICON, NAVIGATION_BACK_ICON_TYPE_2);
                }
            }

            // Puts only add keys and never remove them, so a back flag set above survives the
            // branches below.
            if(!isDashboard && !isMenuNavigation) {
                // The controller type gets no back here. A "" type gets back only when the level
                // stack exceeds 1.
                if(navigation_type != null && navigation_type.compareTo(NAVIGATION_TYPE_CONTROLLER) == 0) {
                } else if(navigation_type == null || UIService.getActivityToLevelStackSize() > 1) {
                    settings.put(NAVIGATION_BUTTON_BACK, "back");
                }
            } else if(navigation_type == null || navigation_type.compareTo(NAVIGATION_TYPE_CONTROLLER) != 0)  {
                settings.put(NAVIGATION_BUTTON_BACK, "back");
            }
        }

        return settings;
    }


}
