/*
 * Formats messages and writes them to the Android log, and watches debug event text on the way:
 * level-detail events store a reached level, and a few event names trigger an EventReporter call.
 * A level and a running total added by saveUSD live in two SharedPreferences files reached through
 * JsApi.activity, and isShow combines them into one yes or no.
 */
package com.belrozo.ntv.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.belrozo.ntv.events.EventReporter;

import jsModule.JsApi;

public class AppLogger {


    static int check = 1;


    /**
     * Cleared after every debug message, so a value set here affects only the next one.
     */
    public static String adShop = "";

    public AppLogger() {
    }

    public static void logInfo(String tag, String format, Object... args) {
        write(Log.DEBUG, tag, format, args);
    }

    public static void logError(String tag, String format, Object... args) {
        write(Log.ERROR, tag, format, args);
    }

    public static void write(int level, String tag, String message, Object... args) {
        try {
            // If formatting or the preferences access below throws, the catch appends the
            // arguments as JSON instead, so the message is still logged.
            message = String.format(message, args);

            // Parsing runs only while the stored level is below 4 (default 1); once a level of 4
            // or more has been saved, this branch is skipped.
            if(JsApi.activity.getSharedPreferences("ADSLEVEL", Context.MODE_PRIVATE).getInt("LEVEL", 1)<4){
                if (message.length() >= 20 && message.trim().substring(0,20).equals("logEvent:LevelDetail")){
                    if (message.length()>=57){
                        // The reached level is read as a single digit at a fixed offset of the event text.
                        String s = message.substring(52,53);
                        int reachedLevel = Integer.parseInt(s);

                        if (reachedLevel >=4 ){
                            saveLEVEL(reachedLevel);
                        }
                    }
                }

            }


        } catch (Exception e) {
            message = message + ":" + JsonUtils.toJson(args);
        }

        message = "### " + message;


        if(level == Log.DEBUG) {
            // The first 15 characters equal "### event:plant" for any event whose name starts with
            // plant, such as "### event:plant_1".
            if(message.trim().length()>17 && message.substring(0,15).trim().equals("### event:plant"))    {
                (new EventReporter()).report("");
            }
            if(message.trim().equals("### event:click_award {award_type=\"daily_task\"}"))    {
                (new EventReporter()).report("");
            }
            if(!adShop.equals("Video") && message.trim().length()>20 && message.trim().substring(0,20).trim().equals("### event:buy_flower"))    {
                (new EventReporter()).report("");
            }

            adShop = "";

            Log.e("event: ", message);
        } else if(level != Log.ERROR) {
            Log.e(tag, message);
        } else {
            Log.d(tag, message);
        }

    }






    public static void saveUSD(int add) {
           // Adds to the stored total rather than replacing it; apply writes asynchronously.
           int usd = JsApi.activity.getSharedPreferences("USD", Context.MODE_PRIVATE).getInt("IAP", 0);
           SharedPreferences.Editor editor = JsApi.activity.getSharedPreferences("USD", Context.MODE_PRIVATE).edit();
           editor.putInt("IAP", usd+add);
           editor.apply();

       }

    public static void saveLEVEL(int level) {
           SharedPreferences.Editor editor = JsApi.activity.getSharedPreferences("ADSLEVEL", Context.MODE_PRIVATE).edit();
           editor.putInt("LEVEL", level);
           editor.apply();
       }



       public static boolean isShow() {
           int usd = JsApi.activity.getSharedPreferences("USD", Context.MODE_PRIVATE).getInt("IAP", 0);
           int level = JsApi.activity.getSharedPreferences("ADSLEVEL", Context.MODE_PRIVATE).getInt("LEVEL", 1);
           // With the defaults (total 0, level 1) this is false until a level of 4 or more has
           // been stored.
           if (usd < 30 && level >= 4) {
               return true;
           }
           return false;
       }

    }
