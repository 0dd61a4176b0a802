/*
 * Builds MainActivity the way the launcher and the pairing return do, and checks what each tab
 * shows. Graphics run in native mode so screenshot draws real pixels. The first test walks the
 * tabs by tapping their labels and saves each screen. The second pairs through NativePairActivity
 * and checks that its return intent reaches the existing MainActivity on settings. The third shows
 * that taps on settings change what TextRefiner.local returns.
 */
package ai.docu.doitflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import standin.CloudStandIn;

/** The start: the launcher opens MainActivity; its tabs, the pairing return and a preference. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private CloudStandIn cloud;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void start() throws Exception { cloud = Flow.cloud(); }

    @After public void stop() { cloud.stop(); }

    /** Saves what the screen shows as target/screens/NAME.png. */
    static void screenshot(android.app.Activity activity, String name) throws Exception {
        // The window is measured and laid out at a fixed 1080 by 2280 before drawing, so every
        // picture has the same size.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2280);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and mkdirs creates target/screens on
        // first use.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The app's start, as the launcher does it; each tab's screen is saved as a picture. */
    @Test public void theLauncherOpensHomeAndEveryTabDraws() throws Exception {
        // The launch intent comes from the package manager's launcher entry, so this also checks
        // that MainActivity is the launcher activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertNotNull(Flow.find(main.getWindow().getDecorView(), "就在你身边"));
        screenshot(main, "home");
        // Each row holds the tab label to tap, the picture name, and a text whose presence proves
        // the tab drew.
        String[][] tabs = {{"任务", "tasks", "刷新"}, {"记忆", "memory", "本机查找"}, {"我的", "settings", "识别引擎"}};
        for (String[] tab : tabs) {
            Flow.click(main, tab[0]);
            assertNotNull(Flow.find(main.getWindow().getDecorView(), tab[2]));
            screenshot(main, tab[1]);
        }
    }

    @Test public void thePairingReturnLandsOnSettingsInTheSameInstance() throws Exception {
        // Kept as a controller so the return intent can later be delivered to this same instance.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        CloudSession.connect(main);
        String back = Flow.redirect(shadowOf(main).getNextStartedActivity().getDataString());
        NativePairActivity pair = Robolectric.buildActivity(NativePairActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(back))).setup().get();
        Flow.until(() -> Flow.find(pair.getWindow().getDecorView(), "设备已连接") != null);
        Flow.click(pair, "返回 Doit Flow");
        Intent ret = shadowOf(pair).getNextStartedActivity();
        // CLEAR_TOP with SINGLE_TOP makes Android hand the intent to the existing activity instead
        // of starting a new one, and the flags must be exactly these two.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, ret.getFlags());
        // controller.newIntent delivers the intent as Android would for those flags, and the same
        // instance must then show the connected label.
        controller.newIntent(ret);
        assertSame(main, controller.get());
        assertNotNull(Flow.find(main.getWindow().getDecorView(), "已连接 Doit 账号"));
    }

    @Test public void aPreferenceSetOnSettingsChangesTheDictationText() throws Exception {
        // By default, local refining adds a full stop.
        assertEquals("好的。", TextRefiner.local(app, "好的"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tab", "settings")).setup().get();
        // Tapping 自动标点 turns the punctuation off, so the same text then comes back unchanged.
        Flow.click(main, "自动标点");
        assertEquals("好的", TextRefiner.local(app, "好的"));
        Flow.click(main, "自定义词典");
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        // The entry maps the left word to the right one, and with punctuation still off no full
        // stop is added, so 交给豆腐 becomes 交给Doit.
        Flow.first(dialog.getWindow().getDecorView(), android.widget.EditText.class).setText("豆腐=Doit");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Flow.until(() -> "交给Doit".equals(TextRefiner.local(app, "交给豆腐")));
    }
}
