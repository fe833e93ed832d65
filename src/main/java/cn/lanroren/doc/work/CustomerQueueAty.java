/*
 * Shows the live queue of customers waiting in one room and lets the doctor pick the next one. The
 * server is told when the screen opens (method 2304), when a customer is picked (2306), when the
 * doctor ends the session (2305) and when the screen is shown again after being stopped (2307).
 * Pushed JSON messages arrive as local broadcasts and go through handleMessage. There they rebuild
 * the shared customers list, open a chat with a customer or close screens. The list and its
 * adapter must exist before the receiver is registered, which onCreate ensures by calling
 * initViews first.
 */
package cn.lanroren.doc.work;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.cache.db.SFDbCacheHelper;
import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.control.fragment.AlertDialogFragment;
import cn.lanroren.control.fragment.DialogUtil;
import cn.lanroren.doc.R;
import cn.lanroren.doc.adapter.CustomerQueueAdp;
import cn.lanroren.doc.base.BaseAty;
import cn.lanroren.doc.base.DocApp;
import cn.lanroren.doc.model.Customer;
import cn.lanroren.doc.rongim.ConversationAty;
import cn.lanroren.doc.rongim.RongIMContext;
import cn.lanroren.doc.util.ShareUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明：客户排队Activity
 */
public class CustomerQueueAty extends BaseAty
{
	/**
	 * Broadcasts with this action carry the raw JSON message in the "Raw_MSG" extra. That JSON is
	 * routed into handleMessage.
	 */
	public static final String ACTION_START_RECEIVE_MESSAGE = "action_start_receive_message"; //接收消息

	private TextView titleText; // 标题
	private ListView customerList; // 到诊客户

	private List<Customer> customers; // 到诊客户集合
	private CustomerQueueAdp adapter; // 数据源
	/**
	 * Created once in onCreate, before registering, and unregistered in onDestroy.
	 */
	private CustomerQueueAty.MessageReceiver receiver = null; // 接收消息任务
	private ShareUtil shareUtil = null;

	/**
	 * Room id from the "PID" extra, or 0 if it is absent. It is sent as iPID with every server
	 * call made here.
	 */
	private int pid;
	/**
	 * Used as the title prefix once a queue message brings a count.
	 */
	private String roomName;

	private ImageView backImage;

	/** 显示退出确认对话框 */
	private void showExitDialog()
	{
		// Confirming only sends method 2305. Nothing in this listener finishes the activity, and a
		// failure just toasts the server's message.
		DialogUtil.showAlertDialog(CustomerQueueAty.this, R.mipmap.ic_launcher, getResources().getString(R.string.app_name),
				getResources().getString(R.string.End_JKZX), false, true, true, new AlertDialogFragment.DialogOnClickListener()
				{
					public void onPositiveClick()
					{
						// The empty handleResult means a successful reply has no effect on this
						// screen.
						SFAccessQueue.getInstance().setOnJsonCall(CustomerQueueAty.this, "method=2305&iPID=" + pid + "&guid=" + getGUID(), "", true, true, new ISFDataListener()
						{
							public void handleResult(JSONObject jObject)
							{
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
						}); // 提交数据到服务器
					}

					public void onNegativeClick()
					{
					}
				});
	}

	/**
	 * 说明：接收消息
	 */
	private class MessageReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(ACTION_START_RECEIVE_MESSAGE))
			{
				// The payload is parsed in handleMessage, where text that is not valid JSON only
				// prints a stack trace.
				handleMessage(intent.getStringExtra("Raw_MSG"));
			}
		}
	}

	// 处理命令
	private void handleMessage(String message)
	{
		try
		{
			JSONObject json = new JSONObject(message);
			if (json.has("toDoct") && "all".equals(json.getString("toDoct")))
			{
				if ("queue".equals(json.getString("cmd")))
				{
					updateQueue(json.getJSONArray("queue"));
				} else if ("beginchat".equals(json.getString("cmd")))
				{
					// 创建聊天框
					SFDbCacheHelper.getInstance(CustomerQueueAty.this).addExt_User(CustomerQueueAty.this, json.getString("doct_uid"), json.getString("doct_nicename"), json.getString("doct_photo"));
					// Doctor and customer details are both stored through the cache helper before
					// the conversation opens. The customer's uid and nickname become its target
					// and title.
					SFDbCacheHelper.getInstance(CustomerQueueAty.this).addExt_User(CustomerQueueAty.this, json.getString("cust_uid"), json.getString("cust_nicename"), json.getString("cust_photo"));
					Intent intent = new Intent(CustomerQueueAty.this, ConversationAty.class);
					intent.putExtra("targetId", json.getString("cust_uid"));
					intent.putExtra("title", json.getString("cust_nicename"));
					startActivity(intent);
				} else if ("stopchat".equals(json.getString("cmd")))
				{
					// toCust "all" ends the whole queue: IM is disconnected and this screen
					// finishes. Any other value closes only the open ConversationAty by name and
					// keeps the queue.
					if (json.getString("toCust").equals("all")) // 用户退出队列
					{
						RongIMContext.getInstance().disConnectRongIM(); // 关闭IM
						toast(R.string.Queue_Exit);
						finish();
					} else
					{
						((DocApp) getApplication()).closeActivity("ConversationAty");
						toast(R.string.Customer_Exit);
					}
				}
			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 说明：刷新客户排队队列
	 */
	private void updateQueue(JSONArray queue)
	{
		// The list is cleared before parsing. If an entry fails to parse, the rows read so far
		// stay, the title keeps its old count and the adapter is still notified.
		customers.clear();
		try
		{
			int i = 0;
			for (i = 0; i < queue.length(); i++)
			{
				Customer customer = new Customer();
				customer.setAid(queue.getJSONObject(i).optString("aid", ""));
				customer.setNicename(queue.getJSONObject(i).optString("nicename", ""));
				// Missing fields fall back to fixed defaults: gender 1 and age 20. Region is QY1
				// and QY2 joined with no separator.
				customer.setGender(queue.getJSONObject(i).optInt("gender", 1));
				customer.setAge(queue.getJSONObject(i).optInt("age", 20));
				customer.setQy(queue.getJSONObject(i).optString("QY1", "江苏") + queue.getJSONObject(i).optString("QY2", "无锡"));
				customer.setPhoto(queue.getJSONObject(i).optString("photo", ""));
				customers.add(customer);
			}
			// After the loop i equals the array length, so a queue of 3 entries gives
			// "roomName(3)".
			titleText.setText(roomName + "(" + i + ")");
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}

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
				showExitDialog();
			}
		});
		titleText = (TextView) this.findViewById(R.id.txtTitle);
		customerList = (ListView) this.findViewById(R.id.lvCustomer);
		// The adapter shares this list, so every change to it must be followed by
		// notifyDataSetChanged.
		customers = new ArrayList<Customer>();
		adapter = new CustomerQueueAdp(this, customers);
		customerList.setAdapter(adapter);

		customerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
			{
				// The id is read at tap time; the callback removes the row by this id, not by
				// position.
				final String aid = customers.get(position).getAid();
				SFAccessQueue.getInstance().setOnJsonCall(CustomerQueueAty.this, "method=2306&iPID=" + pid + "&sAID=" + aid + "&guid=" + getGUID(), "", true, true, new ISFDataListener()
				{
					public void handleResult(JSONObject jObject)
					{
						// Kept in the "SFDoc" store so onRestart can report the same customer with
						// method 2307.
						shareUtil.setStringValue("ToAID", aid);
						// Found by id: a queue update may have moved the rows since the tap.
						for (int i = 0; i < customers.size(); i++)
						{
							// If a queue update already dropped this customer, nothing is removed.
							if (aid.equals(customers.get(i).getAid()))
							{
								customers.remove(i);
								break;
							}
						}
						adapter.notifyDataSetChanged();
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
				}); // 提交数据到服务器
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_customerqueue);

		shareUtil = new ShareUtil(this, "SFDoc");

		pid = getIntent().getIntExtra("PID", 0);
		roomName = getIntent().getStringExtra("FJMC");
		initViews();
		// Until the first queue message, the title is the bare room name with no count.
		titleText.setText(getIntent().getStringExtra("FJMC"));

		// The receiver is registered after initViews, so an early queue message finds titleText,
		// customers and adapter already built.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_START_RECEIVE_MESSAGE);
		if (receiver == null)
			receiver = new CustomerQueueAty.MessageReceiver();
		// From API 33 an export flag is required. RECEIVER_NOT_EXPORTED limits delivery to the
		// app's own broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			this.registerReceiver(receiver, filter);

		// 提交初始化数据到服务器
		SFAccessQueue.getInstance().setOnJsonCall(this, "method=2304&iPID=" + pid + "&guid=" + getGUID(), "", true, true, new ISFDataListener()
		{
			// The reply to method 2304 is ignored; only failures are shown.
			public void handleResult(JSONObject jObject)
			{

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
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The receiver is always set by onCreate, so this check only guards against onCreate not
		// having run.
		if (receiver != null)
			unregisterReceiver(receiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back opens the exit dialog instead of reaching super. False is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			showExitDialog();
		return false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Runs when the activity comes back after being stopped, for example after a conversation.
		// The last picked customer is sent, or an empty sAID if none was ever saved.
		SFAccessQueue.getInstance().setOnJsonCall(CustomerQueueAty.this, "method=2307&iPID=" + pid + "&sAID=" + shareUtil.getStringValue("ToAID", "") + "&guid=" + getGUID(), "", true, true, new ISFDataListener()
		{
			public void handleResult(JSONObject jObject)
			{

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
	}
}
