/*
 * Reads text from DOM nodes and parses the JSON reply that describes the latest application into
 * the shared ApplicationData. parseLatestApplicationResponse reads the top-level object key by key
 * and matches keys without regard to case. It writes the version and response code as soon as they
 * are read, then joins image URL, package name and app type with AppConstant.SEPERATOR into
 * latestAppContent and passes that to setLatestApplication.
 */
package com.norrozo.parser;

import android.util.JsonReader;
import android.util.JsonToken;

import com.norrozo.custom.AppDebugLog;
import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ParseManager {

    private static final String CHARSET = "UTF8";

    /**
     * Returns the value of the first child, usually a text node; a node with no children gives "".
     */
    public static String getNodeFinalValue(Node node) {
        return node.getChildNodes().getLength() > 0 ? node.getChildNodes().item(0).getNodeValue() : "";
    }

    /**
     * getElementsByTagName searches all descendants, not only direct children, and the first match
     * wins; "" when there is none.
     */
    public static String getValueForNode(Element parentNode, String childNode) {
        NodeList nodeList = parentNode.getElementsByTagName(childNode);
        return nodeList.getLength() > 0 ? getNodeFinalValue(nodeList.item(0)) : "";
    }

    private static final String TAG_APP_VERSION = "version";
    private static final String TAG_APP_IMG_URL = "appImgUrl";
    private static final String TAG_APP_PKG_NAME = "appPkgName";
    private static final String TAG_CODE = "code";
    private static final String TAG_APP_TYPE = "appType";

    public static void parseLatestApplicationResponse(String response, Object referenceClass) {
        AppDebugLog.println("response in  parseUpdateContentResponse : " + response);
        // An empty reply is treated as a server error and nothing else is changed.
        if (response.length() > 0) {

            ApplicationData appData = ApplicationData.getSharedInstance();
            try {
                InputStream inputStream = new ByteArrayInputStream(response.getBytes(CHARSET));
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, CHARSET);
                JsonReader jsonReader = new JsonReader(inputStreamReader);

                int code = 0;
                int appType = AppConstant.DEVICE_ALL;
                String appImageUrl = "";
                String appPackageName = "";

                jsonReader.beginObject();

                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();

                    AppDebugLog.println("mainObjName In While : " + name);

                    // Only version and code are guarded against JSON null; a null for the other
                    // three keys makes nextString or nextInt throw, and the catch below ends the
                    // parse before latestAppContent is set.
                    if (name.equalsIgnoreCase(TAG_APP_VERSION) && jsonReader.peek() != JsonToken.NULL) {
                        appData.appVersionContent = jsonReader.nextString();
                    } else if (name.equalsIgnoreCase(TAG_CODE) && jsonReader.peek() != JsonToken.NULL) {
                        code = jsonReader.nextInt();
                        // The number is used as an index into the enum's declared order, so 0
                        // picks the first constant; a number out of range throws and is caught
                        // below.
                        appData.setResponseCode(AppConstant.HTTPResponseCode.values()[code]);
                    } else if (name.equalsIgnoreCase(TAG_APP_IMG_URL)) {
                        appImageUrl = "http://ads.example/crossappad" + jsonReader.nextString();
                    } else if (name.equalsIgnoreCase(TAG_APP_PKG_NAME)) {
                        appPackageName = jsonReader.nextString();
                    } else if (name.equalsIgnoreCase(TAG_APP_TYPE)) {
                        appType = jsonReader.nextInt();
                    } else {
                        // Unknown keys are skipped whole, so the reader stays in step with nested
                        // values.
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();

                AppDebugLog.println("AppVersionContent in parseUpdateContentResponse : " + appData.appVersionContent);
                // Missing keys keep their defaults: a reply with only appPkgName "x" gives "" +
                // SEPERATOR + "x" + SEPERATOR + DEVICE_ALL.
                appData.latestAppContent = "" + appImageUrl + AppConstant.SEPERATOR + appPackageName + AppConstant.SEPERATOR + appType;
                AppDebugLog.println("latestAppContent in  parseUpdateContentResponse : " + appData.latestAppContent);
                // Reached only when the whole object parsed; after an exception, version and code
                // may already be updated while latestAppContent keeps its old value.
                appData.setLatestApplication(appData.latestAppContent);

            } catch (Exception e) {
                e.printStackTrace();
                AppDebugLog.println("exception in  parseUpdateContentResponse : "
                        + e.getLocalizedMessage());
            }
        } else {
            ApplicationData.getSharedInstance().setResponseCode(AppConstant.HTTPResponseCode.ServerError);
        }
    }
}
