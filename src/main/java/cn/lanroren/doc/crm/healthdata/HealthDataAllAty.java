/*
 * Shows every health-data subject, grouped into four fixed check categories. onCreate binds a
 * SubjectTypeAdapter to the shared types list, passing it the customer id. loadSubjects then sends
 * a single request for all subjects. The handler builds one SubjectType per category from the
 * array of the same name under "Value", fills it with Subject objects and appends it to types.
 * Finally it tells the adapter. The request itself carries no customer id; the id only reaches the
 * adapter.
 */
package cn.lanroren.doc.crm.healthdata;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.control.SFListView;
import cn.lanroren.control.fragment.DialogUtil;
import cn.lanroren.doc.R;
import cn.lanroren.doc.adapter.SubjectTypeAdapter;
import cn.lanroren.doc.base.BaseAty;
import cn.lanroren.doc.model.Subject;
import cn.lanroren.doc.model.SubjectType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 我的所有健康数据页面
 * 
 */
public class HealthDataAllAty extends BaseAty
{
	// //////////////////////////////////////////////////////
	// ----------------------- 控件
	private ImageView backIcon;
	private TextView titleView;
	private SFListView listView;

	// //////////////////////////////////////////////////
	// ------------------------ 数据
	private SubjectTypeAdapter adapter = null;
	/**
	 * The adapter is given this list, and the handler appends to it without clearing. Each load
	 * therefore adds four more categories, and loadSubjects is called only from onCreate.
	 */
	private List<SubjectType> types = new ArrayList<SubjectType>();

	/**
	 * currentType and currentSubject are scratch fields that the handler overwrites while building
	 * each category.
	 */
	private SubjectType currentType;
	private Subject currentSubject;

	private int customerId;

	// ///////////////////////////////////////////////
	// ------------------------- 事件接口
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

	// ///////////////////////////////////////
	// ------------------------- 方法

	/**
	 * 获取数据
	 */
	private void loadSubjects()
	{
		DialogUtil.showProgressDialog(this, R.drawable.progress_circular, getResources().getString(R.string.Loading));
		// bAllSubjects=true asks for the full subject list, and the reply is parsed by its four
		// category names.
		SFAccessQueue.getInstance().setOnJsonCall(this, "method=3327&guid=" + getGUID() + "&bAllSubjects=true", "", true, true, new ISFDataListener()
		{
			public void handleResult(JSONObject jobj)
			{
				try
				{
					currentType = new SubjectType();
					currentType.setName("一般检查");
					// If "Value" or this category's array is absent, an opt call returns null. The
					// resulting exception goes to the catch below, and categories already added
					// stay in types.
					for (int i = 0; i < jobj.optJSONObject("Value").optJSONArray("一般检查").length(); i++)
					{
						currentSubject = new Subject();
						// The subject name is looked up again from the reply on each pass.
						// optString gives an empty string for an entry that is null.
						currentSubject.setName(jobj.optJSONObject("Value").optJSONArray("一般检查").optString(i));
						currentType.addDataItem(currentSubject);
					}
					// The category is added even when its array is empty, so it still appears in
					// the list.
					types.add(currentType);

					currentType = new SubjectType();
					currentType.setName("物理检查");
					for (int i = 0; i < jobj.optJSONObject("Value").optJSONArray("物理检查").length(); i++)
					{
						currentSubject = new Subject();
						currentSubject.setName(jobj.optJSONObject("Value").optJSONArray("物理检查").optString(i));
						currentType.addDataItem(currentSubject);
					}
					types.add(currentType);

					currentType = new SubjectType();
					currentType.setName("常规检查");
					for (int i = 0; i < jobj.optJSONObject("Value").optJSONArray("常规检查").length(); i++)
					{
						currentSubject = new Subject();
						currentSubject.setName(jobj.optJSONObject("Value").optJSONArray("常规检查").optString(i));
						currentType.addDataItem(currentSubject);
					}
					types.add(currentType);

					currentType = new SubjectType();
					currentType.setName("生化检查");
					for (int i = 0; i < jobj.optJSONObject("Value").optJSONArray("生化检查").length(); i++)
					{
						currentSubject = new Subject();
						currentSubject.setName(jobj.optJSONObject("Value").optJSONArray("生化检查").optString(i));
						currentType.addDataItem(currentSubject);
					}
					types.add(currentType);
				} catch (Exception ex)
				{
					ex.printStackTrace();
				} finally
				{
					// In finally, so the adapter is told and the dialog is closed whether parsing
					// finished or stopped partway.
					adapter.notifyDataSetChanged();
					DialogUtil.removeDialog(HealthDataAllAty.this);
				}
			}

			@Override
			public void onFailure(int errCode, String errMsg)
			{
				// On failure types is left unchanged, and no retry is made.
				DialogUtil.removeDialog(HealthDataAllAty.this);
				toast(errMsg);
			}

			@Override
			public void onSuccess(Object result)
			{
				handleResult((JSONObject) result);
			}
		});
	}

	// //////////////////////////////////////////////////
	// ----------------------------- 系统方法
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_healthdataall);
		setImmerseLayout(findViewById(R.id.relTitleLay), false);

		Intent intent = getIntent();
		customerId = intent.getIntExtra("KHBH", 0);

		backIcon = (ImageView) findViewById(R.id.imgBack);
		backIcon.setOnClickListener(backClickListener);
		titleView = (TextView) findViewById(R.id.txtTitle);
		titleView.setText(R.string.Health_Data);
		listView = (SFListView) findViewById(R.id.lvHealthData);

		// 适配器
		adapter = new SubjectTypeAdapter(this, types, customerId);
		listView.setAdapter(adapter);

		loadSubjects();
	}
}
