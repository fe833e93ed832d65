/*
 * Shows a pull-to-refresh list of question rows fetched from the server with method 2021, filtered
 * by a status chosen in a radio group. loadData clears the shared items list and asks for the
 * first page. A footer pull asks for the next page using the Min_DataKey of the last reply, and
 * each successful reply is parsed and appended to items, which the adapter renders. Tapping a row
 * opens HQASQuizActivity for a result, and the status it returns is written back into the same row
 * by position.
 */
package cn.lanroren.doc.qa;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class MyWDFragment extends Fragment implements
		PullToRefreshView.OnFooterRefreshListener,
		PullToRefreshView.OnHeaderRefreshListener {
	private BaseAty activity;
	private ListView listView;
	private JKWDAdapter adapter;
	private TextView emptyView;// 列表为空时显示
	private PullToRefreshView refreshView;
	private JSONObject response;
	private final int requestCode = 1;// 打开问题详情的请求码
	/**
	 * Paging keys from the last successful reply; minDataKey is sent as iDataKey when the footer
	 * asks for more rows.
	 */
	private String maxDataKey, minDataKey;
	/**
	 * Backing list shared with the adapter; every change here must be followed by
	 * notifyDataSetChanged.
	 */
	private List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
	private int status = 0;// 0:全部， 1:已完成  2：未完成
	/**
	 * Set once the views exist, so setUserVisibleHint cannot call loadData before the adapter is
	 * created.
	 */
	private boolean loaded = false;
	private RadioGroup radioGroup;

	/**
	 * 获取数据
	 */
	private void requestData(final String methodId, final String strPost,
			boolean isShowProgress) {
		if (isShowProgress) {
			DialogUtil.showProgressDialog(
					activity,
					R.drawable.progress_circular,
					getResources().getString(R.string.Loading));
		}

		// The guid from the host activity is appended to every query, e.g. status 2 gives
		// method=2021&iVer=2&bQueryBack=true&iWTZT=2&guid= followed by that GUID.
		SFAccessQueue.getInstance().setOnJsonCall(activity,
				strPost + "&guid=" + activity.getGUID(), "", true, true,
				new ISFDataListener() {

					@Override
					public void onSuccess(Object json) {
						handleResponse(json);
					}

					private void handleResponse(Object json) {
						// The progress dialog is removed on success, on a false Result and on
						// failure alike.
						DialogUtil.removeDialog(activity);
						response = (JSONObject) json;

						try {
							if (response.getBoolean("Result")) {
								maxDataKey = response.optString("Max_DataKey");
								minDataKey = response.optString("Min_DataKey");
								// Rows are appended rather than replaced, so footer pages
								// accumulate; a fresh list relies on loadData having cleared items
								// first.
								parseItems();
								adapter.notifyDataSetChanged();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int code, String msg) {
						DialogUtil.removeDialog(activity);
						activity.toast(msg);
					}

				});

	}

	private void parseItems() {
		try {
			// getJSONArray throws when Value is missing or not an array, so such a reply adds no
			// rows.
			JSONArray resArray = response.getJSONArray("Value");
			if (resArray != null && resArray.length() > 0) {
				for (int i = 0; i < resArray.length(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					JSONObject object = resArray.getJSONObject(i);
					// Rows carrying a DEL key are skipped, so a page can add fewer rows than it
					// holds.
					if (!object.has("DEL")) {
						map.put("WTID", object.optString("WTID"));
						map.put("ZTSJ", object.optString("ZTSJ"));
						map.put("TWNR", object.optString("TWNR"));
						map.put("WTZT", object.optString("WTZT"));
						map.put("WTZT_Text", object.optString("WTZT_Text"));
						items.add(map);
					}
				}
			} else if (resArray != null && resArray.length() == 0) {
				// An empty page after rows means everything has already been loaded; on a first
				// load the empty view tells that there are none.
				if (!items.isEmpty())
					activity.toast(R.string.AllLoad);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			if (data != null) {
				Bundle extras = data.getExtras();
				// Only the two status keys of the row at the returned position are overwritten;
				// the row is not fetched again.
				if (extras.getBoolean("IsRefresh")) {
					int position = extras.getInt("position");
					items.get(position).put("WTZT",extras.getString("WTZT"));
					items.get(position).put("WTZT_Text",extras.getString("WTZT_Text"));
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (BaseAty) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mywd, container, false);
		listView=(ListView) view.findViewById(R.id.lvMyWd);
		adapter = new JKWDAdapter(activity, items);
		listView.setAdapter(adapter);
		emptyView=(TextView) view.findViewById(R.id.txtNoData);
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				Intent intent=new Intent(activity,  HQASQuizActivity.class);
				intent.putExtra("WTID", items.get(position).get("WTID"));
				intent.putExtra("position", position);
				MyWDFragment.this.startActivityForResult(intent,requestCode);
			}
		});
		// 设置刷新监听器为本类
		refreshView = (PullToRefreshView) view.findViewById(R.id.mPullToRefreshView);
		refreshView.setOnHeaderRefreshListener(this);
		refreshView.setOnFooterRefreshListener(this);
		radioGroup=(RadioGroup) view.findViewById(R.id.rbg);
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Maps the checked button to the iWTZT filter; an unknown id keeps the
						// previous status but still reloads.
						if (checkedId == R.id.rbthAllWD) {
							status = 0;
						} else if (checkedId == R.id.rbtnYHD) {
							status = 1;
						} else if (checkedId == R.id.rbtnWHD) {
							status = 2;
						}
						loadData();
					}
				});
		// The first page is requested here directly; later visibility changes reload through
		// setUserVisibleHint.
		loaded = true;
		loadData();
		return view;
	}

	private void loadData() {
		// Clearing before the request means a failed or false reply leaves an empty list instead
		// of rows from another filter.
		if (!items.isEmpty()) {
			items.clear();
			adapter.notifyDataSetChanged();
		}
		String strPost = "method=2021&iVer=2&bQueryBack=true&iWTZT=" + status;
		requestData("2021", strPost, true);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// 底部刷新
		refreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				String strPost = "method=2021&iVer=2&bQueryBack=true&iWTZT="
						+ status + "&iDataKey=" + minDataKey;
				requestData("2021", strPost, true);
				// The pull indicator is reset as soon as the request is queued, one second after
				// the pull, not when the reply arrives.
				refreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// 顶部刷新
		refreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				// A header pull drops all rows and starts again from the first page with the
				// current filter.
				loadData();
				refreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (loaded && isVisibleToUser) {
			loadData();
		}
	}
}
