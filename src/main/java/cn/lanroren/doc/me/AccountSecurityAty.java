/*
 * Shows the account security screen: the customer number read from shared preferences, the bound
 * phone number fetched from the server, and rows that open phone binding or password change. The
 * number comes from a request made on every resume. The response's callback stores it in
 * phoneNumber, and the click listener later passes that value on to PhoneBindAty. The progress
 * dialog opened before the request is removed by both callbacks.
 */
package cn.lanroren.doc.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.control.fragment.DialogUtil;
import cn.lanroren.doc.R;
import cn.lanroren.doc.base.BaseAty;
import cn.lanroren.doc.sys.ChangePwdAty;
import cn.lanroren.doc.util.ShareUtil;

import org.json.JSONObject;

public class AccountSecurityAty extends BaseAty {
    private TextView titleText;
    private ImageView backButton;
    private TextView customerNoText;
    private TextView bindStateText;
    private RelativeLayout phoneBindLayout;
    private RelativeLayout editPasswordLayout;

    private ShareUtil shareUtil;
    /**
     * Stays null until a load returns a non-empty number, so PhoneBindAty can receive a null
     * "BindPhoneNum" extra.
     */
    private String phoneNumber = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_accountsecurity);
        setImmerseLayout(findViewById(R.id.relTitleLay), false);

        // Must be created before initViews, which reads the stored customer number from it.
        this.shareUtil = new ShareUtil(this, "SFDoc");

        initViews ();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only once in onCreate, so the binding label is fetched again
        // each time the screen comes back to the front.
        loadMobileNo();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imgBack) {
                AccountSecurityAty.this.finish();
            } else if (v.getId() == R.id.relPhoneBind) {
                Intent iPhoneBind = new Intent(AccountSecurityAty.this.getBaseContext(), PhoneBindAty.class);
                // Passes the value held at click time, so a click before the load finishes sends
                // null.
                iPhoneBind.putExtra("BindPhoneNum", AccountSecurityAty.this.phoneNumber);
                AccountSecurityAty.this.startActivity(iPhoneBind);
            } else if (v.getId() == R.id.relEditPassWord) {
                AccountSecurityAty.this.gotoActivity(ChangePwdAty.class);
            }
        }
    };

    private void initViews() {
        this.backButton = (ImageView) findViewById(R.id.imgBack);
        this.backButton.setOnClickListener(this.clickListener);
        this.titleText = (TextView) findViewById(R.id.txtTitle);
        this.titleText.setText(R.string.AccountSecurity);
        this.customerNoText = (TextView) findViewById(R.id.txtYHBH);
        // With no stored value the default 0 is used and the label shows "0".
        this.customerNoText.setText(String.valueOf(this.shareUtil.getIntValue("khbh", 0)));
        this.bindStateText = (TextView) findViewById(R.id.txtBindState);
        this.phoneBindLayout = (RelativeLayout) findViewById(R.id.relPhoneBind);
        this.phoneBindLayout.setOnClickListener(this.clickListener);
        this.editPasswordLayout = (RelativeLayout) findViewById(R.id.relEditPassWord);
        this.editPasswordLayout.setOnClickListener(this.clickListener);
    }

    private void loadMobileNo() {
        DialogUtil.showProgressDialog(this, R.drawable.progress_circular, getResources().getString(R.string.Loading));
        // The request carries this session's guid. Both callbacks below must remove the dialog
        // opened on the line above.
        SFAccessQueue.getInstance().setOnJsonCall(this, "method=5001&guid=" + getGUID(), "", true, true, new ISFDataListener() {
            @Override
            public void onSuccess(Object obj) {
                JSONObject jObject = (JSONObject) obj;
                // Removed before parsing, so the dialog goes away even if reading the response
                // throws.
                DialogUtil.removeDialog(AccountSecurityAty.this);
                try {
                    // optString returns "" for a missing key, which the check below treats the
                    // same as an empty number.
                    AccountSecurityAty.this.phoneNumber = jObject.optString("mobileno", "");
                    // An empty mobileno becomes null, so "not bound" has one form, and
                    // bindStateText shows its layout text again.
                    if (AccountSecurityAty.this.phoneNumber == null || AccountSecurityAty.this.phoneNumber.equals("")) {
                        AccountSecurityAty.this.phoneNumber = null;
                        AccountSecurityAty.this.bindStateText.setText("未绑定");
                    } else {
                        AccountSecurityAty.this.bindStateText.setText(AccountSecurityAty.this.phoneNumber);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On a parse error the label and phoneNumber keep whatever values they held
                    // before this call.
                    AccountSecurityAty.this.toast(R.string.Load_Error);
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                DialogUtil.removeDialog(AccountSecurityAty.this);
                // The server's message is shown as is. phoneNumber and the label stay unchanged.
                AccountSecurityAty.this.toast(message);
            }
        });
    }
}
