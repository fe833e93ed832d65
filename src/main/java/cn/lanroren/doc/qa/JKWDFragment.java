/*
 * Hosts the question-and-answer section of the main screen: a title bar plus two swipeable tabs,
 * one page for the user's own questions and one for other questions. onCreateView casts the host
 * to MainAty and tells it this section is index 2. It then builds the title and the tab pager, in
 * that order.
 */
package cn.lanroren.doc.qa;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanroren.doc.R;
import cn.lanroren.doc.adapter.HistoricaltrendPageAdapter;
import cn.lanroren.doc.sys.MainAty;

import java.util.ArrayList;
import java.util.List;

public class JKWDFragment extends Fragment {

	/**
	 * 问答列表模块的上部标题
	 */
	private RelativeLayout titleLayout;
	private TextView titleTextView;
	/**
	 * 顶部的标签的布局
	 */
	private TabLayout tabLayout;
	/**
	 * 设置我的问答，其他问答支持滑动
	 */
	private ViewPager viewPager;
	/**
	 * 我的问答
	 */
	private Fragment myFragment;
	/**
	 * 其他问答
	 */
	private Fragment otherFragment;
	private MainAty mainAty;
	/**
	 * 顶部的标题名称
	 */
	private List<String> titles = new ArrayList<String>();
	/**
	 * 将fragment装进列表中
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * 初始化标题
	 */
	private void initTitle(View view){
		titleLayout = (RelativeLayout) view.findViewById(R.id.relTitleLay);
		titleTextView = (TextView)view.findViewById(R.id.txtTitle);
		titleTextView.setText(R.string.JKWD);
	}
	//初始化tab并设置界面
	private void initTabs(View view){
		tabLayout= (TabLayout) view.findViewById(R.id.tabs);
		viewPager= (ViewPager) view.findViewById(R.id.vPager);

		titles.add("我的问答");
		titles.add("其它问答");
		//创建页面对象
		myFragment = new MyWDFragment();
		otherFragment = new OtherWDFragment();
		fragments.add(myFragment);
		fragments.add(otherFragment);
		tabLayout.setPadding(0, 0, 0, 2);
		tabLayout.addTab(tabLayout.newTab().setText(titles.get(0)));
		tabLayout.addTab(tabLayout.newTab().setText(titles.get(1)));
		// Pages are hosted by the activity's fragment manager. Fragments and titles are filled in
		// the same order, so index 0 is the user's own questions and index 1 is the other list.
		HistoricaltrendPageAdapter pageAdapter = new HistoricaltrendPageAdapter(mainAty .getSupportFragmentManager(), fragments, titles);
		viewPager.setAdapter(pageAdapter);
		//联动效果
		tabLayout.setupWithViewPager(viewPager);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.fragment_jkwd,container,false);
		// Must be set before initTabs, which needs its fragment manager, and before
		// setImmerseLayout is called on it.
		mainAty = (MainAty) getActivity();
		//初始化当前的fragment 角标为2
		mainAty.setiFragment(2);
		//实例化标题
		initTitle(view);
		mainAty.setImmerseLayout(titleLayout, false);
		//实例化页面
		initTabs(view);
		return view ;
	}

}
