/*
 * Base activity that gives screens the logged-in GUID, short toasts, plain navigation, and a
 * translucent status bar with the title bar moved below it.
 */
package cn.lanroren.doc.base;

import android.content.Intent;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import cn.lanroren.doc.util.ShareUtil;

/**
 * 界面基类
 */
public class BaseAty extends FragmentActivity {

    /**
     * 当前登录的GUID
     */
    public String getGUID() {
        // An empty string means nothing is stored under "guid" in "SFDoc".
        return new ShareUtil(this, "SFDoc").getStringValue("guid", "");
    }

    public void toast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 转到指定界面(不带参数)
     */
    public void gotoActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    /**
     * 沉浸式状态栏：状态栏透明，标题栏下移状态栏的高度
     *
     * @param titleView  标题栏(可为null)
     * @param darkStatus 状态栏使用深色图标
     */
    public void setImmerseLayout(View titleView, boolean darkStatus) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        // With a translucent status bar the content starts underneath it, hence the extra top
        // padding added below.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (darkStatus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setSystemUiVisibility replaces the decor view's flags with this one; the light
            // status bar flag exists from Android 6.0.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        if (titleView != null) {
            // The status bar height comes from the system's own dimension resource, or 0 when that
            // resource isn't found.
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int height = id > 0 ? getResources().getDimensionPixelSize(id) : 0;
            // Adds to the current padding, so calling this twice for the same view adds the height
            // twice.
            titleView.setPadding(titleView.getPaddingLeft(), titleView.getPaddingTop() + height,
                    titleView.getPaddingRight(), titleView.getPaddingBottom());
        }
    }
}
