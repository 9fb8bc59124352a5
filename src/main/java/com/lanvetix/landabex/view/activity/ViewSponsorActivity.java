/*
 * Shows a sponsor image as a splash screen, then moves on to branch selection, the main tab
 * screen, or the main tab screen plus the notification history, depending on the
 * "nextActivityName" extra. onCreate registers the activity with ApplicationController and reads
 * the extras. onStart fetches the sponsor, loads its image asynchronously with Universal Image
 * Loader, scales it down to fit the screen and posts a delayed call to finishViewSponsorActivity.
 * If there is no sponsor, the feature is off or the image URL is empty, it routes at once instead.
 * onStop cancels the pending call, and onDestroy recycles the scaled bitmap.
 */
package com.lanvetix.landabex.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanvetix.landabex.ApplicationController;
import com.lanvetix.landabex.R;
import com.lanvetix.landabex.config.ResourceConfiguration;
import com.lanvetix.landabex.model.AbstractPopoverMenuItem;
import com.lanvetix.landabex.model.WebViewPopoverMenuItem;
import com.lanvetix.landabex.model.sponser.Sponsor;
import com.lanvetix.landabex.service.MenuStructureService;
import com.lanvetix.landabex.service.PoweredByService;
import com.lanvetix.landabex.service.ViewSponserService;
import com.lanvetix.landabex.util.AppHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;
import java.util.List;

public class ViewSponsorActivity extends Activity
{
	private ImageView imageViewSponsor = null;
	/**
	 * Holds the scaled copy shown in the ImageView so that onDestroy can recycle it; it stays null
	 * if the image never finished loading.
	 */
	private Bitmap bitmapLoadedImage;
	/**
	 * Compared case-insensitively against "BranchSelection", "MainScreen" and "NotificationDetail"
	 * in finishViewSponsorActivity; any other value starts nothing.
	 */
	private String nextActivityName;
	/**
	 * Forwarded to StandaloneWebActivity only on the "NotificationDetail" route.
	 */
	private String pushNotificationId;
	private Context context;
	/**
	 * Created with the activity, so it posts to the main thread's looper and the delayed finish
	 * runs on the UI thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The activity registers itself as current and joins the controller's activity list;
		// onResume registers it again after onPause clears the references.
		ApplicationController.getInstance().setCurrentActivity(this);
		ApplicationController.getInstance().activities.add(this);
		// If the controller flags the app as in the background, the task is pushed back at once so
		// the splash does not come to the front.
		if (ApplicationController.getInstance().isFlagAppInBackground())
			this.moveTaskToBack(true);

		setContentView(R.layout.viewsponsor_layout);
		imageViewSponsor = (ImageView) findViewById(R.id.image_viewSponsor);
		context = ApplicationController.getInstance().getContext();

		// SET Animation to remove sponsor splash screen
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);

		// Read passed attributes from the Bundle object
		final Bundle extras = getIntent().getExtras();
		// Without extras both fields stay null.
		if (extras != null)
		{
			nextActivityName = extras.getString("nextActivityName");
			pushNotificationId = extras.getString("pushNotificationId");
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// A null sponsor skips the image and routes straight on through the final else.
		final Sponsor viewSponsor = ViewSponserService.getViewSponserService(context).getViewSponsor();
		HashMap<String, String> hmScreen = AppHelper.getScreenResolution();
		// The dimensions arrive as strings, are parsed as ints and then widened to float, so the
		// ratio divisions below are floating point rather than integer.
		final float screenHeight = Integer.parseInt(hmScreen.get("screen_height"));
		final float screenWidth = Integer.parseInt(hmScreen.get("screen_width"));

		if (viewSponsor != null)
		{
			final int duration = viewSponsor.getDuration();
			final RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.viewSponsor_layout);
			// The image is shown only when the feature is on and the relative image URL is not
			// empty; otherwise the flow routes immediately.
			if (viewSponsor.isFeatureOn && !viewSponsor.imageUrl.isEmpty())
			{
				relativeLayout.setBackgroundColor(Color.argb(viewSponsor.backgroundColor.alpha, viewSponsor.backgroundColor.red, viewSponsor.backgroundColor.green, viewSponsor.backgroundColor.blue));
				// The full URL is the unsecure domain URL joined to the sponsor's relative
				// imageUrl; the listener runs when loading completes.
				ImageLoader.getInstance().loadImage(ResourceConfiguration.getResourceConfiguration(ApplicationController.getInstance()).getDomainUrlUnsecure() + viewSponsor.imageUrl, new SimpleImageLoadingListener()
				{
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
					{
						super.onLoadingComplete(imageUri, view, loadedImage);
						// A ratio of 1 keeps an image that already fits at its natural size, so
						// small images are never enlarged.
						float ratio = 1;
						int imageHeight = loadedImage.getHeight();
						int imageWidth = loadedImage.getWidth();

						// Scaling applies when either side exceeds the screen, and the smaller
						// ratio is used so that both sides fit. For a 1080x1920 screen and a
						// 2160x1440 image: heightRatio = 1920/1440 ≈ 1.33 and widthRatio =
						// 1080/2160 = 0.5, so the ratio is 0.5 and the result is 1080x720.
						if (imageHeight > screenHeight || imageWidth > screenWidth)
						{
							float heightRatio = screenHeight / imageHeight;
							float widthRatio = screenWidth / imageWidth;
							if (heightRatio < widthRatio)
								ratio = heightRatio;
							else
								ratio = widthRatio;
						}

						// View sponsored image with scaled image
						bitmapLoadedImage = Bitmap.createScaledBitmap(loadedImage, (int) (imageWidth * ratio), (int) (imageHeight * ratio), false);
						imageViewSponsor.setImageBitmap(bitmapLoadedImage);

						// Duration is in seconds, so it is multiplied by 1000 for the millisecond
						// delay. onStop removes it; the next onStart loads and posts it again.
						handler.postDelayed(new Runnable()
						{
							public void run()
							{
								finishViewSponsorActivity();
							}
						}, duration * 1000);
					}
				});
			}
			else
				finishViewSponsorActivity();
		}
		else
			finishViewSponsorActivity();
	}

	/**
	 * Routes according to nextActivityName. The notification route first opens the main screen,
	 * which finishes this activity, and then launches the notification history on top of it.
	 */
	private void finishViewSponsorActivity()
	{
		if (nextActivityName.equalsIgnoreCase("BranchSelection"))
			openBranchSelectionScreen();
		else if (nextActivityName.equalsIgnoreCase("MainScreen"))
			openMainScreen();
		else if (nextActivityName.equalsIgnoreCase("NotificationDetail"))
		{
			openMainScreen();
			openNotificationDetailScreenWithId();
		}
	}

	public void openBranchSelectionScreen()
	{
		// Tags the launch with parent "AppInitializeActivity" and then finishes the splash so that
		// Back does not return to it.
		Intent intent = new Intent(this, BranchSelectionWebActivity.class);
		intent.putExtra("parentActivity", "AppInitializeActivity");
		this.startActivity(intent);
		this.finish();
	}

	public void openMainScreen()
	{
		Intent intent = new Intent(this, TabViewsActivity.class);
		// With CLEAR_TOP, an existing TabViewsActivity in the task is brought forward and the
		// activities above it are closed.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("parentActivity", "AppInitializeActivity");
		this.startActivity(intent);
		this.finish();
	}

	/**
	 * Clears the background flag, marks the powered-by notice as shown, then scans the popover
	 * menu for web items whose relative URL is the notification history path. Each match starts
	 * its own StandaloneWebActivity; if nothing matches, nothing is launched.
	 */
	public void openNotificationDetailScreenWithId()
	{
		// Set flag app in background to 'false'
		ApplicationController.getInstance().setFlagAppInBackground(false);
		PoweredByService.getPoweredByService(context).setShowedPoweredBy();

		final List<AbstractPopoverMenuItem> popOverMenuItems = MenuStructureService.getMenuStructureService(context).getMenuStructure().popoverMenu.menuItems;
		for (AbstractPopoverMenuItem menuItem : popOverMenuItems)
		{
			// The exact class is compared, so subclasses of WebViewPopoverMenuItem are not
			// matched.
			if (menuItem.getClass() == WebViewPopoverMenuItem.class)
			{
				WebViewPopoverMenuItem webViewPopoverMenuItem = (WebViewPopoverMenuItem) menuItem;
				if (webViewPopoverMenuItem.relativeUrl.equals("/Notification/AppUserNotificationHistories"))
				{
					// The intent is built from whatever activity the controller reports as
					// current; if it reports none, that item launches nothing.
					Activity currentRunningActivity = ApplicationController.getInstance().currentActivity();
					if (currentRunningActivity != null)
					{
						Intent intent = null;
						intent = new Intent(currentRunningActivity, StandaloneWebActivity.class);
						intent.putExtra("overlayBackgroundColor", webViewPopoverMenuItem.overlayBackgroundColor);
						intent.putExtra("urlString", webViewPopoverMenuItem.getUrl(context));
						intent.putExtra("pushNotificationId", pushNotificationId);
						intent.putExtra("actionBarTitle", webViewPopoverMenuItem.title);
						intent.putExtra("parentActivity", "TabViewsActivity");

						startActivity(intent);
						finish();
					}
				}
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The controller's reference to this activity is dropped while it is paused; onResume sets
		// it again.
		ApplicationController.getInstance().clearReferences(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		System.gc();
		ApplicationController.getInstance().setCurrentActivity(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The null token removes every pending callback, including the delayed finish, so it
		// cannot fire while stopped; the next onStart loads the image and posts the callback
		// again.
		handler.removeCallbacksAndMessages(null);
		// The background flag set here is the one that onCreate checks to move the task back.
		if (ApplicationController.getInstance().wasInBackground() == true)
			ApplicationController.getInstance().setFlagAppInBackground(true);
	}

	@Override
	protected void onDestroy()
	{
		ApplicationController.getInstance().clearReferences(this);
		super.onDestroy();
		// The bitmap is recycled only after super.onDestroy and only if one was created.
		if (bitmapLoadedImage != null)
			bitmapLoadedImage.recycle();
		System.gc();
	}

}
