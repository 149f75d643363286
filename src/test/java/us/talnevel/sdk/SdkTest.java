package us.talnevel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Engine;

/** The SDK's public calls, through the wrappers, on the engine and service stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    /**
     * Each callback is added as one string, in delivery order.
     */
    private final List<String> seen = new ArrayList<>();

    private void signIn() {
        // The keyacc param is what Engine uses as the signed-in identity and server; keylic is
        // left empty.
        CoreService.getInstance().signIn("", "", "343", (status, extra) -> seen.add(status + " " + extra),
                Map.of("keylic", "", "keyacc", "2000001@www.service.example"), RuntimeEnvironment.getApplication());
        Engine.idle();
    }

    @Test
    public void signInIsRefusedWithoutLicence() {
        signIn();
        // Engine's licence check is decided when delivered, and with no acceptSignIn it reports
        // Connecting, then Idle with AuthFailed.
        assertEquals(List.of("CoreStatusConnecting ExtraInfoNone", "CoreStatusIdle ExtraInfoAuthFailed"), seen);
        assertEquals(Common.CoreStatus.CoreStatusIdle, CoreService.getInstance().getCoreStatus());
    }

    @Test
    public void makeRequestDeliversTheServiceAnswerOnce() {
        HttpService http = HttpService.getInstance();
        HttpRequestListener listener = (status, curl, body) -> seen.add(status + " " + curl + " " + body);
        // An empty URL is turned down with -1, and nothing reaches the listener.
        assertEquals(-1, http.makeRequest("", listener));
        http.makeRequest("https://www.service.example:8443/service?uid=2000001&pwd=" + http.encData("alice01"), listener);
        Engine.idle();
        // A further second of looper time shows that no second answer follows, which the size
        // check below relies on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, seen.size());
        // HTTP status 200, curl result 0, then the service's JSON body.
        assertTrue(seen.get(0), seen.get(0).startsWith("200 0 {\"error\":0,\"sessionkey\":"));
        assertTrue(seen.get(0), seen.get(0).contains("\"lic\":\"\",\"slic\":\"\""));
    }

    @Test
    public void makeCallGoesOriginatingRingingConnectedWhenAnswered() {
        // Called before the sign-in, so the licence check passes when it is delivered.
        Engine.acceptSignIn();
        signIn();
        PhoneService phone = CoreService.getInstance().getPhoneService();
        List<Common.CallStatus> statuses = new ArrayList<>();
        CallStatusListener listener = (call, status, extra) -> statuses.add(status);
        // An empty number yields no call.
        assertNull(phone.makeCall("", Common.MediaType.MediaTypeAudio, listener));
        ClientCall call = phone.makeCall("2000002", Common.MediaType.MediaTypeAudio, listener);
        Engine.idle();
        // makeCall has already queued Originating and Ringing, because the core was Connected;
        // answer adds Connected.
        Engine.answer(call);
        Engine.idle();
        assertEquals(List.of(Common.CallStatus.CallStatusOriginating, Common.CallStatus.CallStatusRinging,
                Common.CallStatus.CallStatusConnected), statuses);
        // The remote address takes its server from the keyacc param.
        assertEquals("sip:2000002@www.service.example", call.getRemoteAddress());
    }

    @Test
    public void endedCallsShowInCallLogs() {
        Engine.acceptSignIn();
        signIn();
        ClientCall call = CoreService.getInstance().getPhoneService()
                .makeCall("2000002", Common.MediaType.MediaTypeVideo, (c, status, extra) -> { });
        Engine.answer(call);
        Engine.idle();
        // Five seconds of looper time pass between Connected and the end; the duration is the
        // uptime difference divided by 1000, so 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        call.end();
        Engine.idle();
        List<CallLog> logs = HistoryService.getInstance().getCallLogs();
        assertEquals(1, logs.size());
        // Success, because the call was connected before it ended.
        assertEquals(Common.CallLogStatus.CallLogStatusSuccess, logs.get(0).getCallLogStatus());
        assertEquals("sip:2000002@www.service.example", logs.get(0).getTo());
        assertEquals(5, logs.get(0).getDuration());
    }
}
