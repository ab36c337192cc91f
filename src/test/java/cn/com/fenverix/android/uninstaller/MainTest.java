/*
 * Drives the Main activity under Robolectric against a shadow package manager filled with fake
 * packages. Each package is backed by a real file whose byte length and modification time become
 * the listed size and date. Helpers start the launcher activity, poll the main looper until
 * loading finishes, and simulate menu choices, taps and long presses. The tests then read the
 * adapter, views, started intents, dialogs, toasts, preferences and the DBTools cache. Robolectric
 * gives each test a fresh application, so the first start in a test is a first launch.
 */
package cn.com.fenverix.android.uninstaller;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.fenverix.android.api.DBTools;
import cn.com.fenverix.android.api.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest
{
    /**
     * Base modification time in milliseconds; later installs add offsets to it to fix their order.
     */
    private static final long T0 = 1300000000000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Shadow of the application's package manager; install and removePackage change the packages
     * that Main sees.
     */
    private final ShadowPackageManager pm = shadowOf(app.getPackageManager());

    @Test
    public void firstLaunchShowsTheDialogThenListsAndCachesTheUserApps() throws Exception
    {
        // Only the two non-system packages are expected in the list: FLAG_SYSTEM keeps System out,
        // and FLAG_EXTERNAL_STORAGE marks OnSD.
        install("com.example.old", "Old", 10, T0, 0);
        install("com.example.sd", "OnSD", 2048, T0 + 2000, ApplicationInfo.FLAG_EXTERNAL_STORAGE);
        install("com.example.system", "System", 5, T0 + 9000, ApplicationInfo.FLAG_SYSTEM);

        Main main = start();
        // Read right after start, while loading is still running.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("稍等，缓存中", shadowOf(progress).getTitle());
        waitFor(() -> list(main).getAdapter() != null);

        assertFalse(progress.isShowing());
        // Newest first by default: OnSD at T0 + 2000 comes before Old at T0.
        assertEquals(asList("OnSD", "Old"), names(main));
        assertEquals(View.GONE, main.findViewById(R.id.info_label).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.loading_panel).getVisibility());
        assertEquals(Utils.getTheFirstTip(), ShadowToast.getTextOfLatestToast());
        // Both listed apps were written to the cache on this first launch.
        assertEquals(2, DBTools.getInstance(main).find().size());

        View row = row(main, 0);
        assertNotNull(((ImageView) row.findViewById(R.id.app_icon)).getDrawable());
        // 2048 KB of zero bytes were written, so the size reads 2048 KB.
        assertEquals("2048 KB", text(row, R.id.app_size));
        assertEquals(DateFormat.format("yyyy-MM-dd", T0 + 2000).toString(), text(row, R.id.app_installed_at));
        // Only the FLAG_EXTERNAL_STORAGE app shows the SD card marker.
        assertEquals(View.VISIBLE, row.findViewById(R.id.app_on_sdcard).getVisibility());
        assertEquals(View.GONE, row(main, 1).findViewById(R.id.app_on_sdcard).getVisibility());
    }

    @Test
    public void firstLaunchWithNoAppToListShowsTheInfoLabel() throws Exception
    {
        // No packages are installed, so the list is empty and the info label shows.
        Main main = launch();

        assertEquals(0, list(main).getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.info_label).getVisibility());
    }

    @Test
    public void laterLaunchListsFromTheCacheAndFollowsInstalledChanges() throws Exception
    {
        install("com.example.kept", "Kept", 10, T0, 0);
        install("com.example.changed", "Changed", 10, T0, 0);
        install("com.example.gone", "Gone", 10, T0, 0);
        // The first launch fills the cache. Its dialog and toast count are kept to show that the
        // second launch adds neither.
        launch();
        Dialog firstDialog = ShadowDialog.getLatestDialog();
        int toasts = ShadowToast.shownToastCount();

        // The label changes but the file does not, and the list below still shows Kept, so the
        // cached name is what gets used.
        pm.getInternalMutablePackageInfo("com.example.kept").applicationInfo.nonLocalizedLabel = "Renamed";
        // Rewriting the file gives it 30 KB and a newer time, which the second launch must pick
        // up.
        install("com.example.changed", "Changed", 30, T0 + 5000, 0);
        pm.removePackage("com.example.gone");
        install("com.example.added", "Added", 1, T0 + 1000, 0);
        Main main = launch();

        assertSame(firstDialog, ShadowDialog.getLatestDialog());
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Changed is at T0 + 5000, Added at T0 + 1000 and Kept at T0; Gone is dropped from the
        // list.
        assertEquals(asList("Changed", "Added", "Kept"), names(main));
        App changed = (App) list(main).getAdapter().getItem(0);
        assertEquals(30, changed.size);
        assertEquals(T0 + 5000, changed.installedAt);
        // Three cached rows remain once Gone is removed and Added inserted.
        assertEquals(3, DBTools.getInstance(main).getCachedAppInfo()[0].size());
    }

    @Test
    public void tappingARowUninstallsItsPackageAndDropsTheRowOnceItIsGone() throws Exception
    {
        install("com.example.app", "App", 10, T0, 0);
        Main main = launch();

        // A tap starts the system uninstall for the row's package and waits for a result.
        IntentForResult kept = tap(main, 0);
        assertEquals(Intent.ACTION_DELETE, kept.intent.getAction());
        assertEquals("package:com.example.app", kept.intent.getDataString());
        // Cancelled while the package is still installed, so the row stays.
        shadowOf(main).receiveResult(kept.intent, Activity.RESULT_CANCELED, null);
        assertEquals(asList("App"), names(main));

        IntentForResult removed = tap(main, 0);
        // The package is removed before the result arrives, so the row and its cache entry both
        // go.
        pm.removePackage("com.example.app");
        shadowOf(main).receiveResult(removed.intent, Activity.RESULT_OK, null);

        assertEquals(0, list(main).getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.info_label).getVisibility());
        assertTrue(DBTools.getInstance(main).getCachedAppInfo()[0].isEmpty());
    }

    @Test
    public void searchFiltersByNameAndBackClearsIt() throws Exception
    {
        install("com.example.alpha", "Alpha", 10, T0, 0);
        install("com.example.beta", "Beta", 10, T0 + 1000, 0);
        Main main = launch();

        select(main, R.id.menu_search);
        View bar = main.findViewById(R.id.search_bar);
        EditText editor = (EditText) main.findViewById(R.id.search_editor);
        assertEquals(View.VISIBLE, bar.getVisibility());

        editor.setText("ALP");
        assertEquals(asList("Alpha"), names(main));
        // A blank key shows the full list again, though no name contains a space.
        editor.setText(" ");
        assertEquals(asList("Beta", "Alpha"), names(main));
        editor.setText("a");
        // With key a both names match, so position 1 of the filtered list is Alpha, and the tap
        // uninstalls that package.
        assertEquals("package:com.example.alpha", tap(main, 1).intent.getDataString());

        // Back closes the search bar, empties the key and restores the unfiltered list.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("", editor.getText().toString());
        assertEquals(asList("Beta", "Alpha"), names(main));
    }

    @Test
    public void sortChoiceResortsTheListAndLastsToTheNextLaunch() throws Exception
    {
        install("com.example.big", "Big", 300, T0, 0);
        install("com.example.small", "Small", 10, T0 + 1000, 0);
        Main main = launch();
        // The default order is newest first, so Small at T0 + 1000 precedes Big.
        assertEquals(asList("Small", "Big"), names(main));

        select(main, R.id.menu_sort_by);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's items are Main.SORT_ITEMS_API8, whose positions match the sort ids.
        assertEquals(asList(Main.SORT_ITEMS_API8), asList(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(Utils.SORT_BY_SIZE);

        assertEquals(asList("Big", "Small"), names(main));
        // The choice is stored under sort_by in the activity's own preferences, and the next
        // launch reads it.
        assertEquals(Utils.SORT_BY_SIZE, main.getPreferences(Context.MODE_PRIVATE).getInt("sort_by", -1));
        assertEquals(asList("Big", "Small"), names(launch()));
    }

    @Test
    public void settingsSwitchTheRowStyle() throws Exception
    {
        install("com.example.app", "App", 10, T0, 0);
        Main main = launch();
        View large = row(main, 0);

        select(main, R.id.menu_settings);
        // Item 1 of the settings dialog selects the small row style.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        assertEquals(Main.THEME_STYLE_SMALL, PreferenceManager.getDefaultSharedPreferences(main).getInt("theme_style", -1));
        // Passing the old large row as convertView checks that the adapter inflates a new small
        // row instead of reusing it.
        View small = list(main).getAdapter().getView(0, large, list(main));
        assertTrue(textSize(small) < textSize(large));
    }

    @Test
    public void longPressLaunchesRatesShowsDetailsAndFollowsAMove() throws Exception
    {
        install("com.example.plain", "Plain", 10, T0, 0);
        install("com.example.app", "App", 10, T0 + 1000, 0);
        ComponentName start = new ComponentName("com.example.app", "com.example.app.Start");
        // Only com.example.app gets a launcher activity; Plain has none.
        pm.addActivityIfNotPresent(start);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(start, launcher);
        Main main = launch();

        // Option 0 starts the app's launcher activity.
        longPress(main, 0, 0);
        assertEquals(start, shadowOf(main).getNextStartedActivity().getComponent());

        // Option 1 opens a market details link for the package. After its result, the row reflects
        // the SD card flag that was set meanwhile.
        longPress(main, 0, 1);
        IntentForResult rate = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("market://details?id=com.example.app", rate.intent.getDataString());
        pm.getInternalMutablePackageInfo("com.example.app").applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        shadowOf(main).receiveResult(rate.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.app_on_sdcard).getVisibility());

        // Option 2 opens the system application details screen for the package.
        longPress(main, 0, 2);
        IntentForResult details = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.intent.getAction());
        assertEquals("package:com.example.app", details.intent.getDataString());

        // Position 1 is the older Plain, which has no launcher, so option 0 shows the AlertUtils
        // error.
        longPress(main, 1, 0);
        assertEquals("操作失败，请稍后再试", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void storageItemShowsTheUsageOfBothStorages() throws Exception
    {
        // The figures are block count, free blocks and available blocks. The expected texts fit
        // 4096-byte blocks: 1000000 × 4096 / 1048576 = 3906.25 MB in total.
        ShadowStatFs.registerStats(Utils.getInternalStoragePath(), 1000000, 400000, 400000);
        ShadowStatFs.registerStats(Utils.getSDCardPath(), 600000, 100000, 100000);
        Main main = launch();

        select(main, R.id.menu_storage_info);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(StorageUsage.class.getName(), intent.getComponent().getClassName());
        StorageUsage usage = Robolectric.buildActivity(StorageUsage.class, intent).setup().get();
        View screen = usage.getWindow().getDecorView();

        // Used is total minus available: 1000000 − 400000 = 600000 blocks, which is 2343.75 MB.
        assertEquals("3906.25 MB", text(screen, R.id.internal_total));
        assertEquals("1562.5 MB", text(screen, R.id.internal_available));
        assertEquals("2343.75 MB", text(screen, R.id.internal_used));
        assertEquals("2343.75 MB", text(screen, R.id.sdcard_total));
        // Shown with at most two decimals: 100000 blocks are 390.625 MB, shown as 390.63.
        assertEquals("390.63 MB", text(screen, R.id.sdcard_available));
        assertEquals("1953.13 MB", text(screen, R.id.sdcard_used));
        ProgressBar internal = (ProgressBar) usage.findViewById(R.id.internal_usage_bar);
        ProgressBar sdCard = (ProgressBar) usage.findViewById(R.id.sdcard_usage_bar);
        // The bars count blocks: max is the block count and progress the used blocks, 600000 and
        // 500000.
        assertEquals(1000000, internal.getMax());
        assertEquals(600000, sdCard.getMax());
        // Progress is polled rather than read once, since it may be set after setup returns.
        waitFor(() -> internal.getProgress() == 600000 && sdCard.getProgress() == 500000);
    }

    @Test
    public void loadFailureShowsTheCrashedDialog() throws Exception
    {
        install("com.example.broken", "Broken", 10, T0, 0);
        // With no sourceDir the package's file cannot be read, and loading is expected to fail.
        pm.getInternalMutablePackageInfo("com.example.broken").applicationInfo.sourceDir = null;

        Main main = start();
        // Waits until the progress dialog is no longer the latest dialog shown.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

        AlertDialog crashed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("无法加载软件列表", shadowOf(crashed).getMessage());
        // OK dismisses the dialog and finishes Main; idling runs the work the click posted.
        crashed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    private void install(String packageName, String name, int kiloBytes, long modified, int flags) throws IOException
    {
        // The file's length is kiloBytes × 1024 bytes and its time is modified; these become the
        // app's size and installedAt.
        File apk = new File(tmp.getRoot(), packageName + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk))
        {
            out.write(new byte[kiloBytes * 1024]);
        }
        apk.setLastModified(modified);

        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = name;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.flags = flags;
        pm.installPackage(info);
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    private Main start() throws Exception
    {
        // Resolving through the launch intent also checks that the manifest's launcher is Main;
        // otherwise the cast throws.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (Main) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    private Main launch() throws Exception
    {
        Main main = start();
        // The adapter is set only once loading ends, which marks a usable list.
        waitFor(() -> list(main).getAdapter() != null);
        return main;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 10 ms for up to 20 seconds, running pending main-looper work before each
        // check.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10))
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    private static void select(Main main, int itemId)
    {
        // A fresh RoboMenu is filled by Main's own menu code, so item ids resolve as they do in
        // the app.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
    }

    private static IntentForResult tap(Main main, int position)
    {
        // Clicks the position as the list holds it now, so a filtered list uses filtered
        // positions.
        shadowOf(list(main)).performItemClick(position);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private static void longPress(Main main, int position, int option)
    {
        ListView list = list(main);
        // Let a pending relayout finish first: a list whose data changed ignores the press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // getChildAt counts only visible rows, so the position is made relative to the first one
        // shown.
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        // Cleared so that the check below sees only what this press started.
        shadowOf(main).clearNextStartedActivities();
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Waiting two seconds keeps the touch down past the long-press timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The press is held past the long-press timeout: only the options show, no uninstall.
        assertNull(shadowOf(main).peekNextStartedActivity());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    private static ListView list(Main main)
    {
        return (ListView) main.findViewById(R.id.app_list);
    }

    private static List<String> names(Main main)
    {
        ListAdapter adapter = list(main).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            names.add(((App) adapter.getItem(i)).name);
        }
        return names;
    }

    private static View row(Main main, int position)
    {
        // A null convertView forces a fresh row in the current layout.
        return list(main).getAdapter().getView(position, null, list(main));
    }

    private static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static float textSize(View row)
    {
        // The name's text size tells the small layout from the large one.
        return ((TextView) row.findViewById(R.id.app_name)).getTextSize();
    }
}
