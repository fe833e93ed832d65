/*
 * Shows one customer's check-up reports as a list that grows one page at a time. onCreate reads
 * the customer id, binds the adapter to dataList and starts the first load. loadArchive asks the
 * server for the rows after those already held and appends each reply row to dataList. A footer
 * pull loads the next page. The loading flag is set when a request is sent and cleared by either
 * callback, so only one page request is out at a time. Tapping a row opens that report in a web
 * page.
 */
package cn.lanroren.doc.crm.bodycheck;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.control.fragment.DialogUtil;
import cn.lanroren.control.pulltorefresh.PullToRefreshView;
import cn.lanroren.doc.R;
import cn.lanroren.doc.adapter.BCheckAdapter;
import cn.lanroren.doc.base.BaseAty;
import cn.lanroren.doc.base.Constant;
import cn.lanroren.doc.web.BridgeWebViewAty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 体检档案页面
 * 
 */
public class BodyCheckArchiveAty extends BaseAty implements PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener
{

	// ////////////////////////////////////////////////
	// ----------------------- 控件
	private ImageView backIcon;
	private TextView titleView;
	private ListView listView;
	private BCheckAdapter adapter;
	private List<HashMap<String, String>> dataList;
	private LinearLayout emptyLayout;
	
	private PullToRefreshView refreshView;

	/**
	 * Taken from the "KHBH" extra; it is 0 when the extra is absent. It is sent with every page
	 * request and is also part of the report URL.
	 */
	private int customerId;
	/**
	 * Sent as maximumRows, so the server returns at most ten rows per page.
	 */
	private final int pageSize = 10;
	// A page is on its way: another load would ask for the same rows.
	private boolean loading;
	// ///////////////////////////////////////////////////////////
	// ----------------------- 事件接口
	/**
	 * 返回按钮（默认操作）
	 */
	private View.OnClickListener backClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v.getId() == R.id.imgBack)
			{
				finish();
			}
		}
	};
	// ///////////////////////////////////
	// ----------------------- 方法

	/**
	 * 加载体检档案列表
	 */
	private void loadArchive(boolean isShowDialog)
	{
		// A second pull while a page is still pending does nothing, rather than asking again from
		// the same offset.
		if (loading)
			return;
		loading = true;
		if (isShowDialog)
		{
			// 初始化进度条
			DialogUtil.showProgressDialog(this, R.drawable.progress_circular, getResources().getString(R.string.Loading));
		}

		// The offset is the number of rows already held. For example, after two full pages
		// dataList holds 20 rows, so the next request asks for startRowIndex=20 and
		// maximumRows=10.
		String requestString = "method=2086&iKHBH=" + customerId + "&startRowIndex=" + dataList.size() + "&maximumRows=" + pageSize + "&guid=" + getGUID();

		SFAccessQueue.getInstance().setOnJsonCall(this, requestString, "", true, true, new ISFDataListener()
		{
			public void handleResult(JSONObject jobj)
			{
				DialogUtil.removeDialog(BodyCheckArchiveAty.this);
				// Cleared before parsing, so a malformed reply still lets the next pull send a
				// request.
				loading = false;
				try
				{
					// getJSONArray throws if "Value" is missing or is not an array. The catch
					// below then skips the whole page.
					JSONArray arr = jobj.getJSONArray("Value");
					if (arr != null && arr.length() > 0)
					{
						for (int i = 0; i < arr.length(); i++)
						{
							JSONObject datajobj = arr.getJSONObject(i);
							HashMap<String, String> map = new HashMap<String, String>();
							// The icon is kept as the string form of a drawable resource id,
							// because every map value is a String.
							map.put("IconID", String.valueOf(R.drawable.mr_file));
							// getString throws when a key is missing. Rows parsed before that row
							// stay in dataList, and the rows after it are dropped.
							map.put("ID", datajobj.getString("TJID"));
							map.put("Name", datajobj.getString("BGMC"));
							map.put("Time", datajobj.getString("BGRQ"));
							// BGLY is optional and becomes an empty string when absent.
							map.put("BGLY",datajobj.optString("BGLY", ""));
							dataList.add(map);
						}
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				// Runs even after a parse error, so the list always shows whatever rows were
				// added.
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(int errCode, String errMsg)
			{
				DialogUtil.removeDialog(BodyCheckArchiveAty.this);
				// Resetting the flag on failure lets a later pull retry the same offset.
				loading = false;
				toast(errMsg);
			}

			@Override
			public void onSuccess(Object result)
			{
				handleResult((JSONObject) result);
			}
		});
	}

	// ///////////////////////////////////////////////
	// ----------------------- 系统事件
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_bodycheckarchive);
		setImmerseLayout(findViewById(R.id.relTitleLay), false);

		// 获取数据
		Intent intent = getIntent();
		customerId = intent.getIntExtra("KHBH", 0);

		// 初始化控件
		backIcon = (ImageView) findViewById(R.id.imgBack);
		backIcon.setOnClickListener(backClickListener);
		titleView = (TextView) findViewById(R.id.txtTitle);
		titleView.setText(R.string.BodyCheck_Archive_title);

		dataList = new ArrayList<HashMap<String, String>>();
		adapter = new BCheckAdapter(this, dataList);
		listView = (ListView) findViewById(R.id.lvBC);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent i = new Intent(BodyCheckArchiveAty.this, BridgeWebViewAty.class);
				i.putExtra("url", Constant.WebRoot + "/m/appgate.html?tbtjbg/" + dataList.get(position).get("ID") + "/" + customerId);
				startActivity(i);
			}
		});
		emptyLayout = (LinearLayout) findViewById(R.id.lLayoutempty);
		// The empty layout shows while dataList has no rows, including while the first page is
		// still loading.
		listView.setEmptyView(emptyLayout);
		
		refreshView = (PullToRefreshView) findViewById(R.id.RefreshView);
		refreshView.setOnHeaderRefreshListener(this);
		refreshView.setOnFooterRefreshListener(this);
		
		loadArchive(true);
	}
	
	@Override
	public void onFooterRefresh(PullToRefreshView view)
	{
		// The load starts one second after the pull. onFooterRefreshComplete is called as soon as
		// loadArchive returns, so the footer does not wait for the reply.
		refreshView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				loadArchive(false);
				refreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view)
	{
		// A header pull only ends the pull animation. It neither clears nor reloads the list.
		refreshView.onHeaderRefreshComplete();
	}

}
