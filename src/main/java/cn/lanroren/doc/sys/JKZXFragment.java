/*
 * Shows the health-center room list and runs an app update check at most once per calendar day.
 * onCreateView builds the list through initViews before calling loadRooms, because loadRooms
 * clears roomList and refreshes roomAdp, and initViews is what creates them. loadRooms fills
 * roomList from request method 2301. Tapping a row asks for confirmation, then requests method
 * 2303, saves the returned chat credentials in the "SFDoc" preferences, connects RongIM with the
 * saved token and opens CustomerQueueAty. The update flow runs through updateCallback, which
 * writes todayDateKey so that later views skip the check for the rest of that day.
 */
package cn.lanroren.doc.sys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.update.SFUpdateCallback;
import cn.lanroren.base.update.SFUpdateManager;
import cn.lanroren.base.util.SFDateUtil;
import cn.lanroren.base.util.SFMobileUtil;
import cn.lanroren.control.fragment.AlertDialogFragment;
import cn.lanroren.control.fragment.DialogUtil;
import cn.lanroren.doc.R;
import cn.lanroren.doc.adapter.RoomAdp;
import cn.lanroren.doc.base.BaseAty;
import cn.lanroren.doc.rongim.RongCloudEvent;
import cn.lanroren.doc.rongim.RongIMContext;
import cn.lanroren.doc.util.PermissionsUtil;
import cn.lanroren.doc.util.ShareUtil;
import cn.lanroren.doc.work.CustomerQueueAty;
import cn.lanroren.doc.work.PlanAty;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 健康中心
 */
public class JKZXFragment extends Fragment {
    /**
     * Host activity, cast once in onCreate. Every request, dialog and toast here goes through it,
     * so the fragment must be attached to a BaseAty or the cast throws ClassCastException.
     */
    private BaseAty baseActivity;

    private TextView titleText;
    private ListView roomListView;
    /**
     * Backing list shared with roomAdp. Each row holds the string keys PID, FJMC, QueueCount and
     * SJ written by loadRooms, and it is refilled in place so the adapter keeps the same list
     * instance.
     */
    private List<HashMap<String, String>> roomList;
    ShareUtil shareUtil = null;
    //选中的room id
    private int roomId = 7;
    /**
     * Set together with roomId when a room is confirmed, then passed to CustomerQueueAty as the
     * FJMC extra.
     */
    private String roomName = "";
    private RoomAdp roomAdp = null;

    //点击查看计划
    View.OnClickListener planClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view's tag is read as comma-separated text: the first part becomes the
            // PID extra and the second the FJMC extra, so a tag with fewer than two parts throws
            // ArrayIndexOutOfBoundsException. PID goes to PlanAty as a String here.
            String[] tagInfo = v.getTag().toString().split(",");
            Intent planAty = new Intent(baseActivity, PlanAty.class);
            planAty.putExtra("PID", tagInfo[0]);
            planAty.putExtra("FJMC", tagInfo[1]);
            baseActivity.startActivity(planAty);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so baseActivity is set before shareUtil, the adapter
        // or any request uses it.
        baseActivity = (BaseAty) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_jkzx, container, false);
        shareUtil = new ShareUtil(baseActivity, "SFDoc");
        // Must come before loadRooms, because initViews creates roomList and roomAdp, which
        // loadRooms clears and refreshes straight away.
        initViews(rootView);
        loadRooms();
        //版本升级
        todayDateKey = SFDateUtil.getStringByFormat(Calendar.getInstance().getTime(), "yyyyMMdd");
        // updateCallback stores "1" or "0" under the day key once the user answers or no update is
        // found, so any stored value for today skips the check. If checkUpdateError fires, nothing
        // is stored and the next onCreateView that day checks again.
        if (!shareUtil.hasValue(todayDateKey)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Uses request code 8. When the permission is not yet held this returns false, and
                // the check moves to onRequestPermissionsResult, which creates the manager and
                // starts the check there.
                boolean hasPermission =
                        PermissionsUtil.requestFragmentPermission(baseActivity, this, 8);
                if (hasPermission) {
                    if (SFMobileUtil.isConn(baseActivity)) {
                        updateManager = new SFUpdateManager(baseActivity, updateCallback, "SFDoc.apk", "cn.lanroren.doc");
                    } else {
                        // When offline this returns without checking, and no day key is written,
                        // so the check is tried again the next time the view is created.
                        return rootView;
                    }
                } else {
                    return rootView;
                }
            } else if (SFMobileUtil.isConn(baseActivity)) {
                updateManager = new SFUpdateManager(baseActivity, updateCallback, "SFDoc.apk", "cn.lanroren.doc");
            } else {
                return rootView;
            }
            // Reached only from branches that assigned updateManager, so it is non-null here; the
            // answer arrives in updateCallback.checkUpdateCompleted.
            updateManager.checkUpdate("19");
        }
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads each time the fragment becomes visible again after being hidden, so queue counts
        // are fetched fresh rather than kept from the first load.
        if (!hidden) {
            loadRooms();
        }
    }

    private void loadRooms() {
        // Clearing and notifying first empties the visible list while the request runs, so rows
        // from an earlier load never mix with the new ones.
        roomList.clear();
        roomAdp.notifyDataSetChanged();
        DialogUtil.showProgressDialog(baseActivity, R.drawable.progress_circular, getResources().getString(R.string.Loading));
        String params = "method=2301&guid=" + baseActivity.getGUID();
        // The response arrives through onSuccess, which casts it to JSONObject and passes it to
        // handleResponse.
        SFAccessQueue.getInstance().setOnJsonCall(baseActivity, params, "", true, true, new ISFDataListener() {
            public void handleResponse(JSONObject obj) {
                try {
                    // A missing "Value" array throws JSONException, which shows a load-error
                    // toast; an empty array just leaves the list empty.
                    JSONArray jsonArray = obj.getJSONArray("Value");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            HashMap<String, String> item = new HashMap<>();
                            // PID is read as an int and stored as its decimal string, defaulting
                            // to "0", so the Integer.parseInt in the item click always receives a
                            // number.
                            item.put("PID", String.valueOf(jsonArray.getJSONObject(i).optInt("PID", 0)));
                            item.put("FJMC", jsonArray.getJSONObject(i).optString("FJMC", ""));
                            item.put("QueueCount", String.valueOf(jsonArray.getJSONObject(i).optInt("QueueCount", 0)));
                            // The time column joins SXSJ and XXSJ with a hyphen, e.g. "08:00" and
                            // "11:30" become "08:00-11:30"; if both fields are missing the cell is
                            // just "-".
                            item.put("SJ", jsonArray.getJSONObject(i).optString("SXSJ", "") + "-" + jsonArray.getJSONObject(i).optString("XXSJ", ""));
                            roomList.add(item);
                        }
                    }
                } catch (JSONException e) {
                    baseActivity.toast(R.string.Load_Error);
                } finally {
                    // Runs both on success and after a parse error, so rows added before a bad
                    // element stay shown and the progress dialog is always removed.
                    roomAdp.notifyDataSetChanged();
                    DialogUtil.removeDialog(baseActivity);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                // On failure the list stays empty, since it was cleared before the request.
                DialogUtil.removeDialog(baseActivity);
                baseActivity.toast(message);
            }

            @Override
            public void onSuccess(Object obj) {
                handleResponse((JSONObject) obj);
            }
        });
    }

    //region 初始化Views
    private SFUpdateManager updateManager;  //版本升级
    /**
     * Created anew each time the user accepts an update, and advanced by downloadProgressChanged;
     * it is null until the first acceptance.
     */
    private ProgressDialog progressDialog;  //滚动条
    /**
     * Set in onCreateView before the check, and used as the preferences key that records today's
     * outcome.
     */
    private String todayDateKey;        //日期格式为：yyyyMMdd

    private void initViews(View rootView) {
        titleText = (TextView) rootView.findViewById(R.id.txtTitle);
        titleText.setText(R.string.Rooms);
        roomListView = (ListView) rootView.findViewById(R.id.lvRoome);
        //填充数值
        roomList = new ArrayList<>();
        // The adapter gets the same roomList instance that loadRooms fills, together with
        // planClick.
        roomAdp = new RoomAdp(baseActivity, roomList, planClick);
        roomListView.setAdapter(roomAdp);
        //添加点击事件-点击查看排队情况
        roomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // position is only used once the user confirms, and it indexes roomList as the
                // list stands at that moment.
                DialogUtil.showAlertDialog(baseActivity,
                        R.mipmap.ic_launcher,
                        getResources().getString(R.string.app_name),
                        getResources().getString(R.string.Begin_JKZX),
                        false, true, true, new AlertDialogFragment.DialogOnClickListener() {
                            @Override
                            public void onPositiveClick() {
                                // PID was stored with String.valueOf of an int, so parsing it back
                                // succeeds for every row built by loadRooms.
                                roomId = Integer.parseInt(roomList.get(position).get("PID"));
                                roomName = roomList.get(position).get("FJMC");
                                // Request method 2303 carries the chosen room id and the session
                                // guid.
                                String params = "method=2303&iPID=" + roomId + "&guid=" + baseActivity.getGUID();
                                SFAccessQueue.getInstance().setOnJsonCall(baseActivity, params, "", true, true, new ISFDataListener() {
                                    public void handleResponse(JSONObject jsonObj) {
                                        try {
                                            // If any of the four keys is missing, JSONException is
                                            // thrown before RongIM is touched, and only the keys
                                            // written before it stay saved.
                                            shareUtil.setStringValue("RongIM_AID", jsonObj.getString("AID"));
                                            shareUtil.setStringValue("RongIM_GroupID", jsonObj.getString("GroupID"));
                                            shareUtil.setStringValue("RongIM_Token", jsonObj.getString("Token"));
                                            shareUtil.setStringValue("RongIM_ExpTime", jsonObj.getString("ExpTime"));
                                            //激活融云
                                            RongIMContext.init(baseActivity);
                                            // The token is read back from the preferences just
                                            // written, so the connection uses the credentials from
                                            // this room's response.
                                            RongIMContext.getInstance().IntitRongIM(shareUtil.getStringValue("RongIM_Token", ""), new RongIMClient.ConnectCallback() {
                                                @Override
                                                public void onSuccess(String userId) {
                                                    //设置连接监听
                                                    RongCloudEvent.getInstance().setOtherListener();
                                                    //清空旧消息
                                                    RongIM.getInstance().getRongIMClient().clearMessages(Conversation.ConversationType.GROUP, shareUtil.getStringValue("RongIM_GroupID", ""));
                                                    //进入排队室
                                                    Intent queue = new Intent(baseActivity, CustomerQueueAty.class);
                                                    // PID goes to CustomerQueueAty as an int, unlike the
                                                    // String extra planClick sends to PlanAty.
                                                    queue.putExtra("PID", roomId);
                                                    queue.putExtra("FJMC", roomName);
                                                    baseActivity.startActivity(queue);
                                                }

                                                @Override
                                                public void onTokenIncorrect() {
                                                    // A rejected token or a connect error only shows a
                                                    // toast; the saved credentials stay stored and the
                                                    // queue screen is not opened.
                                                    baseActivity.toast(R.string.Load_Error);
                                                }

                                                @Override
                                                public void onError(RongIMClient.ErrorCode errorCode) {
                                                    baseActivity.toast(R.string.Load_Error);
                                                }
                                            });
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // Also covers a response where parsing stopped
                                            // part-way through the four keys.
                                            baseActivity.toast(R.string.Load_Error);
                                        }
                                    }

                                    @Override
                                    public void onFailure(int code, String message) {
                                        // Only a toast; no progress dialog was shown for this
                                        // request, so there is none to remove.
                                        baseActivity.toast(message);
                                    }

                                    @Override
                                    public void onSuccess(Object obj) {
                                        handleResponse((JSONObject) obj);
                                    }
                                });
                            }

                            // Declining closes the dialog without sending any request.
                            @Override
                            public void onNegativeClick() {

                            }
                        });
            }
        });
    }

    //endregion

    //region 升级事件
    SFUpdateCallback updateCallback = new SFUpdateCallback() {
        @Override
        public void checkUpdateError() {
        }

        @Override
        public void checkUpdateCompleted(Boolean hasUpdate, final String updateVersion, String updateDesp) {
            if (hasUpdate) {
                // The message is the update description, when present, followed by a blank line
                // and the fixed prompt text; with an empty description only the prompt is shown.
                StringBuilder sb = new StringBuilder();
                if (!TextUtils.isEmpty(updateDesp)) {
                    sb.append(updateDesp).append("\n\n");
                }
                sb.append(getText(R.string.dialog_update_msg2).toString());
                DialogUtil.showAlertDialog(baseActivity,
                        R.mipmap.ic_launcher,
                        getText(R.string.dialog_update_msg) + updateVersion,
                        sb.toString(), true, true, true,
                        new AlertDialogFragment.DialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        // A fresh non-cancelable horizontal dialog on a 0 to 100 scale, which
                        // downloadProgressChanged advances. It is shown before downloadPackage so
                        // that early progress already has a target.
                        progressDialog = new ProgressDialog(baseActivity, R.style.DefaultDialog_style);
                        progressDialog.setMessage(getText(R.string.dialog_downloading_msg));
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setMax(100);
                        progressDialog.setProgress(0);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        // Starts the download, whose results come back through
                        // downloadProgressChanged and downloadCompleted. Today's key is then set
                        // to "1" so no further check runs today, and versionName records the
                        // version that was offered.
                        updateManager.downloadPackage();
                        //记录提示“有新版本更新”
                        shareUtil.setStringValue(todayDateKey, "1");
                        //记录最新版本号
                        shareUtil.setStringValue("versionName", updateVersion);
                    }

                    // Declining writes "0", which also stops the check until the date changes.
                    @Override
                    public void onNegativeClick() {
                        //记录跳过此次升级
                        shareUtil.setStringValue(todayDateKey, "0");
                    }
                });
            } else {
                //记录跳过此次升级
                shareUtil.setStringValue(todayDateKey, "0");
            }
        }

        @Override
        public void downloadProgressChanged(int progress) {
            // Progress is dropped when no dialog is showing, for example during a retry from the
            // failure dialog, which does not create a new progress dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setProgress(progress);
            }
        }

        @Override
        public void downloadCompleted(Boolean sucess, CharSequence error) {
            //去掉滚动条
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // On failure, a dialog's positive button calls downloadPackage again on the same
            // manager. Cancelling ends the attempt, and no new check runs today because the day
            // key is already "1".
            if (sucess) {
                updateManager.update();
            } else {
                DialogUtil.showAlertDialog(baseActivity, R.mipmap.ic_launcher,
                        (String) getText(R.string.dialog_error_title),
                        (String) getText(R.string.dialog_downfailed_msg),
                        true, true, true, new AlertDialogFragment.DialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        updateManager.downloadPackage();
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                });
            }
        }

        @Override
        public void noInternet() {
            // Shown when the manager reports no connection; nothing is written under the day key
            // here.
            baseActivity.toast(R.string.Net_message);
        }

        @Override
        public void downloadCanceled() {

        }
    };
    //endregion

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The text passed in asks for SD-card read and write permission before the update can
        // continue. requestCode is not compared here, so whatever PermissionsUtil reports for any
        // request leads to the same update path.
        boolean hasPermission = PermissionsUtil.requestPermissionsResult(baseActivity, requestCode, permissions, grantResults,
                "有新版更新，须要获取SD卡读写权限后才可以进行后续操作！");
        if (hasPermission) {
            // Same rule as in onCreateView: a manager is created and the check started only when
            // permission is held and the device is online.
            if (SFMobileUtil.isConn(baseActivity)) {
                updateManager = new SFUpdateManager(baseActivity, updateCallback, "SFDoc.apk", "cn.lanroren.doc");
                updateManager.checkUpdate("19");
            }
        }
    }
}
