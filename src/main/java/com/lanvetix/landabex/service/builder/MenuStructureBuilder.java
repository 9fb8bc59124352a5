/*
 * Turns the app's menu configuration JSON into a MenuStructure holding the tab bar, the popover
 * menu, the network notification colours and the action bar colours. The public entry point parses
 * the root object and reads its seven required sections. It first builds a map from icon name to
 * resource URL, then hands that map to the tab and popover builders so their items can resolve
 * icon keys. Each builder picks an item type from the entry's className and uses the shared
 * getString helper, which fills missing strings with empty text. JSON errors are printed and
 * swallowed, so the caller still gets a MenuStructure, possibly with some parts unset.
 */
package com.lanvetix.landabex.service.builder;

import android.annotation.SuppressLint;

import com.lanvetix.landabex.config.Constants;
import com.lanvetix.landabex.model.ActionBarSetting;
import com.lanvetix.landabex.model.Color;
import com.lanvetix.landabex.model.ExternalLinkPopoverMenuItem;
import com.lanvetix.landabex.model.LocationFinderTabMenuItem;
import com.lanvetix.landabex.model.MenuStructure;
import com.lanvetix.landabex.model.OneTouchCallingPopoverMenuItem;
import com.lanvetix.landabex.model.PDFReaderTabMenuItem;
import com.lanvetix.landabex.model.PopoverMenu;
import com.lanvetix.landabex.model.RawWebViewTabMenuItem;
import com.lanvetix.landabex.model.TabMenu;
import com.lanvetix.landabex.model.UnimplementedFeaturePopoverMenuItem;
import com.lanvetix.landabex.model.UnimplementedFeatureTabMenuItem;
import com.lanvetix.landabex.model.WebViewPopoverMenuItem;
import com.lanvetix.landabex.model.WebViewTabMenuItem;
import com.lanvetix.landabex.model.notification.NetworkNotification;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class MenuStructureBuilder {

    /**
     * All seven section lookups run before any field is assigned. A missing top-level key
     * therefore leaves all four parts as the MenuStructure constructor left them. Catching
     * Exception as well covers failures other than JSONException, such as a resource URL that
     * cannot be split into a key.
     */
    public static MenuStructure buildMenuStructureFromJson(String menuStructureJson) {
        MenuStructure menuStructure = new MenuStructure();

        try {
            JSONObject menuStructureJsonObject = new JSONObject(menuStructureJson);

            JSONObject navigationBarColorSettings = menuStructureJsonObject.getJSONObject("navigationBarColorSettings");
            JSONObject networkNotificationViewSettings = menuStructureJsonObject.getJSONObject("networkNotificationViewSettings");
            JSONObject popOverMenuColorSettings = menuStructureJsonObject.getJSONObject("popOverMenuColorSettings");
            JSONObject tabBarColorSettings = menuStructureJsonObject.getJSONObject("tabBarColorSettings");

            JSONArray popOverMenuSettings = menuStructureJsonObject.getJSONArray("popOverMenuSettings");
            JSONArray tabBarSettings = menuStructureJsonObject.getJSONArray("tabBarSettings");
            JSONArray resourceUrls = menuStructureJsonObject.getJSONArray("resourceUrls");

            // The map has to exist before the two menu builders run, because they look up icons in
            // it by bare file name.
            Map<String, String> resourceUrlMap = buildResourceUrlMap(resourceUrls);

            // Parts are assigned one by one in this order. If a later builder throws, the parts
            // already assigned stay set and the rest remain unassigned.
            menuStructure.tabMenu = buildTabMenuFromJson(tabBarSettings, tabBarColorSettings, resourceUrlMap);
            menuStructure.popoverMenu = buildPopoverMenuFromJson(popOverMenuSettings, popOverMenuColorSettings, resourceUrlMap);
            menuStructure.networkNotification = buildNetworkNotificationFromJson(networkNotificationViewSettings);
            menuStructure.actionBarSetting = buildActionBarSettingFromJson(navigationBarColorSettings);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return menuStructure;
    }

    /**
     * Builds the icon lookup that both menu builders use. An entry that getString rejects is
     * printed and skipped. A later URL with the same key replaces an earlier one.
     */
    private static Map<String, String> buildResourceUrlMap(JSONArray resourceUrls) {
        Map<String, String> resourceUrlMap = new HashMap<String, String>();
        for (int i = 0; i < resourceUrls.length(); i++) {
            try {
                String resourceUrl = resourceUrls.getString(i);
                // Key is the file name without "@2x" and extension
                String[] splittedResourceUrl = resourceUrl.replaceAll("@2x", "").replaceAll("\\.", "/").split("/");
                String resourceKey = splittedResourceUrl[splittedResourceUrl.length - 2];
                resourceUrlMap.put(resourceKey, resourceUrl);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return resourceUrlMap;
    }

    /**
     * An absent key gives empty text instead of a JSONException, which is why callers test for
     * empty strings rather than null.
     */
    private static String getString(JSONObject jsonObject, String key) throws JSONException {
        return jsonObject.has(key) ? jsonObject.getString(key) : "";
    }

    /**
     * Adds one tab item per array entry, so tab order follows the JSON. An icon URL is null when
     * no resource URL produced the tabBarIcon key. A required key missing from any entry, or from
     * the colour settings, throws and abandons the whole tab menu.
     */
    private static TabMenu buildTabMenuFromJson(JSONArray tabBarSettings,
                                                JSONObject tabBarColorSettings,
                                                Map<String, String> resourceUrlMap) throws JSONException {

        TabMenu tabMenu = new TabMenu();

        // Build Tab Menu Items
        for (int i = 0; i < tabBarSettings.length(); i++) {
            // An array element that is not an object makes getJSONObject throw, which ends the tab
            // build.
            JSONObject tabBarSetting = tabBarSettings.getJSONObject(i);
            // A missing className becomes empty text and falls through to the unimplemented
            // branch.
            String className = getString(tabBarSetting, "className");

            if (className.contentEquals("AMWebViewController")) {
                WebViewTabMenuItem webViewTabMenu = new WebViewTabMenuItem();
                webViewTabMenu.title = getString(tabBarSetting, "tabBarTitle");
                webViewTabMenu.relativeUrl = getString(tabBarSetting, "url");
                webViewTabMenu.iconRelativeUrl = resourceUrlMap.get(getString(tabBarSetting, "tabBarIcon"));
                webViewTabMenu.featureType = getString(tabBarSetting, "feature");
                webViewTabMenu.canReleaseMemory = canReleaseMemoryOnTabViewByFeature(getString(tabBarSetting, "feature"));
                // An empty or missing isStartScreen means false. Otherwise Boolean.valueOf returns
                // true only for true in any letter case, so values like yes or 1 also give false.
                webViewTabMenu.isStartScreen = getString(tabBarSetting, "isStartScreen").equalsIgnoreCase("") ? false : Boolean.valueOf(getString(tabBarSetting, "isStartScreen"));
                // Required here: there is no default as in the PDF and unimplemented branches, so
                // a web view tab without overlayBackgroundColor throws and stops the tab menu.
                JSONObject overlayBackgroundColorSetting = tabBarSetting.getJSONObject("overlayBackgroundColor");
                webViewTabMenu.overlayBackgroundColor = new Color(getString(overlayBackgroundColorSetting, "red"), getString(overlayBackgroundColorSetting, "blue"), getString(overlayBackgroundColorSetting, "green"), getString(overlayBackgroundColorSetting, "alpha"));
                tabMenu.menuItems.add(webViewTabMenu);
            } else if (className.contentEquals("AMLocationFinderViewController")) {
                LocationFinderTabMenuItem locationFinderTabMenu = new LocationFinderTabMenuItem();
                locationFinderTabMenu.title = getString(tabBarSetting, "tabBarTitle");
                locationFinderTabMenu.iconRelativeUrl = resourceUrlMap.get(getString(tabBarSetting, "tabBarIcon"));
                // Location finder tabs ignore any configured overlay and always get all four
                // components set to 0.
                locationFinderTabMenu.overlayBackgroundColor = new Color("0", "0", "0", "0");
                locationFinderTabMenu.featureType = getString(tabBarSetting, "feature");
                locationFinderTabMenu.canReleaseMemory = canReleaseMemoryOnTabViewByFeature(getString(tabBarSetting, "feature"));
                locationFinderTabMenu.isStartScreen = getString(tabBarSetting, "isStartScreen").equalsIgnoreCase("") ? false : Boolean.valueOf(getString(tabBarSetting, "isStartScreen"));
                tabMenu.menuItems.add(locationFinderTabMenu);
            } else if (className.contentEquals("AMPDFReaderViewController")) {
                // Build PDF Reader Tab Bar Menu
                PDFReaderTabMenuItem pdfTabMenuItem = new PDFReaderTabMenuItem();
                pdfTabMenuItem.title = getString(tabBarSetting, "tabBarTitle");
                pdfTabMenuItem.iconRelativeUrl = resourceUrlMap.get(getString(tabBarSetting, "tabBarIcon"));
                // For PDF tabs the url value goes into pdfGetMethodPath instead of relativeUrl.
                pdfTabMenuItem.pdfGetMethodPath = getString(tabBarSetting, "url");
                pdfTabMenuItem.featureType = getString(tabBarSetting, "feature");
                pdfTabMenuItem.canReleaseMemory = canReleaseMemoryOnTabViewByFeature(getString(tabBarSetting, "feature"));
                pdfTabMenuItem.isStartScreen = getString(tabBarSetting, "isStartScreen").equalsIgnoreCase("") ? false : Boolean.valueOf(getString(tabBarSetting, "isStartScreen"));

                // Use a default overlay when none is configured
                if (tabBarSetting.has("overlayBackgroundColor")) {
                    JSONObject overlayBackgroundColorSetting = tabBarSetting.getJSONObject("overlayBackgroundColor");
                    pdfTabMenuItem.overlayBackgroundColor = new Color(getString(overlayBackgroundColorSetting, "red"), getString(overlayBackgroundColorSetting, "blue"), getString(overlayBackgroundColorSetting, "green"), getString(overlayBackgroundColorSetting, "alpha"));
                } else {
                    // The fallback has all colour components at 0 and alpha 0.8, unlike the
                    // all-zero fallback of unimplemented tabs.
                    pdfTabMenuItem.overlayBackgroundColor = new Color("0", "0", "0", "0.8");
                }

                tabMenu.menuItems.add(pdfTabMenuItem);
            } else if (className.contentEquals("AMRawWebViewController")) {
                RawWebViewTabMenuItem rawWebViewTabMenu = new RawWebViewTabMenuItem();
                rawWebViewTabMenu.title = getString(tabBarSetting, "tabBarTitle");
                // Raw web view tabs keep url in the url field, where web view tabs use
                // relativeUrl. As with web view tabs, the overlay is required.
                rawWebViewTabMenu.url = getString(tabBarSetting, "url");
                rawWebViewTabMenu.iconRelativeUrl = resourceUrlMap.get(getString(tabBarSetting, "tabBarIcon"));
                rawWebViewTabMenu.featureType = getString(tabBarSetting, "feature");
                rawWebViewTabMenu.canReleaseMemory = canReleaseMemoryOnTabViewByFeature(getString(tabBarSetting, "feature"));
                rawWebViewTabMenu.isStartScreen = getString(tabBarSetting, "isStartScreen").equalsIgnoreCase("") ? false : Boolean.valueOf(getString(tabBarSetting, "isStartScreen"));
                JSONObject overlayBackgroundColorSetting = tabBarSetting.getJSONObject("overlayBackgroundColor");
                rawWebViewTabMenu.overlayBackgroundColor = new Color(getString(overlayBackgroundColorSetting, "red"), getString(overlayBackgroundColorSetting, "blue"), getString(overlayBackgroundColorSetting, "green"), getString(overlayBackgroundColorSetting, "alpha"));
                tabMenu.menuItems.add(rawWebViewTabMenu);
            } else {
                UnimplementedFeatureTabMenuItem unimplementedFeatureTabMenu = new UnimplementedFeatureTabMenuItem();
                unimplementedFeatureTabMenu.title = getString(tabBarSetting, "tabBarTitle");
                unimplementedFeatureTabMenu.iconRelativeUrl = resourceUrlMap.get(getString(tabBarSetting, "tabBarIcon"));
                // featureType is forced to Unimplemented, yet canReleaseMemory is still decided
                // from the configured feature value.
                unimplementedFeatureTabMenu.featureType = "Unimplemented";
                unimplementedFeatureTabMenu.canReleaseMemory = canReleaseMemoryOnTabViewByFeature(getString(tabBarSetting, "feature"));
                unimplementedFeatureTabMenu.isStartScreen = getString(tabBarSetting, "isStartScreen").equalsIgnoreCase("") ? false : Boolean.valueOf(getString(tabBarSetting, "isStartScreen"));
                if (tabBarSetting.has("overlayBackgroundColor")) {
                    JSONObject overlayBackgroundColorSetting = tabBarSetting.getJSONObject("overlayBackgroundColor");
                    unimplementedFeatureTabMenu.overlayBackgroundColor = new Color(getString(overlayBackgroundColorSetting, "red"), getString(overlayBackgroundColorSetting, "blue"), getString(overlayBackgroundColorSetting, "green"), getString(overlayBackgroundColorSetting, "alpha"));
                } else {
                    unimplementedFeatureTabMenu.overlayBackgroundColor = new Color("0", "0", "0", "0");
                }
                tabMenu.menuItems.add(unimplementedFeatureTabMenu);
            }
        }
        // Build Tab Bar Color Setting

        // Background Color
        JSONObject backgroundColorSetting = tabBarColorSettings.getJSONObject("backgroundColor");
        // backgroundColor, selectionIndicatorColor and tintColor are required keys of the tab
        // colour settings. Only inactiveTintColor is optional, and it stays unset when absent.
        tabMenu.backgroundColor = new Color(getString(backgroundColorSetting, "red"), getString(backgroundColorSetting, "blue"), getString(backgroundColorSetting, "green"), getString(backgroundColorSetting, "alpha"));
        // Selection Indicator Color
        JSONObject selectionIndicatorColorSetting = tabBarColorSettings.getJSONObject("selectionIndicatorColor");
        tabMenu.selectionIndicatorColor = new Color(getString(selectionIndicatorColorSetting, "red"), getString(selectionIndicatorColorSetting, "blue"), getString(selectionIndicatorColorSetting, "green"), getString(selectionIndicatorColorSetting, "alpha"));
        // Inactive Tint Color
        if (tabBarColorSettings.has("inactiveTintColor")) {
            JSONObject inactiveTintColorSetting = tabBarColorSettings.getJSONObject("inactiveTintColor");
            if (inactiveTintColorSetting != null)
                tabMenu.inactiveTintColor = new Color(getString(inactiveTintColorSetting, "red"), getString(inactiveTintColorSetting, "blue"), getString(inactiveTintColorSetting, "green"), getString(inactiveTintColorSetting, "alpha"));
        }
        // Text Color
        JSONObject textColorSetting = tabBarColorSettings.getJSONObject("tintColor");
        // The tab text colour is read from the tintColor key.
        tabMenu.textColor = new Color(getString(textColorSetting, "red"), getString(textColorSetting, "blue"), getString(textColorSetting, "green"), getString(textColorSetting, "alpha"));


        return tabMenu;
    }

    /**
     * Builds popover items in JSON order. Entries of class UIButton become either an external link
     * item or a one-touch calling item. An entry with neither a url nor a phoneNumber adds
     * nothing, so the menu can end up with fewer items than the array. A missing required key
     * throws and abandons the popover menu.
     */
    private static PopoverMenu buildPopoverMenuFromJson(JSONArray popOverMenuSettings,
                                                        JSONObject popOverMenuColorSettings,
                                                        Map<String, String> resourceUrlMap) throws JSONException {
        PopoverMenu popoverMenu = new PopoverMenu();

        // Build PopOver menu items
        for (int i = 0; i < popOverMenuSettings.length(); i++) {
            JSONObject popoverMenuSetting = popOverMenuSettings.getJSONObject(i);
            String className = getString(popoverMenuSetting, "className");

            if (className.contentEquals("AMWebViewController")) {
                WebViewPopoverMenuItem webViewPopoverMenuItem = new WebViewPopoverMenuItem();
                webViewPopoverMenuItem.title = getString(popoverMenuSetting, "menuTitle");
                webViewPopoverMenuItem.relativeUrl = getString(popoverMenuSetting, "url");
                webViewPopoverMenuItem.featureType = getString(popoverMenuSetting, "feature");
                if (popoverMenuSetting.has("menuIcon")) {
                    webViewPopoverMenuItem.iconRelativeUrl = resourceUrlMap.get(getString(popoverMenuSetting, "menuIcon"));
                } else {
                    // Without menuIcon the lookup uses the empty key. That yields null unless some
                    // resource URL happened to produce an empty key.
                    webViewPopoverMenuItem.iconRelativeUrl = resourceUrlMap.get("");
                }
                // overlayBackgroundColor is required for web view popover items, and its absence
                // throws.
                JSONObject overlayBackgroundColorSetting = popoverMenuSetting.getJSONObject("overlayBackgroundColor");
                webViewPopoverMenuItem.overlayBackgroundColor = new Color(getString(overlayBackgroundColorSetting, "red"), getString(overlayBackgroundColorSetting, "blue"), getString(overlayBackgroundColorSetting, "green"), getString(overlayBackgroundColorSetting, "alpha"));
                popoverMenu.menuItems.add(webViewPopoverMenuItem);
            } else if (className.contentEquals("UIButton")) {
                String title = getString(popoverMenuSetting, "menuTitle");
                String featureType = getString(popoverMenuSetting, "feature");
                String iconRelativeUrl;
                if (popoverMenuSetting.has("menuIcon")) {
                    iconRelativeUrl = resourceUrlMap.get(getString(popoverMenuSetting, "menuIcon"));
                } else {
                    iconRelativeUrl = resourceUrlMap.get("");
                }
                String relativeUrl = getString(popoverMenuSetting, "url");
                // Both values come through getString, so they are never null here, only possibly
                // empty.
                String phoneNumber = getString(popoverMenuSetting, "phoneNumber");

                // A button opens an external link if it has a url, otherwise it calls its phone number
                if (relativeUrl != null && !relativeUrl.isEmpty()) {
                    ExternalLinkPopoverMenuItem externalLinkPopoverMenuItem = new ExternalLinkPopoverMenuItem();
                    externalLinkPopoverMenuItem.title = title;
                    externalLinkPopoverMenuItem.relativeUrl = relativeUrl;
                    externalLinkPopoverMenuItem.featureType = featureType;
                    externalLinkPopoverMenuItem.iconRelativeUrl = iconRelativeUrl;
                    popoverMenu.menuItems.add(externalLinkPopoverMenuItem);
                } else if (phoneNumber != null && !phoneNumber.isEmpty()) {
                    OneTouchCallingPopoverMenuItem oneTouchCallingPopoverMenuItem = new OneTouchCallingPopoverMenuItem();
                    oneTouchCallingPopoverMenuItem.title = title;
                    oneTouchCallingPopoverMenuItem.phoneNumber = phoneNumber;
                    oneTouchCallingPopoverMenuItem.featureType = featureType;
                    oneTouchCallingPopoverMenuItem.iconRelativeUrl = iconRelativeUrl;
                    popoverMenu.menuItems.add(oneTouchCallingPopoverMenuItem);
                }
            } else {
                UnimplementedFeaturePopoverMenuItem popoverMenuItem = new UnimplementedFeaturePopoverMenuItem();
                popoverMenuItem.title = getString(popoverMenuSetting, "menuTitle");
                popoverMenuItem.featureType = "Unimplemented";
                if (popoverMenuSetting.has("menuIcon")) {
                    popoverMenuItem.iconRelativeUrl = resourceUrlMap.get(getString(popoverMenuSetting, "menuIcon"));
                } else {
                    popoverMenuItem.iconRelativeUrl = resourceUrlMap.get("");
                }

                // Unimplemented popover items fall back to an all-zero overlay when none is
                // configured.
                if (popoverMenuSetting.has("overlayBackgroundColor")) {
                    JSONObject overlayBackgroundColorSetting = popoverMenuSetting.getJSONObject("overlayBackgroundColor");
                    popoverMenuItem.overlayBackgroundColor = new Color(getString(overlayBackgroundColorSetting, "red"), getString(overlayBackgroundColorSetting, "blue"), getString(overlayBackgroundColorSetting, "green"), getString(overlayBackgroundColorSetting, "alpha"));
                } else {
                    popoverMenuItem.overlayBackgroundColor = new Color("0", "0", "0", "0");
                }

                popoverMenu.menuItems.add(popoverMenuItem);
            }
        }

        // Build PopOver Menu Color Setting
        // Background Color
        JSONObject backgroundColorSetting = popOverMenuColorSettings.getJSONObject("backgroundColor");
        // backgroundColor and textColor are both required in the popover colour settings.
        popoverMenu.backgroundColor = new Color(getString(backgroundColorSetting, "red"), getString(backgroundColorSetting, "blue"), getString(backgroundColorSetting, "green"), getString(backgroundColorSetting, "alpha"));

        // Text Color
        JSONObject textColorSetting = popOverMenuColorSettings.getJSONObject("textColor");
        popoverMenu.textColor = new Color(getString(textColorSetting, "red"), getString(textColorSetting, "blue"), getString(textColorSetting, "green"), getString(textColorSetting, "alpha"));
        return popoverMenu;
    }

    /**
     * Reads the required backgroundColor and textColor objects. If either is missing, the
     * exception reaches the top-level catch, leaving networkNotification and actionBarSetting
     * unassigned.
     */
    private static NetworkNotification buildNetworkNotificationFromJson(JSONObject networkNotificationViewSettings) throws JSONException {
        NetworkNotification networkNotification = new NetworkNotification();

        // Background Color
        JSONObject backgroundColorSetting = networkNotificationViewSettings.getJSONObject("backgroundColor");
        networkNotification.backgroundColor = new Color(getString(backgroundColorSetting, "red"), getString(backgroundColorSetting, "blue"), getString(backgroundColorSetting, "green"), getString(backgroundColorSetting, "alpha"));

        // Text Color
        JSONObject textColorSetting = networkNotificationViewSettings.getJSONObject("textColor");
        networkNotification.textColor = new Color(getString(textColorSetting, "red"), getString(textColorSetting, "blue"), getString(textColorSetting, "green"), getString(textColorSetting, "alpha"));

        return networkNotification;
    }

    /**
     * Maps backgroundTintColor, titleTextColor and tintColor to the action bar's background, text
     * and bar item colours. All three keys are required.
     */
    private static ActionBarSetting buildActionBarSettingFromJson(JSONObject navigationBarColorSettings) throws JSONException {
        ActionBarSetting actionBarSetting = new ActionBarSetting();

        // Background Color
        JSONObject backgroundColorSetting = navigationBarColorSettings.getJSONObject("backgroundTintColor");
        actionBarSetting.backgroundColor = new Color(getString(backgroundColorSetting, "red"), getString(backgroundColorSetting, "blue"), getString(backgroundColorSetting, "green"), getString(backgroundColorSetting, "alpha"));

        // Text Color
        JSONObject textColorSetting = navigationBarColorSettings.getJSONObject("titleTextColor");
        actionBarSetting.textColor = new Color(getString(textColorSetting, "red"), getString(textColorSetting, "blue"), getString(textColorSetting, "green"), getString(textColorSetting, "alpha"));

        // Bar Item Color
        JSONObject barItemColorSetting = navigationBarColorSettings.getJSONObject("tintColor");
        actionBarSetting.barItemColor = new Color(getString(barItemColorSetting, "red"), getString(barItemColorSetting, "blue"), getString(barItemColorSetting, "green"), getString(barItemColorSetting, "alpha"));

        return actionBarSetting;
    }

    /**
     * Returns false when the feature equals, ignoring case, the toString of any
     * FeatureDonotReleaseMemory constant, and true otherwise. Any exception during the comparison
     * also yields false.
     */
    private static boolean canReleaseMemoryOnTabViewByFeature(String featureType) {
        try {
            for (Constants.FeatureDonotReleaseMemory item : Constants.FeatureDonotReleaseMemory.values()) {
                if (featureType.equalsIgnoreCase(item.toString())) {
                    return false;
                }
            }
        } catch (Exception ex) {
            return false;
        }

        return true;
    }
}
