/*
 * Splash screen that sends the user to MainAty when a stored guid exists and its exptime is still
 * in the future, and to LoginAty otherwise, then finishes itself after a short delay. Because
 * onResume builds a new Handler and posts the routing step every time, coming back to this screen
 * restarts the full delay.
 */
package cn.lanroren.doc.sys;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import cn.lanroren.doc.R;
import cn.lanroren.doc.base.BaseAty;
import cn.lanroren.doc.util.ShareUtil;

import java.util.Calendar;

public class LoadingAty extends BaseAty {
    private ShareUtil shareUtil;
    RelativeLayout loadingLayout;
    Handler delayHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_loading);
        setImmerseLayout(null, false);
        loadingLayout = (RelativeLayout) findViewById(R.id.loadingRel);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //初始ShareUtil
        shareUtil = new ShareUtil(LoadingAty.this, "SFDoc");
        //初始Handler
        delayHandler = new Handler();
        //检查登录状态
        routeByLoginState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the splash drops the pending step; onResume posts it again.
        delayHandler.removeCallbacksAndMessages(null);
    }

    //检查登录状态
    private void routeByLoginState() {
        if (!TextUtils.isEmpty(shareUtil.getStringValue("guid", ""))) {
            // exptime is an absolute epoch time in milliseconds written by LoginAty; the 0 default
            // makes a missing value count as expired.
            long exptime = shareUtil.getLongValue("exptime", 0L);
            if (Calendar.getInstance().getTimeInMillis() < exptime) {
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gotoActivity(MainAty.class);
                        finish();
                    }
                }, 1000);
            } else {
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gotoActivity(LoginAty.class);
                        finish();
                    }
                }, 1000);
            }
        } else {
            // With no guid stored, the wait is 2000 ms instead of 1000 ms.
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gotoActivity(LoginAty.class);
                    finish();
                }
            }, 2000);
        }
    }
}
