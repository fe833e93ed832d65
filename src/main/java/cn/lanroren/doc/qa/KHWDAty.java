/*
 * Lists the questions of one customer, whose id and name arrive as the KHBH and KHXM extras, with
 * a radio filter for all, answered and unhandled. Each load calls method 2021 with the filter as
 * iWTZT. Pulling the header clears the list and reloads from the start, while pulling the footer
 * asks for the next page with the saved Min_DataKey and appends to items. Tapping a row opens
 * HQASQuizActivity with request code 1, and its result updates that row's status in place.
 */
package cn.lanroren.doc.qa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.control.fragment.DialogUtil;
import cn.lanroren.control.pulltorefresh.PullToRefreshView;
import cn.lanroren.doc.R;
import cn.lanroren.doc.adapter.JKWDAdapter;
import cn.lanroren.doc.base.BaseAty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KHWDAty extends BaseAty implements PullToRefreshView.OnFooterRefreshListener,
		PullToRefreshView.OnHeaderRefreshListener {

	private PullToRefreshView refreshView;// 手势刷新

	private ImageView backButton;// 返回按钮
	private TextView titleView;// 标题文字
	private TextView emptyView;// 空数据的提示
	private ListView listView;
	private JKWDAdapter adapter;// 问答列表的适配器

	private final int startPage = 1;
	/**
	 * Paging cursor: replaced from Min_DataKey on every successful response, then sent as iDataKey
	 * by the footer refresh.
	 */
	private String minDataKey;// 获取最后的datakey
	private int customerId;// 传递过来的客户id
	private String customerName;// 传递过来的客户名称
	private RadioGroup filterGroup;// 过滤问答的点击的选项
	private JSONObject response;// 返回的json的对象
	private List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();// listview的辅助集合
	private int filterState = 0; // 接口的参数，获取问答的状态，默认为0
	/**
	 * Set true after every parsed response and reset on a filter change, so the first response
	 * after a filter change never shows a toast. For example, an empty filter shows only the empty
	 * view, while a later empty footer page shows the AllLoad toast. A header refresh does not
	 * reset it.
	 */
	private boolean hasLoaded = false; // 是否已加载过，用于提示已全部加载

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.imgBack) {
				finish();
			}
		}
	};

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.imgBack);
		titleView = (TextView) findViewById(R.id.txtTitle);
		emptyView = (TextView) findViewById(R.id.txtNoData);
		listView = (ListView) findViewById(R.id.lvMyWd);
		adapter = new JKWDAdapter(this, items);
		filterGroup = (RadioGroup) findViewById(R.id.rbg);
		refreshView = (PullToRefreshView) findViewById(R.id.mPullToRefreshView);
	}

	/**
	 * 访问接口2021，获取问答列表
	 */
	private void loadQuestions(String method, String param, boolean isShow) {
		if (isShow)
			DialogUtil.showProgressDialog(this, R.drawable.progress_circular,
					getResources().getString(R.string.Loading));
		(SFAccessQueue.getInstance()).setOnJsonCall(this, param + "&guid=" + getGUID(), "", true, true,
				new ISFDataListener() {
					@Override
					public void onSuccess(Object result) {
						obtainData((JSONObject) result);
					}

					@Override
					public void onFailure(int code, String message) {
						DialogUtil.removeDialog(KHWDAty.this);
						toast(message);
					}

					public void obtainData(JSONObject responJson) {
						DialogUtil.removeDialog(KHWDAty.this);
						try {
							response = responJson;
							if (response.getBoolean("Result")) {
								minDataKey = response.optString("Min_DataKey");
								// parseQuestions appends to items and only reloadQuestions clears
								// them first, so footer pages pile up below the earlier ones.
								parseQuestions();
								adapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	private void setupListeners() {
		// 将标题设置为 客户姓名+的咨询列表
		titleView.setText(customerName + "的咨询列表");
		backButton.setOnClickListener(backListener);

		refreshView.setOnHeaderRefreshListener(this);// 添加刷新的两个监听
		refreshView.setOnFooterRefreshListener(this);
		// 点击上面的（全部，已处理，未处理）进入方法
		filterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rbthAllWD) {
					// 显示全部的问答列表
					filterState = 0;
					hasLoaded = false;
				} else if (checkedId == R.id.rbtnYHD) {
					// 显示已回答的问答列表
					filterState = 1;
					hasLoaded = false;
				} else if (checkedId == R.id.rbtnWHD) {
					// 显示未处理的问答列表
					filterState = 2;
					hasLoaded = false;
				}
				// Runs on every check change, so switching filters always restarts the list from
				// the first page.
				reloadQuestions();
			}
		});
		listView.setAdapter(adapter);
		// The ListView shows emptyView whenever items is empty.
		listView.setEmptyView(emptyView);
		// 设置listview的点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(KHWDAty.this, HQASQuizActivity.class);
				intent.putExtra("WTID", items.get(position).get("WTID"));
				// Row index at launch time; HQASQuizActivity returns its launching intent, so this
				// index comes back in the result for onActivityResult.
				intent.putExtra("position", position);
				startActivityForResult(intent, 1);// 跳转到回复界面,设置请求码为1
			}
		});
		// 加载问答列表
		reloadQuestions();
	}

	/**
	 * 加载问答列表
	 */
	private void reloadQuestions() {
		// Rows are cleared and the adapter notified before the request, so stale rows vanish while
		// loading. No iDataKey is sent, which asks for the first page.
		if (!items.isEmpty()) {
			items.clear();// 清空数据
			adapter.notifyDataSetChanged();
		}
		String params = "method=2021&iVer=2&bQueryBack=true" + "&iWTZT=" + filterState + "&iKHBH=" + customerId;
		loadQuestions("2021", params, true);
	}

	/**
	 * 解析问答列表的显示数据，没有更多数据时提示已全部加载
	 */
	private void parseQuestions() {
		try {
			JSONArray array = response.getJSONArray("Value");
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					HashMap<String, String> map = new HashMap<>();
					JSONObject object = array.getJSONObject(i);
					// Entries carrying a DEL key are skipped and never shown.
					if (!object.has("DEL")) {
						map.put("WTID", object.optString("WTID"));
						map.put("ZTSJ", object.optString("ZTSJ"));
						map.put("TWNR", object.optString("TWNR"));
						map.put("WTZT", object.optString("WTZT"));
						map.put("WTZT_Text", object.optString("WTZT_Text"));
						items.add(map);
					}
				}

			} else if (array != null && array.length() == 0) {
				if (hasLoaded)
					toast(R.string.AllLoad);
			}
			hasLoaded = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if (data != null) {
				Bundle bundle = data.getExtras();
				// Acts only when the detail screen reported a reply or close. The row at the
				// returned position gets the new WTZT and WTZT_Text, for example "2" and 已回复 after
				// a reply, without reloading the list.
				if (bundle.getBoolean("IsRefresh")) {
					int position = bundle.getInt("position");
					items.get(position).put("WTZT", bundle.getString("WTZT"));
					items.get(position).put("WTZT_Text", bundle.getString("WTZT_Text"));
					adapter.notifyDataSetChanged();

				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_khwd);
		setImmerseLayout(findViewById(R.id.relTitleLay), false);

		// 客户编号和客户姓名由启动方传入
		customerId = this.getIntent().getIntExtra("KHBH", 0);
		customerName = this.getIntent().getStringExtra("KHXM");

		initViews();
		setupListeners();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The request runs after a one-second delay posted on the refresh view.
		refreshView.postDelayed(new Runnable() {

			@Override
			public void run() {

				String params = "method=2021&iVer=2&bQueryBack=true" + "&iWTZT=" + filterState + "&iDataKey="
						+ minDataKey + "&iKHBH=" + customerId;
				loadQuestions("2021", params, true);
				// The footer indicator is closed right after the request is issued, not from the
				// response listener.
				refreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		refreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				reloadQuestions();
				refreshView.onHeaderRefreshComplete();
			}
		}, 1000);

	}
}
