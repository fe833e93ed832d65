/*
 * Second step of password recovery: the user types the received code and a new password twice. All
 * three fields share one watcher, which enables the submit button only while every field is
 * non-blank. The submit tap then checks length and match before sending a method 1104 request with
 * the login id and mobile number handed over by FindPwd1Aty. Any success returns to LoginAty, and
 * any failure shows the message in a toast.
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
import cn.lanroren.control.fragment.DialogUtil;
import cn.lanroren.doc.R;
import cn.lanroren.doc.base.BaseAty;
import cn.lanroren.doc.base.Constant;
import cn.lanroren.doc.util.Util;

import org.json.JSONObject;

public class FindPwd2Aty extends BaseAty {

    private ImageView backImage;
    private TextView titleView;
    private EditText password1Edit, password2Edit, codeEdit;
    private Button submitButton;

    /**
     * Set once in onCreate from the launching intent and reused unchanged in the request.
     */
    private String loginId, mobile;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_findpwd2);
        setImmerseLayout(findViewById(R.id.relTitleLay), false);

        // FindPwd1Aty puts both extras under the keys loginid and mobile; getStringExtra returns
        // null for a key that was never put.
        Intent loginIntent = getIntent();
        loginId = loginIntent.getStringExtra("loginid");
        mobile = loginIntent.getStringExtra("mobile");
        backImage = (ImageView)findViewById(R.id.imgBack);
        backImage.setOnClickListener(clickListener);
        titleView = (TextView)findViewById(R.id.txtTitle);
        titleView.setText(R.string.FindPWD);
        password1Edit = (EditText)findViewById(R.id.etPassword1);
        password1Edit.addTextChangedListener(textWatcher);
        password2Edit = (EditText)findViewById(R.id.etPassword2);
        password2Edit.addTextChangedListener(textWatcher);
        codeEdit = (EditText)findViewById(R.id.etYZM);
        codeEdit.addTextChangedListener(textWatcher);
        submitButton = (Button)findViewById(R.id.btnQD);
        submitButton.setOnClickListener(clickListener);
    }

    /**
     * Shared by all three fields, so any edit re-evaluates the whole form and not just the field
     * that changed.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if(TextUtils.isEmpty(password1Edit.getText().toString().trim())
                    || TextUtils.isEmpty(password2Edit.getText().toString().trim())
                    ||TextUtils.isEmpty(codeEdit.getText().toString().trim())){
                submitButton.setEnabled(false);
            }else{
                submitButton.setEnabled(true);
            }
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.imgBack){
                finish();
            } else if(v.getId() == R.id.btnQD){
                // The bound is checked on trimmed text, so " abc12 " counts as 5 characters and is
                // rejected, while 16 characters pass and 17 fail.
                if(password1Edit.getText().toString().trim().length() < 6 || password1Edit.getText().toString().trim().length() >= 17){
                    toast(R.string.Passwordtip1);
                } else if (!password1Edit.getText().toString().equals(password2Edit.getText().toString())){
                    toast(R.string.Message_Password);
                }else{
                    // The dialog stays up until one of the callbacks removes it.
                    DialogUtil.showProgressDialog(FindPwd2Aty.this,R.drawable.progress_circular, getResources().getString(R.string.Dealing));
                    // The code and password2 go through Util.getConvertUTF, while loginId and
                    // mobile are appended as received; by this point password2 equals password1.
                    final String sKey = "method=1104&sLoginID="+ loginId +"&sUserName="+ mobile
                            + "&sDynamicPassword="+ Util.getConvertUTF(codeEdit.getText().toString()) + "&sNewPassword=" + Util.getConvertUTF(password2Edit.getText().toString())
                            +"&iHYLB=3&format="+ Constant.ReturnFormat;
                    SFAccessQueue.getInstance().setOnJsonCall(FindPwd2Aty.this,
                            sKey ,
                            "", true, true,
                            new ISFDataListener(){
                                @Override
                                public void onSuccess(Object o) {
                                    //直接在此处理JsonObject对象
                                    handleSuccess((JSONObject) o);
                                }
                                // The reply body is never read; reaching onSuccess alone is
                                // treated as a completed reset.
                                public void handleSuccess(JSONObject json){
                                    DialogUtil.removeDialog(FindPwd2Aty.this);
                                    gotoActivity(LoginAty.class);
                                }
                                @Override
                                public void onFailure(int code,String message) {
                                    // The dialog is removed and the failure message shown; the
                                    // entered values stay in place so the user can correct them
                                    // and submit again.
                                    DialogUtil.removeDialog(FindPwd2Aty.this);
                                    toast(message);
                                }
                            }
                    );
                }
            }
        }
    };
}
