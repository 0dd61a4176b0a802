package ai.docu.doitflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Ui's font and pictures, and the chat page that renders Markdown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssetsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void uiLoadsItsFontAndPicturesFromTheAssets() throws Exception {
        assertNotSame(Typeface.SERIF, Ui.serif(app));
        Bitmap brand = Ui.picture(app, "brand.png");
        assertEquals(Ui.FOREST, brand.getPixel(brand.getWidth() / 2, brand.getHeight() / 2));
        assertNotNull(Ui.picture(app, "leaf.jpg"));
        assertNotNull(Ui.picture(app, "sky.jpg"));
        MainActivityTest.screenshot(Robolectric.buildActivity(SetupActivity.class).setup().get(), "setup");
    }

    /** Runs the page as the WebView does, in headless Chromium, and reads the title it reports. */
    @Test public void theChatPageRendersMarkdownAndReportsItsHeight() throws Exception {
        File page = new File("target/res/assets/chat-rich");
        Files.write(new File(page, "harness.js").toPath(), ("window.addEventListener('load', function () {"
                + " window.DoitRich.render('# 标题\\n\\n**粗体** <script>bad()</script> [链接](https://example.com)', 7, 1); });")
                .getBytes(StandardCharsets.UTF_8));
        String html = new String(Files.readAllBytes(new File(page, "index.html").toPath()), StandardCharsets.UTF_8)
                .replace("</head>", "<script src=\"harness.js\"></script></head>");
        File harness = new File(page, "harness.html");
        Files.write(harness.toPath(), html.getBytes(StandardCharsets.UTF_8));
        Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
                "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=" + Files.createTempDirectory("chromium"), "--virtual-time-budget=3000", "--dump-dom",
                harness.toURI().toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String dom = new String(chromium.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(chromium.waitFor(60, TimeUnit.SECONDS));
        Matcher title = Pattern.compile("<title>doit-rich:7:(\\d+)</title>").matcher(dom);
        assertTrue(dom, title.find());
        assertTrue(Integer.parseInt(title.group(1)) > 20);
        assertTrue(dom.contains("<h1>标题</h1>"));
        assertTrue(dom.contains("<strong>粗体</strong>"));
        assertTrue(dom.contains("<a href=\"https://example.com\">链接</a>"));
        assertTrue(!dom.contains("bad()") || dom.contains("&lt;script&gt;bad()"));
    }
}
