package ai.docu.doitflow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;
import standin.CloudStandIn;

/** Test helpers: drive the screens as a person would and wait for background work. */
final class Flow {
    private Flow() {}

    static CloudStandIn cloud() throws Exception {
        return new CloudStandIn().start(System.getProperty("standin.keystore"));
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds, for at most 30 seconds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            Thread.sleep(20);
        }
    }

    /** Taps the view showing exactly text (else containing it), or the nearest clickable view around it. */
    static void click(Activity activity, String text) {
        View view = exact(activity.getWindow().getDecorView(), text);
        if (view == null) view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view shows " + text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View exact(View root, String text) { return match(root, text::equals); }

    static View find(View root, String text) { return match(root, shown -> shown.contains(text)); }

    private static View match(View root, java.util.function.Predicate<String> shows) {
        if (root instanceof TextView && shows.test(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = match(((ViewGroup) root).getChildAt(i), shows);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Does the browser's part: opens a page and returns where it redirects. */
    static String redirect(String url) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        page.setInstanceFollowRedirects(false);
        page.getResponseCode();
        return page.getHeaderField("Location");
    }
}
