/*
 * Shows a paged list of people due for a follow-up visit. Each page of ten rows comes from server
 * method 5121 and is appended to visitList, which the VisitListAdp adapter renders. Row buttons
 * and the per-row popup menu parse the clicked view's tag as an index into visitList, read that
 * row's KHBH and open the matching screen. Filters from VisitCondAty, or a saved visit, clear the
 * list and load again from offset 0. bindViews must run before any loadPage call, because loadPage
 * uses the recycler view, the adapter and the header layouts.
 */
package cn.lanroren.doc.visit;

import android.app.Activity;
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
import cn.lanroren.doc.adapter.VisitListAdp;
import cn.lanroren.doc.crm.bodycheck.BodyCheckArchiveAty;
import cn.lanroren.doc.crm.healthdata.HealthDataAty;
import cn.lanroren.doc.crm.healthdata.SettingsTagAty;
import cn.lanroren.doc.qa.KHWDAty;
import cn.lanroren.doc.sys.MainAty;
import cn.lanroren.doc.util.Util;

import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitFragment extends Fragment{
    private MainAty activity;
    private View popupView;
    private TextView countText;
    private LinearLayout emptyLayout;
    private XRecyclerView recyclerView;
    private VisitListAdp adapter;
    private RelativeLayout titleLayout,warnLayout,totalLayout;

    /**
     * These request codes tell onActivityResult whether the result came from the filter screen or
     * from a visit screen.
     */
    private final int condRequestCode=1,visitRequestCode=2;
    /**
     * The total row count reported by the latest response. onLoadMore compares visitList.size()
     * with it to decide whether another page exists.
     */
    private int rowCount=0;
    //Data
    private ArrayList<HashMap<String,String>> visitList=new ArrayList<>();

    /** filter **/
    private int xkbzFilter=0,timeoutFilter=0;
    /**
     * In the two int filters, 0 sends no parameter, 1 sends true and any other value sends false
     * (see loadPage). A null or empty query sends no sQuery at all.
     */
    private String query;

    /**
     * One listener serves the filter button, the row buttons and every popup icon except close.
     * For those row-based branches the view tag must hold a valid row index, and KHBH must parse
     * as an int, or parseInt or get throws.
     */
    private View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId()==R.id.txtOpe){
                Intent intent=new Intent(activity,VisitCondAty.class);
                startActivityForResult(intent,condRequestCode);
            }else if(v.getId()==R.id.txtVisit){
                Intent intent=new Intent(activity,VisitOneAty.class);
                // The visit screen is started for a result so that a saved visit makes the list
                // reload.
                intent.putExtra("KHBH", Integer.parseInt(visitList.get(Integer.parseInt(v.getTag().toString())).get("KHBH")));
                startActivityForResult(intent,visitRequestCode);
            }else if(v.getId()==R.id.imgToDo){
                showPopupMenu(Integer.parseInt(v.getTag().toString()));
            }else if(v.getId()==R.id.imgClose){
                // Close only dismisses the popup. It carries no tag and reads none.
                DialogUtil.removeDialog(popupView);
            }else if(v.getId()==R.id.imgDataview){
                Intent intent=new Intent(activity,HealthDataAty.class);
                intent.putExtra("KHBH", Integer.parseInt(visitList.get(Integer.parseInt(v.getTag().toString())).get("KHBH")));
                startActivity(intent);
                DialogUtil.removeDialog(popupView);
            }else if(v.getId()==R.id.imgbcreport){
                Intent intent=new Intent(activity,BodyCheckArchiveAty.class);
                intent.putExtra("KHBH", Integer.parseInt(visitList.get(Integer.parseInt(v.getTag().toString())).get("KHBH")));
                startActivity(intent);
                DialogUtil.removeDialog(popupView);
            }else if(v.getId()==R.id.imgSuggest){
                Intent intent=new Intent(activity,VisitAdviceAty.class);
                intent.putExtra("KHBH", Integer.parseInt(visitList.get(Integer.parseInt(v.getTag().toString())).get("KHBH")));
                DialogUtil.removeDialog(popupView);
                startActivity(intent);
            }else if(v.getId()==R.id.imgReply){
                Intent intent=new Intent(activity,KHWDAty.class);
                intent.putExtra("KHBH", Integer.parseInt(visitList.get(Integer.parseInt(v.getTag().toString())).get("KHBH")));
                // The Q&A screen also receives the person's name (KHXM) alongside KHBH.
                intent.putExtra("KHXM", visitList.get(Integer.parseInt(v.getTag().toString())).get("KHXM"));
                startActivity(intent);
                DialogUtil.removeDialog(popupView);
            }else if(v.getId()==R.id.imgTel){
                // The phone icon opens the same visit screen as the row's visit button, also for a
                // result.
                Intent intent=new Intent(activity,VisitOneAty.class);
                intent.putExtra("KHBH", Integer.parseInt(visitList.get(Integer.parseInt(v.getTag().toString())).get("KHBH")));
                DialogUtil.removeDialog(popupView);
                startActivityForResult(intent,visitRequestCode);
            }else if(v.getId()==R.id.imgSetting){
                Intent intent=new Intent(activity,SettingsTagAty.class);
                intent.putExtra("KHBH", Integer.parseInt(visitList.get(Integer.parseInt(v.getTag().toString())).get("KHBH")));
                startActivity(intent);
                DialogUtil.removeDialog(popupView);
            }
        }
    };

    /** 重新获取列表数据 **/
    private void reload(){
        // Every reload discards any filter chosen earlier, so the list returns to its unfiltered
        // state.
        xkbzFilter=0;timeoutFilter=0;query="";
        visitList.clear();
        // The list is cleared first because loadPage appends rows and the next offset is taken
        // from visitList.size().
        loadPage(0);
    }

    /** 加载页面数据 param iStart:开始索引 **/
    private void loadPage(int iStart){
        // Paging is by offset: startRowIndex is the number of rows already held, and maximumRows
        // fixes the page size at 10.
        // A first page may have more after it again, whatever the last list reached.
        if(iStart==0)recyclerView.setNoMore(false);
        // The request is a query string naming server method 5121, with the session GUID and the
        // offset passed as iStart.
        StringBuilder sb=new StringBuilder("method=5121");
        sb.append("&guid=");sb.append(activity.getGUID());
        sb.append("&startRowIndex=");sb.append(iStart);
        sb.append("&maximumRows=10");
        // For example, xkbzFilter 1 appends "&bXKBZ=true", 2 appends "&bXKBZ=false", and 0 appends
        // nothing.
        if(xkbzFilter!=0){
            sb.append(xkbzFilter==1?"&bXKBZ=true":"&bXKBZ=false");
        }
        if(timeoutFilter!=0){
            sb.append(timeoutFilter==1?"&bOnlyTimeout=true":"&bOnlyTimeout=false");
        }
        if(!TextUtils.isEmpty(query)){
            sb.append("&sQuery=");sb.append(Util.getConvertUTF(query));
        }
        // One progress dialog is shown per page request. Both the response path and the failure
        // path remove it.
        DialogUtil.showProgressDialog(activity, R.drawable.progress_circular, getResources().getString(R.string.Loading));
        SFAccessQueue.getInstance().setOnJsonCall(activity, sb.toString(), "", true, true, new ISFDataListener() {
            public void handleResponse(JSONObject jo) {
                try {
                    // When Result is false, the list and headers stay as they were. When Result is
                    // missing, getBoolean throws, the exception is caught, and the dialog is still
                    // removed.
                    if(jo.getBoolean("Result")){
                        rowCount=jo.optInt("RowCount");
                        // For example, RowCount 25 and OutCount 3 display "共25人,超时未随访3人".
                        countText.setText("共"+jo.optInt("RowCount")+"人,超时未随访"+jo.optInt("OutCount")+"人");
                        JSONArray ja=jo.optJSONArray("Value");
                        // A missing or empty Value array adds no rows, but the adapter and headers
                        // are still refreshed below.
                        if(ja!=null && ja.length()>0){
                            for(int i=0;i<ja.length();i++){
                                HashMap<String,String> map=new HashMap<String, String>();
                                map.put("KHBH",ja.getJSONObject(i).optString("KHBH"));
                                map.put("KHXM", ja.getJSONObject(i).optString("KHXM"));
                                // KHXB 1, or a missing KHXB, is shown as 男, and any other value as
                                // 女.
                                map.put("KHXB",ja.getJSONObject(i).optInt("KHXB",1)==1?"男":"女");
                                map.put("CSRQ",ja.getJSONObject(i).optString("CSRQ"));
                                map.put("TZSJ1",ja.getJSONObject(i).optString("TZSJ1"));
                                // Booleans are stored as the strings "true" or "false" because the
                                // row map holds only strings.
                                map.put("XKBZ",String.valueOf(ja.getJSONObject(i).optBoolean("XKBZ")));
                                // Turns dashes into slashes and drops the first two characters, so
                                // "YYYY-MM-DD" becomes "YY/MM/DD"; a missing date stays empty.
                                String jhks = ja.getJSONObject(i).optString("JHKS").replace("-", "/");
                                String jhjs = ja.getJSONObject(i).optString("JHJS").replace("-","/");
                                map.put("JHKS", jhks.length() > 2 ? jhks.substring(2) : jhks);
                                map.put("JHJS", jhjs.length() > 2 ? jhjs.substring(2) : jhjs);
                                map.put("GQBZ",String.valueOf(ja.getJSONObject(i).optBoolean("GQBZ")));
                                visitList.add(map);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // The warning and total headers are shown only while at least one row is
                        // held.
                        warnLayout.setVisibility(visitList.size()>0?View.VISIBLE:View.GONE);
                        totalLayout.setVisibility(visitList.size()>0?View.VISIBLE:View.GONE);
                    }
                }catch (JSONException e){e.printStackTrace();}
                DialogUtil.removeDialog(activity);
            }
            @Override
            public void onFailure(int errorNo, String strMsg) {
                // Error 2002 is not reported to the user. The adapter and headers are refreshed
                // with whatever rows are already held, while any other error shows its message as
                // a toast.
                if(errorNo==2002){
                    adapter.notifyDataSetChanged();
                    warnLayout.setVisibility(visitList.size()>0?View.VISIBLE:View.GONE);
                    totalLayout.setVisibility(visitList.size() > 0 ? View.VISIBLE : View.GONE);
                }else
                    activity.toast(strMsg);
                DialogUtil.removeDialog(activity);
            }
            @Override
            public void onSuccess(Object response) {
                // The queue's success object is cast to JSONObject and routed through
                // handleResponse.
                handleResponse((JSONObject) response);
            }
        });
    }

    /** 绑定View **/
    private void bindViews(View v){
        // Binds the views, configures the recycler view and creates the adapter over the shared
        // visitList, so these must exist before loadPage runs.
        titleLayout=(RelativeLayout)v.findViewById(R.id.relTitleLay);
        warnLayout=(RelativeLayout)v.findViewById(R.id.relWarn);
        totalLayout=(RelativeLayout)v.findViewById(R.id.relTotal);
        ((TextView)v.findViewById(R.id.txtTitle)).setText(R.string.TO_Visit);
        ((TextView)v.findViewById(R.id.txtOpe)).setText(R.string.Screen);((TextView)v.findViewById(R.id.txtOpe)).setOnClickListener(clickListener);
        countText=(TextView)v.findViewById(R.id.txtView);
        emptyLayout=(LinearLayout)v.findViewById(R.id.llEmpty);
        recyclerView=(XRecyclerView)v.findViewById(R.id.rcVistList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLoadingMoreProgressStyle(7);
        recyclerView.setArrowImageView(R.drawable.iconfont_downgrey);
        // Pull-to-refresh is turned off, so onRefresh stays empty and only load-more paging is
        // used.
        recyclerView.setPullRefreshEnabled(false);
        adapter = new VisitListAdp(activity,visitList,clickListener);
        recyclerView.setAdapter(adapter);
        recyclerView.setEmptyView(emptyLayout);
        recyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // For example, with rowCount 25 and 20 rows held, loadPage(20) runs after one
                // second. Once 25 rows are held, the next load-more marks the list as having no
                // more.
                if(visitList.size()<rowCount) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadPage(visitList.size());
                            // loadMoreComplete runs as soon as the request is queued, not when
                            // rows arrive. handleResponse notifies the adapter again after
                            // appending them.
                            recyclerView.loadMoreComplete();
                            adapter.notifyDataSetChanged();
                        }
                    }, 1000);
                }else{
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.setNoMore(true);
                            adapter.notifyDataSetChanged();
                        }
                    }, 1000);
                }
            }
        });
    }

    /** 显示POP菜单窗体 **/
    private void showPopupMenu(int position){
        // A new popup is inflated on each call. The popupView field then points to it, and
        // removeDialog(popupView) in the click branches dismisses this latest popup.
        popupView = LayoutInflater.from(activity).inflate(R.layout.popupmenu_ope_prompt,null);
        ImageView closeView=(ImageView)popupView.findViewById(R.id.imgClose);closeView.setOnClickListener(clickListener);
        ImageView dataviewView=(ImageView)popupView.findViewById(R.id.imgDataview);
        dataviewView.setTag(position);dataviewView.setOnClickListener(clickListener);
        ImageView bcreportView=(ImageView)popupView.findViewById(R.id.imgbcreport);
        bcreportView.setTag(position);bcreportView.setOnClickListener(clickListener);
        ImageView suggestView=(ImageView)popupView.findViewById(R.id.imgSuggest);
        suggestView.setTag(position);suggestView.setOnClickListener(clickListener);
        ImageView replyView=(ImageView)popupView.findViewById(R.id.imgReply);
        replyView.setTag(position);replyView.setOnClickListener(clickListener);
        ImageView telView=(ImageView)popupView.findViewById(R.id.imgTel);
        telView.setTag(position);telView.setOnClickListener(clickListener);
        ImageView settingView=(ImageView)popupView.findViewById(R.id.imgSetting);
        settingView.setTag(position);settingView.setOnClickListener(clickListener);
        DialogUtil.showFragment(popupView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Missing filter extras default to 0. A missing Query gives null, which loadPage's
        // TextUtils.isEmpty check treats like an empty query.
        if(requestCode==condRequestCode && resultCode==Activity.RESULT_OK){
            xkbzFilter=data.getIntExtra("XKBZ",0);
            timeoutFilter=data.getIntExtra("OnlyTimeout",0);
            query=data.getStringExtra("Query");
            visitList.clear();
            loadPage(0);
        }else if(requestCode==visitRequestCode && resultCode==Activity.RESULT_OK){
            visitList.clear();
            loadPage(0);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** 创建View **/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.fragment_visit,container,false);
        // The host activity must be a MainAty, or this cast throws.
        activity=(MainAty)getActivity();
        activity.setiFragment(3);
        bindViews(v);
        activity.setImmerseLayout(titleLayout, false);
        // reload runs after bindViews, because loadPage needs the recycler view and adapter.
        reload();
        return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment is shown again, the list reloads from scratch with all filters
        // cleared.
        if(!hidden)reload();
    }
}
