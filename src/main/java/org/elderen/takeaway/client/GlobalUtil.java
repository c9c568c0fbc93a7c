/*
 * Keeps one shared GlobalUtil that holds an Android Context and an app id set by callers, and
 * looks up generated resource ids by type and name through reflection.
 */
package org.elderen.takeaway.client;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;

public class GlobalUtil {

    private static GlobalUtil instance = null;

    private Context context;        //上下文
    private String app_id;

    private GlobalUtil() {
        Log.i(LOGTAG, "GlobalUtil");

    }

    public static GlobalUtil getInstance(){
        Log.i(LOGTAG, "getInstance");
        // Created on the first call; every later call returns that same object.
        if (instance == null){
            instance = new GlobalUtil();
        }
        return instance;
    }

    public Object clone() {
        throw new RuntimeException("GlobalUtil should not be cloned!");
    }

    public Context getContext(){
        return this.context;
    }

    public Context setContext(Context context){
        this.context = context;
        return context;
    }

    public String getAppId() {
        return this.app_id;
    }

    public String setAppId(String app_id) {
        this.app_id = app_id;
        return this.app_id;
    }

    public int getResid(Context cont, String resType, String name) {
        Class<?> rClass;
        int id = 0;
        try {
            // For resType "drawable" and name "icon", this loads the nested class
            // <package>.R$drawable and then its public field icon.
            rClass = Class.forName(cont.getPackageName() + ".R$" + resType);
            Field field = rClass.getField(name);
            id = Integer.parseInt(field.get(field.getName()).toString());
        } catch (Exception e) {
            // Any missing class or field, or a failed parse, leaves id at 0, which is what the
            // caller then receives.
            e.printStackTrace();
        }

        return id;
    }

    private static final String LOGTAG = LogUtil
            .makeLogTag(GlobalUtil.class);
}
