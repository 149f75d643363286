/*
 * Connects a third-party SIP SDK to the app: a single eager instance receives the SDK's
 * core-status, call-status and incoming-call callbacks, and it also receives number-lookup results
 * from CheckNumHelper. initialize must run first, because it stores the application context and
 * builds the file paths and sign-in parameters that signIn passes to CoreService. Status changes
 * are passed on to the registered ConnectionListeners. On tablets (AppPreferences.isPad), outgoing
 * numbers are turned into DNs through DnRecordManager or a lookup, and the logged address of an
 * incoming call is replaced by the caller's mobile number. Calls start by launching InCallActivity
 * with intent extras.
 */
package cynenor.com.cynenor.helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cynenor.com.cynenor.Activity.InCallActivity;
import cynenor.com.cynenor.AppPreferences;
import cynenor.com.cynenor.AppUtils;
import cynenor.com.cynenor.R;
import cynenor.com.cynenor.callback.CheckNumView;
import cynenor.com.cynenor.callback.ConnectionListener;
import cynenor.com.cynenor.bean.CallLogEntity;
import cynenor.com.cynenor.bean.CheckInfo;
import cynenor.com.cynenor.service.KeepAliveService;
import cynenor.com.cynenor.storage.CallLogFileManager;
import cynenor.com.cynenor.storage.DnRecordManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.talnevel.sdk.CallStatusListener;
import us.talnevel.sdk.ClientCall;
import us.talnevel.sdk.Common;
import us.talnevel.sdk.CoreService;
import us.talnevel.sdk.CoreStatusListener;
import us.talnevel.sdk.IncomingCallListener;

/**
 * 第三方sdk对接帮助类
 */

public class SipHelper implements CheckNumView, CallStatusListener, CoreStatusListener, IncomingCallListener {
    /**
     * One eager singleton connects the SDK's core, call and incoming-call callbacks to the app.
     * CheckNumHelper reports makeCall's number lookups back through showCheckInfo and showNotFound.
     */
    private static final String TAG = "ThirdpartysipsdkHelper";
    // 单例
    private static final SipHelper instance = new SipHelper();
    /**
     * Lookup for outgoing calls; its results come back to this object's showCheckInfo and
     * showNotFound.
     */
    private CheckNumHelper callRouter;
    /**
     * Set only by makeCallFrom and used as the owner of the unregistered-user dialog; while it is
     * null, that dialog is not shown.
     */
    private Activity activity;
    /**
     * Static and assigned only in initialize; toasts, file writes, activity starts and
     * getActivityName all use it, so they need initialize to have run with a non-null context.
     */
    private static Context appContext;
    private String account = "";
    /**
     * When initialize gets a parameter map, resolution and defaultCallType are set back to "qcif"
     * and "audio" and only accepted values replace them. filesPath is later pointed at the CA file
     * if one is supplied.
     */
    private String audioCodec = "", videoCodec, avpfMode = "", resolution = "qcif", filesPath, ringbackPath, ringtonePath, callLogPath, staticPicturePath, defaultCallType = "audio", historySize, destination = "";

    /**
     * Set on the first Connected status and never reset, so KeepAliveService is started at most
     * once for this instance.
     */
    private boolean keepAliveStarted;
    private String serverIp = "", serverPort = "", encryptMode = "";

    /**
     * Holds listeners without duplicates (addStatusListener checks contains, which uses equals).
     */
    private ArrayList<ConnectionListener> statusListeners = new ArrayList<ConnectionListener>();

    /**
     * An incoming call on a pad whose caller is not in the check list: the lookup's mobile number
     * replaces the logged address, as a hit in the check list does. Nothing is dialled.
     */
    private ClientCall routedCall;
    private final CheckNumView incomingRoute = new CheckNumView() {
        @Override
        public void showCheckInfo(CheckInfo info) {
            // An empty mobile number from the lookup leaves the logged address unchanged.
            if (!TextUtils.isEmpty(info.getMobile()))
                CallLogFileManager.getInstance().updateLastEntryAddress(routedCall, info.getMobile());
        }

        @Override
        public void showNotFound() {
        }
    };
    /**
     * Separate from callRouter so that lookups for incoming calls never reach showCheckInfo, which
     * would dial out.
     */
    private CheckNumHelper incomingRouter = new CheckNumHelper(incomingRoute);

    /**
     * Runs when the class loads, because the instance is created eagerly, so incoming calls are
     * routed here before initialize has set appContext.
     */
    protected SipHelper() {
        CoreService.getInstance();
        CoreService.getInstance().getPhoneService().setIncomingCallListener(this);
        keepAliveStarted = false;
        callRouter = new CheckNumHelper(this);
    }

    /**
     * synchronized adds no guarding, since the instance already exists when the class loads; the
     * call only logs it and returns it.
     */
    public synchronized static SipHelper getInstance() {
        Log.i(TAG, instance.toString());
        return instance;
    }

    /**
     * Order: the listener is added, the paths are built from the files directory, the optional map
     * overrides the defaults, the pad IMP service is set up, and then signIn runs. With a null map
     * every default stays, historySize stays null, and signIn then skips setMaxEntries.
     */
    public void initialize(String name, String paswd, Context context, Map<String, String> paramMap, ConnectionListener connectionListener) {
        if (context == null) {
            Log.e(TAG, "Context not available");
            return;
        }

        String license, webAppId, userId;

        addStatusListener(connectionListener);
        appContext = context;
        filesPath = appContext.getFilesDir().getAbsolutePath();

        callLogPath = filesPath + "/callLog";

        ringtonePath = filesPath + "/ringtone.wav";
        ringbackPath = filesPath + "/ringback.wav";


        staticPicturePath = filesPath + "/static_picture.jpg";

        license = new String(
                "YOUR_LICENSE_KEY");
        webAppId = new String("111111");

        userId = null;

        if (paramMap != null) {
            // 获取权证ID
            if (paramMap.containsKey("JSDKCoreServiceRegisterParamWebappid"))
                webAppId = paramMap.get("JSDKCoreServiceRegisterParamWebappid");

            // 获取权证值
            if (paramMap.containsKey("JSDKCoreServiceRegisterParamLic"))
                license = paramMap.get("JSDKCoreServiceRegisterParamLic");

            // 获取根证书内容，写入rootca.pem后以该文件路径作为CA参数
            if (paramMap.containsKey("JSDKCoreServiceRegisterParamCa")) {
                String caValue = paramMap.get("JSDKCoreServiceRegisterParamCa");
                if (!TextUtils.isEmpty(caValue)) {
                    // From here on filesPath is the certificate file, and signIn sends it as
                    // keyca; with no CA entry, keyca is the files directory itself.
                    filesPath = filesPath + File.separator + "rootca.pem";
                    try {
                        // writeCertificate writes to openFileOutput under the file name only,
                        // which puts it in the same files directory that this path is built from.
                        writeCertificate(caValue, filesPath);
                    } catch (Exception e) {
                        Log.d(TAG, "Copy ca failed!");
                    }
                }
            }

            // 获取第三方用户名
            if (paramMap.containsKey("JSDKCoreServiceRegisterParamUserid"))
                userId = paramMap.get("JSDKCoreServiceRegisterParamUserid");

            // 获取音频编码方式
            audioCodec = "";
            if (paramMap.containsKey("JSDKCoreServiceSignInParamAudioCodec"))
                audioCodec = paramMap.get("JSDKCoreServiceSignInParamAudioCodec");

            // 获取视频编码方式
            videoCodec = "";
            if (paramMap.containsKey("JSDKCoreServiceSignInParamVideoCodec"))
                videoCodec = paramMap.get("JSDKCoreServiceSignInParamVideoCodec");

            // 获取AVPF模式
            avpfMode = "";
            if (paramMap.containsKey("JSDKCoreServiceSignInParamAvpf")) {
                avpfMode = paramMap.get("JSDKCoreServiceSignInParamAvpf");
            }

            // 获取分辨率
            resolution = "qcif";
            if (paramMap.containsKey("JSDKCoreServiceRegisterParamResolution")) {
                resolution = paramMap.get("JSDKCoreServiceRegisterParamResolution");

                // A value outside qcif, cif and vga, or a key mapped to null, falls back to the
                // default; for example "hd" becomes "qcif".
                if (resolution == null || (!resolution.equals("qcif") && !resolution.equals("cif") && !resolution.equals("vga"))) {
                    resolution = "qcif";
                }
            }

            // 获取历史纪录长度
            if (paramMap.containsKey("JSDKCoreServiceSignInParamHistorySize")) {
                // The value must parse as an int: signIn passes it to Integer.parseInt, which
                // throws NumberFormatException for something like "all".
                historySize = paramMap.get("JSDKCoreServiceSignInParamHistorySize");
            } else {
                historySize = "100";
            }

            // 获取登录用户默认呼叫类型
            defaultCallType = "audio";
            if (paramMap.containsKey("JSDKCoreServiceRegisterParamDefaultCallType")) {
                defaultCallType = paramMap.get("JSDKCoreServiceRegisterParamDefaultCallType");

                // "voice" is kept as given, but later only "video" starts a video call, so "voice"
                // and "audio" both give audio calls.
                if (defaultCallType != null && (defaultCallType.equals("video") || defaultCallType.equals("voice") || defaultCallType.equals("audio"))) {

                } else {
                    defaultCallType = "audio";
                }
            }

            // 获取accesscode
            account = "";
            if (paramMap.containsKey("JSDKCoreServiceSignInParamAcc"))
                account = paramMap.get("JSDKCoreServiceSignInParamAcc");

            // 获取平板的服务器Ip
            if (paramMap.containsKey("JSDKCoreServiceSignInParamServerip")) {
                serverIp = paramMap.get("JSDKCoreServiceSignInParamServerip");
            }

            // 获取平板的服务器Port
            if (paramMap.containsKey("JSDKCoreServiceSignInParamServerport")) {
                serverPort = paramMap.get("JSDKCoreServiceSignInParamServerport");
            }

            // 获取是否启用加密模式
            if (paramMap.containsKey("JSDKCoreServiceSignInParamEncrypt")) {
                encryptMode = paramMap.get("JSDKCoreServiceSignInParamEncrypt");
            }


            // Runs only when a map was given. The server IP, port and encrypt mode reach only the
            // IMP service; the SIP sign-in always sends media encryption as "false".
            if (AppPreferences.isPad()) {
                CoreService.getInstance().getIMPService().initIMPService(serverIp, serverPort, encryptMode);
            }
        }

        signIn(name, paswd, license, webAppId, userId);
    }

    private void signIn(String user, String password, String license, String webappid, String userId) {
        Map<String, String> paramMap = new HashMap<String, String>();

        try {

            // A copy failure is logged and sign-in goes on, so the SDK may get ringtone paths to
            // files that do not exist.
            copyRingtones(filesPath, ringtonePath, ringbackPath);
        } catch (Exception e) {
            Log.d(TAG, "Cannot copy Assets from package!");
        }

        // 拷贝默认静态图片资源
        copyResourceSafely(R.drawable.static_picture, staticPicturePath);

        // Holds the rootca.pem path when a CA was supplied, otherwise the files directory.
        paramMap.put("keyca",
                filesPath);
        paramMap.put("keylic",
                license);
        paramMap.put("keywebappid",
                webappid);
        // 设置静态ringback文件的路径
        paramMap.put("keyringback",
                ringbackPath);
        // 设置呼叫记录文件的路径
        paramMap.put("keycalllog", callLogPath);
        // 设置启用/禁用加密通话
        paramMap.put("keymediaencryption", "false");
        // 设置分辨率
        paramMap.put("keyresolution", resolution);

        // 设置音频编码
        if (!TextUtils.isEmpty(audioCodec))
            paramMap.put("keyaudiocodec", audioCodec);

        // 设置视频编码
        if (!TextUtils.isEmpty(videoCodec))
            paramMap.put("keyvideocodec", videoCodec);

        // 设置AVPF模式参数
        if (!TextUtils.isEmpty(avpfMode))
            paramMap.put("keyavpf", avpfMode);

        // 设置accesscode
        if (!TextUtils.isEmpty(account))
            paramMap.put("keyacc", account);

        // 设置静态白板图片路径
        paramMap.put("keystaticpicture", staticPicturePath);

        // 设置历史纪录条数
        if (!TextUtils.isEmpty(historySize)) {
            // Only setMaxEntries limits the call log length; historySize is not added to the SDK
            // parameter map.
            CallLogFileManager.getInstance().setMaxEntries(Integer.parseInt(historySize));
        }


        if (!AppUtils.isEmptyOrNull(userId))
            paramMap.put("keyuserid",
                    userId);

        // After the camera is selected, signIn is given this object as its status listener, so the
        // outcome arrives in onCoreStatusChanged.
        CoreService.getInstance().getPhoneService().setCamera(1);
        // 签入sdk
        CoreService.getInstance().signIn(user, password, "343", this, paramMap, appContext);
    }

    /**
     * The target file is checked by its full path, but writeRawResource writes by its bare name
     * into the files directory. This matches because every target path is built from getFilesDir.
     * An existing file is never overwritten, so a changed resource is not copied again.
     */
    private void copyRawResourceIfMissing(int resourceId, String targetFile) throws IOException {
        File f = new File(targetFile);
        if (!f.exists()) {
            writeRawResource(resourceId, f.getName());
        }
    }

    /**
     * Copies the resource in blocks of up to 8048 bytes; the last read returns -1, which ends the
     * loop.
     */
    private void writeRawResource(int resourceId, String fileName) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file.
        FileOutputStream fos = appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
        InputStream is = appContext.getResources().openRawResource(resourceId);
        int cnt = -1;
        byte[] buf = new byte[8048];
        while ((cnt = is.read(buf)) != -1) {
            fos.write(buf, 0, cnt);
        }
        fos.flush();
        fos.close();
        is.close();
    }

    /**
     * certValue must be only the base64 body, because the BEGIN and END lines are added here. The
     * file is rewritten on every initialize that has a CA entry, using the platform default
     * charset.
     */
    private void writeCertificate(String certValue, String targetFile) throws IOException {
        File f = new File(targetFile);
        String sHeader = new String("-----BEGIN CERTIFICATE-----\n");
        String sFooter = new String("\n-----END CERTIFICATE-----");
        String cert = sHeader + certValue + sFooter;

        FileOutputStream fos = appContext.openFileOutput(f.getName(), Context.MODE_PRIVATE);
        fos.write(cert.getBytes());
        fos.flush();
        fos.close();
    }

    /**
     * 拷贝铃声和回铃音资源
     */
    private void copyRingtones(String path, String ringtonePath, String ringbackPath) throws IOException {
        copyRawResourceIfMissing(R.raw.ringtone, ringtonePath);
        copyRawResourceIfMissing(R.raw.ringback, ringbackPath);
    }

    /**
     * Failures are only printed, so signIn goes on without the static picture file.
     */
    private void copyResourceSafely(int resourceId, String targetFile) {
        try {
            copyRawResourceIfMissing(resourceId, targetFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing stops the service again, and the flag keeps later Connected events from starting it
     * a second time.
     */
    private void startKeepAlive() {
        if (!keepAliveStarted) {
            appContext.startService(new Intent(appContext, KeepAliveService.class));
            keepAliveStarted = true;
        }
    }//刷新注册

    public void refreshRegistration() {
        CoreService.getInstance().registerRefresh();
    }//重连

    /**
     * The listener is registered after reconnect is requested; a status callback that arrives in
     * between would not reach it.
     */
    public void reconnect(ConnectionListener connectionListener) {
        CoreService.getInstance().reconnect();
        addStatusListener(connectionListener);
    }

    /**
     * A call goes out only while the core is Connected; otherwise a toast is shown. On a pad, a
     * cached DN for the number is dialled directly. Without one the number is looked up, and the
     * call continues in showCheckInfo.
     */
    public void makeCall(String number) {
        // Empty or null numbers are dropped with only a log entry, so the user sees no message.
        if (AppUtils.isEmptyOrNull(number)) {
            Log.e(TAG, "destination is null");
            return;
        }
        Log.e(TAG, "Make call: " + number + " core status = " + CoreService.getInstance().getCoreStatus());
        // 呼叫
        if (CoreService.getInstance().getCoreStatus() == Common.CoreStatus.CoreStatusConnected) {
            if (AppPreferences.isPad()) {
                Log.d(TAG, " ~~ " + number);
                // Kept for showCheckInfo, which shows it in the unregistered-user dialog when the
                // lookup has no DN or mobile.
                destination = number;
                // The records map a mobile number to its DN (see showCheckInfo), so a number that
                // was looked up before is dialled as its DN without a new lookup.
                String dn = DnRecordManager.getInstance().getRecord(destination);
                if (dn != null && !dn.isEmpty())
                    startInCallActivity(dn, defaultCallType.equals("video"));
                else
                    callRouter.checkNumber(number);
            } else {
                // Off tablets the number is dialled as given, with no lookup or mapping.
                startInCallActivity(number, defaultCallType.equals("video"));
            }
        } else {
            showConnectFailure();
        }
    }

    /**
     * Stores the activity so that a failed pad lookup can show its dialog over it; it stays set
     * for later makeCall calls.
     */
    public void makeCallFrom(String number, Activity activity) {
        this.activity = activity;
        makeCall(number);
    }

    public void addStatusListener(ConnectionListener listener) {
        Log.d(TAG, "addCoreStatusListener :" + listener);
        if (statusListeners.contains(listener))
            return;
        statusListeners.add(listener);
    }

    public void removeStatusListener(ConnectionListener listener) {
        Log.d(TAG, "removeCoreStatusListener :" + listener);
        if (statusListeners.contains(listener))
            statusListeners.remove(listener);
    }

    private void showConnectFailure() {
        Toast.makeText(appContext, appContext.getString(R.string.connect_fail), Toast.LENGTH_LONG).show();
    }

    public String getRemoteNumber(ClientCall cc) {
        String remoteNumber = null;
        remoteNumber = cc.getRemoteAddress();
        if (remoteNumber == null || remoteNumber.length() < 1)
            remoteNumber = cc.getRemoteName();
        return remoteNumber.substring(remoteNumber.indexOf("sip:") + 4, remoteNumber.indexOf("@"));
    }

    /**
     * Takes the text between the last dot and "@" in appContext.toString(); for "a.b.App@1f2e" it
     * returns "App". So this reports the class of the context given to initialize, not the
     * activity in the foreground.
     */
    private String getActivityName() {
        String name = appContext.toString();
        return name.substring(name.lastIndexOf(".") + 1, name.indexOf("@"));
    }

    private boolean isInCallActivity() {
        return "InCallActivity".equals(getActivityName());
    }

    /**
     * Goes on the SDK status callback. Any status other than Disconnected, Connected or Connecting
     * is passed on as onConnectFailed.
     */
    @Override
    public void onCoreStatusChanged(Common.CoreStatus coreStatus, Common.ExtraInfo extraInfo) {
        Log.d(TAG, "onCoreStatusChanged: Core status = " + coreStatus + ", extra info = " + extraInfo + ", listeners :" + statusListeners);
        // Listeners are called on a copy, so one that adds or removes itself during its callback
        // does not change the list being iterated.
        ArrayList<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
        if (statusListeners.size() > 0)
            listeners.addAll(statusListeners);
        // 去注册
        if (coreStatus == Common.CoreStatus.CoreStatusDisconnected) {
            if (listeners.size() > 0) {
                for (ConnectionListener connectionListener : listeners) {
                    connectionListener.onDisconnected();
                }
            }
        } else if (coreStatus == Common.CoreStatus.CoreStatusConnected) {
            // 已注册
            if (listeners.size() > 0) {
                for (ConnectionListener connectionListener : listeners) {
                    connectionListener.onConnected(InfoCache.getInstance().getDest());
                }
            }
            // The keep-alive service starts only after all listeners have been told about the
            // connection.
            startKeepAlive();
        }
        // 注册中
        else if (coreStatus == Common.CoreStatus.CoreStatusConnecting) {
            if (listeners.size() > 0) {
                for (ConnectionListener connectionListener : listeners) {
                    connectionListener.onConnecting();
                }
            }
        }
        // 注册失败
        else {
            if (listeners.size() > 0) {
                for (ConnectionListener connectionListener : listeners) {
                    connectionListener.onConnectFailed();
                }
            }
        }
    }

    /**
     * This object is set as the call listener only in onIncomingCall, so here it hears only
     * incoming calls. When a call ends, the notification and the held client are cleared, unless
     * the context check reports InCallActivity.
     */
    @Override
    public void onCallStatusChanged(ClientCall clientCall, Common.CallStatus callStatus, Common.ExtraInfo extraInfo) {
        // 挂断时取消来电通知并清除当前通话
        if (!isInCallActivity()) {
            if (callStatus == Common.CallStatus.CallStatusEnded) {
                NotificationHelper.cancelIncomingCall(appContext);
                ClientHolder.setClient(null);
            }
        }
    }

    @Override
    public void onIncomingCall(final ClientCall clientCall) {
        if (!isInCallActivity()) {
            clientCall.setCallStatusListener(this);

            ClientHolder.setClient(clientCall);
            // The entry is added before routeIncomingCall, because updateLastEntryAddress works on
            // the latest entry and must find this call's entry.
            CallLogEntity entry = CallLogFileManager.getInstance().createEntry(clientCall);
            CallLogFileManager.getInstance().addEntry(entry);

            // 平板来电时，从查询列表中获取手机号码
            if (AppPreferences.isPad()) {
                routeIncomingCall(clientCall);
            }
            // NEW_TASK is needed because appContext may not be an Activity.
            Intent intent = new Intent(appContext, InCallActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        }
    }

    private void routeIncomingCall(ClientCall clientCall) {
        // The caller's DN is matched against the cached check list. A hit replaces the logged
        // address with the mobile number. A miss starts a lookup whose result arrives in
        // incomingRoute.
        String regNum = clientCall.getRemoteAddress();
        regNum = AppUtils.extractUserPart(regNum);
        //从数据源键值对数据中取对应Phone数值
        String result = null;
        List<CheckInfo> checkInfoArrayList = InfoCache.getInstance().getCheckList();
        for (CheckInfo info : checkInfoArrayList) {
            // The first CheckInfo whose DN equals the caller's user part wins; later duplicates
            // are ignored.
            if (regNum.equals(info.getDn())) {
                result = info.getMobile();
                break;
            }
        }
        if (result != null && clientCall != null) {
            CallLogFileManager.getInstance().updateLastEntryAddress(clientCall, result);
        } else {
            // Only one pending incoming lookup is tracked: a second incoming call before the first
            // answer replaces routedCall, and the earlier answer then updates against the newer
            // call.
            routedCall = clientCall;
            incomingRouter.checkNumber(regNum);
        }
    }

    /**
     * Static and stateless, so it does not need initialize, but it does need the CoreService
     * singleton.
     */
    public static void transferCall(ClientCall clientCall, String destination) {
        CoreService.getInstance().getPhoneService().transferBlindTo(clientCall, destination);
    }

    private void startInCallActivity(String number, boolean useVideo) {
        Intent intent;
        intent = new Intent(appContext, InCallActivity.class);
        Bundle bundle = new Bundle();
        // Marks the call as outgoing for InCallActivity, with the dialled address and whether to
        // use video.
        bundle.putBoolean("_outgoing_call", true);
        bundle.putString("_address", number);
        bundle.putBoolean("_use_video", useVideo);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    // 保存查询接口获取的号码映射并发起呼叫，仅适用于平板端
    @Override
    public void showCheckInfo(CheckInfo checkInfo) {
        // A lookup that returns no DN or no mobile counts as an unregistered user; that dialog
        // shows only if makeCallFrom set an activity.
        if (TextUtils.isEmpty(checkInfo.getDn()) || TextUtils.isEmpty(checkInfo.getMobile())) {
            showUnregisteredDialog(destination);
        } else {
            // The mapping is saved to file before dialling, so a later makeCall for the same
            // mobile number finds the DN in the cache.
            DnRecordManager.getInstance().appendRecord(checkInfo.getMobile(), checkInfo.getDn());
            DnRecordManager.getInstance().saveRecordstoFile();

            InfoCache.getInstance().resolveCheckDns();
            startInCallActivity(checkInfo.getDn(), defaultCallType.equals("video"));
        }
    }

    @Override
    public void showNotFound() {
    }

    public void showUnregisteredDialog(final String number) {
        if (activity != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.unregistered_user))
                    .setPositiveButton(activity.getString(R.string.cancel_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 确认拨打电话
                            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                Intent callPhon = new Intent(Intent.ACTION_CALL);
                                callPhon.setData(Uri.parse("tel:" + number));
                                activity.startActivity(callPhon);
                            } else {
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 0);
                            }
                        }
                    })
                    .setNegativeButton(activity.getString(R.string.cancel_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }
}
