/*
 * Static helpers used across the app, most of them reaching the current activity, the application
 * context or the package manager through the ApplicationController singleton. The image upload
 * path runs encodeImagesBase64. That method reads the EXIF rotation with getExifRotateDegree,
 * scales and rotates the image with resizeImage, then compresses it to JPEG and Base64-encodes the
 * bytes. Other groups of helpers cover the downloaded PDF folder, notification badges, screen
 * measurements, WebView cookies, memory logging and a low-memory restart check. Several helpers
 * catch their own exceptions and return an empty, zero or null result instead of throwing.
 */
package com.lanvetix.landabex.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.AdapterView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.lanvetix.landabex.ApplicationController;
import com.lanvetix.landabex.R;
import com.lanvetix.landabex.config.Constants;
import com.lanvetix.landabex.view.activity.TabViewsActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Properties;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Utility Class for LandaBex Android Application
 *
 */
public class AppHelper {
    private static final String TAG = "AppHelper";

    /**
     * Convert the null to Empty instead
     * @param string
     */
    public static String checkNullOrEmpty(Object string) {
        // Null becomes "" and any other object becomes its toString(), so the result can be
        // concatenated without a null check.
        String returnString = "";
        if (string != null) {
            returnString = string.toString();
        }

        return returnString;
    }

    public static void deleteAllFilesInPDFsFolder() {

        String path = FileUtil.getExternalPdfDirectoryPath();

        File f = new File (path);
        // listFiles returns null when the path isn't a readable directory, and the check below
        // turns that case into a no-op.
        File[] file = f.listFiles();

        if (file != null){
            for(int i=0; i<file.length; i++)
            {
                // Deletes only the direct entries. File.delete returns false without throwing for
                // a non-empty subdirectory, and the result is not checked.
                file[i].delete();
            }
        }

    }

    public static boolean fileExistance(String fname){
        // The name is appended to the directory path with no separator inserted between them.
        String path = FileUtil.getExternalPdfDirectoryPath() + fname;
        File oFile = new File(path);
        return oFile.exists();
    }

    /**
     * The count arrives as a string. With no current activity, neither the tab badge nor the
     * launcher badge changes.
     */
    public static void updateBadgeViewWithNumberOfNotification(String numberOfUnreadNotification) {
        final Activity currentRunningActivity = ApplicationController.getInstance().currentActivity();
        if(currentRunningActivity != null) {
            if (currentRunningActivity instanceof TabViewsActivity) {
                ((TabViewsActivity) currentRunningActivity).updateBadgeView("" + numberOfUnreadNotification);
            }
            Context mContext = ApplicationController.getInstance().getContext();
            // "0" clears the launcher badge. Any other value must parse as an int; a value that
            // doesn't, such as "3+", is caught and printed, and the launcher badge stays as it
            // was.
            if (mContext != null && !numberOfUnreadNotification.equals("0")) {

                try {
                    ShortcutBadger.applyCount(mContext, Integer.parseInt(numberOfUnreadNotification));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ShortcutBadger.removeCount(mContext);
            }

        }
    }

    /**
     * True only for ConnectionResult.SUCCESS. Other codes, such as service missing, disabled or
     * needing an update, all return false.
     */
    public static boolean haveGooglePlayServicesAPKInstalled(Context context) {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        return false;
    }

    /**
     * An instance method, unlike the rest of the class. Null gives null. A BitmapDrawable is
     * resized to exactly width by height, without keeping its aspect ratio and without filtering.
     * Any other Drawable is returned unscaled.
     */
    public Drawable scaleImage(Context context, Drawable image, int width, int height) {

        if(image==null) {
            return null;
        }

        else if(image instanceof  BitmapDrawable) {


            Bitmap bitmapResized = Bitmap.createScaledBitmap(((BitmapDrawable) image).getBitmap(), width, height, false);
            return new BitmapDrawable(context.getResources(), bitmapResized);
        }
        else return image;


    }



    /**
     * Looks up the generated R.drawable field by name through reflection. A missing name returns
     * 0, which Android never uses as a valid resource id.
     */
    public static int getDrawableIdFromString(String name){

        int id = 0;
        java.lang.reflect.Field idField;
        try {
            idField = R.drawable.class.getField( name );

            id = idField.getInt( null );

        } catch ( NoSuchFieldException e ) {

            Log.i(TAG, "Missing drawable " + name);

        } catch ( IllegalAccessException e ) {

            Log.i(TAG, "Illegal access to field " + name);

        }
        return id;
    }

    /**
     * Keys are "screen_width" and "screen_height", holding pixel counts as strings. When there is
     * no current activity the lookup throws, the exception is printed and an empty map is
     * returned.
     */
    public static HashMap<String,String> getScreenResolution(){
        HashMap<String,String> result = new HashMap<String, String>();
        try {
            Display display = ApplicationController.getInstance().currentActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            result.put("screen_width",String.valueOf(width));
            result.put("screen_height",String.valueOf(height));
        }catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Logs a Base64 SHA-1 digest ("SHA" is the standard alias) of each certificate the app is
     * signed with, one log line per signature. Base64.DEFAULT appends a line break to each value.
     */
    public static void generateKeyHashForFacebookSDK(){
        try {
            PackageInfo info = ApplicationController.getInstance()
                                    .getPackageManager()
                                    .getPackageInfo(
                                            ApplicationController.getInstance()
                                                    .getPackageName(),
                                            PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e){
            Log.e("exception", e.toString());
        }
    }

    /**
     * check if an application with the given package name has been installed in device
     * @return
     */
    public static boolean checkAppIsInstalled(String uri) {
        // The argument is a package name. getPackageInfo throws NameNotFoundException for a
        // package that isn't installed, and that maps to false.
        PackageManager pm = ApplicationController.getInstance().getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed ;
    }


    /**
     * forward to Google Play Store Application
     */
    public static void gotoPlayStore() {
        // The market scheme opens the installed store app. When no app handles that scheme,
        // ActivityNotFoundException sends the same package id to the store's web page instead.
        // Both paths start the activity from the current activity.
        Activity activity = ApplicationController.getInstance().currentActivity();
        String packageName = ApplicationController.getInstance().getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static String getAppBusinessNumber(Context context){
        return context.getString(R.string.app_business_number);
    }

    public static String getGcmSenderId(Context context){
        return context.getString(R.string.gcm_sender_id);
    }

    /**
     * Find the file from selected result (gallery, sdcard data)
     * @param _data
     * @return
     */
    public static String encodeImagesBase64(Intent _data,Context fragment,HashMap<String, Integer> ipParameter)
    {
        // Stays empty when any step fails, so callers get "" rather than an exception.
        String fileEncodeBase64 = "";

        try{
            float defaultMaxSize= 1920.0f;
            int defaultQuality = 60;
            //Get the path
            Uri selectedImageUri = _data.getData();
            String imagePath = FileUtils.getPath(fragment.getApplicationContext(),selectedImageUri);

            //Get the orientation
            float maxWidth = ipParameter.get("maxWidth") ==0 ? defaultMaxSize : ipParameter.get("maxWidth");
            // A value of 0 selects the default, so {maxWidth=0, maxHeight=1080, quality=0} gives
            // limits of 1920 by 1080 at quality 60. All three keys must be present: a missing key
            // unboxes null, throws, and ends in the catch with an empty result.
            float maxHeight = ipParameter.get("maxHeight") ==0 ? defaultMaxSize : ipParameter.get("maxHeight");
            Integer Quality = ipParameter.get("quality") ==0 ? defaultQuality : ipParameter.get("quality");

            //Get Picture
            Bitmap myBitmap = BitmapFactory.decodeFile(imagePath);

            // BitmapFactory.decodeFile ignores the EXIF orientation, so the rotation is read from
            // the file separately and handed to resizeImage, which makes the encoded JPEG upright.
            int rotateDegree = AppHelper.getExifRotateDegree(imagePath);
            myBitmap = resizeImage(myBitmap, maxWidth, maxHeight, defaultMaxSize ,rotateDegree,_data);

            //Create a new Picture
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG quality runs from 0 to 100; it is 60 unless the caller supplied a nonzero
            // value.
            myBitmap.compress(Bitmap.CompressFormat.JPEG, Quality, baos);

            //Recycle the bitmap
            myBitmap.recycle();
            byte [] b=baos.toByteArray();
            //Encode to Base64
            fileEncodeBase64 = Base64.encodeToString(b,Base64.DEFAULT);
        }
        catch(Exception oException){
            oException.printStackTrace();
        }
        return fileEncodeBase64;
    }

    /**
     * Resize the image
     * @param myBitmap
     * @param maxWidth
     * @param maxHeight
     * @param defaultMaxSize
     * @param rotateDegree
     * @param _data
     * @return
     */
    public static Bitmap resizeImage(Bitmap myBitmap, float maxWidth, float maxHeight, float defaultMaxSize ,int rotateDegree,Intent _data) {

        // Dimensions are taken before rotation, so the limits are checked against the image as
        // stored in the file.
        int height = myBitmap.getHeight();
        int width = myBitmap.getWidth();
        // Ratio stays 1 when both sides fit, so the bitmap is copied at its own size and only
        // rotated.
        float ratio = 1;

        Bitmap scaledBitmapAll = null;
        try
        {
            Matrix matrix = new Matrix();
            matrix.reset();
            matrix.setRotate(rotateDegree);

            // Scaling happens only when a side exceeds its maximum.
            if (height > maxHeight || width > maxWidth) {
                // scale to max possible size
                float ratioHeight = maxHeight / height;
                float ratioWidth = maxWidth / width;

                // The smaller ratio wins so that both sides fit. For example, 4000 by 3000 with
                // limits of 1920 and 1920 gives a width ratio of 0.48 and a height ratio of 0.64,
                // so 0.48 and a 1920 by 1440 result.
                if (ratioHeight < ratioWidth) {
                    ratio = ratioHeight;
                } else {
                    ratio = ratioWidth;
                }
            }

            // Casting truncates, so scaled sizes round down. With a 90 or 270 degree rotation, the
            // limits apply to the sides before they are swapped.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(myBitmap, (int)(width * ratio), (int)(height * ratio), false);
            // Copies the scaled bitmap through the rotation matrix; a 90 degree turn swaps width
            // and height. On any failure the method returns null.
            scaledBitmapAll = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(),matrix, false);

        }catch (Exception e)
        {
            e.printStackTrace();
        }

        return scaledBitmapAll;
    }

    /**
     * get Exif Degree
     * @param imagePath
     * @return
     */
    public static int getExifRotateDegree(String imagePath)
    {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);
            String orientstring = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
            // Logged only when Constants.ALLOW_TO_LOG is on.
            if(Constants.ALLOW_TO_LOG) Log.e(TAG, "TAG_ORIENTATION == " + orientstring);

            // A missing tag counts as normal orientation. Only the three rotate values give a
            // nonzero degree; mirrored orientations return 0. Only IOException is caught here, so
            // a non-numeric tag value throws to the caller.
            int orientation = orientstring != null ? Integer.parseInt(orientstring) :  ExifInterface.ORIENTATION_NORMAL;

            switch(orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * Load Domain Properties from config.properties
     * @return
     */
    @Deprecated
    public static Properties setDomainProperties(){
        Properties prop = new Properties();
        InputStream input = null;

        try {
            // Read as a classpath resource through the context class's loader rather than through
            // AssetManager.
            input = ApplicationController.getInstance().getContext()
                      .getClass().getResourceAsStream("/assets/config.properties");

            // If loading throws IOException, the Properties object is still returned, with
            // whatever was loaded before the failure.
            prop.load(input);
            System.out.println("===== domain name :: "+ prop.getProperty("domain_name"));
            input.close();

        } catch (FileNotFoundException e) {
            Log.e(TAG, "Got exception " + e);
        } catch (IOException e) {
            Log.e(TAG, "Got exception " + e);
        }
        return prop;
    }

    /**
     * Walks the view tree depth-first, clearing each background's drawable callback and then
     * detaching each group's children.
     */
    public static void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException.
        // Children are visited before removeAllViews so they can still be reached by index.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
    /**
     * This method prints the mem usage details given the activity's context,
     *  including the memory class and the runtime heap usage.
     *
     * @param ctx Context,the app context
     * *****/
    public static void logMemoryInfo(Context ctx , String TAG) {
        // for the most accurate results, use getActivity() or getApplication()
        // to get the context
        ActivityManager actManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // The memory class is the per-app heap limit in megabytes; the MemoryInfo fields below are
        // device-wide byte counts.
        int memClass = actManager.getMemoryClass();
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);

        Log.i(TAG, "\n------------ RAM -------------");
        Log.i(TAG, "mem class: " + memClass);
        Log.i(TAG, "mem avail: " + memInfo.availMem);
        Log.i(TAG, "low mem:   " + memInfo.lowMemory);
        Log.i(TAG, "threshold: " + memInfo.threshold);

        // Divisor that turns the Runtime byte counts below into whole megabytes, truncating any
        // remainder.
        long mb = 1024*1024;

        Runtime runtime = Runtime.getRuntime();

        Log.i(TAG,"Used Memory:  "+ (runtime.totalMemory() - runtime.freeMemory())/mb);
        Log.i(TAG,"Free Memory:  "+ runtime.freeMemory()/mb);
        Log.i(TAG,"Total Memory: "+ runtime.totalMemory()/mb);
        Log.i(TAG,"Max Memory:   "+ runtime.maxMemory()/mb);
    }


    /**
     * This method is used to get the diagonal screen size in inches.
     *
     * @param Context, the app context
     * *****/

    public static double getRealDeviceScreenSizeInInches(Context context){
        DisplayMetrics dm = new DisplayMetrics();
        double x = 0, y=0;
        double screenInches=0;
        try{
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            int screenWidth = getScreenWidth(context);
            int screenHeight = getScreenHeight(context);
            // Pixels divided by dots per inch gives inches per side, and the diagonal is the
            // square root of the sum of their squares. For example, 1080 by 1920 pixels at 480 dpi
            // on both axes gives 2.25 and 4 inches, so about 4.59. Any exception leaves the result
            // at 0.
            x = Math.pow(screenWidth / dm.xdpi,2);
            y = Math.pow(screenHeight / dm.ydpi,2);
            screenInches = Math.sqrt(x+y);
        } catch (Exception e){
        }
        /* Return screenInches to the caller */
        return screenInches;
    }

    /**
     * Pixel size of the display area reported by Display.getSize; getScreenHeight reads the same
     * Point for the other side.
     */
    public static int getScreenWidth(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point.x;
    }

    public static int getScreenHeight(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point.y;
    }
    public static float getScreenWidthInDP(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Pixel width divided by the logical density gives the width in dp; for example, 1080
        // pixels at density 3.0 is 360 dp.
        float logicalDensity = context.getResources().getDisplayMetrics().density;
        return metrics.widthPixels / logicalDensity;

    }

    public static boolean isCurrentTabPositionExistingInMoreTabs(Context context, int currentTabPosition) {
        boolean isCurrentTabPositionExistingInMoreTabs = false;
        // Any position above 4 returns true; positions 0 to 4, and negative values, return false.
        if(currentTabPosition>4){
            //there are more than 5 tabs in setting tab
            isCurrentTabPositionExistingInMoreTabs = true;
        }
        return isCurrentTabPositionExistingInMoreTabs;
    }
    /**
     * Check Android Version is Android 23 or more
     *
     * @return
     */
    public static boolean isAndroidVersion23Up(){
        // Build.VERSION_CODES.M is API level 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return true;
        }
        return false;
    }

    /**
     * Get the origin cookie by cookie name
     * @param url The domain site
     * @param CookieName The cookie name which need to checking
     * @return
     */
    public static String getCookieValueByName(String url , String CookieName){
        String CookieValue = null;
        CookieManager cookieManager = CookieManager.getInstance();
        // getCookie returns every cookie for the URL as one "name=value; name2=value2" string, or
        // null when there are none.
        String cookies = cookieManager.getCookie(url);
        if (cookies == null) {
            return null;
        }
        String[] temp = cookies.split(";");
        for (String cookie : temp) {
            // Matching is by substring, so a name also matches any cookie whose text contains it,
            // and when several match the last one wins. The value is the text between the first
            // and second "=".
            if (cookie.contains(CookieName)) {
                CookieValue = cookie.split("=")[1];
            }
        }
        return CookieValue;
    }

    /**
     * To check if available memory < 15%
     * @param rootActivity
     */
    public static void checkingMemoryAvailable(Activity rootActivity){
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager)rootActivity.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        int percentMemoryCanbeRun = 15;
        long totalMemory = mi.totalMem / 1048576L;
        long availMemory = mi.availMem / 1048576L;
        // The percentage is computed from byte counts before rounding to megabytes. For example,
        // 1800 MB total with 200 MB available gives 11, which is below 15, so the app restarts. A
        // device with 2048 MB or more in total never triggers the restart here.
        long percentAvail = mi.availMem * 100 / mi.totalMem;
        if (totalMemory < 2048 && percentAvail < percentMemoryCanbeRun)
        {
            ApplicationController.getInstance().restartApplication();
        }
    }

}
