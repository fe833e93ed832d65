/*
 * Lists a customer's follow-up advice records. onCreate binds the views, with the adapter built
 * over adviceItems, and then requests method 5123 for the customer number. The response rows are
 * appended to that list. The empty view shows when the list is empty or the request fails, and the
 * progress dialog is removed on both paths. Tapping "view all" on a row opens a dialog with the
 * full advice text.
 */
package cn.lanroren.doc.visit;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.control.fragment.DialogUtil;
import cn.lanroren.doc.R;
import cn.lanroren.doc.adapter.VisitAdviceListAdp;
import cn.lanroren.doc.base.BaseAty;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户的健康(随访)建议记录，客户编号由 int extra "KHBH" 传入
 */
public class VisitAdviceAty extends BaseAty {

    private RecyclerView recyclerView;
    private TextView emptyView;
    private VisitAdviceListAdp adapter;
    /**
     * The adapter keeps this same list, so loadAdvice appends to it in place rather than replacing
     * it.
     */
    private ArrayList<AdviceItem> adviceItems = new ArrayList<>();

    /** 点击事件：返回；查看全部(tag为行号)显示整条建议 **/
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imgBack) finish();
            else if (v.getId() == R.id.txtViewAll) {
                // The tag is parsed as an index into adviceItems. A tag that is missing or not a
                // number would throw here.
                AdviceItem item = adviceItems.get(Integer.parseInt(v.getTag().toString()));
                DialogUtil.showAlertDialog(VisitAdviceAty.this, R.mipmap.ic_launcher, item.getYHXM() + " " + item.getHFSJ(),
                        item.getHFJY(), true, true, false, null);
            }
        }
    };

    /** 绑定View **/
    private void bindViews() {
        ((TextView) findViewById(R.id.txtTitle)).setText(R.string.Visit_Advice);
        findViewById(R.id.imgBack).setOnClickListener(clickListener);
        emptyView = (TextView) findViewById(R.id.txtNoData);
        recyclerView = (RecyclerView) findViewById(R.id.rcAdviceList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new VisitAdviceListAdp(this, adviceItems, clickListener);
        recyclerView.setAdapter(adapter);
    }

    /** 加载建议记录(5123) **/
    private void loadAdvice() {
        DialogUtil.showProgressDialog(this, R.drawable.progress_circular, getResources().getString(R.string.Loading));
        // A missing extra becomes customer number 0 in the request.
        int iKHBH = getIntent().getIntExtra("KHBH", 0);
        SFAccessQueue.getInstance().setOnJsonCall(this, "method=5123&guid=" + getGUID() + "&iKHBH=" + iKHBH, "", true, true, new ISFDataListener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jo = (JSONObject) response;
                    if (jo.getBoolean("Result")) {
                        // A missing or non-array "Value" gives null, and the loop then adds
                        // nothing. Fields missing from a record become empty strings through
                        // optString.
                        JSONArray ja = jo.optJSONArray("Value");
                        for (int i = 0; ja != null && i < ja.length(); i++) {
                            JSONObject item = ja.getJSONObject(i);
                            adviceItems.add(new AdviceItem(item.optString("HFSJ"), item.optString("YHXM"), item.optString("HFJY")));
                        }
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even when "Result" is false or parsing throws, so the empty view always
                // matches the list.
                emptyView.setVisibility(adviceItems.isEmpty() ? View.VISIBLE : View.GONE);
                DialogUtil.removeDialog(VisitAdviceAty.this);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                toast(strMsg);
                emptyView.setVisibility(View.VISIBLE);
                DialogUtil.removeDialog(VisitAdviceAty.this);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_visitadvice);
        setImmerseLayout(findViewById(R.id.relTitleLay), false);
        bindViews();
        loadAdvice();
    }
}
