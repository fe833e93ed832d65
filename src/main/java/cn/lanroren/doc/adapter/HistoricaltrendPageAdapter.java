package cn.lanroren.doc.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * TabLayout与ViewPager的结合
 */
public class HistoricaltrendPageAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;                     //存放Fragment的容器
    private List<String> titles = new ArrayList<String>();//把每个Fragment对应的标题放在一个字符串数组里

    /**
     *  Fragment的主构造函数
     * @param fm                     FragmentManager管理器
     * @param fragments              Fragment容器
     * @param titles                 每个Fragment对应的标题
     */
    public HistoricaltrendPageAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
        super(fm);
        this.fragments = fragments;
        // titles must have at least as many entries as fragments, or getPageTitle throws.
        this.titles = titles;
    }

    /**
     * 销毁一个item的函数
     * @param container       ViewPager
     * @param position        销毁项的位置
     * @param object          要销毁项的内容
     * @注意点                 直接调用父类的destroyItem函数
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The parent only detaches the fragment; its instance stays in the FragmentManager.
        super.destroyItem(container, position, object);
    }

    /**
     * 获得item的总数
     * @返回值   返回item的总数
     */
    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * 获取item在父类中的位置
     * @返回POSITION_NONE
     * @注意点       返回POSITION_NONE是为了实现ViewPage内容切换后刷新adapter
     */
    @Override
    public int getItemPosition(Object object) {
        // Every page counts as changed on notifyDataSetChanged, so ViewPager destroys and
        // re-instantiates them. FragmentPagerAdapter reattaches existing fragments found by tag
        // rather than calling getItem again.
        return POSITION_NONE;
    }

    /**
     * 获取item的内容
     * @param item的位置
     * @返回item的内容
     */
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * 获取item的标题
     * @param要得到标题的item的位置
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    /**
     * 当前item的初始化
     * @param container        ViewPager
     * @param position         item位置
     * @return                 当前item的内容
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

}
