/*
 * First step of password recovery: the user enters a mobile number and taps the code button. Once
 * SFCheckUtil.CheckMobile accepts the number, a progress dialog is shown and two requests are
 * chained through SFAccessQueue. The method 1000 request, carrying the organisation serial,
 * returns a loginid, which is then sent with the mobile number in a method 1103 request. When that
 * second call succeeds, FindPwd2Aty opens with both values as extras. Every path out of the chain
 * removes the dialog.
 */
package cn.lanroren.doc.sys;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.util.SFCheckUtil;
import cn.lanroren.control.fragment.DialogUtil;
import cn.lanroren.doc.R;
import cn.lanroren.doc.base.Authorize;
import cn.lanroren.doc.base.BaseAty;
import cn.lanroren.doc.base.Constant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码界面1
 */
public class FindPwd1Aty extends BaseAty {

    ImageView backImage;

    TextView titleView;
    EditText mobileEdit;
    /**
     * The watcher below enables this button only while the mobile field holds non-blank text.
     */
    Button codeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_findpwd1);
        setImmerseLayout(findViewById(R.id.relTitleLay),false);

        backImage = (ImageView) findViewById(R.id.imgBack);
        backImage.setOnClickListener(clickListener);
        titleView = (TextView)findViewById(R.id.txtTitle);
        titleView.setText(R.string.FindPWD);
        codeButton = (Button) findViewById(R.id.btnYZM);
        codeButton.setOnClickListener(clickListener);
        mobileEdit = (EditText) findViewById(R.id.etMobile);
        mobileEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Because of the trim, a field holding only spaces still counts as empty and keeps
                // the button disabled.
                if(TextUtils.isEmpty(editable.toString().trim())){
                    codeButton.setEnabled(false);
                } else {
                    codeButton.setEnabled(true);
                }
            }
        });
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId()==R.id.imgBack){
                finish();
            } else if(v.getId() == R.id.btnYZM){
                // An enabled button only guarantees non-blank text; this check decides whether the
                // number is usable, and a rejected number shows the mobile message without sending
                // any request.
                if(SFCheckUtil.CheckMobile(mobileEdit.getText().toString())){
                    DialogUtil.showProgressDialog(FindPwd1Aty.this,R.drawable.progress_circular, getResources().getString(R.string.Dealing));
                    // Authorize.FWSN and Constant.ReturnFormat fill in the first request, and its
                    // reply must carry a loginid string.
                    final String sKey = "method=1000&sOrgSN="+ Authorize.FWSN +"&format="+ Constant.ReturnFormat;
                    SFAccessQueue.getInstance().setOnJsonCall(FindPwd1Aty.this,
                            sKey ,
                            "", true, true,
                            new ISFDataListener(){
                                @Override
                                public void onSuccess(Object o) {
                                    //直接在此处理JsonObject对象
                                    handleSuccess((JSONObject) o);
                                }
                                public void handleSuccess(JSONObject json){
                                    try {
                                        // getString throws JSONException when loginid is missing,
                                        // and the catch below turns that into the generic error.
                                        String loginId = json.getString("loginid");
                                        // loginid and the mobile text are appended as they are,
                                        // with no conversion, and this second request fixes iHYLB
                                        // to 3 and the format to json.
                                        final String sKey = "method=1103&sLoginID="+ loginId +"&sUserName="+ mobileEdit.getText().toString()+"&iHYLB=3&format=json";
                                        SFAccessQueue.getInstance().setOnJsonCall(FindPwd1Aty.this,
                                                sKey ,
                                                "", true, true,
                                                new ISFDataListener(){
                                                    @Override
                                                    public void onSuccess(Object o) {
                                                        //直接在此处理JsonObject对象
                                                        handleSuccess((JSONObject) o);
                                                    }
                                                    public void handleSuccess(JSONObject json){
                                                        // The dialog is removed before navigating; the
                                                        // reply's content is never inspected, so any success
                                                        // result moves on to the next step.
                                                        DialogUtil.removeDialog(FindPwd1Aty.this);
                                                        try {
                                                            // FindPwd2Aty reads these two extras by the keys
                                                            // loginid and mobile.
                                                            Intent intent = new Intent(FindPwd1Aty.this, FindPwd2Aty.class);
                                                            intent.putExtra("loginid",loginId);
                                                            // Takes the mobile text at reply time, so an edit
                                                            // made while the requests were running is what gets
                                                            // forwarded.
                                                            intent.putExtra("mobile", mobileEdit.getText().toString());
                                                            startActivity(intent);
                                                        }catch (Exception ex){
                                                            ex.printStackTrace();
                                                            toast(R.string.Deal_Error);
                                                        }
                                                    }
                                                    @Override
                                                    public void onFailure(int code,String message) {
                                                        // A failure in the second request shows the message
                                                        // from SFAccessQueue and leaves the user on this
                                                        // screen.
                                                        DialogUtil.removeDialog(FindPwd1Aty.this);
                                                        toast(message);
                                                    }

                                                }
                                        );
                                    }catch (JSONException ex){
                                        // Only JSON errors raised before the second request is
                                        // queued arrive here; the dialog still has to be removed,
                                        // because no callback will run to remove it.
                                        ex.printStackTrace();
                                        DialogUtil.removeDialog(FindPwd1Aty.this);
                                        toast(R.string.Deal_Error);
                                    }
                                }
                                @Override
                                public void onFailure(int code,String message) {
                                    // When the first request fails, the dialog is removed and the
                                    // reported message is shown.
                                    DialogUtil.removeDialog(FindPwd1Aty.this);
                                    toast(message);
                                }
                            }
                    );
                } else {
                    toast(R.string.Message_Mobile);
                }
            }
        }
    };
}
