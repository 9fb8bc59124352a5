/*
 * Runs the app's startup sequence: it checks the network and Google Play services, starts GCM
 * registration if no id is stored, logs the app user in, and then makes a series of service calls
 * before handing off to the branch selection, main, sponsor or notification screen. Each step is
 * an asynchronous service call whose listener starts the next one, so the order is fixed: login,
 * sponsor settings, powered-by settings, menu structure, feature updates, map locations,
 * geofences, unread count and PDF cleanup. An already authenticated user starts at the menu
 * structure step. Connection failures show a dialog that reruns only the failed step once the
 * network is back, while other failures retry automatically through a static counter that all
 * steps share. A response carrying a "Major-Update" header ends the chain at the update alert.
 */
package com.lanvetix.landabex.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lanvetix.landabex.ApplicationController;
import com.lanvetix.landabex.R;
import com.lanvetix.landabex.config.Constants;
import com.lanvetix.landabex.event.ButtonEventListener;
import com.lanvetix.landabex.event.CompleteEventListener;
import com.lanvetix.landabex.model.AbstractPopoverMenuItem;
import com.lanvetix.landabex.model.WebViewPopoverMenuItem;
import com.lanvetix.landabex.model.sponser.Sponsor;
import com.lanvetix.landabex.model.user.AppUser;
import com.lanvetix.landabex.model.versioncontrol.FeatureUpdateVersionControl;
import com.lanvetix.landabex.model.versioncontrol.VersionControl;
import com.lanvetix.landabex.service.AppUserService;
import com.lanvetix.landabex.service.DocumentService;
import com.lanvetix.landabex.service.MainService;
import com.lanvetix.landabex.service.MapService;
import com.lanvetix.landabex.service.MenuStructureService;
import com.lanvetix.landabex.service.NotificationService;
import com.lanvetix.landabex.service.PoweredByService;
import com.lanvetix.landabex.service.VersionControlService;
import com.lanvetix.landabex.service.ViewSponserService;
import com.lanvetix.landabex.service.intent.GCMRegistrationIntentService;
import com.lanvetix.landabex.util.AppHelper;
import com.lanvetix.landabex.util.MessageBox;
import com.lanvetix.landabex.util.ServiceUtil;

import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;

public class AppInitializeActivity extends Activity {
    private static final String TAG = "AppInitializeActivity";
    /**
     * Attempts per step for non-connection failures, counting the first call. With 3, a step is
     * called at most three times before it gives up; the menu step then asks the user, and every
     * other counted step moves on.
     */
    private static final int limitAutoRetryGetData = 3;

    /**
     * Taken from ApplicationController in onCreate, not from this activity, and passed to every
     * service factory and connectivity check below; it is null until onCreate has run.
     */
    private Context context;
    /**
     * Static and shared by every step and every instance of this activity. Each step resets it on
     * success, and each optional step when it gives up, so the next step starts from zero.
     */
    private static int countAutoRetryGetData = 0;
    /**
     * Built by registerGCM and registered in onCreate for the "RegistrationComplete" local
     * broadcast. When the registration service is started, the chain resumes only from its
     * onReceive.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering as current activity matters early: every failure dialog below is shown only
        // when ApplicationController reports a current activity, and most of them attach to it.
        ApplicationController.getInstance().setCurrentActivity(this);
        ApplicationController.getInstance().activities.add(this);
        // Resets the flag that onStop sets when ApplicationController reports the app was in the
        // background.
        ApplicationController.getInstance().setFlagAppInBackground(false);
        setContentView(R.layout.app_initialize);
        context = ApplicationController.getInstance().getContext();
        // The receiver is attached before the registration service can be started, and stays
        // attached until this activity is destroyed, so a report that comes while it is paused
        // still reaches it.
        registerGCM();
        if (mRegistrationBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("RegistrationComplete"));
        }
        // Starts the chain only after the receiver is registered; with no network it waits on a
        // dialog instead.
        initializeCallAPIs();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationController.getInstance().clearReferences(this);

        // Dismisses whatever dialog MessageBox last showed. Nothing reruns the step the dialog
        // belonged to, so the chain waits until another call starts it again.
        if (MessageBox.getInstance().currentDialog != null)
            MessageBox.getInstance().currentDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.gc();
        // Makes this the current activity again, so failure callbacks that check currentActivity
        // show their dialogs here.
        ApplicationController.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides any progress indicator that userLogin or updateMenuStructure showed on this
        // activity.
        ApplicationController.getInstance().dismissProgressHUD();

        // The flag is only ever set to true here; onCreate and openNotificationDetailScreenWithId
        // set it back to false.
        if (ApplicationController.getInstance().wasInBackground()) {
            ApplicationController.getInstance().setFlagAppInBackground(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate, so a registration result arriving after
        // this screen is gone no longer saves an id or starts a login.
        if (mRegistrationBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        }
        ApplicationController.getInstance().clearReferences(this);
        System.gc();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // When the user leaves by their own action, for example with Home, the current MessageBox
        // dialog is dismissed, as onPause does.
        if (MessageBox.getInstance().currentDialog != null)
            MessageBox.getInstance().currentDialog.dismiss();
    }

    private void registerGCM() {
        // The receiver is built only once; the null check keeps a repeat call from replacing the
        // one already registered.
        if (mRegistrationBroadcastReceiver == null) {
            mRegistrationBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The extra key is spelled "registerationId"; the sender must use the same
                    // key, otherwise getStringExtra returns null and null is the id saved below.
                    String registerationId = intent.getStringExtra("registerationId");
                    // The id is stored on the app user first, and login then runs whether or not
                    // the user was already authenticated.
                    saveUserLoginToMobile(registerationId);
                    userLogin();
                }
            };
        }
    }

    private void initializeCallAPIs() {
        // With no network the chain does not start; the dialog's button checks again and, once
        // connected, starts it and closes the dialog.
        if (ServiceUtil.haveNetworkConnectivity(context)) {
            checkGooglePlayServicesThenAuthenticateAppUser();
        } else if (ApplicationController.getInstance().currentActivity() != null) {
            MessageBox.getInstance().TryAgain(ApplicationController.getInstance().getString(R.string.error_title),
                    ApplicationController.getInstance().getString(R.string.error_message_no_internet_connection),
                    ApplicationController.getInstance().currentActivity(), new ButtonEventListener() {
                        @Override
                        public void onButtonClick(AlertDialog.Builder builder, DialogInterface dialog) {
                            if (ServiceUtil.haveNetworkConnectivity(context)) {
                                checkGooglePlayServicesThenAuthenticateAppUser();
                                dialog.cancel();
                            } else {
                                // Pressed while still offline, the button builds and shows a fresh
                                // dialog from the same builder, so the prompt keeps returning
                                // until the network is back; every retry dialog below follows this
                                // pattern.
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    });
        }
    }

    private void checkGooglePlayServicesThenAuthenticateAppUser() {
        AppUserService appUserService = AppUserService.getAppUserService(context);
        // With Play services, a stored GCM id decides whether to register first; without them, the
        // user is saved with an empty id so that login can go ahead without one.
        if (AppHelper.haveGooglePlayServicesAPKInstalled(context)) {
            //Check if have gcmRegistrationId
            if (MainService.getMainService(context).getGCMRegistrationId(context).isEmpty()) {
                //Register now
                Intent intent = new Intent(this, GCMRegistrationIntentService.class);
                // Nothing after this call continues the chain; the service's broadcast does,
                // through the receiver built in registerGCM.
                startService(intent);
            } else {
                // An authenticated user skips login and the sponsor and powered-by steps and goes
                // straight to the menu structure step.
                if (!appUserService.isUserAuthenticated()) {
                    userLogin();
                } else {
                    updateMenuStructure();
                }
            }
        } else {
            if (Constants.ALLOW_TO_LOG)
                Log.i(TAG, "No valid Google Play Services APK found.");
            // Fills the same fields as saveUserLoginToMobile, with an empty registration id in
            // place of one from the service.
            AppUser appUser = appUserService.getAppUser();
            appUser.appVersionCodeRelated = ServiceUtil.getAppVersionCode(context);
            appUser.gcmRegistrationId = "";
            appUser.deviceId = ServiceUtil.getDeviceId(context);
            appUserService.saveAppUser(appUser);
            if (!appUserService.isUserAuthenticated()) {
                userLogin();
            } else {
                updateMenuStructure();
            }
        }
    }

    /**
     * Shows the progress indicator unless this activity is already finishing, then calls the login
     * service with the business number from AppHelper. Login failures are never retried
     * automatically; when there is a current activity they wait on a dialog.
     */
    public void userLogin() {
        if (!isFinishing()) {
            ApplicationController.getInstance().showProgressHUDWithMessageOnActivity(this, getResources().getString(R.string.configuring_app));
        }
        AppUserService.getAppUserService(context).loginService(AppHelper.getAppBusinessNumber(context), new CompleteEventListener() {
            @Override
            public void onCompleted() {

                // Success hides the indicator and starts the sponsor step; login leaves the shared
                // counter untouched, since it never counts attempts.
                ApplicationController.getInstance().dismissProgressHUD();
                getViewSponsorConfiguration();
            }

            @Override
            public void onFailure(Throwable error) {
                // A connection failure takes the no-connection branch; anything else the
                // authentication one.
                ApplicationController.getInstance().dismissProgressHUD();
                // Both branches rerun login from their button once the network is up; they differ
                // only in the message shown.
                if (isConnectionFailure(error)) {
                    try {
                        if (ApplicationController.getInstance().currentActivity() != null) {
                            MessageBox.getInstance().TryAgain(ApplicationController.getInstance().getString(R.string.error_title),
                                    ApplicationController.getInstance().getString(R.string.error_message_no_internet_connection),
                                    ApplicationController.getInstance().currentActivity(), new ButtonEventListener() {
                                        @Override
                                        public void onButtonClick(AlertDialog.Builder builder, DialogInterface dialog) {
                                            if (ServiceUtil.haveNetworkConnectivity(context)) {
                                                userLogin();
                                                dialog.cancel();
                                            } else {
                                                AlertDialog alert = builder.create();
                                                alert.show();
                                            }
                                        }
                                    });
                        }
                    } catch (RuntimeException e) {
                        if (Constants.ALLOW_TO_LOG)
                            Log.e(TAG, e.getMessage());
                    }
                } else {
                    try {
                        if (ApplicationController.getInstance().currentActivity() != null) {
                            MessageBox.getInstance().TryAgain(ApplicationController.getInstance().getString(R.string.error_title),
                                    ApplicationController.getInstance().getString(R.string.error_message_authentication_failed),
                                    ApplicationController.getInstance().currentActivity(), new ButtonEventListener() {
                                        @Override
                                        public void onButtonClick(AlertDialog.Builder builder, DialogInterface dialog) {
                                            if (ServiceUtil.haveNetworkConnectivity(context)) {
                                                userLogin();
                                                dialog.cancel();
                                            } else {
                                                AlertDialog alert = builder.create();
                                                alert.show();
                                            }
                                        }
                                    });
                        }
                    } catch (RuntimeException e) {
                        if (Constants.ALLOW_TO_LOG)
                            Log.e(TAG, e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Calls the sponsor configuration service, then the powered-by step. The step is optional: a
     * non-connection failure retries up to the limit and then moves on without sponsor success.
     */
    private void getViewSponsorConfiguration() {
        ViewSponserService.getViewSponserService(context).getViewSponsorConfigurationService(new CompleteEventListener() {
            @Override
            public void onCompleted() {

                // Resets the shared counter so the next step gets its full number of attempts.
                countAutoRetryGetData = 0;
                getPoweredByConfiguration();
            }

            @Override
            public void onUpdateVersion(Header[] headers) {
                // A null header array neither shows the alert nor continues, so the chain stops at
                // this step; the same holds in each onUpdateVersion below.
                if (headers != null) {
                    // Any non-null value under "Major-Update" ends the chain at the update alert;
                    // otherwise the next step runs. Unlike onCompleted, this callback leaves the
                    // shared counter as it is.
                    if (ServiceUtil.getHeaderHashMap(headers).get("Major-Update") != null) {
                        MessageBox.getInstance().alertWhenHavingMajorChange();
                    } else {
                        getPoweredByConfiguration();
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // The indicator is hidden before either branch, so the no-connection dialog and
                // any automatic retry run without it.
                ApplicationController.getInstance().dismissProgressHUD();
                if (isConnectionFailure(error)) {
                    try {
                        if (ApplicationController.getInstance().currentActivity() != null) {
                            MessageBox.getInstance().TryAgain(ApplicationController.getInstance().getString(R.string.error_title),
                                    ApplicationController.getInstance().getString(R.string.error_message_no_internet_connection),
                                    ApplicationController.getInstance().currentActivity(), new ButtonEventListener() {
                                        @Override
                                        public void onButtonClick(AlertDialog.Builder builder, DialogInterface dialog) {
                                            if (ServiceUtil.haveNetworkConnectivity(context)) {
                                                getViewSponsorConfiguration();

                                                dialog.cancel();
                                            } else {
                                                AlertDialog alert = builder.create();
                                                alert.show();
                                            }
                                        }
                                    });
                        }
                    } catch (RuntimeException e) {
                        if (Constants.ALLOW_TO_LOG)
                            Log.e(TAG, e.getMessage());
                    }
                } else {
                    // Worked case with a limit of 3: the first two failures raise the counter to 1
                    // and 2 and each retries at once; the third raises it to 3, which is not below
                    // the limit, so it is reset to 0 and the powered-by step runs.
                    ++countAutoRetryGetData;
                    if (countAutoRetryGetData < limitAutoRetryGetData) {
                        getViewSponsorConfiguration();
                    } else {
                        countAutoRetryGetData = 0;
                        getPoweredByConfiguration();
                    }
                }
            }
        });
    }

    /**
     * Same shape as the sponsor step, with the menu structure step next. Here the try block also
     * covers the automatic retries, so a RuntimeException raised while starting a retry is only
     * logged and the chain stops.
     */
    private void getPoweredByConfiguration() {
        PoweredByService.getPoweredByService(context).getPoweredByConfigurationService(new CompleteEventListener() {
            @Override
            public void onCompleted() {
                countAutoRetryGetData = 0;
                updateMenuStructure();
            }

            @Override
            public void onUpdateVersion(Header[] headers) {
                if (headers != null) {
                    if (ServiceUtil.getHeaderHashMap(headers).get("Major-Update") != null) {
                        MessageBox.getInstance().alertWhenHavingMajorChange();
                    } else {
                        updateMenuStructure();
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {

                try {
                    ApplicationController.getInstance().dismissProgressHUD();
                    if (isConnectionFailure(error)) {
                        if (ApplicationController.getInstance().currentActivity() != null) {
                            MessageBox.getInstance().TryAgain(ApplicationController.getInstance().getString(R.string.error_title),
                                    ApplicationController.getInstance().getString(R.string.error_message_no_internet_connection),
                                    ApplicationController.getInstance().currentActivity(), new ButtonEventListener() {
                                        @Override
                                        public void onButtonClick(AlertDialog.Builder builder, DialogInterface dialog) {
                                            if (ServiceUtil.haveNetworkConnectivity(context)) {
                                                getPoweredByConfiguration();
                                                dialog.cancel();
                                            } else {
                                                AlertDialog alert = builder.create();
                                                alert.show();
                                            }
                                        }
                                    });
                        }
                    } else {
                        // After the third failed attempt the counter goes back to 0 and the menu
                        // step runs anyway.
                        ++countAutoRetryGetData;
                        if (countAutoRetryGetData < limitAutoRetryGetData) {
                            getPoweredByConfiguration();
                        } else {
                            countAutoRetryGetData = 0;
                            updateMenuStructure();
                        }
                    }
                } catch (RuntimeException e) {
                    if (Constants.ALLOW_TO_LOG)
                        Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * The step the chain cannot skip: it shows the progress indicator and, for a user with a
     * selected branch, calls the menu structure service. A user without one goes to branch
     * selection instead, and the remaining steps are not run from here.
     */
    private void updateMenuStructure() {
        if (!isFinishing()) {
            ApplicationController.getInstance().showProgressHUDWithMessageOnActivity(this, getResources().getString(R.string.configuring_app));
        }

        AppUser user = AppUserService.getAppUserService(context).getAppUser();
        if (user.isSelectedBranch) {
            MenuStructureService.getMenuStructureService(context).updateMenuStructureService(new CompleteEventListener() {
                @Override
                public void onCompleted() {
                    // Hides the indicator shown above; the steps that follow show none of their
                    // own.
                    ApplicationController.getInstance().dismissProgressHUD();
                    countAutoRetryGetData = 0;
                    getAllFeatureUpdatesForCurrentMobileAppVersion();
                }

                @Override
                public void onUpdateVersion(Header[] headers) {
                    if (headers != null) {
                        if (ServiceUtil.getHeaderHashMap(headers).get("Major-Update") != null) {
                            // The indicator is hidden before the update alert, since the chain
                            // ends here.
                            ApplicationController.getInstance().dismissProgressHUD();
                            MessageBox.getInstance().alertWhenHavingMajorChange();
                        } else {
                            getAllFeatureUpdatesForCurrentMobileAppVersion();
                        }
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    ApplicationController.getInstance().dismissProgressHUD();
                    if (isConnectionFailure(error)) {
                        try {
                            if (ApplicationController.getInstance().currentActivity() != null) {
                                MessageBox.getInstance().TryAgain(ApplicationController.getInstance().getString(R.string.error_title),
                                        ApplicationController.getInstance().getString(R.string.error_message_no_internet_connection),
                                        ApplicationController.getInstance().currentActivity(), new ButtonEventListener() {
                                            @Override
                                            public void onButtonClick(AlertDialog.Builder builder, DialogInterface dialog) {
                                                if (ServiceUtil.haveNetworkConnectivity(context)) {
                                                    updateMenuStructure();
                                                    dialog.cancel();
                                                } else {
                                                    AlertDialog alert = builder.create();
                                                    alert.show();
                                                }
                                            }
                                        });
                            }
                        } catch (RuntimeException e) {
                            if (Constants.ALLOW_TO_LOG)
                                Log.e(TAG, e.getMessage());
                        }
                    } else {
                        // Non-connection failures retry automatically twice; after the third the
                        // user gets the configuring-failed dialog instead of the chain moving on,
                        // and the counter stays at the limit.
                        ++countAutoRetryGetData;
                        if (countAutoRetryGetData < limitAutoRetryGetData) {
                            updateMenuStructure();
                        } else {
                            // Because the counter is not reset here, a retry from this dialog that
                            // fails again comes straight back to this dialog rather than retrying
                            // automatically, until a success resets the counter.
                            if (ApplicationController.getInstance().currentActivity() != null) {
                                MessageBox.getInstance().TryAgain(ApplicationController.getInstance().getString(R.string.error_title),
                                        ApplicationController.getInstance().getString(R.string.error_message_configuring_app_failed),
                                        ApplicationController.getInstance().currentActivity(), new ButtonEventListener() {
                                            @Override
                                            public void onButtonClick(AlertDialog.Builder builder, DialogInterface dialog) {
                                                if (ServiceUtil.haveNetworkConnectivity(context)) {
                                                    updateMenuStructure();
                                                    dialog.cancel();
                                                } else {
                                                    AlertDialog alert = builder.create();
                                                    alert.show();
                                                }
                                            }
                                        });
                            }
                        }
                    }
                }
            });
        } else {
            openBranchSelectionScreen();
        }
    }

    /**
     * Calls the feature update service for the current app version. The step is optional, so after
     * the third failed non-connection attempt the map step runs anyway.
     */
    private void getAllFeatureUpdatesForCurrentMobileAppVersion() {
        VersionControlService.getVersionControlService(context).getAllFeatureUpdatesForCurrentMobileAppVersionService(new CompleteEventListener() {
            @Override
            public void onCompleted() {
                countAutoRetryGetData = 0;
                getMapLocationsForAppUser();
            }

            @Override
            public void onFailure(Throwable error) {
                try {
                    ApplicationController.getInstance().dismissProgressHUD();
                    if (isConnectionFailure(error)) {
                        if (ApplicationController.getInstance().currentActivity() != null) {
                            MessageBox.getInstance().TryAgain(ApplicationController.getInstance().getString(R.string.error_title),
                                    ApplicationController.getInstance().getString(R.string.error_message_no_internet_connection),
                                    ApplicationController.getInstance().currentActivity(), new ButtonEventListener() {
                                        @Override
                                        public void onButtonClick(AlertDialog.Builder builder, DialogInterface dialog) {
                                            if (ServiceUtil.haveNetworkConnectivity(context)) {
                                                getAllFeatureUpdatesForCurrentMobileAppVersion();
                                                dialog.cancel();
                                            } else {
                                                AlertDialog alert = builder.create();
                                                alert.show();
                                            }
                                        }
                                    });
                        }
                    } else {
                        ++countAutoRetryGetData;
                        if (countAutoRetryGetData < limitAutoRetryGetData) {
                            getAllFeatureUpdatesForCurrentMobileAppVersion();
                        } else {
                            countAutoRetryGetData = 0;
                            getMapLocationsForAppUser();
                        }
                    }
                } catch (RuntimeException e) {
                    if (Constants.ALLOW_TO_LOG)
                        Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Calls the map location service for the app user, then the geofence step; a "Major-Update"
     * header ends the chain as in the earlier steps.
     */
    private void getMapLocationsForAppUser() {
        MapService.getMapService(context).getMapLocationsForAppUserService(new CompleteEventListener() {
            @Override
            public void onCompleted() {
                countAutoRetryGetData = 0;
                getGeofencesForAppUser();
            }

            @Override
            public void onUpdateVersion(Header[] headers) {
                if (headers != null) {
                    if (ServiceUtil.getHeaderHashMap(headers).get("Major-Update") != null) {
                        MessageBox.getInstance().alertWhenHavingMajorChange();
                    } else {
                        getGeofencesForAppUser();
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                try {
                    ApplicationController.getInstance().dismissProgressHUD();
                    if (isConnectionFailure(error)) {
                        if (ApplicationController.getInstance().currentActivity() != null) {
                            // The dialog is attached to this activity itself, although the null
                            // check above is on the tracked current activity.
                            MessageBox.getInstance().TryAgain(ApplicationController.getInstance().getString(R.string.error_title),
                                    ApplicationController.getInstance().getString(R.string.error_message_no_internet_connection),
                                    AppInitializeActivity.this, new ButtonEventListener() {
                                        @Override
                                        public void onButtonClick(AlertDialog.Builder builder, DialogInterface dialog) {
                                            if (ServiceUtil.haveNetworkConnectivity(context)) {
                                                getMapLocationsForAppUser();
                                                dialog.cancel();
                                            } else {
                                                AlertDialog alert = builder.create();
                                                alert.show();
                                            }
                                        }
                                    });
                        }
                    } else {
                        ++countAutoRetryGetData;
                        if (countAutoRetryGetData < limitAutoRetryGetData) {
                            getMapLocationsForAppUser();
                        } else {
                            countAutoRetryGetData = 0;
                            getGeofencesForAppUser();
                        }
                    }
                } catch (RuntimeException e) {
                    if (Constants.ALLOW_TO_LOG)
                        Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Calls the geofence service; the unread-notification step follows on success, on a header
     * without "Major-Update", or after the third failed attempt.
     */
    private void getGeofencesForAppUser() {
        MapService.getMapService(context).getGeofencesForMobileAppService(new CompleteEventListener() {
            @Override
            public void onCompleted() {
                countAutoRetryGetData = 0;
                getNumberOfUnreadNotifications();
            }

            @Override
            public void onUpdateVersion(Header[] headers) {
                if (headers != null) {
                    if (ServiceUtil.getHeaderHashMap(headers).get("Major-Update") != null) {
                        MessageBox.getInstance().alertWhenHavingMajorChange();
                    } else {
                        getNumberOfUnreadNotifications();
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                try {
                    ApplicationController.getInstance().dismissProgressHUD();
                    if (isConnectionFailure(error)) {
                        if (ApplicationController.getInstance().currentActivity() != null) {
                            MessageBox.getInstance().TryAgain(ApplicationController.getInstance().getString(R.string.error_title),
                                    ApplicationController.getInstance().getString(R.string.error_message_no_internet_connection),
                                    ApplicationController.getInstance().currentActivity(), new ButtonEventListener() {
                                        @Override
                                        public void onButtonClick(AlertDialog.Builder builder, DialogInterface dialog) {
                                            if (ServiceUtil.haveNetworkConnectivity(context)) {
                                                getGeofencesForAppUser();
                                                dialog.cancel();
                                            } else {
                                                AlertDialog alert = builder.create();
                                                alert.show();
                                            }
                                        }
                                    });
                        }
                    } else {
                        ++countAutoRetryGetData;
                        if (countAutoRetryGetData < limitAutoRetryGetData) {
                            getGeofencesForAppUser();
                        } else {
                            countAutoRetryGetData = 0;
                            getNumberOfUnreadNotifications();
                        }
                    }
                } catch (RuntimeException e) {
                    if (Constants.ALLOW_TO_LOG)
                        Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * This listener receives the unread count as a string; on success it goes to
     * ApplicationController and to the badge before the PDF cleanup step runs.
     */
    private void getNumberOfUnreadNotifications() {
        NotificationService.getNotificationService(context).getNumberOfUnreadNotificationsService(new CompleteEventListener() {
            @Override
            public void onCompleted(String numberOfUnreadNotifications) {
                // Both updates happen only on success; a failure that gives up goes to cleanup
                // without touching the stored count or the badge.
                ApplicationController.getInstance().setNumberOfUnreadNotifications(numberOfUnreadNotifications);
                AppHelper.updateBadgeViewWithNumberOfNotification(numberOfUnreadNotifications);
                countAutoRetryGetData = 0;
                cleanupPDFs();
            }

            @Override
            public void onUpdateVersion(Header[] headers) {
                if (headers != null) {
                    if (ServiceUtil.getHeaderHashMap(headers).get("Major-Update") != null) {
                        MessageBox.getInstance().alertWhenHavingMajorChange();
                    } else {
                        cleanupPDFs();
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                try {
                    ApplicationController.getInstance().dismissProgressHUD();
                    if (isConnectionFailure(error)) {
                        if (ApplicationController.getInstance().currentActivity() != null) {
                            MessageBox.getInstance().TryAgain(ApplicationController.getInstance().getString(R.string.error_title),
                                    ApplicationController.getInstance().getString(R.string.error_message_no_internet_connection),
                                    AppInitializeActivity.this, new ButtonEventListener() {
                                        @Override
                                        public void onButtonClick(AlertDialog.Builder builder, DialogInterface dialog) {
                                            if (ServiceUtil.haveNetworkConnectivity(context)) {
                                                getNumberOfUnreadNotifications();
                                                dialog.cancel();
                                            } else {
                                                AlertDialog alert = builder.create();
                                                alert.show();
                                            }
                                        }
                                    });
                        }
                    } else {
                        ++countAutoRetryGetData;
                        if (countAutoRetryGetData < limitAutoRetryGetData) {
                            getNumberOfUnreadNotifications();
                        } else {
                            countAutoRetryGetData = 0;
                            cleanupPDFs();
                        }
                    }
                } catch (RuntimeException e) {
                    if (Constants.ALLOW_TO_LOG)
                        Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Final step: success and failure both lead to startMainActivity, so a cleanup error never
     * blocks the hand-off, and no retry or dialog is used here.
     */
    private void cleanupPDFs() {
        DocumentService.getDocumentService(context).cleanupPDFsService(new CompleteEventListener() {
            @Override
            public void onCompleted() {
                startMainActivity();
            }

            @Override
            public void onFailure(Throwable error) {
                //Just proceed to main screen anyway.
                startMainActivity();
            }
        });
    }

    /**
     * The main screen is opened first, even for a notification launch. The notification screen
     * then starts afterwards, when the launching intent had the "OPEN_NOTIFICATION_VIEW_ACTIVITY"
     * action and a "pushNotificationId" extra. When the sponsor screen is due for a notification
     * launch, only its notification run starts, and it opens the main screen itself.
     */
    private void startMainActivity() {
        // Only the action decides whether this is a notification launch; the getAction null check
        // keeps equals from being called on null. A missing "pushNotificationId" extra gives null,
        // and null is passed on as is.
        boolean isNotificationLaunch = getIntent().getAction() != null && getIntent().getAction().equals("OPEN_NOTIFICATION_VIEW_ACTIVITY");
        // Worked cases: a normal launch always calls openMainScreen, which itself may route
        // through the sponsor screen; a notification launch with the sponsor due skips it, so the
        // call below opens the sponsor screen with "NotificationDetail".
        if (!isNotificationLaunch || !shouldGoToSponsorActivity()) {
            openMainScreen();
        }
        if (isNotificationLaunch) {
            openNotificationDetailScreenWithId(getIntent().getStringExtra("pushNotificationId"));
        }
    }

    /**
     * True only when a sponsor is stored with the feature on, a non-empty image URL and its view
     * not yet shown, and version control does not report a minor update for "Sponsor". No version
     * control, no "Sponsor" entry, a revision update or no flagged update all give true. Each open
     * method calls it again, so a hand-off checks these conditions more than once.
     */
    public boolean shouldGoToSponsorActivity() {
        boolean result = false;

        ViewSponserService viewSponserService = ViewSponserService.getViewSponserService(context);
        Sponsor sponsor = ViewSponserService.getViewSponserService(context).getViewSponsor();
        if (sponsor != null && sponsor.isFeatureOn && !sponsor.imageUrl.isEmpty() && !viewSponserService.hasSponsorViewShown()) {
            //Check version control
            VersionControl versionControl = VersionControlService.getVersionControlService(context).getVersionControl();
            if (versionControl != null) {
                if (versionControl.hasFeatureUpdateOnFeature("Sponsor")) {
                    FeatureUpdateVersionControl featureUpdateVersionControl = versionControl.getFeatureUpdateVersionControl("Sponsor");
                    // A minor update takes precedence: with both flags set the result is false.
                    if (featureUpdateVersionControl.hasMinorUpdate) {
                        result = false;
                    } else if (featureUpdateVersionControl.hasRevisionUpdate) {
                        result = true;
                    } else {
                        result = true;
                    }
                } else {
                    result = true;
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    private void openBranchSelectionScreen() {
        // With the sponsor due, the sponsor screen opens first and is told to continue to
        // "BranchSelection".
        if (shouldGoToSponsorActivity()) {
            openViewSponsorActivity("BranchSelection", null);
        } else {
            Intent intent = new Intent(this, BranchSelectionWebActivity.class);
            // The parentActivity extra names this class to the next screen.
            intent.putExtra("parentActivity", AppInitializeActivity.class.getSimpleName());
            startActivity(intent);
            // finish removes this screen, so Back from the next screen does not return into
            // initialization.
            finish();
        }
    }

    private void openMainScreen() {
        if (shouldGoToSponsorActivity()) {
            openViewSponsorActivity("MainScreen", null);
        } else {
            Intent intent = new Intent(this, TabViewsActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, if a TabViewsActivity is already in the task, the
            // activities above it are closed and that instance is brought forward instead of a new
            // one being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("parentActivity", AppInitializeActivity.class.getSimpleName());
            startActivity(intent);
            finish();
        }
    }

    private void openNotificationDetailScreenWithId(String pushNotificationId) {
        if (shouldGoToSponsorActivity()) {
            openViewSponsorActivity("NotificationDetail", pushNotificationId);
        } else {
            // Sets the foreground flag and marks the powered-by view as shown before looking up
            // the notification screen in the stored menu structure.
            ApplicationController.getInstance().setFlagAppInBackground(false);
            PoweredByService.getPoweredByService(context).setShowedPoweredBy();
            // The target comes from the popover menu of the stored menu structure; the web item
            // whose relativeUrl is exactly "/Notification/AppUserNotificationHistories" supplies
            // the URL, title and overlay colour.
            List<AbstractPopoverMenuItem> menuItems = MenuStructureService.getMenuStructureService(context)
                    .getMenuStructure().popoverMenu.menuItems;
            for (AbstractPopoverMenuItem item : menuItems) {
                // Exact class comparison, so subclasses of WebViewPopoverMenuItem are not matched.
                if (item.getClass() == WebViewPopoverMenuItem.class) {
                    WebViewPopoverMenuItem webItem = (WebViewPopoverMenuItem) item;
                    if (webItem.relativeUrl.equals("/Notification/AppUserNotificationHistories")) {
                        Activity currentActivity = ApplicationController.getInstance().currentActivity();
                        // With no current activity or no matching item, nothing starts and this
                        // activity is not finished.
                        if (currentActivity != null) {
                            Intent intent = new Intent(currentActivity, StandaloneWebActivity.class);
                            intent.putExtra("overlayBackgroundColor", webItem.overlayBackgroundColor);
                            intent.putExtra("urlString", webItem.getUrl(context));
                            intent.putExtra("pushNotificationId", pushNotificationId);
                            intent.putExtra("actionBarTitle", webItem.title);
                            // The parent is given as TabViewsActivity, matching the main screen
                            // that startMainActivity opened just before this call.
                            intent.putExtra("parentActivity", TabViewsActivity.class.getSimpleName());
                            startActivity(intent);
                            finish();
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands off to the sponsor screen, telling it through nextActivityName which screen follows;
     * pushNotificationId is null for "BranchSelection" and "MainScreen" and carries the launch
     * extra for "NotificationDetail".
     */
    private void openViewSponsorActivity(String nextActivityName, String pushNotificationId) {
        Intent intent = new Intent(this, ViewSponsorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("parentActivity", AppInitializeActivity.class.getSimpleName());
        intent.putExtra("nextActivityName", nextActivityName);
        intent.putExtra("pushNotificationId", pushNotificationId);
        startActivity(intent);
        finish();
    }

    /**
     * A connection failure of any kind: an IOException other than the HTTP client's report of an
     * error status.
     */
    private static boolean isConnectionFailure(Throwable error) {
        // For example, a timeout or refused connection counts as a connection failure, while an
        // error status raised as HttpResponseException, itself an IOException, does not. A null
        // error is an instance of neither, so it is treated as a non-connection failure.
        return error instanceof IOException && !(error instanceof HttpResponseException);
    }

    /**
     * Stores the registration id from the broadcast, the app version code and the device id on the
     * app user; the receiver calls this right before userLogin.
     */
    private void saveUserLoginToMobile(String registerationId) {
        AppUser appUser = AppUserService.getAppUserService(context).getAppUser();
        appUser.appVersionCodeRelated = ServiceUtil.getAppVersionCode(context);
        appUser.gcmRegistrationId = registerationId;
        appUser.deviceId = ServiceUtil.getDeviceId(context);
        AppUserService.getAppUserService(context).saveAppUser(appUser);
    }
}
