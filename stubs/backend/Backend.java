/*
 * Stands in for the business's backend server, which cannot be had here.
 *
 * A small HTTP server (JDK com.sun.net.httpserver plus Gson) on 127.0.0.1 that answers the app's API
 * calls under /Api, its web pages and its files, for one business read from a data folder
 * (business.json, menu.json, Content/ and Files/). Devices, their branch, push token and
 * notifications are kept in memory. Written only from what the app's services, builders and models
 * send and read.
 *
 * Run: java backend.Backend [dataFolder (default stubs/backend/data)] [port (default 80)]
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Backend {

    static class Notification {
        int id;
        String title;
        String message;
        boolean read;
        long time = System.currentTimeMillis();
    }

    static class Device {
        int id;
        String deviceId;
        String pushToken;
        Integer branchId;
        List<Notification> notifications = new ArrayList<Notification>();
    }

    private static final Gson GSON = new Gson();

    private final File dataDir;
    private final JsonObject business;
    private final Map<String, Device> devicesByDeviceId = new HashMap<String, Device>();
    private final Map<Integer, Device> devicesById = new HashMap<Integer, Device>();
    private int nextDeviceId = 1;
    private int nextNotificationId = 1;
    private String majorUpdateBelow;
    private String majorUpdateMessage;
    /** Entries {version, feature, type ("Minor" or "Revision"), message}. */
    private final List<String[]> featureUpdates = new ArrayList<String[]>();
    /** API calls (lower case) that answer 500, with how often each was asked. */
    private final Map<String, Integer> failingApis = new HashMap<String, Integer>();
    private HttpServer server;

    public Backend(String dataDir) throws IOException {
        this(new File(dataDir));
    }

    public Backend(File dataDir) throws IOException {
        this.dataDir = dataDir;
        business = JsonParser.parseString(read(new File(dataDir, "business.json"))).getAsJsonObject();
        majorUpdateBelow = str(business, "majorUpdateBelow");
        majorUpdateMessage = str(business, "majorUpdateMessage");
        if (business.has("featureUpdates")) {
            for (JsonElement e : business.getAsJsonArray("featureUpdates")) {
                JsonObject u = e.getAsJsonObject();
                featureUpdates.add(new String[] {str(u, "version"), str(u, "feature"), str(u, "type"), str(u, "message")});
            }
        }
    }

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(args.length > 0 ? args[0] : "stubs/backend/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        backend.start(port);
        System.out.println("Backend listening on http://127.0.0.1:" + port);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    // ---------------------------------------------------------------- test API

    /** Adds an unread notification to the device (made if unknown); returns its id. */
    public synchronized int addNotification(String deviceId, String title, String message) {
        return addNotification(device(deviceId), title, message).id;
    }

    public synchronized int unreadCount(String deviceId) {
        Device d = devicesByDeviceId.get(deviceId);
        return d == null ? 0 : unread(d);
    }

    /** App versions below this one get 405 with Major-Update; null turns it off. */
    public synchronized void setMajorUpdateBelow(String version) {
        majorUpdateBelow = version;
    }

    /** type "Minor" or "Revision" for the feature at that app version; null type removes it. */
    public synchronized void setFeatureUpdate(String appVersion, String feature, String type, String message) {
        for (int i = featureUpdates.size() - 1; i >= 0; i--) {
            String[] u = featureUpdates.get(i);
            if (compareVersions(u[0], appVersion) == 0 && u[1].equalsIgnoreCase(feature)) featureUpdates.remove(i);
        }
        if (type != null) featureUpdates.add(new String[] {appVersion, feature, type, message});
    }

    /** The deviceToken last sent at login, or null. */
    public synchronized String pushToken(String deviceId) {
        Device d = devicesByDeviceId.get(deviceId);
        return d == null ? null : d.pushToken;
    }

    /** The device's branch id, or null when none is chosen. */
    public synchronized Integer branchOf(String deviceId) {
        Device d = devicesByDeviceId.get(deviceId);
        return d == null ? null : d.branchId;
    }

    /** Chooses the branch for the device (made if unknown). */
    public synchronized void selectBranch(String deviceId, int branchId) {
        device(deviceId).branchId = branchId;
    }

    /** The business number that login accepts. */
    public synchronized void setBusinessNumber(String businessNumber) {
        business.addProperty("businessNumber", businessNumber);
    }

    /** Answers the API call (e.g. "BusinessApi/GetSponsorData") with 500 from now on. */
    public synchronized void failApi(String name) {
        failingApis.put(name.toLowerCase(), 0);
    }

    /** How often a failing API call was asked. */
    public synchronized int failedRequests(String name) {
        return failingApis.get(name.toLowerCase());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            synchronized (this) {
                // Parsed again with a dummy host, so that a path starting with "//" is kept as a path.
                String target = ex.getRequestURI().toString();
                String path = java.net.URI.create(target.startsWith("/") ? "http://h" + target : target).getPath()
                        .replaceAll("/{2,}", "/");
                if (path.startsWith("/Api/")) {
                    api(ex, path.substring(5).toLowerCase());
                } else {
                    web(ex, path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "Serverfejl");
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String name) throws IOException {
        Map<String, String> query = query(ex);
        Map<String, String> cookies = cookies(ex);

        if (failingApis.containsKey(name)) {
            failingApis.put(name, failingApis.get(name) + 1);
            send(ex, 500, "text/plain; charset=utf-8", "Serverfejl");
            return;
        }
        if (name.equals("appuserapi/loginbydeviceid")) {
            login(ex, query);
            return;
        }

        String version = cookies.get("App-Version");
        if (majorUpdateBelow != null && version != null && compareVersions(version, majorUpdateBelow) < 0) {
            ex.getResponseHeaders().add("Major-Update", ascii(majorUpdateMessage));
            send(ex, 405, "text/plain; charset=utf-8", "Major update");
            return;
        }

        Device device = deviceFromCookie(cookies);
        if (device == null) {
            send(ex, 401, "text/plain; charset=utf-8", "Unauthorized");
            return;
        }
        JsonObject branch = branch(device);
        String host = host(ex);

        switch (name) {
            case "businessapi/getsponsordata":
                featureHeaders(ex, version, "Sponsor");
                json(ex, branch.get("sponsor"));
                break;
            case "featureapi/getpoweredbyconfigurationformobileapp": {
                JsonObject p = branch.getAsJsonObject("poweredBy").deepCopy();
                p.addProperty("url", str(p, "url").replace("{host}", host));
                featureHeaders(ex, version, "PowerBy");
                json(ex, p);
                break;
            }
            case "businessapi/getappabstractconfiguration": {
                String menu = read(new File(dataDir, str(branch, "menu")))
                        .replace("{host}", host).replace("{phone}", str(branch, "phoneNumber"));
                send(ex, 200, "application/json; charset=utf-8", menu);
                break;
            }
            case "featureapi/getallfeatureupdatesforcurrentmobileappversion": {
                JsonArray list = new JsonArray();
                for (String[] u : featureUpdates) {
                    if (version == null || compareVersions(u[0], version) != 0) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("Feature", u[1]);
                    o.addProperty("Minor".equalsIgnoreCase(u[2]) ? "Minor-Update" : "Revision-Update", true);
                    list.add(o);
                }
                JsonObject o = new JsonObject();
                o.add("FeatureVersionUpdates", list);
                json(ex, o);
                break;
            }
            case "branchapi/getmaplocationsforappuser":
                featureHeaders(ex, version, "Location");
                json(ex, branch.get("locations"));
                break;
            case "notificationapi/getgeofencesformobileapp": {
                JsonArray list = new JsonArray();
                for (JsonElement e : branch.getAsJsonArray("geofences")) {
                    JsonObject g = e.getAsJsonObject();
                    JsonObject o = new JsonObject();
                    o.add("id", g.get("id"));
                    o.add("latitude", g.get("latitude"));
                    o.add("longitude", g.get("longitude"));
                    o.add("radius", g.get("radius"));
                    list.add(o);
                }
                JsonObject o = new JsonObject();
                o.add("requestGeofenceNotificationTimeInterval", branch.get("geofenceInterval"));
                o.add("geofences", list);
                featureHeaders(ex, version, "Location");
                json(ex, o);
                break;
            }
            case "notificationapi/gettotalunreadnotifications": {
                JsonObject o = new JsonObject();
                o.addProperty("result", unread(device));
                featureHeaders(ex, version, "Notification");
                json(ex, o);
                break;
            }
            case "branchapi/cleanupdocuments": {
                JsonObject body = JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
                Map<String, String> offered = new HashMap<String, String>();
                for (JsonElement e : branch.getAsJsonArray("documents")) {
                    offered.put(e.getAsString(), md5(new File(dataDir, "Files/Documents/" + e.getAsString())));
                }
                JsonArray delete = new JsonArray();
                if (body.has("parameters") && body.get("parameters").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("parameters").entrySet()) {
                        String md5 = e.getValue().isJsonNull() ? "" : e.getValue().getAsString();
                        if (!offered.containsKey(e.getKey()) || !offered.get(e.getKey()).equalsIgnoreCase(md5)) delete.add(e.getKey());
                    }
                }
                JsonObject o = new JsonObject();
                o.add("listOfDocumentsToDelete", delete);
                json(ex, o);
                break;
            }
            case "notificationapi/requestpushnotificationwheninsideageofence": {
                JsonObject body = JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
                String geofenceId = str(body, "geofenceId");
                JsonObject geofence = null;
                for (JsonElement e : branch.getAsJsonArray("geofences")) {
                    if (str(e.getAsJsonObject(), "id").equals(geofenceId)) geofence = e.getAsJsonObject();
                }
                if (geofence == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "Ukendt geofence");
                    break;
                }
                Notification n = addNotification(device, str(geofence, "title"), str(geofence, "message"));
                JsonObject o = new JsonObject();
                o.addProperty("notificationId", n.id);
                json(ex, o);
                break;
            }
            case "branchapi/getcurrentbranchinformation": {
                JsonObject o = new JsonObject();
                for (String key : new String[] {"name", "address", "phoneNumber", "latitude", "longitude"}) o.add(key, branch.get(key));
                featureHeaders(ex, version, "Branch");
                json(ex, o);
                break;
            }
            case "branchapi/getpdfinformation": {
                JsonObject doc = null;
                for (JsonObject d : documents(branch)) {
                    if (doc == null || String.valueOf(d.get("id").getAsInt()).equals(query.get("documentId"))) doc = d;
                }
                JsonObject o = new JsonObject();
                o.add("pdfDownloadUrl", doc.get("downloadUrl"));
                o.add("pdfFileName", doc.get("fileName"));
                o.addProperty("coverImageUrl", "/Content/Icons/documents@2x.png");
                featureHeaders(ex, version, "PDFDocument");
                json(ex, o);
                break;
            }
            default:
                send(ex, 404, "text/plain; charset=utf-8", "Not found");
        }
    }

    private void login(HttpExchange ex, Map<String, String> query) throws IOException {
        if (!str(business, "businessNumber").equals(query.get("businessNumber"))) {
            send(ex, 401, "text/plain; charset=utf-8", "Unknown business");
            return;
        }
        Device d = device(query.containsKey("deviceId") ? query.get("deviceId") : "");
        if (query.get("deviceToken") != null) d.pushToken = query.get("deviceToken");
        ex.getResponseHeaders().add("Set-Cookie", "AppUserId=" + d.id + "; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", "BusinessId=" + business.get("businessId").getAsString() + "; Path=/");
        JsonObject o = new JsonObject();
        o.addProperty("isSelectedBranch", d.branchId != null);
        o.addProperty("deviceId", d.deviceId);
        json(ex, o);
    }

    private void web(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("/Content/") || path.startsWith("/Files/")) {
            File f = new File(dataDir, path.substring(1));
            if (path.contains("..") || !f.isFile()) {
                send(ex, 404, "text/plain; charset=utf-8", "Not found");
                return;
            }
            String type = f.getName().endsWith(".pdf") ? "application/pdf" : "image/png";
            send(ex, 200, type, Files.readAllBytes(f.toPath()));
            return;
        }

        Map<String, String> query = query(ex);
        Device device = deviceFromCookie(cookies(ex));
        JsonObject branch = branch(device);

        switch (path) {
            case "/Branch/Home":
                html(ex, page("Forside", "<h1>" + esc(str(business, "name")) + " " + esc(str(branch, "name")) + "</h1><p>"
                        + esc(str(branch, "welcome")) + "</p><p>" + esc(str(branch, "address")) + "<br>Telefon "
                        + esc(str(branch, "phoneNumber")) + "</p>", ""));
                break;
            case "/Branch/BranchSelection": {
                StringBuilder b = new StringBuilder("<h1>Vælg afdeling</h1><ul>");
                for (JsonElement e : business.getAsJsonArray("branches")) {
                    JsonObject br = e.getAsJsonObject();
                    boolean current = device != null && device.branchId != null && device.branchId == br.get("id").getAsInt();
                    b.append("<li><a href=\"/Branch/SelectBranch?branchId=").append(br.get("id").getAsInt()).append("\">")
                            .append(esc(str(br, "name"))).append("</a>").append(current ? " (valgt)" : "").append("</li>");
                }
                html(ex, page("Vælg afdeling", b.append("</ul>").toString(), ""));
                break;
            }
            case "/Branch/SelectBranch": {
                JsonObject chosen = branchById(parseInt(query.get("branchId")));
                if (device == null || chosen == null) {
                    send(ex, device == null ? 401 : 404, "text/html; charset=utf-8",
                            page("Fejl", "<p>Afdelingen kunne ikke vælges.</p>", ""));
                    break;
                }
                int id = chosen.get("id").getAsInt();
                boolean changed = device.branchId == null || device.branchId != id;
                device.branchId = id;
                html(ex, page("Afdeling valgt", "<p>Du har valgt " + esc(str(chosen, "name")) + ".</p>",
                        "window.onload=function(){send('closeBranchSelectionScreen',{key:'OK',isBranchChanged:" + changed + "});};"));
                break;
            }
            case "/Shop/Index": {
                StringBuilder b = new StringBuilder("<h1>Butik " + esc(str(branch, "name")) + "</h1><ul>");
                for (JsonElement e : business.getAsJsonArray("shopItems")) {
                    b.append("<li>").append(esc(str(e.getAsJsonObject(), "name"))).append(" – ")
                            .append(esc(str(e.getAsJsonObject(), "price"))).append("</li>");
                }
                b.append("</ul><button onclick=\"send('LeaveShop',{})\">Forlad butikken</button>");
                html(ex, page("Butik", b.toString(), ""));
                break;
            }
            case "/Document/Index": {
                List<JsonObject> docs = documents(branch);
                String list = GSON.toJson(docs);
                html(ex, page("Dokumenter", "<h1>Dokumenter</h1><ul id=\"docs\"></ul>",
                        "var documents=" + list + ";\n"
                        + "function render(list){documents=list;var h='';for(var i=0;i<list.length;i++){var d=list[i],s=d.status,e,t;\n"
                        + "if(s=='Downloaded'){e='openPDFDocument';t='Åbn';}else if(s=='Downloading'){e='cancelPDFDownloading';t='Annuller';}"
                        + "else{e='downloadPDFDocument';t='Hent';}\n"
                        + "h+='<li>'+d.fileName+' ('+d.fileSizeInKilobytes+' kB) <button onclick=\"send(\\''+e+'\\',documents['+i+'])\">'+t+'</button></li>';}\n"
                        + "document.getElementById('docs').innerHTML=h;}\n"
                        + "Jockey.on('updatePDFDocumentsViewState',render);\n"
                        + "window.onload=function(){render(documents);send('requestPDFDocumentsViewState',{documents:documents});};"));
                break;
            }
            case "/Page/News":
                html(ex, page("Nyheder", "<h1>Nyheder</h1><p>Nye racercykler er på vej til " + esc(str(branch, "name"))
                        + ". Kom forbi og få en prøvetur.</p>", ""));
                break;
            case "/Page/About":
                html(ex, page("Om os", "<h1>Om " + esc(str(business, "name")) + "</h1><p>Vi har butikker i Aarhus og Odense.</p>", ""));
                break;
            case "/PoweredBy":
                html(ex, page("Drevet af Lanvetix", "<h1>Drevet af Lanvetix</h1><p>Apps til lokale forretninger.</p>", ""));
                break;
            case "/Notification/AppUserNotificationHistories": {
                StringBuilder b = new StringBuilder("<h1>Beskeder</h1>");
                List<Notification> list = device == null ? new ArrayList<Notification>() : device.notifications;
                if (list.isEmpty()) b.append("<p>Du har ingen beskeder.</p>");
                b.append("<ul>");
                for (int i = list.size() - 1; i >= 0; i--) {
                    Notification n = list.get(i);
                    b.append("<li><a href=\"/Notification/NotificationDetails?notificationId=").append(n.id).append("\">")
                            .append(n.read ? "" : "<b>").append(esc(n.title)).append(n.read ? "" : "</b>").append("</a></li>");
                    n.read = true;
                }
                html(ex, page("Beskeder", b.append("</ul>").toString(), ""));
                break;
            }
            case "/Notification/NotificationDetails": {
                Notification found = null;
                int id = parseInt(query.get("notificationId"));
                if (device != null) for (Notification n : device.notifications) if (n.id == id) found = n;
                if (found == null) {
                    send(ex, 404, "text/html; charset=utf-8", page("Besked", "<p>Beskeden findes ikke.</p>", ""));
                    break;
                }
                found.read = true;
                html(ex, page("Besked", "<h1>" + esc(found.title) + "</h1><p>" + esc(found.message)
                        + "</p><p><a href=\"/Notification/AppUserNotificationHistories\">Alle beskeder</a></p>", ""));
                break;
            }
            default:
                send(ex, 404, "text/html; charset=utf-8", page("Ikke fundet", "<p>Siden findes ikke.</p>", ""));
        }
    }

    // ---------------------------------------------------------------- state helpers

    private Device device(String deviceId) {
        Device d = devicesByDeviceId.get(deviceId);
        if (d == null) {
            d = new Device();
            d.id = nextDeviceId++;
            d.deviceId = deviceId;
            devicesByDeviceId.put(deviceId, d);
            devicesById.put(d.id, d);
        }
        return d;
    }

    private Device deviceFromCookie(Map<String, String> cookies) {
        return devicesById.get(parseInt(cookies.get("AppUserId")));
    }

    private Notification addNotification(Device d, String title, String message) {
        Notification n = new Notification();
        n.id = nextNotificationId++;
        n.title = title;
        n.message = message;
        d.notifications.add(n);
        return n;
    }

    private static int unread(Device d) {
        int count = 0;
        for (Notification n : d.notifications) if (!n.read) count++;
        return count;
    }

    /** The device's branch, or the first branch while none is chosen. */
    private JsonObject branch(Device device) {
        JsonObject b = device == null || device.branchId == null ? null : branchById(device.branchId);
        return b != null ? b : business.getAsJsonArray("branches").get(0).getAsJsonObject();
    }

    private JsonObject branchById(int id) {
        for (JsonElement e : business.getAsJsonArray("branches")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** The branch's documents as the app's Document model reads them. */
    private List<JsonObject> documents(JsonObject branch) throws IOException {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : branch.getAsJsonArray("documents")) {
            String fileName = e.getAsString();
            File f = new File(dataDir, "Files/Documents/" + fileName);
            JsonObject d = new JsonObject();
            d.addProperty("id", Integer.parseInt(fileName.substring(0, fileName.indexOf('_'))));
            d.addProperty("fileName", fileName);
            d.addProperty("fileSizeInKilobytes", f.length() / 1024);
            d.addProperty("downloadUrl", "/Files/Documents/" + fileName);
            d.addProperty("md5Checksum", md5(f));
            d.addProperty("status", "NotYetDownloaded");
            list.add(d);
        }
        return list;
    }

    /** Adds Minor-Update or Revision-Update plus Feature when the app version has one for the feature. */
    private void featureHeaders(HttpExchange ex, String version, String feature) {
        if (version == null) return;
        for (String[] u : featureUpdates) {
            if (compareVersions(u[0], version) == 0 && u[1].equalsIgnoreCase(feature)) {
                ex.getResponseHeaders().add("Minor".equalsIgnoreCase(u[2]) ? "Minor-Update" : "Revision-Update", ascii(u[3]));
                ex.getResponseHeaders().add("Feature", u[1]);
                return;
            }
        }
    }

    // ---------------------------------------------------------------- small utilities

    private String page(String title, String body, String script) {
        return "<!DOCTYPE html><html lang=\"da\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:16px}li{margin:8px 0}</style><script>\n"
                + "var jockeyId=0;function send(type,payload){jockeyId++;"
                + "location.href='jockey://'+type+'/'+jockeyId+'?'+encodeURIComponent(JSON.stringify(payload||{}));}\n"
                + "var jockeyHandlers={};var Jockey=window.Jockey={on:function(type,f){jockeyHandlers[type]=f;},"
                + "trigger:function(type,payload){if(jockeyHandlers[type])jockeyHandlers[type](payload);}};\n"
                + script + "\n</script></head><body>" + body + "</body></html>";
    }

    private static void json(HttpExchange ex, JsonElement body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(body));
    }

    private static void html(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", body);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            String value = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> map = new HashMap<String, String>();
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return map;
        for (String header : headers) {
            for (String part : header.split(";")) {
                int i = part.indexOf('=');
                if (i > 0) map.put(part.substring(0, i).trim(), part.substring(i + 1).trim());
            }
        }
        return map;
    }

    private static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host != null ? host : "127.0.0.1";
    }

    /** Compares dotted versions numerically ("1.10" > "1.9"); missing or non-numeric parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? parseInt(x[i]) : 0, i < y.length ? parseInt(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /** Header values go out as ASCII: Danish letters are written the old way (æ ae, ø oe, å aa). */
    private static String ascii(String s) {
        if (s == null) return "";
        s = s.replace("æ", "ae").replace("ø", "oe").replace("å", "aa").replace("Æ", "Ae").replace("Ø", "Oe").replace("Å", "Aa");
        return s.replaceAll("[^\\x20-\\x7e]", "");
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Lower-case hex MD5 of the file. */
    private static String md5(File f) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
            StringBuilder b = new StringBuilder();
            for (byte x : digest) b.append(String.format("%02x", x));
            return b.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
