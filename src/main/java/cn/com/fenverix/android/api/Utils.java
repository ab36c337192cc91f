/*
 * Helpers around the app list: a case-insensitive name filter, an in-place sort chosen by sort id,
 * and mapping between sort ids and positions in the sort dialog. There are also SDK checks, the
 * first-launch tip, a fatal load-error dialog and the two storage paths. The sort ids 0 to 3
 * double as dialog positions, so the two mapping methods only have to handle unknown ids and the
 * position already checked.
 */
package cn.com.fenverix.android.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;

import cn.com.fenverix.android.uninstaller.App;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;

public class Utils
{
    /** 排序方式，与Main.SORT_ITEMS_API8的顺序一致。 */
    public static final int SORT_BY_INSTALLED_AT = 0;

    public static final int SORT_BY_SIZE = 1;

    public static final int SORT_BY_NAME = 2;

    public static final int SORT_BY_LOCATION = 3;

    /**
     * 返回名称中包含关键字（不区分大小写）的应用程序。
     */
    public static ArrayList<App> filter(ArrayList<App> apps, String key)
    {
        // Both sides are lowercased with the default locale. An empty key is contained in every
        // name, so it returns every app. The result is a new list, and apps is left as it is.
        String lowerKey = key.toLowerCase();

        ArrayList<App> ret = new ArrayList<App>();
        for (App app : apps)
        {
            if (app.name.toLowerCase().contains(lowerKey))
            {
                ret.add(app);
            }
        }

        return ret;
    }

    /**
     * 按排序方式就地排序；未知的排序方式按最后安装时间排序。
     */
    public static void sort(ArrayList<App> apps, final HashSet<String> onSDCardSet, int sortId)
    {
        // Collections.sort is stable, so apps that compare equal keep their incoming order; with
        // SORT_BY_LOCATION the apps on each side of the split stay in the order they arrived.
        Comparator<App> comparator;
        switch (sortId)
        {
        case SORT_BY_SIZE:
        {
            comparator = new Comparator<App>()
                {
                    public int compare(App a, App b)
                    {
                        // Descending by size: for 30 and 20 the result is -10, so the 30 KB app
                        // comes first.
                        return b.size - a.size;
                    }
                };
        }
            break;

        case SORT_BY_NAME:
        {
            // One Collator serves the whole sort. It weighs letters before case, giving apple,
            // Banana, cherry, where String.compareTo would put Banana first.
            final Collator collator = Collator.getInstance(Locale.CHINA);
            comparator = new Comparator<App>()
                {
                    public int compare(App a, App b)
                    {
                        return collator.compare(a.name, b.name);
                    }
                };
        }
            break;

        case SORT_BY_LOCATION:
        {
            // SD卡中的软件在前。
            comparator = new Comparator<App>()
                {
                    public int compare(App a, App b)
                    {
                        // The arguments are swapped so that true sorts before false.
                        return Boolean.compare(onSDCardSet.contains(b.packageName), onSDCardSet.contains(a.packageName));
                    }
                };
        }
            break;

        default:
        {
            // 最新安装的在前。
            comparator = new Comparator<App>()
                {
                    public int compare(App a, App b)
                    {
                        // Swapped arguments give descending times: 3, 2, 1.
                        return Long.compare(b.installedAt, a.installedAt);
                    }
                };
        }
            break;
        }

        Collections.sort(apps, comparator);
    }

    /**
     * 排序方式在排序对话框中的位置。
     */
    public static int sortIdToSettingIndex(int sortId)
    {
        // Ids 1 to 3 are already dialog positions; 0 and any unknown id map to position 0.
        switch (sortId)
        {
        case SORT_BY_SIZE:
        case SORT_BY_NAME:
        case SORT_BY_LOCATION:
            return sortId;

        default:
            return SORT_BY_INSTALLED_AT;
        }
    }

    /**
     * 排序对话框中选中位置对应的排序方式；选中原来的位置时保留原来的排序方式。
     */
    public static int settingIndexToSortId(int which, int settingIndex, int oldSortId)
    {
        // which is the clicked position and settingIndex the one shown as checked. Clicking the
        // checked one keeps oldSortId, so an unknown stored id such as 42, shown at position 0,
        // survives an unchanged choice.
        if (which == settingIndex)
        {
            return oldSortId;
        }

        return which;
    }

    public static boolean isAPI8AndAbove()
    {
        return Build.VERSION.SDK_INT >= 8;
    }

    public static boolean isAPI9AndAbove()
    {
        return Build.VERSION.SDK_INT >= 9;
    }

    public static String getTheFirstTip()
    {
        return "点击软件即可卸载，长按可以启动、打分或查看详细信息，按菜单键可以排序和搜索。";
    }

    /**
     * 提示无法加载软件列表，确定后关闭当前界面。
     */
    public static void showCrashedDialog(final Context ctx)
    {
        // Not cancelable, so back cannot dismiss it and skip the finish.
        new AlertDialog.Builder(ctx).setTitle("出错了").setMessage("无法加载软件列表").setCancelable(false)
            .setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        // Only an Activity can be finished; for any other context the dialog just
                        // closes.
                        if (ctx instanceof Activity)
                        {
                            ((Activity) ctx).finish();
                        }
                    }
                }).show();
    }

    public static String getInternalStoragePath()
    {
        // MainTest registers StatFs figures under exactly these two paths.
        return Environment.getDataDirectory().getPath();
    }

    public static String getSDCardPath()
    {
        return Environment.getExternalStorageDirectory().getPath();
    }
}
