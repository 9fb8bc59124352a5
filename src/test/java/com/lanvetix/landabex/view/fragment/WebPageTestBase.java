package com.lanvetix.landabex.view.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TabHost;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lanvetix.landabex.R;
import com.lanvetix.landabex.host.AppHost;
import com.lanvetix.landabex.host.AppTestBase;
import com.lanvetix.landabex.view.activity.TabViewsActivity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

/**
 * Starts the app to its main screen with a branch chosen, and plays a page's part on the web views
 * of the WebViewFragments the app made: the page's bridge events and what the app sends back.
 */
public abstract class WebPageTestBase extends AppTestBase {

    protected TabViewsActivity main;

    /** Serves a copy of the stand-in's data with texts of one file replaced (text, replacement, ...). */
    protected void serveDataWith(String file, String... replacements) throws IOException {
        // Files.walk lists the root first and every directory before its contents, so each
        // directory exists before files are copied into it. Copying a directory makes an empty
        // one, and REPLACE_EXISTING lets the root land on the new temp directory.
        Path data = Paths.get("stubs/backend/data");
        Path copy = Files.createTempDirectory("data");
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(data)) {
            paths = walk.toList();
        }
        for (Path path : paths) {
            Files.copy(path, copy.resolve(data.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        Path edited = copy.resolve(file);
        String text = Files.readString(edited);
        // Replacements come in pairs, text then replacement, applied in order to the whole file;
        // an odd count throws on the missing partner. For example ("\"2\"", "\"1\"") changes every
        // occurrence of "2" in quotes.
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.writeString(edited, text);
        // The backend field now points to the new server, so every later step in the test uses the
        // edited data.
        backend = AppHost.startBackend(copy.toString());
    }

    /** A new device chooses the branch on the branch page and reaches the main screen. */
    protected TabViewsActivity startWithBranch(int branchId) throws Exception {
        main = selectBranchOnNewDevice(branchId);
        return main;
    }

    /** The web view the activity made for the page at the path, once the page has loaded. */
    protected WebView page(Activity activity, String path) {
        // Web views are tagged with their full URL, so the path must match exactly; with a wrong
        // path findViewWithTag returns null and the pump fails on it.
        WebView page = (WebView) activity.getWindow().getDecorView().findViewWithTag(AppHost.DOMAIN + path);
        host.pump(() -> (AppHost.DOMAIN + path).equals(page.getUrl()));
        // Marks the page as finished for the app before the test sends it anything.
        host.pageFinished(page);
        return page;
    }

    /** The user taps the main screen's tab; returns its page. */
    protected WebView openTab(int index, String path) {
        ((TabHost) main.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
        host.idle();
        return page(main, path);
    }

    /** The page sends a bridge event with its JSON payload. */
    protected void send(WebView page, String event, String json) {
        host.navigate(page, "jockey://" + event + "/1?" + Uri.encode(json));
    }

    /** The payload of the app's last message to the page, or null when that was no message of this type. */
    protected static JsonElement sentToPage(WebView page, String type) {
        String prefix = "javascript:Jockey.trigger(\"" + type + "\", ";
        String url = shadowOf(page).getLastLoadedUrl();
        // The prefix runs through the type, comma and space, and the last character, the closing
        // parenthesis, is dropped: javascript:Jockey.trigger("t", {"a":1}) gives {"a":1}.
        return url != null && url.startsWith(prefix) ? JsonParser.parseString(url.substring(prefix.length(), url.length() - 1)) : null;
    }

    /** The documents page's own list, as the stand-in serves it in the page. */
    protected static JsonArray documentsOf(WebView page) throws IOException {
        String html = AppHost.fetch(page.getUrl());
        // (?s) lets the pattern span lines, and the lazy match stops at the first "];" after var
        // documents=. Without a match the whole page is handed to the parser, which then fails.
        return JsonParser.parseString(html.replaceAll("(?s).*var documents=(\\[.*?\\]);.*", "$1")).getAsJsonArray();
    }

    /** The document's status in the app's last view state sent to the page, or null. */
    protected static String statusOf(WebView page, String fileName) {
        // Gives null when the last message was of another type or when the list has no document
        // with that file name.
        JsonElement state = sentToPage(page, "updatePDFDocumentsViewState");
        if (state != null) {
            for (JsonElement document : state.getAsJsonArray()) {
                if (document.getAsJsonObject().get("fileName").getAsString().equals(fileName)) {
                    return document.getAsJsonObject().get("status").getAsString();
                }
            }
        }
        return null;
    }
}
