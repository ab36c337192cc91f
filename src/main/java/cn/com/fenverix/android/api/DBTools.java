/*
 * Caches one row per installed app in a SQLite table keyed by package name, so the list can be
 * rebuilt without re-reading every package. getInstance hands out one helper per application
 * context, and every data method is synchronized on it, so callers on different threads take
 * turns. getCachedAppInfo returns only package names and times, for comparing with what is
 * installed. save writes a full row, update touches only time and size, the remove methods delete
 * rows, and find rebuilds App objects with their decoded icons.
 */
package cn.com.fenverix.android.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cn.com.fenverix.android.uninstaller.App;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * 已安装软件的缓存数据库。
 */
public class DBTools extends SQLiteOpenHelper
{
    private static final String DB_NAME = "apps.db";

    private static final String TABLE = "apps";

    /**
     * Shared helper, replaced whenever a different application context asks for one; contexts are
     * compared by reference.
     */
    private static DBTools instance;

    /**
     * Always an application context; find needs its resources to wrap decoded icons.
     */
    private final Context context;

    private DBTools(Context context)
    {
        // Schema version 1, so onCreate runs once, when the file is first created.
        super(context, DB_NAME, null, 1);
        this.context = context;
    }

    /**
     * 每个应用程序（Application）一个实例。
     */
    public static synchronized DBTools getInstance(Context ctx)
    {
        // Keeping the application context means an Activity passed in is never held by the static
        // field.
        Context appContext = ctx.getApplicationContext();
        if (instance == null || instance.context != appContext)
        {
            instance = new DBTools(appContext);
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The primary key on package_name is what lets save replace an existing row instead of
        // adding a duplicate.
        db.execSQL("CREATE TABLE " + TABLE + " (package_name TEXT PRIMARY KEY, name TEXT, installed_at INTEGER, size INTEGER, icon BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * 返回{包名列表, 最后修改时间列表}，两者顺序一致。
     */
    public synchronized ArrayList[] getCachedAppInfo()
    {
        ArrayList<String> packageNames = new ArrayList<String>();
        ArrayList<Long> installedTimes = new ArrayList<Long>();

        // Opening through getWritableDatabase creates the table on first use, so a fresh database
        // yields two empty lists rather than an error.
        Cursor c = getWritableDatabase().query(TABLE, new String[] { "package_name", "installed_at" }, null, null, null, null, null);
        try
        {
            while (c.moveToNext())
            {
                packageNames.add(c.getString(0));
                installedTimes.add(c.getLong(1));
            }
        }
        finally
        {
            c.close();
        }

        // Raw array: index 0 holds Strings and index 1 Longs, matched by position, so callers must
        // cast each list.
        return new ArrayList[] { packageNames, installedTimes };
    }

    public synchronized void save(App app)
    {
        ContentValues values = new ContentValues();
        values.put("package_name", app.packageName);
        values.put("name", app.name);
        values.put("installed_at", app.installedAt);
        values.put("size", app.size);
        values.put("icon", toPNG(app.icon));

        // CONFLICT_REPLACE overwrites all five columns of any row with the same package name.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 只更新最后修改时间和大小。
     */
    public synchronized void update(App app)
    {
        ContentValues values = new ContentValues();
        values.put("installed_at", app.installedAt);
        values.put("size", app.size);

        // Only an existing row changes; an unknown package name updates nothing and inserts
        // nothing.
        getWritableDatabase().update(TABLE, values, "package_name = ?", new String[] { app.packageName });
    }

    public synchronized void remove(App app)
    {
        // Only packageName is read, so an App with its other fields unset works.
        getWritableDatabase().delete(TABLE, "package_name = ?", new String[] { app.packageName });
    }

    public synchronized void removeAllByPackageNames(ArrayList<String> packageNames)
    {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction covers all the deletes: if any delete throws, endTransaction runs
        // without the success mark and none of them are kept. Names not in the table are skipped
        // quietly, and an empty list commits nothing.
        db.beginTransaction();
        try
        {
            for (String packageName : packageNames)
            {
                db.delete(TABLE, "package_name = ?", new String[] { packageName });
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    public synchronized ArrayList<App> find()
    {
        ArrayList<App> apps = new ArrayList<App>();

        // The column order here fixes the indexes 0 to 4 read below.
        Cursor c = getWritableDatabase().query(TABLE, new String[] { "package_name", "name", "installed_at", "size", "icon" }, null, null, null, null, null);
        try
        {
            while (c.moveToNext())
            {
                App app = new App();
                app.packageName = c.getString(0);
                app.name = c.getString(1);
                app.installedAt = c.getLong(2);
                // size is stored as INTEGER and read back as an int, matching App.size in KB.
                app.size = c.getInt(3);

                byte[] png = c.getBlob(4);
                // Each icon comes back as a new BitmapDrawable decoded from the PNG bytes that
                // toPNG wrote.
                app.icon = new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(png, 0, png.length));

                apps.add(app);
            }
        }
        finally
        {
            c.close();
        }

        return apps;
    }

    private static byte[] toPNG(Drawable icon)
    {
        Bitmap bitmap;
        if (icon instanceof BitmapDrawable)
        {
            bitmap = ((BitmapDrawable) icon).getBitmap();
        }
        else
        {
            // Other drawables are drawn onto a new ARGB_8888 bitmap at their intrinsic size.
            // Math.max keeps each side at least 1, so a drawable that reports -1 (no intrinsic
            // size) becomes a 1 by 1 bitmap, because createBitmap rejects sizes below 1.
            bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect; these bytes are what the icon BLOB
        // holds.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
