/*
 * Drives the doctor's own screens and the health-centre flow against StandInServer after a fresh
 * login: the me tab, editing personal info with a photo upload, phone binding, room plans, and a
 * room's customer queue with chat. Screens provides logIn, waitFor, text, nextStarted and
 * reloadOffline. Local helpers fetch the alert held in a DialogFragment, write small JPEG files
 * and click a row to get its dialog. State passes between screens through the SFDoc preferences
 * and the server, so a test builds a fresh activity to see what an earlier one saved.
 */
package cn.lanroren.doc.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.ServerTest;
import cn.lanroren.base.util.SFDateUtil;
import cn.lanroren.control.wheel.WheelView;
import cn.lanroren.doc.R;
import cn.lanroren.doc.Screens;
import cn.lanroren.doc.rongim.ConversationAty;
import cn.lanroren.doc.sys.LoginAty;
import cn.lanroren.doc.sys.MainAty;
import cn.lanroren.doc.util.ShareUtil;
import cn.lanroren.doc.work.CustomerQueueAty;
import cn.lanroren.doc.work.PlanAty;
import cn.lanroren.stub.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The "me" tab and the health centre, driven as the app joins them, against the stand-in server,
 * after logging in through LoginAty.
 */
@RunWith(RobolectricTestRunner.class)
public class MeTest extends Screens {

    /**
     * The application context, shared by the preference helper and the broadcast sent in the
     * health-centre test.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Reads and writes the same SFDoc preferences the app uses, so tests can check guid, khxb and
     * photo.
     */
    private final ShareUtil prefs = new ShareUtil(ctx, "SFDoc");

    @Before
    public void login() {
        // the rooms tab checks for updates once a day: mark today as checked
        prefs.setStringValue(SFDateUtil.getStringByFormat(Calendar.getInstance().getTime(), "yyyyMMdd"), "0");
        // The preference key is today's date in yyyyMMdd form, written before logIn so it is
        // already in place when any screen reads it.
        logIn();
    }

    /**
     * The alert lives in a DialogFragment tagged AlertDialogFragment. The wait covers a fragment
     * shown only after a server reply, and the cast expects an AlertDialog so its buttons can be
     * fetched.
     */
    private static AlertDialog alert(FragmentActivity a) {
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment") != null);
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment")).getDialog();
    }

    /**
     * Creates the parent folders and writes a real 160 by 200 JPEG, so code that decodes the file
     * gets a bitmap; the same File is returned for chaining.
     */
    private static File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(160, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static Dialog clickRow(Activity a, int row) {
        a.findViewById(row).performClick();
        // Only suits rows whose click shows a dialog at once, since it takes whichever dialog was
        // shown most recently.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void meTabShowsTheDoctorChecksForUpdatesAndLogsOut() throws Exception {
        MainAty main = Robolectric.buildActivity(MainAty.class).setup().get();
        main.findViewById(R.id.tabMe).performClick();
        // The me tab shows the name and user number stored at login.
        assertEquals("王一", text(main, R.id.txtYHXM));
        assertEquals("1001", text(main, R.id.txtYHBH));

        main.findViewById(R.id.lPlan).performClick();
        assertEquals(PlanAty.class.getName(), nextStarted(main).getComponent().getClassName());

        // a newer version (2.0.0) is offered; declining keeps it shown for the day
        main.findViewById(R.id.relChkNew).performClick();
        alert(main).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // After the decline, the version label holds the offered version and the new-version flag
        // stays visible.
        waitFor(() -> text(main, R.id.txtVersion).equals("2.0.0"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtNewFlag).getVisibility());

        main.findViewById(R.id.lExit).performClick();
        assertEquals(LoginAty.class.getName(), nextStarted(main).getComponent().getClassName());
        // Logout leaves guid as an empty string; the default "x" would come back if the key had
        // been removed.
        assertEquals("", prefs.getStringValue("guid", "x"));
        assertTrue(main.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // so that a file that is no picture decodes to nothing
    public void personalInfoLoadsSavesAndUploadsThePhoto() throws Exception {
        // Resets the storage roots, then points the app's Constant.RootDir at the base library's
        // new root, so files written here land in the tree the screen reads.
        ServerTest.freshStorageRoots();
        cn.lanroren.doc.base.Constant.RootDir = cn.lanroren.base.util.Constant.RootDir;
        PersonalInfoAty a = Robolectric.buildActivity(PersonalInfoAty.class).setup().get();
        waitFor(() -> text(a, R.id.txtYHXM).equals("王一"));
        assertEquals("男 1980-03-15 江苏 无锡", text(a, R.id.txtYHXB) + " " + text(a, R.id.txtCSSJ) + " "
                + text(a, R.id.txtQY1) + " " + text(a, R.id.txtQY2));

        Dialog d = clickRow(a, R.id.relYHXM);
        ((TextView) d.findViewById(R.id.edtString)).setText("王小二的名字");
        d.findViewById(R.id.btnOK).performClick();
        assertEquals("王小二的名", text(a, R.id.txtYHXM)); // five characters at most
        d = clickRow(a, R.id.relYHXB);
        ((WheelView) d.findViewById(R.id.wheelString)).setCurrentItem(1);
        d.findViewById(R.id.btnOK).performClick();
        // The year wheel is indexed from 1900, so item 85 is 1985. Month item 1 is February, and
        // the day stays 15, as the later assertion shows.
        d = clickRow(a, R.id.relCSSJ);
        ((WheelView) d.findViewById(R.id.wheelDateYear)).setCurrentItem(1985 - 1900);
        ((WheelView) d.findViewById(R.id.wheelDateMonth)).setCurrentItem(1);
        d.findViewById(R.id.btnOK).performClick();
        d = clickRow(a, R.id.relQY);
        assertEquals(1, ((WheelView) d.findViewById(R.id.wheelQY2)).getCurrentItem()); // 无锡 preselected
        ((WheelView) d.findViewById(R.id.wheelQY1)).setCurrentItem(3);
        ((WheelView) d.findViewById(R.id.wheelQY2)).setCurrentItem(2);
        // Item 3 on the first region wheel and item 2 on the second give the pair asserted below.
        d.findViewById(R.id.btnOK).performClick();
        assertFalse(d.isShowing());
        assertEquals("女 1985-02-15 浙江 温州", text(a, R.id.txtYHXB) + " " + text(a, R.id.txtCSSJ) + " "
                + text(a, R.id.txtQY1) + " " + text(a, R.id.txtQY2));

        a.findViewById(R.id.btnSave).performClick();
        waitFor(a::isFinishing);
        // Saving stores the gender code 2, the second wheel entry, in the preferences.
        assertEquals(2, prefs.getIntValue("khxb", 0));
        // The controller is kept so the same screen can be recreated later for the photo step.
        ActivityController<PersonalInfoAty> screen = Robolectric.buildActivity(PersonalInfoAty.class).setup();
        PersonalInfoAty again = screen.get();
        waitFor(() -> text(again, R.id.txtYHXM).equals("王小二的名"));
        assertEquals("女 1985-02-15 浙江 温州", text(again, R.id.txtYHXB) + " " + text(again, R.id.txtCSSJ) + " "
                + text(again, R.id.txtQY1) + " " + text(again, R.id.txtQY2));

        // a picked image, cropped into the Image folder, then uploaded
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The camera permission is granted before the row is clicked. The row then opens a popup
        // window whose buttons choose between picking and taking a photo.
        again.findViewById(R.id.relPhoto).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
        Intent pick = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = jpeg(new File(Environment.getExternalStorageDirectory(), "picked.jpg"));
        // Returning the picked file makes the screen request a crop. The test then writes a JPEG
        // where the crop's EXTRA_OUTPUT points, standing in for the crop app.
        shadowOf(again).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(again).getNextStartedActivityForResult().intent;
        jpeg(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(again).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // The upload counts as done once the stored photo value differs from D1001, the default
        // the test reads with.
        waitFor(() -> !prefs.getStringValue("photo", "D1001").equals("D1001"));
        assertEquals("头像修改成功", ShadowToast.getTextOfLatestToast());

        // a photo taken while the screen is recreated keeps its name; a crop that is no picture is refused
        again.findViewById(R.id.relPhoto).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_take_photo).performClick();
        Uri taken = shadowOf(again).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // After recreation the crop intent's data still ends in the same file name as the capture
        // target, so the target's name survives the new instance.
        PersonalInfoAty back = screen.recreate().get();
        // The capture result is delivered straight to onActivityResult with code 2, the take-photo
        // branch, which goes on to request a crop.
        back.onActivityResult(2, Activity.RESULT_OK, new Intent());
        Intent cropTaken = shadowOf(back).getNextStartedActivityForResult().intent;
        assertEquals(taken.getLastPathSegment(), cropTaken.getData().getLastPathSegment());
        // Plain text in the crop output decodes to no bitmap under native graphics, so code 4, the
        // crop branch, toasts a refusal instead of uploading.
        try (FileOutputStream out = new FileOutputStream(((Uri) cropTaken.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            out.write("no picture".getBytes());
        }
        back.onActivityResult(4, Activity.RESULT_OK, new Intent());
        assertEquals("图片不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountSecurityBindsAndUnbindsThePhone() throws Exception {
        AccountSecurityAty acc = Robolectric.buildActivity(AccountSecurityAty.class).setup().get();
        // The number already bound on the server fills the state label.
        waitFor(() -> text(acc, R.id.txtBindState).equals("13800000001"));
        acc.findViewById(R.id.relPhoneBind).performClick();
        Intent toBind = nextStarted(acc);
        PhoneBindAty bind = Robolectric.buildActivity(PhoneBindAty.class, toBind).setup().get();
        // The intent carries the bound number, so the unbind icon is shown.
        assertEquals(View.VISIBLE, bind.findViewById(R.id.imgOpe).getVisibility());
        ((TextView) bind.findViewById(R.id.edtPhoneNum)).setText("13855556666");
        bind.findViewById(R.id.btnGetYZM).performClick();
        // Sending the code disables the button; the server keeps the last code per number, which
        // lastCode reads.
        waitFor(() -> !bind.findViewById(R.id.btnGetYZM).isEnabled());
        String code = StandInServer.lastCode("13855556666");
        ((TextView) bind.findViewById(R.id.edtYZM)).setText(code + "1");
        // The right code with a digit appended is refused first, with a failure toast.
        bind.findViewById(R.id.btnBind).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("绑定失败"));
        ((TextView) bind.findViewById(R.id.edtYZM)).setText(code);
        bind.findViewById(R.id.btnBind).performClick();
        assertEquals(AccountSecurityAty.class.getName(), nextStarted(bind).getComponent().getClassName());
        // A fresh AccountSecurityAty confirms the server now holds the new number.
        AccountSecurityAty acc2 = Robolectric.buildActivity(AccountSecurityAty.class).setup().get();
        waitFor(() -> text(acc2, R.id.txtBindState).equals("13855556666"));

        // The original intent is reused, so the screen still sees the bound number and offers
        // unbinding.
        PhoneBindAty unbind = Robolectric.buildActivity(PhoneBindAty.class, toBind).setup().get();
        unbind.findViewById(R.id.imgOpe).performClick();
        alert(unbind).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(AccountSecurityAty.class.getName(), nextStarted(unbind).getComponent().getClassName());
        AccountSecurityAty acc3 = Robolectric.buildActivity(AccountSecurityAty.class).setup().get();
        // The test waits for the latest dialog to close before clicking, so the state the new
        // screen fetched is in place.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        acc3.findViewById(R.id.relPhoneBind).performClick();
        // Once unbound, the row starts PhoneBindAty with no BindPhoneNum extra.
        assertNull(nextStarted(acc3).getStringExtra("BindPhoneNum"));
    }

    @Test
    public void plansListAndRefresh() throws Exception {
        PlanAty a = Robolectric.buildActivity(PlanAty.class).setup().get();
        ListView list = a.findViewById(R.id.lvPlan);
        // The first page holds two plans; a row shows the room name followed by its time span.
        waitFor(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("高血压专科诊室(08:30-11:30)", ((TextView) row.findViewById(R.id.txtFJMC)).getText() + ""
                + ((TextView) row.findViewById(R.id.txtSJ)).getText());
        // a pull-up adds to the same list, which keeps its place
        Object before = list.getAdapter();
        // Both refresh callbacks are called directly with null; idling one second lets the request
        // and its reply run.
        a.onFooterRefresh(null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Same adapter instance, so the footer load appended to the list rather than rebuilding
        // it.
        assertSame(before, list.getAdapter());
        // a pull-down reloads the first page in place of the old rows
        a.onHeaderRefresh(null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The count goes back to two, the first page only.
        waitFor(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void healthCentreQueueChatAndLeave() throws Exception {
        MainAty main = Robolectric.buildActivity(MainAty.class).setup().get();
        main.findViewById(R.id.tabJKZX).performClick();
        ListView rooms = main.findViewById(R.id.lvRoome);
        // The health-centre tab lists two rooms.
        waitFor(() -> rooms.getAdapter().getCount() == 2);
        // shown again, the list reloads
        reloadOffline(rooms, () -> {
            main.findViewById(R.id.tabMe).performClick();
            main.findViewById(R.id.tabJKZX).performClick();
        });
        main.findViewById(R.id.tabMe).performClick();
        main.findViewById(R.id.tabJKZX).performClick();
        waitFor(() -> rooms.getAdapter().getCount() == 2);
        // a room's time opens that room's plan
        rooms.getAdapter().getView(0, null, rooms).findViewById(R.id.txtSJ).performClick();
        Intent toPlan = nextStarted(main);
        assertEquals(PlanAty.class.getName() + " 1", toPlan.getComponent().getClassName() + " " + toPlan.getStringExtra("PID"));
        // Clicking the row itself asks for confirmation; accepting starts the queue with PID as an
        // int.
        rooms.performItemClick(null, 0, 0);
        alert(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent toQueue = nextStarted(main);
        assertEquals(1, toQueue.getIntExtra("PID", 0));

        CustomerQueueAty queue = Robolectric.buildActivity(CustomerQueueAty.class, toQueue).setup().get();
        ListView customers = queue.findViewById(R.id.lvCustomer);
        waitFor(() -> customers.getAdapter().getCount() == 2);
        // The title adds the number of waiting customers to the room name.
        assertEquals("高血压专科诊室(2)", text(queue, R.id.txtTitle));
        customers.performItemClick(null, 0, 0);
        Intent toChat = nextStarted(queue);
        assertEquals("A1 张伟", toChat.getStringExtra("targetId") + " " + toChat.getStringExtra("title"));
        // Opening a chat takes that customer out of the queue, leaving one.
        assertEquals(1, customers.getAdapter().getCount());

        ConversationAty chat = Robolectric.buildActivity(ConversationAty.class, toChat).setup().get();
        assertEquals("张伟", text(chat, R.id.txtTitle));
        ((TextView) chat.findViewById(R.id.edtMessage)).setText("您好");
        chat.findViewById(R.id.btnSend).performClick();
        ListView messages = chat.findViewById(R.id.lvMessage);
        // The sent message appears prefixed with the doctor's name and a full-width colon.
        assertEquals("王一：您好", messages.getAdapter().getItem(0));

        // the customer leaves the chat: the IM delivers stopchat for that customer
        ctx.sendBroadcast(new Intent(CustomerQueueAty.ACTION_START_RECEIVE_MESSAGE).setPackage(ctx.getPackageName())
                .putExtra("Raw_MSG", "{\"toDoct\":\"all\",\"cmd\":\"stopchat\",\"toCust\":\"A1\"}"));
        waitFor(chat::isFinishing);
        assertFalse(queue.isFinishing());

        // leaving the room (2305) ends the queue through the IM
        queue.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        alert(queue).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(queue::isFinishing);
        assertEquals("咨询已结束", ShadowToast.getTextOfLatestToast());
    }
}
