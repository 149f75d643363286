/*
 * Runs the full-screen call screen for a single audio or video call. It either dials a new call or
 * takes over one already held by ClientHolder, then shows the call's status and drives mute,
 * speaker, camera, flash, DTMF keypad, transfer, conference and picture actions. The SDK reports
 * state changes to onCallStatusChanged, which reshapes the controls and starts the call timer.
 * When a call ends, it either plays a busy tone or goes straight to terminateCall, which redials
 * for conferences or finishes the screen. Two preview/remote view pairs take turns in the phone
 * service's single remote video slot. onCreate binds views, onResume sets the call up once, and
 * onPause and onDestroy detach video, sensors, locks and audio state; text messages carry
 * "::"-separated commands for downloads, conference replies and DTMF keys.
 */
package cynenor.com.cynenor.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cynenor.com.cynenor.App;
import cynenor.com.cynenor.AppPreferences;
import cynenor.com.cynenor.AppUtils;
import cynenor.com.cynenor.AudioUtils;
import cynenor.com.cynenor.R;
import cynenor.com.cynenor.Fragment.ConfirmDialogFragment;
import cynenor.com.cynenor.Fragment.StyledDialogFragment;
import cynenor.com.cynenor.bean.CallLogEntity;
import cynenor.com.cynenor.bean.CheckInfo;
import cynenor.com.cynenor.callback.CheckNumView;
import cynenor.com.cynenor.callback.DownloadView;
import cynenor.com.cynenor.helper.CheckNumHelper;
import cynenor.com.cynenor.helper.ClientHolder;
import cynenor.com.cynenor.helper.DownloadHelper;
import cynenor.com.cynenor.helper.InfoCache;
import cynenor.com.cynenor.helper.NotificationHelper;
import cynenor.com.cynenor.helper.RingbackController;
import cynenor.com.cynenor.helper.SipHelper;
import cynenor.com.cynenor.helper.ZoomGestureListener;
import cynenor.com.cynenor.service.RingbackBackgroundService;
import cynenor.com.cynenor.storage.CallLogFileManager;
import cynenor.com.cynenor.storage.DnRecordManager;
import cynenor.com.cynenor.storage.FileUtils;
import cynenor.com.cynenor.storage.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import us.talnevel.mediastream.video.ListenableVideoWindow;
import us.talnevel.sdk.CallStatsistics;
import us.talnevel.sdk.CallStatusListener;
import us.talnevel.sdk.ClientCall;
import us.talnevel.sdk.Common;
import us.talnevel.sdk.Common.CallDirection;
import us.talnevel.sdk.Common.CallStatus;
import us.talnevel.sdk.Common.ExtraInfo;
import us.talnevel.sdk.Common.MediaType;
import us.talnevel.sdk.CoreService;
import us.talnevel.sdk.CoreStatusListener;
import us.talnevel.sdk.TalnevelCameraManager;
import us.talnevel.sdk.MessageReceivedListener;

/**
 * The activity implements the sensor, click, number-check, download, call-status, core-status and
 * message callbacks itself, so the SDK and helpers report straight to this screen. Almost every
 * callback writes to views bound in onCreate, so those callbacks expect onCreate to have finished.
 */
public final class InCallActivity extends Activity
implements SensorEventListener, OnClickListener, CheckNumView, DownloadView,
		CallStatusListener, CoreStatusListener, MessageReceivedListener {

	/**
	 * Static locks shared by every instance. videoLock covers adding or removing a window listener
	 * together with the remote-view switch that follows it. remoteVideoLock covers re-routing or
	 * clearing the remote view during resume and pause.
	 */
	private static final Object videoLock = new Object();
	private static final Object remoteVideoLock = new Object();

	/**
	 * Status from the previous onCallStatusChanged call. It is written at the end of that method,
	 * except when the ended branch returns early for a foreign call. endCall and endCallWithTone
	 * read it to tell a ringing or connected call from one that never connected.
	 */
	private Common.CallStatus lastCallStatus = Common.CallStatus.CallStatusIdle;

	/**
	 * The shown call and its flags. It is null before a call is attached or dialled and after
	 * onDestroy. The keypad, mute, sensor and plus handlers read callSession.call directly, so
	 * those paths expect a session to exist.
	 */
	private CallSession callSession = null;
	/**
	 * Parts of the dialled address split on '#'. setupCall dials only the first part.
	 */
	private ArrayList<String> dialList = new ArrayList<String>();

	/**
	 * Either the remote user part of an attached call or the address passed in the intent. It is
	 * also passed to the contact picker and shown when no display name is found.
	 */
	private String address;
	private boolean outgoing = false;
	private boolean useVideo = false;
	/**
	 * Camera index handed to the phone service: 1 while the camera button is unselected, 0 while
	 * it is selected. muteVideo shows the flash icon only for 0.
	 */
	private int cameraId = 1;

	/**
	 * Lifecycle stage: NOT_INITED, INITED or RESUMED. onResume dials an outgoing call only while
	 * it is still INITED, so the call is placed on the first resume and not again.
	 */
	private int initState = 0;
	/**
	 * Set to this in onCreate and cleared in onDestroy. It is passed to the SDK as the call-status
	 * listener when dialling and as the message listener.
	 */
	private InCallActivity instance = null;
	private PhoneCallListener phoneListener = null;

	private SensorManager sensorManager = null;
	/**
	 * True while the proximity sensor reports something near. toggleControls ignores taps during
	 * that time.
	 */
	private boolean screenDimmed = false;
	/**
	 * Set by onPause when it stops local video for a connected video call. resumeVideoIfNeeded and
	 * onResume clear it when they restart local video.
	 */
	private boolean videoPaused = false;
	private WifiManager.WifiLock wifiLock = null;
	private String mobile;
	private String dialNumber;
	/**
	 * Set by onResume for a conference intent. terminateCall then redials dialNumber instead of
	 * finishing, and redialCall clears it again.
	 */
	private boolean inConference;
	/**
	 * True while the device's own phone has put this call on hold. While it is set, tapping never
	 * shows or hides the controls and local video is not restarted on resume; resumeCall clears
	 * it.
	 */
	private boolean onHold = false;
	/**
	 * Whether the speaker button was visible and selected when the hold happened. resumeCall reads
	 * it to turn the loudspeaker back on.
	 */
	private boolean speakerWasOn = false;
	private boolean flashOn;

	/**
	 * The pair currently routed by setRemoteVideo. setSelfVisible toggles selfView, and onPause
	 * and attachRemoteVideo pause and resume rendering on remoteView.
	 */
	private SurfaceView selfView;
	/**
	 * Pair one has a full-screen remote view with a small self preview on top. Pair two has a
	 * full-screen self view with a small remote view on top. Only one pair is visible at a time,
	 * and tapping the small view swaps them.
	 */
	private SurfaceView remoteViewOne;
	private SurfaceView selfViewOne;
	private SurfaceView selfViewTwo;
	private SurfaceView remoteViewTwo;
	private SurfaceView remoteView;

	/**
	 * windowOne starts with its listener registered and is routed as the remote view. windowTwo
	 * has its listener removed right after creation. remoteWindow is whichever window was last
	 * passed to setRemoteVideo.
	 */
	private ListenableVideoWindow windowOne, windowTwo, remoteWindow;

	private View avatarView;

	/**
	 * Set when a meeting redirect or a transferred conference call is detected, and cleared by the
	 * end-call button. While it is set, the plus button marks plusEnabled false.
	 */
	private boolean inMeeting;
	private FrameLayout callControlsZone;
	private RelativeLayout statusBarLayout;
	private View keypadButtonZone;
	private View speakerButton;

	private View videoMuteZone;
	private View audioMuteZone;
	private View cameraButton;

	private View answerButton;
	private View endCallButton;

	private TextView incomingNumber;

	private View incomingPopup;

	private ImageButton plusButton;
	private ImageView lightImage;

	/**
	 * Visibilities saved by the phone-state listener when it hides the views for a hold.
	 * resumeCall restores them; INVISIBLE is the default if no hold ever happened.
	 */
	private int savedSelfOneVisibility = View.INVISIBLE;
	private int savedControlsVisibility = View.INVISIBLE;
	private int savedStatusVisibility = View.INVISIBLE;
	/**
	 * Twelve icons in grid order. Positions 0-8 show digits 1-9, position 9 is star, 10 is zero
	 * and 11 is hash, matching the keypad click mapping. releaseKeypad sets the array to null.
	 */
	private int[] keypadIcons = { R.drawable.keypad_1, R.drawable.keypad_2,
			R.drawable.keypad_3, R.drawable.keypad_4, R.drawable.keypad_5,
			R.drawable.keypad_6, R.drawable.keypad_7, R.drawable.keypad_8,
			R.drawable.keypad_9, R.drawable.keypad_x, R.drawable.keypad_0,
			R.drawable.keypad_sharp };
	/**
	 * Looked up and started only on the first connected status that brings remote media. Once it
	 * is non-null, later connected events leave the running timer alone, and terminateCall reads
	 * its text as the call duration.
	 */
	private Chronometer callTimer;

	private View keypadView;
	private PopupWindow keypadPopup;
	private SimpleAdapter adapter;
	private GridView gridView;
	private ArrayList<Map<String, Object>> list;
	private TextView calleeText;
	private TextView statusText;
	private Button resumeButton;

	private View plusView;
	private Button conferenceButton;
	private Button transferButton;
	private GridLayout speedLayout;
	private ToneGenerator toneGenerator;
	/**
	 * Set when an answered call is really a meeting redirect. terminateCall then redials
	 * meetingAddress and resets this flag and outgoing.
	 */
	private boolean meetingRedirect = false;
	private String meetingAddress;
	/**
	 * Call placed by redialCall, which also becomes the session's call.
	 */
	private ClientCall transferCall;
	private TextView audioUploadSpeed;
	private TextView audioDownloadSpeed;
	private TextView audioLossRate;
	private TextView audioPacketSent;
	private TextView audioPacketRecv;
	private TextView audioTripDelay;
	private TextView audioJitter;
	private TextView videoUploadSpeed;
	private TextView videoDownloadSpeed;
	private TextView videoLossRate;
	private TextView videoPacketSent;
	private TextView videoPacketRecv;
	private TextView videoTripDelay;
	private TextView videoJitter;

	/**
	 * Guards creation of toneGenerator and every tone played on it.
	 */
	private final Object toneLock = new Object();
	/**
	 * Drives the once-per-second refresh of the statistics panel. It is cancelled by the triple
	 * tap on the panel, by terminateCall and by onDestroy.
	 */
	private Timer statsTimer;
	/**
	 * Auto-answer timer from scheduleAnswerClick, cancelled in onDestroy.
	 */
	private Timer answerTimer;
	/**
	 * Set when a transferred conference call is put on hold so the join command can be sent. The
	 * next Paused status resumes the call and clears the flag.
	 */
	private boolean transferInProgress;
	private boolean needsVideoRefresh;
	/**
	 * Starts true, matching the video mute button, which starts selected. It decides whether
	 * onResume restarts local video and whether takePicture stops it first.
	 */
	private boolean localVideoMuted;
	private boolean plusEnabled;
	private Button takePictureButton;
	private ImageView pictureView;
	private ImageView closeView;
	private TextView progressRate;
	/**
	 * Fetches files announced by DOWNLOADFILE messages and reports back through the DownloadView
	 * callbacks.
	 */
	private DownloadHelper fileDownloader;
	private Bitmap photoBitmap;
	/**
	 * saveDir is the folder the last picture was decoded from, and fileName is that file's name.
	 * savePath is the album copy target built by savePhotoToAlbum.
	 */
	private String saveDir;
	private String savePath;
	private String fileName;
	private RelativeLayout downloadDialog;
	private CoreService coreService;
	/**
	 * Lets the first onResume after creation skip restoring video and speaker, because nothing has
	 * been paused yet.
	 */
	private int resumeCount;
	private boolean isDirectCall;
	private CheckNumHelper checkNumHelper;
	private Button meetingRoomButton;
	private PopupWindow plusPopup;
	/**
	 * The user's last speaker button choice. Later resumes reapply it.
	 */
	private boolean speakerOn;

	/**
	 * A tap on a video view or the avatar flips the controls and status bar between visible and
	 * invisible. Taps are ignored while the proximity sensor has dimmed the screen.
	 */
	private void toggleControls() {

		if (!screenDimmed)
			setControlsVisible(callControlsZone.getVisibility() == View.VISIBLE ? false : true);

	}

	/**
	 * The picture and its close button are always shown or hidden together.
	 */
	private void setPictureVisible(boolean visible) {
		pictureView.setVisibility(visible ? View.VISIBLE : View.GONE);
		closeView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void setPairOneVisibility(int visibility) {
		selfViewOne.setVisibility(visibility);
		remoteViewOne.setVisibility(visibility);
	}

	private void setPairTwoVisibility(int visibility) {
		selfViewTwo.setVisibility(visibility);
		remoteViewTwo.setVisibility(visibility);
	}

	/**
	 * Must run before setContentView, because requestWindowFeature is only accepted before content
	 * is set. The four window flags are distinct bits, so adding them gives the same value as
	 * OR-ing them; together they wake the screen, keep it on and show it over the keyguard.
	 */
	private void setupWindow() {
		final Window window = getWindow();

		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				+ WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				+ WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				+ WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Picks the call parameters. On a fresh start (no saved state), the intent extras win.
	 * Otherwise an attached call supplies the media type from InfoCache and its remote user part,
	 * and it starts reporting status to this screen. With neither, the screen finishes and the
	 * method returns true.
	 */
	private boolean handleIntent(Bundle savedInstanceState) {
		boolean destroy = false;

		final ClientCall call = callSession != null ? callSession.call : null;
		final Bundle extras = getIntent().getExtras();

		if (extras != null && savedInstanceState == null) {

			outgoing = extras.getBoolean("_outgoing_call");
			address = extras.getString("_address");
			useVideo = extras.getBoolean("_use_video");

			Log.d(Tag, "outgoing:" + outgoing + ", address:" + address + ", video:" + useVideo);

		} else if (call != null) {
			useVideo = InfoCache.getInstance().getMediaType() == MediaType.MediaTypeVideo ? true : false;
			address = AppUtils.extractUserPart(call.getRemoteAddress());

			call.setCallStatusListener(this);
		} else {
			Log.w(Tag, "We have neither an existing Call, or some Intent data for a new Call, so we shouldn't be in here and will leave right now");
			finish();
			destroy = true;
		}

		return destroy;
	}

	/**
	 * Wraps the call held by ClientHolder, if there is one, in a session marked attached with
	 * video enabled, and publishes it through AppUtils. It runs before handleIntent so that method
	 * can see the call.
	 */
	private void attachExistingCall() {
		final ClientCall call = ClientHolder.getClient();

		if (call != null) {
			callSession = new CallSession(call, true);
			callSession.videoEnabled = true;
			AppUtils.setClientCall(call);
		}
	}

	/**
	 * The binding order matters here. setupVideoViews sets selfView through setRemoteVideo before
	 * setSelfVisible(false) uses it. All buttons are bound before checkIncomingOnCreate changes
	 * their visibility. initState becomes INITED only at the very end, which onResume checks.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(Tag, "onCreate");

		if (instance != null) {
			Log.e(Tag, "onCreate - InCallActivity already exists, exit.");
			finish();
		} else {
			setupWindow();
			attachExistingCall();

			handleIntent(savedInstanceState);
			instance = this;
			coreService = CoreService.getInstance();

			coreService.getMessageService().setMessageReceivedListener(instance);

			setContentView(R.layout.activity_incall);
			// listenPhoneState and registerSensor read activityRef, so it is set before either of
			// them runs.
			activityRef = new WeakReference<InCallActivity>(this);

			bindAvatar();

			// The full display size in pixels, used by fitToScreen to make each pair's large view
			// fill the screen.
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			setupRemoteTwo(metrics);
			setupVideoViews(metrics);
			bindStatusViews();
			bindControlViews();
			bindResume();
			setSelfVisible(false);
			checkIncomingOnCreate();
			createWifiLock();
			bindSpeedViews();
			listenPhoneState();
			// Starts on camera 1 with the camera button unselected, in line with setCameraOn's
			// mapping.
			setCameraId(false);
			transferInProgress = false;
			needsVideoRefresh = false;
			// True matches the video mute button, which bindVideoMuteZone leaves selected.
			localVideoMuted = true;
			resumeCount = 0;
			fileDownloader = new DownloadHelper(this);
			checkNumHelper = new CheckNumHelper(this);
			bindPictureViews();

			initState = INITED;

			Log.d(Tag, "onCreate - end");
		}

	}

	private void bindSpeedViews() {
		speedLayout = (GridLayout) findViewById(R.id.speed_layout);
		// Three taps within one second hide the statistics panel and stop its timer.
		speedLayout.setOnClickListener(new OnClickListener() {
			// Holds the last three tap times. Each tap shifts out the oldest, so the test compares
			// now with the tap two before. Example: taps at 0, 400 and 900 ms give 900 - 0 = 900,
			// which is at most 1000, so the panel hides. Before three taps have happened, the
			// oldest slot is 0, so uptime alone decides.
			long[] times = new long[3];

			@Override
			public void onClick(View v) {
				System.arraycopy(times, 1, times, 0, times.length - 1);
				times[times.length - 1] = SystemClock.uptimeMillis();
				if (SystemClock.uptimeMillis() - times[0] <= 1000) {
					speedLayout.setVisibility(View.GONE);
					if (statsTimer != null)
						statsTimer.cancel();
				}

			}
		});
		audioUploadSpeed = (TextView) findViewById(R.id.audio_upload_speed);
		audioDownloadSpeed = (TextView) findViewById(R.id.audio_download_speed);
		audioLossRate = (TextView) findViewById(R.id.audio_loss_rate);
		audioPacketSent = (TextView) findViewById(R.id.audio_packet_sent);
		audioPacketRecv = (TextView) findViewById(R.id.audio_packet_recv);
		audioTripDelay = (TextView) findViewById(R.id.audio_trip_delay);
		audioJitter = (TextView) findViewById(R.id.audio_jitter);

		videoUploadSpeed = (TextView) findViewById(R.id.video_upload_speed);
		videoDownloadSpeed = (TextView) findViewById(R.id.video_download_speed);
		videoLossRate = (TextView) findViewById(R.id.video_loss_rate);
		videoPacketSent = (TextView) findViewById(R.id.video_packet_sent);
		videoPacketRecv = (TextView) findViewById(R.id.video_packet_recv);
		videoTripDelay = (TextView) findViewById(R.id.video_trip_delay);
		videoJitter = (TextView) findViewById(R.id.video_jitter);
	}

	/**
	 * A long press on a shown picture offers to copy it to the album. The close button hides the
	 * picture and frees its bitmap.
	 */
	private void bindPictureViews() {
		pictureView = (ImageView) findViewById(R.id.priture_view);
		pictureView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showSaveDialog();
				return true;
			}
		});
		closeView = (ImageView) findViewById(R.id.close_view);
		closeView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setPictureVisible(false);
				needsVideoRefresh = true;
				// Frees the decoded pixels of the last downloaded picture. onComplete decodes a
				// fresh bitmap for the next one.
				if (photoBitmap != null) {
					photoBitmap.recycle();
					System.gc();
				}
			}
		});
		downloadDialog = (RelativeLayout) findViewById(R.id.download_dialog);
		progressRate = (TextView) findViewById(R.id.progress_rate);
	}

	/**
	 * Copies the last downloaded picture from saveDir into the public DCIM/Camera folder under the
	 * same name, in 1 KB chunks. It returns true only if the whole copy ran without an exception.
	 * savePath is set before the copy so showSaveDialog can pass it to the media scanner.
	 */
	private boolean savePhotoToAlbum() {
		boolean saved = false;

		String dir = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;
		Log.d(Tag, dir + fileName);
		savePath = dir + fileName;

		File inputFile = new File(saveDir + fileName);
		File outFile = new File(savePath);
		try (FileInputStream insteam = new FileInputStream(inputFile);
				FileOutputStream outstream = new FileOutputStream(outFile)) {

			byte[] buffer = new byte[1024];
			int len;
			int total = 0;
			while ((len = insteam.read(buffer)) != -1) {
				total += len;
				outstream.write(buffer, 0, len);
			}
			saved = true;
		} catch (Exception e) {
			Log.e(Tag, "savePhotoToAlbum: " + e.getMessage());
		}

		return saved;
	}

	/**
	 * On confirmation, the picture is copied. If the copy worked, the dialog shows a toast and
	 * asks the media scanner to index the new file so galleries list it. The negative button only
	 * dismisses the dialog.
	 */
	private void showSaveDialog() {
		new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.save_tips)).setPositiveButton(getResources().getString(R.string.cancel_yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (savePhotoToAlbum()) {
					Toast.makeText(
							App.getContext(),
							getResources().getString(R.string.save_to_ablum), Toast.LENGTH_SHORT).show();
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(savePath))));
				}
			}
		}).setNegativeButton(getResources().getString(R.string.cancel_no), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).show();
	}

	private void bindAvatar() {

		// The avatar shown during audio calls also toggles the controls on tap.
		avatarView = findViewById(R.id.avatar_image);

		avatarView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleControls();
			}
		});
	}

	/**
	 * Binds the status bar and the buttons that live in it: speaker, camera, flash light and plus
	 * menu.
	 */
	private void bindStatusViews() {
		statusBarLayout = (RelativeLayout) findViewById(R.id.status_bar_layout);
		statusText = (TextView) findViewById(R.id.status_text);
		calleeText = (TextView) findViewById(R.id.callee_text);

		bindSpeaker();
		bindCameraButton();
		bindLight();
		bindPlus();

	}

	/**
	 * Binds the bottom control zone: mic mute, video mute, keypad and end call.
	 */
	private void bindControlViews() {

		callControlsZone = (FrameLayout) findViewById(R.id.call_controls_zone);

		bindMuteZone();
		bindVideoMuteZone();
		bindKeypad();
		bindEndCall();
	}

	/**
	 * Only called for an incoming call, so incomingPopup and incomingNumber stay null otherwise.
	 * setVisibilityIfChanged and setIncomingNumberText both accept null.
	 */
	private void bindIncomingViews() {
		incomingPopup = findViewById(R.id.incoming_popup);
		incomingNumber = (TextView) findViewById(R.id.incoming_number);
		bindAnswer();
		bindRefuse();

	}

	/**
	 * Builds pair one. The remote view fills the screen, and the self preview sits on top of it;
	 * in landscape the preview is 204 by 150 dp with no bottom margin.
	 */
	private void setupVideoViews(DisplayMetrics metrics) {

		remoteViewOne = (SurfaceView) findViewById(R.id.remote_video_one);
		fitToScreen(remoteViewOne, metrics);
		remoteViewOne.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleControls();

			}
		});

		selfViewOne = (SurfaceView) findViewById(R.id.self_view_one);

		RelativeLayout.LayoutParams selfLayoutParams = (RelativeLayout.LayoutParams) selfViewOne.getLayoutParams();
		if (isLandscape()) {

			selfLayoutParams.height = dpToPx(this, 150f);
			selfLayoutParams.width = dpToPx(this, 204f);
			selfLayoutParams.bottomMargin = 0;
		}
		// The push-buffers type is what camera previews required before Android 3.0. Later
		// versions set it by themselves.
		selfViewOne.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Tapping the small self preview switches to pair two. Rendering on pair one's remote view
		// pauses, its listener is removed and the remote slot is cleared. Then windowTwo gets its
		// listener and is routed as the remote view before pair two becomes visible. The flash
		// icon is reset to off.
		selfViewOne.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(Tag, "change to mSelfVideoTwo");
				pauseGl(remoteViewOne);
				removeVideoListener(windowOne, windowListenerOne, true);
				setPairOneVisibility(View.GONE);
				resumeGl(remoteViewTwo);
				addVideoListener(windowTwo, windowListenerTwo, true);
				setPairTwoVisibility(View.VISIBLE);
				setFlashState(false);
			}
		});

		orderSurfaces(remoteViewOne, selfViewOne);

		// Creating the window registers windowListenerOne. setRemoteVideo then routes the window
		// and makes pair one the active pair.
		windowOne = new ListenableVideoWindow(remoteViewOne, selfViewOne, windowListenerOne);
		setRemoteVideo(windowOne);

		attachPinchZoom(remoteViewOne);

	}

	/**
	 * Rounds to the nearest pixel. Example: 150 dp at density 2.0 gives 150 * 2 + 0.5 = 300.5,
	 * cast to 300. 204 dp at density 1.5 gives 306.5, cast to 306.
	 */
	public static int dpToPx(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	/**
	 * A display wider than it is tall counts as landscape. A square display counts as portrait.
	 */
	private boolean isLandscape() {
		Display display = getWindowManager().getDefaultDisplay();

		if (display.getWidth() > display.getHeight()) {
			return true;
		}

		return false;
	}

	/**
	 * Builds pair two. Its remote view is the small one, sized like pair one's preview in
	 * landscape, and its self view fills the screen.
	 */
	private void setupRemoteTwo(DisplayMetrics metrics) {

		remoteViewTwo = (SurfaceView) findViewById(R.id.remote_video_two);
		RelativeLayout.LayoutParams remoteLayoutParams = (RelativeLayout.LayoutParams) remoteViewTwo.getLayoutParams();

		if (isLandscape()) {

			remoteLayoutParams.height = dpToPx(this, 150f);
			remoteLayoutParams.width = dpToPx(this, 204f);
			remoteLayoutParams.bottomMargin = 0;

		}

		// Tapping the small remote view switches back to pair one, mirroring the switch in
		// setupVideoViews.
		remoteViewTwo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pauseGl(remoteViewTwo);
				removeVideoListener(windowTwo, windowListenerTwo, true);
				setPairTwoVisibility(View.GONE);
				resumeGl(remoteViewOne);
				addVideoListener(windowOne, windowListenerOne, true);
				setPairOneVisibility(View.VISIBLE);
				setFlashState(false);
			}
		});

		selfViewTwo = (SurfaceView) findViewById(R.id.self_view_two);

		fitToScreen(selfViewTwo, metrics);
		selfViewTwo.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		selfViewTwo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleControls();

			}
		});

		orderSurfaces(selfViewTwo, remoteViewTwo);

		windowTwo = new ListenableVideoWindow(remoteViewTwo, selfViewTwo, windowListenerTwo);
		// Creating the window registered the listener, and removing it at once keeps pair two from
		// reporting surfaces until the user switches to it.
		windowTwo.removeListener(windowListenerTwo);

		attachPinchZoom(selfViewTwo);
	}

	/**
	 * Sets the view's layout size to the full display in pixels. A null view, or one without
	 * layout params, is left as it is.
	 */
	private void fitToScreen(View view, DisplayMetrics displayMetrics) {

		if (view != null) {

			ViewGroup.LayoutParams params = view.getLayoutParams();
			if (params != null) {

				params.width = displayMetrics.widthPixels;
				params.height = displayMetrics.heightPixels;

				view.setLayoutParams(params);
			}
		}
	}

	private void bindMuteZone() {
		audioMuteZone = findViewById(R.id.audio_mute_zone);

		// Each tap toggles the mic. Seven taps within three seconds open the statistics panel, but
		// only while it is hidden. The seven-slot window works like the one in bindSpeedViews, and
		// since every tap also toggles the mic, seven taps leave it flipped from where it started.
		audioMuteZone.setOnClickListener(new OnClickListener() {
			long[] times = new long[7];

			@Override
			public void onClick(View v) {

				final boolean mute = !audioMuteZone.isSelected();
				setMicMuted(mute);
				System.arraycopy(times, 1, times, 0, times.length - 1);
				times[times.length - 1] = SystemClock.uptimeMillis();
				if (SystemClock.uptimeMillis() - times[0] <= 3000 && speedLayout.getVisibility() == View.GONE) {
					startStats();
				}
			}
		});
	}

	private void bindCameraButton() {
		cameraButton = findViewById(R.id.camera_btn);
		// Flips the camera selection and shows the flash icon only when the button becomes
		// selected, which is camera 0.
		cameraButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean on = !cameraButton.isSelected();
				setCameraOn(on);
				setLightVisible(on);
			}
		});
	}

	private void bindVideoMuteZone() {
		videoMuteZone = findViewById(R.id.video_mute_zone);
		// A selected button means video is muted. After muteVideo, the camera button is shown only
		// if the session still has video enabled; muteVideo sets that to the opposite of mute
		// whenever a call exists.
		videoMuteZone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(Tag, "mute video button");

				final boolean mute = !videoMuteZone.isSelected();
				muteVideo(mute);
				if (callSession != null && callSession.videoEnabled)
					cameraButton.setVisibility(View.VISIBLE);
				else
					cameraButton.setVisibility(View.INVISIBLE);
				localVideoMuted = mute;

			}
		});
		// Video starts muted, in line with localVideoMuted being true.
		videoMuteZone.setSelected(true);
	}

	private void bindKeypad() {

		keypadButtonZone = findViewById(R.id.keypad_button_zone);
		// Reads the system dial-tone setting, treating a missing value as on. It then creates a
		// single ToneGenerator on the music stream at volume 80 of 100, leaving it null if the
		// platform refuses.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		dtmfToneEnabled = Settings.System.getInt(
				getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
		synchronized (toneLock) {
			if (toneGenerator == null) {
				try {
					toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
					setVolumeControlStream(AudioManager.STREAM_MUSIC);
				} catch (Exception e) {
					e.printStackTrace();
					toneGenerator = null;
				}
			}
		}
		// Each tap on the keypad zone shows the popup and installs a fresh item listener on the
		// grid. showKeypad must run first, because it creates the grid on first use.
		keypadButtonZone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				showKeypad();
				gridView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						// Grid positions map to keys. Positions 0-8 send the digit position + 1
						// (position 4 sends '5'), 9 sends '*', 10 sends '0' and 11 sends '#'. A
						// key is added to dtmfBuffer and sent as DTMF only while the call exists,
						// but the local tone plays either way.
						if ((position == 9) && (callSession.call != null)) {
							dtmfBuffer.append("*");
							callSession.call.sendDtmf("*".charAt(0));

						} else if ((position == 10) && (callSession.call != null)) {
							dtmfBuffer.append("0");
							callSession.call.sendDtmf("0".charAt(0));
						} else if (position == 11 && callSession.call != null) {
							dtmfBuffer.append("#");
							callSession.call.sendDtmf("#".charAt(0));
						} else if (callSession.call != null) {
							dtmfBuffer.append(position + 1 + "");
							callSession.call.sendDtmf((position + 1 + "").charAt(0));
						}
						// TONE_DTMF_1 through TONE_DTMF_9 are consecutive constants, so
						// TONE_DTMF_1 + position picks the digit tone for positions 0-8. Position
						// 9 plays the star tone, 10 the zero tone and 11 TONE_DTMF_P, the pound
						// tone.
						playDtmfTone(position < 9 ? ToneGenerator.TONE_DTMF_1 + position
								: position == 9 ? ToneGenerator.TONE_DTMF_S
								: position == 10 ? ToneGenerator.TONE_DTMF_0 : ToneGenerator.TONE_DTMF_P);
						keyNumText.setText(dtmfBuffer.toString());
					}
				});
			}
		});

	}

	/**
	 * Builds the popup, grid and adapter on first use, and later only shows it again. The popup is
	 * 270 dp wide and anchored to the controls zone, shifted 23 dp right and 425 dp up, so it
	 * floats above them. dtmfBuffer starts empty only when the popup is built, so typed digits
	 * build up across openings.
	 */
	private void showKeypad() {
		if (keypadPopup == null) {

			if (keypadView == null) {
				keypadView = getLayoutInflater().inflate(R.layout.keypad_layout, null);
			}

			keypadPopup = new PopupWindow(keypadView, AppUtils.dpToPx(this, 270f), WindowManager.LayoutParams.WRAP_CONTENT, true);

			// 需要设置一下此参数，点击外边可消失
			keypadPopup.setBackgroundDrawable(new ColorDrawable());
			// 设置点击窗口外边窗口消失
			keypadPopup.showAsDropDown(callControlsZone, AppUtils.dpToPx(this, 23f), -AppUtils.dpToPx(this, 425f));

			gridView = (GridView) keypadView.findViewById(R.id.gv_keypad);
			keyNumText = (TextView) keypadView.findViewById(R.id.key_num);
			dtmfBuffer = new StringBuffer();

			list = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < keypadIcons.length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("image", keypadIcons[i]);
				list.add(map);
			}

			if (adapter == null)
				adapter = new SimpleAdapter(App.getContext(), list, R.layout.gridview_item, new String[] { "image" }, new int[] { R.id.iv_num });
			gridView.setAdapter(adapter);
		} else {
			keypadPopup.showAsDropDown(callControlsZone, AppUtils.dpToPx(this, 23f), -AppUtils.dpToPx(this, 425f));
		}

	}

	/**
	 * Digits typed on the keypad, echoed in keyNumText. showKeypad creates it, so the item
	 * listener runs only after it exists.
	 */
	private StringBuffer dtmfBuffer = null;
	private TextView keyNumText;
	private AudioManager audioManager;
	/**
	 * Cached value of the system "dial tones when dialling" setting, read once in bindKeypad.
	 */
	private boolean dtmfToneEnabled;

	/**
	 * Plays a 150 ms local tone only when the dial-tone setting is on and the ringer is neither
	 * silent nor vibrate. A missing generator is skipped under toneLock.
	 */
	private void playDtmfTone(int tone) {
		if (dtmfToneEnabled) {
			int ringerMode = audioManager.getRingerMode();
			if ((ringerMode == AudioManager.RINGER_MODE_SILENT) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
				return;
			}

			synchronized (toneLock) {
				if (toneGenerator != null) {
					toneGenerator.startTone(tone, 150);
				}
			}
		}
	}

	private void bindEndCall() {

		endCallButton = findViewById(R.id.end_call_btn);
		// Clears inMeeting so nothing treats the next call as a meeting, and tears down the keypad
		// before ending the call.
		endCallButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				inMeeting = false;
				releaseKeypad();
				endCall();

			}
		});

	}

	private void bindResume() {
		resumeButton = (Button) findViewById(R.id.resume_btn);
		// Shown only after a native phone call has held this call; see resumeCall.
		resumeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				resumeCall();

			}
		});
	}

	private void bindPlus() {

		plusButton = (ImageButton) findViewById(R.id.plus);
		// Shows the plus menu first, because on first use that is where transferButton and
		// conferenceButton are bound. It then greys out transfer while in a conference, and
		// conference when the remote name equals a fixed number, matching the cases onClick
		// ignores.
		plusButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPlusMenu();
				if (inMeeting)
					plusEnabled = false;
				else
					plusEnabled = true;
				if(AppUtils.isInConference())
					transferButton.setTextColor(getResources().getColor(R.color.EC07));
				if (callSession.call != null && callSession.call.getRemoteName().equals("3000001")) {
					conferenceButton.setTextColor(getResources().getColor(R.color.EC07));
				}

			}
		});

	}

	/**
	 * Handles the plus-menu buttons, which showPlusMenu wires to this activity. The meeting-room
	 * button falls to the default branch and does nothing here. A conference tap is ignored when
	 * the remote name equals the same fixed number greyed out in bindPlus.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.plus_transfer_call:
			// Transfer opens the contact picker only when not in a conference.
			if (!AppUtils.isInConference()) {
				startPlusContact(getResources().getString(R.string.plus_transfer));
			}
			break;
		case R.id.plus_conference:
			if (callSession.call != null && callSession.call.getRemoteName().equals("3000001"))
				break;
			else {
				startPlusContact(getResources().getString(R.string.plus_conference));
			}
			break;
		case R.id.plus_take_picture:
			takePicture();

			break;
		default:
			break;
		}
	}

	/**
	 * The first call inflates the menu, shows it 215 dp right of the status bar and 20 px up, and
	 * wires its buttons once. Later calls reuse the popup at a 260 dp offset. The take-picture
	 * button is wired whatever the login state.
	 */
	private void showPlusMenu() {

		if (plusPopup == null) {

			if (plusView == null) {
				plusView = getLayoutInflater().inflate(R.layout.plus_layout, null);
			}

			plusPopup = new PopupWindow(plusView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);

			// 需要设置一下此参数，点击外边可消失
			plusPopup.setBackgroundDrawable(new ColorDrawable());
			// 设置点击窗口外边窗口消失
			plusPopup.showAsDropDown(statusBarLayout, AppUtils.dpToPx(this, 215f), -20);

			transferButton = (Button) plusView.findViewById(R.id.plus_transfer_call);
			conferenceButton = (Button) plusView.findViewById(R.id.plus_conference);
			meetingRoomButton = (Button) plusView.findViewById(R.id.plus_meeting_room);
			takePictureButton = (Button) plusView.findViewById(R.id.plus_take_picture);

			View tranView = plusView.findViewById(R.id.viewOne);
			View conView = plusView.findViewById(R.id.viewTwo);
			View merView = plusView.findViewById(R.id.viewThree);

			// Unless logged in, transfer, conference and meeting room are hidden. On
			// a pad they are disabled instead. Take picture is always wired.
			if (AppUtils.isLoggedIn()) {
				if (AppPreferences.isPad()) {
					transferButton.setEnabled(false);
					transferButton.setTextColor(instance.getResources().getColor(R.color.EC07));
					conferenceButton.setEnabled(false);
					conferenceButton.setTextColor(instance.getResources().getColor(R.color.EC07));
					meetingRoomButton.setEnabled(false);
				} else {
					transferButton.setOnClickListener(this);
					conferenceButton.setOnClickListener(this);
					meetingRoomButton.setOnClickListener(this);
				}
			} else {
				tranView.setVisibility(View.GONE);
				conView.setVisibility(View.GONE);
				merView.setVisibility(View.GONE);
				transferButton.setVisibility(View.GONE);
				conferenceButton.setVisibility(View.GONE);
				meetingRoomButton.setVisibility(View.GONE);
			}
			takePictureButton.setOnClickListener(this);
		} else {

			plusPopup.showAsDropDown(statusBarLayout, AppUtils.dpToPx(this, 260f), -20);
		}
	}

	/**
	 * Opens the contact picker with the chosen action's label and the current address, then closes
	 * the menu. plusPopup must exist; that always holds here, because only its own buttons lead to
	 * this method.
	 */
	private void startPlusContact(String conferenceType) {
		Intent contactIntent = new Intent();
		contactIntent.putExtra("conference_type", conferenceType);
		contactIntent.putExtra("remoteAddress", address);
		contactIntent.setClass(this, PlusContactActivity.class);
		startActivity(contactIntent);
		plusPopup.dismiss();
	}

	private void bindLight() {
		lightImage = (ImageView) findViewById(R.id.light_image);
		// Changes the icon state and the camera torch together, so flashOn and the real torch stay
		// in step.
		lightImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean on = !flashOn;
				setFlashState(on);
				setFlash(on);
			}
		});

	}

	private void bindSpeaker() {
		speakerButton = findViewById(R.id.speaker_btn);

		// The button's selected state is the speaker state. The flipped value is also kept in
		// speakerOn, which onResume reapplies.
		speakerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean on = speakerButton.isSelected();
				setSpeaker(!on);
				speakerOn = !on;
			}
		});
	}

	private void bindAnswer() {

		answerButton = findViewById(R.id.answer_btn);
		answerButton.setVisibility(View.VISIBLE);
		// The answer button is the one scheduleAnswerClick clicks by code when auto-answer is on.
		answerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(Tag, "answer call button");
				answerCall();
			}
		});

	}

	private void bindRefuse() {

		TextView refuseButton = (TextView) findViewById(R.id.refuse_btn);
		refuseButton.setVisibility(View.VISIBLE);

		// Refusing takes the same path as hanging up: endCall then terminateCall.
		refuseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				endCall();
			}
		});
	}

	/**
	 * Every touch goes to a scale detector whose listener zooms the given view. Returning false
	 * leaves the event unconsumed, so the view's own click listener still fires on taps.
	 */
	private void attachPinchZoom(SurfaceView view) {
		ZoomGestureListener zoomListener = new ZoomGestureListener();
		final ScaleGestureDetector detector = new ScaleGestureDetector(this, zoomListener);
		zoomListener.setTargetView(view);
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				return false;
			}
		});
	}

	/**
	 * Only an attached call that is still incoming, on a screen not opened for dialling, gets the
	 * answer/refuse popup. That call also starts reporting status here, and a notification shows
	 * the caller's number.
	 */
	private void checkIncomingOnCreate() {

		ClientCall call = callSession != null ? callSession.call : null;

		if (call != null && call.getCallStatus() == CallStatus.CallStatusIncoming && !outgoing) {
			Log.d(Tag, "displayIncomingDialog");
			bindIncomingViews();
			call.setCallStatusListener(this);
			toggleIncomingView(true);
			NotificationHelper.showIncomingCall(this, SipHelper.getInstance().getRemoteNumber(call));
		}
	}

	/**
	 * The high-performance Wi-Fi lock is created only above API 12. Non-counted mode means one
	 * release undoes any number of acquires.
	 */
	private void createWifiLock() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
			final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Talnevel wifi-lock");
			wifiLock.setReferenceCounted(false);
		}
	}

	/**
	 * Called on each connected status; the held check turns repeat calls into no-ops.
	 */
	private void acquireWifiLock() {
		if (wifiLock != null) {
			Log.i(Tag, "acquire wifi lock");
			if (!wifiLock.isHeld()) {
				wifiLock.acquire();
			}
		}
	}

	private void releaseWifiLock() {
		if (wifiLock != null) {
			Log.i(Tag, "release wifi lock");
			if (wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
	}

	/**
	 * When the device's own phone goes off-hook during a connected call, the listener holds the
	 * call and returns audio to normal mode. It shows the resume button, records whether the
	 * speaker was on, and hides the controls, self preview and status bar, saving their old
	 * visibility. Idle and ringing are only logged, so the call stays held until the user taps
	 * resume.
	 */
	private class PhoneCallListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				Log.d(Tag, "onCallStateChanged - IDLE");
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.d(Tag, "onCallStateChanged - OFFHOOK");

				final ClientCall call = callSession.call;
				if (call != null && call.getCallStatus() == CallStatus.CallStatusConnected) {

					call.hold();
					AudioUtils.abandonAudioFocus();
					AudioUtils.setAudioMode(AudioManager.MODE_NORMAL);
					onHold = true;
					resumeButton.setVisibility(View.VISIBLE);
					if (speakerButton != null) {
						speakerWasOn = speakerButton.getVisibility() == View.VISIBLE && speakerButton.isSelected();
					}

					savedControlsVisibility = setVisibilityReturningOld(callControlsZone, View.INVISIBLE);
					savedSelfOneVisibility = setVisibilityReturningOld(selfViewOne, View.INVISIBLE);
					savedStatusVisibility = setVisibilityReturningOld(statusBarLayout, View.INVISIBLE);
				}

				break;

			case TelephonyManager.CALL_STATE_RINGING:
				Log.d(Tag, "onCallStateChanged - RINGING");
				break;

			default:
				break;
			}

		}

	}

	/**
	 * Puts the SDK's current camera into torch or off mode. If there is no current camera, nothing
	 * happens, and any camera error is logged and ignored.
	 */
	private void setFlash(boolean on) {

		try {
			Camera camera = TalnevelCameraManager.getInstance().GetCurrentCamera();
			if (camera != null) {
				Camera.Parameters params = camera.getParameters();
				params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(params);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps pair one's fields pointing at the surfaces the window reports, and hands them to the
	 * phone service as they appear. Each is cleared from the phone service when its surface is
	 * destroyed. The remote side is passed as the whole window; the preview side is passed as the
	 * surface.
	 */
	private final ListenableVideoWindow.SurfaceListener windowListenerOne = new ListenableVideoWindow.SurfaceListener() {

		@Override
		public void onRenderingSurfaceReady(ListenableVideoWindow v, SurfaceView surface) {
			Log.d(Tag, "onVideoRenderingSurfaceReady - mWindowListenerOne: remote");
			remoteViewOne = surface;
			CoreService.getInstance().getPhoneService().setRemoteVideoView(v);
		}

		@Override
		public void onRenderingSurfaceDestroyed(ListenableVideoWindow v) {
			Log.d(Tag, "onVideoRenderingSurfaceDestroyed - mWindowListenerOne: remote");
			CoreService.getInstance().getPhoneService().setRemoteVideoView(null);
		}

		@Override
		public void onPreviewSurfaceReady(ListenableVideoWindow v, SurfaceView surface) {

			Log.d(Tag, "onVideoPreviewSurfaceReady - mWindowListenerOne: surface: " + surface + ", local container: " + selfViewOne);
			selfViewOne = surface;
			CoreService.getInstance().getPhoneService().setLocalVideoView(selfViewOne);
		}

		@Override
		public void onPreviewSurfaceDestroyed(ListenableVideoWindow v) {
			Log.d(Tag, "onVideoPreviewSurfaceDestroyed - mWindowListenerOne: remote");
			CoreService.getInstance().getPhoneService().setLocalVideoView(null);
		}
	};

	/**
	 * Pair two's counterpart of windowListenerOne. It is registered only while pair two is on
	 * screen.
	 */
	private final ListenableVideoWindow.SurfaceListener windowListenerTwo = new ListenableVideoWindow.SurfaceListener() {

		@Override
		public void onRenderingSurfaceReady(ListenableVideoWindow v, SurfaceView surface) {
			Log.d(Tag, "onVideoRenderingSurfaceReady - mWindowListenerTwo: remote");
			remoteViewTwo = surface;
			CoreService.getInstance().getPhoneService().setRemoteVideoView(v);
		}

		@Override
		public void onRenderingSurfaceDestroyed(ListenableVideoWindow v) {
			Log.d(Tag, "onVideoRenderingSurfaceDestroyed - mWindowListenerTwo: remote");
			CoreService.getInstance().getPhoneService().setRemoteVideoView(null);
		}

		@Override
		public void onPreviewSurfaceReady(ListenableVideoWindow v, SurfaceView surface) {

			Log.d(Tag, "onVideoPreviewSurfaceReady - mWindowListenerTwo: surface: " + surface + ", local container: " + selfViewTwo);
			selfViewTwo = surface;
			CoreService.getInstance().getPhoneService().setLocalVideoView(selfViewTwo);
		}

		@Override
		public void onPreviewSurfaceDestroyed(ListenableVideoWindow v) {
			Log.d(Tag, "onVideoPreviewSurfaceDestroyed - mWindowListenerTwo: self");
			CoreService.getInstance().getPhoneService().setLocalVideoView(null);
		}

	};

	/**
	 * Routes remote video to the given window and records which pair is active. Any window other
	 * than windowOne, including null, selects pair two's views.
	 */
	private void setRemoteVideo(ListenableVideoWindow window) {
		Log.d(Tag, "setRemoteVideo: " + window + ", mWindowImpOne: " + windowOne + ", mWindowImpTwo: " + windowTwo);

		CoreService.getInstance().getPhoneService().setRemoteVideoView(window);
		remoteWindow = window;

		if (window == windowOne) {

			selfView = selfViewOne;
			remoteView = remoteViewOne;
		} else {

			selfView = selfViewTwo;
			remoteView = remoteViewTwo;
		}
	}

	/**
	 * Surface views render in their own layers, so z-order flags rather than layout order decide
	 * which one covers the other. The top view goes into the media overlay layer above the bottom
	 * one.
	 */
	private void orderSurfaces(SurfaceView bottom, SurfaceView top) {

		bottom.setZOrderOnTop(false);

		top.setZOrderOnTop(true);
		top.setZOrderMediaOverlay(true);
		top.bringToFront();
	}

	/**
	 * While on hold, the controls and status bar stay as the hold handler left them. Open popups
	 * are dismissed either way.
	 */
	private void setControlsVisible(boolean controlsVisible) {

		if (!onHold) {
			setVisibilityIfChanged(callControlsZone, controlsVisible ? View.VISIBLE : View.INVISIBLE);
			setVisibilityIfChanged(statusBarLayout, controlsVisible ? View.VISIBLE : View.INVISIBLE);

		}
		if (plusPopup != null)
			plusPopup.dismiss();
		if (keypadPopup != null)
			keypadPopup.dismiss();
	}

	/**
	 * Shows the self preview and keeps the screen on only when enable is true and the call uses
	 * video. answerCall passes false, so the preview starts hidden after answering.
	 */
	private void setupVideoForCall(boolean enable) {

		if (enable && useVideo) {
			Log.v(Tag, "creating Video Components");
			setSelfVisible(true);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			Log.v(Tag, "hiding the video view, the call is audio only");
			setSelfVisible(false);
		}
	}

	/**
	 * With auto-answer on, the answer button is clicked 4 seconds later. The timer task runs on a
	 * background thread, hence runOnUiThread. onDestroy cancels the timer if the screen closes
	 * first.
	 */
	private void scheduleAnswerClick() {

		if (AppPreferences.isAutoAnswer(this)) {
			answerTimer = new Timer();
			answerTimer.schedule(new TimerTask() {

				@Override
				public void run() {

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							answerButton.performClick();
						}
					});
				}
			}, 4000);
		}

	}

	/**
	 * For an incoming call, shows the popup, hides mute, speaker, end and camera, and arms
	 * auto-answer. Otherwise it reverses that; the camera button reappears only when video is
	 * unmuted and the session has video enabled.
	 */
	private void toggleIncomingView(boolean incomingCall) {

		Log.d(Tag, "toggleViewForIncomingUnansweredCall: " + incomingCall);

		setVisibilityIfChanged(incomingPopup, incomingCall ? View.VISIBLE : View.GONE);
		setVisibilityIfChanged(audioMuteZone, incomingCall ? View.GONE : View.VISIBLE);
		setVisibilityIfChanged(speakerButton, incomingCall ? View.INVISIBLE : View.VISIBLE);
		setVisibilityIfChanged(endCallButton, incomingCall ? View.GONE : View.VISIBLE);

		if (incomingCall) {
			scheduleAnswerClick();
			setVisibilityIfChanged(cameraButton, View.INVISIBLE);
		} else {
			needsVideoRefresh = true;
			if (videoMuteZone.isSelected())
				setVisibilityIfChanged(cameraButton, View.INVISIBLE);
			else
				setVisibilityIfChanged(cameraButton, callSession == null || !callSession.videoEnabled ? View.INVISIBLE : View.VISIBLE);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(Tag, "onRestoreInstanceState");
	}

	/**
	 * The first resume after onCreate only counts itself. Later resumes restart local video unless
	 * it is muted or held, and reapply the user's speaker choice.
	 */
	@Override
	protected void onResume() {

		super.onResume();

		Log.d(Tag, "onResume");
		if (initState == NOT_INITED) {
			Log.d(Tag, "onResume but init not done");
		} else {
			if (resumeCount == 0) {
				resumeCount++;
			} else {
				if (!localVideoMuted && !onHold) {
					videoPaused = false;
					callSession.call.enableLocalVideo(true);
				}
				if (!speakerOn) {
					setSpeaker(false);
				} else {
					setSpeaker(true);
				}
				needsVideoRefresh = true;

			}

			// Shadows the field. It is true only on the first resume of a screen opened for
			// dialling, because initState becomes RESUMED right after.
			boolean outgoing = (initState == INITED) && InCallActivity.this.outgoing;
			setupCall(outgoing);
			initState = RESUMED;

			// An intent delivered through onNewIntent may carry a Conference extra. Both known
			// values transfer the current call to the number in the dn extra unless a conference
			// is already running, then mark the screen and the app as in a conference.
			Intent intent = getIntent();
			String type = intent.getStringExtra("Conference");
			dialNumber = intent.getStringExtra("dn");

			// Both conference types transfer the current call to dialNumber only when not already
			// in a conference, then mark the client as in conference.
			if ("MultiCall".equals(type)) {
				if (!AppUtils.isInConference())
					SipHelper.transferCall(callSession.call, dialNumber);
				inConference = true;
				AppUtils.setInConference(true);
			} else if ("meetingroom".equals(type)) {
				if (!AppUtils.isInConference())
					SipHelper.transferCall(callSession.call, dialNumber);
				inConference = true;
				AppUtils.setInConference(true);
			}

			populateViews();
			registerSensor();
			Log.d(Tag, "onResume - end");
		}

	}

	/**
	 * Replaces the stored intent so onResume reads the extras of the newest launch.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.d(Tag, "onWindowFocusChanged: " + hasFocus);
	}

	/**
	 * Weak handle to this screen. registerSensor and the phone-state helpers use it to reach
	 * system services.
	 */
	private WeakReference<InCallActivity> activityRef;

	/**
	 * Registers for proximity readings on every resume. onPause unregisters all sensors of this
	 * listener.
	 */
	private void registerSensor() {

		if (activityRef.get() != null) {
			sensorManager = (SensorManager) activityRef.get().getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager != null) {
				Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}

		}

	}

	private void unregisterSensor() {

		if (sensorManager != null)
			sensorManager.unregisterListener(this);
	}

	/**
	 * Example: "1001#23" gives [1001, 23]. An address with no '#' gives a single element.
	 */
	private void splitDialList(String number) {

		dialList.clear();
		dialList.addAll(Arrays.asList(number.split("#")));
	}

	/**
	 * For outgoing calls, dials the first part of the address with video or audio media. The
	 * result goes into a new, unattached session with video enabled, and a call-log entry is added
	 * when the SDK returned a call. For other calls, remote video is reattached to a connected
	 * one. On a pad, the address is then looked up in the check list, and a match rewrites the
	 * last log entry's address to its mobile number.
	 */
	private void setupCall(boolean outgoing) {

		if (outgoing) {

			final boolean videoCall = useVideo;

			if (AppUtils.isEmptyOrNull(address)) {
				Log.e(Tag, "destination is null");
				return;
			}

			splitDialList(address);
			String destination = dialList.get(0);

			ClientCall call;
			call = coreService.getPhoneService().makeCall(destination, videoCall ? MediaType.MediaTypeVideo : MediaType.MediaTypeAudio, instance);
			callSession = new CallSession(call, false);
			callSession.videoEnabled = true;

			if (call != null) {
				Log.d(Tag, "makeCall not null");

				CallLogEntity entry = CallLogFileManager.getInstance().createEntry(call);
				CallLogFileManager.getInstance().addEntry(entry);
			} else {
				Log.d(Tag, "makeCall null");
			}
		} else {

			final ClientCall call = (callSession != null) ? callSession.call : null;
			if (call != null) {
				Log.d(Tag, "setupCallAndVideoViews - call: " + call + " self video: " + useVideo + ", status: " + call.getCallStatus());
				if (callSession.videoEnabled && call.getCallStatus().equals(CallStatus.CallStatusConnected)) {
					attachRemoteVideo();
				}
			}
		}

		if (AppPreferences.isPad()) {
			for (CheckInfo info : InfoCache.getInstance().getCheckList()) {
				if (address.equals(info.getDn())) {
					mobile = info.getMobile();
					break;
				}
			}
			if (mobile != null && callSession != null && callSession.call != null)
				CallLogFileManager.getInstance().updateLastEntryAddress(callSession.call, mobile);
		}
	}

	/**
	 * Restarts paused local video, resumes rendering on the active remote view and re-routes
	 * remoteWindow to the phone service. It is the counterpart of the detach in onPause.
	 */
	private void attachRemoteVideo() {
		final ClientCall call = callSession.call;

		if (call != null) {
			resumeVideoIfNeeded(call);

			Log.d(Tag, "set remote video container");
			resumeGl(remoteView);

			if (remoteWindow != null) {
				synchronized (remoteVideoLock) {
					setRemoteVideo(remoteWindow);
				}
			}
		}
	}

	/**
	 * Restarts local video only when onPause stopped it, the call is not held and the call uses
	 * video.
	 */
	private void resumeVideoIfNeeded(final ClientCall call) {
		// resume an already running call for video
		if (!onHold && call != null) {

			Log.d(Tag, "pause video: " + videoPaused);
			if (videoPaused && call.getMediaType() == MediaType.MediaTypeVideo) {
				Log.d(Tag, "ResumeVideo");
				videoPaused = false;
				call.enableLocalVideo(true);
			}
		}
	}

	/**
	 * Resets the flash icon. For a connected call, pauses rendering and detaches remote video. For
	 * a video call whose SDK state or mute button says video is live, it also stops local video
	 * and marks it paused, so attachRemoteVideo or onResume can restart it.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		Log.d(Tag, "onPause");
		setFlashState(false);
		final ClientCall call = (callSession != null) ? callSession.call : null;

		if (call != null && call.getCallStatus() == CallStatus.CallStatusConnected) {

			pauseGl(remoteView);

			if (remoteWindow != null) {
				synchronized (remoteVideoLock) {
					CoreService.getInstance().getPhoneService().setRemoteVideoView(null);
				}
			}
			// pause any local video
			if (call.getMediaType() == MediaType.MediaTypeVideo && (!call.isVideoMuted() || !localVideoMuted)) {
				videoPaused = true;
				call.enableLocalVideo(false);
			}
		}

		unregisterSensor();
	}

	/**
	 * Undoes everything the screen took. It detaches the session's status listener, stops both
	 * timers, phone-state listening and the Wi-Fi lock, and unregisters both video listeners. It
	 * turns off the speaker, gives up audio focus, drops queued handler messages, restores normal
	 * audio mode and clears the in-conference flag.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(Tag, "onDestroy");
		if (callSession != null) {
			callSession.release();
			callSession = null;
		}

		if (statsTimer != null) {
			statsTimer.cancel();
		}
		if (answerTimer != null) {
			answerTimer.cancel();
		}
		stopListenPhoneState();
		releaseWifiLock();
		wifiLock = null;
		removeVideoListener(windowOne, windowListenerOne, true);
		removeVideoListener(windowTwo, windowListenerTwo, true);
		setLoudSpeaker(false);
		AudioUtils.abandonAudioFocus();
		AudioUtils.resetFocusState();
		handler.removeCallbacksAndMessages(null);
		AudioUtils.setAudioMode(AudioManager.MODE_NORMAL);
		if (AppUtils.isInConference())
			AppUtils.setInConference(false);
		releaseKeypad();
		System.gc();
		// The message service stops delivering to this screen.
		if (instance == this)
			CoreService.getInstance().getMessageService().setMessageReceivedListener(null);
		instance = null;
		needsVideoRefresh = false;

	}

	/**
	 * Dismisses the keypad popup and drops its adapter, icons, item list and grid so they can be
	 * collected. It runs when the user ends the call and on destroy.
	 */
	private void releaseKeypad() {

		if (keypadPopup != null) {
			keypadPopup.dismiss();
			keypadPopup = null;
		}
		adapter = null;
		keypadIcons = null;
		if (list != null) {

			list.clear();
			list = null;
		}
		if (gridView != null) {

			gridView.setAdapter(null);
			gridView = null;
		}
	}

	/**
	 * The video surfaces are GLSurfaceViews, so their render threads are resumed and paused along
	 * with view swaps and the activity lifecycle. Null is ignored.
	 */
	private void resumeGl(SurfaceView surfaceRenderer) {

		if (surfaceRenderer != null) {
			((GLSurfaceView) surfaceRenderer).onResume();
		}
	}

	private void pauseGl(SurfaceView surfaceRenderer) {

		if (surfaceRenderer != null) {
			((GLSurfaceView) surfaceRenderer).onPause();
		}
	}

	/**
	 * Under videoLock, optionally registers the listener, and in every case makes the window the
	 * routed remote view.
	 */
	private void addVideoListener(ListenableVideoWindow v, ListenableVideoWindow.SurfaceListener listener, boolean addNotRemove) {
		if (v != null) {
			synchronized (videoLock) {

				if (addNotRemove) {
					v.addListener(listener);
				}

				setRemoteVideo(v);
			}
		}
	}

	/**
	 * Under videoLock, optionally unregisters the listener, and in every case clears the remote
	 * view in the phone service.
	 */
	private void removeVideoListener(ListenableVideoWindow v, ListenableVideoWindow.SurfaceListener listener, boolean removeNotAdd) {
		if (v != null) {
			synchronized (videoLock) {

				if (removeNotAdd) {
					v.removeListener(listener);
				}

				CoreService.getInstance().getPhoneService().setRemoteVideoView(null);
			}
		}
	}

	/**
	 * The incoming label exists only when bindIncomingViews ran, so null is tolerated.
	 */
	private void setIncomingNumberText(String text) {

		if (incomingNumber != null) {
			incomingNumber.setText(text);
		}

	}

	/**
	 * Chooses the callee label. When logged in, it uses the remote address, or the remote name
	 * when the address is empty. On a pad it asks CheckNumHelper for a mobile number once and
	 * later shows the cached match; elsewhere it prefers the SDK display name and falls back to
	 * InfoCache's name for the user part. Logged out or with no call, the raw address is shown. An
	 * idle call is shown as originating.
	 */
	private void populateViews() {
		Log.d(Tag, "populateViews");
		final ClientCall call = (callSession != null) ? callSession.call : null;

		if (call != null) {
			if (AppUtils.isLoggedIn()) {
				// Updating the number
				String num = call.getRemoteAddress();
				if (TextUtils.isEmpty(num))
					num = call.getRemoteName();
				final String callName = InfoCache.getInstance().getDisplayName(AppUtils.extractUserPart(num));

				final String normalCname = AppUtils.extractUserPart(num);

				if (AppPreferences.isPad()) {
					if (mobile == null) {
						checkNumHelper.checkNumber(normalCname);
					} else {
						updateRemoteName();
					}
				} else {
					String remoteDisplayName = call.getRemoteDisplayName();
					if (!AppUtils.isEmptyOrNull(remoteDisplayName)) {
						calleeText.setText(remoteDisplayName);
						setIncomingNumberText(remoteDisplayName);
					} else {
						calleeText.setText(callName);
						setIncomingNumberText(callName);
					}
				}

				// Judging the variable of direct call
				String userPart = AppUtils.extractUserPart(num);

				isDirectCall = !num.contains("meeting3") && !InfoCache.getInstance().hasDisplayName(userPart);

				// An address containing "meeting3", or a user part starting with '3', marks the
				// app as in a conference.
				if (num.contains("meeting3") || userPart.startsWith("3")) {
					AppUtils.setInConference(true);
				}
			} else {
				calleeText.setText(address);
			}
		} else {
			calleeText.setText(address);
		}

		CallStatus status = null;

		if (call != null) {
			status = call.getCallStatus();
			if (status == CallStatus.CallStatusIdle) {
				status = CallStatus.CallStatusOriginating;
			}
		}

		updateStatusText(status);
	}

	/**
	 * A dialled call that was still ringing gets its ringback busy signal stopped first. Then the
	 * call is terminated, or the screen just finishes if no call remains.
	 */
	private void endCall() {
		NotificationHelper.cancelIncomingCall(getApplicationContext());

		if (callSession != null && !callSession.attached && lastCallStatus == CallStatus.CallStatusRinging) {
			RingbackController.sendStopBusy();
		}

		final ClientCall call = (callSession != null) ? callSession.call : null;

		if (call == null) {
			finish();
		} else {
			inConference = false;
			terminateCall(call, "end the call");
		}
	}

	/**
	 * If the caller's name starts with a non-digit and InfoCache expects audio, the call is
	 * answered with video and answerMode becomes 1, so the connected handler later turns local
	 * video off. Otherwise answerMode is 2. An address containing "meeting32" is then ended
	 * instead of answered, with meetingAddress saved for terminateCall to redial.
	 */
	private void answerCall() {
		// we've answered the call
		NotificationHelper.cancelIncomingCall(getApplicationContext());

		final ClientCall call = callSession.call;

		if (call == null) {
			Log.w(Tag, "Trying to answer a call that no longer exists, something has gone amiss.");

			finish();

			AppUtils.setClientCall(null);
		} else {

			final MediaType mediaType = InfoCache.getInstance().getMediaType();

			Log.d(Tag, "answerCall(): mediaType = " + mediaType.toString());

			needsVideoRefresh = true;

			String remoteName = call.getRemoteName();
			// Example: "abc" gives true and "1001" gives false. A null or empty name gives false.
			boolean nameNotNumeric = remoteName != null && remoteName.length() >= 1 ? !Character.isDigit(remoteName.charAt(0)) : false;

			if (nameNotNumeric && mediaType == MediaType.MediaTypeAudio) {

				answerMode = 1;
				call.answer(MediaType.MediaTypeVideo);
			} else {
				answerMode = 2;
				String address = call.getRemoteAddress();
				if (address != null && address.contains("meeting32")) {
					meetingRedirect = true;
					inMeeting = true;
					int meeting = address.indexOf("meeting");
					// Takes the eight characters that follow the word "meeting", so at least eight
					// must follow it. Example: in "sip:meeting32123456@host" the word starts at 4,
					// and substring(11, 19) gives "32123456".
					meetingAddress = address.substring(meeting + 7, meeting + 15);

					call.end();
				} else
					call.answer(mediaType);
			}

			useVideo = mediaType == MediaType.MediaTypeVideo ? true : false;

			videoMuteZone.setSelected(useVideo);
			setupVideoForCall(false);
			toggleIncomingView(false);

		}
	}

	/**
	 * Acts on the active pair's self view, as chosen by setRemoteVideo.
	 */
	private void setSelfVisible(boolean selfVisible) {
		selfView.setVisibility(selfVisible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 0 before answering; 1 when audio was expected but video was answered; 2 otherwise. The
	 * connected handler acts on 1 once and moves it to 2.
	 */
	private int answerMode = 0;

	@Override
	public void onCallStatusChanged(ClientCall call, CallStatus status, ExtraInfo info) {

		Log.i(Tag, "call status changed: " + status.name() + ", extrainfo: " + info.name());
		if (callSession == null)
			return;

		switch (status) {
		case CallStatusIncoming:
			// An incoming status posts its toast through the main-thread handler, then falls
			// through to the ringing case to refresh the labels.
			handler.sendEmptyMessage(INCOMING_TITLE);
		case CallStatusRinging:
			populateViews();

			break;

		case CallStatusOriginating:
			if (callSession.videoEnabled) {
				setSelfVisible(false);
				populateViews();
			}
			break;

		case CallStatusConnected: {

			// A connected status right after a paused one is a resume. It skips all setup,
			// including the Wi-Fi lock and audio mode.
			if (!lastCallStatus.equals(CallStatus.CallStatusPaused)) {

				// A transferred call arriving with video unmuted first has local video turned off
				// and the button marked muted.
				if (callSession != null && ExtraInfo.ExtraInfoTransfered == info) {

					// TransferToConference
					if (!videoMuteZone.isSelected()) {

						call.enableLocalVideo(false);
						setSelfVisible(false);
						videoMuteZone.setSelected(true);
						cameraButton.setVisibility(View.INVISIBLE);
					}
					String remoteName = call.getRemoteName();
					// A remote name of eight characters starting with "32" is held and sent
					// JOINCONFERENCE with the local number. transferInProgress makes the following
					// Paused status resume it.
					if (remoteName.startsWith("32") && remoteName.length() == 8) {
						call.hold();

						transferInProgress = true;

						final String comd = "CYNENOR::COMMAND::JOINCONFERENCE::";
						sendCommand(call.getRemoteName(), comd + getLocalDn());
						Log.d(Tag, " transfer -- " + comd + getLocalDn());
					}
					String remoteAddress = call.getRemoteAddress();
					if (remoteAddress.startsWith("32") && remoteAddress.length() == 8) {
						inMeeting = true;
						AppUtils.setInConference(true);
					}
					if (AppUtils.isLoggedIn()) {
						// Updating the number
						String num = remoteAddress;
						if (TextUtils.isEmpty(num)) {
							num = call.getRemoteName();
						}
						final String callName = InfoCache.getInstance().getDisplayName(AppUtils.extractUserPart(num));
						calleeText.setText(callName);
					}
				}
				// Remote media has arrived. The in-call controls appear and the call is published
				// and given the remote window; a conference member also announces itself with
				// JOINCONFERENCE.
				if (ExtraInfo.ExtraInfoRemoteMedia == info) {
					videoMuteZone.setVisibility(View.VISIBLE);
					keypadButtonZone.setVisibility(View.VISIBLE);
					AppUtils.setClientCall(call);
					plusButton.setVisibility(View.VISIBLE);
					CoreService.getInstance().getPhoneService().setRemoteVideoView(remoteWindow);
					if (AppUtils.isInConference()) {
						final String comd = "CYNENOR::COMMAND::JOINCONFERENCE::";
						sendCommand(call.getRemoteName(), comd + getLocalDn());
						Log.d(Tag, "Be invited and Initiator -- " + comd + getLocalDn());
					}
					// Only a call dialled from here, not an attached one, has a ringback busy
					// signal to stop.
					if (!callSession.attached)
						RingbackController.sendStopBusy();

					toggleIncomingView(false);
					setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
					populateViews();
					statusText.setVisibility(View.GONE);

					if (callTimer == null) {
						Log.d(Tag, "reset sConnectedTime");

						callTimer = (Chronometer) findViewById(R.id.chronometer);

						callTimer.setBase(SystemClock.elapsedRealtime());
						callTimer.setVisibility(View.VISIBLE);

						callTimer.start();

						MediaType mediaType = InfoCache.getInstance().getMediaType();

						if ((call != null)) {
							// Audio was expected but video was answered (answerMode 1), so remote
							// video is detached, local video is stopped and the button is marked
							// muted. A video call instead sends local video only if the mute
							// button is unselected.
							if ((mediaType == MediaType.MediaTypeAudio) &&
									(CallDirection.CallDirectionIncoming == call.getCallDirection()) && (answerMode == 1)) {

								answerMode = 2;
								CoreService.getInstance().getPhoneService().setRemoteVideoView(null);
								call.enableLocalVideo(false);
								videoMuteZone.setSelected(true);
							} else if (mediaType == MediaType.MediaTypeVideo) {
								call.enableLocalVideo(!videoMuteZone.isSelected());
							}

						}
						// Two seconds after connecting, an incoming call is asked to refresh. The
						// session is checked again because the call may have ended in between.
						Runnable refresh = new Runnable() {

							@Override
							public void run() {
								if (callSession != null && callSession.call != null) {
									if (CallDirection.CallDirectionIncoming == callSession.call.getCallDirection()) {
										callSession.call.refresh();
									}
								}
							}
						};
						App.getInstance().postDelayed(refresh, 2000);
					}

					resumeVideoIfNeeded(call);
				}

				// Every connected status that does not follow a pause, with or without remote
				// media, takes the Wi-Fi lock and switches audio to communication mode.
				acquireWifiLock();
				AudioUtils.requestAudioFocus();
				AudioUtils.setAudioMode(AudioManager.MODE_IN_COMMUNICATION);

				callSession.paused = false;
			}
		}
			break;
		case CallStatusPaused:
			// Records the pause. After the transfer hold above, the call is resumed at once and
			// the flag cleared.
			callSession.paused = true;

			if (transferInProgress) {
				call.resume();
				transferInProgress = false;
			}
			break;
		case CallStatusEnded: {
			// Resets video and mic state and releases the Wi-Fi lock before deciding how to end.
			muteVideo(true);
			setMicMuted(false);
			releaseWifiLock();

			// An end reported for a call other than the session's one resumes the session's call
			// and shows the conference failure text. It returns without updating lastCallStatus.
			if (call != callSession.call) {
				if (callSession.call != null) {
					callSession.call.resume();
					AppUtils.logAndToastWithDuration(this, Tag, Log.INFO, getString(R.string.fail_to_start_conference_text), Toast.LENGTH_SHORT);
				}
				return;
			}
			// The title is only passed on to terminateCall, which logs it. Unlisted reasons leave
			// it empty.
			String title = "";
			switch (info) {
			case ExtraInfoCallInterrupted:
				title = "Call Interrupted";
				break;
			case ExtraInfoNoResource:
				title = "No resource";
				break;
			case ExtraInfoNone:
				title = "call ended";
				break;
			case ExtraInfoPeerBusy:
				title = "Busy";
				break;
			case ExtraInfoPeerNotFound:
				title = "Not found";
				break;
			case ExtraInfoTimeout:
				title = "Time out";
				break;
			case ExtraInfoUnknown:
				title = "Unknown";
				break;
			default:
				break;
			}
			endCallWithTone(call, title);
		}
			break;
		default:
			break;
		}

		lastCallStatus = status;
	}

	/**
	 * Ends the call once and clears it from the session, the holder (for attached calls) and
	 * AppUtils, so a second call finds callSession.call null and does nothing. A conference member
	 * first sends LEAVECONFERENCE with the local number. The call timer's text, such as "02:15",
	 * is stored as the last log entry's duration.
	 */
	private void terminateCall(ClientCall call, String title) {

		if (callSession != null && callSession.call != null) {
			if (AppUtils.isInConference()) {
				final String comd = "CYNENOR::COMMAND::LEAVECONFERENCE::";
				sendCommand(call.getRemoteName(), comd + getLocalDn());
				Log.d(Tag, "endcall -- " + comd + getLocalDn());
			}

			if (statsTimer != null) {
				statsTimer.cancel();
			}

			Log.i(Tag, "terminate - message: " + title);

			call.end();
			// Broadcasts "FinishActivity" to any receivers registered under that action.
			sendBroadcast(new Intent("FinishActivity"));
			callSession.paused = false;

			if (callSession.attached) {
				ClientHolder.setClient(null);
			}

			callSession.call = null;

			AppUtils.setClientCall(null);

			if (callTimer != null) {
				CallLogFileManager.getInstance().completeLastEntry(callTimer.getText().toString());
			}

			// Audio calls stop and hide the timer here; for video calls it is left as it is.
			if (!useVideo) {
				callSession.paused = false;

				if (callTimer != null) {
					callTimer.stop();
					callTimer.setVisibility(View.GONE);
				}
			}
			// A non-empty dest signs out of the core service and opens the contact screen after
			// every terminated call.
			if (!TextUtils.isEmpty(InfoCache.getInstance().getDest())) {
				coreService.signOut();
				startActivity(new Intent(this, ConsumerContactActivity.class));
			}
			AudioUtils.adjustVolume(false);
			AudioUtils.abandonAudioFocus();
			AudioUtils.setAudioMode(AudioManager.MODE_NORMAL);
			// A conference redials dialNumber and a meeting redirect redials meetingAddress; both
			// keep the activity open. Only a plain end resets the in-conference flag and finishes.
			if (inConference)
				redialCall(dialNumber);
			else if (meetingRedirect) {
				redialCall(meetingAddress);
				outgoing = false;
				meetingRedirect = false;
			} else {
				AppUtils.setInConference(false);
				finish();
			}
		}
	}

	/**
	 * Places a new video call to the number and swaps it into the session and the app-wide current
	 * call. inConference is cleared while the app flag stays set, so the next termination finishes
	 * the screen unless a meeting redirect is pending.
	 */
	private void redialCall(String redialNumber) {

		CoreService.getInstance().getPhoneService().setRemoteVideoView(null);
		transferCall = coreService.getPhoneService().makeCall(redialNumber, MediaType.MediaTypeVideo, instance);
		callSession.call = transferCall;

		AppUtils.setClientCall(transferCall);

		inConference = false;
		AppUtils.setInConference(true);
	}

	/**
	 * A call that was connected, paused or attached ends at once, and an incoming one is first
	 * marked missed in the log. A call that never connected plays the busy tone for 3 seconds,
	 * then stops it and terminates.
	 */
	private void endCallWithTone(final ClientCall call, final String title) {
		// play the busy tone locally when the call ended before it was connected

		NotificationHelper.cancelIncomingCall(getApplicationContext());

		if (lastCallStatus == CallStatus.CallStatusConnected || callSession.paused || callSession.attached) {
			if (call != null && call.getCallDirection().equals(CallDirection.CallDirectionIncoming)) {
				CallLogFileManager.getInstance().markLastMissed();
			}

			terminateCall(call, title);
		} else {

			Log.d(Tag, "Call ended, play busy tone");

			Runnable runnable = new Runnable() {

				@Override
				public void run() {

					RingbackController.sendStopBusy();
					terminateCall(call, title);

				}
			};
			App.getInstance().postDelayed(runnable, 3000);

			RingbackController.startBusyTone(RingbackBackgroundService.ToneType.Beasy);
		}
	}

	private void setLoudSpeaker(boolean speakerOn) {
		AudioUtils.setLoudSpeaker(speakerOn);
	}

	/**
	 * Acts only when the state changes, so repeated calls do not reselect the camera.
	 */
	private void setCameraOn(boolean on) {

		if (on != cameraButton.isSelected()) {
			cameraButton.setSelected(on);
			setCameraId(on);
		}
	}

	/**
	 * Camera 0 when on, 1 when off. The value is pushed straight to the phone service.
	 */
	private void setCameraId(boolean on) {

		cameraId = on ? 0 : 1;
		CoreService.getInstance().getPhoneService().setCamera(cameraId);
	}

	/**
	 * Resets only the icon state, not the torch itself.
	 */
	private void setLightVisible(boolean visible) {
		lightImage.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		setFlashState(false);

	}

	/**
	 * The button state is updated only when a call exists, so it always matches what was sent to
	 * the SDK.
	 */
	private void setMicMuted(boolean mute) {
		final ClientCall call = callSession.call;
		if (call != null) {
			call.enableLocalAudio(!mute);
			audioMuteZone.setSelected(mute);
		}

	}

	/**
	 * Muting stops local video and hides the flash icon. Unmuting re-routes remote video, forces
	 * the speaker on and raises the volume. It then enables local video 100 ms later, checking the
	 * session again since the call may end in between, and shows the flash icon only for camera 0.
	 */
	private void muteVideo(final boolean mute) {

		Log.d(Tag, "muteVideo - mute: " + mute);
		final ClientCall call = callSession.call;

		if (call != null) {

			Log.i(Tag, "muteVideo: audio muted: " + call.isAudioMuted() + ", video mute: " + call.isVideoMuted());

			videoMuteZone.setSelected(mute);
			setSelfVisible(!mute);
			callSession.videoEnabled = !mute;

			if (mute) {
				call.enableLocalVideo(false);
				setLightVisible(false);
			} else {
				if (remoteWindow != null) {
					CoreService.getInstance().getPhoneService().setRemoteVideoView(remoteWindow);
				}

				setSpeaker(true);
				AudioUtils.adjustVolume(true);
				Runnable runnable = new Runnable() {

					@Override
					public void run() {
						if ((callSession != null) && (callSession.call != null)) {
							callSession.call.enableLocalVideo(true);
						}
					}
				};
				App.getInstance().postDelayed(runnable, 100);
				if (cameraId == 0)
					lightImage.setVisibility(View.VISIBLE);

			}
		}
	}

	/**
	 * Acts only on a change, so the button and loudspeaker state cannot drift apart.
	 */
	private void setSpeaker(boolean on) {

		if (speakerButton.isSelected() != on) {
			speakerButton.setSelected(on);
			setLoudSpeaker(on);
		}

	}

	/**
	 * Ringing shows the same dialling text as originating. Other statuses, and null, leave the
	 * text unchanged.
	 */
	private void updateStatusText(CallStatus status) {

		if (status != null) {

			switch (status) {
			case CallStatusOriginating:
				statusText.setText(R.string.call_status_dialling);
				break;
			case CallStatusIncoming:
				statusText.setText(R.string.call_status_incoming);
				break;
			case CallStatusRinging:
				statusText.setText(R.string.call_status_dialling);
				break;
			case CallStatusConnected:
				statusText.setText(R.string.call_status_connected);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * The toast is posted to the main-looper handler instead of shown directly, so it runs on the
	 * UI thread whatever thread reports the loss.
	 */
	@Override
	public void onCoreStatusChanged(Common.CoreStatus status, Common.ExtraInfo info) {

		switch (status) {
		case CoreStatusDisconnected:
			handler.obtainMessage(CONNECTION_LOST_PROMPT, "Connection lost").sendToTarget();
			break;
		default:
			break;
		}
	}

	/**
	 * Commands are matched by substring. DOWNLOADFILE carries a file id and a base64 name; the
	 * decoded name must resolve inside the files folder, or the download is dropped.
	 * JOINCONFERENCE is answered with INCONFERENCE plus the local number. SETASMASTER and
	 * CANCELMASTER aimed at this number send DTMF 'A' or 'B' on the current call.
	 */
	@Override
	public void onMessageReceived(String from, String message) {
		if (from == null || message == null) {
			return;
		}

		if (message.contains("CYNENOR::COMMAND::DOWNLOADFILE::")) {

			String fileId = extractField(message, 3);
			String fileName = AppUtils.base64Decode(extractField(message, 4));
			String filesPath = StoragePaths.getFilesPath();
			// A null decoded name skips the folder check and goes to the downloader as it is.
			if (fileName != null && !isInsideFolder(filesPath, fileName)) {
				Log.w(Tag, "ignoring download with invalid file name");
				return;
			}
			fileDownloader.downloadFile(fileId, fileName, filesPath);
		}
		else if (message.contains("CYNENOR::COMMAND::JOINCONFERENCE::")) {
			String callerNumber = AppUtils.extractUserPart(from);
			Log.d(Tag, "join conf number: " + callerNumber);
			String comd = "CYNENOR::COMMAND::INCONFERENCE::";
			sendCommand(callerNumber, comd + getLocalDn());

			Log.d(Tag, "in conference -- " + comd);
		}
		else if (message.contains("CYNENOR::COMMAND::SETASMASTER::")) {
			// For non-download messages, extractField returns everything from the first '2'
			// onward. That text must equal the local number exactly.
			String number = extractField(message, 2);
			if (number.equals(getLocalDn())) {
				if (callSession.call != null) {
					callSession.call.sendDtmf('A');
				}
			}
		}
		else if (message.contains("CYNENOR::COMMAND::CANCELMASTER::")) {

			String number = extractField(message, 2);
			if (number.equals(getLocalDn())) {
				if (callSession.call != null) {
					callSession.call.sendDtmf('B');
				}
			}

		}
	}

	/**
	 * Commands arriving through this callback are ignored.
	 */
	@Override
	public void onCommandReceived(String from, String message) {
	}

	/**
	 * The back key is swallowed, so the screen closes only through its call-ending paths.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * CONNECTION_LOST_PROMPT and INCOMING_TITLE are handler message codes. NOT_INITED, INITED and
	 * RESUMED are initState stages, a separate set.
	 */
	private static final int CONNECTION_LOST_PROMPT = -1;
	private static final int INCOMING_TITLE = 0;
	private static final int NOT_INITED = 0;
	private static final int INITED = 1;
	private static final int RESUMED = 2;
	private static final String Tag = "InCallActivity";

	/**
	 * Posts onto the main looper, so messages sent from SDK callbacks are handled on the UI
	 * thread.
	 */
	private final MessageHandler handler = new MessageHandler(this);

	/**
	 * Holds the activity weakly, so queued messages do not keep a destroyed screen alive.
	 * onDestroy also removes any pending ones.
	 */
	private static class MessageHandler extends Handler {
		private final WeakReference<InCallActivity> activityRef;

		MessageHandler(InCallActivity activity) {
			super(Looper.getMainLooper());
			activityRef = new WeakReference<InCallActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final InCallActivity activity = activityRef.get();
			switch (msg.what) {
			case CONNECTION_LOST_PROMPT:
				AppUtils.logAndToast(activity, Tag, Log.ERROR, (String) msg.obj);
				break;

			case INCOMING_TITLE:
				Toast.makeText(activity, R.string.incoming_title, Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * paused mirrors the SDK's paused status. attached marks a call taken from ClientHolder rather
	 * than dialled here; that changes ringback handling and clears the holder on end. videoEnabled
	 * follows the video mute button.
	 */
	private class CallSession {
		ClientCall call;
		boolean paused;
		boolean attached;
		boolean videoEnabled;

		CallSession(ClientCall call, boolean attached) {
			this.call = call;
			paused = false;
			this.attached = attached;
		}

		/**
		 * Stops status callbacks to this screen before the call reference is dropped.
		 */
		void release() {
			if (call != null) {
				call.setCallStatusListener(null);
			}
			call = null;
		}
	}

	/**
	 * Returns the old visibility for later restoring. A null view yields INVISIBLE, so it is
	 * restored as invisible.
	 */
	private int setVisibilityReturningOld(View view, int visibility) {

		int oldVisibility = View.INVISIBLE;

		if (view != null) {
			oldVisibility = view.getVisibility();

			if (oldVisibility != visibility) {
				view.setVisibility(visibility);
			}
		}

		return oldVisibility;
	}

	private void setVisibilityIfChanged(View view, int visibility) {
		if (view != null && view.getVisibility() != visibility) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * Creates one listener and reuses it, so stopListenPhoneState can unregister the same
	 * instance.
	 */
	private void listenPhoneState() {
		if (activityRef.get() != null) {
			TelephonyManager manager = (TelephonyManager) activityRef.get().getSystemService(Context.TELEPHONY_SERVICE);
			if (manager != null) {
				if (phoneListener == null)
					phoneListener = new PhoneCallListener();

				manager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		}
	}

	/**
	 * LISTEN_NONE stops all callbacks to the listener registered in listenPhoneState.
	 */
	private void stopListenPhoneState() {
		TelephonyManager manager = (TelephonyManager) activityRef.get().getSystemService(Context.TELEPHONY_SERVICE);

		if (manager != null && phoneListener != null) {
			manager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	/**
	 * Reports false when the telephony service is unavailable, which keeps resumeCall from
	 * resuming.
	 */
	private boolean isPhoneIdle() {

		boolean idle = false;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			idle = manager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
		}

		return idle;
	}

	/**
	 * Does nothing while the native phone is still busy. Otherwise it reattaches video for a held
	 * video call and resumes it. It then restores audio focus and communication mode, the saved
	 * visibilities and the hold flag, and hides the resume button.
	 */
	private void resumeCall() {

		if (isPhoneIdle()) {
			final ClientCall call = callSession.call;
			if (call != null) {
				if (callSession.videoEnabled && call.getCallStatus().equals(CallStatus.CallStatusPaused))
					attachRemoteVideo();

				call.resume();

				AudioUtils.requestAudioFocus();
				AudioUtils.setAudioMode(AudioManager.MODE_IN_COMMUNICATION);

				setVisibilityIfChanged(selfViewOne, savedSelfOneVisibility);
				if (callSession != null)
					callSession.paused = false;

				onHold = false;
				resumeButton.setVisibility(View.INVISIBLE);

				setVisibilityIfChanged(callControlsZone, savedControlsVisibility);
				setVisibilityIfChanged(statusBarLayout, savedStatusVisibility);

				// The speaker is switched back on directly through setLoudSpeaker. The speaker
				// button's selected state is left as it was.
				if (speakerWasOn) {
					setLoudSpeaker(true);
				}
			}
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		Log.d(Tag, "onAccuracyChanged");
	}

	/**
	 * A reading under 1 counts as near. Near stops local video for a connected, unmuted video call
	 * and turns the flash icon off. Far restarts local video only if the SDK has it muted and the
	 * user has not. Example: a sensor reading 0 when covered dims the screen, and any reading of 1
	 * or more restores it.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			final float distance = event.values[0];

			Log.d(Tag, "onSensorChanged - values: " + distance);

			// something close to the proximity sensor: dim the screen
			boolean dim = distance < 1;
			final ClientCall call = callSession.call;

			if (dim) {

				if (call != null && call.getCallStatus() == CallStatus.CallStatusConnected
						&& call.getMediaType() == MediaType.MediaTypeVideo && !call.isVideoMuted()) {
					call.enableLocalVideo(false);
					if (lightImage.getVisibility() == View.VISIBLE)
						setFlashState(false);
				}

			} else {
				if (call != null && call.getCallStatus() == CallStatus.CallStatusConnected
						&& call.getMediaType() == MediaType.MediaTypeVideo && call.isVideoMuted()
						&& !videoMuteZone.isSelected())
					call.enableLocalVideo(true);

			}

			setScreenDim(dim);
		}
	}

	/**
	 * From API 18, brightness goes to off while near and to full when far, and the keep-screen-on
	 * flag is reapplied. Older versions only hide the controls.
	 */
	private void setScreenDim(boolean dim) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			final WindowManager.LayoutParams params = getWindow().getAttributes();
			params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			params.screenBrightness = dim ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
			getWindow().setAttributes(params);
		}
		screenDimmed = dim;
		setControlsVisible(!dim);
	}

	/**
	 * Level 1 shows the lit icon and 0 the unlit one. Only the icon and flashOn change; setFlash
	 * moves the torch.
	 */
	private void setFlashState(boolean on) {

		if (on != flashOn) {
			lightImage.setImageLevel(on ? 1 : 0);
			flashOn = on;
		}
	}

	/**
	 * Result of the lookup started in populateViews. It stores the mobile number and rewrites the
	 * last log entry's address. It also refreshes the labels and records the mobile-to-number pair
	 * so InfoCache can resolve it later.
	 */
	@Override
	public void showCheckInfo(CheckInfo info) {

		mobile = info.getMobile();

		if (callSession != null && callSession.call != null){
			CallLogFileManager.getInstance().updateLastEntryAddress(callSession.call, mobile);
		}

		updateRemoteName();

		DnRecordManager.getInstance().appendRecord(mobile, info.getDn());
		DnRecordManager.getInstance().loadRecords();
		InfoCache.getInstance().resolveCheckDns();

	}

	@Override
	public void showNotFound() {
		// The callee label keeps the name it shows.
	}

	/**
	 * Shows the progress panel. onComplete and onFail hide it again.
	 */
	@Override
	public void onDownloadStart() {

		Log.d(Tag, "start download");
		downloadDialog.setVisibility(View.VISIBLE);
	}

	public void onDownloadCancelled() {

	}

	/**
	 * Progress is posted to the UI thread before the percent label is written.
	 */
	@Override
	public void onProgress(final int progress) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressRate.setText(progress + "%");
			}
		});
	}

	/**
	 * findByMobile returns a name and a count string. With a name and count "0", only the name is
	 * shown; with a name and any other count, the name is joined to the count by the "or" and
	 * "others" strings. With no name, the mobile number is shown. Example: ["Sales", "2"] gives
	 * Sales, the or-string, 2 and the others-string.
	 */
	private void updateRemoteName() {

		String[] infos = InfoCache.getInstance().findByMobile(mobile);
		final String name = infos[0];

		if (TextUtils.isEmpty(name)) {
			calleeText.setText(mobile);
			setIncomingNumberText(mobile);
		} else {

			if (infos[1].equals("0")) {
				calleeText.setText(name);
				setIncomingNumberText(name);
			} else {
				calleeText.setText(name+getResources().getString(R.string.or)+infos[1]+getResources().getString(R.string.others));
				setIncomingNumberText(name+getResources().getString(R.string.or)+infos[1]+getResources().getString(R.string.others));
			}
		}
	}

	/**
	 * The local number, appended to every conference command.
	 */
	private String getLocalDn() {

		return CoreService.getInstance().getPhoneService().getDn();

	}

	/**
	 * Resets the progress panel and remembers the name. Names containing .jpg or .png in either
	 * case are decoded and shown on this screen. Other files open in an external viewer. From
	 * Android 7.0 that uses a FileProvider content URI with read permission, because file URIs may
	 * not be shared with other apps there.
	 */
	@Override
	public void onComplete(final String fileName) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				downloadDialog.setVisibility(View.GONE);
				progressRate.setText("0%");

			}
		});

		this.fileName = fileName;

		if (this.fileName.contains(".jpg") || this.fileName.contains(".png") || this.fileName.contains(".JPG") || this.fileName.contains(".PNG")) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					saveDir = StoragePaths.getFilesPath();
					photoBitmap = BitmapFactory.decodeFile(saveDir + InCallActivity.this.fileName);
					pictureView.setImageBitmap(photoBitmap);
					needsVideoRefresh = false;
					setPictureVisible(true);
				}
			});
		} else {

			try {
				Intent openFileIntent = new Intent(Intent.ACTION_VIEW);

				openFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				String type = FileUtils.getMimeType(this.fileName);
				if (type == "*/*") {
					showMessage(getResources().getString(R.string.unsupport_type));
				} else {
					File file = new File(StoragePaths.getFilesPath() + this.fileName);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

						openFileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

						Uri contentUri = FileProvider.getUriForFile(this, App.getInstance().getPackageName()
								+ ".fileprovider", file);
						openFileIntent.setDataAndType(contentUri, type);
					} else {
						openFileIntent.setDataAndType(Uri.fromFile(file), type);
					}

					startActivity(openFileIntent);
				}
			} catch (Exception e) {

				showMessage(getResources().getString(R.string.no_open_file));
				Log.d(Tag, "" + e);
			}

		}
	}

	/**
	 * The file id is not needed, so this delegates to the one-name version.
	 */
	@Override
	public void onComplete(String fileName, String id) {
		onComplete(fileName);
	}

	/**
	 * Hides the progress panel on the UI thread and shows the failure text.
	 */
	@Override
	public void onFail(final String msg) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				downloadDialog.setVisibility(View.GONE);
				showMessage(msg);
			}
		});
	}

	/**
	 * Uses a one-button dialog when the window has focus, and a toast otherwise.
	 */
	private void showMessage(String message) {

		if (hasWindowFocus()) {
			ConfirmDialogFragment
					.newInstanceWithMessage(StyledDialogFragment.DialogType.singleButton, message)
					.show(getFragmentManager(), "");
		} else {
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Stops local video unless it is already muted. It then opens the photograph screen after a
	 * one-second pause on the calling thread.
	 */
	private void takePicture() {

		if (!localVideoMuted)
			callSession.call.enableLocalVideo(false);

		needsVideoRefresh = false;

		Intent photoIntent = new Intent();
		photoIntent.setClass(this, PhotographActivity.class);
		photoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {

			Thread.sleep(1000);

		} catch (Exception e) {
			e.printStackTrace();
		}
		startActivity(photoIntent);

	}

	/**
	 * Splits on "::". "CYNENOR::COMMAND::DOWNLOADFILE::id::name" gives [CYNENOR, COMMAND,
	 * DOWNLOADFILE, id, name], so index 3 is the file id and index 4 is the encoded name. An
	 * index past the last field yields null.
	 */
	private String extractField(String message, int fieldIndex) {

		final String deli = "::";
		String substring = null;

		if (message.contains("CYNENOR::COMMAND::DOWNLOADFILE::")) {

			String[] fields = message.split(deli);

			if (fields.length <= fieldIndex)
				substring = null;
			else
				substring = fields[fieldIndex];

		} else {
			substring = message.substring(message.indexOf("2"), message.length());

		}

		return substring;
	}

	/**
	 * Resolves both paths canonically, so ".." segments and links are followed before comparing.
	 * The trailing separator keeps a sibling folder whose name merely starts with the same text
	 * from matching. Example: folder "/data/f/" and name "../x" resolve to "/data/x", which fails.
	 * An empty name resolves to "/data/f", which also fails, and an IOException gives false.
	 */
	private boolean isInsideFolder(String folder, String name) {
		try {
			String base = new File(folder).getCanonicalPath();
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			String target = new File(folder + name).getCanonicalPath();
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Sends the command as a text message to the destination through the SDK's message service.
	 */
	private void sendCommand(String destination, String command) {

		CoreService.getInstance().getMessageService().sendMessage(destination, command);
	}

	/**
	 * Shows the panel and refreshes it right away, then once a second on the UI thread. Each start
	 * makes a new timer; the mute-tap trigger starts one only while the panel is hidden.
	 */
	private void startStats() {

		speedLayout.setVisibility(View.VISIBLE);
		statsTimer = new Timer();
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshStats();

					}
				});
			}
		};

		statsTimer.schedule(timerTask, 0, 1000);

	}

	/**
	 * Does nothing once the call is gone. Counts, loss, jitter and delay are cut to whole numbers,
	 * and speeds keep one decimal.
	 */
	private void refreshStats() {

		if (callSession == null || callSession.call == null) {
			return;
		}

		final ClientCall call = callSession.call;
		CallStatsistics stats = call.getCallStatsistics(MediaType.MediaTypeAudio);
		int packetSent = (int) stats.getPacket_sent();
		int packetRecv = (int) stats.getPacket_recv();
		int packetLossRate = (int) stats.getCum_packet_loss();
		int jitter = (int) stats.getJitter();
		String downSpeed = formatKbps(stats.getDownload_bandwidth());
		String upSpeed = formatKbps(stats.getUpload_bandwidth());
		int tripDelay = (int) stats.getRound_trip_delay();
		audioPacketSent.setText("" + packetSent);
		audioPacketRecv.setText("" + packetRecv);
		audioLossRate.setText("" + packetLossRate);
		audioJitter.setText(jitter + " ms");
		audioDownloadSpeed.setText(downSpeed + " Kbit/s");
		audioUploadSpeed.setText(upSpeed + " Kbit/s");
		audioTripDelay.setText("" + tripDelay);

		CallStatsistics videoStats = call.getCallStatsistics(MediaType.MediaTypeVideo);
		int vPacketSent = (int) videoStats.getPacket_sent();
		int vPacketRecv = (int) videoStats.getPacket_recv();
		int vPacketLossRate = (int) videoStats.getCum_packet_loss();
		int vJitter = (int) videoStats.getJitter();
		String vDownSpeed = formatKbps(videoStats.getDownload_bandwidth());
		String vUpSpeed = formatKbps(videoStats.getUpload_bandwidth());
		int vTripDelay = (int) videoStats.getRound_trip_delay();
		videoPacketSent.setText("" + vPacketSent);
		videoPacketRecv.setText("" + vPacketRecv);
		videoLossRate.setText("" + vPacketLossRate);
		videoJitter.setText(vJitter + " ms");
		videoDownloadSpeed.setText(vDownSpeed + " Kbit/s");
		videoUploadSpeed.setText(vUpSpeed + " Kbit/s");
		videoTripDelay.setText("" + vTripDelay);
	}

	/**
	 * One decimal, in the default locale. Example: 12.345 gives "12.3"; locales with a decimal
	 * comma give "12,3".
	 */
	private String formatKbps(float num) {

		return String.format("%.1f", num);
	}
}
