/*
 * A plain data holder for one installed app, shared by the cache, sorting and list rows.
 */
package cn.com.fenverix.android.uninstaller;

import android.graphics.drawable.Drawable;

/**
 * 已安装的应用程序。
 */
public class App
{
    public Drawable icon;

    public String name;

    public String packageName;

    /** APK文件的最后修改时间。 */
    public long installedAt;

    /** APK文件的大小，单位KB。 */
    public int size;
}
