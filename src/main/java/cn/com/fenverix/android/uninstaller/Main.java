/*
 * Lists the user-installed applications on the device and lets the user uninstall, launch, rate,
 * inspect, sort and search them. onCreate wires up the views, then loadApps runs getApps on a
 * background thread. getApps reconciles the installed packages with a database cache through
 * DBTools and posts the sorted result to the UI thread, where an AppListAdapter shows it. apps
 * holds the full list, and filteredApps holds what is shown while the search bar is visible; the
 * handlers choose between the two by the bar's visibility. curPosition records the row acted on,
 * so check can re-examine that package when any activity started with REQUEST_CODE returns.
 */
package cn.com.fenverix.android.uninstaller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.fenverix.android.api.AlertUtils;
import cn.com.fenverix.android.api.DBTools;
import cn.com.fenverix.android.api.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.youmi.android.AdManager;

public class Main extends Activity
{
    /**
     * Stored under the "theme_style" key in the default shared preferences; each style's value
     * equals the index of its label in THEMES.
     */
    public static final int THEME_STYLE_LARGE = 0;

    public static final int THEME_STYLE_SMALL = 1;

    /** 请求码。 */
    private static final int REQUEST_CODE = 20110603;

    /**
     * Labels for the theme dialog: index 0 maps to THEME_STYLE_LARGE and index 1 to
     * THEME_STYLE_SMALL.
     */
    private static final CharSequence[] THEMES = { "大界面", "小界面" };

    /** 应用程序列表。 */
    private ArrayList<App> apps;

    /** 搜索框。 */
    private EditText searchEditor;

    /** 搜索控件。 */
    private View searchBar;

    /** 是否存在缓存数据。 */
    private boolean isCached;

    /** 过滤后的应用程序列表。 */
    private ArrayList<App> filteredApps;

    /**
     * Shown when the full list is empty and hidden otherwise, both after loading and after check
     * removes a package.
     */
    private View infoPanel;

    /**
     * Animated panel that stays visible until the loader posts its result, which sets it to GONE.
     */
    private View loadingPanel;

    /**
     * Created only on a first launch (isCached false); getApps sets its maximum and advances it
     * from the loader thread.
     */
    private ProgressDialog progress;

    /**
     * Created together with the activity on the main thread, so runnables posted from the loader
     * thread run on the UI thread.
     */
    private Handler handler = new Handler();

    /** 软件列表控件。 */
    private ListView appList;

    /**
     * Row index of the last item acted on, within whichever list was showing; check reads it when
     * an activity started with REQUEST_CODE returns.
     */
    private int curPosition;

    /** 应用程序列表是否已加载完成。 */
    private boolean loaded;

    /**
     * Sort choices before API 8; Utils.settingIndexToSortId maps the tapped index to a sort id.
     */
    public static final String[] SORT_ITEMS = { "最后安装时间", "容量", "名称" };

    /**
     * API 8 and above add a fourth choice, install location, which Utils.sort receives through
     * onSDCardSet.
     */
    public static final String[] SORT_ITEMS_API8 = { "最后安装时间", "容量", "名称", "安装位置" };

    /**
     * Long-press choices. showOptionDialog dispatches by index: 0 launches the app, 1 opens its
     * market page and 2 opens its details screen.
     */
    private static final CharSequence[] LONG_TOUCH_OPTION_ITEMS = { "启动", "在google市场打分", "详细信息" };

    /**
     * Used on API 8 and above for packages not in onSDCardSet; index 2 still goes to showDetails.
     */
    private static final CharSequence[] LONG_TOUCH_OPTION_ITEMS_API8_MOVE_TO = { "启动", "打分", "移动到SD卡" };

    /**
     * Used on API 8 and above for packages that are in onSDCardSet.
     */
    private static final CharSequence[] LONG_TOUCH_OPTION_ITEMS_API8_MOVE_BACK = { "启动", "打分", "移动到手机内置存储器" };

    /** 安装在SD卡中的软件包名。 */
    private HashSet<String> onSDCardSet = new HashSet<String>();

    /**
     * Tapping a row opens the system uninstall screen for that package. The result returns to
     * onActivityResult, which calls check to see whether the package is really gone.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                curPosition = position;

                String packageName;

                // While the search bar is visible the adapter shows filteredApps, so the position
                // must index that list.
                if (searchBar.getVisibility() == View.VISIBLE)
                {
                    packageName = filteredApps.get(position).packageName;
                }
                else
                {
                    packageName = apps.get(position).packageName;
                }

                Uri packageURI = Uri.parse("package:" + packageName);

                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);

                startActivityForResult(uninstallIntent, REQUEST_CODE);
            }

        };

    /**
     * Re-filters on every edit. An empty or blank key restores the full list, so clearing the
     * field (as onKeyDown and showSearchBar do) resets filteredApps to apps.
     */
    private TextWatcher watcher = new TextWatcher()
        {

            public void afterTextChanged(Editable s)
            {
                String key = s.toString();

                // Before loading finishes the list has no adapter, so typing changes nothing until
                // loadApps has set one.
                if (appList != null)
                {
                    AppListAdapter adapter = (AppListAdapter) appList.getAdapter();

                    if (adapter != null)
                    {
                        if (key == null || key.trim().equals(""))
                        {
                            // Points at the same list object as apps, so a removal through one is
                            // seen through the other.
                            filteredApps = apps;
                        }
                        else
                        {
                            filteredApps = Utils.filter(apps, key);
                        }
                        adapter.refresh(filteredApps);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

        };

    /**
     * A long press opens the options dialog for the row's app, choosing the list the same way a
     * tap does; returning true keeps the tap listener from also firing.
     */
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                App app;

                if (searchBar.getVisibility() == View.VISIBLE)
                {
                    app = filteredApps.get(position);
                }
                else
                {
                    app = apps.get(position);
                }

                showOptionDialog(app, position);

                return true;
            }
        };

    /**
     * Order matters here: the title feature must be requested before setContentView, and init must
     * find the views before the animation and the loader use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main);

        init();

        startLogoAnim();

        // 加载应用程序列表。
        loadApps();
    }

    private void initAd()
    {
        AdManager.init(this, "YOUR_APP_ID", "YOUR_APP_SECRET", 30, false);

    }

    /**
     * Finds the views, attaches the listeners and decides whether this is a first launch. The
     * "isCached" flag is read into the field before true is written, so this run still behaves as
     * a first launch (progress dialog, tip toast). Every later launch skips them.
     */
    private void init()
    {
        initAd();

        setLoaded(false);

        appList = (ListView) findViewById(R.id.app_list);

        appList.setOnItemClickListener(onItemClickListener);

        appList.setOnItemLongClickListener(onItemLongClickListener);

        searchBar = findViewById(R.id.search_bar);

        searchEditor = (EditText) findViewById(R.id.search_editor);

        searchEditor.addTextChangedListener(watcher);

        infoPanel = findViewById(R.id.info_label);

        loadingPanel = findViewById(R.id.loading_panel);

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);

        isCached = pref.getBoolean("isCached", false);

        if (isCached == false)
        {
            pref.edit().putBoolean("isCached", true).commit();
        }

    }

    // 加载面板的淡入淡出动画
    private void startLogoAnim()
    {
        // The fade animation plays on the loading panel while the loader thread works.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade);
        loadingPanel.startAnimation(anim);

    }

    /**
     * 加载应用程序。
     */
    private void loadApps()
    {
        // 如果存在缓存，则不显示进度条，
        if (isCached == false)
        {
            // Shown before the thread starts, so getApps sees a non-null progress and can size it.
            progress = createProgressDialog(this);
            progress.show();
        }

        // Package scanning and database work run off the UI thread; views are touched only inside
        // runnables posted to handler.
        new Thread()
        {
            public void run()
            {
                try
                {
                    // On any exception the crash dialog is posted and the thread ends, leaving the
                    // loading panel visible and no adapter set.
                    apps = getApps();
                }
                catch (Exception e)
                {
                    handler.post(new Runnable()
                        {
                            public void run()
                            {
                                Utils.showCrashedDialog(Main.this);
                            }
                        });

                    return;
                }

                if (isCached == false && progress != null)
                {
                    progress.dismiss();
                }

                handler.post(new Runnable()
                    {
                        public void run()
                        {
                            // Starts unfiltered; the watcher replaces it once the user types.
                            filteredApps = apps;

                            if (apps.size() == 0)
                            {
                                infoPanel.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                infoPanel.setVisibility(View.GONE);
                            }

                            loadingPanel.setVisibility(View.GONE);

                            // The adapter receives apps and onSDCardSet. check later changes both
                            // and calls notifyDataSetChanged on the list's adapter.
                            AppListAdapter adapter = new AppListAdapter(Main.this, apps, onSDCardSet);

                            appList.setAdapter(adapter);

                            // 标识已经加载完成
                            setLoaded(true);

                            // The first-run tip appears only on the launch that builds the cache.
                            if (isCached == false)
                            {
                                Toast.makeText(Main.this, Utils.getTheFirstTip(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });

            }
        }.start();
    }

    /**
     * 创建进度条对话框。
     */
    private static final ProgressDialog createProgressDialog(Context ctx)
    {
        // A non-cancelable horizontal bar; getApps sets its maximum once it knows how many
        // non-system apps there are.
        ProgressDialog progress = new ProgressDialog(ctx);

        progress.setIcon(R.drawable.icon);

        progress.setTitle("稍等，缓存中");

        progress.setMessage("只用等一次哦\n\n下次将会很快速地直接启动\n\n谢谢使用");

        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        progress.setCancelable(false);

        return progress;
    }

    /**
     * 获取应用程序列表。
     */
    private ArrayList<App> getApps()
    {
        // Flags 0 returns every installed application, system ones included; each loop below does
        // its own filtering.
        List<ApplicationInfo> appInfos = getPackageManager().getInstalledApplications(0);

        // Counts non-system applications to size the bar. For example, 40 installed with 25 system
        // gives a maximum of 15. The bar advances only for apps not already in the cache.
        if (isCached == false && progress != null)
        {
            int count = 0;

            for (ApplicationInfo installedInfo : appInfos)
            {
                // 跳过系统应用
                if ((installedInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1)
                {
                    continue;
                }

                count++;
            }

            progress.setMax(count);
        }

        ArrayList<String> cachedAppPackageNames;
        ArrayList<Long> cachedAppInstalledTimes;
        // Returns two parallel lists, package names at index 0 and stored install times at index
        // 1. Entries must be removed from both together to keep them aligned.
        ArrayList[] cachedAppInfo = DBTools.getInstance(this).getCachedAppInfo();
        cachedAppPackageNames = cachedAppInfo[0];
        cachedAppInstalledTimes = cachedAppInfo[1];

        // Each non-system app other than this one is either matched against the cache or saved as
        // a new row.
        for (ApplicationInfo appInfo : appInfos)
        {
            // 跳过自己、以及系统应用
            if (appInfo.packageName.equals(getPackageName()) || (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1)
            {
                continue;
            }

            // On a hit the row already exists. Only its external-storage flag is recorded, and its
            // time and size are rewritten when the APK's modification time differs from the stored
            // one.
            int cachedAt = cachedAt(cachedAppPackageNames, appInfo.packageName);
            if (cachedAt != -1)
            {
                // 以下代码是关于Android 2.2 OS 的支持。
                // 缓存在SD卡中的软件列表
                if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE)
                {
                    onSDCardSet.add(appInfo.packageName);
                }

                // The APK file's last-modified time serves as the install time, so replacing the
                // file changes it and triggers the rewrite.
                File apkFile = new File(appInfo.sourceDir);
                long installedAt = apkFile.lastModified();

                // 最后修改时间不一致，则更新数据库中的最后修改时间
                if (cachedAppInstalledTimes.get(cachedAt).longValue() != installedAt)
                {
                    App app = new App();
                    app.packageName = appInfo.packageName;
                    app.installedAt = installedAt;
                    // Size is stored in whole kilobytes, truncated: a 2,560,500-byte APK gives
                    // 2500.
                    app.size = (int) (apkFile.length() / 1024);

                    DBTools.getInstance(this).update(app);
                }

                // Removing the matched entry from both lists leaves, after the loop, only cached
                // names that matched no user app.
                cachedAppPackageNames.remove(cachedAt);
                cachedAppInstalledTimes.remove(cachedAt);

                continue;
            }

            // 以下代码是关于Android 2.2 OS 的支持。
            // 缓存在SD卡中的软件列表
            if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE)
            {
                onSDCardSet.add(appInfo.packageName);
            }

            // Icon and label are loaded from the package manager only for packages not yet in the
            // cache.
            App app = new App();

            app.icon = appInfo.loadIcon(getPackageManager());
            app.name = appInfo.loadLabel(getPackageManager()).toString();
            app.packageName = appInfo.packageName;

            File apkFile = new File(appInfo.sourceDir);
            app.installedAt = apkFile.lastModified();
            app.size = (int) (apkFile.length() / 1024);

            DBTools.getInstance(this).save(app);

            // 如果是第一次启动，则更新进度。
            if (isCached == false && progress != null)
            {
                progress.setProgress(progress.getProgress() + 1);
            }
        }

        // Leftover cached names are deleted only if they are absent from the full installed list,
        // system apps included. Example: cache {a, b} and installed {a, c}: a is matched and
        // removed from the lists, c is saved, and b remains and is deleted here.
        ArrayList<String> uninstalledApps = new ArrayList<String>();
        for (String packageName : cachedAppPackageNames)
        {
            boolean uninstalled = true;
            for (ApplicationInfo info : appInfos)
            {
                if (packageName.equals(info.packageName))
                {
                    uninstalled = false;
                    break;
                }
            }

            if (uninstalled)
            {
                uninstalledApps.add(packageName);
            }
        }

        // 如果存在已经被删除的软件，则将其从缓存中删除。
        if (uninstalledApps.size() > 0)
        {
            DBTools.getInstance(this).removeAllByPackageNames(uninstalledApps);
        }

        // 查询数据库
        ArrayList<App> ret = DBTools.getInstance(this).find();

        // 排序
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        // The rows are read back from the database after these changes and sorted by the "sort_by"
        // value in this activity's private preferences, which defaults to install time. The
        // database is then closed before returning.
        int sortType = pref.getInt("sort_by", Utils.SORT_BY_INSTALLED_AT);
        Utils.sort(ret, onSDCardSet, sortType);

        // 关闭数据库
        DBTools.getInstance(this).close();

        return ret;
    }

    /**
     * A linear scan that returns the first index whose name equals appName, or -1 when none does,
     * including for an empty list.
     */
    private static final int cachedAt(ArrayList<String> cachedAppNames, String appName)
    {
        int length = cachedAppNames.size();
        for (int i = 0; i != length; i++)
        {
            if (cachedAppNames.get(i).equals(appName))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Back while searching clears the key, which through the watcher restores the full list, and
     * hides the bar. super is not called in that case, so the activity stays open.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = false;

        if (keyCode == KeyEvent.KEYCODE_BACK && searchBar.getVisibility() == View.VISIBLE)
        {
            searchEditor.setText("");

            searchBar.setVisibility(View.GONE);
        }
        else
        {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    /**
     * Every activity started with REQUEST_CODE (uninstall, market page, details) leads to check,
     * since the package may have been removed or moved meanwhile.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE)
        {
            check();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Dismissing the first-run dialog here keeps it from outliving the activity's window.
        super.onDestroy();

        if (isCached == false && progress != null)
        {
            progress.dismiss();
        }
    }

    /**
     * Looks up the package at curPosition in the list now shown and compares it with the installed
     * packages. If the package is gone, it is removed from both lists, the database and the view.
     * If its external-storage flag no longer matches onSDCardSet, the set is updated and the view
     * refreshed. Any exception shows the error alert.
     */
    private final void check()
    {
        try
        {
            // 查看软件是否还存在
            // 1 查看是否还在安装列表中
            // 2 如果还在安装列表中，查看软件的安装位置是否发生了变化
            // 2.1 如果软件在SD卡中，查看软件是否已经被移动到包存储器中
            // 2.2 如果软件在包存储器中，查看软件是否已经被移动到SD卡中

            boolean uninstalled = true;
            boolean installLocationMoved = false;
            boolean onSDCard = false;

            List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
            String packageName;

            if (searchBar.getVisibility() == View.VISIBLE)
            {
                packageName = filteredApps.get(curPosition).packageName;
            }
            else
            {
                packageName = apps.get(curPosition).packageName;
            }

            // 1
            for (PackageInfo pack : packs)
            {
                if (pack.applicationInfo.packageName.equals(packageName))
                {
                    // 2
                    if ((pack.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE)
                    {
                        onSDCard = true;
                    }
                    else
                    {
                        onSDCard = false;
                    }

                    // Comparing the live flag with the set catches a move in either direction. For
                    // example, a set flag with the package absent from the set means it moved to
                    // SD card, so it is added.
                    if (onSDCard == onSDCardSet.contains(packageName))
                    {
                        installLocationMoved = false;
                    }
                    else
                    {
                        installLocationMoved = true;

                        // 刷新缓存列表
                        if (onSDCard)
                        {
                            onSDCardSet.add(packageName);
                        }
                        else
                        {
                            onSDCardSet.remove(packageName);
                        }
                    }

                    uninstalled = false;

                    break;
                }
            }

            if (uninstalled)
            {
                App removed;
                if (searchBar.getVisibility() == View.VISIBLE)
                {
                    // Removal by index from the list shown, then by object from the other, keeps
                    // both lists in step whichever one is displayed.
                    removed = filteredApps.remove(curPosition);
                    apps.remove(removed);
                }
                else
                {
                    removed = apps.remove(curPosition);
                    if (filteredApps != null)
                    {
                        filteredApps.remove(removed);
                    }
                }

                ((BaseAdapter) appList.getAdapter()).notifyDataSetChanged();

                // The info panel follows the size of the full list, not the filtered one.
                if (apps.size() == 0)
                {
                    infoPanel.setVisibility(View.VISIBLE);
                }
                else
                {
                    infoPanel.setVisibility(View.GONE);
                }

                // The removed row is deleted from the cache and the database closed, just as
                // getApps closes it after its own work.
                DBTools.getInstance(this).remove(removed);
                DBTools.getInstance(this).close();
            }
            else if (installLocationMoved)
            {
                ((BaseAdapter) appList.getAdapter()).notifyDataSetChanged();
            }
        }
        catch (Exception e)
        {
            AlertUtils.alertError(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu, menu);

        return true;
    }

    /**
     * Each menu choice opens its dialog or screen, and the default handling still runs through
     * super afterwards.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.menu_sort_by:
        {
            showSortByDialog();
        }
            break;

        case R.id.menu_storage_info:
        {
            showStorageDialog();
        }
            break;

        case R.id.menu_search:
        {
            showSearchBar();
        }
            break;

        case R.id.menu_settings:
        {
            showSettingsDialog();
        }
            break;

        default:
        {
        }
            break;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    private void showStorageDialog()
    {
        startActivity(new Intent(this, StorageUsage.class));
    }

    /**
     * Toggles the search bar. The text is cleared first, so once loaded the watcher resets
     * filteredApps to apps whichever way the bar toggles.
     */
    private void showSearchBar()
    {
        searchEditor.setText("");

        if (searchBar.getVisibility() == View.GONE)
        {
            searchBar.setVisibility(View.VISIBLE);
        }
        else
        {
            searchBar.setVisibility(View.GONE);
        }
    }

    /**
     * The theme choice lives in the default shared preferences, unlike "sort_by", which uses this
     * activity's own preferences. Any stored value other than THEME_STYLE_SMALL preselects the
     * large theme.
     */
    private void showSettingsDialog()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        int themeStyle = pref.getInt("theme_style", THEME_STYLE_LARGE);

        final int defaultIndex;
        switch (themeStyle)
        {
        case THEME_STYLE_SMALL:
        {
            defaultIndex = 1;
        }
            break;

        default:
        {
            defaultIndex = 0;
        }
            break;
        }

        final SharedPreferences.Editor editor = pref.edit();

        new AlertDialog.Builder(this).setSingleChoiceItems(THEMES, defaultIndex, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Tapping the current choice only closes the dialog. Otherwise the new style
                    // is saved and, once the list exists, the adapter reloads the style and
                    // redraws.
                    if (defaultIndex == which)
                    {
                        dialog.dismiss();
                        return;
                    }
                    else if (which == 0)
                    {
                        editor.putInt("theme_style", THEME_STYLE_LARGE).commit();
                    }
                    else if (which == 1)
                    {
                        editor.putInt("theme_style", THEME_STYLE_SMALL).commit();
                    }

                    if (isLoaded())
                    {
                        AppListAdapter adapter = (AppListAdapter) appList.getAdapter();

                        adapter.loadThemeStyle();

                        adapter.notifyDataSetChanged();
                    }

                    dialog.dismiss();
                }
            }).create().show();
    }

    /**
     * Offers four sort choices on API 8 and above and three before, preselecting the index derived
     * from the saved sort id.
     */
    private final void showSortByDialog()
    {
        String[] items;
        if (Utils.isAPI8AndAbove())
        {
            items = SORT_ITEMS_API8;
        }
        else
        {
            items = SORT_ITEMS;
        }

        final SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        final int sortId = pref.getInt("sort_by", Utils.SORT_BY_INSTALLED_AT);

        // 获取其位置
        final int settingIndex = Utils.sortIdToSettingIndex(sortId);

        new AlertDialog.Builder(this).setSingleChoiceItems(items, settingIndex, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Utils converts the tapped index back into a sort id, also given the previous
                    // index and id. The id is saved even before loading finishes; getApps reads
                    // the same key when it sorts.
                    final int chosenSortId = Utils.settingIndexToSortId(whichButton, settingIndex, sortId);

                    pref.edit().putInt("sort_by", chosenSortId).commit();

                    if (isLoaded() == false)
                    {
                        dialog.dismiss();
                        return;
                    }
                    else
                    {
                        // Sorting apps in place and then re-filtering from it keeps search results
                        // in the new order; a fresh adapter and a layout animation then replace
                        // the list.
                        Utils.sort(apps, onSDCardSet, chosenSortId);
                        if (searchBar.getVisibility() == View.VISIBLE)
                        {
                            String key = searchEditor.getText().toString();
                            if (key == null || key.trim().equals(""))
                            {
                                filteredApps = apps;
                            }
                            else
                            {
                                filteredApps = Utils.filter(apps, key);
                            }

                            AppListAdapter adapter = new AppListAdapter(Main.this, filteredApps, onSDCardSet);
                            appList.setAdapter(adapter);
                            appList.startLayoutAnimation();
                        }
                        else
                        {
                            AppListAdapter adapter = new AppListAdapter(Main.this, apps, onSDCardSet);
                            appList.setAdapter(adapter);
                            appList.startLayoutAnimation();
                        }
                    }

                    dialog.dismiss();
                }
            }).create().show();
    }

    /**
     * Labels are chosen by API level and, on API 8 and above, by whether the app is in
     * onSDCardSet. Dispatch goes by index only, and any exception while starting the target shows
     * the error alert.
     */
    private void showOptionDialog(final App app, final int position)
    {
        CharSequence[] item;

        if (Utils.isAPI8AndAbove())
        {
            if (onSDCardSet.contains(app.packageName))
            {
                item = LONG_TOUCH_OPTION_ITEMS_API8_MOVE_BACK;
            }
            else
            {
                item = LONG_TOUCH_OPTION_ITEMS_API8_MOVE_TO;
            }
        }
        else
        {
            item = LONG_TOUCH_OPTION_ITEMS;
        }

        new AlertDialog.Builder(this).setItems(item, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        // 启动
                        if (which == 0)
                        {
                            launch(app);
                        }
                        // 评论一下
                        else if (which == 1)
                        {
                            rateIt(app, position);
                        }
                        // 详情
                        else if (which == 2)
                        {
                            showDetails(app.packageName, position);
                        }
                    }
                    catch (Exception e)
                    {
                        AlertUtils.alertError(Main.this);
                    }
                }
            }).create().show();
    }

    /**
     * A package without a launchable activity yields a null intent and shows an error alert
     * instead.
     */
    private void launch(App app)
    {
        Intent switchTo = getPackageManager().getLaunchIntentForPackage(app.packageName);

        if (switchTo == null)
        {
            AlertUtils.alertError(this);
        }
        else
        {
            startActivity(switchTo);
        }
    }

    /**
     * Started for a result so that check runs on return; curPosition is set to this row first
     * because check indexes by it.
     */
    private void rateIt(App app, int position)
    {
        curPosition = position;

        Uri uri = Uri.parse("market://details?id=" + app.packageName);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * API 9 and above use the settings action for application details with a package URI. Older
     * versions target the settings component directly and pass the package name under two extra
     * keys. Either way check runs on return.
     */
    private void showDetails(String packageName, int position)
    {
        curPosition = position;

        Intent intent = new Intent();

        if (Utils.isAPI9AndAbove())
        {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");

            Uri uri = Uri.fromParts("package", packageName, null);

            intent.setData(uri);
        }
        else
        {
            intent.setAction(Intent.ACTION_VIEW);

            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");

            intent.putExtra("com.android.settings.ApplicationPkgName", packageName);

            intent.putExtra("pkg", packageName);
        }

        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Synchronized accessors for the loaded flag, which the theme and sort dialogs check before
     * touching the adapter. It becomes true only in the posted runnable that sets the adapter.
     */
    private synchronized boolean isLoaded()
    {
        return loaded;
    }

    private synchronized void setLoaded(boolean value)
    {
        loaded = value;
    }

}
