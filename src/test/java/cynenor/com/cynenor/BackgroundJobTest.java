/*
 * Tests the app's background services: one that refreshes the registration on a repeating wakeup
 * alarm and when the screen comes on, one that plays the ringtone for an incoming call, and one
 * that loops the busy tone. Each test starts from a reset process with a signed-in main screen and
 * lets the app start a service. It then rebuilds that service from the recorded start intent and
 * starts it. Refreshes are counted as the change in the engine's counter around an action, taken
 * after the main looper drains. The private player fields are read by reflection to check whether
 * they play, loop or have been released.
 */
package cynenor.com.cynenor;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import cynenor.com.cynenor.Activity.InCallActivity;
import cynenor.com.cynenor.Activity.ResultActivity;
import cynenor.com.cynenor.service.KeepAliveService;
import cynenor.com.cynenor.service.RingbackBackgroundService;
import cynenor.com.cynenor.service.RingtoneBackgroundService;
import standin.Engine;
import us.talnevel.sdk.CoreService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Keep-alive, ringtone and busy tone services (jobs J28, J29), behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobTest {
    private Application app;
    /**
     * Kept so tearDown can close the signed-in main screen after each test.
     */
    private ActivityController<ResultActivity> main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The process state is reset before signing in, so the sign-in's own state carries into
        // the test.
        JobTests.freshProcess();
        main = JobTests.signIn("2000001", "alice01");
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
    }

    /** Builds the service the app started last, as the system does, and starts it. */
    private <T extends android.app.Service> ServiceController<T> startedService(Class<T> type) {
        // The shadow hands out recorded starts one at a time and removes each one it returns, so a
        // test that clears the record first sees only the starts that follow.
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails here if the app started some other service, instead of building the wrong one.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Flags 0 and start id 1, as for a first start; later starts in the same service pass
        // higher ids.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private static int refreshesAfter(Runnable r) {
        // The counter is read before and after the action, so a count of 3 before and 4 after
        // gives 1.
        int before = Engine.registerRefreshes();
        r.run();
        // Alarms and broadcasts reach their receivers through the main looper, so without this
        // idle their refreshes would not be counted yet.
        shadowOf(getMainLooper()).idle();
        return Engine.registerRefreshes() - before;
    }

    private void screen(String action) {
        // Sends the same broadcast the system sends when the screen turns on or off.
        app.sendBroadcast(new Intent(action));
    }

    @Test
    public void keepAliveRefreshesTheRegistrationEveryNineMinutesAndWhenTheScreenComesOn() {
        ServiceController<KeepAliveService> service = startedService(KeepAliveService.class);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Peeking leaves the alarm scheduled, so the same alarm can still be fired below.
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The repeat interval in milliseconds: 9 × 60 × 1000 = 540000.
        assertEquals(9 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(1, refreshesAfter(() -> alarms.fireAlarm(alarm)));
        assertEquals(1, refreshesAfter(() -> screen(Intent.ACTION_SCREEN_ON)));

        service.destroy();
        // Destroying the service must cancel its alarm, and the next check shows that its screen
        // receiver is gone as well.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, refreshesAfter(() -> screen(Intent.ACTION_SCREEN_ON)));
    }

    @Test
    public void keepAliveStartsOnceAndRefreshesNothingOnScreenOffOrWhileNotConnected() {
        ServiceController<KeepAliveService> service = startedService(KeepAliveService.class);
        ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // Screen off is received, but it must not cause a refresh.
        assertEquals(0, refreshesAfter(() -> screen(Intent.ACTION_SCREEN_OFF)));

        CoreService.getInstance().signOut();
        // Lets the sign-out's status change reach the app before the alarm and screen-on are
        // tried.
        Engine.idle();
        assertEquals(0, refreshesAfter(() -> {
            shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
            screen(Intent.ACTION_SCREEN_ON);
        }));
        // Connected again: the service runs already.
        CoreService.getInstance().reconnect();
        Engine.idle();
        // The service's first start was already taken by startedService, so null here means
        // reconnecting started nothing new.
        assertNull(shadowOf(app).getNextStartedService());
        service.destroy();
    }

    @Test
    public void anIncomingCallRingsOnTheSpeakerUntilAnswered() {
        // The device's default ringtone, at a ring volume that is heard.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), new MediaInfo());
        AudioManager audio = app.getSystemService(AudioManager.class);
        // A non-zero ring volume, so the service has a level to ring at.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Drops the starts that sign-in recorded, so startedService finds the ringtone service's
        // start.
        shadowOf(app).clearStartedServices();
        JobTests.ringIn("2000002");
        InCallActivity screen = JobTests.inCall();

        ServiceController<RingtoneBackgroundService> service = startedService(RingtoneBackgroundService.class);
        // The service's private field, read by reflection, is the Ringtone it plays.
        Ringtone ringtone = ReflectionHelpers.getField(service.get(), "ringtone");
        assertTrue(ringtone.isPlaying());
        assertTrue(audio.isSpeakerphoneOn());

        screen.findViewById(R.id.answer_btn).performClick();
        Engine.idle();
        assertFalse(ringtone.isPlaying());
        assertFalse(audio.isSpeakerphoneOn());
        // After the answer, the service must have called stopSelf rather than wait to be stopped
        // from outside.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void aSecondStartRingsOnceAndTheStopBroadcastSilencesIt() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), new MediaInfo());
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ServiceController<RingtoneBackgroundService> service =
                Robolectric.buildService(RingtoneBackgroundService.class).create().startCommand(0, 1);
        Ringtone first = ReflectionHelpers.getField(service.get(), "ringtone");
        // A second start with id 2 must stop the first ringtone and play a new one, so two never
        // sound at once.
        service.startCommand(0, 2);
        Ringtone second = ReflectionHelpers.getField(service.get(), "ringtone");
        assertFalse(first.isPlaying());
        assertTrue(second.isPlaying());
        // The service listens for this action; the looper idle below delivers it.
        app.sendBroadcast(new Intent("stopRingTone"));
        shadowOf(getMainLooper()).idle();
        assertFalse(second.isPlaying());
        service.destroy();
    }

    @Test
    public void aBusyFarEndLoopsTheBusyToneUntilTheCallScreenStopsIt() {
        // Gives every source media info, including the raw busy-tone resource, so the shadow
        // player can prepare it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo());
        JobTests.callContact(main.get(), 1);
        shadowOf(app).clearStartedServices();
        Engine.busy(Engine.calls().get(0));
        Engine.idle();

        ServiceController<RingbackBackgroundService> service = startedService(RingbackBackgroundService.class);
        MediaPlayer player = ReflectionHelpers.getField(service.get(), "player");
        // The player must be set up from the busy-tone raw resource.
        assertEquals(R.raw.callbusy, shadowOf(player).getSourceResId());
        assertTrue(player.isLooping());
        assertTrue(player.isPlaying());

        // Three seconds on the main looper's clock are enough for the call screen to stop the tone
        // and for the service to stop itself.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(player.isPlaying());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // END means the player was released when the service was destroyed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void aSecondBusyToneStartReleasesTheFirstPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo());
        ServiceController<RingbackBackgroundService> service =
                Robolectric.buildService(RingbackBackgroundService.class).create().startCommand(0, 1);
        MediaPlayer first = ReflectionHelpers.getField(service.get(), "player");
        service.startCommand(0, 2);
        // The second start must release the first player before it makes a new one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        MediaPlayer second = ReflectionHelpers.getField(service.get(), "player");
        // The stop action for the busy tone, delivered by the looper idle that follows.
        app.sendBroadcast(new Intent("stopBusy"));
        shadowOf(getMainLooper()).idle();
        assertFalse(second.isPlaying());
        service.destroy();
    }
}
