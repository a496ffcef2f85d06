// The app's start: stands in for launching the app on a device. Runs the API server stand-in, launches
// the manifest's launcher activity under Robolectric (MAIN/LAUNCHER, or VIEW with -Dstart.uri), follows
// the activities it starts, then prints the top window's visible texts and writes target/start.png.
// Options: -Dstart.uri=<deep link>, -Dstart.language=ar|en, -Dstart.account=true (signs up a user).
// Not a test: run it with -Dtest=AppStart (see README).
package com.lanrarix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrarix.android.app.security.AccountStore;
import com.lanrarix.stub.ApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start(8089);
        try {
            Application app = RuntimeEnvironment.getApplication();
            String language = System.getProperty("start.language", "");
            if (!language.isEmpty()) {
                PreferenceManager.getDefaultSharedPreferences(app).edit().putString("language", language).commit();
            }
            if (Boolean.getBoolean("start.account")) {
                JSONObject token = signUp(language.isEmpty() ? "ar" : language);
                new AccountStore(app).saveAccount(token.getString("email"), token.getString("token"));
                System.out.println("Account: " + token.getString("email"));
            }
            String uri = System.getProperty("start.uri", "");
            Intent intent = uri.isEmpty()
                    ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setPackage(app.getPackageName());
            ActivityController<? extends Activity> current = Robolectric.buildActivity(resolve(app, intent), intent).setup();

            // follow started activities until nothing moves for 1 s, or 15 s at most
            int quiet = 0;
            for (long end = System.nanoTime() + 15_000_000_000L; System.nanoTime() < end && quiet < 10; ) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Intent next = shadowOf(app).getNextStartedActivity();
                Class<? extends Activity> cls = next == null ? null : resolve(app, next);
                if (cls != null) {
                    current.pause();
                    ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, next).setup();
                    current.stop();
                    if (current.get().isFinishing()) current.destroy();
                    current = started;
                    quiet = 0;
                    continue;
                }
                ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
                boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle();
                quiet = busy ? 0 : quiet + 1;
                Thread.sleep(100);
            }

            View root = current.get().getWindow().getDecorView();
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean dialogShown = dialog != null && dialog.isShowing();
            System.out.println("Screen: " + current.get().getClass().getName() + (dialogShown ? " (dialog on top)" : ""));
            View top = dialogShown ? dialog.getWindow().getDecorView() : root;
            printTexts(top);
            writePng(root, dialogShown ? top : null, new File("target/start.png"));
        } finally {
            server.stop();
        }
    }

    private static Class<? extends Activity> resolve(Application app, Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
            if (found.isEmpty()) {
                System.out.println("Not opened here (no activity in the app for it): " + intent);
                return null;
            }
            // Takes the first match, where a device with several matching activities and no
            // default would ask the user to choose.
            intent.setClassName(app.getPackageName(), found.get(0).activityInfo.name);
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Started: " + cls.getSimpleName());
        return cls;
    }

    private static JSONObject signUp(String locale) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8089/" + locale + "/v1/users?key=dev-key-1").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        String user = "{\"first_name\":\"Sam\",\"last_name\":\"Start\",\"email\":\"start@example.com\",\"password\":\"start123\"}";
        try (OutputStream out = c.getOutputStream()) {
            out.write(user.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
        }
    }

    private static void printTexts(View v) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().toString().trim().length() > 0) {
                System.out.println("  " + t.getText());
            } else if (t.getText().length() == 0 && t.getHint() != null && t.getHint().length() > 0) {
                System.out.println("  [" + t.getHint() + "]");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }

    private static void writePng(View root, View dialog, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
