/*
 * Shows one question's conversation thread and lets the user post replies or close the question.
 * On creation the thread is rebuilt through method 2025. It starts at data key 0 and keeps
 * fetching pages while a page comes back full, storing the question row and each reply as maps in
 * data for the adapter to render. Sending a reply (2026) appends the typed text locally once the
 * server accepts it, and closing (2027) ends the screen. Result extras are written onto the
 * launching intent itself, so the caller gets back its own WTID and position along with WTZT,
 * WTZT_Text and IsRefresh.
 */
package cn.lanroren.doc.qa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.util.SFDateUtil;
import cn.lanroren.control.fragment.DialogUtil;
import cn.lanroren.doc.R;
import cn.lanroren.doc.adapter.HQASQuizAdapter;
import cn.lanroren.doc.base.BaseAty;
import cn.lanroren.doc.util.ShareUtil;
import cn.lanroren.doc.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HQASQuizActivity extends BaseAty {

	/**
	 * Question id taken from the WTID extra; each request to methods 2025, 2026 and 2027 sends it
	 * as iWTID.
	 */
	private String wtId;
	private int position;
	private TextView txtTitle;// 标题
	private ImageView backButton;// 返回按钮
	private EditText replyInput;// 回复输入框
	private LinearLayout replyLayout;
	private HQASQuizAdapter adapter;
	private ListView listView;
	private Button closeButton;// 会员提问关闭按钮
	private Button sendButton;// 发送
	private Context context;
	private JSONObject response;// 返回的json对象
	private String dataKey;
	/**
	 * Each row has SJ (time), NR (text) and KHZW. The opening question is stored with KHZW "true"
	 * and a reply posted here with "false", while server replies keep the KHZW value they arrive
	 * with.
	 */
	private List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();//回复列表
	private ShareUtil shareUtil;//登录用户信息
	/**
	 * Becomes true after a successful reply or close, and is sent back as the IsRefresh extra so
	 * the caller knows to update this question's row.
	 */
	private boolean IsRefresh = false;
	private Intent intent;

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btnOpe) {
				// Disabled so repeated taps do not send several close requests; closeQuestion
				// enables it again unless the close succeeds and the screen finishes.
				closeButton.setEnabled(false);
				closeQuestion();
			} else if (v.getId() == R.id.btnSend) {
				if (!TextUtils.isEmpty(replyInput.getText())) {
					// Stays disabled until the request answers; it is enabled again in onFailure
					// or in the finally block of obtainHFData.
					sendButton.setEnabled(false);
					String params = "method=2026&guid=" + getGUID() + "&iVer=2&iWTID=" + wtId + "&sHFNR=" + Util.getConvertUTF(replyInput.getText().toString());
					loadhfQuestion("2026",params);
				} else {
					toast("回复内容不能为空！");
				}

			} else if (v.getId() == R.id.imgBack) {
				// This is the intent that started the screen, so the result also carries back its
				// WTID and position extras.
				intent.putExtra("IsRefresh", IsRefresh);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}

		}
	};

	private void initViews() {
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(R.string.JKWD);
		backButton = (ImageView) findViewById(R.id.imgBack);
		backButton.setOnClickListener(clickListener);
		replyLayout = (LinearLayout) findViewById(R.id.rLayout_HF);
		adapter = new HQASQuizAdapter(this, data);
		listView = (ListView) findViewById(R.id.lvMyWd);
		listView.setAdapter(adapter);
		closeButton = (Button) findViewById(R.id.btnOpe);
		closeButton.setText(R.string.HQA_Close);
		closeButton.setOnClickListener(clickListener);
		sendButton = (Button) findViewById(R.id.btnSend);
		sendButton.setOnClickListener(clickListener);
		replyInput = (EditText) findViewById(R.id.edtHF);
	}

	private void loadhfQuestion(String method,String params) {
		DialogUtil.showProgressDialog(this, R.drawable.progress_circular, "正在提交...");
		(SFAccessQueue.getInstance()).setOnJsonCall(this, params, "", true, true, new ISFDataListener() {
			@Override
			public void onSuccess(Object result) {
				obtainHFData((JSONObject) result, method);
			}

			@Override
			public void onFailure(int code, String message) {
				DialogUtil.removeDialog(HQASQuizActivity.this);
				toast(message);
				sendButton.setEnabled(true);
			}

			// The new row is built from replyInput's current text and the device clock, not from
			// the response, and the input is cleared only after the row has been added.
			public void obtainHFData(JSONObject responJson,String method) {
				DialogUtil.removeDialog(HQASQuizActivity.this);
				try {
					// Result false (ErrCode 3001 or 3002): the reply was not taken.
					if (!responJson.getBoolean("Result")) {
						// The return still runs the finally block, so sendButton is enabled again
						// and the typed text stays in the box for another try.
						toast(responJson.optString("Message"));
						return;
					}
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("SJ",
							SFDateUtil.getStringByFormat(Calendar.getInstance().getTime(), "yyyy-MM-dd HH:mm:ss"));
					hashMap.put("NR", replyInput.getText().toString());
					hashMap.put("KHZW", "false");
					data.add(hashMap);

					adapter.setYHXX(shareUtil.getStringValue("name", ""), shareUtil.getStringValue("photo", ""));
					adapter.notifyDataSetChanged();
					// Scrolls to the newest row; data.size() is at least 1 here because a row was
					// just added.
					listView.setSelection(data.size() - 1);
					replyInput.setText("");
					// Status "2" with text 已回复 is what the caller writes into its list row for
					// this question when IsRefresh is true.
					intent.putExtra("WTZT", "2");
					intent.putExtra("WTZT_Text", "已回复");
					IsRefresh = true;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					sendButton.setEnabled(true);
				}
		}
		});

	}

	/**
	 * 访问接口2025，获取我的问答的交流内容
	 */
	private void loadMyWd(String method, String params, boolean isDisplayDialog) {
		// Only the first page, requested by loadData, passes true; follow-on pages load without a
		// dialog.
		if (isDisplayDialog) {
			DialogUtil.showProgressDialog(context, R.drawable.progress_circular,
					getResources().getString(R.string.Loading));
		}
		(SFAccessQueue.getInstance()).setOnJsonCall(context, params, "", true, true, new ISFDataListener() {
			@Override
			public void onSuccess(Object result) {
				obtainData((JSONObject) result, method, isDisplayDialog);
			}

			@Override
			public void onFailure(int code, String message) {
				DialogUtil.removeDialog(context);
				toast(message);
			}

			public void obtainData(JSONObject responJson, String method, boolean isDisplayDialog) {
				DialogUtil.removeDialog(context);
				try {
					response = responJson;
					if (response.getBoolean("Result")) {
						dataKey = response.optString("DataKey");
						// The same flag marks the first page, so the question header row and the
						// status check run once, before any replies are added. Status 4 hides both
						// the close button and the reply area, which leaves the thread read-only.
						if (isDisplayDialog) {
							if (response.optInt("WTZT") == 4) {
								closeButton.setVisibility(View.GONE);
								replyLayout.setVisibility(View.GONE);
							}
							HashMap<String, String> hashMap = new HashMap<String, String>();
							hashMap.put("SJ", response.optString("TWSJ"));
							hashMap.put("NR", response.optString("TWNR"));
							hashMap.put("KHZW", "true");
							data.add(hashMap);
							adapter.setKHXX(response.optString("KHNC"), response.optString("UPHOTO"));
							adapter.setYHXX(response.optString("YHXM"), response.optString("DPHOTO"));
						}
						JSONArray array = response.optJSONArray("Value");
						for (int i = 0; i < array.length(); i++) {
							HashMap<String, String> hashMap = new HashMap<String, String>();
							hashMap.put("SJ", array.optJSONObject(i).optString("HFSJ"));
							hashMap.put("NR", array.optJSONObject(i).optString("HFNR"));
							hashMap.put("KHZW", array.optJSONObject(i).optString("KHZW"));
							data.add(hashMap);
						}
						// 一页满10条时继续加载下一页
						if (array.length() == 10) {
							// Each call passes the DataKey from the latest response. With 23
							// replies the pages hold 10, 10 and 3, so three requests run; with
							// exactly 20, a third request returns 0 rows and ends the chain.
							String params = "method=2025&guid=" + getGUID() + "&iVer=2&iWTID=" + wtId + "&iDataKey="
							+ dataKey;
							loadMyWd("2025", params, false);
						}
						// Runs after each page, so the list refreshes and scrolls to the end as
						// pages arrive.
						adapter.notifyDataSetChanged();
						listView.setSelection(data.size() - 1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	private void loadData() {
		// Rows are cleared so that a reload does not duplicate them; iDataKey=0 requests the first
		// page.
		data.clear();
		loadMyWd("2025", "method=2025&guid=" + getGUID() + "&iVer=2&iWTID=" + wtId + "&iDataKey=0", true);
	}

	private void closeQuestion() {
		String params = "method=2027&guid=" + getGUID() + "&iVer=2&iWTID=" + wtId;
		(SFAccessQueue.getInstance()).setOnJsonCall(context, params, "", true, true, new ISFDataListener() {
			@Override
			public void onSuccess(Object result) {
				obtainCloseQuestionData((JSONObject) result);
			}

			@Override
			public void onFailure(int code, String message) {
				toast(message);
				closeButton.setEnabled(true);
			}

			// On success, the screen reports status "4" and finishes at once. If Result is false,
			// the screen stays open and the close can be tried again.
			public void obtainCloseQuestionData(JSONObject responJson) {
				response = responJson;
				try {
					if (response.getBoolean("Result")) {
						// Status "4" with text 关闭 is the same closed value that loadMyWd checks to
						// hide the reply controls.
						intent.putExtra("WTZT", "4");
						intent.putExtra("WTZT_Text", "关闭");
						IsRefresh = true;
						intent.putExtra("IsRefresh", IsRefresh);
						setResult(Activity.RESULT_OK, intent);
						finish();
					} else {
						closeButton.setEnabled(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_hqasquiz);
		setImmerseLayout(findViewById(R.id.relTitleLay), false);
		context = this;
		shareUtil=new ShareUtil(context,"SFDoc");
		// Kept as a field because all result extras are written onto this launching intent rather
		// than a new one.
		intent = getIntent();
		wtId = intent.getStringExtra("WTID");
		position = getIntent().getIntExtra("position", 0);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// The views must exist before loadData, because its response handler writes into adapter,
		// listView, closeButton and replyLayout.
		initViews();
		loadData();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key returns the same result as the back image, so IsRefresh reaches the
			// caller either way.
			intent.putExtra("IsRefresh", IsRefresh);
			setResult(Activity.RESULT_OK, intent);

			finish();
			return true;
		}
		super.onKeyDown(keyCode, event);
		return true;
	}
}
