/*
 * Checks on a Robolectric database that update leaves name and icon alone, that removals stick,
 * and that data survives closing and reopening the helper.
 */
package cn.com.fenverix.android.api;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import cn.com.fenverix.android.uninstaller.App;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBToolsTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void updateChangesOnlyTimeAndSizeAndRemovalsSurviveAReopen()
    {
        // getInstance later returns this same helper because the application context does not
        // change, so db stays usable after close.
        DBTools db = DBTools.getInstance(context);
        db.save(app("com.example.a", "A", 1L, 10));
        db.save(app("com.example.b", "B", 2L, 20));
        db.save(app("com.example.c", "C", 3L, 30));

        // No name or icon is set here; update must not write them, which the asserts on a.name and
        // a.icon confirm.
        App changed = new App();
        changed.packageName = "com.example.a";
        changed.installedAt = 5L;
        changed.size = 50;
        db.update(changed);
        db.remove(app("com.example.b", null, 0L, 0));
        // Closed so that the reads below reopen the database file.
        db.close();

        ArrayList<App> cached = DBTools.getInstance(context).find();
        assertEquals(2, cached.size());
        // find has no ordering, so a is picked out by package name.
        App a = cached.get(0).packageName.equals("com.example.a") ? cached.get(0) : cached.get(1);
        assertEquals("A", a.name);
        assertEquals(5L, a.installedAt);
        assertEquals(50, a.size);
        assertNotNull(a.icon);

        // The two lists pair up by index: a with 5 and c with 3.
        ArrayList[] info = db.getCachedAppInfo();
        assertEquals(asList("com.example.a", "com.example.c"), info[0]);
        assertEquals(asList(5L, 3L), info[1]);

        db.removeAllByPackageNames(new ArrayList<String>(asList("com.example.a", "com.example.c")));
        assertEquals(0, db.find().size());
    }

    private App app(String packageName, String name, long installedAt, int size)
    {
        App app = new App();
        app.packageName = packageName;
        app.name = name;
        app.installedAt = installedAt;
        app.size = size;
        // A BitmapDrawable icon sends save through toPNG's direct-bitmap branch.
        app.icon = new BitmapDrawable(context.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        return app;
    }
}
