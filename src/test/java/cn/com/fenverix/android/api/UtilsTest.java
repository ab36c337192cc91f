/*
 * Checks each sort id's order, the unknown-id fallback, the filter's case handling and the sort
 * dialog mappings on three fixed apps.
 */
package cn.com.fenverix.android.api;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import cn.com.fenverix.android.uninstaller.App;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class UtilsTest
{
    private final App apple = app("a", "apple", 3L, 20);

    private final App Banana = app("b", "Banana", 1L, 30);

    private final App cherry = app("c", "cherry", 2L, 10);

    /**
     * Only cherry is on the SD card.
     */
    private final HashSet<String> onSDCard = new HashSet<String>(asList("c"));

    @Test
    public void sortOrdersByEachSortIdAndFallsBackToInstallTime()
    {
        // Sizes 30, 20, 10. Name order ignores case. By location, cherry leads while Banana and
        // apple keep their input order. Install times run 3, 2, 1.
        assertEquals(asList(Banana, apple, cherry), sorted(Utils.SORT_BY_SIZE));
        assertEquals(asList(apple, Banana, cherry), sorted(Utils.SORT_BY_NAME));
        assertEquals(asList(cherry, Banana, apple), sorted(Utils.SORT_BY_LOCATION));
        assertEquals(asList(apple, cherry, Banana), sorted(Utils.SORT_BY_INSTALLED_AT));
        assertEquals(asList(apple, cherry, Banana), sorted(42));
    }

    @Test
    public void filterKeepsNamesContainingTheKeyIgnoringCase()
    {
        ArrayList<App> apps = new ArrayList<App>(asList(apple, Banana, cherry));

        // Mixed-case keys match either case: bAN finds Banana and PP finds apple.
        assertEquals(asList(Banana), Utils.filter(apps, "bAN"));
        assertEquals(asList(apple), Utils.filter(apps, "PP"));
        assertEquals(0, Utils.filter(apps, "x").size());
    }

    @Test
    public void sortIdsMapToDialogPositionsAndTheCheckedPositionKeepsTheOldId()
    {
        assertEquals(Utils.SORT_BY_LOCATION, Utils.sortIdToSettingIndex(Utils.SORT_BY_LOCATION));
        assertEquals(0, Utils.sortIdToSettingIndex(42));

        // Position 2 differs from the checked 0, so it becomes the new id.
        assertEquals(Utils.SORT_BY_NAME, Utils.settingIndexToSortId(Utils.SORT_BY_NAME, 0, 0));
        // Clicking the checked position 0 returns the stored unknown id 42 unchanged.
        assertEquals(42, Utils.settingIndexToSortId(0, 0, 42));
    }

    private List<App> sorted(int sortId)
    {
        // The input order Banana, cherry, apple differs from every expected order, and each call
        // starts from a fresh list.
        ArrayList<App> apps = new ArrayList<App>(asList(Banana, cherry, apple));
        Utils.sort(apps, onSDCard, sortId);
        return apps;
    }

    private static App app(String packageName, String name, long installedAt, int size)
    {
        App app = new App();
        app.packageName = packageName;
        app.name = name;
        app.installedAt = installedAt;
        app.size = size;
        return app;
    }
}
