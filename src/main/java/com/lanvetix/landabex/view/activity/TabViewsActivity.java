/*
 * Runs the app's main tabbed screen: a TabHost supplies only the strip of tab indicators, and a
 * view pager with paging turned off shows one fragment per tab, both built from the stored menu
 * structure. onCreate sets things up in a fixed order: view lookups and the shared context, a
 * one-time powered-by overlay animation, a location permission request, tab construction, a prompt
 * to turn on location and geofence setup. Each tab change runs through onTabChanged, which syncs
 * pager and tab host, recolours the bar, loads web content, checks version updates, fetches map
 * data and hides the bar on the shop tab. The lifecycle callbacks keep ApplicationController's
 * current-activity reference, the geofence requester's background flag and the popover menu in
 * step with the screen.
 */
package com.lanvetix.landabex.view.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvetix.landabex.ApplicationController;
import com.lanvetix.landabex.R;
import com.lanvetix.landabex.config.Constants;
import com.lanvetix.landabex.event.ButtonEventListener;
import com.lanvetix.landabex.event.CompleteEventListener;
import com.lanvetix.landabex.event.DownloadImageEventListener;
import com.lanvetix.landabex.event.IViewVersionControlManager;
import com.lanvetix.landabex.model.AbstractTabMenuItem;
import com.lanvetix.landabex.model.TabMenu;
import com.lanvetix.landabex.model.map.Geofence;
import com.lanvetix.landabex.model.map.Map;
import com.lanvetix.landabex.model.poweredby.PoweredBy;
import com.lanvetix.landabex.model.user.AppUser;
import com.lanvetix.landabex.model.versioncontrol.FeatureUpdateVersionControl;
import com.lanvetix.landabex.model.versioncontrol.VersionControl;
import com.lanvetix.landabex.service.AppUserService;
import com.lanvetix.landabex.service.GlobalConfigurationService;
import com.lanvetix.landabex.service.MainService;
import com.lanvetix.landabex.service.MapService;
import com.lanvetix.landabex.service.MenuStructureService;
import com.lanvetix.landabex.service.PoweredByService;
import com.lanvetix.landabex.service.VersionControlService;
import com.lanvetix.landabex.service.ViewSponserService;
import com.lanvetix.landabex.service.external.FusedLocationService;
import com.lanvetix.landabex.service.intent.GeofenceRequester;
import com.lanvetix.landabex.util.AppHelper;
import com.lanvetix.landabex.util.MarshMallowPermission;
import com.lanvetix.landabex.util.MessageBox;
import com.lanvetix.landabex.util.ServiceUtil;
import com.lanvetix.landabex.view.adapter.TabViewPager;
import com.lanvetix.landabex.view.adapter.TabsPagerAdapter;
import com.lanvetix.landabex.view.fragment.AbstractWebViewFragmentBase;
import com.lanvetix.landabex.view.fragment.LocationFinderFragment;
import com.lanvetix.landabex.view.fragment.RawWebViewFragment;
import com.lanvetix.landabex.view.fragment.WebViewFragment;
import com.lanvetix.landabex.view.widgets.PopoverMenuProvider;

import java.util.List;

/**
 * The activity is its own tab-change listener. Most tab-related decisions compare a fragment's
 * exact class (getClass() ==), so a subclass of WebViewFragment or RawWebViewFragment would not
 * match those branches.
 */
@SuppressLint("NewApi")
public class TabViewsActivity extends FragmentActivity implements TabHost.OnTabChangeListener {

    private final String TAG = "TabViewsActivity";
    /**
     * Request code for the system location-settings screen; onActivityResult acts only on this
     * code and relaunches AppInitializeActivity when it comes back.
     */
    private static final int REQUEST_OPEN_LOCATION_SERVICE = 1;
    /**
     * Code that onRequestPermissionsResult matches; on a grant in the first result slot the fused
     * location client is started.
     */
    public static final int REQUEST_PERMISSION_ACCESS_LOCATION = 5;

    /**
     * Created at most once, by checkGcmWasRegistered, and only while no registration id is stored;
     * onDestroy unregisters it only when it was created.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Application context taken from ApplicationController in initializeView; every service lookup
     * in this class goes through it, so initializeView must run before the other setup steps in
     * onCreate.
     */
    private Context context;
    private TabWidget mTabWidget;
    private TabHost mTabHost;
    private TabViewPager mViewPager;
    private TabsPagerAdapter mTabPagerAdapter;
    private HorizontalScrollView mHorizontalScrollView;

    private PopoverMenuProvider popoverMenu;
    private View menuPopoverView;

    /**
     * Colour settings of the tab menu, set in initializeView and read by setupUnselectedTabColor
     * and setupSelectedTabBarColor each time the tab bar is recoloured.
     */
    private TabMenu tabMenuColorSettingObject;
    private Toast toast;
    private View mTabHostView;
    /**
     * Panel of the powered-by overlay; it is set to null once the overlay has slid away, so any
     * later use must check it for null first.
     */
    private FrameLayout powerByLandaBexView;
    /**
     * Index of the selected tab, updated in onTabChanged and carried across recreation under the
     * bundle key "CurrentTabPosition".
     */
    private int currentTabPosition;
    /**
     * Created in onCreate before initializePoweredByLandaBex and the popover code post delayed
     * runnables to it.
     */
    private Handler showNotificationHandler;
    private Handler showTabHostHandler;
    /**
     * Width of one tab slot: the screen width divided by TABVIEW_STATIC_PAGE_COUNT. With a 1080 px
     * screen and a count of 5 each slot would be 216 px; adjustTabWidth uses it once there are at
     * least that many tabs.
     */
    private int tabWidth;
    /**
     * Non-null only when the stored map has at least one geofence, which is why onResume and
     * onPause check it before use.
     */
    private GeofenceRequester geofenceRequester;

    // Spinner Animation
    private AnimationDrawable spinner;

    /**
     * Time in milliseconds of the back press that last showed the exit toast; starting at 0 makes
     * the first press always show the toast.
     */
    private long lastBackPressTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A non-null bundle means the system is recreating this activity, so restartApplication is
        // called before anything else is set up.
        if (savedInstanceState != null) {
            ApplicationController.getInstance().restartApplication();
        }
        super.onCreate(savedInstanceState);

        // Current before the action bar and the popover menu are inflated with it.
        ApplicationController.getInstance().setCurrentActivity(this);
        // Also added to the controller's list of activities.
        ApplicationController.getInstance().activities.add(this);

        // When the controller has flagged the app as being in the background, the task is pushed
        // back behind other apps at once; the flag is then cleared, so only this one launch is
        // sent back.
        if (ApplicationController.getInstance().isFlagAppInBackground()) {
            moveTaskToBack(true);
        }
        ApplicationController.getInstance().setFlagAppInBackground(false);

        // action bar overlays the content
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // Comes after requestWindowFeature, which the framework accepts only before the content
        // view is set.
        setContentView(R.layout.tabhost);

        // Integer division, so any remainder pixels are dropped; the last tab gets a small
        // correction in adjustTabWidth on newer platforms.
        tabWidth = AppHelper.getScreenWidth(this) / Constants.TABVIEW_STATIC_PAGE_COUNT;
        // Must exist before initializePoweredByLandaBex, whose animation callbacks post to it.
        showNotificationHandler = new Handler();

        // Has to run first because it sets context, which every later step passes to the services.
        initializeView();

        // The overlay's animation callbacks read mTabPagerAdapter, but they only run on later
        // frames, after initializeTabMenus has created the adapter further down in this method.
        initializePoweredByLandaBex();

        // Issued before the tabs are built; the answer comes back later through
        // onRequestPermissionsResult.
        requestPermissionAccessLocation();

        initializeTabMenus();

        // May show a dialog whose positive button leads to onActivityResult and a relaunch of
        // AppInitializeActivity.
        checkTurnOnLocationService();

        // Last step, after the permission request, so the requester is created only once the map
        // data has been checked for geofences.
        initializeGeofence();

    }

    /**
     * Called on every tab change; because the field is checked for null, no more than one receiver
     * is ever registered, however often the tab changes.
     */
    private void checkGcmWasRegistered() {
        AppUser appUser = AppUserService.getAppUserService(context).getAppUser();
        // While no id is stored, one receiver is built and registered; it saves the id that the
        // registration broadcast carries.
        if (mRegistrationBroadcastReceiver == null && (appUser.gcmRegistrationId == null || appUser.gcmRegistrationId.isEmpty())) {
            mRegistrationBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The extra key is matched by exact spelling, so the sender must use
                    // "registerationId" as written here.
                    String registrationId = intent.getStringExtra("registerationId");
                    AppUser appUser = AppUserService.getAppUserService(context).getAppUser();
                    appUser.gcmRegistrationId = registrationId;
                    // The id is written back through the service, so it persists beyond this
                    // activity; the parameter named context here shadows the field.
                    AppUserService.getAppUserService(context).saveAppUser(appUser);
                }

            };
            // Uses LocalBroadcastManager, so only broadcasts sent inside this app process with the
            // REGISTRATION_COMPLETE action reach the receiver.
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter(Constants.REGISTRATION_COMPLETE));
        }
    }

    /***************************************
     * DISPLAY VIEW METHODS
     ***************************************/
    private void initializeView() {
        // The action bar is set up before any tab code runs, because onTabChanged writes the tab
        // title into it.
        ApplicationController.getInstance().setupActionBar(getActionBar());

        // setup tab animation
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        // The strip must use android.R.id.tabs, the id TabHost.setup looks for.
        mTabWidget = (TabWidget) findViewById(android.R.id.tabs);
        powerByLandaBexView = (FrameLayout) findViewById(R.id.hidden_panel);
        mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollview);
        mTabHostView = findViewById(R.id.tabhost);
        // Keeps the tab host drawn above the overlay panel until the powered-by animation changes
        // the order.
        mTabHostView.bringToFront();

        // context
        context = ApplicationController.getInstance().getApplicationContext();
        // popover menu settings
        this.popoverMenu = new PopoverMenuProvider(
                MenuStructureService.getMenuStructureService(context).getMenuStructure().popoverMenu);

        // menu structure for tabs
        tabMenuColorSettingObject = MenuStructureService.getMenuStructureService(context).getMenuStructure().tabMenu;

        // Marks the sponsor view as not yet shown each time this screen is created.
        ViewSponserService.getViewSponserService(context).setSponsorViewHasShown(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onRestoreInstanceState.
        outState.putInt("CurrentTabPosition", currentTabPosition);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate has built the tabs, so it only overwrites the field; it does
        // not change which tab is selected.
        currentTabPosition = savedInstanceState.getInt("CurrentTabPosition");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the location-settings request is handled, and resultCode is not checked, so leaving
        // the settings screen by any route takes this path.
        switch (requestCode) {
            case REQUEST_OPEN_LOCATION_SERVICE:
                AppUserService appUserService = AppUserService.getAppUserService(context);
                // The user is marked authenticated and the record is saved before the relaunch, so
                // the restarted flow reads the updated state.
                appUserService.setUserAuthenticated(true);
                AppUser appUser = appUserService.getAppUser();
                appUserService.saveAppUser(appUser); // save the appUser object to preferences
                Intent intentApp = new Intent(context, AppInitializeActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing AppInitializeActivity and clears
                // the activities above it instead of stacking a new copy; this screen then
                // finishes itself.
                intentApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                ApplicationController.getInstance().currentActivity().startActivity(intentApp);
                finish();
                break;
        }
        // Every request code, handled or not, is still passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again as current because onPause and onStop both call clearReferences on this
        // activity.
        ApplicationController.getInstance().setCurrentActivity(this);

        // Reapplies the tab colours for whichever tab is selected now.
        setupTabBarColor(mTabHost);

        // This local shadows the field of the same name.
        int currentTabPosition = mTabHost.getCurrentTab();
        if (mTabPagerAdapter.getItem(currentTabPosition).getClass() == WebViewFragment.class) {
            // Restores the static web view feature, which another screen may have changed while
            // this one was paused.
            WebViewFragment.setCurrentWebviewFeature(mTabPagerAdapter.getTabMenuItemFeatureType(currentTabPosition));
        }

        // Geofences are fetched again on each resume. When onPause had marked the requester as
        // backgrounded, the flag is cleared and a fresh location request is built before
        // updateGeofenceLocation runs.
        if (geofenceRequester != null) {
            MapService.getMapService(context).getGeofencesForMobileAppService(new CompleteEventListener() {
                @Override
                public void onCompleted() {
                    if (geofenceRequester.isAppInbackground()) {
                        geofenceRequester.setAppInbackground(false);
                        geofenceRequester.createLocationRequest();
                    }
                    geofenceRequester.updateGeofenceLocation();
                }
            });

        }
        // Shows the popover again when unread notifications arrived while the screen was away.
        showPopOverMenuWhenHaveNotification();
        // System.gc is only a hint to the VM; it does not force a collection.
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the controller's reference so a paused activity is not treated as current.
        ApplicationController.getInstance().clearReferences(this);

        // dismiss popover menu
        if (popoverMenu.getPopupWindow().isShowing()) {
            // A popup still showing when the activity goes away would lose its window, so it is
            // closed here.
            popoverMenu.getPopupWindow().dismiss();
        }

        if (geofenceRequester != null) {
            // Foreground updates stop and the background flag is set, which onResume checks to
            // rebuild the request when the user returns.
            geofenceRequester.stopLocationUpdates();
            // when back to app, this method will update geofence for current App user
            geofenceRequester.setAppInbackground(true);
            geofenceRequester.createLocationRequest();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ApplicationController.getInstance().clearReferences(this);
        // Any progress HUD is closed once the screen is no longer visible.
        ApplicationController.getInstance().dismissProgressHUD();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver exists only if checkGcmWasRegistered created it on some tab change.
        if (mRegistrationBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        }
        // unbind drawable
        AppHelper.unbindDrawables(mTabHostView);

        // null all objects
        mTabHost = null;
        // After these fields are cleared, the methods that read them without a null check would
        // throw; showOrHideTabMenus, setCurrentTabView and clearPopOverMenu check for null first.
        mTabHostView = null;
        mTabPagerAdapter = null;
        mViewPager = null;
        popoverMenu = null;
        System.gc();
    }

    @Override
    public void onTrimMemory(int level) {
        if (Constants.ALLOW_TO_LOG) {
            Log.w("MemoryWarning", "onTrimMemory level:" + level);
        }
        // Only the listed levels free pages; the other running levels (moderate and low) fall
        // through and only reach the base class and the gc hint.
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                AppHelper.checkingMemoryAvailable(this);
                // The adapter is told to drop pager items to give back memory.
                mTabPagerAdapter.detroyItemsOnLowMemory(mViewPager);
                break;
        }
        super.onTrimMemory(level);
        System.gc();
    }

    @Override
    @SuppressLint("ShowToast")
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks back through the current tab's web history, except on the shop tab;
        // only with no history left does the two-press exit apply.
        boolean isKeyHandled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final int currentTabIndex = mTabHost.getCurrentTab();
            String currentTabFeature = mTabPagerAdapter.getTabMenuItemFeatureType(currentTabIndex);
            Fragment currentViewPage = mTabPagerAdapter.getItem(currentTabIndex);

            // isAssignableFrom accepts any subclass of AbstractWebViewFragmentBase, unlike the
            // exact class checks used elsewhere in this class.
            if (currentViewPage != null
                    && AbstractWebViewFragmentBase.class.isAssignableFrom(currentViewPage.getClass())) {
                AbstractWebViewFragmentBase mCurrentViewFragmentBase = (AbstractWebViewFragmentBase) currentViewPage;
                if (mCurrentViewFragmentBase != null) {
                    WebView webview = mCurrentViewFragmentBase.getWebView();
                    // The shop tab is matched against the literal "shop" ignoring case, so on that
                    // tab Back never steps through web history.
                    if (webview != null && webview.canGoBack() && !currentTabFeature.equalsIgnoreCase("shop")) {
                        webview.goBack();
                        return true;
                    }
                }
            }

            // Two presses within 4000 ms pass the key on. Example: a press at 10000 ms shows the
            // toast and stores 10000; a press at 12500 fails 10000 < 8500 and goes to the else
            // branch; a press at 15000 passes 10000 < 11000 and shows the toast again.
            if (lastBackPressTime < System.currentTimeMillis() - 4000) {
                toast = Toast.makeText(this,
                        getString(R.string.double_tap_back_to_close_app), Toast.LENGTH_SHORT);
                toast.show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                if (toast != null) {
                    toast.cancel();
                }
                // The framework's default handling of Back leads to onBackPressed, which here
                // moves the task to the background rather than finishing.
                isKeyHandled = super.onKeyDown(keyCode, event);
            }
        }
        // False is returned for other keys and for a first back press, which only shows the toast.
        return isKeyHandled;
    }

    /**
     * The whole task goes to the background and the activity stays alive, so returning to the app
     * shows this screen as it was left.
     */
    @Override
    public void onBackPressed() {
        // move app to background
        moveTaskToBack(true);
    }

    /***************************************
     * ACTION BAR METHODS
     ***************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The menu holds the menu_popover item that onOptionsItemSelected toggles and that anchors
        // the drop-down.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The popover item toggles the popup: it opens when hidden and closes when already
        // showing.
        if (R.id.menu_popover == item.getItemId()) {
            if (!popoverMenu.getPopupWindow().isShowing()) {
                // update badge view pop over menu with number of unread
                // notification
                AppHelper.updateBadgeViewWithNumberOfNotification(ApplicationController.getInstance()
                        .getNumberOfUnreadNotification());
                // The badge count is refreshed before the popup opens, then the popup is anchored
                // below the view found by getPopoverMenuView.
                popoverMenu.getPopupWindow().showAsDropDown(getPopoverMenuView());
            } else {
                popoverMenu.getPopupWindow().dismiss();
            }
        } else {
            // Items other than the popover item go to the base class, whose result is returned.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /***************************************
     * GEOFENCE METHODS
     ***************************************/
    private void initializeGeofence() {
        // getMap is dereferenced directly here, so this assumes MapService always returns a map
        // object.
        List<Geofence> listOfGeofence = MapService.getMapService(context).getMap().getListOfGeofences();
        if (listOfGeofence != null && listOfGeofence.size() > 0) {
            // Receives the controller's current activity, which onCreate set to this activity.
            geofenceRequester = GeofenceRequester.getGeofenceRequester(getApplicationContext(), ApplicationController
                    .getInstance().currentActivity());
        }
    }


    /***************************************
     * PERMISSION PROGRESS METHODS FOR M VERSION
     ***************************************/

    private void requestPermissionAccessLocation() {
        List<Geofence> listOfGeofence = MapService.getMapService(context).getMap().getListOfGeofences();
        // Fine location is requested when any tab has the Location feature or when the map has
        // geofences; otherwise nothing is asked.
        if (haveLocationFeature()
                || (listOfGeofence != null && listOfGeofence.size() > 0)) {
            if (!MarshMallowPermission.getInstant(this).checkPermissionForAccessFineLocation()) {
                MarshMallowPermission.getInstant(this).requestPermissionForAccessFineLocation();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_ACCESS_LOCATION:
                // An empty results array, which the platform returns when the request was
                // interrupted, counts as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    FusedLocationService.getFusedLocationService(context, TabViewsActivity.this).initialGoogleApiClient();
                }
                // Other request codes are ignored and the base class is not called.
                break;
        }
    }

    private void checkTurnOnLocationService() {
        // The prompt appears only when location services are off and no global mobile
        // configuration is stored; a stored configuration is treated as a sign that the prompt was
        // already shown.
        boolean locationServiceIsDisabled = !ServiceUtil.isLocationServiceEnabled(context);
        boolean turnOnLocationServiceHasShown = GlobalConfigurationService.getGlobalConfigurationService(context)
                .getGlobalMobileConfiguration() != null;
        if (locationServiceIsDisabled && !turnOnLocationServiceHasShown) {
            // The listener receives which button was pressed as buttonType, together with the
            // dialog and its builder.
            MessageBox.getInstance().SettingIgnore(
                    ApplicationController.getInstance().getString(R.string.warning),
                    ApplicationController.getInstance().getString(R.string.location_always_usage_description), this,
                    new ButtonEventListener() {
                        @Override
                        public void onButtonClick(final AlertDialog.Builder builder, final DialogInterface dialog, boolean buttonType) {
                            // The configuration flag is set whichever button is pressed, before
                            // the network check.
                            GlobalConfigurationService.getGlobalConfigurationService(context).setConfigurationToEnableLocationService(true);
                            if (ServiceUtil.haveNetworkConnectivity(context)) {
                                // With a network connection only buttonType true acts: it opens
                                // the location settings with REQUEST_OPEN_LOCATION_SERVICE, so the
                                // return lands in onActivityResult.
                                if (buttonType) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    ApplicationController.getInstance().currentActivity().startActivityForResult(intent,
                                            REQUEST_OPEN_LOCATION_SERVICE);
                                    dialog.cancel();
                                }
                            } else {
                                // Without connectivity the passed builder is used to create and
                                // show one more alert.
                                final AlertDialog alert = builder.create();
                                alert.show();
                            }

                        }
                    });
        }
    }

    /***************************************
     * POWER BY METHODS
     ***************************************/
    private void initializePoweredByLandaBex() {
        // Power by LandaBex
        PoweredBy poweredBy = PoweredByService.getPoweredByService(context).getPoweredBy();
        // The overlay plays only when the feature is on and it has not played before; the showed
        // flag is saved before any animation starts, so later launches skip it even if this setup
        // then fails.
        if (poweredBy != null && poweredBy.isFeatureOn() && !poweredBy.isShowed()) {
            try {
                poweredBy.setShowed(true);
                PoweredByService.getPoweredByService(context).savePoweredBy(poweredBy);

                // The panel was already looked up in initializeView; it is hidden here until
                // slideUp begins.
                powerByLandaBexView = (FrameLayout) findViewById(R.id.hidden_panel);
                powerByLandaBexView.setVisibility(View.GONE);
                // ImageVIew Shadow
                ImageView powerByShadow = (ImageView) powerByLandaBexView.findViewById(R.id.powerByShadow);
                powerByShadow.bringToFront();
                ImageView powerByLandaBexImageView = (ImageView) powerByLandaBexView
                        .findViewById(R.id.powerByImageView);
                powerByLandaBexImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A tap opens the configured URL in a browser only when the URL is not
                        // empty.
                        if (!poweredBy.getUrlPoweredBy().isEmpty()) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(poweredBy
                                    .getUrlPoweredBy()));
                            startActivity(browserIntent);
                        }
                    }

                });

                powerByLandaBexImageView.setClickable(true);

                // Animation with spinner
                ImageView imageView = (ImageView) findViewById(R.id.powerByImageGear);

                // Get the background, which has been compiled to an AnimationDrawable object.
                spinner = (AnimationDrawable) imageView.getBackground();

                // Start the animation (looped playback by default).
                spinner.start();

                // The height of the powered-by drawable sets how far the tab host slides.
                Drawable drawablePowerby = getResources().getDrawable(R.drawable.power_by_landabex);
                final int height = drawablePowerby.getIntrinsicHeight();

                // Type value 0 is Animation.ABSOLUTE, so values are pixels: Y moves from 0 to
                // -height. With a 150 px drawable the tab host rises 150 px and uncovers the panel
                // below.
                TranslateAnimation slideUp = new TranslateAnimation(0, 0, 0, 0, 0, 0, 0, -height);
                slideUp.setDuration(500);
                // The slide starts one second after startAnimation and lasts half a second.
                slideUp.setStartOffset(1000);
                slideUp.setInterpolator(new AccelerateDecelerateInterpolator());
                // fillAfter holds the tab host at its raised position until slideDown moves it
                // back.
                slideUp.setFillAfter(true);

                // The reverse move, from -height back to 0, started later from the handler in
                // slideUp's end callback.
                final TranslateAnimation slideDown = new TranslateAnimation(0, 0, 0, 0, 0, -height, 0, 0);
                slideDown.setDuration(500);
                slideDown.setInterpolator(new AccelerateDecelerateInterpolator());
                slideDown.setFillAfter(true);

                // The listener is attached after startAnimation, but in the same main-thread call,
                // before any frame runs the animation, so its callbacks still fire.
                mTabHostView.startAnimation(slideUp);
                slideUp.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // disable touch event on all views
                        disableTouchOnViewGroup((ViewGroup) mTabHostView);

                        // Only the first pager item is checked; when it is a WebViewFragment or
                        // RawWebViewFragment its pull-to-refresh layout is disabled for as long as
                        // the overlay shows.
                        if (mTabPagerAdapter.getItem(0).getClass() != LocationFinderFragment.class) {

                            AbstractWebViewFragmentBase fragment = null;
                            if (mTabPagerAdapter.getItem(0).getClass() == WebViewFragment.class) {
                                fragment = (WebViewFragment) mTabPagerAdapter.getItem(0);
                            } else if (mTabPagerAdapter.getItem(0).getClass() == RawWebViewFragment.class) {
                                fragment = (RawWebViewFragment) mTabPagerAdapter.getItem(0);
                            }

                            if (fragment != null && fragment.getView() != null) {
                                try {
                                    View pullToRefreshView = fragment.getView().findViewById(R.id.ptr_layout);
                                    if (pullToRefreshView != null) {
                                        pullToRefreshView.setEnabled(false);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }

                        // The panel becomes visible as the tab host begins to slide and uncovers
                        // it.
                        powerByLandaBexView.setVisibility(View.VISIBLE);

                        // dismiss popover menu after a delay
                        showNotificationHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Runs one second after the slide begins, so a popover that opened
                                // in the meantime is closed while the overlay shows.
                                popoverMenu.getPopupWindow().dismiss();
                            }
                        }, 1000);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The panel is brought in front and the action bar hidden while the
                        // overlay holds the screen.
                        powerByLandaBexView.setVisibility(View.VISIBLE);
                        powerByLandaBexView.bringToFront();
                        getActionBar().hide();
                        // The overlay shows for poweredBy.getDuration() seconds: a duration of 3
                        // gives a delay of 3000 ms before slideDown starts.
                        showTabHostHandler = new Handler();
                        showTabHostHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mTabHostView.startAnimation(slideDown);
                            }
                        }, poweredBy.getDuration() * 1000);
                    }
                });

                slideDown.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // As the tab host slides back it is put in front of the panel again and
                        // the action bar returns.
                        mTabHostView.bringToFront();
                        getActionBar().show();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The end of slideDown undoes the start of slideUp: the panel is hidden,
                        // touch comes back and pull-to-refresh on the first item is enabled again.
                        powerByLandaBexView.setVisibility(View.GONE);
                        // enable touch event on all views
                        enableTouchOnViewGroup((ViewGroup) mTabHostView);

                        // The same first-item check as in slideUp's start callback, so the
                        // pull-to-refresh layout disabled there is the one enabled here.
                        if (mTabPagerAdapter.getItem(0).getClass() != LocationFinderFragment.class) {

                            AbstractWebViewFragmentBase fragment = null;
                            if (mTabPagerAdapter.getItem(0).getClass() == WebViewFragment.class) {
                                fragment = (WebViewFragment) mTabPagerAdapter.getItem(0);
                            } else if (mTabPagerAdapter.getItem(0).getClass() == RawWebViewFragment.class) {
                                fragment = (RawWebViewFragment) mTabPagerAdapter.getItem(0);
                            }

                            if (fragment != null && fragment.getView() != null) {
                                try {
                                    View pullToRefreshView = fragment.getView().findViewById(R.id.ptr_layout);
                                    if (pullToRefreshView != null) {
                                        pullToRefreshView.setEnabled(true);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // stop spinner animation
                        spinner.stop();
                        // Both fields are cleared once the overlay is done. setVisibilityTabWidget
                        // checks powerByLandaBexView for null for this reason.
                        spinner = null;

                        // From here on the panel is gone for good for this activity instance.
                        powerByLandaBexView = null;

                        // show popover menu if have any notification
                        showPopOverMenuWhenHaveNotification();

                    }
                });

            } catch (Exception e) {
                // Any failure during setup is logged only when logging is allowed; the overlay is
                // then skipped, and since the showed flag may already be saved it will not be
                // retried on a later launch.
                if (Constants.ALLOW_TO_LOG) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    // disable touch event on all views
    private void disableTouchOnViewGroup(ViewGroup viewGroup) {
        // Walks the tree depth first and disables every descendant; the group passed in keeps its
        // own enabled state.
        int childCount = viewGroup.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View view = viewGroup.getChildAt(index);
            view.setEnabled(false);
            if (view instanceof ViewGroup) {
                disableTouchOnViewGroup((ViewGroup) view);
            }
        }
    }

    // enable touch event on all views
    private void enableTouchOnViewGroup(ViewGroup viewGroup) {
        // Mirrors disableTouchOnViewGroup and enables every descendant, including any that were
        // disabled before the overlay began.
        int childCount = viewGroup.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View view = viewGroup.getChildAt(index);
            view.setEnabled(true);
            if (view instanceof ViewGroup) {
                enableTouchOnViewGroup((ViewGroup) view);
            }
        }
    }

    /***************************************
     * TAB MENU METHODS
     ***************************************/
    private void initializeTabMenus() {
        // A local of the same name as the field; both are read from the same menu structure.
        TabMenu tabMenuColorSettingObject = MenuStructureService.getMenuStructureService(context)
                .getMenuStructure().tabMenu;

        // create tabhost
        mTabHost = (TabHost) findViewById(R.id.tabhost);
        // setup() must be called before tabs are added to a TabHost found with findViewById.
        mTabHost.setup();
        // The listener is attached before any tab is added; the first addTab already makes tab 0
        // current and fires onTabChanged.
        mTabHost.setOnTabChangedListener(this);

        // The bar background is built from the stored ARGB parts of backgroundColor.
        mTabHost.getTabWidget().setBackgroundColor(
                Color.argb(tabMenuColorSettingObject.backgroundColor.alpha,
                        tabMenuColorSettingObject.backgroundColor.red,
                        tabMenuColorSettingObject.backgroundColor.green,
                        tabMenuColorSettingObject.backgroundColor.blue));

        // create tabs fragment presenter
        mTabPagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(), MenuStructureService
                .getMenuStructureService(context).getMenuStructure());

        // create View Pager Content Views
        mViewPager = (TabViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(mTabPagerAdapter);
        // Swiping between pages is turned off, so pages change through setCurrentTabView when a
        // tab is selected.
        mViewPager.setPagingEnabled(false);
        // Up to four pages on each side of the current one are kept alive, so switching tabs keeps
        // their fragments and web views.
        mViewPager.setOffscreenPageLimit(4);
        int tabsCount = mViewPager.getAdapter().getCount();
        for (int index = 0; index < mTabPagerAdapter.getCount(); index++) {
            // Each tab's tag is its index as a string, matching its position in the adapter.
            TabHost.TabSpec mTabSpec = mTabHost.newTabSpec(String.valueOf(index));
            // Inflated with the tab widget as parent for layout params but not attached; TabHost
            // attaches it when the tab is added.
            View tabIndicatorView = LayoutInflater.from(this).inflate(R.layout.tabhost_indicator,
                    mTabHost.getTabWidget(), false);
            mTabSpec.setIndicator(tabIndicatorView);

            // text color
            TextView tabBarTitleTextView = (TextView) tabIndicatorView.findViewById(R.id.title_tab);
            tabBarTitleTextView.setText(mTabPagerAdapter.getPageTitle(index));
            tabBarTitleTextView.setTextColor(Color.LTGRAY);

            RelativeLayout relativeLayout = (RelativeLayout) tabIndicatorView.findViewById(R.id.re_tab_root);
            // Called before addTab, so inside adjustTabWidth the widget's tab count equals this
            // tab's index.
            adjustTabWidth(relativeLayout, tabsCount);

            // selection indicator color
            final ImageView tabBarIconImageView = (ImageView) tabIndicatorView.findViewById(R.id.icon_tab);
            // A neutral grey tint until setupTabBarColor applies the configured colours.
            tabBarIconImageView.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);

            CharSequence url = mTabPagerAdapter.getTabIconRelativeUrl(index);
            // A tab with an icon URL gets its image later, when the download callback fires; a tab
            // without one shows the bundled default drawable at once.
            if (url != null && url.length() > 0) {
                MainService
                        .getMainService(context)
                        .downloadTabMenuIconImage(url.toString(), new DownloadImageEventListener() {
                            @Override
                            public void onCompleted(Bitmap downloadedBitmap) {
                                tabBarIconImageView.setImageBitmap(downloadedBitmap);
                            }
                        });
            } else {
                tabBarIconImageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.notifikationer));
            }

            // Each tab gets an empty content view from TabFactory; what is seen comes from the
            // pager.
            addTab(this, mTabHost, mTabSpec);
        }
        // Selects the configured start tab once all tabs exist.
        setStartScreenOnTabView();
    }

    @Override
    public void onTabChanged(String tabId) {

        // dismiss popover menu
        clearPopOverMenu();

        // get tab position in array of tabs
        currentTabPosition = mTabHost.getCurrentTab();

        // update title
        ApplicationController.getInstance().setActionBarTitle(getActionBar(),
                mTabPagerAdapter.getPageTitle(currentTabPosition));

        // set tab screen view
        setCurrentTabView(currentTabPosition);
        // trying to load webview if that tab is webview
        handleLoadWebViewOnTabChanged(currentTabPosition);
        // check if have any new version control
        handleIfVersionIsChanged(currentTabPosition);
        // reload data
        reloadDataOnTabChanged(currentTabPosition);

        // Called on each tab change, but registers a receiver only once and only while no id is
        // stored.
        checkGcmWasRegistered();

        // hide or show tab menus
        showOrHideTabMenus();

    }


    /**
     * Wraps TabHost.addTab so that every spec receives the empty content factory first.
     */
    private void addTab(TabViewsActivity activity, TabHost tabHost, TabHost.TabSpec spec) {
        // Attach a Tab view factory to the spec
        spec.setContent(new TabFactory(activity));
        tabHost.addTab(spec);
    }

    private void setupUnselectedTabColor(TabHost tabhost) {
        for (int index = 0; index < tabhost.getTabWidget().getChildCount(); index++) {
            // A value of 0 means no inactive tint is configured and grey is used. A configured
            // colour of alpha 0 and all channels 0 also gives 0 and falls back to grey.
            int unselectedTabColor = 0;
            if (tabMenuColorSettingObject.inactiveTintColor != null) {
                unselectedTabColor = Color.argb(tabMenuColorSettingObject.inactiveTintColor.alpha,
                        tabMenuColorSettingObject.inactiveTintColor.red,
                        tabMenuColorSettingObject.inactiveTintColor.green,
                        tabMenuColorSettingObject.inactiveTintColor.blue);
            }

            // Clears any highlight a previously selected tab left behind.
            tabhost.getTabWidget().getChildAt(index).setBackgroundColor(Color.TRANSPARENT);
            View tabIndicatorView = tabhost.getTabWidget().getChildTabViewAt(index);
            TextView tabBarTitleTextView = (TextView) tabIndicatorView.findViewById(R.id.title_tab);
            tabBarTitleTextView.setTextColor(unselectedTabColor == 0 ? Color.LTGRAY : unselectedTabColor);

            ImageView tabBarIconImageView = (ImageView) tabIndicatorView.findViewById(R.id.icon_tab);
            tabBarIconImageView.setColorFilter(unselectedTabColor == 0 ? Color.LTGRAY : unselectedTabColor,
                    PorterDuff.Mode.MULTIPLY);
        }
    }

    private void setupSelectedTabBarColor(TabHost tabhost, int selectedTabPosition) {
        // The selected tab gets the selectionIndicatorColor background, and its title and icon
        // take textColor.
        tabhost.getTabWidget().getChildAt(selectedTabPosition)
                .setBackgroundColor(
                        Color.argb(tabMenuColorSettingObject.selectionIndicatorColor.alpha,
                                tabMenuColorSettingObject.selectionIndicatorColor.red,
                                tabMenuColorSettingObject.selectionIndicatorColor.green,
                                tabMenuColorSettingObject.selectionIndicatorColor.blue));

        View tabIndicatorView = tabhost.getTabWidget().getChildTabViewAt(selectedTabPosition);
        TextView tabBarTitleTextView = (TextView) tabIndicatorView.findViewById(R.id.title_tab);
        tabBarTitleTextView.setTextColor(Color.argb(tabMenuColorSettingObject.textColor.alpha,
                tabMenuColorSettingObject.textColor.red, tabMenuColorSettingObject.textColor.green,
                tabMenuColorSettingObject.textColor.blue));

        ImageView tabBarIconImageView = (ImageView) tabIndicatorView.findViewById(R.id.icon_tab);
        // MULTIPLY tints the icon by multiplying its pixels with the colour, so white areas take
        // the colour exactly.
        tabBarIconImageView.setColorFilter(Color.argb(tabMenuColorSettingObject.textColor.alpha,
                tabMenuColorSettingObject.textColor.red, tabMenuColorSettingObject.textColor.green,
                tabMenuColorSettingObject.textColor.blue), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Unselected colours are applied to every tab first; the selected pass then overwrites only
     * the current one, so order matters.
     */
    private void setupTabBarColor(TabHost tabhost) {
        setupUnselectedTabColor(tabhost);
        setupSelectedTabBarColor(tabhost, tabhost.getCurrentTab());
    }

    /**
     * A {@link TabHost.TabContentFactory} that creates an empty content view to satisfy
     * {@link TabHost.TabSpec#setContent(TabHost.TabContentFactory)}. The content view
     * itself is not shown; the pages are provided by the view pager.
     */
    static class TabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        public TabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            // A zero-size placeholder, enough to satisfy TabHost while the pager shows the real
            // content.
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);

            return v;
        }
    }

    /***************************************
     * POPOVER MENU METHODS
     ***************************************/
    public PopoverMenuProvider getPopoverMenuProvider() {
        return this.popoverMenu;
    }

    public View getPopoverMenuView() {
        // Looked up once and cached; while the view is not found the lookup is tried again on the
        // next call.
        if (menuPopoverView == null) {
            menuPopoverView = findViewById(R.id.menu_popover);
        }
        return menuPopoverView;
    }

    public void updateBadgeView(final String numberOfUnreadNotifications) {
        if (ApplicationController.getInstance().getViewBadger() != null) {
            // Both branches set the same text and show the badge; when the popup is open the
            // update goes through runOnUiThread, which runs it at once on the UI thread and posts
            // it from any other.
            if (!popoverMenu.getPopupWindow().isShowing()) {
                ApplicationController.getInstance().getViewBadger().setText(numberOfUnreadNotifications);
                ApplicationController.getInstance().getViewBadger().show();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ApplicationController.getInstance().getViewBadger().setText(numberOfUnreadNotifications);
                        ApplicationController.getInstance().getViewBadger().show();
                    }
                });
            }
        }
    }

    /***************************************
     * TABS METHODS
     ***************************************/

    private void handleIfVersionIsChanged(int currentTabPosition) {
        VersionControlService versionControlService = VersionControlService.getVersionControlService(context);
        VersionControl appVersionControl = versionControlService.getVersionControl();
        // A major update only triggers the reinstall alert; the per-feature checks below are
        // skipped.
        if (appVersionControl.hasMajorUpdate) {
            // must reinstall app
            MessageBox.getInstance().alertWhenHavingMajorChange();
        } else {
            // alert to users if feature is changed
            String featureTypeString = mTabPagerAdapter.getTabMenuItemFeatureType(currentTabPosition);
            // A null result means no update is recorded for this tab's feature.
            FeatureUpdateVersionControl featureUpdateVersionControl = versionControlService.getFeatureUpdateVersionControl(
                    appVersionControl, featureTypeString);

            Fragment currentTabViewFragment = mTabPagerAdapter.getItem(currentTabPosition);
            // Only fragments implementing IViewVersionControlManager take part; for other
            // fragments neither the alert nor any view-state change happens.
            if (currentTabViewFragment instanceof IViewVersionControlManager ) {
                IViewVersionControlManager viewVersionControlManager = (IViewVersionControlManager) currentTabViewFragment;
                if (featureUpdateVersionControl != null) {
                    MessageBox.getInstance().alertWhenHavingFeatureChange(mTabPagerAdapter.getTabMenuItemFeatureType(currentTabPosition));

                    // update current view when feature is updated
                    if (viewVersionControlManager != null) {
                        // A minor update switches the view to its minor-update state; any other
                        // recorded feature update leaves it stable.
                        if (featureUpdateVersionControl.hasMinorUpdate) {
                            viewVersionControlManager.changeViewStateForMinorUpdated();
                        } else {
                            viewVersionControlManager.changeViewStateForStable();
                        }
                    }
                } else {
                    // With no feature update the view is always set back to stable.
                    if (viewVersionControlManager != null) {
                        viewVersionControlManager.changeViewStateForStable();
                    }
                }
            }
        }
    }

    private void handleLoadWebViewOnTabChanged(int currentTabPosition) {

        // Exact class checks decide which loader runs; a fragment of any other class is left
        // alone.
        if (mTabPagerAdapter.getItem(currentTabPosition).getClass() == WebViewFragment.class) {

            WebViewFragment webViewFragment = (WebViewFragment) mTabPagerAdapter.getItem(currentTabPosition);
            WebViewFragment.setCurrentWebviewFeature(mTabPagerAdapter.getTabMenuItemFeatureType(currentTabPosition));
            // The controller gets this tab's web view as the current web view object.
            ApplicationController.getInstance().setCurrentWebviewObject(webViewFragment.getWebView());
            if (webViewFragment != null) {
                if (webViewFragment.getWebView() != null) {
                    // The cookie check runs on the web view's current URL before the tab loads.
                    handleIfCookieIsNotExist(webViewFragment.getWebView().getUrl());
                }
                // trying to load webview
                webViewFragment.loadWebViewOnTabChanged();
            }


            // The PDF feature also needs external storage permission, which is requested when
            // missing.
            if (mTabPagerAdapter.getTabMenuItemFeatureType(currentTabPosition)
                    .equalsIgnoreCase(Constants.APP_FEATURE.PDFDocument.toString())) {
                // Permission request task when work with pdf viewer
                if (!MarshMallowPermission.getInstant(this).checkPermissionForExternalStorage()) {
                    MarshMallowPermission.getInstant(this).requestPermissionForExternalStorage();
                }
            }
        } else if (mTabPagerAdapter.getItem(currentTabPosition).getClass() == RawWebViewFragment.class) {
            // Raw web tabs and the location finder clear the static feature, so no web feature
            // stays set once they are shown.
            WebViewFragment.setCurrentWebviewFeature(null);
            RawWebViewFragment rawWebViewFragment = (RawWebViewFragment) mTabPagerAdapter.getItem(currentTabPosition);
            if (rawWebViewFragment != null) {
                // trying to load webview
                rawWebViewFragment.loadWebViewOnTabChanged();
            }
        } else if (mTabPagerAdapter.getItem(currentTabPosition).getClass() == LocationFinderFragment.class) {
            WebViewFragment.setCurrentWebviewFeature(null);
        }
    }

    private void handleIfCookieIsNotExist(final String currentUrl) {
        // A null or empty URL skips the check, so a web view that has not loaded anything yet is
        // left alone.
        if (currentUrl != null && !currentUrl.isEmpty()) {
            String cookieString = CookieManager.getInstance().getCookie(currentUrl);
            // The application restarts when the URL has no cookies at all or when the BusinessId
            // cookie is missing or empty.
            if (cookieString == null
                    || AppHelper.getCookieValueByName(currentUrl, "BusinessId") == null
                    || AppHelper.getCookieValueByName(currentUrl, "BusinessId").isEmpty()) {
                ApplicationController.getInstance().restartApplication();
            }
        }
    }

    private void clearPopOverMenu() {
        // The field is null after onDestroy, hence the check before use.
        if (popoverMenu != null) {
            if (popoverMenu.getPopupWindow().isShowing()) {
                popoverMenu.getPopupWindow().dismiss();

            }
        }
    }

    private void showPopOverMenuWhenHaveNotification() {
        final String numberOfUnReadNotification = ApplicationController.getInstance().getNumberOfUnreadNotification();
        // The count arrives as a string; null, empty or "0" means there is nothing to announce.
        if (numberOfUnReadNotification != null && !numberOfUnReadNotification.isEmpty()
                && Integer.parseInt(numberOfUnReadNotification) != 0) {
            final PopupWindow popupWindowShare = popoverMenu.getPopupWindow();
            // Skipped when the popup is already open or the controller has no badge view.
            if (popupWindowShare != null && !popupWindowShare.isShowing()
                    && ApplicationController.getInstance().getViewBadger() != null) {
                ApplicationController.getInstance().getViewBadger().setText(numberOfUnReadNotification);
                ApplicationController.getInstance().getViewBadger().show();
                // show popover menu option always
                if (getPopoverMenuView() != null && getActionBar().isShowing()) {
                    Runnable runnableShowPopOvermenu = new Runnable() {
                        @Override
                        public void run() {
                            popupWindowShare.showAsDropDown(getPopoverMenuView());
                        }
                    };
                    // The drop-down opens 100 ms later on showNotificationHandler, and only while
                    // the action bar is showing.
                    showNotificationHandler.postDelayed(runnableShowPopOvermenu, 100);
                }
            }
        }
    }

    private void reloadDataOnTabChanged(int currentTabPosition) {
        // Only the location finder tab reloads data, and only when no map is stored; both
        // callbacks just log.
        if (mTabPagerAdapter.getItem(currentTabPosition).getClass() == LocationFinderFragment.class) {
            // check existing map
            Map mMap = MapService.getMapService(context).getMap();
            // check have any new map
            if (mMap == null) {
                MapService.getMapService(context).getMapLocationsForAppUserService(new CompleteEventListener() {
                    @Override
                    public void onCompleted() {
                        if (Constants.ALLOW_TO_LOG) {
                            Log.i(TAG, "GetMap Success");
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        if (Constants.ALLOW_TO_LOG) {
                            Log.i(TAG, "GetMap Failed");
                        }
                    }
                });
            }
        }
    }

    private void showOrHideTabMenus() {
        // Guards against calls after onDestroy has cleared mTabHost.
        if(mTabHost!=null) {
            int currentTabPosition = mTabHost.getCurrentTab();
            // The bar is hidden on the shop tab and shown on every other tab.
            if (getFeatureTypeFromMenuStructure(currentTabPosition).equalsIgnoreCase(Constants.APP_FEATURE.Shop.toString())) {
                setVisibilityTabWidget(false);
            } else {
                setVisibilityTabWidget(true);
            }
        }
    }

    private void setVisibilityTabWidget(boolean isShown) {
        // Hiding also hides the overlay panel while it still exists; showing the bar leaves the
        // panel alone.
        if (isShown) {
            if (mTabWidget != null) {
                mTabWidget.setVisibility(View.VISIBLE);
            }
        } else {
            if (mTabWidget != null) {
                mTabWidget.setVisibility(View.GONE);
            }
            if (powerByLandaBexView != null) {
                powerByLandaBexView.setVisibility(View.GONE);
            }
        }
    }

    /***************************************
     * WEBVIEW METHODS
     ***************************************/
    private void setCurrentTabView(int position) {
        // Skipped after onDestroy, when these fields are null.
        if (mViewPager !=null && mTabHost!=null) {
            mViewPager.setCurrentItem(position);
            // When the index is already current, TabHost.setCurrentTab returns without notifying,
            // so calling this from onTabChanged does not recurse.
            mTabHost.setCurrentTab(position);
            // Focus is cleared from the tab host after the selection changes.
            mTabHost.clearFocus();
            setupTabBarColor(mTabHost);
        }
    }

    // scroll to selected tab to center
    private void scrollToCenterOfScreen() {

        // scroll selected tab to center after 1 second
        Handler timer = new Handler();
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mHorizontalScrollView != null && mTabHost != null) {

                    View tabview = mTabHost.getCurrentTabView();
                    // Puts the tab's centre at the scroll view's centre. Example: a tab at left
                    // 600 px and 216 px wide in a 1080 px view gives 600 - (1080 - 216) / 2 = 168;
                    // smoothScrollTo keeps the result within the scrollable range.
                    int scrollPos = tabview.getLeft()
                            - (mHorizontalScrollView.getWidth() - tabview.getWidth()) / 2;
                    mHorizontalScrollView.smoothScrollTo(scrollPos, 0);
                }

            }
        }, 1000);
    }

    private void scrollToFirstTabWidget() {

        // scroll to first tab widget after 1 second
        Handler timer = new Handler();
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mHorizontalScrollView != null) {
                    // X of 0 scrolls the strip back to its left edge, where the first tab sits.
                    mHorizontalScrollView.scrollTo(0, mHorizontalScrollView.getBottom());
                }

            }
        }, 1000);
    }

    private String getFeatureTypeFromMenuStructure(int position) {
        // The feature type of the tab at this position, as the adapter reports it.
        return mTabPagerAdapter.getTabMenuItemFeatureType(position);
    }

    private void setStartScreenOnTabView() {

        setCurrentTabView(getIndexOfStartScreen());

        // The strip is scrolled only when the start tab sits among the "more" tabs according to
        // AppHelper.
        if (AppHelper.isCurrentTabPositionExistingInMoreTabs(context, getIndexOfStartScreen())) {
            scrollToCenterOfScreen();
        }
    }

    private int getIndexOfStartScreen() {
        TabMenu tabMenu = MenuStructureService.getMenuStructureService(context).getMenuStructure().tabMenu;

        // The first item marked isStartScreen wins. With none marked, 0 is returned, the same
        // result as when the first item itself is the start screen.
        for (AbstractTabMenuItem item : tabMenu.menuItems) {
            if (item.isStartScreen) {
                return tabMenu.menuItems.indexOf(item);
            }
        }
        return 0;
    }

    private int getIndexOfHomeFeature() {
        TabMenu tabMenu = MenuStructureService.getMenuStructureService(context).getMenuStructure().tabMenu;

        // Returns the first Home item's index, or 0 when no Home tab exists.
        for (AbstractTabMenuItem item : tabMenu.menuItems) {
            if (item.featureType.equalsIgnoreCase(Constants.APP_FEATURE.Home.toString())) {
                return tabMenu.menuItems.indexOf(item);
            }
        }
        return 0;
    }

    private int getIndexOfShopFeature() {
        TabMenu tabMenu = MenuStructureService.getMenuStructureService(context).getMenuStructure().tabMenu;

        // Returns the first Shop item's index, or 0 when no Shop tab exists.
        for (AbstractTabMenuItem item : tabMenu.menuItems) {
            if (item.featureType.equalsIgnoreCase(Constants.APP_FEATURE.Shop.toString())) {
                return tabMenu.menuItems.indexOf(item);
            }
        }
        return 0;
    }

    private boolean haveLocationFeature(){
        TabMenu tabMenu = MenuStructureService.getMenuStructureService(context).getMenuStructure().tabMenu;

        // True as soon as any item has the Location feature type, compared ignoring case.
        for (AbstractTabMenuItem item : tabMenu.menuItems) {
            if (item.featureType.equalsIgnoreCase(Constants.APP_FEATURE.Location.toString())) {
                return true;
            }
        }
        return false;
    }

    public void setScreenAfterLeaveShop() {
        // The start tab is shown again, unless the start tab is the shop itself; then the Home tab
        // is shown instead, since the shop tab hides the tab bar.
        if (!isStartScreenIsShopFeature()) {
            setCurrentTabView(getIndexOfStartScreen());
        } else {
            setCurrentTabView(getIndexOfHomeFeature());
        }

        if(!isStartScreenIsShopFeature()) {
            // Centres the strip when either the target tab or the shop tab is among the "more"
            // tabs; otherwise it scrolls back to the first tab.
            if (AppHelper.isCurrentTabPositionExistingInMoreTabs(context, getIndexOfStartScreen()) ||
                    AppHelper.isCurrentTabPositionExistingInMoreTabs(context, getIndexOfShopFeature())) {
                scrollToCenterOfScreen();
            } else if (!AppHelper.isCurrentTabPositionExistingInMoreTabs(context, getIndexOfStartScreen())){
                scrollToFirstTabWidget();
            }
        } else {
            // The same scroll choice as above, using the Home tab index in place of the start
            // screen index.
            if (AppHelper.isCurrentTabPositionExistingInMoreTabs(context, getIndexOfHomeFeature()) ||
                    AppHelper.isCurrentTabPositionExistingInMoreTabs(context, getIndexOfShopFeature())) {
                scrollToCenterOfScreen();
            } else if (!AppHelper.isCurrentTabPositionExistingInMoreTabs(context, getIndexOfHomeFeature())){
                scrollToFirstTabWidget();
            }
        }

    }

    private boolean isStartScreenIsShopFeature() {
        // Compares the start tab's feature type with the Shop constant, ignoring case.
        String startScreenFeatureType = getFeatureTypeFromMenuStructure(getIndexOfStartScreen());
        return startScreenFeatureType.equalsIgnoreCase(Constants.APP_FEATURE.Shop.toString());
    }

    private void adjustTabWidth(final RelativeLayout relativeLayout, final int tabsCount) {

        // Sets the width of one indicator, called once per tab before it is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (tabsCount >= Constants.TABVIEW_STATIC_PAGE_COUNT) {

                // With enough tabs to scroll, the last indicator is 2 px wider on Lollipop and
                // later. Example: with 6 tabs the call for the tab at index 5 sees a count of 5
                // and gets tabWidth + 2; the others get tabWidth.
                if (mTabHost.getTabWidget().getTabCount() == tabsCount - 1) {
                    relativeLayout.getLayoutParams().width = tabWidth + 2;
                } else {
                    relativeLayout.getLayoutParams().width = tabWidth;
                }

            } else {

                // Fewer tabs share the screen equally: 3 tabs on a 1080 px screen get 360 px each.
                // Counts not in the switch keep the width from the layout.
                switch (tabsCount){

                    case 4:
                        relativeLayout.getLayoutParams().width = AppHelper.getScreenWidth(this) / 4;
                        break;
                    case 3:
                        relativeLayout.getLayoutParams().width = AppHelper.getScreenWidth(this) / 3;
                        break;
                    case 2:
                        relativeLayout.getLayoutParams().width = AppHelper.getScreenWidth(this) / 2;
                        break;
                    case 1:
                        relativeLayout.getLayoutParams().width = AppHelper.getScreenWidth(this);
                        break;

                }
            }
        } else {
            // Below Lollipop every tab gets tabWidth once there are enough tabs to scroll, the
            // last one included.
            if (tabsCount >= Constants.TABVIEW_STATIC_PAGE_COUNT) {

                if (mTabHost.getTabWidget().getTabCount() == tabsCount - 1) {
                    relativeLayout.getLayoutParams().width = tabWidth;
                } else {
                    relativeLayout.getLayoutParams().width = tabWidth;
                }

            } else {

                // The same equal split as on newer platforms when the tabs are too few to scroll.
                switch (tabsCount){

                    case 4:
                        relativeLayout.getLayoutParams().width = AppHelper.getScreenWidth(this) / 4;
                        break;
                    case 3:
                        relativeLayout.getLayoutParams().width = AppHelper.getScreenWidth(this) / 3;
                        break;
                    case 2:
                        relativeLayout.getLayoutParams().width = AppHelper.getScreenWidth(this) / 2;
                        break;
                    case 1:
                        relativeLayout.getLayoutParams().width = AppHelper.getScreenWidth(this);
                        break;

                }
            }
        }

    }
}
