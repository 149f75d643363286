/*
 * Stand-in for the native half of the us.talnevel.sdk engine (SIP sign-in, calls, SIP MESSAGE, IM
 * push, HTTP, call history), a native library that can't be had here. Plain: no SIP, no media. The
 * shadows in EngineShadows keep their state here and queue every callback; the wrappers' own
 * nativeIterate loops deliver them on the main looper.
 *
 * Sign-in: the engine checks the licence, and this stand-in holds none, so every sign-in reports
 * Connecting and then Idle + ExtraInfoAuthFailed. Test code begins behind that check with
 * acceptSignIn(). The signed-in identity is the "keyacc" sign-in param, "<dn>@<server>".
 *
 * Test API (static): acceptSignIn; the far end of a call: answer, hangUp, busy, ringIn, messageIn;
 * what the app sent: calls, sentMessages, dtmf, transferredTo, param, registerRefreshes;
 * waiting: idle, idleUntil.
 */
package standin;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import us.talnevel.sdk.CallLog;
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
import us.talnevel.sdk.IncomingCallListener;
import us.talnevel.sdk.MessageReceivedListener;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

public final class Engine {
    // Callbacks, each delivered by one wrapper's nativeIterate: CoreService's (sign-in, calls,
    // messages, IM push), HttpService's and HistoryService's.
    static final Queue<Runnable> coreQueue = new ConcurrentLinkedQueue<>();
    static final Queue<Runnable> httpQueue = new ConcurrentLinkedQueue<>();
    static final Queue<Runnable> historyQueue = new ConcurrentLinkedQueue<>();
    private static final AtomicInteger httpInFlight = new AtomicInteger();
    private static volatile int generation;

    static final Map<String, String> pendingParams = new HashMap<>();
    private static volatile Map<String, String> params = new HashMap<>();
    static volatile CoreStatus status = CoreStatus.CoreStatusIdle;
    private static CoreStatusListener coreListener;
    private static boolean looping, accepted, refused;
    static int registerRefreshes;

    static IncomingCallListener incomingListener;
    static MessageReceivedListener messageListener;
    static volatile IMPMessageReceivedListener impListener;
    static HistoryServiceListener historyListener;

    static final List<ClientCall> calls = new ArrayList<>();
    static final List<CallLog> logs = new ArrayList<>();
    static final List<String> sentMessages = new ArrayList<>();

    private Engine() {
    }

    // ---- test API ----

    /**
     * Test code only: passes the licence check for the rest of the test. A sign-in already refused
     * reports Connected; later sign-ins and reconnects report Connected instead of the refusal.
     */
    public static void acceptSignIn() {
        accepted = true;
        if (refused) {
            coreQueue.add(() -> setStatus(CoreStatus.CoreStatusConnected, ExtraInfo.ExtraInfoNone));
        }
    }

    /** The far end answers: Connected + ExtraInfoRemoteMedia. */
    public static void answer(ClientCall call) {
        report(call, CallStatus.CallStatusConnected, ExtraInfo.ExtraInfoRemoteMedia);
    }

    /** The far end hangs up: Ended. */
    public static void hangUp(ClientCall call) {
        report(call, CallStatus.CallStatusEnded, ExtraInfo.ExtraInfoNone);
    }

    /** The far end is busy: Ended + ExtraInfoPeerBusy. */
    public static void busy(ClientCall call) {
        report(call, CallStatus.CallStatusEnded, ExtraInfo.ExtraInfoPeerBusy);
    }

    /** An audio call from fromUser rings in: a new call in CallStatusIncoming for the IncomingCallListener. */
    public static ClientCall ringIn(String fromUser) {
        checkConnected();
        ClientCall call = newCall(fromUser, MediaType.MediaTypeAudio, CallDirection.CallDirectionIncoming,
                CallStatus.CallStatusIncoming, null);
        coreQueue.add(() -> {
            if (incomingListener != null) {
                incomingListener.onIncomingCall(call);
            }
        });
        return call;
    }

    /** A SIP MESSAGE from fromUser ("sip:fromUser@server") for the MessageReceivedListener. */
    public static void messageIn(String fromUser, String text) {
        checkConnected();
        String from = address(fromUser);
        coreQueue.add(() -> {
            if (messageListener != null) {
                messageListener.onMessageReceived(from, text);
            }
        });
    }

    /** Calls not yet Ended, oldest first. */
    public static List<ClientCall> calls() {
        return Collections.unmodifiableList(calls);
    }

    /** The SIP MESSAGEs the app sent, each "to: text". */
    public static List<String> sentMessages() {
        return Collections.unmodifiableList(sentMessages);
    }

    /** The DTMF digits the app sent on this call. */
    public static String dtmf(ClientCall call) {
        return shadow(call).dtmf.toString();
    }

    /** Where the app blind-transferred this call, or null. */
    public static String transferredTo(ClientCall call) {
        return shadow(call).transferredTo;
    }

    /** A param of the last sign-in (keylic, keyacc, keyresolution...), or null. */
    public static String param(String key) {
        return params.get(key);
    }

    /** How many REGISTER refreshes the app asked for. */
    public static int registerRefreshes() {
        return registerRefreshes;
    }

    /** Runs the main looper until the engine has no HTTP request and no callback left to deliver. */
    public static void idle() {
        idleUntil(Engine::settled);
    }

    /**
     * Runs the main looper until done holds, at least one 100 ms step. While an HTTP request of the
     * engine is on the wire the clock stands still; otherwise it moves 100 ms a step. Fails after
     * about 10 s of real time.
     */
    public static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 2000; i++) {
            if (httpInFlight.get() > 0) {
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                if (done.getAsBoolean()) {
                    return;
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting on the main looper");
    }

    // ---- used by the shadows and the service ----

    static boolean settled() {
        return httpInFlight.get() == 0 && httpQueue.isEmpty() && historyQueue.isEmpty()
                && (coreQueue.isEmpty() || !looping);
    }

    static void drain(Queue<Runnable> queue) {
        Runnable r;
        while ((r = queue.poll()) != null) {
            r.run();
        }
    }

    static void signIn(CoreStatusListener listener) {
        Service.start();
        params = new HashMap<>(pendingParams);
        pendingParams.clear();
        coreListener = listener;
        looping = true;
        register();
    }

    static void register() {
        coreQueue.add(() -> setStatus(CoreStatus.CoreStatusConnecting, ExtraInfo.ExtraInfoNone));
        // The licence check: decided when delivered, so acceptSignIn may come in between.
        coreQueue.add(() -> {
            refused = !accepted;
            setStatus(accepted ? CoreStatus.CoreStatusConnected : CoreStatus.CoreStatusIdle,
                    accepted ? ExtraInfo.ExtraInfoNone : ExtraInfo.ExtraInfoAuthFailed);
        });
    }

    static void signOut() {
        coreQueue.add(() -> {
            refused = false;
            setStatus(CoreStatus.CoreStatusDisconnected, ExtraInfo.ExtraInfoNone);
        });
    }

    private static void setStatus(CoreStatus s, ExtraInfo extra) {
        status = s;
        if (coreListener != null) {
            coreListener.onCoreStatusChanged(s, extra);
        }
    }

    private static void checkConnected() {
        if (status != CoreStatus.CoreStatusConnected) {
            throw new IllegalStateException("not signed in: call acceptSignIn() and sign in first");
        }
    }

    /** The signed-in DN: the user part of keyacc. */
    static String dn() {
        String acc = params.getOrDefault("keyacc", "");
        return acc.contains("@") ? acc.substring(0, acc.indexOf('@')) : acc;
    }

    static String address(String user) {
        String acc = params.getOrDefault("keyacc", "");
        return "sip:" + user + "@" + (acc.contains("@") ? acc.substring(acc.indexOf('@') + 1) : "localhost");
    }

    static ClientCall makeCall(String id, int media, CallStatusListener listener) {
        String user = id.startsWith("sip:") && id.contains("@") ? id.substring(4, id.indexOf('@')) : id;
        ClientCall call = newCall(user, MediaType.values()[media], CallDirection.CallDirectionOutgoing,
                CallStatus.CallStatusOriginating, listener);
        report(call, CallStatus.CallStatusOriginating, ExtraInfo.ExtraInfoNone);
        if (status == CoreStatus.CoreStatusConnected) {
            report(call, CallStatus.CallStatusRinging, ExtraInfo.ExtraInfoNone);
        } else {
            report(call, CallStatus.CallStatusEnded, ExtraInfo.ExtraInfoConnectionError);
        }
        return call;
    }

    private static ClientCall newCall(String user, MediaType media, CallDirection direction, CallStatus s,
                                      CallStatusListener listener) {
        ClientCall call = new ClientCall();
        EngineShadows.ShadowClientCall c = shadow(call);
        c.remoteName = user;
        c.remoteAddress = address(user);
        c.media = media;
        c.direction = direction;
        c.status = s;
        c.listener = listener;
        c.startedAt = System.currentTimeMillis();
        calls.add(call);
        return call;
    }

    static EngineShadows.ShadowClientCall shadow(ClientCall call) {
        return Shadow.extract(call);
    }

    /** Queues a status change of the call; it takes effect when delivered. */
    static void report(ClientCall call, CallStatus s, ExtraInfo extra) {
        coreQueue.add(() -> {
            EngineShadows.ShadowClientCall c = shadow(call);
            if (c.status == CallStatus.CallStatusEnded) {
                return;
            }
            c.status = s;
            if (s == CallStatus.CallStatusConnected && c.connectedAt == 0) {
                c.connectedAt = SystemClock.uptimeMillis();
            }
            if (s == CallStatus.CallStatusEnded) {
                calls.remove(call);
                addLog(c);
            }
            if (c.listener != null) {
                c.listener.onCallStatusChanged(call, s, extra);
            }
        });
    }

    private static void addLog(EngineShadows.ShadowClientCall c) {
        boolean incoming = c.direction == CallDirection.CallDirectionIncoming;
        CallLog log = new CallLog();
        EngineShadows.ShadowCallLog l = Shadow.extract(log);
        l.direction = c.direction;
        l.status = c.connectedAt > 0 ? CallLogStatus.CallLogStatusSuccess
                : !incoming ? CallLogStatus.CallLogStatusAborted
                : c.endedHere ? CallLogStatus.CallLogStatusDeclined : CallLogStatus.CallLogStatusMissed;
        l.time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(c.startedAt));
        l.from = incoming ? c.remoteAddress : address(dn());
        l.to = incoming ? address(dn()) : c.remoteAddress;
        l.duration = c.connectedAt > 0 ? (int) ((SystemClock.uptimeMillis() - c.connectedAt) / 1000) : 0;
        logs.add(log);
        if (historyListener != null) {
            historyQueue.add(() -> historyListener.onCallHistoryChanged(log));
        }
    }

    /** The service stored a message for dn: the IM listener hears of it if dn is signed in. */
    static void imPush(String dn) {
        if (status == CoreStatus.CoreStatusConnected && dn.equals(dn())) {
            coreQueue.add(() -> {
                if (impListener != null) {
                    impListener.receivedMessage();
                }
            });
        }
    }

    /** A real GET (body null) or POST off the looper; its one answer is queued for HttpService. */
    static int request(String url, String body, HttpRequestListener listener) {
        Service.start();
        int gen = generation;
        httpInFlight.incrementAndGet();
        Thread thread = new Thread(() -> {
            int code = 0;
            int curl = 0;
            String text = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                if (body != null) {
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                code = conn.getResponseCode();
                InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                curl = 7; // curl's "couldn't connect"
            }
            final int status = code;
            final int result = curl;
            final String answer = text;
            if (gen == generation) {
                httpQueue.add(() -> listener.onRequestDone(status, result, answer));
                httpInFlight.decrementAndGet();
            }
        }, "engine-http");
        thread.setDaemon(true);
        thread.start();
        return 0;
    }

    static String hex(String data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data.getBytes(StandardCharsets.UTF_8)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Between tests: the engine forgets everything, the wrappers start their loops anew. */
    static void reset() {
        generation++;
        httpInFlight.set(0);
        coreQueue.clear();
        httpQueue.clear();
        historyQueue.clear();
        pendingParams.clear();
        params = new HashMap<>();
        status = CoreStatus.CoreStatusIdle;
        coreListener = null;
        looping = accepted = refused = false;
        registerRefreshes = 0;
        incomingListener = null;
        messageListener = null;
        impListener = null;
        historyListener = null;
        calls.clear();
        logs.clear();
        sentMessages.clear();
        setStaticField(CoreService.class, "mInstance", null);
        setStaticField(HttpService.class, "mInstance", null);
        setStaticField(HistoryService.class, "mInstance", null);
        Service.reset();
    }
}
