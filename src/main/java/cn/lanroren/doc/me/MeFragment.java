/*
 * Builds the "me" tab, which shows the stored name, customer number and photo, opens the screens
 * behind its rows, runs the app update flow and logs out. Update state is kept in shared
 * preferences under a key made from today's date, along with "versionName", and refreshUpdateState
 * turns that state into the update row's label, flag and version. The update flow runs from the
 * click, through a storage permission on API 23+, then checkUpdate and SFUpdateManager's
 * callbacks, a confirm dialog, and a download with a progress bar. It ends with the install, which
 * on API 26+ may first need the unknown-sources permission handled in onActivityResult. Logout
 * clears stored user data only after the server accepts the request.
 */
package cn.lanroren.doc.me;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import cn.lanroren.doc.sys.AboutAty;
import cn.lanroren.doc.sys.LoginAty;
import cn.lanroren.doc.sys.MainAty;
import cn.lanroren.doc.util.PermissionsUtil;
import cn.lanroren.doc.util.ShareUtil;
import cn.lanroren.doc.util.Util;
import cn.lanroren.doc.work.PlanAty;

import java.util.Calendar;

import org.json.JSONObject;

public class MeFragment extends Fragment {
    /**
     * Created only when the user accepts an update, so it is null before that, and the progress
     * callbacks check it.
     */
    ProgressDialog downloadDialog;
    /**
     * Replaced by each checkUpdate call that finds a connection. Later callbacks and
     * onActivityResult use the most recent instance.
     */
    SFUpdateManager updateManager;
    private RelativeLayout titleLayout;
    private TextView titleText;
    private TextView nameText;
    private TextView customerNoText;
    private TextView checkNewText;
    private TextView newFlagText;
    private TextView versionText;
    private ImageView photoView;
    private LinearLayout personInfoLayout;
    private LinearLayout planLayout;
    private LinearLayout accountLayout;
    private RelativeLayout checkNewLayout;
    private LinearLayout aboutLayout;
    private LinearLayout exitLayout;

    private ShareUtil shareUtil;
    private MainAty activity;
    private String todayDate; // 当前日期，作为保存更新状态的键值

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The key changes with each calendar day, so a flag stored on an earlier day is not read,
        // and the row falls back to the "check new" state.
        this.todayDate = SFDateUtil.getStringByFormat(Calendar.getInstance().getTime(), "yyyyMMdd");
        View view = inflater.inflate(R.layout.fragment_me, container, false);
        this.activity = (MainAty) getActivity();
        this.activity.setiFragment(4);
        // Must exist before bindViews, which reads the name and customer number from it.
        this.shareUtil = new ShareUtil(this.activity, "SFDoc");

        bindViews(view);
        this.activity.setImmerseLayout(this.titleLayout, false);
        // Called after bindViews because it writes to views found there.
        refreshUpdateState();

        return view;
    }

    private void refreshUpdateState() {
        String sVersion;
        // Only "1" shows the update state. Any other value, including the default "0", shows the
        // plain check label with no version. For example, after onNegativeClick with version
        // "2.0.1", today's key holds "1" and the row shows UpdateNew, the flag, and "2.0.1".
        if (this.shareUtil.getStringValue(this.todayDate, "0").equals("1")) {
            this.checkNewText.setText(R.string.UpdateNew);
            this.newFlagText.setVisibility(View.VISIBLE);
            // "1.0.0" is used only when no versionName has been stored.
            sVersion = this.shareUtil.getStringValue("versionName", "1.0.0");
        } else {
            this.checkNewText.setText(R.string.CheckNew);
            this.newFlagText.setVisibility(View.GONE);
            sVersion = "";
        }
        this.versionText.setText(sVersion);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Class<?> cls;
            if (v.getId() == R.id.lPersonInfo) {
                cls = PersonalInfoAty.class;
            } else if (v.getId() == R.id.lPlan) {
                cls = PlanAty.class;
            } else if (v.getId() == R.id.lAccount) {
                cls = AccountSecurityAty.class;
            } else if (v.getId() == R.id.relChkNew) {
                // On API 23+, a false return means the permission is not yet held. The check then
                // continues from onRequestPermissionsResult with code 8, and only if it is
                // granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!PermissionsUtil.requestFragmentPermission(MeFragment.this.activity, MeFragment.this, 8)) {
                        return;
                    }
                }
                MeFragment.this.checkUpdate();
                return;
            } else {
                if (v.getId() == R.id.lAbout) {
                    cls = AboutAty.class;
                } else if (v.getId() == R.id.lExit) {
                    // Local data is not cleared here. logout waits for the server's reply first.
                    MeFragment.this.logout();
                    return;
                } else {
                    return;
                }
            }
            // Reached only from branches that set cls; every other branch returns first.
            MeFragment.this.activity.gotoActivity(cls);
        }
    };

    private void bindViews(View view) {
        this.titleLayout = view.findViewById(R.id.relTitleLay);
        this.titleText = view.findViewById(R.id.txtTitle);
        this.titleText.setText(R.string.Me);

        this.checkNewText = view.findViewById(R.id.txtChkNew);
        this.newFlagText = view.findViewById(R.id.txtNewFlag);
        this.versionText = view.findViewById(R.id.txtVersion);
        this.photoView = view.findViewById(R.id.imgPhoto);

        this.customerNoText = view.findViewById(R.id.txtYHBH);
        this.customerNoText.setText(String.valueOf(this.shareUtil.getIntValue("khbh", 0)));
        this.nameText = view.findViewById(R.id.txtYHXM);
        this.nameText.setText(this.shareUtil.getStringValue("name", ""));

        this.personInfoLayout = view.findViewById(R.id.lPersonInfo);
        this.personInfoLayout.setOnClickListener(this.clickListener);
        this.planLayout = view.findViewById(R.id.lPlan);
        this.planLayout.setOnClickListener(this.clickListener);

        this.accountLayout = view.findViewById(R.id.lAccount);
        this.accountLayout.setOnClickListener(this.clickListener);
        this.checkNewLayout = view.findViewById(R.id.relChkNew);
        this.checkNewLayout.setOnClickListener(this.clickListener);
        this.aboutLayout = view.findViewById(R.id.lAbout);
        this.aboutLayout.setOnClickListener(this.clickListener);
        this.exitLayout = view.findViewById(R.id.lExit);
        this.exitLayout.setOnClickListener(this.clickListener);
    }

    /**
     * One callback serves every SFUpdateManager that checkUpdate creates.
     */
    SFUpdateCallback updateCallback = new SFUpdateCallback() {
        @Override
        public void noInternet() {
            MeFragment.this.activity.toast(R.string.Net_message);
        }

        @Override
        public void checkUpdateError() {
        }

        @Override
        public void checkUpdateCompleted(Boolean hasNewVer, final String version, String describe) {
            if (hasNewVer) {
                StringBuilder sb = new StringBuilder();
                // The description, when present, comes first and is separated by a blank line. A
                // null or empty description leaves only the fixed message.
                if (!TextUtils.isEmpty(describe)) {
                    sb.append(describe).append("\n\n");
                }
                sb.append(MeFragment.this.getText(R.string.dialog_update_msg2).toString());
                DialogUtil.showAlertDialog(MeFragment.this.activity, R.mipmap.ic_launcher, MeFragment.this.getText(R.string.dialog_update_msg) + version, sb.toString(), true, true, true, new AlertDialogFragment.DialogOnClickListener() {
                    @Override
                    public void onNegativeClick() {
                        // Declining still records today's flag and the version, so the row shows
                        // "update" with that version until the day changes.
                        MeFragment.this.shareUtil.setStringValue(MeFragment.this.todayDate, "1");
                        MeFragment.this.shareUtil.setStringValue("versionName", version);
                        MeFragment.this.refreshUpdateState();
                    }

                    @Override
                    public void onPositiveClick() {
                        // Built and shown before downloadPackage starts, so
                        // downloadProgressChanged already has a dialog to update.
                        MeFragment.this.downloadDialog = new ProgressDialog(MeFragment.this.activity, R.style.DefaultDialog_style);
                        MeFragment.this.downloadDialog.setMessage(MeFragment.this.getText(R.string.dialog_downloading_msg));
                        MeFragment.this.downloadDialog.setIndeterminate(false);
                        // A horizontal bar. With max 100, downloadProgressChanged
                        // values are read as 0–100.
                        MeFragment.this.downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        MeFragment.this.downloadDialog.setMax(100);
                        MeFragment.this.downloadDialog.setProgress(0);
                        // The dialog cannot be dismissed by the user, so it stays until
                        // downloadCompleted closes it.
                        MeFragment.this.downloadDialog.setCancelable(false);
                        MeFragment.this.downloadDialog.show();
                        MeFragment.this.updateManager.downloadPackage();
                        // The flag is stored but refreshUpdateState is not called here, so the row
                        // changes only when the view is created again.
                        MeFragment.this.shareUtil.setStringValue(MeFragment.this.todayDate, "1");
                        MeFragment.this.shareUtil.setStringValue("versionName", version);
                    }
                });
                return;
            }
            // When no newer version exists, today's flag is set to "0", so the row shows the check
            // label.
            MeFragment.this.shareUtil.setStringValue(MeFragment.this.todayDate, "0");
            MeFragment.this.activity.toast(R.string.LastVersion);
            MeFragment.this.refreshUpdateState();
        }

        @Override
        public void downloadProgressChanged(int progress) {
            // Progress is dropped if the dialog was never created or is no longer showing.
            if (MeFragment.this.downloadDialog != null && MeFragment.this.downloadDialog.isShowing()) {
                MeFragment.this.downloadDialog.setProgress(progress);
            }
        }

        @Override
        public void downloadCompleted(Boolean isSuccess, CharSequence path) {
            if (MeFragment.this.downloadDialog != null && MeFragment.this.downloadDialog.isShowing()) {
                // Closed for both success and failure before the outcome is handled.
                MeFragment.this.downloadDialog.dismiss();
            }
            if (isSuccess) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Log.i("UPDATE", "Build.VERSION.SDK_INT >= Build.VERSION_CODES.O");
                    // On API 26+, if installs from this app are not yet allowed, the permission is
                    // requested with code 9 and the install stops. onActivityResult then calls
                    // update() for code 9.
                    if (!MeFragment.this.activity.getPackageManager().canRequestPackageInstalls() && !PermissionsUtil.requestFragmentPermission(MeFragment.this.activity, MeFragment.this, 9)) {
                        return;
                    }
                }
                MeFragment.this.updateManager.update();
                return;
            }
            // The positive button retries downloadPackage on the same manager. The negative button
            // does nothing.
            DialogUtil.showAlertDialog(MeFragment.this.activity, R.mipmap.ic_launcher, (String) MeFragment.this.getText(R.string.dialog_error_title), (String) MeFragment.this.getText(R.string.dialog_downfailed_msg), true, true, true, new AlertDialogFragment.DialogOnClickListener() {
                @Override
                public void onNegativeClick() {
                }

                @Override
                public void onPositiveClick() {
                    MeFragment.this.updateManager.downloadPackage();
                }
            });
        }

        @Override
        public void downloadCanceled() {
        }
    };

    private void checkUpdate() {
        // With no connection nothing happens, and no message is shown from here.
        if (SFMobileUtil.isConn(this.activity)) {
            this.updateManager = new SFUpdateManager(this.activity, this.updateCallback, "SFDoc.apk", "cn.lanroren.doc");
            this.updateManager.checkUpdate("19");
        }
    }

    // 注销当前登录信息
    private void logout() {
        // Stored user data is cleared only in onSuccess. A failed request leaves the user logged
        // in with all values kept.
        SFAccessQueue.getInstance().setOnJsonCall(this.activity, "method=2009&guid=" + this.activity.getGUID(), "", true, true, new ISFDataListener() {
            @Override
            public void onSuccess(Object obj) {
                try {
                    // Each user field is reset to an empty value, 0, or a fixed default for
                    // birthDay. "EverydayStep" is then cleared as a whole.
                    MeFragment.this.shareUtil.setStringValue("guid", "");
                    MeFragment.this.shareUtil.setStringValue("name", "");
                    MeFragment.this.shareUtil.setStringValue("nickName", "");
                    MeFragment.this.shareUtil.setStringValue("photo", "");
                    MeFragment.this.shareUtil.setIntValue("khbh", 0);
                    MeFragment.this.shareUtil.setStringValue("birthDay", "1985-05-05");
                    MeFragment.this.shareUtil.setStringValue("mobile", "");
                    MeFragment.this.shareUtil.clearShareAtKey("EverydayStep");
                    // The current screens are exited first, then LoginAty is opened, so the user
                    // lands on the login screen.
                    MeFragment.this.activity.exit(true);
                    MeFragment.this.activity.gotoActivity(LoginAty.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, String message) {
                MeFragment.this.activity.toast(message);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 8 comes from the update row click. The check runs again only when
        // requestPermissionsResult reports success.
        if (requestCode == 8) {
            if (PermissionsUtil.requestPermissionsResult(this.activity, requestCode, permissions, grantResults, "")) {
                checkUpdate();
            }
        } else if (requestCode == 9) {
            // Code 9 only passes a message asking the user to allow installing unknown apps. The
            // install itself resumes in onActivityResult.
            PermissionsUtil.requestPermissionsResult(this.activity, requestCode, permissions, grantResults, "如需要更新版本的话，须安装未知应用设置为允许才可以后续操作！");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 9 calls update() without checking resultCode.
        if (requestCode == 9) {
            this.updateManager.update();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The name and photo are read again on every resume, so values changed while another
        // screen was open are shown.
        this.nameText.setText(shareUtil.getStringValue("name", ""));
        Util.setCirclePhoto(this.activity, this.photoView, shareUtil.getStringValue("photo", ""), this.activity.getGUID());
    }
}
