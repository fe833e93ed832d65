/*
 * Hosts five tab fragments in one container and switches between them by hiding and showing, so
 * each fragment keeps its view and state. onCreate finds or creates every fragment by tag
 * "tab"+index. Only tabs that have a fragment are shown and wired up, and the first of them starts
 * selected. Tab clicks and outside callers both go through setiFragment, which swaps the visible
 * fragment and the selected tab.
 */
package cn.lanroren.doc.sys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import cn.lanroren.doc.R;
import cn.lanroren.doc.base.BaseAty;
import cn.lanroren.doc.base.DocApp;
import cn.lanroren.doc.crm.CRMFragment;
import cn.lanroren.doc.me.MeFragment;
import cn.lanroren.doc.qa.JKWDFragment;
import cn.lanroren.doc.visit.VisitFragment;

/**
 * 主界面：底部五个标签切换(显示/隐藏)各碎片
 * 0 健康咨询 JKZXFragment，1 客户 CRMFragment，2 问答 JKWDFragment，3 随访 VisitFragment，4 我的 MeFragment
 */
public class MainAty extends BaseAty {

    private final int[] tabIds = {R.id.tabJKZX, R.id.tabCRM, R.id.tabJKWD, R.id.tabVisit, R.id.tabMe};
    /**
     * Indexed in parallel with tabIds. A null entry means that tab has no fragment and stays
     * inert.
     */
    private final Fragment[] fragments = new Fragment[tabIds.length];
    /**
     * -1 until onCreate selects the first available tab, and after that always the index of the
     * shown fragment.
     */
    private int current = -1;

    //标签对应的碎片
    private Fragment createFragment(int index) {
        switch (index) {
            case 0: return new JKZXFragment();
            case 1: return new CRMFragment();
            case 2: return new JKWDFragment();
            case 3: return new VisitFragment();
            case 4: return new MeFragment();
            default:
                return null;
        }
    }

    private View.OnClickListener tabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Maps the clicked view back to its tab index by comparing ids.
            for (int i = 0; i < tabIds.length; i++) {
                if (v.getId() == tabIds[i]) {
                    setiFragment(i);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_main);
        setImmerseLayout(null, false);
        //各标签的碎片只建一次(界面重建时取回原有的)，首个显示，其余隐藏
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tabIds.length; i++) {
            // After the activity is re-created, the fragment manager restores fragments under
            // these tags. Reusing them avoids adding duplicates to the container.
            fragments[i] = getSupportFragmentManager().findFragmentByTag("tab" + i);
            if (fragments[i] == null) {
                fragments[i] = createFragment(i);
                if (fragments[i] != null) {
                    transaction.add(R.id.flContent, fragments[i], "tab" + i);
                }
            }
            if (fragments[i] != null) {
                TextView tab = (TextView) findViewById(tabIds[i]);
                tab.setVisibility(View.VISIBLE);
                tab.setOnClickListener(tabListener);
                // current is reset on every create, so after re-creation the first available tab
                // is shown again and all the others are hidden.
                if (current < 0) {
                    current = i;
                    tab.setSelected(true);
                    transaction.show(fragments[i]);
                } else {
                    transaction.hide(fragments[i]);
                }
            }
        }
        // commitNow applies the adds and show/hide synchronously, so the fragments exist before
        // onCreate returns.
        transaction.commitNow();
    }

    /**
     * 切换到指定标签
     */
    public void setiFragment(int index) {
        //碎片在onCreateView中报告自己的标签：那时它还在隐藏中建视图，不切换
        if (index == current || fragments[index] == null || fragments[index].getView() == null) {
            return;
        }
        // index must be 0 to 4. Only the two fragments involved change visibility, and current is
        // updated last because the hide and deselect steps use the old index.
        getSupportFragmentManager().beginTransaction().hide(fragments[current]).show(fragments[index]).commitNow();
        findViewById(tabIds[current]).setSelected(false);
        findViewById(tabIds[index]).setSelected(true);
        current = index;
    }

    /**
     * 退出主界面
     *
     * @param all 关闭全部界面(注销时)；否则只关闭主界面
     */
    public void exit(boolean all) {
        // closeAll is reached through the application object, so getApplication() must be a
        // DocApp.
        if (all) {
            ((DocApp) getApplication()).closeAll();
        } else {
            finish();
        }
    }
}
