/*
 * Shows the history of one health-data item as a chart and a dated list, for the week, month or
 * longer range picked in a radio group. The intent extras name the customer, type, subject, key
 * and title of the item. loadHistory empties the list and sends the request for the chosen range
 * code. On a reply with X and Y, it keeps those arrays as the only pair in xValues/yValues.
 * fillDataList then turns each X offset into a timestamp from the reply's start date, and addChart
 * draws the pair. Picking another range clears the arrays and loads again.
 */
package cn.lanroren.doc.crm.healthdata;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.util.SFDateUtil;
import cn.lanroren.control.fragment.DialogUtil;
import cn.lanroren.doc.R;
import cn.lanroren.doc.adapter.DataHistoryAdapter;
import cn.lanroren.doc.base.BaseAty;
import cn.lanroren.doc.chart.SFChart;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 健康数据历史页面
 * 
 */
public class DataHistoryAty extends BaseAty
{
	// //////////////////////////////////////////////////////
	// ----------------------- 控件
	private ImageView backIcon;
	private TextView titleView;
	private DataHistoryAdapter adapter;
	private ListView listView;
	private TextView emptyView;
	private RadioGroup dateTypeGroup;
	private LinearLayout chartContainer;

	// /////////////////////////////////////////////////
	// ----------------------- 数据
	private List<HashMap<String, String>> dataList;
	/**
	 * These lists hold at most one array each, at index 0. Every reply clears them before adding,
	 * and so does every range change. xValues[i] is a day offset from KSSJ and yValues[i] is the
	 * value measured then.
	 */
	private List<double[]> xValues = new ArrayList<double[]>();
	private List<double[]> yValues = new ArrayList<double[]>();

	private String typeName, subjectName, itemKey, itemName;
	private int customerId;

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
	 * 在起始日期上偏移指定天数（可含小数部分），返回格式化后的日期字符串
	 * 
	 * @param dt
	 *            偏移天数
	 * @return
	 */
	private String offsetDate(String srcDate, double dt, String format)
	{
		// Only the yyyy-MM-dd part of the start date is used as the base, so the offset counts
		// from midnight of that day.
		Date datetime = SFDateUtil.getDateByFormat(srcDate, "yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(datetime);
		// The whole days are added first, and the fraction is then split into hours, minutes and
		// seconds, each truncated. For example, dt = 2.75 adds 2 days, then 0.75 × 24 = 18 hours,
		// then 0 minutes and 0 seconds. Any fraction of a second is lost.
		calendar.add(Calendar.DAY_OF_YEAR, (int) dt);
		double hours = (dt - (int) dt) * 24;
		calendar.add(Calendar.HOUR_OF_DAY, (int) hours); // 24 小时制
		double minutes = (hours - (int) hours) * 60;
		calendar.add(Calendar.MINUTE, (int) minutes);
		double seconds = (minutes - (int) minutes) * 60;
		calendar.add(Calendar.SECOND, (int) seconds);
		return SFDateUtil.getStringByFormat(calendar.getTime(), format);
	}

	/**
	 * 添加图表
	 */
	private void addChart(int iSJFW, String kssj, String jssj)
	{
		// GetHealthDataHistory reads the stored arrays, so it must run after they are filled.
		// handleResult empties chartContainer first, so only one chart shows.
		chartContainer.addView(SFChart.getInstance().GetHealthDataHistory(this, itemName, iSJFW, kssj, jssj, xValues, yValues));
	}

	/**
	 * 填充dataList
	 * 
	 * @param kssj
	 */
	private void fillDataList(String kssj, int k)
	{
		// k picks the same pair from both lists. ys needs at least as many entries as xs.
		double[] xs = xValues.get(k), ys = yValues.get(k);
		for (int i = 0; i < xs.length; i++)
		{
			HashMap<String, String> map = new HashMap<String, String>();
			// The value is written in Java's double form, so 120 shows as "120.0".
			map.put("value", String.valueOf(ys[i]));
			map.put("date", offsetDate(kssj, xs[i], "yyyy-MM-dd HH:mm:ss"));
			dataList.add(map);
		}
	}

	/**
	 * 进行webService 获取数据
	 * 
	 * @param isShowDialog
	 * @param iSJFW
	 */
	private void loadHistory(boolean isShowDialog, final int iSJFW)
	{
		// The list is emptied, and the adapter told so, when the request is sent.
		dataList.clear();
		// Telling the adapter right away keeps the ListView from holding rows that are no longer
		// in dataList.
		adapter.notifyDataSetChanged();
		if (isShowDialog)
		{
			// 初始化进度条
			DialogUtil.showProgressDialog(this, R.drawable.progress_circular, getResources().getString(R.string.Loading));
		}
		// 拼接方法
		StringBuilder builder = new StringBuilder();
		builder.append("method=3325");
		builder.append("&guid=" + getGUID());
		builder.append("&iKHBH=" + customerId);
		builder.append("&sType=" + typeName);
		builder.append("&sSubject=" + subjectName);
		builder.append("&sKey=" + itemKey);
		// The range code is 11 for week, 21 for month and 31 for the remaining choice, as chosen
		// in onCheckedChanged.
		builder.append("&iSJFW=" + iSJFW);

		SFAccessQueue.getInstance().setOnJsonCall(this, builder.toString(), "", true, true, new ISFDataListener()
		{
			public void handleResult(JSONObject jobj)
			{
				DialogUtil.removeDialog(DataHistoryAty.this);
				try
				{
					// A missing "Value" throws here, before the old chart is removed, and ends in
					// the Load_Error toast.
					JSONObject valueObject = jobj.getJSONObject("Value");
					// The chart is removed once Value parses, even when X or Y is missing. In that
					// case no new chart is added and the list stays empty.
					chartContainer.removeAllViews();
					if (valueObject != null && valueObject.has("X") && valueObject.has("Y"))
					{
						// Only this reply is kept, should the reply of a range picked before it
						// have come first.
						dataList.clear();
						xValues.clear();
						yValues.clear();
						xValues.add(toDoubleArray(valueObject.getJSONArray("X")));
						yValues.add(toDoubleArray(valueObject.getJSONArray("Y")));
						// KSSJ and JSSJ are read from the top level of the reply, not from inside
						// Value. If either is missing, the Load_Error toast shows.
						fillDataList(jobj.getString("KSSJ"), 0);
						addChart(iSJFW, jobj.getString("KSSJ"), jobj.getString("JSSJ"));
					}
					adapter.notifyDataSetChanged();
				} catch (JSONException e)
				{
					toast(R.string.Load_Error);
				}
			}

			@Override
			public void onFailure(int errCode, String errMsg)
			{
				DialogUtil.removeDialog(DataHistoryAty.this);
				toast(errMsg);
			}

			@Override
			public void onSuccess(Object result)
			{
				handleResult((JSONObject) result);
			}
		});
	}

	/**
	 * 将jsonarray 转为 double[]
	 * 
	 * @param array
	 * @return
	 */
	private double[] toDoubleArray(JSONArray array)
	{
		double[] res = new double[array.length()];
		if (array != null && array.length() > 0)
		{
			for (int i = 0; i < array.length(); i++)
			{
				// optDouble gives NaN for an entry that is not a number, so that point keeps its
				// index rather than being skipped.
				res[i] = array.optDouble(i);
			}
		}
		return res;
	}

	// ///////////////////////////////////////////////
	// ----------------------- 系统事件
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_datahistory);
		setImmerseLayout(findViewById(R.id.relTitleLay), false);

		// 获取传递参数
		Intent intent = getIntent();
		customerId = intent.getIntExtra("KHBH", 0);
		typeName = intent.getStringExtra("typename");
		subjectName = intent.getStringExtra("subjectname");
		itemKey = intent.getStringExtra("itemkey");
		itemName = intent.getStringExtra("itemname");

		backIcon = (ImageView) findViewById(R.id.imgBack);
		backIcon.setOnClickListener(backClickListener);
		titleView = (TextView) findViewById(R.id.txtTitle);
		titleView.setText(itemName);

		dataList = new ArrayList<HashMap<String, String>>();
		listView = (ListView) findViewById(R.id.lstData);
		emptyView = (TextView) findViewById(R.id.txtNoData);
		listView.setEmptyView(emptyView);
		adapter = new DataHistoryAdapter(this, dataList);
		listView.setAdapter(adapter);
		chartContainer = (LinearLayout) findViewById(R.id.lineChart);

		dateTypeGroup = (RadioGroup) findViewById(R.id.rdoDateType);
		dateTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// Clearing here means a chart drawn before the new reply cannot use the old
				// range's points.
				xValues.clear();
				yValues.clear();
				if (dateTypeGroup.getCheckedRadioButtonId() == R.id.rb_Week)
				{
					loadHistory(true, 11);
				} else if (dateTypeGroup.getCheckedRadioButtonId() == R.id.rb_Month)
				{
					loadHistory(true, 21);
				} else
				{
					loadHistory(true, 31);
				}
			}
		});
		// The first load always asks for the week range.
		loadHistory(true, 11);
	}
}
