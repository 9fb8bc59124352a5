/*
 * Acts as the process-wide application object that other code reaches through getInstance() once
 * onCreate() has run. On start it routes uncaught exceptions through Crashlytics before the
 * platform's default handler, starts Fabric, configures the shared ImageLoader and asks
 * DocumentService to set up PDF document info. Activities report themselves through
 * setCurrentActivity() and clearReferences(), which register and unregister one shared
 * connectivity receiver on that activity and track which activity is current. Shared UI state also
 * lives here for the life of the process: the progress HUD, the current alert dialog, the
 * unread-notification count and badge, a background flag and the current WebView.
 */
package com.lanvetix.landabex;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.lanvetix.landabex.model.AbstractTabMenuItem;
import com.lanvetix.landabex.model.ActionBarSetting;
import com.lanvetix.landabex.service.DocumentService;
import com.lanvetix.landabex.service.MenuStructureService;
import com.lanvetix.landabex.service.receiver.NetworkReceiver;
import com.lanvetix.landabex.view.activity.AppInitializeActivity;
import com.lanvetix.landabex.view.widgets.ProgressHUD;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.readystatesoftware.viewbadger.BadgeView;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class ApplicationController extends Application {

    /**
     * Set in onCreate(); getInstance() returns null before that runs.
     */
    private static ApplicationController sInstance;
    /**
     * The application context rather than an activity's, so holding it in a static field keeps no
     * activity alive.
     */
    private static Context mContext;
    /**
     * The handler that was the default before onCreate() replaced it; uncaught exceptions are
     * passed on to it after they are logged.
     */
    private  Thread.UncaughtExceptionHandler androidDefaultUEH;

    /**
     * The activity last passed to setCurrentActivity(); clearReferences() clears it only when that
     * activity is finishing, and setupActionBar() inflates its layout from it.
     */
    private static Activity currentRunningActivity=null;
    /**
     * One receiver instance shared across activities; unregistering sets it to null, so the next
     * registration builds a new one.
     */
    private static NetworkReceiver networkReceiver = null;



    /**
     * Kept as text; a null value reads back as "0" through getNumberOfUnreadNotification().
     */
    private static String numberOfUnreadNotifications = null;
    private static BadgeView viewBadger = null;


    private ProgressHUD progressHUD = null;
    private AlertDialog alertDialog = null;
    private boolean isFlagAppInBackground = false;
    private WebView currentWebviewObject;

    /**
     * Read by wasInBackground(); nothing in this class adds to it or removes from it.
     */
    public static List<Activity> activities = new ArrayList<Activity>();

    /**
     * Logs uncaught exceptions to Crashlytics, then hands them to the default handler.
     */
    private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            Log.e("ApplicationController", "Uncaught exception is: ", e);
            Crashlytics.logException(e);
            // Passing the exception on keeps the platform's normal crash handling after logging;
            // the field was captured in onCreate() before this handler was installed.
            androidDefaultUEH.uncaughtException(t, e);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        //set handler for uncaught exception, the handler already define
        androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        // The old default must be read before the new one is installed, otherwise the saved
        // handler would be this one and its final call would recurse into itself.
        Thread.setDefaultUncaughtExceptionHandler(handler);


        // Set before the setup steps below, so getInstance() and getContext() already work while
        // those steps run.
        sInstance = this;
        mContext = getApplicationContext();

        //Loading Crashlytics
        Fabric fabric = new Fabric.Builder(this)
                .debuggable(true)
                .kits(new Crashlytics())
                .build();
        Fabric.with(fabric);
        //Setup universe image loader
        initImageLoader();

        // Runs after mContext is set, because it passes mContext to DocumentService.
        this.initGetPdfFileInfoOnMoblie();



    }


    public static synchronized ApplicationController getInstance() {
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }
    /**
     * RGB_565 uses two bytes per pixel instead of four, halving bitmap memory; the disc cache is
     * capped at 128*1024*1024 = 134,217,728 bytes, and denyCacheImageMultipleSizesInMemory keeps
     * only one size of each image in memory.
     */
    public void initImageLoader(){
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .resetViewBeforeLoading(true)
                .cacheOnDisc(true).build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .writeDebugLogs()
                .threadPoolSize(5)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheSize(128*1024*1024)
                .build();
        // The shared ImageLoader must be initialised before any display call, which is why
        // onCreate() runs this at start.
        ImageLoader.getInstance().init(config);

        ImageLoader.getInstance().handleSlowNetwork(true);

    }

    /**
     * Restart application.
     */
    public void restartApplication() {
        Context context = this.getApplicationContext();
        Intent intent = new Intent(context, AppInitializeActivity.class);
        // NEW_TASK is needed because the activity is started from an application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // The intent is handed off first; exiting then ends this process, dropping all static
        // state held here, such as the current activity, the receiver and the notification count.
        System.exit(0); // exit and restart application.
    }

    // start process bar for any dialog with message
    public void showProgressHUDWithMessageOnActivity(Activity activity,
                                                     String message) {

        // Overwrites any earlier HUD reference without dismissing it, so call dismissProgressHUD()
        // first if one may still be showing.
        progressHUD = ProgressHUD.show(activity, message, true, false, null);
    }

    // dismiss the progress bar if it is showing
    public void dismissProgressHUD() {
        // Returns quietly when no HUD exists; a HUD that exists but is not showing keeps its
        // reference, and any exception from dismissing is swallowed.
        try {
            if (progressHUD == null) {
                return;
            }
            if (progressHUD.isShowing()) {
                progressHUD.dismiss();
                progressHUD = null;
            }
        } catch (Exception e) {
        }
    }

    public ProgressHUD getProgressHUD() {
        return progressHUD;
    }
    public AlertDialog getCurrentAlertDialog() {
        return alertDialog;
    }

    public void setCurrentAlertDialog(AlertDialog alertDialog) {
        this.alertDialog=alertDialog;
    }

    public void initGetPdfFileInfoOnMoblie(){
        DocumentService.getDocumentService(mContext).initialPDFDocumentsInfo();
    }

    //Registers the network receiver on the activity and keeps it as the current activity.
    public void setCurrentActivity(Activity activity){
        // A null activity is ignored: neither the receiver registration nor the current activity
        // changes.
        if(activity!=null) {
            registerNetworkReceiverService(activity);
            currentRunningActivity = activity;
        }
    }
    public Activity currentActivity(){
        return currentRunningActivity;
    }
    private void registerNetworkReceiverService(Activity activity){
        if(networkReceiver == null){
            networkReceiver = new NetworkReceiver();
        }
        // The connectivity-change broadcast action, delivered to the receiver whenever network
        // state changes.
        IntentFilter intentFilter = new IntentFilter(
                "android.net.conn.CONNECTIVITY_CHANGE");

        // Each call registers the same receiver instance on the given activity;
        // unregisterNetworkReceiverService() undoes it for one activity.
        activity.registerReceiver(networkReceiver, intentFilter);
    }
    public void unregisterNetworkReceiverService(Activity activity){
        // Unregistering a receiver that is not registered on this activity throws
        // IllegalArgumentException; it is logged to Crashlytics and networkReceiver stays set.
        try {
            if (networkReceiver != null) {
                activity.unregisterReceiver(networkReceiver);
                networkReceiver = null;
            }
        }
        catch (IllegalArgumentException e)
        {
            Crashlytics.logException(e);
        }
    }
    public  void clearReferences(Activity activity){
        Activity currActivity = currentActivity();
        // Only the current activity reaches the unregister step. Any other activity passed in
        // changes nothing. A finishing activity is let go; one that is only paused stays current.
        if (activity.equals(currActivity)){
            if (activity.isFinishing()) {
                currentRunningActivity = null;
            }
            if(activity!=null){
                // currActivity equals the argument here, so the receiver is removed from the
                // activity that is going away.
                unregisterNetworkReceiverService(currActivity);

            }

        }
    }

    @SuppressLint("NewApi")
    public void setupActionBar(ActionBar actionBar)
    {


        // The service may be null or hold no structure; in those cases the title stays white and
        // its text stays empty.
        MenuStructureService menuStructureService = MenuStructureService.getMenuStructureService(mContext);

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayUseLogoEnabled(false);
        // Inflates with the current activity, so setCurrentActivity() must have run before this.
        View customActionBarView = LayoutInflater.from(currentRunningActivity).inflate(R.layout.custom_action_bar, null);

        TextView customActionBarTitleView = (TextView) customActionBarView.findViewById(R.id.title);

        //setup action bar custom


        String firstTitleActionbar = "";
        // All three must be present to apply the settings; otherwise only the title colour is set
        // and the bar keeps its theme background.
        if(menuStructureService==null || menuStructureService.getMenuStructure()==null ||  menuStructureService.getMenuStructure().actionBarSetting==null) {
            //default title colour
            customActionBarTitleView.setTextColor(Color.WHITE);
        }
        else {
            ActionBarSetting actionBarColorSettingObject = menuStructureService.getMenuStructure().actionBarSetting;
            // Color.argb packs the four channels into one int; for example alpha 255, red 0, green
            // 128, blue 255 gives 0xFF0080FF.
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.argb(actionBarColorSettingObject.backgroundColor.alpha, actionBarColorSettingObject.backgroundColor.red, actionBarColorSettingObject.backgroundColor.green, actionBarColorSettingObject.backgroundColor.blue)));
            customActionBarTitleView.setTextColor(Color.argb(actionBarColorSettingObject.textColor.alpha, actionBarColorSettingObject.textColor.red, actionBarColorSettingObject.textColor.green, actionBarColorSettingObject.textColor.blue));
            Drawable topRightBarButtonItem = getResources().getDrawable(R.drawable.top_right_bar_button_item);
            topRightBarButtonItem.setColorFilter(Color.argb(actionBarColorSettingObject.barItemColor.alpha, actionBarColorSettingObject.barItemColor.red, actionBarColorSettingObject.barItemColor.green, actionBarColorSettingObject.barItemColor.blue), PorterDuff.Mode.MULTIPLY);
        }

        //obtain the first item title action bar.
        if(menuStructureService==null ||
                menuStructureService.getMenuStructure()==null ||
                menuStructureService.getMenuStructure().tabMenu==null
                ){

        }
        else {
            // Only the first tab's title is used; a null or empty list leaves the title empty.
            List<AbstractTabMenuItem> tabMenuItems = menuStructureService.getMenuStructure().tabMenu.menuItems;
            if (tabMenuItems != null && !tabMenuItems.isEmpty()) {
                firstTitleActionbar = tabMenuItems.get(0).title;
            }
        }

        //attach the custom view to the action bar
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.LEFT);
        // The title text is set after attaching, on the same TextView found above.
        actionBar.setCustomView(customActionBarView, layoutParams);
        customActionBarTitleView.setText(firstTitleActionbar);


    }
    //set Action bar title
    public void setActionBarTitle(ActionBar actionBar,CharSequence title)
    {
        // Needs a custom view already set on this bar by setupActionBar(); otherwise
        // getCustomView() returns null.
        TextView customActionBarTitleView = (TextView)actionBar.getCustomView().findViewById(R.id.title);
        customActionBarTitleView.setText(title);
    }

    // This is for storing current number of unread notifications, this value will be used to show in the menu notification item
    public String getNumberOfUnreadNotification() {
        return numberOfUnreadNotifications==null? "0" :numberOfUnreadNotifications;
    }

    public void setNumberOfUnreadNotifications(String newNumberOfUnreadNotification) {
        ApplicationController.numberOfUnreadNotifications = newNumberOfUnreadNotification;
    }

    public BadgeView getViewBadger() {
        return viewBadger;
    }

    public void setViewBadger(BadgeView newViewBadger) {
        ApplicationController.viewBadger = newViewBadger;
    }

    /**
     * The flag is only stored here; whatever sets it decides what background means.
     */
    public boolean isFlagAppInBackground() {
        return isFlagAppInBackground;
    }

    public void setFlagAppInBackground(boolean isAppInBackground) {
        isFlagAppInBackground = isAppInBackground;
    }
    /* Detect current app is going to background or back to foreground state
    */
    public boolean wasInBackground()
    {
        // Returns false as soon as one tracked activity holds window focus; with an empty list it
        // returns true.
        for(Activity activity: activities)
        {
            if(activity.hasWindowFocus())
                return false;
        }
        return true;
    }
    /**
     * Holds a strong reference to the WebView until it is replaced.
     */
    public void setCurrentWebviewObject(WebView currentWebviewObject) {
        this.currentWebviewObject = currentWebviewObject;
    }

    public WebView getCurrentWebViewObject() {
        return currentWebviewObject;
    }
}
