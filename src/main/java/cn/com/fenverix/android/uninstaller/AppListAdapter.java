/*
 * Supplies the app list's rows, inflating the small or large row layout picked from the
 * theme_style preference. The list and onSDCardSet are held by reference from the caller. refresh
 * swaps in a new list, while changes to the set show on the next redraw. Each row is tagged with
 * its layout id, so a recycled row is reused only when it matches the current layout.
 * loadThemeStyle must be called again after the preference changes.
 */
package cn.com.fenverix.android.uninstaller;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 软件列表的适配器。
 */
public class AppListAdapter extends BaseAdapter
{
    private final Context context;

    private ArrayList<App> apps;

    /** 与Main共用，软件移动后刷新即可显示。 */
    private final HashSet<String> onSDCardSet;

    /**
     * Layout resource id used for new rows, also stored as each row's tag.
     */
    private int rowLayout;

    public AppListAdapter(Context context, ArrayList<App> apps, HashSet<String> onSDCardSet)
    {
        this.context = context;
        this.apps = apps;
        this.onSDCardSet = onSDCardSet;

        loadThemeStyle();
    }

    /**
     * 读取界面风格（大界面或小界面）。
     */
    public void loadThemeStyle()
    {
        int themeStyle = PreferenceManager.getDefaultSharedPreferences(context).getInt("theme_style", Main.THEME_STYLE_LARGE);

        // Any value other than THEME_STYLE_SMALL, including a missing key, gives the large layout.
        rowLayout = themeStyle == Main.THEME_STYLE_SMALL ? R.layout.app_item_small : R.layout.app_item_large;
    }

    public void refresh(ArrayList<App> apps)
    {
        this.apps = apps;

        notifyDataSetChanged();
    }

    public int getCount()
    {
        return apps.size();
    }

    public Object getItem(int position)
    {
        return apps.get(position);
    }

    public long getItemId(int position)
    {
        // Positions serve as ids, so an id changes whenever the list is sorted or filtered.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;

        // 界面风格改变后不能重用旧的行。
        if (row == null || !Integer.valueOf(rowLayout).equals(row.getTag()))
        {
            row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
            row.setTag(rowLayout);
        }

        App app = apps.get(position);

        ((ImageView) row.findViewById(R.id.app_icon)).setImageDrawable(app.icon);
        ((TextView) row.findViewById(R.id.app_name)).setText(app.name);
        ((TextView) row.findViewById(R.id.app_size)).setText(app.size + " KB");
        ((TextView) row.findViewById(R.id.app_installed_at)).setText(DateFormat.format("yyyy-MM-dd", app.installedAt));
        row.findViewById(R.id.app_on_sdcard).setVisibility(onSDCardSet.contains(app.packageName) ? View.VISIBLE : View.GONE);

        return row;
    }
}
