package cn.lanroren.doc.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.util.SFEncryptionUtil;
import cn.lanroren.control.SFGridView;
import cn.lanroren.doc.R;
import cn.lanroren.doc.base.Authorize;
import cn.lanroren.doc.crm.healthdata.DataHistoryAty;
import cn.lanroren.doc.crm.healthdata.HealthDataAllAty;
import cn.lanroren.doc.crm.healthdata.HealthDataAty;
import cn.lanroren.doc.crm.healthdata.SettingsTagAty;
import cn.lanroren.doc.crm.healthdata.ViewDataAty;
import cn.lanroren.doc.util.ShareUtil;
import cn.lanroren.stub.StandInServer;

import com.github.mikephil.charting.charts.LineChart;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The customer screens and health records against the stand-in server, logged in as LoginAty leaves
 * the session (guid in the "SFDoc" preferences).
 */
@RunWith(RobolectricTestRunner.class)
public class CRMScreensTest {

    static {
        StandInServer.start();
    }

    @Before
    public void login() throws Exception {
        StandInServer.reset();
        JSONObject c = (JSONObject) call("method=1000&sOrgSN=" + Authorize.FWSN + "&format=json");
        String pwd = SFEncryptionUtil.SHA(c.getString("authcode") + Authorize.YZSN + SFEncryptionUtil.SHA("abc123").replace("-", "")).replace("-", "");
        JSONObject me = (JSONObject) call("method=1501&sLoginID=" + c.getString("loginid") + "&sSBXH=t&sSBTZ=t&sUserName=wangyi&sPassword=" + pwd + "&format=json");
        new ShareUtil(RuntimeEnvironment.getApplication(), "SFDoc").setStringValue("guid", me.getString("guid"));
    }

    static Object call(String params) throws Exception {
        final Object[] out = new Object[1];
        SFAccessQueue.getInstance().setOnJsonCall(RuntimeEnvironment.getApplication(), params, "", true, true, new ISFDataListener() {
            public void onSuccess(Object data) {
                out[0] = data;
            }

            public void onFailure(int code, String message) {
                out[0] = code + ":" + message;
            }
        });
        waitFor(() -> out[0] != null);
        return out[0];
    }

    /** Idles the main looper (letting frames and short delays pass) until the condition holds, at most ~10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void healthDataShowsTheBatchAndTheBodyCompositionRefusal() throws Exception {
        final HealthDataAty a = start(HealthDataAty.class, new Intent().putExtra("KHBH", 1));
        waitFor(() -> text(a, R.id.tvBMRValue).equals("1580.0"));
        assertEquals("张伟", text(a, R.id.tvKHXM));
        assertEquals("男", text(a, R.id.tvKHXB));
        assertEquals("142", text(a, R.id.tvSSYValue));
        assertEquals("2026/12/05", text(a, R.id.tvSSYDate));
        assertEquals("8.2", text(a, R.id.tvPBSValue));
        assertEquals("2026/11/28", text(a, R.id.tvHustDate));
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.rclView)).getAdapter().getItemCount());
        // the icon opens that item's history
        a.findViewById(R.id.imgWeight).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("WEI", next.getStringExtra("itemkey"));
        assertEquals("体成分", next.getStringExtra("subjectname"));

        // customer 2 has no body composition: ErrCode 1005 is toasted and the section shows "--"
        final HealthDataAty b = start(HealthDataAty.class, new Intent().putExtra("KHBH", 2));
        waitFor(() -> "暂无体成分数据".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("--", text(b, R.id.tvWeightValue));
        assertEquals("128", text(b, R.id.tvSSYValue));
    }

    @Test
    public void allHealthDataOpensASubject() throws Exception {
        final HealthDataAllAty a = start(HealthDataAllAty.class, new Intent().putExtra("KHBH", 3));
        final ListView list = (ListView) a.findViewById(R.id.lvHealthData);
        waitFor(() -> list.getChildCount() == 4);
        assertEquals("物理检查", ((TextView) list.getChildAt(1).findViewById(R.id.txtSubjectType)).getText().toString());
        SFGridView grid = (SFGridView) list.getChildAt(1).findViewById(R.id.gvSubject);
        assertEquals("体成分", ((TextView) grid.getChildAt(0).findViewById(R.id.txtSubjectName)).getText().toString());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewDataAty.class.getName(), next.getComponent().getClassName());
        assertEquals("物理检查", next.getStringExtra("typename"));
        assertEquals(3, next.getIntExtra("KHBH", 0));
    }

    @Test
    public void viewDataListsTheItemsAndOpensOnlyNumericOnes() throws Exception {
        final ViewDataAty a = start(ViewDataAty.class, new Intent().putExtra("KHBH", 1)
                .putExtra("typename", "一般检查").putExtra("subjectname", "餐后2小时血糖"));
        final ListView list = (ListView) a.findViewById(R.id.lvViewData);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("血糖值(餐后2小时)( mmol/L )", ((TextView) list.getChildAt(0).findViewById(R.id.txtItemName)).getText().toString());
        assertEquals("8.2", ((TextView) list.getChildAt(0).findViewById(R.id.txtItemValue)).getText().toString());
        assertEquals("2026-12-05 08:40:00", text(a, R.id.txtTime));
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DataHistoryAty.class.getName(), next.getComponent().getClassName());
        assertEquals("15BS3", next.getStringExtra("itemkey"));

        // an item without a value is refused
        final ViewDataAty w = start(ViewDataAty.class, new Intent().putExtra("KHBH", 6)
                .putExtra("typename", "一般检查").putExtra("subjectname", "腰围臀围"));
        final ListView wl = (ListView) w.findViewById(R.id.lvViewData);
        waitFor(() -> wl.getChildCount() == 3);
        shadowOf(wl).performItemClick(1);
        assertEquals("参数值不正确", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dataHistoryLoadsEachRangeWithItsChart() throws Exception {
        final DataHistoryAty a = start(DataHistoryAty.class, new Intent().putExtra("KHBH", 1).putExtra("typename", "一般检查")
                .putExtra("subjectname", "血压").putExtra("itemkey", "SYS").putExtra("itemname", "收缩压"));
        final ListView list = (ListView) a.findViewById(R.id.lstData);
        final LinearLayout chart = (LinearLayout) a.findViewById(R.id.lineChart);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("145.00", ((TextView) list.getChildAt(0).findViewById(R.id.txtMeasureValue)).getText().toString());
        assertEquals("2026-12-03 08:35:00", ((TextView) list.getChildAt(0).findViewById(R.id.txtMeasureDate)).getText().toString());
        assertTrue(chart.getChildAt(0) instanceof LineChart);

        a.findViewById(R.id.rb_Month).performClick();
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("2026-11-28 08:30:00", ((TextView) list.getChildAt(0).findViewById(R.id.txtMeasureDate)).getText().toString());
        assertEquals(1, chart.getChildCount());
    }

    @Test
    public void tagsAreAddedAndRemovedAndHealthDataReloadsThem() throws Exception {
        final HealthDataAty health = start(HealthDataAty.class, new Intent().putExtra("KHBH", 6));
        waitFor(() -> text(health, R.id.tvKHXM).equals("杨丽"));
        health.findViewById(R.id.btnTag).performClick();
        Intent open = shadowOf(health).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("bHealthDataAty", false));

        // tick two catalogue tags and type a new one
        final SettingsTagAty tags = start(SettingsTagAty.class, open);
        final RecyclerView chips = (RecyclerView) tags.findViewById(R.id.rclView);
        waitFor(() -> chips.getChildCount() == 6);
        chips.getChildAt(0).performClick();
        waitFor(() -> chips.getChildCount() == 6);
        chips.getChildAt(5).performClick();
        ((EditText) tags.findViewById(R.id.edtTag)).setText(" 睡眠差 ");
        tags.findViewById(R.id.btnTag).performClick();
        waitFor(tags::isFinishing);
        Intent result = shadowOf(tags).getResultIntent();
        assertTrue(result.getBooleanExtra("IsRefresh", false));
        shadowOf(health).receiveResult(open, Activity.RESULT_OK, result);
        final RecyclerView healthTags = (RecyclerView) health.findViewById(R.id.rclView);
        waitFor(() -> healthTags.getAdapter() != null && healthTags.getAdapter().getItemCount() == 3);
        assertEquals("[\"高血压\",\"重点关注\",\"睡眠差\"]", ((JSONObject) call("method=5102&iKHBH=6&guid=" + guid())).getString("Value"));

        // opened from the list: the customer's tags come checked; unticking all deletes them one by one
        final SettingsTagAty again = start(SettingsTagAty.class, new Intent().putExtra("KHBH", 6));
        final RecyclerView all = (RecyclerView) again.findViewById(R.id.rclView);
        waitFor(() -> all.getChildCount() == 7);
        for (int i : new int[]{0, 5, 6}) {
            all.getChildAt(i).performClick();
            waitFor(() -> all.getChildCount() == 7);
        }
        again.findViewById(R.id.btnTag).performClick();
        waitFor(again::isFinishing);
        assertTrue(shadowOf(again).getResultIntent().getBooleanExtra("IsRefresh", false));
        waitFor(() -> "[]".equals(((JSONObject) call("method=5102&iKHBH=6&guid=" + guid())).getString("Value")));
    }

    static String guid() {
        return new ShareUtil(RuntimeEnvironment.getApplication(), "SFDoc").getStringValue("guid", "");
    }
}
