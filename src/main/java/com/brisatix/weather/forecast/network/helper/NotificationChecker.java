/*
 * Tells whether the app may post notifications by asking the app-ops service about its own uid and
 * package. The context passed to the constructor is kept and used on every check.
 */
package com.brisatix.weather.forecast.network.helper;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationChecker {
    private Context context;

    public NotificationChecker(Context context) {
        this.context = context;
    }

    public boolean isNotificationEnabled(){
        boolean isEnabled = true;
        // Before KitKat there is no app-ops service, so the method returns true without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = applicationInfo.uid;
            try {
                // The operation constant and this checkOpNoThrow overload are reached by
                // reflection because they are not public API. The field is static, so the argument
                // passed to get is ignored.
                Class<?> clazz = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = clazz.getMethod("checkOpNoThrow", int.class, int.class, String.class);
                Field postNotificationValue = clazz.getDeclaredField("OP_POST_NOTIFICATION");
                int value = (int) postNotificationValue.get(Integer.class);
                int checkOp = (int) checkOpNoThrowMethod.invoke(manager, value, uid, pkg);
                // Only MODE_ALLOWED counts as enabled; ignored, errored and default modes all give
                // false.
                return checkOp == AppOpsManager.MODE_ALLOWED;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            // reflection failed: treat notifications as disabled
            isEnabled = false;
        }
        return isEnabled;
    }
}
