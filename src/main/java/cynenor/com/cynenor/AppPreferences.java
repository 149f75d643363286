/*
 * Static helpers that read and write login data and simple flags in one private SharedPreferences
 * file named SHAREDNAME. Every writer uses apply(), so readers see the value at once while the
 * disk write finishes in the background. Methods taking a Context use its application context; the
 * rest reach the file through App.getInstance(), so they must not be called before App.onCreate.
 * Missing string keys read back as an empty string and missing booleans as false.
 */
package cynenor.com.cynenor;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class AppPreferences {
    public static void saveLogin(Context context, String account, String password) {
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("SHAREDNAME", Context.MODE_PRIVATE).edit();
        editor.putString("ACCOUNT", account);
        editor.putString("PASSWORD", password);
        editor.apply();
    }

    public static void saveAutoLogin(Context context, boolean autoLogin) {
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("SHAREDNAME", Context.MODE_PRIVATE).edit();
        // Stored as the string "true" or "false", not as a boolean, so callers of getAutoLogin
        // must compare text.
        editor.putString("AUTO_LOGIN", autoLogin+"");
        editor.apply();
    }

    public static String getAutoLogin(Context context) {
        // Returns "" when auto-login was never saved, which differs from "false".
        return context.getApplicationContext().getSharedPreferences("SHAREDNAME", Context.MODE_PRIVATE).getString("AUTO_LOGIN", "");
    }

    public static void clearPassword(Context context) {
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("SHAREDNAME", Context.MODE_PRIVATE).edit();
        // Overwrites the value with an empty string rather than removing the key, so getLoginInfo
        // then reports "" just as for a never-saved password, while the account is kept.
        editor.putString("PASSWORD", "");
        editor.apply();
    }

    public static HashMap<String, String> getLoginInfo(Context context) {
        // Both keys are always present in the returned map, each defaulting to "" when absent.
        HashMap<String, String> map = new HashMap<String, String>();
        SharedPreferences perferences = context.getApplicationContext().getSharedPreferences("SHAREDNAME", Context.MODE_PRIVATE);
        map.put("ACCOUNT", perferences.getString("ACCOUNT", ""));
        map.put("PASSWORD", perferences.getString("PASSWORD", ""));
        return map;
    }

    public static void saveAutoAnswer(Context context, boolean autoAnswer) {
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("SHAREDNAME", Context.MODE_PRIVATE).edit();
        editor.putBoolean("AUTO_ANSWER", autoAnswer);
        editor.apply();
    }

    public static boolean isAutoAnswer(Context context) {
        return context.getApplicationContext().getSharedPreferences("SHAREDNAME", Context.MODE_PRIVATE).getBoolean("AUTO_ANSWER", false);
    }

    /**
     * Keeps the result text exactly as given; nothing here parses or checks it.
     */
    public static void saveLoginResult(String result){
        SharedPreferences.Editor editor = App.getInstance().getApplicationContext().getSharedPreferences("SHAREDNAME", Context.MODE_PRIVATE).edit();
        editor.putString("JSON_LOGIN_REQUEST_RESULT", result);
        editor.apply();
    }

    public static String getLoginResult(){
        return App.getInstance().getApplicationContext().getSharedPreferences("SHAREDNAME", Context.MODE_PRIVATE).getString("JSON_LOGIN_REQUEST_RESULT","");
    }
    public static void saveLoginUrl(String url){
        SharedPreferences.Editor editor = App.getInstance().getApplicationContext().getSharedPreferences("SHAREDNAME", Context.MODE_PRIVATE).edit();
        editor.putString("JSON_LOGIN_REQUEST_URL", url);
        editor.apply();
    }

    public static String getLoginUrl(){
        return App.getInstance().getApplicationContext().getSharedPreferences("SHAREDNAME", Context.MODE_PRIVATE).getString("JSON_LOGIN_REQUEST_URL","");
    }

    public static void saveContactResult(String result){
        SharedPreferences.Editor editor = App.getInstance().getApplicationContext().getSharedPreferences("SHAREDNAME", Context.MODE_PRIVATE).edit();
        editor.putString("JSON_CONTACT_RESULT", result);
        editor.apply();
    }

    public static String getContactResult(){
        return App.getInstance().getApplicationContext().getSharedPreferences("SHAREDNAME", Context.MODE_PRIVATE).getString("JSON_CONTACT_RESULT","");
    }

    /**
     * Read back by isPad, which gives false until savePad has been called.
     */
    public static void savePad(boolean isPad){
        SharedPreferences.Editor editor = App.getInstance().getApplicationContext().getSharedPreferences("SHAREDNAME", Context.MODE_PRIVATE).edit();
        editor.putBoolean("PAD", isPad);
        editor.apply();
    }

    public static boolean isPad(){
        return App.getInstance().getApplicationContext().getSharedPreferences("SHAREDNAME", Context.MODE_PRIVATE).getBoolean("PAD", false);
    }
}
