/*
 * Starts the manifest's launcher activity once under Robolectric with native graphics, after
 * putting the proxy server's two URLs into system properties. The activity then gets simulated
 * main-looper time, with real pauses between steps. After that its decor view is laid out, its
 * visible texts are printed and its pixels are written as a PNG. The server is stopped in finally,
 * so it shuts down even when resolving, starting or drawing the activity throws.
 */
package com.weatherwidget.meteowether.start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import weatherproxy.WeatherProxyServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under its host here (Robolectric), as the launcher icon would start it: the
 * manifest's launcher activity with the manifest's application, against the replacement server.
 * Prints what the window shows and saves target/start.png. Not a test: run it with the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        WeatherProxyServer server = WeatherProxyServer.start(0);
        System.setProperty("weather.proxy.url", server.proxyUrl());
        System.setProperty("weather.ipfind.url", server.ipfindUrl());
        try {
            // Resolves the launcher the way a home screen would: MAIN plus LAUNCHER, limited to
            // this package. get(0) throws IndexOutOfBoundsException when the manifest declares
            // none, and when there are several the first one returned is used.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launcher, 0);
            Class<? extends Activity> main = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
            // setup() runs create, start, postCreate, resume and visible, so the window exists
            // before the looper is idled.
            Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
            // Gives 100 × 100 ms = 10 s of main-looper time and about 3 s of real time; the sleeps
            // let work on other threads finish and post back before the next idle step.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(30);
            }
            View window = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
            printTexts(window);
            // An exact 540 × 960 measure and layout fixes the drawn size to match the bitmap
            // created below.
            window.measure(View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 540, 960);
            Bitmap bitmap = Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== window saved to " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // isShown() is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole, and empty texts print nothing.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
