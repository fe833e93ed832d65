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
import cn.lanroren.doc.qa.JKWDFragment;
import cn.lanroren.doc.visit.VisitFragment;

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
            case 1: return new CRMFragment();
            case 2: return new JKWDFragment();
            case 3: return new VisitFragment();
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
        //各标签的碎片只建一次(界面重建时取回原有的)，首次显示时才加入，首个标签先显示
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tabIds.length; i++) {
            fragments[i] = getSupportFragmentManager().findFragmentByTag("tab" + i);
            if (fragments[i] == null) {
                fragments[i] = createFragment(i);
            }
            if (fragments[i] != null) {
                TextView tab = (TextView) findViewById(tabIds[i]);
                tab.setVisibility(View.VISIBLE);
                tab.setOnClickListener(tabListener);
                if (current < 0) {
                    current = i;
                    tab.setSelected(true);
                    show(transaction, i);
                } else if (fragments[i].isAdded()) {
                    transaction.hide(fragments[i]);
                }
            }
        }
        transaction.commitNow();
    }

    private void show(FragmentTransaction transaction, int index) {
        if (fragments[index].isAdded()) {
            transaction.show(fragments[index]);
        } else {
            transaction.add(R.id.flContent, fragments[index], "tab" + index);
        }
    }

    /**
     * 切换到指定标签；碎片在onCreateView中报告自身的序号，此时已是当前标签，不再切换
     */
    public void setiFragment(int index) {
        if (index == current || fragments[index] == null) {
            return;
        }
        int previous = current;
        current = index;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().hide(fragments[previous]);
        show(transaction, index);
        transaction.commitNow();
        findViewById(tabIds[previous]).setSelected(false);
        findViewById(tabIds[index]).setSelected(true);
    }

    /**
     * 退出主界面
     *
     * @param all 关闭全部界面(注销时)；否则只关闭主界面
     */
    public void exit(boolean all) {
        if (all) {
            ((DocApp) getApplication()).closeAll();
        } else {
            finish();
        }
    }
}
