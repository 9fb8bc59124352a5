/*
 * Builds the view for one popover menu entry and acts on taps on it. The constructor gets the
 * shared services and at once inflates the item layout against the current activity. It then
 * either downloads the icon or attaches a badge, and styles the title from the menu structure.
 * getPopoverMenuItemView hands out that view. onClick chooses an action by the exact runtime class
 * of the menu data: an in-app web page, an external browser, a phone call once permission is held,
 * or a placeholder screen. If no activity is current at construction, no view is built and the
 * getter returns null.
 */
package com.lanvetix.landabex.view.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvetix.landabex.ApplicationController;
import com.lanvetix.landabex.R;
import com.lanvetix.landabex.event.DownloadImageEventListener;
import com.lanvetix.landabex.model.AbstractPopoverMenuItem;
import com.lanvetix.landabex.model.ExternalLinkPopoverMenuItem;
import com.lanvetix.landabex.model.OneTouchCallingPopoverMenuItem;
import com.lanvetix.landabex.model.PopoverMenu;
import com.lanvetix.landabex.model.UnimplementedFeaturePopoverMenuItem;
import com.lanvetix.landabex.model.WebViewPopoverMenuItem;
import com.lanvetix.landabex.service.MainService;
import com.lanvetix.landabex.service.MenuStructureService;
import com.lanvetix.landabex.util.MarshMallowPermission;
import com.lanvetix.landabex.view.activity.StandaloneWebActivity;
import com.lanvetix.landabex.view.activity.UnimplementedFeatureActivity;
import com.readystatesoftware.viewbadger.BadgeView;

public class PopoverMenuItemProvider implements View.OnClickListener {

	/**
	 * Backing data for this entry; onClick matches its exact class, so a subclass of one of the
	 * four handled types does nothing on tap.
	 */
	private AbstractPopoverMenuItem menuData;
	private MainService mainService;
	private MenuStructureService menuStructureService;
	/**
	 * Set only when an activity was current during construction; otherwise it stays null.
	 */
	private View popoverMenuView;

	public PopoverMenuItemProvider(AbstractPopoverMenuItem menuData) {
		this.menuData = menuData;
		mainService = MainService
				.getMainService(ApplicationController.getInstance()
						.getContext());
		menuStructureService = MenuStructureService
				.getMenuStructureService(ApplicationController.getInstance()
						.getContext());
		// Runs last because it reads menuData and both services assigned above.
		initializePopoverMenuItemView();

	}

	private void initializePopoverMenuItemView() {
		final Activity currentActivity = ApplicationController.getInstance()
				.currentActivity();
		if (currentActivity != null) {
			final LinearLayout popoverMenuItemLayout = (LinearLayout) currentActivity
					.findViewById(R.id.popoverMenuItem);
			LayoutInflater layoutInflater = (LayoutInflater) currentActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The item view itself is returned, never attached to the container, so each item
			// keeps its own view and listener.
			popoverMenuView = layoutInflater.inflate(
					R.layout.popover_menu_item, popoverMenuItemLayout, false);
			final ImageView popoverMenuIcon = (ImageView) popoverMenuView
					.findViewById(R.id.popoverMenuItemIcon);
			// A non-empty relative URL means the icon is downloaded; a null or empty one leaves
			// the icon view without an image and puts a badge on it instead.
			if (menuData.iconRelativeUrl != null &&
                menuData.iconRelativeUrl.length()>0){
                mainService.downloadTabMenuIconImage(menuData.iconRelativeUrl
                        .toString(), new DownloadImageEventListener() {
                    public void onCompleted(Bitmap downloadedBitmap) {
                        popoverMenuIcon.setImageBitmap(downloadedBitmap);
                        // Lighting adds 0xFF to every colour channel after multiplying, so each
                        // channel clamps to 255 and the icon shape is drawn in solid white.
                        ColorFilter filter = new LightingColorFilter(0xFFFFFFFF, 0xFFFFFFFF);
                        popoverMenuIcon.setColorFilter(filter);
                    }
                });
            }else {
                initializeViewBadger(currentActivity,popoverMenuIcon);
            }


			final AutoResizeTextView popoverMenuTitleTextView = (AutoResizeTextView) popoverMenuView
					.findViewById(R.id.popoverMenuItemTitle);
			popoverMenuTitleTextView.setText(menuData.title);
			// Without a loaded menu structure the title falls back to white text.
			if (menuStructureService.getMenuStructure() != null) {
				final PopoverMenu popoverMenu = menuStructureService
						.getMenuStructure().popoverMenu;
				popoverMenuTitleTextView.setTextColor(Color.argb(
						popoverMenu.textColor.alpha, popoverMenu.textColor.red,
						popoverMenu.textColor.green,
						popoverMenu.textColor.blue));
			} else {
				popoverMenuTitleTextView.setTextColor(Color.WHITE);
			}
			// limit the title to a quarter of the screen width
			DisplayMetrics metrics = new DisplayMetrics();
			ApplicationController.getInstance().currentActivity()
					.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// For example, a 1080 px wide screen gives a maximum title width of 270 px.
			popoverMenuTitleTextView.setMaxWidth(metrics.widthPixels / 4);
			popoverMenuTitleTextView.setTextSize(10);

            // The provider itself is the listener, so taps go to onClick with this item's
            // menuData.
            popoverMenuView.setOnClickListener(this);

		}
	}

	public View getPopoverMenuItemView() {

		return popoverMenuView;
	}

	public void onClick(View v) {

		final Activity currentActivity = ApplicationController.getInstance()
				.currentActivity();

		// Each branch compares classes with equals, so only these four exact types act, and a menu
		// item of any other class is ignored.
		if (menuData.getClass().equals(WebViewPopoverMenuItem.class)) {

			WebViewPopoverMenuItem webViewPopoverMenuItem = (WebViewPopoverMenuItem) menuData;

			Intent intent = new Intent(currentActivity,
					StandaloneWebActivity.class);
			// The web screen receives the overlay colour, the URL resolved through getUrl with the
			// application context, the title for its action bar, and the fixed parent activity
			// name.
			intent.putExtra("overlayBackgroundColor",
					webViewPopoverMenuItem.overlayBackgroundColor);
			intent.putExtra("urlString",
					webViewPopoverMenuItem.getUrl(ApplicationController
							.getInstance().getContext()));
			intent.putExtra("actionBarTitle",
					webViewPopoverMenuItem.title);
			intent.putExtra("parentActivity", "TabViewsActivity");

			currentActivity.startActivity(intent);

		} else if (menuData.getClass().equals(ExternalLinkPopoverMenuItem.class)) {

			ExternalLinkPopoverMenuItem linkExternalBrowserMenuItem = (ExternalLinkPopoverMenuItem) menuData;

			Intent intent = new Intent(Intent.ACTION_VIEW);
			// relativeUrl is parsed as it stands and handed to whatever app handles ACTION_VIEW
			// for that URI.
			intent.setData(Uri.parse(linkExternalBrowserMenuItem.relativeUrl));
			currentActivity.startActivity(intent);

		} else if (menuData.getClass().equals(OneTouchCallingPopoverMenuItem.class)) {
            Activity activity = ApplicationController.getInstance().currentActivity();
            // The call is placed only when permission is already held; otherwise the permission is
            // requested and nothing here redials, so the user has to tap again after granting.
            if (MarshMallowPermission.getInstant(activity).checkPermissionForCallPhone()){
                OneTouchCallingPopoverMenuItem oneTouchCallingPopoverMenuItem = (OneTouchCallingPopoverMenuItem) menuData;
                Intent intent = new Intent(Intent.ACTION_CALL);
                // A phoneNumber of 12345678 becomes the URI tel:12345678.
                intent.setData(Uri.parse("tel:"+ oneTouchCallingPopoverMenuItem.phoneNumber));
                activity.startActivity(intent);
            }else{
                MarshMallowPermission.getInstant(activity).requestPermissionForCallPhone();
            }

        }else if (menuData.getClass().equals(UnimplementedFeaturePopoverMenuItem.class)) {

			UnimplementedFeaturePopoverMenuItem unimplementedFeaturePopoverMenuItem = (UnimplementedFeaturePopoverMenuItem) menuData;

			// Same extras as the web screen apart from the URL, which this screen does not
			// receive.
			Intent intent = new Intent(currentActivity, UnimplementedFeatureActivity.class);
			intent.putExtra("overlayBackgroundColor", unimplementedFeaturePopoverMenuItem.overlayBackgroundColor);
			intent.putExtra("actionBarTitle", unimplementedFeaturePopoverMenuItem.title);
			intent.putExtra("parentActivity", "TabViewsActivity");

			currentActivity.startActivity(intent);

		}

	}

    /**
     * Creates a badge targeting the given view and hands it to ApplicationController; nothing here
     * shows the badge or sets its text, so that is left to whoever reads it from there.
     */
    public void initializeViewBadger(Context context, View attachedView){
        BadgeView badge = new BadgeView(context,attachedView);
        badge.setTextSize(10);
        badge.setGravity(Gravity.CENTER);
        badge.setBackgroundResource(R.drawable.beskeder);
        badge.setBadgePosition(BadgeView.POSITION_CENTER);
        ApplicationController.getInstance().setViewBadger(badge);
    }

    /**
     * Lets the adapter or caller recover the data this item was built from.
     */
    public AbstractPopoverMenuItem getAbstractPopoverMenuItem(){
        return menuData;
    }

}
