/*
 * Screen for binding a new mobile number to the account or removing the current binding. One text
 * watcher on both input fields turns the send-code and bind buttons on and off. A successful
 * send-code request (method 2004) locks the number field and starts a 60-second SmsCountDownTimer;
 * its ticks relabel the button and its finish unlocks both again. Bind (method 2005) submits the
 * number and code, and the unbind icon, shown only when the launching intent carries a
 * "BindPhoneNum" extra, asks for confirmation and then sends method 2004 with the number "NULL". A
 * successful bind or unbind shows a toast and moves to AccountSecurityAty; the timer field is the
 * state shared across these callbacks and is cancelled in onDestroy.
 */
package cn.lanroren.doc.me;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import cn.lanroren.control.fragment.AlertDialogFragment;
import cn.lanroren.control.fragment.DialogUtil;
import cn.lanroren.doc.R;
import cn.lanroren.doc.base.BaseAty;
import cn.lanroren.doc.util.ShareUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改手机绑定界面
 *
 */
public class PhoneBindAty extends BaseAty {

    private ImageView ivBack,ivOpe;
    private TextView txtTitle,txtIsBindDes,txtKHBH;

    private EditText edtPhoneNum,edtYZM;
    private Button btnGetYZM,btnBind;

    /**
     * Reads the "SFDoc" preferences, from which the customer number shown on screen is taken.
     */
    private ShareUtil shareUtil;
    private Intent intent;
    /**
     * The running countdown, null until the first successful send-code response; kept so a later
     * send can cancel it and onDestroy can stop it.
     */
    private SmsCountDownTimer countDownTimer;

    /**
     * Shared by both edit texts, so a change in either field recomputes the enabled state of both
     * buttons.
     */
    TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable s) {
            // Emptiness is tested on the trimmed text but length on the raw text, so spaces count
            // toward the 11 characters.
            if ((!TextUtils.isEmpty(edtPhoneNum.getText().toString().trim()))&&(edtPhoneNum.getText().toString().length()==11)) {
                // Enables the send button only when its label is exactly five characters long;
                // onTick appends the remaining seconds to the label, so a counting-down label has
                // a different length.
                if(btnGetYZM.getText().toString().length() == 5){
                    btnGetYZM.setEnabled(true);
                }
                if (!TextUtils.isEmpty(edtYZM.getText().toString().trim())) {
                    btnBind.setEnabled(true);
                } else {
                    btnBind.setEnabled(false);
                }
            } else {
                // Any other number length disables both buttons; during a countdown the number
                // field is locked, so this branch cannot be reached by editing it.
                btnBind.setEnabled(false);
                btnGetYZM.setEnabled(false);
            }
        }
    };

    /**
     * Null when the intent has no "BindPhoneNum" extra; initViews uses this to choose between
     * showing the unbind icon and hiding it.
     */
    private String bindPhoneNum = null;//获取原来的绑定手机号

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.imgBack){
                finish();
            }else if(v.getId() == R.id.imgOpe){
                // Unbinding happens only on the dialog's positive button; the negative button does
                // nothing.
                DialogUtil.showAlertDialog(PhoneBindAty.this, R.mipmap.ic_launcher, "提示", "是否确定解除手机绑定？",new AlertDialogFragment.DialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        unbindPhone();
                    }
                    @Override
                    public void onNegativeClick() {
                    }
                });
            }else if(v.getId() == R.id.btnGetYZM){
                // An invalid number shows a toast and sends no request.
                if(!SFCheckUtil.CheckMobile(String.valueOf(edtPhoneNum.getText()))){
                    toast(R.string.Message_Mobile);
                    return;
                }
                String url = "method=2004&&sNewMobileNo=" + edtPhoneNum.getText().toString();
                SFAccessQueue.getInstance().setOnJsonCall(getBaseContext(), url+ "&guid=" + getGUID(), "", true, true, new ISFDataListener() {
                    @Override
                    public void onSuccess(Object obj){
                        try {
                            handleResult((JSONObject)obj);
                        }catch (JSONException e){
                            e.printStackTrace();
                            toast(getResources().getString(R.string.Obtain_Error));
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        toast(getResources().getString(R.string.Obtain_Error) + ":" + message);
                    }

                    public void handleResult(JSONObject obj) throws JSONException {
                        // A null response or a false "Result" does nothing: no toast, and the
                        // button stays enabled. A missing "Result" key throws, and onSuccess shows
                        // it as Obtain_Error.
                        if ((obj != null) && (obj.getBoolean("Result")))
                        {
                            btnGetYZM.setEnabled(false);
                            edtPhoneNum.setEnabled(false);

                            // Cancels any earlier timer before replacing it, so two timers never
                            // write to the same label.
                            if (countDownTimer != null)
                                countDownTimer.cancel();
                            // 60 000 ms in 1 000 ms steps, giving about one label update per
                            // second for one minute.
                            countDownTimer = new SmsCountDownTimer(60000, 1000);
                            countDownTimer.start();
                        }
                    }
                });

            }else if(v.getId() == R.id.btnBind){
                // Number and code are sent as typed; the watcher's enabled state is the only check
                // before this request.
                String url = "method=2005&sNewMobileNo=" + edtPhoneNum.getText().toString() + "&sCheckCode=" + edtYZM.getText().toString();
                SFAccessQueue.getInstance().setOnJsonCall(getBaseContext(), url+ "&guid=" + getGUID(), "", true, true, new ISFDataListener() {
                    @Override
                    public void onSuccess(Object obj){
                        try {
                            handleResult((JSONObject)obj);
                        }catch (JSONException e){
                            e.printStackTrace();
                            toast(getResources().getString(R.string.Bind_Error));
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        toast(getResources().getString(R.string.Bind_Error) + ":" + message);
                    }
                    public void handleResult(JSONObject obj) throws JSONException {
                        // As with send-code, a false "Result" fails silently and leaves the user
                        // on this screen.
                        if ((obj != null) && (obj.getBoolean("Result")))
                        {
                            toast(getResources().getString(R.string.Bind_Success));
                            gotoActivity(AccountSecurityAty.class);
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_phonebind);
        setImmerseLayout(findViewById(R.id.relTitleLay),false);
        intent = getIntent();
        shareUtil = new ShareUtil(PhoneBindAty.this,"SFDoc");
        // Read before initViews, which depends on it to set the description and the icon's
        // visibility.
        bindPhoneNum = intent.getStringExtra("BindPhoneNum");

        initViews();
    }

    private void initViews(){
        ivBack = (ImageView) findViewById(R.id.imgBack);
        ivBack.setOnClickListener(clickListener);
        ivOpe = (ImageView) findViewById(R.id.imgOpe);
        ivOpe.setBackgroundResource(R.drawable.img_selector_unbind);
        ivOpe.setOnClickListener(clickListener);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.Phonebind);
        txtIsBindDes = (TextView) findViewById(R.id.txtIsBindDes);
        if(null != bindPhoneNum){
            txtIsBindDes.setText(R.string.Binddes);
            ivOpe.setVisibility(View.VISIBLE);
        }else{
            ivOpe.setVisibility(View.GONE);
        }
        txtKHBH = (TextView) findViewById(R.id.txtKHBH);
        // A missing "khbh" preference is shown as "0".
        txtKHBH.setText(String.valueOf(shareUtil.getIntValue("khbh",0)));

        edtPhoneNum = (EditText) findViewById(R.id.edtPhoneNum);
        edtPhoneNum.addTextChangedListener(inputWatcher);//手机号输入有变化时

        edtYZM = (EditText) findViewById(R.id.edtYZM);
        edtYZM.addTextChangedListener(inputWatcher);

        btnBind = (Button) findViewById(R.id.btnBind);
        btnBind.setOnClickListener(clickListener);

        btnGetYZM = (Button) findViewById(R.id.btnGetYZM);
        btnGetYZM.setOnClickListener(clickListener);
    }

    /* 解除手机绑定 */
    private void unbindPhone(){
        // Unbinding reuses method 2004 and passes the literal text "NULL" as the new number.
        String url = "method=2004&sNewMobileNo=NULL";

        SFAccessQueue.getInstance().setOnJsonCall(getBaseContext(), url+ "&guid=" + getGUID(), "", true, true, new ISFDataListener() {
            @Override
            public void onSuccess(Object obj){
                try {
                    handleResult((JSONObject)obj);
                }catch (JSONException e){
                    e.printStackTrace();
                    toast(getResources().getString(R.string.Unbind_Error));
                }
            }

            @Override
            public void onFailure(int code, String message) {
                toast(getResources().getString(R.string.Unbind_Error) + ":" + message);
            }
            public void handleResult(JSONObject obj) throws JSONException {
                if ((obj != null) && (obj.getBoolean("Result")))
                {
                    toast(R.string.Unbind_Success);
                    gotoActivity(AccountSecurityAty.class);
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so its callbacks stop touching this screen's views after it is
        // destroyed.
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    /**
     * An inner, non-static class, so onTick and onFinish can reach the activity's button and
     * number field directly.
     */
    class SmsCountDownTimer extends CountDownTimer {

        public SmsCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Restores the plain label and unlocks the number field so that another code can be
            // requested.
            btnGetYZM.setText(R.string.Send_YZM);
            btnGetYZM.setEnabled(true);
            edtPhoneNum.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59 500 ms remaining shows as "59" after the Send_YZM
            // text.
            String leftTimeStr = String.valueOf(millisUntilFinished / 1000);
            btnGetYZM.setText(getBaseContext().getResources().getString(R.string.Send_YZM) + leftTimeStr);
        }
    }
}
