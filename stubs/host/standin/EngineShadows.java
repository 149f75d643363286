/*
 * Stand-in for the native methods of the us.talnevel.sdk wrappers (CoreService, PhoneService,
 * ClientCall, MessageService, IMPService, HttpService, HistoryService, CallLog), whose native
 * library can't be had here: Robolectric shadows, registered in robolectric.properties, that keep
 * their state in Engine. Native methods with no @Implementation here do nothing and return 0, false
 * or null (video views, camera, conference, escalation, enabling keep-alive, debug mode...).
 */
package standin;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import us.talnevel.sdk.CallLog;
import us.talnevel.sdk.CallStatsistics;
import us.talnevel.sdk.CallStatusListener;
import us.talnevel.sdk.ClientCall;
import us.talnevel.sdk.Common.CallDirection;
import us.talnevel.sdk.Common.CallLogStatus;
import us.talnevel.sdk.Common.CallStatus;
import us.talnevel.sdk.Common.CoreStatus;
import us.talnevel.sdk.Common.ExtraInfo;
import us.talnevel.sdk.Common.MediaType;
import us.talnevel.sdk.CoreService;
import us.talnevel.sdk.CoreStatusListener;
import us.talnevel.sdk.HistoryService;
import us.talnevel.sdk.HistoryServiceListener;
import us.talnevel.sdk.HttpRequestListener;
import us.talnevel.sdk.HttpService;
import us.talnevel.sdk.IMPMessageReceivedListener;
import us.talnevel.sdk.IMPService;
import us.talnevel.sdk.IncomingCallListener;
import us.talnevel.sdk.MessageReceivedListener;
import us.talnevel.sdk.MessageService;
import us.talnevel.sdk.PhoneService;

/**
 * Robolectric shadows replace the SDK wrappers' native methods with Java that routes most calls
 * into the static state of Engine: sign-in, registration, sign-out, call creation and status
 * reports, sent messages, listeners and call logs. The core, HTTP and history services each have a
 * nativeIterate that drains its own queue in Engine, so queued callbacks run only when the app
 * iterates that service. ShadowClientCall and ShadowCallLog answer their getters from fields on
 * the shadow, and call statistics are computed from the time since connectedAt. nativeEncData
 * starts Service before it encodes. Reset clears Engine through Robolectric's per-test
 * ShadowProvider reset.
 */
public final class EngineShadows {
    private EngineShadows() {
    }

    @Implements(value = CoreService.class, isInAndroidSdk = false)
    public static class ShadowCoreService {
        @Implementation
        protected static void nativeAddParamPair(String key, String value) {
            Engine.pendingParams.put(key, value);
        }

        @Implementation
        protected static void nativeSignIn(String did, String password, String localIp,
                                           CoreStatusListener listener, Map<String, String> params) {
            Engine.signIn(listener);
        }

        @Implementation
        protected static void nativeReconnect() {
            Engine.register();
        }

        @Implementation
        protected static void nativeSignOut() {
            Engine.signOut();
        }

        @Implementation
        protected static void nativeRegisterRefresh() {
            Engine.registerRefreshes++;
        }

        @Implementation
        protected static CoreStatus nativeGetCoreStatus() {
            return Engine.status;
        }

        @Implementation
        protected static void nativeIterate() {
            Engine.drain(Engine.coreQueue);
        }
    }

    @Implements(value = PhoneService.class, isInAndroidSdk = false)
    public static class ShadowPhoneService {
        @Implementation
        protected ClientCall nativeMakeCall(String remoteId, int mediaType, CallStatusListener listener) {
            return Engine.makeCall(remoteId, mediaType, listener);
        }

        @Implementation
        protected void nativeSetIncomingCallListener(IncomingCallListener listener) {
            Engine.incomingListener = listener;
        }

        @Implementation
        protected void nativeTransferBlindTo(ClientCall call, String to) {
            Engine.shadow(call).transferredTo = to;
            Engine.report(call, CallStatus.CallStatusEnded, ExtraInfo.ExtraInfoTransfered);
        }

        @Implementation
        protected String nativeGetDn() {
            return Engine.dn();
        }
    }

    @Implements(value = ClientCall.class, isInAndroidSdk = false)
    public static class ShadowClientCall {
        @RealObject
        private ClientCall call;
        CallStatus status;
        MediaType media;
        CallDirection direction;
        String remoteName;
        String remoteAddress;
        String transferredTo;
        CallStatusListener listener;
        final StringBuilder dtmf = new StringBuilder();
        boolean audioMuted;
        boolean videoMuted;
        boolean endedHere;
        long startedAt;
        long connectedAt;

        @Implementation
        protected void nativeAnswer(int mediaType, CallStatusListener ignored) {
            // The listener set with setCallStatusListener keeps hearing the call.
            media = MediaType.values()[mediaType];
            Engine.report(call, CallStatus.CallStatusConnected, ExtraInfo.ExtraInfoRemoteMedia);
        }

        @Implementation
        protected void nativeDecline() {
            nativeEnd();
        }

        @Implementation
        protected void nativeEnd() {
            endedHere = true;
            Engine.report(call, CallStatus.CallStatusEnded, ExtraInfo.ExtraInfoNone);
        }

        @Implementation
        protected void nativeHold() {
            Engine.report(call, CallStatus.CallStatusPaused, ExtraInfo.ExtraInfoNone);
        }

        @Implementation
        protected void nativeResume() {
            Engine.report(call, CallStatus.CallStatusConnected, ExtraInfo.ExtraInfoNone);
        }

        @Implementation
        protected void nativeEnableLocalAudio(boolean enable) {
            audioMuted = !enable;
        }

        @Implementation
        protected void nativeEnableLocalVideo(boolean enable) {
            videoMuted = !enable;
        }

        @Implementation
        protected void nativeSendDtmf(char digit) {
            dtmf.append(digit);
        }

        @Implementation
        protected CallStatus nativeGetCallStatus() {
            return status;
        }

        @Implementation
        protected MediaType nativeGetMediaType() {
            return media;
        }

        @Implementation
        protected CallDirection nativeGetCallDirection() {
            return direction;
        }

        @Implementation
        protected String nativeGetRemoteName() {
            return remoteName;
        }

        @Implementation
        protected String nativeGetRemoteAddress() {
            return remoteAddress;
        }

        @Implementation
        protected void nativeSetCallStatusListener(CallStatusListener l) {
            listener = l;
        }

        @Implementation
        protected boolean nativeIsAudioMuted() {
            return audioMuted;
        }

        @Implementation
        protected boolean nativeIsVideoMuted() {
            return videoMuted;
        }

        /** Counts as if 50 packets a second (video 90) went each way since Connected. */
        @Implementation
        protected CallStatsistics nativeGetCallStatsistics(int type) {
            boolean video = type == MediaType.MediaTypeVideo.ordinal();
            boolean live = status == CallStatus.CallStatusConnected;
            long packets = connectedAt == 0 ? 0 : (SystemClock.uptimeMillis() - connectedAt) / 1000 * (video ? 90 : 50);
            CallStatsistics stats = new CallStatsistics();
            stats.initMemember(MediaType.values()[type], packets, packets, 0, live ? 2f : 0f,
                    live ? (video ? 512f : 64f) : 0f, live ? (video ? 512f : 64f) : 0f, live ? 20f : 0f);
            return stats;
        }
    }

    @Implements(value = CallLog.class, isInAndroidSdk = false)
    public static class ShadowCallLog {
        CallDirection direction;
        CallLogStatus status;
        String time;
        String from;
        String to;
        int duration;

        @Implementation
        protected CallDirection nativeGetCallDirection() {
            return direction;
        }

        @Implementation
        protected CallLogStatus nativeGetCallLogStatus() {
            return status;
        }

        @Implementation
        protected String nativeGetTime() {
            return time;
        }

        @Implementation
        protected String nativeGetFrom() {
            return from;
        }

        @Implementation
        protected String nativeGetTo() {
            return to;
        }

        @Implementation
        protected int nativeGetDuration() {
            return duration;
        }
    }

    @Implements(value = MessageService.class, isInAndroidSdk = false)
    public static class ShadowMessageService {
        @Implementation
        protected void nativeSendMessage(String to, String message) {
            Engine.sentMessages.add(to + ": " + message);
        }

        @Implementation
        protected void nativeSetMessageReceivedListener(MessageReceivedListener listener) {
            Engine.messageListener = listener;
        }
    }

    @Implements(value = IMPService.class, isInAndroidSdk = false)
    public static class ShadowIMPService {
        @Implementation
        protected void nativeSetIMPMessageReceivedListener(IMPMessageReceivedListener listener) {
            Engine.impListener = listener;
        }
    }

    @Implements(value = HttpService.class, isInAndroidSdk = false)
    public static class ShadowHttpService {
        @Implementation
        protected static void nativeIterate() {
            Engine.drain(Engine.httpQueue);
        }

        /** The protocol's encoding of passwords and versions: hex of the UTF-8 bytes. */
        @Implementation
        protected static String nativeEncData(String data) {
            Service.start();
            return Engine.hex(data);
        }

        @Implementation
        protected int nativeMakeRequest(String url, HttpRequestListener listener) {
            return Engine.request(url, null, listener);
        }

        @Implementation
        protected int nativeMakePostRequest(String url, String body, HttpRequestListener listener) {
            return Engine.request(url, body, listener);
        }
    }

    @Implements(value = HistoryService.class, isInAndroidSdk = false)
    public static class ShadowHistoryService {
        @Implementation
        protected static void nativeIterate() {
            Engine.drain(Engine.historyQueue);
        }

        @Implementation
        protected static void nativeSetHistoryServiceListener(HistoryServiceListener listener) {
            Engine.historyListener = listener;
        }

        @Implementation
        protected static void nativeClearAllLogs() {
            Engine.logs.clear();
        }

        @Implementation
        protected static void nativeRemoveCallLog(CallLog log) {
            Engine.logs.remove(log);
        }

        @Implementation
        protected static int nativeGetMissedCount() {
            int missed = 0;
            for (CallLog log : Engine.logs) {
                if (log.getCallLogStatus() == CallLogStatus.CallLogStatusMissed) {
                    missed++;
                }
            }
            return missed;
        }

        @Implementation
        protected static ArrayList<CallLog> nativeGetCallLogs() {
            return new ArrayList<>(Engine.logs);
        }
    }

    /**
     * Robolectric calls the reset of each ShadowProvider (META-INF/services) after every test; it
     * doesn't call @Resetter methods of shadows that robolectric.properties names.
     */
    public static class Reset implements ShadowProvider {
        @Override
        public void reset(ClassTracker classTracker) {
            Engine.reset();
        }

        @Override
        public String[] getProvidedPackageNames() {
            return new String[0];
        }

        @Override
        public Collection<Map.Entry<String, String>> getShadows() {
            return Collections.emptyList();
        }
    }
}
