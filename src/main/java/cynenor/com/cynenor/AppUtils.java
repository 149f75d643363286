/*
 * Static helpers and process-wide state for an Android calling and messaging client. Most URL
 * builders join the session key cached in InfoCache, an action and its fields, the URL-encoded
 * device model and the app version passed through HttpService.encData into one query string on the
 * service base address. The parse helpers turn JSON replies into beans with Gson, and
 * applyRequestInfo copies a successful reply into InfoCache, including the session key the action
 * builders need. Other helpers normalize SIP and phone numbers, decode bitmaps sized to the device
 * memory class, and show or dismiss one tagged dialog. queryContacts loads the phone contacts
 * asynchronously and hands the sorted list to InfoCache and to the ContactView set through
 * setListener, so the listener must be set before the query finishes.
 */
package cynenor.com.cynenor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cynenor.com.cynenor.Fragment.StyledDialogFragment;
import cynenor.com.cynenor.callback.ContactView;
import cynenor.com.cynenor.bean.BusinessInfo;
import cynenor.com.cynenor.bean.CallLogEntity;
import cynenor.com.cynenor.bean.CheckInfo;
import cynenor.com.cynenor.bean.MessageInfo;
import cynenor.com.cynenor.bean.RequestInfo;
import cynenor.com.cynenor.bean.RespondSendInfo;
import cynenor.com.cynenor.bean.UserInfo;
import cynenor.com.cynenor.comparator.CheckInfoComparator;
import cynenor.com.cynenor.helper.InfoCache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import us.talnevel.sdk.ClientCall;
import us.talnevel.sdk.Common;
import us.talnevel.sdk.HttpService;

/**
 * Every member is static, and the fields are plain statics with no locking, shared by all callers
 * in the process.
 */
public final class AppUtils {
    // device memory class in MB, used to limit the size of decoded bitmaps
    static private long memoryClass = ((ActivityManager) App.getContext()
            .getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

    private static boolean inConference = false;
    private static ClientCall clientCall = null;
    /**
     * Set by initScreenMetrics so the display metrics are read only once; later changes, such as a
     * rotation, are not read again.
     */
    private static boolean screenInitialized = false;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    private static float screenDensity = 0.0f;

    private static String userId = "";
    /**
     * The dialog last shown by showDialog, kept so that dismissDialog can remove exactly that
     * instance; it is reset to null after removal.
     */
    private static StyledDialogFragment dialogFragment = null;
    /**
     * Receives the ContactQueryHandler results. When it is null, the contact list still reaches
     * InfoCache but nobody is told.
     */
    private static ContactView listener;

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static void setLoggedIn(boolean loggedIn) {
        AppUtils.loggedIn = loggedIn;
    }

    private static boolean loggedIn = false;


    /**
     * Shorthand for logAndToastWithDuration with Toast.LENGTH_LONG.
     */
    public static void logAndToast(Context context, String tag, int logLevel,
                                   String message) {
        logAndToastWithDuration(context, tag, logLevel, message,
                Toast.LENGTH_LONG);
    }

    public static String getUserId() {
        return userId;
    }

    public static void setUserId(String userId) {
        AppUtils.userId = userId;
    }

    public static boolean isInConference() {
        return inConference;
    }

    public static void setInConference(boolean inConference) {
        AppUtils.inConference = inConference;
    }

    public static ClientCall getClientCall() {
        return clientCall;
    }

    public static void setClientCall(ClientCall clientCall) {
        AppUtils.clientCall = clientCall;
    }

    /**
     * logLevel takes the android.util.Log constants: ERROR and ASSERT both go to Log.e, and an
     * unknown level skips logging but still shows the toast. Toast.makeText needs a thread with a
     * Looper, normally the main thread.
     */
    public static void logAndToastWithDuration(Context context, String tag,
                                               int logLevel, String message, int duration) {
        switch (logLevel) {
            case Log.VERBOSE:
                Log.v(tag, message);
                break;
            case Log.DEBUG:
                Log.d(tag, message);
                break;
            case Log.INFO:
                Log.i(tag, message);
                break;
            case Log.WARN:
                Log.w(tag, message);
                break;
            case Log.ERROR:
            case Log.ASSERT:
                Log.e(tag, message);
                break;
            default:
                break;
        }
        Toast.makeText(context, message, duration).show();

    }

    public static boolean isEmptyOrNull(String value) {

        // Also treats the literal text "null" as empty, in any letter case: "NULL" gives true,
        // while " " gives false because TextUtils.isEmpty only checks for null or zero length.
        return (TextUtils.isEmpty(value) || "null".equalsIgnoreCase(value));
    }

    /**
     * True when FileUtils.getFileSize found no file, i.e. gave "".
     */
    public static boolean isEmptySize(String size) {
        return TextUtils.isEmpty(size);
    }

    /**
     * Produces the ver value for every builder that sends one: versionName passed through
     * HttpService.encData. NameNotFoundException is not handled here and reaches the calling
     * builder, which catches it.
     */
    private static String getEncodedVersion() throws PackageManager.NameNotFoundException {
        final String apkVersion = getVersionName();
        final String version = HttpService.getInstance().encData(apkVersion);
        Log.d("version--", version);
        return version;
    }

    /**
     * Returns "" when App.getContext() is null; otherwise reads versionName from this app's own
     * package info.
     */
    public static String getVersionName() throws PackageManager.NameNotFoundException {
        final Context context = App.getContext();
        String versionName = "";
        if (context != null) {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pinfo.versionName;
        }
        return versionName;

    }

    private static String getDeviceModel() {
        String deviceModel = Build.MODEL;
        String osVersion = Build.VERSION.RELEASE;

        // Joins model and OS release with an underscore and URL-encodes the result with the
        // platform default charset. For example, model "Pixel 5" with release "13" gives
        // "Pixel+5_13". The builders put the literal "Android" in front of it, so the field reads
        // model=AndroidPixel+5_13.
        return URLEncoder.encode(deviceModel + "_" + osVersion);
    }

    /**
     * Joins with "&", not "?", so qrUrl must already hold a query. If the version lookup fails,
     * the result is "" rather than the bare qrUrl.
     */
    public static String buildQueryParams(String qrUrl) {
        String baseUrl = "";
        try {

            final String encodedVersion = getEncodedVersion();
            String deviceModel = getDeviceModel();

            baseUrl = String.format("%s&model=Android%s&ver=%s", qrUrl,
                    deviceModel, encodedVersion);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return baseUrl;
    }

    /**
     * Without a session key, or when the version lookup fails, the query stays empty and only the
     * base address ending in "?" is returned. action is inserted exactly as passed, without URL
     * encoding.
     */
    public static String buildActionUrl(String action) {
        String baseUrl = "";
        try {

            final String encodedVersion = getEncodedVersion();
            String deviceModel = getDeviceModel();
            if(InfoCache.getInstance().getSessionKey()!=null){
                baseUrl = String.format("sessionkey=%s&action=%s&model=Android%s&ver=%s",
                        InfoCache.getInstance().getSessionKey(),action, deviceModel, encodedVersion);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "https://www.service.example:8443/service?"
                + baseUrl;
    }
    /**
     * Same shape as buildActionUrl, with param placed between action and model. param is inserted
     * unencoded, so callers must encode a value that can contain & or =.
     */
    public static String buildParamUrl(String action,String param){
        String baseUrl = "";
        try {

            final String encodedVersion = getEncodedVersion();
            String deviceModel = getDeviceModel();
            if(InfoCache.getInstance().getSessionKey()!=null){
                baseUrl = String.format("sessionkey=%s&action=%s&param=%s&model=Android%s&ver=%s",
                        InfoCache.getInstance().getSessionKey(),action,param, deviceModel, encodedVersion);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "https://www.service.example:8443/service?"
                + baseUrl;
    }

    /**
     * Does not read the session key, unlike the action builders. The password goes through
     * HttpService.encData, while the mobile number is sent exactly as passed.
     */
    public static String buildLoginUrl(String mobile, String pwd) {
        String baseUrl = "";

        try {

            final String encodedVersion = getEncodedVersion();
            String deviceModel = getDeviceModel();
            baseUrl = String.format("uid=%s&pwd=%s&model=Android%s&ver=%s", mobile,
                    HttpService.getInstance().encData(pwd), deviceModel, encodedVersion);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "https://www.service.example:8443/service?"
                + baseUrl;
    }

    /**
     * Uses a separate download endpoint and sends only the file name, with no session key, model
     * or version, so it cannot fail the way the other builders do.
     */
    public static String buildDownloadUrl(String fileName) {
        String baseUrl = "";

        baseUrl = String.format("filename=%s", fileName);
        baseUrl = "https://www.service.example:8443/downloadservice?" + baseUrl;
        return baseUrl;
    }

    /**
     * Same shape as buildParamUrl, but the extra field is named value instead of param.
     */
    public static String buildValueUrl(String action, String value) {
        String baseUrl = "";

        try {
            String encodedVersion = getEncodedVersion();
            String deviceModel = getDeviceModel();
            if (InfoCache.getInstance().getSessionKey() != null) {
                baseUrl = String.format("sessionkey=%s&action=%s&value=%s&model=Android%s&ver=%s",
                        InfoCache.getInstance().getSessionKey(), action, value, deviceModel, encodedVersion);

            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "https://www.service.example:8443/service?"
                + baseUrl;
    }

    /**
     * The arguments map by position onto the query fields: dn to remotedn, to to remoteMobile,
     * from to senderMobile, rand to localID, then type and action. Changing the order of the
     * format fields or the arguments silently swaps values between fields.
     */
    public static String buildCallUrl(String dn, String to, String from,
                                      String rand, String type, String action) {
        String baseUrl = "";
        try {
            final String encodedVersion = getEncodedVersion();
            String deviceModel = getDeviceModel();
            if (InfoCache.getInstance().getSessionKey() != null) {
                baseUrl = String
                        .format("sessionkey=%s&remotedn=%s&remoteMobile=%s&senderMobile=%s&localID=%s&type=%s&action=%s&model=Android%s&ver=%s",
                                InfoCache.getInstance().getSessionKey(), dn, to, from, rand, type, action,
                                deviceModel, encodedVersion);

            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "https://www.service.example:8443/service?"
                + baseUrl;
    }

    /**
     * For the same action this builds exactly the same string as buildActionUrl.
     */
    public static String buildSimpleActionUrl(String action) {
        String baseUrl = "";
        try {
            final String encodedVersion = getEncodedVersion();
            String deviceModel = getDeviceModel();
            if (InfoCache.getInstance().getSessionKey() != null) {
                baseUrl = String.format("sessionkey=%s&action=%s&model=Android%s&ver=%s",
                        InfoCache.getInstance().getSessionKey(), action, deviceModel, encodedVersion);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "https://www.service.example:8443/service?"
                + baseUrl;
    }

    /**
     * Same query as buildCallUrl, with fileName added as the first field after the session key.
     */
    public static String buildFileUrl(String fileName, String dn, String to, String from,
                                      String rand, String type, String action) {
        String baseUrl = "";
        try {
            final String encodedVersion = getEncodedVersion();
            String deviceModel = getDeviceModel();
            if (InfoCache.getInstance().getSessionKey() != null) {
                baseUrl = String
                        .format("sessionkey=%s&fileName=%s&remotedn=%s&remoteMobile=%s&senderMobile=%s&localID=%s&type=%s&action=%s&model=Android%s&ver=%s",
                                InfoCache.getInstance().getSessionKey(), fileName, dn, to, from, rand,
                                type, action, deviceModel, encodedVersion);

            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "https://www.service.example:8443/service?"
                + baseUrl;
    }

    /**
     * The action is fixed to getFile, and every Exception is caught. The session key is formatted
     * without a null check, and String.format writes a null key as the text null.
     */
    public static String buildGetFileUrl(String fileName) {
        String baseUrl = "";
        try {
            String deviceModel = getDeviceModel();
            String encodedVersion = getEncodedVersion();
            baseUrl = String
                    .format("sessionkey=%s&action=getFile&fileName=%s&model=Android%s&ver=%s",
                            InfoCache.getInstance().getSessionKey(), fileName, deviceModel,
                            encodedVersion);

        } catch (Exception e) {
            // ignored, the URL is returned without query parameters
        }
        return "https://www.service.example:8443/service?"
                + baseUrl;
    }

    /**
     * Concatenates prefix, the decimal form of time and eight random digits from 0 to 9. For
     * example, prefix "m", time 1700 and digits 04518263 give "m170004518263". Leading zeros among
     * the digits are kept, so the random part is always 8 characters, and ids with the same prefix
     * and time differ only in those 10^8 combinations.
     */
    public static String generateRandomId(String prefix, long time) {

        String id = null;
        try {
            StringBuilder decimalBuffer = new StringBuilder();
            Random random = new Random();
            final int DECIMAL_COUNT = 8;
            for (int i = 0; i < DECIMAL_COUNT; i++) {
                decimalBuffer.append(random.nextInt(10));
            }
            id = String.format("%s%s%s", prefix, time,
                    decimalBuffer.toString());
        } catch (Exception e) {
            Log.d("Utils", e.toString() + ": " + e.getMessage());
        }
        return id;

    }

    /**
     * Returns the text before the first "&": "a=1&b=2" gives "a=1". StringTokenizer skips leading
     * delimiters, so "&&x" gives "x", and "" or "&" gives "". A null line makes the
     * StringTokenizer constructor throw NullPointerException.
     */
    public static String firstToken(String line) {
        StringTokenizer st = new StringTokenizer(line, "&");
        String token = "";
        if (st.hasMoreTokens()) {
            token = st.nextToken();
        }

        return token;
    }

    /**
     * Falls back from nickname to name to dn, skipping null or empty values. dn is returned as it
     * is even when empty, and user must not be null.
     */
    public static String getDisplayName(UserInfo user) {

        return !TextUtils.isEmpty(user.getNickname()) ? user.getNickname()
                : (!TextUtils.isEmpty(user.getName()) ? user.getName()
                : user.getDn());
    }

    /**
     * Adds 0.5 before truncating, which rounds to the nearest pixel: 10 dp at density 2.75 gives
     * 27.5 + 0.5, truncated to 28 px. With no context, dp is truncated as if the density were 1.
     */
    public static int dpToPx(Context context, float dp) {
        if (context == null)
            return (int) dp;
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The flag is set before the metrics are read, and the width and height reflect the
     * orientation at the time of the first call.
     */
    private static void initScreenMetrics() {
        if (!screenInitialized) {
            screenInitialized = true;
            final Context context = App.getContext();
            final Resources resources = context.getResources();

            DisplayMetrics dm = resources.getDisplayMetrics();
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
            screenDensity = dm.density;
        }
    }

    public static int getScreenWidth() {
        initScreenMetrics();
        return screenWidth;
    }

    public static int getScreenHeight() {
        initScreenMetrics();
        return screenHeight;
    }

    /**
     * The fragment tag "dialog" works as a single slot. An existing dialog is removed in the same
     * transaction that shows the new one, and only when none exists is the transaction added to
     * the back stack, which dismissDialog's popBackStack fallback undoes. setCancelable(false)
     * stops the back key and outside taps from closing the dialog.
     */
    public static void showDialog(Activity activity, StyledDialogFragment.DialogType type) {
        if (activity != null) {
            FragmentManager fragmentManager = activity.getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            Fragment prev = fragmentManager.findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            } else {
                ft.addToBackStack(null);
            }
            dialogFragment = StyledDialogFragment.newInstance(type);
            dialogFragment.setCancelable(false);
            dialogFragment.show(ft, "dialog");
        }
    }

    /**
     * A destroyed activity is skipped, but isDestroyed exists only from API 17, so on older
     * devices destroyed stays false. commitAllowingStateLoss lets the removal run after
     * onSaveInstanceState without an IllegalStateException.
     */
    public static void dismissDialog(Activity activity) {
        if (activity != null) {
            boolean destroyed = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                destroyed = activity.isDestroyed();
            }
            if (!destroyed) {

                FragmentManager fragmentManager = activity.getFragmentManager();
                if (dialogFragment != null) {
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.remove(dialogFragment);
                    ft.commitAllowingStateLoss();
                    dialogFragment = null;

                } else {
                    // Without a stored reference, this pops the back stack, undoing the entry that
                    // showDialog adds when no earlier dialog existed.
                    fragmentManager.popBackStack();
                }
            }
        }
    }

    /**
     * Reads outWidth and outHeight, which a bounds-only decode has filled in. Example: memoryClass
     * 64 gives a budget of 64·1024·1024/8 = 8388608 bytes. A requested 1500×1500 needs 9000000
     * bytes, so the loop shrinks each side by 50 down to 1400×1400 (7840000 bytes). A 4000×3000
     * image then gives round(3000/1400)=2 and round(4000/1400)=3, and the smaller, 2, is used.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options,
                                             int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // shrink the requested size until a 4-byte-per-pixel bitmap fits in an eighth of the memory class
        while (reqHeight * reqWidth * 4 > (memoryClass * 1024l * 1024l / 8l) * 1l) {
            reqHeight -= 50;
            reqWidth -= 50;
        }
        Log.d("---freeMemory", "" + memoryClass);
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.round((float) height
                    / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        // The smaller ratio can round to 0. For example, height 1000 against 800 gives 1, but
        // width 300 against 800 gives round(0.375)=0. So 0 is forced back to 1, meaning no
        // subsampling.
        if (inSampleSize == 0) {
            inSampleSize = 1;
        } else {
            Log.e("sam", "inSampleSize=" + inSampleSize);
        }

        return inSampleSize;
    }

    /**
     * URIs whose text contains "storage" are used directly as file paths through getPath; any
     * other URI is resolved through the MediaStore DATA column. The bitmap is decoded twice: first
     * bounds only, to learn the size, then with the computed inSampleSize. An empty or unreadable
     * path makes BitmapFactory.decodeFile return null.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri photoUri,
                                             int reqWidth, int reqHeight) {
        String path = "";
        if (!photoUri.toString().contains("storage")) {
            path = getFilePathFromUri(context, photoUri);
        } else {
            path = photoUri.getPath();
        }

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth,
                reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);

    }

    /**
     * Reads the DATA column of the first row, and returns "" when the resolver gives no cursor.
     * The finally block closes the cursor on every path, including when getColumnIndexOrThrow
     * throws for a missing column.
     */
    private static String getFilePathFromUri(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, proj, null, null,
                    null);
            if (cursor != null) {
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                return cursor.getString(column_index);
            } else {
                return "";
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    public static void openDownloadPage(Activity activity) {


        AppUtils.openUrl(activity, "https://" + InfoCache.getInstance().getDownloadLink());
    }


    /**
     * Does nothing when activity is null. startActivity throws ActivityNotFoundException when no
     * app handles the URI.
     */
    public static void openUrl(Activity activity, String _url) {
        Log.d("Utils", "press download new version");

        if (activity != null) {
            Uri uri = Uri.parse(_url);

            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Takes the text between "sip:" and the first "@": "sip:1001@host" gives "1001". Input shorter
     * than 6 characters, or input missing either marker, comes back unchanged, and null stays
     * null.
     */
    public static String formatCallNumber(String phone) {
        String num = phone;
        if (num != null && num.length() >= 6) {

            final String at = "@";
            int pos = num.indexOf(at);
            if (pos == -1) {
                Log.d("formatCallNumber", "formatCallNumber does not have @: "
                        + phone);
            } else {
                final String sip = "sip:";
                int posSip = num.indexOf(sip);
                if (posSip == -1) {
                    Log.d("formatCallNumber",
                            "formatCallNumber does not have sip:: " + phone);
                } else {
                    num = phone.substring(posSip + 4, pos);
                }
            }

        } else {
            Log.d("formatCallNumber", "formatCallNumber too short: " + phone);
        }
        return num;
    }

    /**
     * Takes the text between the first ":" and the first "@", but only when ":" is not at index 0
     * and "@" comes after it. "sip:1001@host" gives "1001", while "tel:123" has no "@" and comes
     * back unchanged. Null or empty input gives "".
     */
    public static String extractUserPart(String _num) {
        String num = "";
        if (!TextUtils.isEmpty(_num)) {
            final String colon = ":";
            final String at = "@";
            int posColon = _num.indexOf(colon);
            int pos = _num.indexOf(at);
            if (posColon > 0 && pos > posColon) {
                num = _num.substring(posColon + 1, pos);
            } else {
                num = _num;
            }

        }
        return num;
    }

    /**
     * Keeps the formatted number only when InfoCache has a display name for it; otherwise returns
     * "". So an unknown party maps to "" rather than to its raw number.
     */
    public static String validateNumber(String _num) {
        String num = "";
        if (!TextUtils.isEmpty(_num)) {
            num = formatCallNumber(_num);
            if (!InfoCache.getInstance().hasDisplayName(num)) {
                num = "";
            }
        }
        return num;
    }

    /**
     * Incoming calls use the from side and every other direction uses the to side.
     * getCallDirection() must not be null, because equals is called on it.
     */
    public static String getCallNumber(CallLogEntity call) {
        String num = "";
        if (call != null) {
            num = call.getCallDirection().equals(
                    Common.CallDirection.CallDirectionIncoming) ? call.getFrom() : call
                    .getTo();
        }
        return num;
    }

    public static String getNormalizedCallNumber(CallLogEntity call) {
        String num = getCallNumber(call);
        return validateNumber(num);

    }

    /**
     * Returns null for null or empty text. Gson also gives null for the JSON literal null, and it
     * throws JsonSyntaxException on malformed JSON instead of returning null.
     */
    public static RequestInfo parseRequestInfo(String result) {
        RequestInfo requestInfo = null;
        if (!TextUtils.isEmpty(result)) {
            Gson gson = new Gson();
            requestInfo = gson.fromJson(result,
                    new TypeToken<RequestInfo>() {
                    }.getType());
        }

        return requestInfo;
    }

    /**
     * Same empty-input and exception behaviour as parseRequestInfo. The anonymous TypeToken keeps
     * the element type, so Gson builds MessageInfo objects rather than generic maps.
     */
    public static ArrayList<MessageInfo> parseMessageList(String result) {
        ArrayList<MessageInfo> messageInfo = null;
        if (!TextUtils.isEmpty(result)) {
            Gson gson = new Gson();
            messageInfo = gson.fromJson(result,
                    new TypeToken<ArrayList<MessageInfo>>() {
                    }.getType());
        }

        return messageInfo;
    }

    public static CheckInfo parseCheckInfo(String result) {
        CheckInfo checkInfo = null;
        if (!TextUtils.isEmpty(result)) {
            Gson gson = new Gson();
            checkInfo = gson.fromJson(result,
                    new TypeToken<CheckInfo>() {
                    }.getType());
        }

        return checkInfo;
    }

    public static RespondSendInfo parseRespondSendInfo(String result) {
        RespondSendInfo sendInfo = null;
        if (!TextUtils.isEmpty(result)) {
            Gson gson = new Gson();
            sendInfo = gson.fromJson(result,
                    new TypeToken<RespondSendInfo>() {
                    }.getType());
        }

        return sendInfo;
    }

    /**
     * Same pattern as parseMessageList, giving a list of UserInfo.
     */
    public static ArrayList<UserInfo> parseUserList(String result){
        ArrayList<UserInfo> userInfo = null;
        if(!TextUtils.isEmpty(result)){
            Gson gson = new Gson();
            userInfo = gson.fromJson(result,
                    new TypeToken<ArrayList<UserInfo>>() {
                    }.getType());

        }
        return userInfo;
    }

    /**
     * Builds the map only for a reply whose error code is 0; otherwise it returns null. slic is
     * used over lic when present. ca, history size, both codecs and avpf are always put, even when
     * null. Resolution, default call type, acc, server ip, server port and encrypt are added only
     * when non-null, and avpf is written as the text "true" or "false".
     */
    public static Map<String, String> toRegisterParams(RequestInfo requestInfo) {
        Map<String, String> params = null;
        if (requestInfo != null && requestInfo.getError() == 0) {
            params = new HashMap<String, String>();
            if (requestInfo.getSlic() != null) {
                params.put(
                        "JSDKCoreServiceRegisterParamLic",
                        requestInfo.getSlic());
            } else {
                params.put(
                        "JSDKCoreServiceRegisterParamLic",
                        requestInfo.getLic());
            }
            params.put(
                    "JSDKCoreServiceRegisterParamCa",
                    requestInfo.getCa());
            params.put(
                    "JSDKCoreServiceSignInParamHistorySize",
                    requestInfo.getMaxlogitem());
            params.put(
                    "JSDKCoreServiceSignInParamAudioCodec",
                    requestInfo.getAudiocodec());

            params.put(
                    "JSDKCoreServiceSignInParamVideoCodec",
                    requestInfo.getVideocodec());

            params.put(
                    "JSDKCoreServiceSignInParamAvpf",
                    requestInfo.getAvpf() ? "true" : "false");
            if (requestInfo.getResolution() != null) {
                params.put(
                        "JSDKCoreServiceRegisterParamResolution",
                        requestInfo.getResolution());
            }
            if (requestInfo.getDefaultcall() != null) {
                params.put(
                        "JSDKCoreServiceRegisterParamDefaultCallType",
                        requestInfo.getDefaultcall());
            }
            if (requestInfo.getAcc() != null) {
                params.put(
                        "JSDKCoreServiceSignInParamAcc",
                        requestInfo.getAcc());
            }
            if (requestInfo.getServerip() != null) {
                params.put(
                        "JSDKCoreServiceSignInParamServerip",
                        requestInfo.getServerip());
            }

            if (requestInfo.getServerport() != null) {
                params.put(
                        "JSDKCoreServiceSignInParamServerport",
                        requestInfo.getServerport());
            }

            if (requestInfo.getEncrypt() != null) {
                params.put(
                        "JSDKCoreServiceSignInParamEncrypt",
                        requestInfo.getEncrypt());
            }
        }
        return params;
    }


    /**
     * Acts only on error code 0, and stores the session key that the action URL builders later
     * read. Any default call type other than "voice", in any letter case, selects video; a missing
     * one keeps audio. A business entry is added only when dest is non-empty, and it links to the
     * part of loginUrl before the first "&".
     */
    public static void applyRequestInfo(RequestInfo requestInfo, String loginUrl) {
        if (requestInfo != null && requestInfo.getError() == 0) {
            String dest = requestInfo.getDest() != null ? requestInfo.getDest()
                    : "";

            Common.MediaType mediaType = Common.MediaType.MediaTypeAudio;
            if (requestInfo.getDefaultcall() != null
                    && !requestInfo.getDefaultcall().equalsIgnoreCase("voice")) {
                mediaType = Common.MediaType.MediaTypeVideo;
            }

            InfoCache.getInstance().setMediaType(mediaType);
            InfoCache.getInstance().setSessionKey(requestInfo.getSessionkey());
            InfoCache.getInstance().setDest(dest);
            InfoCache.getInstance().setForceUpgrade(requestInfo.getForceupgrade());
            InfoCache.getInstance().setDownloadLink(requestInfo.getDownloadlink());
            InfoCache.getInstance().setVersionName(requestInfo.getVer());
            InfoCache.getInstance().setContactOrder(requestInfo.getContactorder());


            if (!TextUtils.isEmpty(dest)) {

                BusinessInfo businessInfo = new BusinessInfo();
                businessInfo.setBusinessName(requestInfo.getCompanyname());
                businessInfo.setLink(firstToken(loginUrl));
                businessInfo.setContent(requestInfo.getInfo());
                InfoCache.getInstance().addBusiness(businessInfo);

            }

        }
    }

    /**
     * Queries every phone row without blocking. AsyncQueryHandler delivers the result to
     * onQueryComplete on the thread that created the handler, which needs a Looper, so call this
     * from such a thread, normally the main thread.
     */
    public static void queryContacts(Context context) {
        ContactQueryHandler contactQueryHandler = new ContactQueryHandler(context.getContentResolver());
        contactQueryHandler.startQuery(0,
                null, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, null, null, null);
    }

    /**
     * Turns the phone rows into sorted CheckInfo entries, then publishes them to InfoCache and to
     * the static listener.
     */
    private static class ContactQueryHandler extends AsyncQueryHandler {

        public ContactQueryHandler(ContentResolver cr) {

            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

            super.onQueryComplete(token, cookie, cursor);
            // A null or empty cursor reports onContactsFailed instead of delivering an empty list.
            if (cursor != null && cursor.getCount() > 0) {
                ArrayList<CheckInfo> checkInfoList = new ArrayList<CheckInfo>();
                while (cursor.moveToNext()) {
                    CheckInfo checkInfo = new CheckInfo();
                    String num = cursor
                            .getString(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String contact = cursor
                            .getString(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String norNum = normalizePhone(num);
                    checkInfo.setMobile(norNum);
                    checkInfo.setName(contact);

                    // The sort letter is the uppercased first character of the name's pinyin;
                    // anything outside A to Z, such as a digit, goes under "#".
                    String pinyin = PinyinHelper.getInstance().toPinyin(contact);
                    String sortString = pinyin.substring(0, 1).toUpperCase();

                    if (sortString.matches("[A-Z]")) {
                        checkInfo.setSortLetters(sortString.toUpperCase());
                    } else {
                        checkInfo.setSortLetters("#");
                    }

                    Log.d("Utils", contact + " -- " + norNum + " -- "
                            + checkInfo.getSortLetters());

                    checkInfoList.add(checkInfo);

                }
                // The handler closes the cursor once it has read all rows; closing it in the else
                // branch covers the empty case.
                cursor.close();
                // Sorted before publishing, so InfoCache and the listener receive the same ordered
                // list object.
                Collections.sort(checkInfoList, new CheckInfoComparator());

                InfoCache.getInstance().setCheckList(checkInfoList);


                if (listener != null) {
                    listener.onContactsLoaded(checkInfoList);
                }
            } else {
                if (cursor != null) {
                    cursor.close();
                }

                if (listener != null) {
                    listener.onContactsFailed("no Contact");
                }
            }

        }

    }

    /**
     * Example: "+86 12-34" becomes "+861234" and then "1234". replace removes every "+86" in the
     * string, not only the leading one, and null gives "".
     */
    public static String normalizePhone(String phone) {
        String result = "";
        if (phone != null) {
            // strip dashes, spaces and the +86 country prefix
            result = phone.replaceAll("-", "");
            result = result.replaceAll(" ", "");
            if (result.startsWith("+86")) {
                result = result.replace("+86", "");
            }
        }
        return result;
    }

    /**
     * timeStamp is turned into text by string concatenation. respondSendInfo must not be null.
     */
    public static Map<String, String> toMap(RespondSendInfo respondSendInfo) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("timeStamp", "" + respondSendInfo.getTimeStamp());
        params.put("localID", respondSendInfo.getLocalID());
        params.put("serverID", respondSendInfo.getServerID());
        return params;
    }

    /**
     * Holds one listener at a time; a later call replaces the earlier one.
     */
    public static void setListener(ContactView contactView) {

        listener = contactView;
    }

    /**
     * Drops the static reference, so the view is no longer kept reachable after it goes away.
     */
    public static void clearListener() {

        listener = null;
    }

    /**
     * NO_WRAP keeps the output on one line with no line breaks. A null value gives "", and every
     * platform supports the UTF-8 charset.
     */
    public static String base64Encode(String value) {
        String strDec = "";
        if (value != null) {

            try {
                strDec = new String(Base64.encode(value.getBytes("utf-8"), Base64.NO_WRAP), "utf-8");
            } catch (UnsupportedEncodingException e) {
                Log.d("Utils", e.toString() + " - " + e.getMessage());
            }
        }
        return strDec;
    }


    /**
     * Malformed Base64 makes Base64.decode throw IllegalArgumentException, which reaches the
     * caller because only UnsupportedEncodingException is caught.
     */
    public static String base64Decode(String value) {
        String strDec = "";
        if (value != null) {

            try {
                strDec = new String(Base64.decode(value, Base64.NO_WRAP), "utf-8");
            } catch (UnsupportedEncodingException e) {
                Log.d("Utils", e.toString() + " - " + e.getMessage());
            }
        }
        return strDec;
    }
}
