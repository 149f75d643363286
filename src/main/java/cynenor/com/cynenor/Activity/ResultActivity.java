/*
 * Runs the main tabbed screen: a ViewPager of contact and call log tabs (plus conversation and
 * dial pad tabs on pads) tied to a TabLayout, under a toolbar title that shows the core connection
 * status. SipHelper status callbacks, registered in onResume and removed in onPause, lead to
 * refreshConnectionUi. That method toggles the loading bar, rewrites the title and, once
 * connecting ends, stops the refreshing of fragments queued by onFragmentRefresh. When no session
 * key is cached, onResume rebuilds the login from the stored login result and then updates the
 * contact fragment or finishes. On pads a broadcast hooks up ImHistoryManager and creates the
 * badge that updateBadge places over the conversation tab.
 */
package cynenor.com.cynenor.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import cynenor.com.cynenor.AppPreferences;
import cynenor.com.cynenor.AppUtils;
import cynenor.com.cynenor.Fragment.BaseFragment;
import cynenor.com.cynenor.Fragment.CallLogFragment;
import cynenor.com.cynenor.Fragment.ContactFragment;
import cynenor.com.cynenor.R;
import cynenor.com.cynenor.adapter.TabFragmentPagerAdapter;
import cynenor.com.cynenor.callback.ChatHost;
import cynenor.com.cynenor.callback.CallLogListener;
import cynenor.com.cynenor.callback.ConnectionListener;
import cynenor.com.cynenor.bean.RequestInfo;
import cynenor.com.cynenor.helper.ActivityStack;
import cynenor.com.cynenor.helper.ImHistoryManager;
import cynenor.com.cynenor.helper.InfoCache;
import cynenor.com.cynenor.helper.SettingsFlags;
import cynenor.com.cynenor.helper.SipHelper;
import cynenor.com.cynenor.storage.CallLogFileManager;
import cynenor.com.cynenor.view.BadgeView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import us.talnevel.sdk.Common;
import us.talnevel.sdk.CoreService;

/**
 * Implements several listener interfaces so the call log manager, SipHelper, ImHistoryManager and
 * the tab fragments can call back into one object. The SipHelper listener is paired
 * onResume/onPause, and the call log and message listeners are removed in onDestroy.
 */
public class ResultActivity extends BaseActivity implements View.OnClickListener, CallLogFileManager.CallLogChangeListener, ConnectionListener, ChatHost, CallLogListener {
    private final static String TAG = "ResultActivity";

    private TabFragmentPagerAdapter tabAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private TextView titleView;
    private LinearLayout disconnectedLayout;
    private ProgressBar loadingBar;
    private ImageButton plusButton;
    private ImageView popupSettingRedPoint;
    private Button meetingRoomButton, settingButton, conferenceRoomButton, favoritesButton;
    private PopupWindow plusPopup;
    private ImageView plusSettingRedPoint;
    /**
     * Title of the selected tab, which refreshTitle decorates with the connection state. While
     * empty, refreshTitle fills it from the pager's current tab text.
     */
    private String currentTabTitle = "";
    /**
     * Created only in NativeContactsReceiver, so it exists only after the pad broadcast has
     * arrived.
     */
    private BadgeView badgeView;
    /**
     * Assigned only by NativeContactsReceiver; onDestroy releases it and drops its listeners on
     * pads when it is non-null.
     */
    private ImHistoryManager contactManager;
    /**
     * Display width in pixels, read once in onCreate and used to size the badge's right margin.
     */
    private int screenWidth;

    /**
     * Registered only on pads, and onDestroy unregisters it under the same pad check.
     */
    private NativeContactsReceiver nativeContactsReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        // Pushes this instance onto the shared ActivityStack; onDestroy calls finishActivity for
        // the same instance.
        ActivityStack.getInstance().push(this);

        // Views must be bound here, before the red point, toolbar and pager code below touches
        // them.
        assignViews();

        // The red point shows only when a download link is cached. The popup point and the settings
        // upgrade row follow the same rule.
        if (!TextUtils.isEmpty(InfoCache.getInstance().getDownloadLink())) {
            plusSettingRedPoint.setVisibility(View.VISIBLE);
        } else {
            plusSettingRedPoint.setVisibility(View.GONE);
        }

        // An empty toolbar title leaves titleView as the only visible title text.
        toolbar.setTitle("");
        titleView.setText(getResources().getString(R.string.contact));
        setSupportActionBar(toolbar);

        // Tab order fixes the positions used elsewhere: 0 contacts, 1 call log, 2 conversation, 3
        // dial pad. refreshContactFragment, refreshCallLog and updateBadge rely on these indexes.
        tabAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager());
        tabAdapter.addTitle(getString(R.string.contact));
        tabAdapter.addTitle(getString(R.string.call_log));
        if (AppPreferences.isPad()) {
            tabAdapter.addTitle(getString(R.string.conversation));
        }
        if (AppPreferences.isPad()) {
            tabAdapter.addTitle(getString(R.string.dial_pad));
        }
        // Pads get an offscreen limit of 4 and phones 2, which is at least the tab count minus
        // one, so every tab page stays within the retained range.
        int limit = (AppPreferences.isPad()) ? 4 : 2;
        viewPager.setOffscreenPageLimit(limit);
        viewPager.setAdapter(tabAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // On pads the dial pad tab (index 3) starts selected; phones start with the contacts icon
        // highlighted. The custom selection listener is installed after this, so this first
        // selection does not run it.
        if (AppPreferences.isPad()) {
            tabLayout.getTabAt(3).select();
            updateTabIcons(3);
        }else{
            updateTabIcons(0);
        }

        // Chooses the highlighted icon by comparing the tab text with string resources rather than
        // by position. It refreshes the call log when that tab is chosen, then stores the title,
        // rewrites the toolbar text and moves the pager.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getText() != null) {
                    Log.d(TAG, "onTabSelected: " + tab.getText().toString());
                }
                System.gc();
                if (tab.getText().equals(getString(R.string.dial_pad))) {
                    updateTabIcons(3);
                } else if (tab.getText().equals(getString(R.string.conversation))) {
                    updateTabIcons(2);
                } else if (tab.getText().equals(getString(R.string.call_log))) {
                    refreshCallLog();
                    updateTabIcons(1);
                } else {
                    updateTabIcons(0);
                }
                currentTabTitle = tab.getText().toString();
                refreshTitle();
                // Moves the pager to the selected tab from within this handler, so the page
                // follows every tab selection.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getText() != null) {
                    Log.d(TAG, "onTabUnselected: " + tab.getText().toString());
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // A reselect only records the title again; icons and the toolbar title are left as
                // they are.
                if (tab.getText() != null) {
                    String title = tab.getText().toString();
                    Log.d(TAG, "onTabReselected: " + title);
                    currentTabTitle = title;
                }
            }
        });
        // Keeps this activity informed of call log changes until onDestroy removes it.
        CallLogFileManager.getInstance().addListener(this);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Raw display width in pixels, for example 1080 on a 1080-wide screen, with no conversion
        // to dp.
        screenWidth = windowManager.getDefaultDisplay().getWidth();

        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlusPopup();
            }
        });

        // Only pads listen for the "native_contacts" action, which sets up the message history
        // manager and badge.
        if(AppPreferences.isPad()){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("native_contacts");
            nativeContactsReceiver = new NativeContactsReceiver();
            registerReceiver(nativeContactsReceiver,intentFilter);
        }
    }

    /**
     * The first call inflates the popup, binds its buttons and sets the red point. Later calls
     * only show the same popup again, so the red point is not re-checked. Both branches drop it
     * 215 dp (converted by AppUtils.dpToPx) right of the toolbar's left edge and 20 px up.
     */
    private void showPlusPopup() {
        if (plusPopup == null) {
            View v = getLayoutInflater().inflate(R.layout.plus_layout_resultactivity, null);
            plusPopup = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // A background drawable is set so the focusable popup can be dismissed by touching
            // outside it.
            plusPopup.setBackgroundDrawable(new ColorDrawable());
            plusPopup.showAsDropDown(toolbar, AppUtils.dpToPx(this, 215f), -20);
            popupSettingRedPoint = (ImageView) v.findViewById(R.id.setting_red_point);
            if (!TextUtils.isEmpty(InfoCache.getInstance().getDownloadLink())) {
                popupSettingRedPoint.setVisibility(View.VISIBLE);
            } else {
                popupSettingRedPoint.setVisibility(View.GONE);
            }

            meetingRoomButton = (Button) v.findViewById(R.id.plus_meeting_room_result_activity);
            settingButton = (Button) v.findViewById(R.id.plus_setting_result_activity);
            conferenceRoomButton = (Button) v.findViewById(R.id.plus_conference_room_result_activity);
            favoritesButton = (Button) v.findViewById(R.id.plus_favorites_result_activity);
            meetingRoomButton.setOnClickListener(this);
            settingButton.setOnClickListener(this);
            conferenceRoomButton.setOnClickListener(this);
            favoritesButton.setOnClickListener(this);
            // On pads the conference button gets a different text colour, and onClick ignores it
            // there.
            if(AppPreferences.isPad()){
                conferenceRoomButton.setTextColor(getResources().getColor(R.color.EC07));
            }
        } else {
            plusPopup.showAsDropDown(toolbar, AppUtils.dpToPx(this, 215f), -20);
        }
    }

    /**
     * Highlights exactly one index; for example position 1 gives the call log highlight and plain
     * icons for the other three. On phones getTabAt(2) and getTabAt(3) return null because only
     * two tabs exist, and setTabIcon skips them.
     */
    private void updateTabIcons(int position) {
        int contactIcon = position == 0 ? R.drawable.contact_highligh : R.drawable.tab_icon_contact;
        int callLogIcon = position == 1 ? R.drawable.call_log_highlight : R.drawable.tab_icon_call_history;
        int messageIcon = position == 2 ? R.drawable.message_highlight : R.drawable.tab_icon_message;
        int dialPadIcon = position == 3 ? R.drawable.dial_pad_highlight : R.drawable.tab_icon_dial_pad;
        setTabIcon(tabLayout.getTabAt(0), contactIcon);
        setTabIcon(tabLayout.getTabAt(1), callLogIcon);
        setTabIcon(tabLayout.getTabAt(2), messageIcon);
        setTabIcon(tabLayout.getTabAt(3), dialPadIcon);
    }

    private void setTabIcon(TabLayout.Tab tab, int resId) {
        if (tab != null) {
            tab.setIcon(resId);
        }
    }

    /**
     * Returns an empty string when the tab layout, the tab or its text is missing, which leaves
     * refreshTitle with an empty title.
     */
    private String getTabTitle(int position) {
        String res = "";
        if (tabLayout != null) {
            if (tabLayout.getTabAt(position) != null) {
                TabLayout.Tab tab = tabLayout.getTabAt(position);
                if (tab != null) {
                    if (tab.getText() != null) {
                        res = tab.getText().toString();
                    }
                }
            }
        }
        return res;
    }

    private void assignViews() {
        viewPager = (ViewPager) findViewById(R.id.view_page);
        tabLayout = (TabLayout) findViewById(R.id.tab);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.title);
        loadingBar = (ProgressBar) findViewById(R.id.connection_loading);
        disconnectedLayout = (LinearLayout) findViewById(R.id.disconnected_text);
        plusButton = (ImageButton) findViewById(R.id.plus_result_activity);
        plusSettingRedPoint = (ImageView) findViewById(R.id.plus_setting_red_point);
    }

    /**
     * Connecting replaces the title with the connecting text; disconnected and idle append the
     * disconnected text in parentheses and show the disconnected banner. Any other status leaves
     * the title as it is and hides the banner. The banner's visibility is only set when it
     * actually changes.
     */
    private void refreshTitle() {
        if (currentTabTitle.length() <= 0) {
            currentTabTitle = getTabTitle(viewPager.getCurrentItem());
        }
        int disconnectedLayoutVisibility = View.GONE;
        Common.CoreStatus status = CoreService.getInstance().getCoreStatus();
        switch (status) {
            case CoreStatusConnecting:
                titleView.setText(getResources().getString(R.string.connecting));
                break;
            // Only the connected state shows the bare tab title and sets the logged-in flag.
            case CoreStatusConnected:
                titleView.setText(currentTabTitle);
                AppUtils.setLoggedIn(true);
                break;
            case CoreStatusDisconnected:
            case CoreStatusIdle:
                disconnectedLayoutVisibility = View.VISIBLE;
                titleView.setText(currentTabTitle + "(" + getResources().getString(R.string.disconnected) + ")");
                break;
            default:
                break;
        }
        if (disconnectedLayout.getVisibility() != disconnectedLayoutVisibility) {
            disconnectedLayout.setVisibility(disconnectedLayoutVisibility);
        }
    }

    /**
     * Back sends the user to the home screen instead of finishing, so this activity stays alive.
     */
    @Override
    public void onBackPressed() {
        goToHome();
    }

    /**
     * Each action that starts another screen also dismisses the popup. Conference starts
     * PlusContactActivity only on phones and passes a conference_type extra taken from a string
     * resource.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.plus_meeting_room_result_activity:
                break;
            case R.id.plus_setting_result_activity:
                Log.d(TAG,"press setting");
                intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                plusPopup.dismiss();
                break;
            case R.id.plus_conference_room_result_activity:
                if (!AppPreferences.isPad()) {
                    intent = new Intent();
                    intent.putExtra("conference_type", getResources().getString(R.string.plus_conference));
                    intent.setClass(this, PlusContactActivity.class);
                    startActivity(intent);
                    plusPopup.dismiss();
                }
                break;
            case R.id.plus_favorites_result_activity:
                intent = new Intent();
                intent.setClass(this, ConsumerFavoritesActivity.class);
                startActivity(intent);
                plusPopup.dismiss();
                break;
        }
    }

    /**
     * Fires the launcher's home intent; this activity itself is not finished.
     */
    private void goToHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * All four connection callbacks funnel into refreshConnectionUi, which reads the live core
     * status instead of assuming the event's state.
     */
    @Override
    public void onConnecting() {
        Log.d(TAG, "coreStatusConnecting");
        refreshConnectionUi();
    }

    @Override
    public void onConnected(String dest) {
        Log.d(TAG, "coreStatusConnected, dest = " + dest);
        refreshConnectionUi();
        refreshContactFragment();
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "coreStatusDisConnected");
        refreshConnectionUi();
    }

    @Override
    public void onConnectFailed() {
        Log.d(TAG, "coreStatusIdle");
        refreshConnectionUi();

    }

    /**
     * Does nothing before the loading bar is bound and skips setVisibility when the value is
     * unchanged.
     */
    private void setLoadingVisible(int visible) {
        if (loadingBar != null) {
            if (loadingBar.getVisibility() != visible) {
                loadingBar.setVisibility(visible);
            }
        }
    }

    /**
     * Reads the status once and uses it for both the spinner and the cleanup. Any status other
     * than connecting (connected, disconnected, idle) ends the pending fragment refreshes.
     */
    private void refreshConnectionUi() {
        Common.CoreStatus status = CoreService.getInstance().getCoreStatus();
        setLoadingVisible((status == Common.CoreStatus.CoreStatusConnecting) ? View.VISIBLE : View.GONE);
        refreshTitle();
        if (status != Common.CoreStatus.CoreStatusConnecting) {
            // when connection finished, stop the refreshing of all pending fragments
            stopPendingRefreshes();
        }

    }

    /**
     * The UI is refreshed before the status listener is added again, which catches up on any
     * connection change missed while paused.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Auto login runs only when no session key is cached. If it fails, the activity finishes.
        if (TextUtils.isEmpty(InfoCache.getInstance().getSessionKey())) {
            updateContactDisplay(tryAutoLogin());
        }
        refreshConnectionUi();
        SipHelper.getInstance().addStatusListener(this);
    }

    private void updateContactDisplay(boolean result) {
        // Success turns on both flags. The signed-in flag shows log out in settings and decides the
        // sign-out path in SettingActivity.onConfirm. The reconnect flag allows reconnects in
        // onFragmentRefresh.
        if (result) {
            // instantiateItem returns the fragment the adapter holds at position 0; only a
            // ContactFragment is updated.
            Object obj = tabAdapter.instantiateItem(viewPager, 0);
            if (obj != null) {
                if (obj instanceof ContactFragment) {
                    ((BaseFragment) obj).updateDisplay();
                }
            }
            SettingsFlags.getInstance().setSignedIn(true);
            SettingsFlags.getInstance().setReconnectEnabled(true);
        } else {
            // A failed auto login closes this screen.
            finish();
            Log.d(TAG, "updateDisplay: to login");
        }
    }

    /**
     * Called from onConnected; it does nothing unless page 0 is a ContactFragment.
     */
    private void refreshContactFragment() {
        Object obj = tabAdapter.instantiateItem(viewPager, 0);
        if (obj != null) {
            if (obj instanceof ContactFragment) {
                ((BaseFragment) obj).updateDn();
            }
        }
    }

    /**
     * Returns true only when the stored login result parses and its error code is 0. True means
     * SipHelper.initialize was called, not that the connection succeeded. An empty or unparsable
     * stored result returns false, which makes updateContactDisplay finish the activity.
     */
    private boolean tryAutoLogin() {
        boolean result = false;
        String json = AppPreferences.getLoginResult();
        RequestInfo requestInfo = AppUtils.parseRequestInfo(json);
        if (requestInfo != null) {
            if (requestInfo.getError() == 0) {
                String loginUrl = AppPreferences.getLoginUrl();
                AppUtils.applyRequestInfo(requestInfo, loginUrl);
                Map<String, String> params = AppUtils.toRegisterParams(requestInfo);
                // Passes this activity as the status callback, with empty strings for the first
                // two arguments.
                SipHelper.getInstance().initialize("", "", getApplicationContext(), params, this);
                result = true;
            }
        }
        return result;
    }

    /**
     * After this, status callbacks stop reaching the activity until onResume adds it back.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        SipHelper.getInstance().removeStatusListener(this);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Undoes the onCreate registrations: it removes this instance from ActivityStack and
        // detaches the call log listener. On pads it also releases the message manager and
        // unregisters the receiver.
        ActivityStack.getInstance().finishActivity(this);
        CallLogFileManager.getInstance().removeListener(this);
        if(AppPreferences.isPad()){
            if(contactManager!=null){
                contactManager.release();
                contactManager.removeNewMessageListener(this);
                contactManager.removeUpdateTabListener();
            }
            if(nativeContactsReceiver!=null){
                unregisterReceiver(nativeContactsReceiver);
            }
        }
        super.onDestroy();

    }

    /**
     * Example: while disconnected with the reconnect flag set, two calls for the same fragment
     * request two reconnects but queue the fragment once. With the flag cleared, nothing happens
     * and the fragment is not queued.
     */
    public void onFragmentRefresh(Fragment fragment, boolean stopWhenConnected) {
        Common.CoreStatus status = CoreService.getInstance().getCoreStatus();
        // While not connected, a reconnect is requested only if the reconnect flag is set, and the
        // fragment is queued once; the contains check prevents duplicates. When already connected,
        // the fragment's refreshing stops only if stopWhenConnected is set.
        if (status != Common.CoreStatus.CoreStatusConnected) {
            if (SettingsFlags.getInstance().isReconnectEnabled()) {
                Log.d(TAG, "reconnect");
                SipHelper.getInstance().reconnect(this);
                if (!pendingFragments.contains(fragment)) {
                    pendingFragments.add(fragment);
                }
            }
        } else if (stopWhenConnected) {
            stopRefreshing(fragment);
        }
    }

    /**
     * Fragments waiting for the connection attempt to end. stopPendingRefreshes empties it.
     */
    private ArrayList<Fragment> pendingFragments = new ArrayList<>();

    /**
     * Copies to a second list and removes afterwards, because removing from pendingFragments
     * inside its own for-each loop would throw ConcurrentModificationException.
     */
    private void stopPendingRefreshes() {
        ArrayList<Fragment> finishedList = new ArrayList<>();
        for (Fragment fragment : pendingFragments) {
            stopRefreshing(fragment);
            finishedList.add(fragment);
            Log.d(TAG, "reconnect finish");
        }
        for (Fragment fragment : finishedList) {
            pendingFragments.remove(fragment);
        }
    }

    /**
     * Fragments that are not BaseFragment are ignored.
     */
    private void stopRefreshing(Fragment fragment) {
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).stopRefreshing();
        }
    }

    /**
     * Runs when the call log tab is selected and as a listener callback. It does nothing when the
     * adapter or pager is unset or when page 1 is not a CallLogFragment.
     */
    @Override
    public void refreshCallLog() {
        Log.d(TAG, "updateCallLogList ");
        if (tabAdapter != null) {
            if (viewPager != null) {
                Object obj = tabAdapter.instantiateItem(viewPager, 1);
                if (obj != null) {
                    if (obj instanceof CallLogFragment) {
                        ((CallLogFragment) obj).refreshList();
                    }
                }
            }
        }
    }

    /**
     * Shows or hides the badge from the peer list the history manager passes in.
     */
    @Override
    public void onPeerListUpdated(List<String> dnList) {
        updateBadge(dnList);
    }

    /**
     * Ignores the flag and rebuilds the badge from the manager's current peer list.
     */
    @Override
    public void onMessagesLoaded(boolean loaded) {
        updateBadge(contactManager.getPeerDnList());
    }

    // reads the tab's view through reflection
    private View getTabView(int position){
        // Reads TabLayout.Tab's private view field; any reflection failure is logged and null is
        // returned.
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        View view = null;
        try{
            Field f = TabLayout.Tab.class.getDeclaredField("view");
            f.setAccessible(true);
            view = (View) f.get(tab);
        }catch (Exception e){
            Log.d(TAG,e.toString());
        }
        return view;

    }

    private void updateBadge(List<String> dnList) {
        // The badge goes on the conversation tab (index 2) while any contact is listed. Example: a
        // 1080 px wide screen gives 1080/13 = 83 px for the right margin.
        if(dnList.size()>0){
            View view = getTabView(2);
            badgeView.setTargetView(view);
            // Adds a top margin of 3 dp converted by dpToPx, for example 9 px at density 3.0.
            badgeView.setBadgeMargin(0,dpToPx(3),screenWidth/13,0);
            badgeView.show();
        }else{
            badgeView.hide();
        }
    }

    /**
     * Only hides the badge when the list is empty; showing it is left to updateBadge.
     */
    @Override
    public void updateTab(List<String> contacts) {
        if (contacts.size() == 0) {
            badgeView.hide();
        }
    }

    /**
     * Rounds to the nearest pixel; at density 2.625, 3 dp gives 7.875 + 0.5 = 8.375, truncated to
     * 8.
     */
    private int dpToPx(float dp){
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int)(dp*(displayMetrics.density)+0.5f);
    }

    /**
     * Inverse of dpToPx with the same rounding; at density 3.0, 90 px gives 30.5, truncated to 30.
     */
    private int pxToDp(float px){
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int)(px/(displayMetrics.density)+0.5f);
    }

    /**
     * Each broadcast fetches the manager singleton again, reloads the latest messages, calls the
     * listener setters again and replaces badgeView with a new instance.
     */
    class NativeContactsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            contactManager = ImHistoryManager.getInstance();
            contactManager.loadLatestMessages();
            contactManager.addNewMessageListener(ResultActivity.this);
            contactManager.setUpdateTabListener(ResultActivity.this);
            badgeView = new BadgeView(ResultActivity.this);
        }
    }
}
