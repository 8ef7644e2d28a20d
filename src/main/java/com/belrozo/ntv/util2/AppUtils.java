/*
 * Static helpers for device and store tasks and for plain HTTP POST requests. StoreUtils reads a
 * device identifier and opens the app's store page, while HttpUtils form-encodes a parameter map
 * with buildQuery and sends it with post, returning the response body as text or null.
 */
package com.belrozo.ntv.util2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class AppUtils {
    public AppUtils() {
    }

    public static class StoreUtils {
        static String TAG = "StoreUtils";

        public StoreUtils() {
        }

        public static String getDeviceId(Context context) {
            // Build.SERIAL is used only when this lookup returns null.
            String deviceId = Settings.System.getString(context.getContentResolver(), "android_id");
            if (deviceId == null) {
                deviceId = Build.SERIAL;
                AppLogger.logInfo(TAG, "android id get fail, try seaial");
            }

            return deviceId;
        }

        public static void rateApp(Context context) {
            if (context != null) {
                AppLogger.logInfo(TAG, "rate5Star: %s", context.getPackageName());
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The activity is named explicitly, so if the store app is absent startActivity
                // throws ActivityNotFoundException and the web fallback runs.
                intent.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
                // Needed because the context may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Fall back to the store's web page.
                    try {
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
                        webIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                        // If no app handles the web link either, the exception is swallowed and
                        // the method returns quietly.
                        context.startActivity(webIntent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
            } else {
                AppLogger.logError(TAG, "rate5Star: context null");
            }

        }
    }

    public static class HttpUtils {
        public HttpUtils() {
        }

        public static String post(String url, Map<String, String> params) {
            String result = null;
            // A null or empty URL returns null without opening a connection.
            if (url != null && url.length() != 0) {
                String query = buildQuery(params);

                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection)(new URL(url)).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(30000);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setUseCaches(false);
                    // With no parameters no body is written at all; otherwise the UTF-8 bytes of
                    // the query are sent and their length declared.
                    if (query.length() > 0) {
                        byte[] body = query.getBytes("UTF-8");
                        connection.setRequestProperty("Content-Length", "" + body.length);
                        connection.getOutputStream().write(body);
                    }

                    // Sends the request and reads the status; getInputStream then throws for error
                    // statuses such as 404, which lands in the catch and yields null.
                    connection.getResponseCode();
                    InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream();

                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = input.read(buffer)) > -1) {
                        output.write(buffer, 0, read);
                    }

                    input.close();
                    // Decodes with the platform default charset.
                    result = new String(output.toByteArray());
                    output.close();
                    return result;
                } catch (Exception e) {
                    e.printStackTrace();
                    // result is still null here, since it is set only just before the successful
                    // return, so any failure returns null.
                    return result;
                } finally {
                    // Releases the socket and its streams on every path, error statuses included.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            } else {
                return null;
            }
        }

        public static String buildQuery(Map<String, String> params) {
            StringBuilder builder = new StringBuilder();
            if (params != null) {
                try {
                    if (params.size() > 0) {
                        Iterator<String> iterator = params.keySet().iterator();

                        while(iterator.hasNext()) {
                            String key = iterator.next();
                            // Only values are URL-encoded; keys go in as given. A null value makes
                            // encode throw, and the catch leaves the text built so far.
                            builder.append(String.format("%s=%s&", key, URLEncoder.encode(params.get(key), "UTF-8")));
                        }

                        // Added only when the map has entries, e.g. {a="x y"} gives
                        // "a=x+y&plat=android", while a null or empty map gives an empty string.
                        builder.append("plat=android");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return builder.toString();
        }
    }
}
