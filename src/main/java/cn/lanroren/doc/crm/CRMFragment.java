/*
 * Shows a paged list of customer records inside the main activity, fetched from the server with
 * method 5101 requests through SFAccessQueue. loadData builds the query from the current filter
 * string and paging offset. handleResponse parses each returned row into a CRMData and adds it to
 * dataList, which the adapter shares, and it keeps RowCount so load-more knows when to stop.
 * Showing the fragment again reloads from row 0 through the refreshing flag, and a result from the
 * filter screen replaces the filter and reloads. Tapping a row opens a popup whose icons carry the
 * row index and start detail screens with that customer's KHBH.
 */
package cn.lanroren.doc.crm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.control.fragment.DialogUtil;
import cn.lanroren.doc.R;
import cn.lanroren.doc.adapter.CRMFragmentAdapter;
import cn.lanroren.doc.crm.bodycheck.BodyCheckArchiveAty;
import cn.lanroren.doc.crm.healthdata.HealthDataAty;
import cn.lanroren.doc.crm.healthdata.SettingsTagAty;
import cn.lanroren.doc.model.CRMData;
import cn.lanroren.doc.qa.KHWDAty;
import cn.lanroren.doc.sys.MainAty;
import cn.lanroren.doc.visit.VisitAdviceAty;

import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CRMFragment extends Fragment {

    /**
     * Cast from getActivity() in onCreateView; every request, toast, dialog and launched screen
     * goes through it.
     */
    private MainAty activity;

    private LinearLayout emptyLayout, totalNumberLayout;
    private TextView titleText, operationText, totalNumberText, emptyText;
    private RelativeLayout titleLayout;
    private XRecyclerView recyclerView;
    private CRMFragmentAdapter adapter;

    /**
     * Shared by reference with the adapter, so rows are added and cleared in place and then
     * announced with notifyDataSetChanged; a new list object would not reach the adapter.
     */
    private ArrayList<CRMData> dataList = new ArrayList<>();
    /**
     * Set when the fragment is shown again so the next request starts at row 0 and the reply
     * replaces the list rather than extending it; handleResponse resets it only after a reply
     * whose Result is true.
     */
    private boolean refreshing;//是否刷新中
    /**
     * RowCount from the last successful reply; onLoadMore compares it with the rows held to decide
     * whether another page exists.
     */
    private int totalCount = 0;
    private final int firstPage = 1; //初始页
    /**
     * Query fragment returned by the filter screen, spliced straight between the guid value and
     * &startRowIndex, so any separator it needs must be part of it; empty means the default
     * iFWXM=11 request.
     */
    private String filterContent = "";//刷新时的内容
    /**
     * Latest popup inflated by showPopupMenu; the close and action handlers remove this view, so
     * each new popup replaces the one held before.
     */
    private View popupView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crm, container, false);

        // The activity is assigned before initViews because the layout manager, adapter and first
        // loadData all use it.
        activity = (MainAty) getActivity();
        activity.setiFragment(1);

        initViews(view);

        activity.setImmerseLayout(titleLayout, false);

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {//显示时刷新数据
        super.onHiddenChanged(hidden);
        // Only the change to visible reloads; the current filter is kept, and the reply replaces
        // the rows instead of appending them.
        if (!hidden) {
            refreshing = true;
            loadData(filterContent);
        }
    }

    //初始化控件
    private void initViews(View view) {

        titleLayout = (RelativeLayout) view.findViewById(R.id.relTitleLay);
        emptyLayout = (LinearLayout) view.findViewById(R.id.llEmpty);
        totalNumberLayout = (LinearLayout) view.findViewById(R.id.llTotalNumber);
        titleText = (TextView) view.findViewById(R.id.txtTitle);
        operationText = (TextView) view.findViewById(R.id.txtOpe);
        totalNumberText = (TextView) view.findViewById(R.id.tvTotalNumber);
        emptyText = (TextView) view.findViewById(R.id.tvEmpty);
        recyclerView = (XRecyclerView) view.findViewById(R.id.recyclerview);

        titleText.setText(R.string.CRM_List);
        operationText.setText(R.string.Screen);
        operationText.setOnClickListener(clickListener);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);// 设置布局管理器
        recyclerView.setRefreshProgressStyle(22);// 设置下拉刷新Item的样式
        recyclerView.setLoadingMoreProgressStyle(7);// 设置加载更多Item的样式
        recyclerView.setArrowImageView(R.drawable.iconfont_downgrey);// 设置下拉刷新箭头
        recyclerView.setPullRefreshEnabled(false);// 关闭下拉刷新
        adapter = new CRMFragmentAdapter(activity, dataList, clickListener);
        recyclerView.setAdapter(adapter);
        // With no rows the empty layout is shown in place of the list; onActivityResult changes
        // its text once a filter has been applied.
        recyclerView.setEmptyView(emptyLayout);

        // The first load runs with refreshing false and an empty list, so it also asks from row 0.
        loadData(filterContent);

        recyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {

            // Left empty because pull-to-refresh is switched off above; reloading from row 0
            // happens through onHiddenChanged instead.
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // For example, RowCount 45 with 20 rows held fetches the next page from row 20;
                // with 45 held, the footer is only closed after the delay.
                if (dataList.size() < totalCount) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            loadData(filterContent);
                            // This runs right after the request is queued, not when the reply
                            // arrives, so it closes the footer and redraws the current rows; the
                            // new page appears when handleResponse notifies the adapter again.
                            recyclerView.loadMoreComplete();
                            adapter.notifyDataSetChanged();
                        }
                    }, 1000);  //1秒缓冲时间
                } else {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            recyclerView.loadMoreComplete();
                        }
                    }, 1000);  //1秒缓冲时间
                }

            }
        });
    }

    //加载客户列表
    private void loadData(String content) {

        // With no filter, the request carries the default iFWXM parameter. A refresh starts at row
        // 0; otherwise the offset is the current list size. For example, 20 rows held gives
        // startRowIndex=20, so the next page is appended.
        String param = "";
        if (TextUtils.isEmpty(content)) {
            param = "method=5101" + "&guid=" + activity.getGUID() + "&iFWXM=11" + "&startRowIndex=" + (refreshing ? 0 : dataList.size());
        } else {
            param = "method=5101" + "&guid=" + activity.getGUID() + content + "&startRowIndex=" + (refreshing ? 0 : dataList.size());
        }

        SFAccessQueue.getInstance().setOnJsonCall(activity,param,"",true,true, new ISFDataListener() {
            public void handleResponse(JSONObject jsonObject) {
                try {
                    // A reply whose Result is false changes nothing: the list, count and
                    // refreshing flag stay as they were.
                    if(jsonObject.getBoolean("Result")) {
                        totalCount = jsonObject.getInt("RowCount");
                        totalNumberText.setText("共计" + jsonObject.getInt("RowCount") + "人");
                        JSONArray jvalues = jsonObject.getJSONArray("Value");
                        // Clearing waits for the reply so old rows stay on screen during a
                        // refresh; once the flag is reset, the next load-more uses the new list
                        // size as its offset.
                        if (refreshing) {
                            if (!dataList.isEmpty())
                                dataList.clear();
                            refreshing = false;
                        }
                        if(jvalues.length() > 0) {
                            // Each element must carry every key read below; a missing key or wrong
                            // type throws JSONException, which ends the loop and leaves the rows
                            // parsed so far in the list without a redraw.
                            for (int i = 0; i < jvalues.length(); i++) {
                                CRMData data = new CRMData();
                                data.setKHBH(jvalues.getJSONObject(i).getInt("KHBH"));
                                data.setKHXM(jvalues.getJSONObject(i).getString("KHXM"));
                                data.setGXSJ(jvalues.getJSONObject(i).getString("GXSJ"));
                                data.setFWXM(jvalues.getJSONObject(i).getInt("FWXM"));
                                data.setKHXB(jvalues.getJSONObject(i).getInt("KHXB"));
                                data.setCSRQ(jvalues.getJSONObject(i).getString("CSRQ"));

                                data.setTZSJ1(jvalues.getJSONObject(i).getString("TZSJ1"));//体重
                                data.setTAGS(jvalues.getJSONObject(i).getString("TAGS"));//标签

                                data.setWAI(jvalues.getJSONObject(i).getInt("WAI")); //腰围
                                data.setSYS(jvalues.getJSONObject(i).getInt("SYS"));
                                data.setDIA(jvalues.getJSONObject(i).getInt("DIA"));

                                data.setBS13(jvalues.getJSONObject(i).getDouble("BS13"));
                                data.setBS2(jvalues.getJSONObject(i).getDouble("BS2"));
                                data.setUA(jvalues.getJSONObject(i).getDouble("UA"));
                                data.setTC(jvalues.getJSONObject(i).getDouble("TC"));
                                data.setTG(jvalues.getJSONObject(i).getDouble("TG"));
                                data.setHDLC(jvalues.getJSONObject(i).getDouble("HDLC"));
                                data.setLDLC(jvalues.getJSONObject(i).getDouble("LDLC"));

                                dataList.add(data);
                            }
                        }

                        adapter.notifyDataSetChanged();
                        // The count row is shown only when at least one row is held, even though
                        // the total text was already updated above.
                        if(dataList.size() > 0)
                            totalNumberLayout.setVisibility(View.VISIBLE);
                        else
                            totalNumberLayout.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(Object obj) {
                handleResponse((JSONObject) obj);
            }

            @Override
            public void onFailure(int error, String errMsg) {
                // Code 2002 gets no toast; the list is redrawn and the count row follows the rows
                // held. Any other code shows the server message through the activity.
                if(error == 2002) {
                    adapter.notifyDataSetChanged();
                    if(dataList.size() > 0)
                        totalNumberLayout.setVisibility(View.VISIBLE);
                    else
                        totalNumberLayout.setVisibility(View.GONE);
                } else {
                    activity.toast(errMsg);
                }
            }
        });
    }


    //接收筛选页返回的结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one clickListener uses to open the filter screen; other codes are
        // ignored.
        switch (requestCode) {
            case 1:
                Bundle bundle = data.getExtras();   //获取到筛选页返回的数据
                boolean isRefresh = bundle.getBoolean("IsRefresh");
                // When the filter screen does not ask for a refresh, the previous filter and rows
                // stay.
                if (isRefresh) {
                    filterContent = bundle.getString("Content");
                    emptyText.setText("暂时没有符合此条件的对象");
                    // Emptying the list here makes loadData request from row 0 and append to an
                    // empty list, so refreshing need not be set.
                    if (!dataList.isEmpty())
                        dataList.clear();
                    loadData(filterContent);
                }
                break;
        }
    }

    //管理名单单个操作 PopupMenu
    private void showPopupMenu(final int index) {

        // A fresh view with no parent is built on each call and kept in popupView so the listeners
        // can dismiss it.
        popupView = LayoutInflater.from(activity).inflate(R.layout.popupmenu_ope_prompt, null);

        ImageView imgClose = (ImageView) popupView.findViewById(R.id.imgClose);
        imgClose.setOnClickListener(clickListener);

        ImageView imgDataview = (ImageView) popupView.findViewById(R.id.imgDataview);
        // Each action image carries the row index as its tag, which the shared clickListener turns
        // back into a dataList position.
        imgDataview.setTag(index);
        imgDataview.setOnClickListener(clickListener);

        ImageView imgbcreport = (ImageView) popupView.findViewById(R.id.imgbcreport);
        imgbcreport.setTag(index);
        imgbcreport.setOnClickListener(clickListener);

        ImageView imgSuggest = (ImageView) popupView.findViewById(R.id.imgSuggest);
        imgSuggest.setTag(index);
        imgSuggest.setOnClickListener(clickListener);

        ImageView imgReply = (ImageView) popupView.findViewById(R.id.imgReply);
        imgReply.setTag(index);
        imgReply.setOnClickListener(clickListener);

        ImageView imgTel = (ImageView) popupView.findViewById(R.id.imgTel);
        // The phone icon and its text are hidden with INVISIBLE, so they keep their space in the
        // layout and get no listener.
        imgTel.setVisibility(View.INVISIBLE);

        TextView txtTel = (TextView) popupView.findViewById(R.id.txtTel);
        txtTel.setVisibility(View.INVISIBLE);

        ImageView imgSetting = (ImageView) popupView.findViewById(R.id.imgSetting);
        imgSetting.setTag(index);
        imgSetting.setOnClickListener(clickListener);

        DialogUtil.showFragment(popupView);
    }

    /**
     * One listener serves the title action, the list rows and every popup icon, telling them apart
     * by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.txtOpe) {
                Intent intent = new Intent(activity, CRMFilterAty.class);
                // Request code 1 is what onActivityResult matches to apply the chosen filter.
                startActivityForResult(intent, 1);
            } else if (v.getId() == R.id.imgClose) {
                DialogUtil.removeDialog(popupView);
            } else if (v.getId() == R.id.llBtn) {
                // The row's tag is parsed as an integer and passed on as the index that the popup
                // icons then carry.
                showPopupMenu(Integer.parseInt(v.getTag().toString()));
            } //我的视图
            else if (v.getId() == R.id.imgDataview) {
                Intent healthDataIntent = new Intent(activity, HealthDataAty.class);
                // The index reads dataList at click time; each launched screen gets that
                // customer's KHBH, and the popup is removed after the screen starts.
                healthDataIntent.putExtra("KHBH", dataList.get(Integer.valueOf(v.getTag().toString())).getKHBH());
                startActivity(healthDataIntent);
                DialogUtil.removeDialog(popupView);
            } //体检报告
            else if (v.getId() == R.id.imgbcreport) {
                Intent bodyCheckIntent = new Intent(activity, BodyCheckArchiveAty.class);
                bodyCheckIntent.putExtra("KHBH", dataList.get(Integer.valueOf(v.getTag().toString())).getKHBH());
                startActivity(bodyCheckIntent);
                DialogUtil.removeDialog(popupView);
            } //帮助问答
            else if (v.getId() == R.id.imgReply) {
                Intent replyIntent = new Intent(activity, KHWDAty.class);
                replyIntent.putExtra("KHBH", dataList.get(Integer.valueOf(v.getTag().toString())).getKHBH());
                // The question-and-answer screen also gets the customer's KHXM, read from the same
                // row.
                replyIntent.putExtra("KHXM", dataList.get(Integer.valueOf(v.getTag().toString())).getKHXM());
                startActivity(replyIntent);
                DialogUtil.removeDialog(popupView);
            } //拜访建议
            else if (v.getId() == R.id.imgSuggest) {
                Intent suggestIntent = new Intent(activity, VisitAdviceAty.class);
                suggestIntent.putExtra("KHBH", dataList.get(Integer.valueOf(v.getTag().toString())).getKHBH());
                startActivity(suggestIntent);
                DialogUtil.removeDialog(popupView);
            } //名单管理设置
            else if (v.getId() == R.id.imgSetting) {
                Intent settingIntent = new Intent(activity, SettingsTagAty.class);
                settingIntent.putExtra("KHBH", dataList.get(Integer.valueOf(v.getTag().toString())).getKHBH());
                startActivity(settingIntent);
                DialogUtil.removeDialog(popupView);
            }
        }
    };

}
