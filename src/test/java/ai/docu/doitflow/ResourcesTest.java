/*
 * Checks under Robolectric that the app label and a drawable load, and that every field of each
 * nested R class resolves back to the resource name it was generated for.
 */
package ai.docu.doitflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test public void linkedManifestAndResourcesLoadUnderTheIdsOfR() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        ApplicationInfo info = c.getApplicationInfo();
        assertEquals("Doit Flow", c.getPackageManager().getApplicationLabel(info).toString());
        assertNotNull(c.getDrawable(R.drawable.ic_notification));
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getFields()) {
                // Style names may contain dots, which become underscores in R field names, so only
                // style fields are mapped back to dots. Every other type keeps the field name as
                // it is.
                String name = f.getName().replace('_', '.');
                if (!type.getSimpleName().equals("style")) name = f.getName();
                assertEquals("ai.docu.doitflow:" + type.getSimpleName() + "/" + name,
                        c.getResources().getResourceName(f.getInt(null)));
            }
        }
    }
}
