package pl.fenvovex.fhome.radio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start command (README): Robolectric hosts the app as Android would. It builds the
 * Application from the manifest, launches the launcher activity, lets the main looper run and
 * follows each activity the app starts; each screen's texts are printed and its picture saved
 * under target/screens/. -Dapp.seconds sets how long the app runs (default 10); -Dapp.server=ADDRESS
 * (with -Dapp.version, -Dapp.password, -Dapp.login, -Dapp.uuid) saves a connection to that server
 * first, as the user would have it; -Dapp.taps=OK,back lists what the user presses, in turn: a button
 * of the showing dialog by its text, or back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        Host.onWifi("home");
        Host.startProviders();
        String server = System.getProperty("app.server");
        if (server != null) {
            NetworkConnection connection = Host.saveConnection(server, System.getProperty("app.password", ""),
                    System.getProperty("app.login", ""), System.getProperty("app.uuid", UUID.randomUUID().toString()));
            connection.setHomerVersion(System.getProperty("app.version"));
            NetworkConnectionManager.instance().addConnection(connection);
        }
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Deque<String> taps = new ArrayDeque<>(Arrays.asList(System.getProperty("app.taps", "").split(",")));
        taps.remove("");
        Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        int screen = 0;
        long end = 0;
        long shownAt = 0;
        while (true) {
            if (intent != null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                screens.push(Robolectric.buildActivity(type, intent).setup());
                intent = null;
                Host.idle(500);
                show(screens.peek().get(), ++screen);
                shownAt = System.currentTimeMillis();
                if (end == 0) {
                    end = shownAt + 1000L * Long.getLong("app.seconds", 10);
                }
            }
            if (System.currentTimeMillis() > end) {
                break;
            }
            Host.idle(200);
            Activity activity = screens.peek().get();
            if (!taps.isEmpty() && System.currentTimeMillis() - shownAt > 3000 && tap(activity, taps.peek())) {
                taps.pop();
                shownAt = System.currentTimeMillis();
            }
            if (activity.isFinishing() && screens.size() > 1) {
                // The finished screen goes, and the one below it gets its result and comes back.
                Intent started = activity.getIntent();
                screens.pop().pause().stop().destroy();
                shadowOf(screens.peek().get()).receiveResult(started, shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
                screens.peek().resume();
                Host.idle(500);
                show(screens.peek().get(), ++screen);
                shownAt = System.currentTimeMillis();
                continue;
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }
        if (!screens.isEmpty()) {
            show(screens.peek().get(), ++screen);
        }
    }

    /** The user presses back, or the button of the showing dialog with this text. */
    private static boolean tap(Activity activity, String what) {
        if (what.equals("back")) {
            activity.onBackPressed();
            return true;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            for (View view : dialog.getWindow().getDecorView().getTouchables()) {
                if (view instanceof Button && what.contentEquals(((Button) view).getText())) {
                    System.out.println("   tap: " + what);
                    return view.performClick();
                }
            }
        }
        return false;
    }

    private static void show(Activity activity, int screen) throws Exception {
        System.out.println("== screen " + screen + ": " + activity.getClass().getName());
        save(activity.getWindow().getDecorView(), screen + "-" + activity.getClass().getSimpleName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog:");
            save(dialog.getWindow().getDecorView(), screen + "-" + activity.getClass().getSimpleName() + "-dialog");
        }
    }

    private static void save(View root, String name) throws Exception {
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
