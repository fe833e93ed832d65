/*
 * Shows the doctor's clinic plans page by page, with pull-down to reload and pull-up to load more.
 * The number of rows already held is the start index of the next request, so paging needs no
 * separate counter. Each page's rows are flattened into string maps that PlanAdp reads.
 */
package cn.lanroren.doc.work;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.control.pulltorefresh.PullToRefreshView;
import cn.lanroren.doc.R;
import cn.lanroren.doc.adapter.PlanAdp;
import cn.lanroren.doc.base.BaseAty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明：我的门诊计划Activity
 */
public class PlanAty extends BaseAty implements PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener
{
	private TextView titleText, emptyText; // 标题
	private ListView planList; // 门诊列表
	private PullToRefreshView refreshView;
	/**
	 * Sent as maximumRows, so each request asks for up to 10 rows.
	 */
	private static int pageSize = 10; // 每页10条
	private PlanAdp adapter;
	/**
	 * Backing list of the adapter. Its size is the next startRowIndex: after two full pages it
	 * holds 20, and the next request starts at 20.
	 */
	private List<HashMap<String, String>> plans = new ArrayList<>();

	private ImageView backImage;

	/**
	 * 说明：初始化视图
	 */
	private void initViews()
	{
		backImage = (ImageView) this.findViewById(R.id.imgBack);
		backImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		titleText = (TextView) this.findViewById(R.id.txtTitle);
		titleText.setText(R.string.MyPlan);
		planList = (ListView) this.findViewById(R.id.lvPlan);
		refreshView = (PullToRefreshView) this.findViewById(R.id.rvPlan);
		refreshView.setOnHeaderRefreshListener(PlanAty.this);
		refreshView.setOnFooterRefreshListener(PlanAty.this);
		emptyText = (TextView) findViewById(R.id.txtNoData);
		// The "no data" text replaces the list whenever plans is empty.
		planList.setEmptyView(emptyText);
	}

	/**
	 * 说明：加载我的门诊计划
	 */
	private void loadPlans()
	{
		// The start index is captured here and compared in the reply handler.
		final int offset = plans.size();
		SFAccessQueue.getInstance().setOnJsonCall(this, "method=2311&startRowIndex=" + plans.size() + "&maximumRows=" + pageSize + "&guid=" + getGUID(), "", true, true, new ISFDataListener()
		{
			public void handleResult(JSONObject jObject)
			{
				// A reply for rows the list no longer ends at (a pull-down came between) is dropped.
				if (offset != plans.size())
					return;
				try
				{
					// A reply without "Value" throws, and the load-error toast is shown.
					JSONArray value = jObject.getJSONArray("Value");
					// An empty page leaves the list untouched, so pulling past the end adds
					// nothing.
					if (value != null && value.length() > 0)
					{
						for (int i = 0; i < value.length(); i++)
						{
							HashMap<String, String> item = new HashMap<String, String>();
							item.put("FJMC", value.getJSONObject(i).optString("FJMC", ""));
							item.put("KSRQ", value.getJSONObject(i).optString("KSRQ", ""));
							item.put("JSRQ", value.getJSONObject(i).optString("JSRQ", ""));
							// Start and end times are joined with "-", for example "08:00" and
							// "12:00" give "08:00-12:00". If both are missing the value is just
							// "-".
							item.put("SJ", value.getJSONObject(i).optString("SXSJ", "") + "-" + value.getJSONObject(i).optString("XXSJ", ""));
							item.put("ZXXQ", value.getJSONObject(i).optString("ZXXQ", ""));
							item.put("BZ", value.getJSONObject(i).optString("BZ", ""));
							plans.add(item);
						}
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e)
				{
					toast(R.string.Load_Error);
				}
			}

			@Override
			public void onFailure(int errorCode, String msg)
			{
				toast(msg);
			}

			@Override
			public void onSuccess(Object object)
			{
				handleResult((JSONObject) object);
			}
		});
		// The adapter is set on the first load; later loads add to its rows, so the list keeps its
		// place.
		if (adapter == null)
		{
			adapter = new PlanAdp(this, plans);
			planList.setAdapter(adapter);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_plan);
		// 设置沉浸式顶部布局
		setImmerseLayout(findViewById(R.id.relTitleLay), false);

		initViews();
		loadPlans();
	}

	@Override
	public void onFooterRefresh(final PullToRefreshView view)
	{
		// The load starts after a 1000 ms delay. onFooterRefreshComplete is called as soon as
		// loadPlans returns.
		refreshView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				loadPlans();
				refreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(final PullToRefreshView view)
	{
		refreshView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Clearing resets the next start index to 0. The adapter is notified before
				// reloading so the old rows are not shown.
				plans.clear();
				adapter.notifyDataSetChanged();
				loadPlans();
				refreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}
}
