/*
 * Drives the navigation drawer: it shows the app version, routes taps on the drawer rows, and
 * keeps six setting toggles in step with stored preferences. setupViews sets each toggle's
 * starting state, either from individual preference keys or from a stored Settings object, and
 * only then attaches listeners. Those listeners save the change and schedule or cancel
 * AlarmManager alarms for NotificationService and AlarmService, or start and stop
 * ServiceLockScreen. The host must be a MainActivity that implements NavigationDrawerCallbacks and
 * must call setUpDrawer. ignoreToggleEvents is shared by onResume, the unlock receiver, the off
 * dialog and onSettingChanged, so the lock screen listener can tell changes made in code from user
 * taps.
 */
package com.brisatix.weather.forecast.network.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brisatix.lib.EmailSender;
import com.brisatix.weather.forecast.network.MainActivity;
import com.brisatix.weather.forecast.network.helper.NotificationChecker;
import com.brisatix.weather.forecast.network.helper.PermissionHelper;
import com.brisatix.weather.forecast.network.helper.StoreHelper;
import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.brisatix.weather.forecast.network.database.PreferenceHelper;
import com.brisatix.weather.forecast.network.models.Settings;
import com.brisatix.weather.forecast.network.service.AlarmService;
import com.brisatix.weather.forecast.network.service.NotificationService;
import com.brisatix.weather.forecast.network.service.ServiceLockScreen;
import com.brisatix.weather.forecast.network.weather.FeedbackConfig;
import com.brisatix.weather.forecast.network.weather.SettingsChangeListener;
import com.brisatix.weather.forecast.network.widgets.WidgetProviderTrans;
import com.google.gson.reflect.TypeToken;
import com.weatherwidget.meteowether.R;

import java.lang.reflect.Type;
import java.util.Calendar;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends BaseWeatherFragment implements View.OnClickListener, SettingsChangeListener {

    /**
     * Shared preference that tracks whether the user has opened the drawer manually.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Static, so the layout and view passed to setUpDrawer are shared by every instance;
     * closeDrawer and selectItem skip the drawer while it is still null.
     */
    public static DrawerLayout drawerLayout;
    public static View drawerView;
    /**
     * Created in setUpDrawer and used by onOptionsItemSelected to handle the toolbar's drawer
     * button.
     */
    private static ActionBarDrawerToggle drawerToggle;
    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;

    /**
     * Read from default SharedPreferences in onCreate and set true, then persisted, the first time
     * the drawer is opened.
     */
    private boolean learnedDrawer;
    /**
     * Starts at 1, the index onClick passes for the Home row. It is kept across recreation through
     * the saved-state Bundle.
     */
    private int selectedPosition = 1;
    private View rootView;
    /**
     * Found in setupViews, so these are null until onCreateView has run; onResume and the
     * receivers depend on that order.
     */
    private ToggleButton temperatureToggle, distanceToggle, timeFormatToggle, lockScreenToggle, dailyNotificationToggle, ongoingNotificationToggle;
    /**
     * Decides whether the two notification toggles act on a change or only show a toast.
     */
    private NotificationChecker notificationChecker;
    /**
     * Read only by the lock screen listener. While true, that listener consumes one change by
     * resetting the flag and returning.
     */
    private boolean ignoreToggleEvents = false;
    /**
     * The lock screen listener and the off dialog call this with no null check, so setListener has
     * to run before either of them fires.
     */
    private SettingsChangeListener listener;
    /**
     * Holds the source string from the most recent onSettingChanged call.
     */
    private String lockSource;

    /**
     * Receives the lock screen changes made in this fragment, reported with the source
     * "LOCK_SETTINGS".
     */
    public void setListener(SettingsChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Suppress the lock screen toggle listener while restoring states
        ignoreToggleEvents = true;
        // Daily is read as a string parsed to boolean, which matches how its listener saves it.
        // Ongoing and lock are read as booleans, which matches saveBooleanSPR. If the flag is not
        // consumed because the lock value did not change, the reset after these calls clears it.
        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        ignoreToggleEvents = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onCreateView, because setupViews queries it.
        notificationChecker = new NotificationChecker(getContext());
        learnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(PREF_USER_LEARNED_DRAWER, false);
        if (savedInstanceState != null) {
            // Restores the row chosen before recreation, as written by onSaveInstanceState.
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }
        // Casting to MainActivity throws for any other host. The field is kept because onDestroy
        // and onCreateView need the same activity.
        hostActivity = (MainActivity) getActivity();
        // Registered here and unregistered in onDestroy, so the receiver's lifetime matches the
        // fragment's create/destroy pair.
        hostActivity.registerReceiver(unlockReceiver, new IntentFilter("com.weatherwidget.meteowether.unlock"));
        setHasOptionsMenu(true);
    }

    private MainActivity hostActivity;

    @Override
    public void onDestroy() {
        // Unregisters on the same activity that registered the receiver in onCreate.
        hostActivity.unregisterReceiver(unlockReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set so the lock screen listener treats the following change as a restore, not a user
            // action, and reset after it, since setChecked fires nothing when the toggle already
            // shows the stored value.
            ignoreToggleEvents = true;
            lockScreenToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", getActivity())));
            ignoreToggleEvents = false;
            // Set without the flag: if the value differs, the daily listener runs and schedules or
            // cancels alarms and saves the value again.
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
        setupViews();
        // Relies on hostActivity having been set in onCreate, which runs before onCreateView.
        hostActivity.setSettingsChangeListener(this);
        return rootView;
    }

    /**
     * All starting toggle states are set before any OnCheckedChangeListener is attached, so
     * filling them in here saves nothing and schedules nothing.
     */
    public void setupViews() {
        TextView tvVersion = (TextView) rootView.findViewById(R.id.tv_version);
        // If the package lookup throws for any reason, the version text stays as the layout
        // defines it.
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String currentVersion = pInfo.versionName;
            tvVersion.setText(getResources().getString(R.string.app_version) + " " + currentVersion);
        } catch (Exception e) {

        }

        LinearLayout llNavigation = (LinearLayout) rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = (LinearLayout) rootView.findViewById(R.id.llHome);
        LinearLayout llShare = (LinearLayout) rootView.findViewById(R.id.llShare);
        LinearLayout llfeedback = (LinearLayout) rootView.findViewById(R.id.llfeedback);
        LinearLayout llReportProblem = (LinearLayout) rootView.findViewById(R.id.llReportProblem);
        LinearLayout llRate = (LinearLayout) rootView.findViewById(R.id.llRate);
        LinearLayout llMoreApp = (LinearLayout) rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = (LinearLayout) rootView.findViewById(R.id.llLocation);
        LinearLayout llRemoveAds = (LinearLayout) rootView.findViewById(R.id.llRemoveAds);
        LinearLayout llWeatherRadar = (LinearLayout) rootView.findViewById(R.id.llWeatherRadar);
        temperatureToggle = (ToggleButton) rootView.findViewById(R.id.tgTemperature);
        distanceToggle = (ToggleButton) rootView.findViewById(R.id.tgDistance);
        timeFormatToggle = (ToggleButton) rootView.findViewById(R.id.tg_time_format_menu);
        lockScreenToggle = (ToggleButton) rootView.findViewById(R.id.tg_lock_screen);
        dailyNotificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_notifi_ongoing);

        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llfeedback.setOnClickListener(this);
        llReportProblem.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llRemoveAds.setOnClickListener(this);
        // The row is hidden but keeps its listener, which onClick handles if it is shown again.
        llRemoveAds.setVisibility(View.GONE);
        llWeatherRadar.setOnClickListener(this);
        // An anonymous TypeToken subclass captures the generic Settings type, so getObjectSPR can
        // deserialize the stored JSON. A missing object falls back to the defaults of new
        // Settings().
        Type type = new TypeToken<Settings>() {
        }.getType();
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", type, getContext());
        if (settings == null) {
            settings = new Settings();
        }
        // Chooses where the toggles start from. When false, the temperature, distance and time
        // format listeners ignore changes completely.
        final boolean isRemember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));
        // With system notifications off, the daily toggle stops taking taps.
        if(notificationChecker.isNotificationEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }
        // Reads each setting from its own preference key, in the same string or boolean form that
        // the listeners below write.
        if (isRemember) {
            timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
            distanceToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getActivity())));
            dailyNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", getActivity()));
            ongoingNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", getActivity())));
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        } else {
            // With remembering off, every toggle mirrors the stored Settings object or its
            // defaults.
            timeFormatToggle.setChecked(settings.isTimeFormat12);
            temperatureToggle.setChecked(settings.isTemperatureF);
            distanceToggle.setChecked(settings.isDistanceKm);
            dailyNotificationToggle.setChecked(settings.isDailyNotification);
            ongoingNotificationToggle.setChecked(settings.isOngoingNotification);
            lockScreenToggle.setChecked(settings.isLockScreen);
        }
        // Saves the unit as the string "true" or "false". If the ongoing notification is on, it is
        // cancelled and rescheduled so the notification is rebuilt, and cancelling also clears the
        // one currently shown.
        temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                if (isRemember) {
                    if (isCheck) {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", getActivity());
                    }
                    if(ongoingNotificationToggle.isChecked()){
                        cancelNotifications();
                        scheduleNotifications();
                    }
                    FeedbackConfig.TemperatureRefresher.notifyChanged();
                }
            }
        });

        // Saves the distance unit as a string and notifies the distance refresher. No notification
        // or widget is refreshed here.
        distanceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                if (isRemember) {
                    if (isCheck) {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "false", getActivity());
                    }
                    FeedbackConfig.DistanceRefresher.notifyChanged();
                }
            }
        });

        // Widgets are redrawn for the new format. scheduleNotifications alone is enough here,
        // because setRepeating with an equal PendingIntent replaces the earlier alarm and the
        // service is started again at once.
        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                if (isRemember) {
                    if (isCheck) {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
                    }
                    FeedbackConfig.TimeFormat.notifyChanged();
                    refreshWidgets();
                    if(ongoingNotificationToggle.isChecked()) {
                        scheduleNotifications();
                    }
                }
            }
        });

        // Turning the toggle off asks for confirmation first. Turning it on without overlay
        // permission only sends the permission request, so nothing is saved; onResume later sets
        // the toggle from the stored false, and the flag swallows that change.
        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                if (ignoreToggleEvents) {
                    ignoreToggleEvents = false;
                    return;
                }
                if (!isCheck) {
                    showLockScreenOffDialog();
                } else {

                    if (WeatherUtils.canDrawOverlays(getActivity())) {
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                        listener.onSettingChanged(true, "LOCK_SETTINGS");
                        startLockScreen();
                    } else {
                        WeatherUtils.requestOverlayPermission(getActivity());
                    }
                }
            }
        });

        // With notifications disabled, only a toast appears and nothing is saved or scheduled.
        // Otherwise it schedules or cancels the three daily alarms and then stores "true" or
        // "false".
        dailyNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                if(notificationChecker.isNotificationEnabled()) {
                    if (isCheck) {
                        scheduleDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", getActivity());

                    } else {
                        cancelDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Unlike the daily key, this one is stored as a boolean, which matches the getBooleanSPR
        // read in onResume.
        ongoingNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                if(notificationChecker.isNotificationEnabled()) {
                    if (isCheck) {
                        scheduleNotifications();
                        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                    } else {
                        cancelNotifications();
                        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });


    }

    /**
     * Starts the lock screen service, then asks for phone state permission only when it is
     * missing.
     */
    private void startLockScreen() {
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(intent);
        if(!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())){
            PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
        }
    }

    /**
     * The dialog cannot be cancelled, so exactly one of its two buttons decides the outcome.
     */
    private void showLockScreenOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stops the service, stores false and reports the change. The toggle already shows
                // unchecked because that tap opened this dialog.
                getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                listener.onSettingChanged(false, "LOCK_SETTINGS");
            }
        });
        builder.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // We need to ignore this listener event
                ignoreToggleEvents = true;
                lockScreenToggle.setChecked(true);
            }
        });
        // With back press and outside taps disabled, the toggle can't be left unchecked while the
        // service keeps running.
        builder.setCancelable(false);
        builder.show();
    }

    private void closeDrawer() {
        // Before setUpDrawer has run there is no layout, and the close is skipped.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    private void refreshWidgets() {
        // The flipper id is notified only for WidgetProviderTrans instances.
        AppWidgetManager appWidgetM = AppWidgetManager.getInstance(getContext());
        // Redraws the widgets with the new time format, and notifies any flipper view in them.
        // With no widgets placed, the id array is empty.
        WeatherUtils.updateWidgets(getContext());
        appWidgetM.notifyAppWidgetViewDataChanged(appWidgetM.getAppWidgetIds(new ComponentName(getContext(), WidgetProviderTrans.class)), R.id.adapter_view_flipper);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Closes the drawer, locks it closed so it can't be swiped open, and then selects
            // position 0.
            case R.id.llLocation:
                closeDrawer();
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            case R.id.llHome:
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.llWeatherRadar:
                closeDrawer();
                // The radar opens only when the fragment's context is the MainActivity.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }

                break;
            case R.id.llRemoveAds:
                closeDrawer();
                StoreHelper.openProVersion(getContext());
                break;
            case R.id.llRate:
                closeDrawer();
                StoreHelper.rateApp(getContext());
                break;
            case R.id.llMoreApp:
                closeDrawer();
                StoreHelper.openDeveloperPage(getContext());
                break;
            case R.id.llfeedback:
                closeDrawer();
                // The subject joins the feedback prefix, a space, the app name and the version
                // string with no separator, for example "<prefix> <appName><version>".
                String emailSubF = getString(R.string.feedback_mail_sub_str) + " " + FeedbackConfig.appName
                        + getString(R.string.version_code);
                String emailMsgF = getString(R.string.feedback_hint_str);
                EmailSender.send(getContext(), FeedbackConfig.feedbackEmail,
                        emailSubF, emailMsgF);
                break;
            case R.id.llReportProblem:
                closeDrawer();
                // Built the same way as the feedback case, but with the report prefix and report
                // hint text.
                String emailSubR = getString(R.string.report_incorrect_st) + " " + FeedbackConfig.appName
                        + getString(R.string.version_code);
                String emailMsgR = getString(R.string.report_hint_str);
                EmailSender.send(getContext(), FeedbackConfig.feedbackEmail,
                        emailSubR, emailMsgR);
                break;
            case R.id.llShare:
                closeDrawer();
                StoreHelper.shareApp(getActivity());
                break;
            default:
                break;
        }
    }

    /**
     * Users of this fragment must call this method to set up the navigation
     * drawer interactions.
     */
    public void setUpDrawer(int viewId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // find the drawer's content view
        drawerView = getActivity().findViewById(viewId);

        // Assigned to the static field so closeDrawer, selectItem and onClick can reach the
        // layout.
        NavigationDrawerFragment.drawerLayout = drawerLayout;
        // ActionBarDrawerToggle ties together the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                drawerLayout,                    /* DrawerLayout object */
                toolbar,
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Once the fragment is detached, getActivity could be null, so the callback stops
                // here.
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if (!isAdded()) {
                    return;
                }
                if (!learnedDrawer) {
                    // The user opened the drawer manually; remember it.
                    learnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    // apply writes in the background; the in-memory flag above is set first, so a
                    // second open skips this branch.
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }
                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        // Posted to the layout's queue so it runs after setup returns. The toggle's own indicator
        // is turned off, and syncState matches the toolbar to the drawer's current state.
        NavigationDrawerFragment.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });


    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a clear message if the activity lacks the callbacks
            // interface.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once cleared, selectItem still stores the position but forwards nothing.
        callbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds no items of its own, even though both onCreate and onCreateView call
        // setHasOptionsMenu.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the toolbar drawer button and opens or closes the drawer; other
        // items go to the default handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * shouldCloseDrawer only controls whether the drawer closes. The position is always stored for
     * onSaveInstanceState and is forwarded whenever callbacks is set.
     */
    public void selectItem(int position, boolean shouldCloseDrawer) {
        // Set before the callback, so onSaveInstanceState sees the new position even if the
        // callback switches screens.
        selectedPosition = position;
        if (drawerLayout != null && shouldCloseDrawer)
            drawerLayout.closeDrawer(drawerView);
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onSettingChanged(boolean isLocked, String source) {
        // The flag stops the listener from opening the off dialog or restarting the service for a
        // change that came from elsewhere. Resetting it afterward covers the case where the value
        // did not change and no event fired.
        ignoreToggleEvents = true;
        lockScreenToggle.setChecked(isLocked);
        ignoreToggleEvents = false;
        lockSource = source;
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // When the stored value already matches, setChecked fires nothing; otherwise the toggle's
        // listener runs and, if remembering is on, writes the same value back and notifies again.
        temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // Same sync as the temperature one. A real change also makes the listener refresh widgets
        // and reschedule the ongoing notification.
        timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
    }

    @Override
    public void onDistanceUnitChanged() {
        super.onDistanceUnitChanged();
        // Same sync as the temperature one, for the distance key.
        distanceToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getActivity())));
    }

    private void scheduleNotifications() {
        Intent notificationIntent = new Intent(getActivity(), NotificationService.class);
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and an intent without extras give a PendingIntent that is equal to the
        // one cancelNotifications builds, so the cancel matches this alarm.
        PendingIntent pi = PendingIntent.getService(getActivity(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The first trigger is now, then every 30 minutes, for example 10:00, 10:30, 11:00 and so
        // on, waking the device.
        am.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pi);
        // Start service right now
        getActivity().startService(new Intent(getActivity(), NotificationService.class));
    }

    private void cancelNotifications() {
        Intent notificationIntent = new Intent(getActivity(), NotificationService.class);
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(getActivity(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Removes the repeating alarm and then the notification posted under id 1122, so nothing
        // stays on screen.
        am.cancel(pi);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getContext());
        notificationManager.cancel(1122);
    }

    /**
     * Cancelling first means a repeated enable never leaves duplicate alarms. Request codes 111,
     * 112 and 113 are distinct, so the three alarms exist side by side.
     */
    private void scheduleDailyAlarms() {
        // Cancel any alarms before setup
        cancelDailyAlarms();
        // Setup alarm for 6am
        scheduleAlarm(111, 6, 0, 0);
        // Setup alarm for 12pm
        scheduleAlarm(112, 12, 0, 0);
        // Setup alarm for 6pm
        scheduleAlarm(113, 18, 0, 0);

    }
    // create alarm with calendar segment
    private void scheduleAlarm(int requestCode, int hour, int minute, int second) {
        Intent alarmIntent = new Intent(getActivity(), AlarmService.class);
        // The service can read which of the three slots fired from this extra.
        alarmIntent.putExtra("HOUR_OF_DAY", hour);
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // The request code alone separates the three PendingIntents, since all three intents
        // target the same service.
        PendingIntent pi = PendingIntent.getService(getActivity(), requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        // The trigger is today at the given hour, with the current milliseconds kept. When that
        // hour has already passed, for example when scheduling at 14:30, the 6:00 and 12:00 alarms
        // move to tomorrow, so none fires at once; each then repeats every 24 hours.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1);
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }

    private void cancelDailyAlarms() {
        // The intent carries no HOUR_OF_DAY extra, yet it still matches: PendingIntent matching
        // compares action, data, type, class and categories, but not extras. The request codes
        // must stay the same as the ones scheduleDailyAlarms uses.
        Intent alarmIntent = new Intent(getActivity(), AlarmService.class);
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

        // Cancel alarm for 6am
        am.cancel(PendingIntent.getService(getActivity(), 111, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Cancel alarm for 12pm
        am.cancel(PendingIntent.getService(getActivity(), 112, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Cancel alarm for 6pm
        am.cancel(PendingIntent.getService(getActivity(), 113, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Callbacks interface that all activities using this fragment must
     * implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }


}
