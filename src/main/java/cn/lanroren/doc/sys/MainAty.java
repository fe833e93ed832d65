package cn.lanroren.doc.sys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import cn.lanroren.doc.R;
import cn.lanroren.doc.base.BaseAty;
import cn.lanroren.doc.base.DocApp;
import cn.lanroren.doc.me.MeFragment;

/**
 * 主界面：底部五个标签切换(显示/隐藏)各碎片
 * 0 健康咨询 JKZXFragment，1 客户 CRMFragment，2 问答 JKWDFragment，3 随访 VisitFragment，4 我的 MeFragment
 */
public class MainAty extends BaseAty {

    private final int[] tabIds = {R.id.tabJKZX, R.id.tabCRM, R.id.tabJKWD, R.id.tabVisit, R.id.tabMe};
    private final Fragment[] fragments = new Fragment[tabIds.length];
    private int current = -1;

    //标签对应的碎片；碎片加入程序时在此加一行，如 case 1: return new CRMFragment();
    private Fragment createFragment(int index) {
        switch (index) {
            case 0: return new JKZXFragment();
            case 4: return new MeFragment();
            default:
                return null;
        }
    }

    private View.OnClickListener tabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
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
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        int first = -1;
        for (int i = 0; i < tabIds.length; i++) {
            fragments[i] = createFragment(i);
            TextView tab = (TextView) findViewById(tabIds[i]);
            if (fragments[i] != null) {
                tab.setVisibility(View.VISIBLE);
                tab.setOnClickListener(tabListener);
                transaction.add(R.id.flContent, fragments[i]).hide(fragments[i]);
                if (first < 0) {
                    first = i;
                }
            }
        }
        transaction.commitNow();
        if (first >= 0) {
            setiFragment(first);
        }
    }

    /**
     * 切换到指定标签
     */
    public void setiFragment(int index) {
        if (index == current || fragments[index] == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (current >= 0) {
            transaction.hide(fragments[current]);
            findViewById(tabIds[current]).setSelected(false);
        }
        transaction.show(fragments[index]).commitNow();
        findViewById(tabIds[index]).setSelected(true);
        current = index;
    }

    /**
     * 退出主界面
     *
     * @param all 同时关闭其它全部界面(注销时)
     */
    public void exit(boolean all) {
        if (all) {
            ((DocApp) getApplication()).closeAll();
        } else {
            finish();
        }
    }
}
