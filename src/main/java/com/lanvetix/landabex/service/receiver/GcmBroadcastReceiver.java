/*
 * Hands each incoming push message to GcmIntentService while holding a wake lock, then refreshes
 * whatever screen the app is showing so the new notification can be seen. A standalone web page on
 * the notification history URL is reloaded. On the tab screen, the popover menu is opened if it
 * isn't already showing.
 */
package com.lanvetix.landabex.service.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.widget.PopupWindow;

import com.lanvetix.landabex.ApplicationController;
import com.lanvetix.landabex.service.intent.GcmIntentService;
import com.lanvetix.landabex.view.activity.StandaloneWebActivity;
import com.lanvetix.landabex.view.activity.TabViewsActivity;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
        // Redirects the received intent to GcmIntentService in this app's own package, so the
        // original extras reach the service. The wake lock taken by startWakefulService is held
        // until completeWakefulIntent is called with this intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // Marks the ordered broadcast as handled successfully before the screen refresh below
        // runs.
        setResultCode(Activity.RESULT_OK);
        final Activity currentRunningActivity = ApplicationController.getInstance().currentActivity();
        if (currentRunningActivity != null) {
        	if (currentRunningActivity instanceof StandaloneWebActivity) {
                String currentUrl = ((StandaloneWebActivity) currentRunningActivity).getCurrentUrlString();
                // Matching is by substring, so any URL containing this path, with or without a
                // query string, triggers the reload.
                if (currentUrl != null && currentUrl.contains("/Notification/AppUserNotificationHistories")) {
                    ((StandaloneWebActivity) currentRunningActivity).reloadNotificationHistoryContentView();
                }
            }
            else if (currentRunningActivity instanceof TabViewsActivity) {
                try {
                    // Any exception from fetching the popup or scheduling it is printed, and the
                    // popover is then skipped.
                    final PopupWindow popupWindow = ((TabViewsActivity)currentRunningActivity).getPopoverMenuProvider().getPopupWindow();
                    if (!currentRunningActivity.isFinishing()) {
                        currentRunningActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (!popupWindow.isShowing()) {
                                    // An exact class comparison, so subclasses of TabViewsActivity
                                    // that passed the instanceof test above do not get the
                                    // drop-down.
                                    if (currentRunningActivity.getClass()==TabViewsActivity.class) {
                                        popupWindow.showAsDropDown(((TabViewsActivity)currentRunningActivity).getPopoverMenuView());
                                    }
                                }
                            }

                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
