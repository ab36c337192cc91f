/*
 * Shows a generic failure alert whose single OK button only closes it.
 */
package cn.com.fenverix.android.api;

import android.app.AlertDialog;
import android.content.Context;

public class AlertUtils
{
    /**
     * 提示操作失败。
     */
    public static void alertError(Context ctx)
    {
        new AlertDialog.Builder(ctx).setTitle("出错了").setMessage("操作失败，请稍后再试").setPositiveButton("确定", null).show();
    }
}
