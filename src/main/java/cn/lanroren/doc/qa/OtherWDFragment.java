/*
 * Shows a pull-to-refresh list of public question rows, sending method 2021 with bPublic=true and
 * a status filter chosen in a radio group. loadData clears the shared items list and requests the
 * first page. A footer pull asks for the next page with the Min_DataKey of the last reply, and
 * each successful reply is appended to items for the adapter. Creating the view only marks the
 * fragment as loaded, so rows are first fetched when the page is made visible to the user. A
 * tapped row opens HQASQuizActivity, and the status it returns is written back into that row.
 */
package cn.lanroren.doc.qa;

import android.content.Intent;
import android.os.Bundle;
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

public class OtherWDFragment extends Fragment implements
		PullToRefreshView.OnFooterRefreshListener,
		PullToRefreshView.OnHeaderRefreshListener {
	private BaseAty activity;
	private ListView listView;
	private JKWDAdapter adapter;
	private RadioGroup radioGroup;
	private TextView emptyView;//列表为空时显示
	private PullToRefreshView refreshView;
	private JSONObject response;
	
	private String maxDataKey, minDataKey;
	private final int requestCode = 1;// 打开问题详情的请求码
	/**
	 * Backing list shared with the adapter; every change here must be followed by
	 * notifyDataSetChanged.
	 */
	private List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
	private int status = 0;
	/**
	 * Guards setUserVisibleHint, which can arrive before onCreateView when adapter is still null.
	 */
	private boolean loaded=false;
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This is the only path to the first load, since onCreateView does not call loadData
		// itself.
		if(loaded && isVisibleToUser){
	    	loadData();
		}
	}
	
	private void loadData(){
		// Clearing before the request means a failed reply or a false Result leaves an empty list
		// rather than rows of another filter.
		if (!items.isEmpty()) {
			items.clear();
			adapter.notifyDataSetChanged();
		}
		String strPost = "method=2021&iVer=2&bQueryBack=true&bPublic=true&iWTZT="+status;
		requestData("2021", strPost, true);
	}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_otherwd, container, false);
        // Taken here because requests need the host activity's GUID and toast helpers.
        activity=(BaseAty)getActivity();
        listView=(ListView) view.findViewById(R.id.lvOtherWd);
        adapter = new JKWDAdapter(activity, items);
        listView.setAdapter(adapter);
        emptyView=(TextView) view.findViewById(R.id.txtNoData);
        listView.setEmptyView(emptyView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent=new Intent(activity,  HQASQuizActivity.class);
                intent.putExtra("WTID", items.get(position).get("WTID"));
                intent.putExtra("position", position);
                // The position travels with the intent so onActivityResult can update the same
                // row.
                OtherWDFragment.this.startActivityForResult(intent,requestCode);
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
                        // Maps the checked button to the iWTZT value; an unknown id keeps the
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
        loaded=true;
        return view;
    }
	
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

		// The guid is appended to every query, e.g. status 1 gives
		// method=2021&iVer=2&bQueryBack=true&bPublic=true&iWTZT=1&guid= followed by the GUID.
		SFAccessQueue.getInstance().setOnJsonCall(activity,
				strPost + "&guid=" + activity.getGUID(), "", true, true,
				new ISFDataListener() {

					@Override
					public void onSuccess(Object json) {
						handleResponse(json);
					}

					private void handleResponse(Object json) {
						// The progress dialog is removed whatever the reply holds, so it never
						// stays after a response.
						DialogUtil.removeDialog(activity);
						response = (JSONObject) json;

						try {
							if (response.getBoolean("Result")) {
								maxDataKey = response.optString("Max_DataKey");
								minDataKey = response.optString("Min_DataKey");
								// Rows are appended, so footer pages accumulate; a fresh list
								// depends on loadData having cleared items.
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
			// getJSONArray throws when Value is missing or not an array; the catch below then
			// leaves items unchanged.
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
				// Any empty page shows the all-loaded toast, including a first load that finds no
				// rows at all.
				activity.toast(R.string.AllLoad);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// 底部刷新
        refreshView.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Asks for rows after the last page by passing minDataKey with the current filter.
                String strPost = "method=2021&iVer=2&bQueryBack=true&bPublic=true&iWTZT="
                        + status + "&iDataKey=" + minDataKey;
                requestData("2021", strPost, true);
                // The indicator is reset once the request is queued, one second after the pull,
                // not when the reply arrives.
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
                // A header pull drops all rows and reloads the first page with the current status.
                loadData();
                refreshView.onHeaderRefreshComplete();
            }
        }, 1000);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1 is the value of the requestCode field used when the detail screen was opened.
		if (requestCode == 1) {
			if (data != null) {
				Bundle extras = data.getExtras();
				// Only the two status keys of the row at the returned position are overwritten;
				// nothing is fetched again.
				if (extras.getBoolean("IsRefresh")) {
					int position = extras.getInt("position");
                    items.get(position).put("WTZT",extras.getString("WTZT"));
                    items.get(position).put("WTZT_Text",extras.getString("WTZT_Text"));
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
