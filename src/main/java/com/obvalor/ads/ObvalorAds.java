/*
 * Holds a context and app id in static fields that initialize sets and the getters read back; both
 * stay null until initialize runs.
 */
package com.obvalor.ads;

import android.content.Context;

public class ObvalorAds {

    private static Context context;
    private static String appId;

    public static void initialize(Context ctx, String id){
        context = ctx;
        appId = id;
    }

    public static Context getContext(){
        return context;
    }

    public static String getAppId(){
        return appId;
    }
}
