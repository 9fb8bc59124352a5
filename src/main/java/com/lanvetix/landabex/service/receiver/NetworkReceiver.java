/*
 * Shows a "lost connection" banner at the top of the current activity when the active network is
 * neither Wi-Fi nor mobile, and removes it when one of those is active. One static TextView is
 * reused across broadcasts and activities. getNetworkNotificationView builds it once and recolours
 * it on every call from the menu structure's networkNotification settings.
 * hideNetworkNotificationView detaches it and its wrapper layout. showNetworkNotificationView
 * detaches it, wraps it in a new RelativeLayout and adds that to the current activity's content.
 */
package com.lanvetix.landabex.service.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvetix.landabex.ApplicationController;
import com.lanvetix.landabex.R;
import com.lanvetix.landabex.model.notification.NetworkNotification;
import com.lanvetix.landabex.service.MenuStructureService;
import com.lanvetix.landabex.view.activity.TabViewsActivity;

public class NetworkReceiver extends BroadcastReceiver{

    /**
     * Static, so the same banner is shared by every receiver instance, and hide can find and
     * remove the copy that show attached earlier. It is built with the application context, not an
     * activity context.
     */
    private static TextView networkNotificationView =  null;

    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept for showNetworkNotificationView, which builds the wrapper layout with this
        // broadcast's context.
        mContext = context;
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // Only Wi-Fi and mobile count as connected. No active network, or an active network of any
        // other type, falls through to the else branch and shows the banner.
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            hideNetworkNotificationView();
        } else if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            hideNetworkNotificationView();
        } else {
            showNetworkNotificationView();
        }
    }

    private TextView getNetworkNotificationView() {
        // Looked up on every call, so colour settings in the menu structure apply the next time
        // the banner is fetched, even when the view already exists.
        MenuStructureService menuStructureService = MenuStructureService.getMenuStructureService(ApplicationController.getInstance().getContext());
        if (networkNotificationView == null) {
            networkNotificationView = new TextView(ApplicationController.getInstance().getContext());
            networkNotificationView.setText(R.string.lost_connection);
            networkNotificationView.setGravity(Gravity.CENTER);
            networkNotificationView.setTextSize(16);
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) ApplicationController.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            // Initial size is the full display width in pixels by a fixed 100 pixels;
            // showNetworkNotificationView replaces these params with the current activity's width
            // each time it shows the banner.
            networkNotificationView.setLayoutParams(new LinearLayout.LayoutParams(metrics.widthPixels, 100));
        }

        // Custom colours apply only when the service, its menu structure and the
        // networkNotification entry all exist; otherwise the banner falls back to white text on
        // black. Color.argb expects each component in the range 0 to 255.
        if(menuStructureService != null && menuStructureService.getMenuStructure() != null && menuStructureService.getMenuStructure().networkNotification != null){
            NetworkNotification networkNotificationColorSettingObject = menuStructureService.getMenuStructure().networkNotification;
            networkNotificationView.setBackgroundColor(Color.argb(
                    networkNotificationColorSettingObject.backgroundColor.alpha,
                    networkNotificationColorSettingObject.backgroundColor.red,
                    networkNotificationColorSettingObject.backgroundColor.green,
                    networkNotificationColorSettingObject.backgroundColor.blue));

            networkNotificationView.setTextColor(Color.argb(
                    networkNotificationColorSettingObject.textColor.alpha,
                    networkNotificationColorSettingObject.textColor.red,
                    networkNotificationColorSettingObject.textColor.green,
                    networkNotificationColorSettingObject.textColor.blue));
        }
        else {
            networkNotificationView.setBackgroundColor(Color.BLACK);
            networkNotificationView.setTextColor(Color.WHITE);
        }
        return networkNotificationView;
    }

    private void hideNetworkNotificationView() {
        TextView currentNetworkNotificationView = getNetworkNotificationView();
        // Detaching from the parent, and the parent wrapper from the activity, removes the banner
        // from whichever activity it was last added to.
        ViewGroup parent = (ViewGroup) currentNetworkNotificationView.getParent();
        // A banner that was never shown has no parent, so hiding it does nothing.
        if(parent!= null) {
            parent.removeView(currentNetworkNotificationView);
            // Removing the wrapper as well keeps empty RelativeLayouts from piling up in the
            // activity's content after each show and hide.
            if (parent.getParent() != null) {
                ((ViewGroup) parent.getParent()).removeView(parent);
            }
        }
    }

    private void showNetworkNotificationView() {

        // With no current activity nothing is shown; the banner can then only appear on a later
        // broadcast that finds one.
        final Activity currentActivity = ApplicationController.getInstance().currentActivity();
        if(currentActivity != null){

            final DisplayMetrics metrics = new DisplayMetrics();
            currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // A new wrapper layout is created on each show; the one before it goes with the banner.
            final RelativeLayout rl = new RelativeLayout(this.mContext);
            final TextView currentNetworkNotificationView = getNetworkNotificationView();
            // A View can have only one parent, and addView throws if it is already attached. The
            // banner is therefore detached from any previous wrapper before it is added to rl.
            hideNetworkNotificationView();
            currentNetworkNotificationView.setLayoutParams(new LinearLayout.LayoutParams(metrics.widthPixels, 100));
            rl.addView(currentNetworkNotificationView);
            // The action bar offset applies only when the activity is exactly TabViewsActivity and
            // has an action bar. The wrapper is padded by the bar's current height so the banner
            // sits just below it. Other activities get the wrapper at full width by 100 pixels.
            if(currentActivity.getActionBar() != null && currentActivity.getClass() == TabViewsActivity.class){
                int actionBarHeight = currentActivity.getActionBar().getHeight();
                rl.setPadding(0, actionBarHeight, 0, 0);
                currentActivity.addContentView(rl ,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            }
            else{
                currentActivity.addContentView(rl, new LinearLayout.LayoutParams(metrics.widthPixels, 100));
            }

        }
    }
}
