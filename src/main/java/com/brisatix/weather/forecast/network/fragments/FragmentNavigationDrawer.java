/*
 * Builds the navigation drawer. Its rows either pass a target screen to a NavigationCallback or
 * open store, share and email actions. Toggles cover temperature unit, distance unit, time format,
 * lock screen, three daily alarms and a half-hourly ongoing notification. Initial toggle states
 * come from separate preference keys when KEY_REMEMBER is "true", otherwise from a stored Settings
 * object. onResume and an unlock broadcast re-apply some of them afterwards. Toggle listeners save
 * the new state and schedule or cancel AlarmManager entries for NotificationService and
 * AlarmService. The unlock receiver is registered in onCreateView and unregistered in onDestroy,
 * and suppressLockChange lets code set the lock screen toggle without its listener reacting.
 */
package com.brisatix.weather.forecast.network.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brisatix.lib.EmailSender;
import com.brisatix.weather.forecast.network.database.PreferenceHelper;
import com.brisatix.weather.forecast.network.helper.CountryList;
import com.brisatix.weather.forecast.network.helper.NotificationChecker;
import com.brisatix.weather.forecast.network.helper.PermissionHelper;
import com.brisatix.weather.forecast.network.helper.StoreHelper;
import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.brisatix.weather.forecast.network.models.Settings;
import com.brisatix.weather.forecast.network.service.AlarmService;
import com.brisatix.weather.forecast.network.service.NotificationService;
import com.brisatix.weather.forecast.network.service.ServiceLockScreen;
import com.brisatix.weather.forecast.network.weather.FeedbackConfig;
import com.brisatix.weather.forecast.network.widgets.WidgetProviderTrans;
import com.google.gson.reflect.TypeToken;
import com.utility.UtilsLib;
import com.weatherwidget.meteowether.R;

import java.util.Calendar;

public class FragmentNavigationDrawer extends BaseWeatherFragment implements View.OnClickListener {

    private View rootView;
    /**
     * May stay null; notifyNavigation checks it, so clicks before setNavigationCallback only run
     * their non-navigation actions.
     */
    private NavigationCallback listener;

    /**
     * Rows that start an external action pass null instead of a screen.
     */
    public interface NavigationCallback {
        void onNavigate(CountryList.Screen screen);
    }

    /**
     * The arguments bundle is empty; nothing reads it in this class.
     */
    public static FragmentNavigationDrawer newInstance() {
        Bundle args = new Bundle();
        FragmentNavigationDrawer fragment = new FragmentNavigationDrawer();
        fragment.setArguments(args);
        return fragment;
    }

    public void setNavigationCallback(NavigationCallback callback) {
        this.listener = callback;
    }

    private NotificationChecker notificationStatus;
    private ToggleButton lockScreenToggle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so initViews, called later from onCreateView, can ask whether notifications
        // are enabled.
        notificationStatus = new NotificationChecker(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        initViews();
        try {
            // Registered after initViews because the receiver uses lockScreenToggle and
            // alarmToggle. A registration failure is swallowed, and onDestroy swallows the
            // matching unregister failure.
            getActivity().registerReceiver(unlockReceiver, new IntentFilter("com.weatherwidget.meteowether.unlock"));
        } catch (Exception e) {

        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, after initViews has set the toggles. setChecked triggers a
        // toggle's listener only when its state actually changes, and the listeners are attached
        // by now.
        alarmToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        ongoingToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
    }

    public void initViews() {
        TextView tvVersion = (TextView) rootView.findViewById(R.id.tv_version);
        try {
            // Shows the package version name after the app_version label; if the lookup throws,
            // the text keeps its layout value.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            tvVersion.setText(getResources().getString(R.string.app_version) + " " + pInfo.versionName);
        } catch (Exception e) {

        }

        LinearLayout llNavigation = (LinearLayout) rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = (LinearLayout) rootView.findViewById(R.id.llHome);
        LinearLayout llShare = (LinearLayout) rootView.findViewById(R.id.llShare);
        LinearLayout llRate = (LinearLayout) rootView.findViewById(R.id.llRate);
        LinearLayout llMoreApp = (LinearLayout) rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = (LinearLayout) rootView.findViewById(R.id.llLocation);
        LinearLayout llRemoveAds = (LinearLayout) rootView.findViewById(R.id.llRemoveAds);

        LinearLayout llWeatherRadar = (LinearLayout) rootView.findViewById(R.id.llWeatherRadar);
        final ToggleButton tgTemp = (ToggleButton) rootView.findViewById(R.id.tgTemperature);
        final ToggleButton tgDistance = (ToggleButton) rootView.findViewById(R.id.tgDistance);
        final ToggleButton tgTimeFormat = (ToggleButton) rootView.findViewById(R.id.tg_time_format_menu);
        lockScreenToggle = (ToggleButton) rootView.findViewById(R.id.tg_lock_screen);
        alarmToggle = (ToggleButton) rootView.findViewById(R.id.tg_alarm);
        ongoingToggle = (ToggleButton) rootView.findViewById(R.id.tg_notifi_ongoing);

        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llRemoveAds.setOnClickListener(this);
        rootView.findViewById(R.id.llfeedback).setOnClickListener(this);
        rootView.findViewById(R.id.llReportProblem).setOnClickListener(this);
        // Remove Ads and Weather Radar keep their click listeners but start hidden, so their
        // onClick cases run only if the rows are made visible.
        llRemoveAds.setVisibility(View.GONE);

        llWeatherRadar.setOnClickListener(this);
        llWeatherRadar.setVisibility(View.GONE);

        // If no Settings is stored under KEY_SETTINGS, a default Settings supplies the initial
        // toggle values for the non-remember branch.
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {
        }.getType(), getActivity());
        if (settings == null) {
            settings = new Settings();
        }
        // Boolean.parseBoolean gives false for null or any text other than "true" (case ignored),
        // so a missing key selects the Settings branch.
        final boolean remember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER",
                getActivity()));

        // The alarm toggle accepts taps only while notifications are enabled. The ongoing state
        // set here is overwritten by either branch below. No listeners are attached yet, so none
        // of these setChecked calls saves or schedules anything.
        if (notificationStatus.isNotificationEnabled()) {
            alarmToggle.setClickable(true);
            ongoingToggle.setChecked(true);
        } else {
            alarmToggle.setClickable(false);
            ongoingToggle.setChecked(false);
        }

        if (remember) {
            tgTimeFormat.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H",
                    getActivity())));
            tgTemp.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE",
                    getActivity())));
            tgDistance.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE",
                    getActivity())));
            alarmToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", getActivity()));
            ongoingToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", getActivity())));
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        } else {
            tgTimeFormat.setChecked(settings.isTimeFormat12);
            tgTemp.setChecked(settings.isTemperatureF);
            tgDistance.setChecked(settings.isDistanceKm);
            alarmToggle.setChecked(settings.isDailyNotification);
            ongoingToggle.setChecked(settings.isOngoingNotification);
            lockScreenToggle.setChecked(settings.isLockScreen);
        }
        // The temperature, distance and time format listeners save and notify only when remember
        // is true. Otherwise the toggle flips on screen and nothing is stored or broadcast.
        tgTemp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (remember) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true",
                                getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false",
                                getActivity());
                    }
                    // Cancelling first clears the half-hourly alarm and notification 1122.
                    // Rescheduling then starts NotificationService again at once.
                    if (ongoingToggle.isChecked()) {
                        cancelNotifications();
                        scheduleNotifications();
                    }
                    // Tells observers of the temperature setting to redraw, such as the forecast
                    // fragments' onTemperatureUnitChanged.
                    FeedbackConfig.TemperatureRefresher.notifyChanged();
                }
            }
        });

        tgDistance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (remember) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "true",
                                getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "false",
                                getActivity());
                    }
                    FeedbackConfig.DistanceRefresher.notifyChanged();
                }
            }
        });

        tgTimeFormat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (remember) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true",
                                getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false",
                                getActivity());
                    }
                    // Besides notifying observers, the time format change redraws the home screen
                    // widgets and restarts the ongoing notification. No cancel is needed first
                    // because FLAG_CANCEL_CURRENT replaces the earlier PendingIntent.
                    FeedbackConfig.TimeFormat.notifyChanged();
                    refreshWidgets();
                    if (ongoingToggle.isChecked())
                        scheduleNotifications();
                }
            }
        });
        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // The flag is consumed by the first change after it is set, so exactly one
                // programmatic change is skipped.
                if (suppressLockChange) {
                    suppressLockChange = false;
                    return;
                }
                // Unchecking does not turn the lock screen off at once; the dialog asks, and Keep
                // puts the toggle back.
                if (!checked) {
                    showLockScreenOffDialog();
                } else {
                    // Without the overlay permission nothing is saved and the toggle stays
                    // checked. onActivityResult re-checks for request code 1102 and then either
                    // saves and starts the lock screen or unchecks the toggle.
                    if (WeatherUtils.canDrawOverlays(getActivity())) {
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                        startLockScreen();
                    } else {
                        WeatherUtils.requestOverlayPermission(getActivity());
                    }
                }
            }
        });
        alarmToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With notifications disabled, only a toast is shown; the toggle keeps its new
                // state on screen while the stored value and alarms stay unchanged.
                if (notificationStatus.isNotificationEnabled()) {
                    if (isChecked) {
                        scheduleDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true",
                                getActivity());
                    } else {
                        cancelDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false",
                                getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification,
                            Toast.LENGTH_LONG).show();
                }

            }
        });
        ongoingToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same gate as the alarm toggle: the ongoing notification is scheduled, cancelled
                // or saved only while notifications are enabled.
                if (notificationStatus.isNotificationEnabled()) {
                    if (isChecked) {
                        scheduleNotifications();
                        // Saved as a boolean, KEY_DAILY_NOTIFICATION as a string: PreferenceHelper
                        // keeps both as "true"/"false", so either reader agrees.
                        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                    } else {
                        cancelNotifications();
                        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification,
                            Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    /**
     * Redraws the widgets, and notifies any flipper view in them. A provider with no placed
     * widgets returns an empty id array.
     */
    private void refreshWidgets() {
        AppWidgetManager mgr = AppWidgetManager.getInstance(getActivity());
        WeatherUtils.updateWidgets(getActivity());
        mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(new ComponentName(getActivity(),
                WidgetProviderTrans.class)), R.id.adapter_view_flipper);
    }

    /**
     * Starts the lock screen service whenever the lock screen is switched on. The phone state
     * permission is requested only when it is not already held.
     */
    private void startLockScreen() {
        Toast.makeText(getActivity(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent service = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(service);
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getActivity())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getActivity());
        }
    }

    private void showLockScreenOffDialog() {
        // The dialog cannot be dismissed, so the toggle ends either off with the service stopped,
        // or back on.
        new MaterialDialog.Builder(getActivity())
                .cancelable(false)
                .content(R.string.txt_off_lock_screen)
                .positiveText(R.string.txt_turn_off)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                        getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                    }
                })
                .negativeText(R.string.txt_keep)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                        // Set before re-checking so the listener skips this change and does not
                        // re-save the setting or re-request the overlay permission.
                        suppressLockChange = true;
                        lockScreenToggle.setChecked(true);
                    }
                })
                .build()
                .show();
    }

    private ToggleButton alarmToggle;
    private ToggleButton ongoingToggle;

    /**
     * On the unlock action, reloads the lock screen and alarm toggles from preferences.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set before setChecked so that restoring the toggle does not open the off dialog or
            // request overlay permission, and cleared after it, since setChecked fires nothing
            // when the toggle already shows the stored value.
            suppressLockChange = true;
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
            suppressLockChange = false;
            // Not suppressed: if the stored value differs from the toggle, the alarm listener runs
            // and schedules or cancels the daily alarms.
            alarmToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context)));
        }
    };

    // Set before changing the lock screen toggle from code so its listener skips that change
    private boolean suppressLockChange = false;

    /**
     * Uses request code 0 and FLAG_CANCEL_CURRENT, so each call replaces the previous half-hourly
     * PendingIntent for NotificationService rather than adding a second alarm.
     */
    private void scheduleNotifications() {
        Intent notifIntent = new Intent(getActivity(), NotificationService.class);
        AlarmManager notifManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        PendingIntent notifPendingIntent = PendingIntent.getService(getActivity(), 0, notifIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar cal = Calendar.getInstance();
        // The first trigger is "now", and the service is also started directly below, so it can
        // run twice in quick succession and then every 30 minutes.
        long intendedTime = cal.getTimeInMillis();
        notifManager.setRepeating(AlarmManager.RTC_WAKEUP, intendedTime, AlarmManager.INTERVAL_HALF_HOUR, notifPendingIntent);
        getActivity().startService(new Intent(getActivity(), NotificationService.class));
    }

    private void cancelNotifications() {
        Intent notifIntent = new Intent(getActivity(), NotificationService.class);
        AlarmManager notifManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.cancel matches alarms whose intent is filter-equal (same component here),
        // so this newly built PendingIntent removes the one set in scheduleNotifications.
        PendingIntent notifPendingIntent = PendingIntent.getService(getActivity(), 0, notifIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notifManager.cancel(notifPendingIntent);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getActivity());
        // 1122 is the notification id that gets removed.
        notificationManager.cancel(1122);
    }

    private void scheduleDailyAlarms() {
        // Cancelling first keeps a repeat call from leaving extra alarms behind; the three request
        // codes then give 6:00, 12:00 and 18:00 alarms.
        cancelDailyAlarms();
        scheduleAlarm(111, 6, 0, 0);
        scheduleAlarm(112, 12, 0, 0);
        scheduleAlarm(113, 18, 0, 0);
    }

    /**
     * Targets today at the given hour; milliseconds keep their current value. If that time has
     * passed, the first delivery is tomorrow. For example, calling with hour 12 at 14:30 fires
     * tomorrow at 12:00 and then every 86,400,000 ms.
     */
    private void scheduleAlarm(int requestCode, int hour, int minute, int second) {
        Intent intent = new Intent(getActivity(), AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", hour);
        AlarmManager manager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // Intent equality ignores extras, so the distinct request code is what keeps the three
        // hourly PendingIntents from replacing one another.
        PendingIntent pintent = PendingIntent.getService(getActivity(), requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        // Strictly earlier times move to tomorrow. For example, hour 6 at 05:59 still fires today
        // at 06:00.
        if (cal.getTimeInMillis() < System.currentTimeMillis()) cal.add(Calendar.DAY_OF_MONTH, 1);
        long intendedTime = cal.getTimeInMillis();
        manager.setRepeating(AlarmManager.RTC_WAKEUP, intendedTime, AlarmManager.INTERVAL_DAY, pintent);
    }

    private void cancelDailyAlarms() {
        Intent intent = new Intent(getActivity(), AlarmService.class);
        AlarmManager manager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pintent;
        // The missing HOUR_OF_DAY extra doesn't matter, since extras are not compared; the request
        // codes 111 to 113 pick out each scheduled alarm.
        pintent = PendingIntent.getService(getActivity(), 111, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        manager.cancel(pintent);
        pintent = PendingIntent.getService(getActivity(), 112, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        manager.cancel(pintent);
        pintent = PendingIntent.getService(getActivity(), 113, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        manager.cancel(pintent);
    }

    private void notifyNavigation(CountryList.Screen screen) {
        if (listener != null) {
            listener.onNavigate(screen);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 1102, the overlay permission decides whether the lock screen turns on.
        if (requestCode == 1102) {
            if (!WeatherUtils.canDrawOverlays(getActivity())) {
                UtilsLib.showToast(getActivity(), getActivity().getString(R.string.lbl_alert_overlay_permission_denied));
                // Suppression keeps the listener from opening the turn-off dialog for this
                // programmatic uncheck.
                suppressLockChange = true;
                lockScreenToggle.setChecked(false);
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                startLockScreen();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Wrapped because registration in onCreateView may have failed, in which case
        // unregistering throws.
        try {
            getActivity().unregisterReceiver(unlockReceiver);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.llLocation:
                notifyNavigation(CountryList.Screen.MANAGER_LOCATION);
                break;
            case R.id.llHome:
                notifyNavigation(CountryList.Screen.HOME);
                break;
            case R.id.llWeatherRadar:
                notifyNavigation(CountryList.Screen.WEATHER_FORECAST);
                break;
            case R.id.llRemoveAds:
                // Passing null notifies the host before the store page opens; the same pattern is
                // used for rating, more apps, share and email.
                notifyNavigation(null);
                StoreHelper.openProVersion(getActivity());
                break;
            case R.id.llRate:
                notifyNavigation(null);
                StoreHelper.rateApp(getActivity());
                break;
            case R.id.llMoreApp:
                notifyNavigation(null);
                StoreHelper.openDeveloperPage(getActivity());
                break;
            case R.id.llShare:
                notifyNavigation(null);
                StoreHelper.shareApp(getActivity());
                break;
            case R.id.llfeedback:
            case R.id.llReportProblem:
                notifyNavigation(null);
                // Picks the feedback or problem-report subject and hint. The subject is the chosen
                // string, a space, FeedbackConfig.appName and the version_code string.
                boolean feedback = v.getId() == R.id.llfeedback;
                EmailSender.send(getActivity(), FeedbackConfig.feedbackEmail, getString(feedback ? R.string.feedback_mail_sub_str
                        : R.string.report_incorrect_st) + " " + FeedbackConfig.appName + getString(R.string.version_code),
                        getString(feedback ? R.string.feedback_hint_str : R.string.report_hint_str));
                break;
            default:
                break;
        }
    }
}
