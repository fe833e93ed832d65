/*
 * Shows one person's follow-up details, fetched from server method 5122 for the KHBH in the
 * launching intent, and sends follow-up advice with method 5124. sendVisit posts the planStart
 * value that loadDetail stores from the response. Until that response arrives, planStart is null
 * and is appended to the request as such. A successful send returns RESULT_OK and finishes, which
 * makes VisitFragment reload its list. onTouch lets the multi-line advice box scroll inside a
 * scrolling parent.
 */
package cn.lanroren.doc.visit;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.util.SFDateUtil;
import cn.lanroren.control.fragment.DialogUtil;
import cn.lanroren.doc.R;
import cn.lanroren.doc.base.BaseAty;
import cn.lanroren.doc.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitOneAty extends BaseAty implements View.OnTouchListener {

    private ImageView backView,photoView;
    private TextView titleView,nameView,genderView,ageView,telView,doCountView,unDoCountView,
            outDoCountView,unOutDoCountView,dateRangeView;
    private EditText adviceEdit;
    private Button condButton;
    /**
     * These fields hold the raw plan dates from the detail response, still dash-separated.
     * planStart is sent unchanged as dtJHKS.
     */
    private String planStart,planEnd;

    /** 点击事件 **/
    private View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back finishes without setting a result, so the list screen does not reload.
            if(v.getId()==R.id.imgBack)finish();
            else if(v.getId()==R.id.btnCond){
                sendVisit();
            }
        }
    };

    /** 绑定View **/
    private void bindViews(){
        titleView=(TextView)findViewById(R.id.txtTitle);titleView.setText(R.string.Visit);
        backView=(ImageView)findViewById(R.id.imgBack);backView.setOnClickListener(clickListener);
        photoView=(ImageView)findViewById(R.id.imgPhoto);
        nameView=(TextView)findViewById(R.id.txtName);
        genderView=(TextView)findViewById(R.id.txtGender);
        ageView=(TextView)findViewById(R.id.txtAge);
        telView=(TextView)findViewById(R.id.txtTel);
        doCountView=(TextView)findViewById(R.id.txtDoCount);
        unDoCountView=(TextView)findViewById(R.id.txtUnDoCount);
        outDoCountView=(TextView)findViewById(R.id.txtOutDoCount);
        unOutDoCountView=(TextView)findViewById(R.id.txtUnOutDoCount);
        dateRangeView=(TextView)findViewById(R.id.txtDataRange);
        adviceEdit=(EditText)findViewById(R.id.etAdvice);adviceEdit.setOnTouchListener(this);
        condButton=(Button)findViewById(R.id.btnCond);condButton.setOnClickListener(clickListener);
    }

    /** 加载随访详情 **/
    private void loadDetail(){
        DialogUtil.showProgressDialog(this,R.drawable.progress_circular,getResources().getString(R.string.Loading));
        // A missing KHBH extra defaults to 0 and is still sent to the server.
        int iKHBH=getIntent().getIntExtra("KHBH",0);
        SFAccessQueue.getInstance().setOnJsonCall(this, "method=5122&guid=" + getGUID() + "&iKHBH=" + iKHBH, "", true, true, new ISFDataListener() {
            public void handleResponse(JSONObject jo) {
                try {
                    if(jo.getBoolean("Result")){
                        Util.setCirclePhoto(VisitOneAty.this, photoView, jo.optString("Photo"), "");
                        nameView.setText(jo.optString("KHXM"));
                        genderView.setText(jo.optInt("KHXB",1)==1?"男":"女");
                        // Without CSRQ no age is shown.
                        ageView.setText(jo.has("CSRQ") ? String.valueOf(SFDateUtil.getAge(jo.optString("CSRQ"))) : "");
                        telView.setText(jo.optString("TZSJ1"));
                        doCountView.setText(String.valueOf(jo.optInt("DoCount")));
                        unDoCountView.setText(String.valueOf(jo.optInt("UnDoCount")));
                        // The expiry counts DoExpCount and UnDoExpCount fill the "out" views. Any
                        // missing count shows 0 through optInt's default.
                        outDoCountView.setText(String.valueOf(jo.optInt("DoExpCount")));
                        unOutDoCountView.setText(String.valueOf(jo.optInt("UnDoExpCount")));
                        planStart=jo.optString("JHKS");
                        planEnd=jo.optString("JHJS");
                        // Dashes become slashes in both dates, which are then joined by a dash, so
                        // "YYYY-MM-DD" and "YYYY-MM-DD" show as "YYYY/MM/DD-YYYY/MM/DD". Missing
                        // dates leave a lone "-".
                        dateRangeView.setText(planStart.replace("-","/")+"-"+planEnd.replace("-","/"));
                    }
                }catch (JSONException e){e.printStackTrace();}
                DialogUtil.removeDialog(VisitOneAty.this);
            }
            @Override
            public void onFailure(int errorNo, String strMsg) {
                toast(strMsg);
                DialogUtil.removeDialog(VisitOneAty.this);
            }
            @Override
            public void onSuccess(Object response) {
                handleResponse((JSONObject)response);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_visitone);
        setImmerseLayout(findViewById(R.id.relTitleLay),false);
        bindViews();
        loadDetail();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(v.getId()== R.id.etAdvice){
            // While the advice box can scroll, the parent is asked not to intercept touches, so a
            // drag scrolls the text instead of the page.
            if(adviceEdit.canScrollVertically(-1) || adviceEdit.canScrollVertically(0)){
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if (event.getAction() == MotionEvent.ACTION_UP) {//手指抬起后恢复父容器的事件拦截
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
        }
        // Returning false leaves the touch to the EditText's own handling, such as focus and
        // cursor placement.
        return false;
    }

    /** 发送随访 **/
    public void sendVisit(){
        // Empty advice sends nothing and shows a toast. Whitespace-only text is not empty here and
        // is sent.
        if(!TextUtils.isEmpty(adviceEdit.getText().toString())) {
            DialogUtil.showProgressDialog(VisitOneAty.this, R.drawable.progress_circular, getResources().getString(R.string.Dealing));
            int iKHBH = getIntent().getIntExtra("KHBH", 0);
            // Only the advice text passes through Util.getConvertUTF. planStart and KHBH are
            // appended as they are.
            String sContent = Util.getConvertUTF(adviceEdit.getText().toString());
            SFAccessQueue.getInstance().setOnJsonCall(this, "method=5124&guid=" + getGUID() + "&iKHBH=" + iKHBH + "&dtJHKS=" + planStart + "&sHFJY=" + sContent, "", true, true, new ISFDataListener() {
                public void handleResponse(JSONObject jo) {
                    try {
                        if (jo.getBoolean("Result")) {
                            // The launching intent is returned as the result data. The RESULT_OK
                            // code makes VisitFragment reload from offset 0.
                            setResult(RESULT_OK, getIntent());
                            finish();
                        } else {
                            // When Result is false, the server's Message is shown and the screen
                            // stays open so the advice can be resent.
                            toast(jo.optString("Message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    DialogUtil.removeDialog(VisitOneAty.this);
                }
                @Override
                public void onFailure(int errorNo, String strMsg) {
                    toast(strMsg);
                    DialogUtil.removeDialog(VisitOneAty.this);
                }
                @Override
                public void onSuccess(Object response) {
                    handleResponse((JSONObject) response);
                }
            });

        }else{
            toast(R.string.Visit_ContentEmpty);
        }
    }
}
