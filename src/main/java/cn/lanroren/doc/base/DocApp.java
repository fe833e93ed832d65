/*
 * Initialises the shared ImageLoader with its default configuration, and through activity
 * lifecycle callbacks keeps a list of every activity created and not yet destroyed. closeActivity
 * and closeAll finish activities from that list, and each one removes itself when
 * onActivityDestroyed runs. The list is only touched from these callbacks and methods.
 */
package cn.lanroren.doc.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用程序：初始化图片加载器，记录存活的界面
 */
public class DocApp extends Application {

    private final List<Activity> activities = new ArrayList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        //初始化图片加载器
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        //记录存活的界面
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /**
     * 关闭指定类名(简单类名)的界面
     */
    public void closeActivity(String simpleName) {
        // Loops over a copy, so removals made in onActivityDestroyed can't disturb the iteration.
        // Matching on the simple name finishes every live instance of any class with that name,
        // whatever its package.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (activity.getClass().getSimpleName().equals(simpleName)) {
                activity.finish();
            }
        }
    }

    /**
     * 关闭全部界面
     */
    public void closeAll() {
        // Only requests finishing; each activity leaves the list later, when it is destroyed.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
    }
}
