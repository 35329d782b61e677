// The start: runs the app as a user would, with Robolectric as its Android host. The launcher
// activity named in the manifest starts through the launcher intent, with the contacts-provider
// stand-in seeded from a data file and the billing stand-in bound. Once the first read has finished
// it prints what the screen shows (tab titles, list rows, any dialog) and writes a PNG screenshot.
package stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.support.design.widget.TabLayout;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.norrozo.data.ApplicationData;

import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

public class StartApp {

    public static void main(String[] args) throws Exception {
        // System properties reach the run, which Robolectric loads in a class loader of its own.
        System.setProperty("start.contacts", args.length > 0 ? args[0] : "stubs/contacts-sample.txt");
        System.setProperty("start.screenshot", args.length > 1 ? args[1] : "target/start-screenshot.png");
        com.sun.net.httpserver.HttpServer server = null;
        try {
            server = CrossPromotionServer.start(80, "1.0");
        } catch (Exception e) {
            System.out.println("(cross-promotion stand-in not started: " + e + ")");
        }
        Result result = null;
        try {
            result = new JUnitCore().run(Run.class);
            result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        } finally {
            if (server != null) server.stop(0);
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** What a phone would give the app: the contacts provider seeded from the file, and billing. */
    public static void prepareDevice(String contactsFile) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A run starts with a fresh app: no shared instance left from an earlier run in this process.
        ApplicationData.setSharedInstance(null);
        ContactsProviderStandIn provider = Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        if (contactsFile != null) provider.seed(new java.io.File(contactsFile));
        bindBilling(app, new BillingStoreStandIn());
    }

    /** Writes a phone book in the stand-in's format (see stubs/contacts-sample.txt) and gives its path. */
    public static String phoneBook(String contacts) throws Exception {
        java.io.File file = java.io.File.createTempFile("contacts", ".txt");
        file.deleteOnExit();
        java.nio.file.Files.write(file.toPath(), contacts.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return file.getPath();
    }

    public static void bindBilling(Application app, BillingStoreStandIn store) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    /** Starts the launcher activity from the manifest through the launcher intent. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<Activity> launcher = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        controller.windowFocusChanged(true);
        idle(20000);
        return controller;
    }

    /** Starts the activity of an intent the app started, as the system would, and waits for its tasks. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T started(Intent intent) throws Exception {
        Class<Activity> screen = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        T started = (T) Robolectric.buildActivity(screen, intent).setup().get();
        idle(20000);
        return started;
    }

    /** Runs the main looper until the background tasks have finished (at most the given time). */
    public static void idle(long millis) throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + millis;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One line for each text, tab strip and list row that shows. */
    static void printTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TabLayout || view.getParent() instanceof AdapterView) {
            StringBuilder line = new StringBuilder();
            collectTexts(view, line);
            if (line.length() > 0) out.append(view instanceof TabLayout ? "  Tabs: " : "  Row: ").append(line.substring(3)).append('\n');
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.append("  ").append(text).append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), out);
        }
    }

    static void collectTexts(View view, StringBuilder line) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) line.append(" | ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), line);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws Exception {
            String screenshot = System.getProperty("start.screenshot");
            prepareDevice(System.getProperty("start.contacts"));
            Activity activity = launch().get();
            View decor = activity.getWindow().getDecorView();
            StringBuilder out = new StringBuilder("Screen of " + activity.getClass().getSimpleName() + ":\n");
            printTexts(decor, out);
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                View dialogView = dialog.getWindow().getDecorView();
                out.append("Dialog:\n");
                printTexts(dialogView, out);
                canvas.drawColor(Color.argb(120, 0, 0, 0));
                canvas.save();
                canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
                dialogView.draw(canvas);
                canvas.restore();
            }
            System.out.print(out);
            try (FileOutputStream file = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
            }
            System.out.println("Screenshot: " + screenshot);
        }
    }
}
