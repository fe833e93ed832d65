/*
 * Exercises the customer-management screens end to end. Each test logs in first, builds activities
 * with the extras their callers would pass, waits for server replies to fill the views, then
 * checks texts and the intents the screens start. Screens supplies open, waitFor, text, logIn and
 * reloadOffline. The local start helper retargets a captured intent, and call sends a raw method
 * query through SFAccessQueue with the session guid to read back what the server holds. The
 * assertions rely on the server's fixed data, such as the counts of customers, tags and rows.
 */
package cn.lanroren.doc.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.control.SFGridView;
import cn.lanroren.doc.R;
import cn.lanroren.doc.Screens;
import cn.lanroren.doc.base.Constant;
import cn.lanroren.doc.crm.bodycheck.BodyCheckArchiveAty;
import cn.lanroren.doc.crm.healthdata.DataHistoryAty;
import cn.lanroren.doc.crm.healthdata.HealthDataAllAty;
import cn.lanroren.doc.crm.healthdata.HealthDataAty;
import cn.lanroren.doc.crm.healthdata.SettingsTagAty;
import cn.lanroren.doc.crm.healthdata.ViewDataAty;
import cn.lanroren.doc.model.Subject;
import cn.lanroren.doc.model.SubjectType;
import cn.lanroren.doc.sys.MainAty;
import cn.lanroren.doc.util.ShareUtil;
import cn.lanroren.doc.util.Util;
import cn.lanroren.doc.web.BridgeWebViewAty;

import com.github.mikephil.charting.charts.LineChart;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The customer screens and health records against the stand-in server, logged in as LoginAty leaves
 * the session (guid in the "SFDoc" preferences).
 */
@RunWith(RobolectricTestRunner.class)
public class CRMScreensTest extends Screens {

    /**
     * Runs before every test so the stored guid exists when an activity sends its first request.
     */
    @Before
    public void logInFirst() {
        logIn();
    }

    /**
     * Points the intent's component at cls inside the test application, so an intent captured from
     * another screen starts the intended activity and keeps its extras.
     */
    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return open(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls));
    }

    /**
     * Appends the stored guid to params, queues the request through the app's own SFAccessQueue,
     * and blocks until one of the two callbacks fires.
     */
    static JSONObject call(String params) {
        // A one-element array lets the anonymous listener write a result that the enclosing method
        // reads after waiting.
        final Object[] out = new Object[1];
        SFAccessQueue.getInstance().setOnJsonCall(RuntimeEnvironment.getApplication(), params + "&guid="
                + new ShareUtil(RuntimeEnvironment.getApplication(), "SFDoc").getStringValue("guid", ""), "", true, true, new ISFDataListener() {
            public void onSuccess(Object data) {
                out[0] = data;
            }

            public void onFailure(int code, String message) {
                out[0] = message;
            }
        });
        // Waits until either callback has stored something; a success whose data is null leaves
        // the slot empty, so the wait continues.
        waitFor(() -> out[0] != null);
        // The cast expects the success path; on failure the stored value is the message String,
        // and the cast throws ClassCastException here.
        return (JSONObject) out[0];
    }

    @Test
    public void customerListFiltersByTags() {
        MainAty main = open(MainAty.class, null);
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerview);
        // The unfiltered first load holds seven customers, and the total label repeats that count.
        waitFor(() -> list.getAdapter().getItemCount() == 7);
        assertEquals("共计7人", text(main, R.id.tvTotalNumber));
        main.findViewById(R.id.tabCRM).performClick(); // shown: reloads the first page
        waitFor(() -> list.getChildCount() > 0);
        main.findViewById(R.id.txtOpe).performClick();
        // The operations button starts CRMFilterAty. The captured intent is used both to build the
        // filter screen and to route its result back to MainAty.
        Intent open = shadowOf(main).getNextStartedActivity();

        // tick 高血压 and 糖尿病 (with the default 四高预防): 6 customers
        final CRMFilterAty filter = start(CRMFilterAty.class, open);
        final RecyclerView chips = (RecyclerView) filter.findViewById(R.id.rclView);
        // Chips are read by index, so the test waits after each click for the list to hold all six
        // again before touching the next one.
        waitFor(() -> chips.getChildCount() == 6);
        chips.getChildAt(0).performClick();
        waitFor(() -> chips.getChildCount() == 6);
        chips.getChildAt(1).performClick();
        filter.findViewById(R.id.btnOK).performClick();
        // OK finishes the filter screen. Its Content extra is a query fragment: service item 11
        // plus the ticked tag names, joined by a comma and passed through Util.getConvertUTF.
        assertTrue(filter.isFinishing());
        Intent result = shadowOf(filter).getResultIntent();
        assertEquals("&iFWXM=11&asTAG=" + Util.getConvertUTF("高血压,糖尿病"), result.getStringExtra("Content"));
        // The result is delivered by hand to the caller, which then reloads its list with the
        // filter applied.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, result);
        waitFor(() -> text(main, R.id.tvTotalNumber).equals("共计6人") && list.getAdapter().getItemCount() == 6);
        // shown again, the list reloads with the filter kept
        main.findViewById(R.id.tabVisit).performClick();
        ((TextView) main.findViewById(R.id.tvTotalNumber)).setText("");
        main.findViewById(R.id.tabCRM).performClick();
        waitFor(() -> !text(main, R.id.tvTotalNumber).isEmpty());
        assertEquals("共计6人", text(main, R.id.tvTotalNumber));
        // Scrolling to position 5, the sixth and last filtered row, makes the recycler bind it, so
        // the last child shows customer UID 11.
        list.scrollToPosition(5);
        waitFor(() -> list.getChildAt(list.getChildCount() - 1) != null
                && ((TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.tvKHBH)).getText().toString().equals("UID:11"));

        // a row's menu opens that customer's health data
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.llBtn).performClick();
        // The row's menu is a dialog; its data-view icon starts HealthDataAty and carries that
        // row's customer as KHBH.
        ShadowDialog.getLatestDialog().findViewById(R.id.imgDataview).performClick();
        Intent health = shadowOf(main).getNextStartedActivity();
        assertEquals(HealthDataAty.class.getName(), health.getComponent().getClassName());
        assertEquals(11, health.getIntExtra("KHBH", 0));
    }

    @Test
    public void bodyCheckArchiveListsTheReportsAndOpensOne() {
        final BodyCheckArchiveAty a = start(BodyCheckArchiveAty.class, new Intent().putExtra("KHBH", 1));
        final ListView list = (ListView) a.findViewById(R.id.lvBC);
        // Customer 1 has exactly two reports, so the list shows two rows.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("2025年度健康体检报告", ((TextView) list.getChildAt(1).findViewById(R.id.txtName)).getText().toString());
        shadowOf(list).performItemClick(0);
        Intent report = shadowOf(a).getNextStartedActivity();
        // The report link is Constant.WebRoot plus the report path. BridgeWebViewAty is then built
        // from the same intent to check that its WebView loads exactly that URL.
        assertEquals(Constant.WebRoot + "/m/appgate.html?tbtjbg/R1001/1", report.getStringExtra("url"));
        WebView web = start(BridgeWebViewAty.class, report).findViewById(R.id.webView);
        assertEquals(report.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void healthDataShowsTheBatchAndTheBodyCompositionRefusal() {
        final HealthDataAty a = start(HealthDataAty.class, new Intent().putExtra("KHBH", 1));
        // Only this one field is waited on; the other fields are asserted without waiting, so they
        // must be filled by the same reply.
        waitFor(() -> text(a, R.id.tvBMRValue).equals("1580.0"));
        assertEquals("张伟", text(a, R.id.tvKHXM));
        assertEquals("男", text(a, R.id.tvKHXB));
        assertEquals("142", text(a, R.id.tvSSYValue));
        assertEquals("2026/12/05", text(a, R.id.tvSSYDate));
        assertEquals("8.2", text(a, R.id.tvPBSValue));
        assertEquals("2026/11/28", text(a, R.id.tvHustDate));
        // The recycler holds the customer's tags, two for this customer.
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.rclView)).getAdapter().getItemCount());
        // the icon opens that item's history
        a.findViewById(R.id.imgWeight).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        // The weight icon starts the history screen for item key WEI under the body-composition
        // subject.
        assertEquals("WEI", next.getStringExtra("itemkey"));
        assertEquals("体成分", next.getStringExtra("subjectname"));

        // customer 2 has no body composition: ErrCode 1005 is toasted and the section shows "--"
        final HealthDataAty b = start(HealthDataAty.class, new Intent().putExtra("KHBH", 2));
        waitFor(() -> "暂无体成分数据".equals(ShadowToast.getTextOfLatestToast()));
        // The other sections still fill after the refusal, as the systolic value for this customer
        // shows.
        assertEquals("--", text(b, R.id.tvWeightValue));
        assertEquals("128", text(b, R.id.tvSSYValue));
    }

    @Test
    public void allHealthDataOpensASubject() {
        final HealthDataAllAty a = start(HealthDataAllAty.class, new Intent().putExtra("KHBH", 3));
        final ListView list = (ListView) a.findViewById(R.id.lvHealthData);
        // Four subject types come back, and each row holds a grid of that type's subjects.
        waitFor(() -> list.getChildCount() == 4);
        assertEquals("物理检查", ((TextView) list.getChildAt(1).findViewById(R.id.txtSubjectType)).getText().toString());
        SFGridView grid = (SFGridView) list.getChildAt(1).findViewById(R.id.gvSubject);
        assertEquals("体成分", ((TextView) grid.getChildAt(0).findViewById(R.id.txtSubjectName)).getText().toString());
        // SFGridView is clicked through AdapterView.performItemClick with the first cell's view.
        // The started ViewDataAty gets the row's type name and the KHBH this screen was opened
        // with.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewDataAty.class.getName(), next.getComponent().getClassName());
        assertEquals("物理检查", next.getStringExtra("typename"));
        assertEquals(3, next.getIntExtra("KHBH", 0));
    }

    @Test
    public void viewDataListsTheItemsAndOpensOnlyNumericOnes() {
        final ViewDataAty a = start(ViewDataAty.class, new Intent().putExtra("KHBH", 1)
                .putExtra("typename", "一般检查").putExtra("subjectname", "餐后2小时血糖"));
        final ListView list = (ListView) a.findViewById(R.id.lvViewData);
        waitFor(() -> list.getChildCount() == 1);
        // The item label combines the item name with its unit in parentheses, spaces included.
        assertEquals("血糖值(餐后2小时)( mmol/L )", ((TextView) list.getChildAt(0).findViewById(R.id.txtItemName)).getText().toString());
        assertEquals("8.2", ((TextView) list.getChildAt(0).findViewById(R.id.txtItemValue)).getText().toString());
        assertEquals("2026-12-05 08:40:00", text(a, R.id.txtTime));
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DataHistoryAty.class.getName(), next.getComponent().getClassName());
        // A numeric item opens DataHistoryAty with that item's key.
        assertEquals("15BS3", next.getStringExtra("itemkey"));

        // an item without a value is refused
        final ViewDataAty w = start(ViewDataAty.class, new Intent().putExtra("KHBH", 6)
                .putExtra("typename", "一般检查").putExtra("subjectname", "腰围臀围"));
        final ListView wl = (ListView) w.findViewById(R.id.lvViewData);
        waitFor(() -> wl.getChildCount() == 3);
        // Row 1 of customer 6's subject carries no numeric value, so the click toasts instead of
        // starting the history screen.
        shadowOf(wl).performItemClick(1);
        assertEquals("参数值不正确", ShadowToast.getTextOfLatestToast());

        // a range is shown as it came
        final ViewDataAty r = start(ViewDataAty.class, new Intent().putExtra("KHBH", 4)
                .putExtra("typename", "一般检查").putExtra("subjectname", "随机血糖"));
        final ListView rl = (ListView) r.findViewById(R.id.lvViewData);
        waitFor(() -> rl.getChildCount() == 1);
        assertEquals("4.4-6.1", ((TextView) rl.getChildAt(0).findViewById(R.id.txtItemValue)).getText().toString());
    }

    /** The field's own range and decimals filters, without the number keyboard's, which stops letters and a second dot too. */
    static Editable filtered(EditText field) {
        Editable text = new SpannableStringBuilder();
        // Copies only the field's first two filters into a fresh Editable. The asserts therefore
        // see the range and decimal limits alone, which makes the order of the field's filters
        // matter.
        text.setFilters(Arrays.copyOf(field.getFilters(), 2));
        return text;
    }

    @Test
    public void filterFieldsTakeOnlyNumbersInRange() {
        CRMFilterAty filter = start(CRMFilterAty.class, new Intent());
        Editable wai = filtered((EditText) filter.findViewById(R.id.edtBWAI)); // below 100, one decimal
        wai.append("a");
        wai.append("9");
        wai.append(".");
        wai.append(".");
        wai.append("x");
        wai.append("55");
        // Trace: "a" is refused, "9" is kept, the first dot gives "9.", and the second dot, "x"
        // and "55" are refused because "9.55" would have two decimals.
        assertEquals("9.", wai.toString());
        wai.append("5");
        // Appending 5 gives "9.5"; replacing all three characters with "5" passes, because the
        // resulting text is still in range.
        wai.replace(0, 3, "5");
        assertEquals("5", wai.toString());
        Editable sys = filtered((EditText) filter.findViewById(R.id.edtBSYS)); // below 1000, whole numbers
        sys.append("12");
        // Replacing the first digit of "12" gives "32", which stays below 1000 with no decimals,
        // so it is accepted.
        sys.replace(0, 1, "3");
        assertEquals("32", sys.toString());
    }

    @Test
    public void subjectLookupFindsOnlyItsName() {
        SubjectType type = new SubjectType();
        Subject weight = new Subject();
        weight.setName("体重");
        type.addDataItem(weight);
        // getDataItem matches on the subject name and returns the same instance that was added; an
        // unknown name gives null.
        assertEquals(weight, type.getDataItem("体重"));
        assertNull(type.getDataItem("身高"));
    }

    @Test
    public void dataHistoryLoadsEachRangeWithItsChart() {
        final DataHistoryAty a = start(DataHistoryAty.class, new Intent().putExtra("KHBH", 1).putExtra("typename", "一般检查")
                .putExtra("subjectname", "血压").putExtra("itemkey", "SYS").putExtra("itemname", "收缩压"));
        final ListView list = (ListView) a.findViewById(R.id.lstData);
        final LinearLayout chart = (LinearLayout) a.findViewById(R.id.lineChart);
        waitFor(() -> list.getChildCount() == 2);
        // The default range lists two systolic readings formatted with two decimals, and the chart
        // container's first child is a LineChart.
        assertEquals("145.00", ((TextView) list.getChildAt(0).findViewById(R.id.txtMeasureValue)).getText().toString());
        assertEquals("2026-12-03 08:35:00", ((TextView) list.getChildAt(0).findViewById(R.id.txtMeasureDate)).getText().toString());
        assertTrue(chart.getChildAt(0) instanceof LineChart);

        a.findViewById(R.id.rb_Month).performClick();
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("2026-11-28 08:30:00", ((TextView) list.getChildAt(0).findViewById(R.id.txtMeasureDate)).getText().toString());
        // The month range reloads three rows and replaces the chart rather than adding a second
        // one, so the container keeps a single child.
        assertEquals(1, chart.getChildCount());
        reloadOffline(list, () -> a.findViewById(R.id.rb_Other).performClick());
    }

    @Test
    public void tagsAreAddedAndRemovedAndHealthDataReloadsThem() {
        final HealthDataAty health = start(HealthDataAty.class, new Intent().putExtra("KHBH", 6));
        waitFor(() -> text(health, R.id.tvKHXM).equals("杨丽"));
        health.findViewById(R.id.btnTag).performClick();
        Intent open = shadowOf(health).getNextStartedActivity();
        // Opened from the health screen, the tag screen receives the bHealthDataAty flag set to
        // true.
        assertTrue(open.getBooleanExtra("bHealthDataAty", false));

        // tick two catalogue tags and type a new one
        final SettingsTagAty tags = start(SettingsTagAty.class, open);
        final RecyclerView chips = (RecyclerView) tags.findViewById(R.id.rclView);
        // Six catalogue chips are shown before any tick.
        waitFor(() -> chips.getChildCount() == 6);
        chips.getChildAt(0).performClick();
        waitFor(() -> chips.getChildCount() == 6);
        chips.getChildAt(5).performClick();
        ((EditText) tags.findViewById(R.id.edtTag)).setText(" 睡眠差 ");
        // The typed tag has spaces around it; the server's list below shows it stored trimmed.
        tags.findViewById(R.id.btnTag).performClick();
        waitFor(tags::isFinishing);
        Intent result = shadowOf(tags).getResultIntent();
        assertTrue(result.getBooleanExtra("IsRefresh", false));
        // After the result is delivered, the health screen reloads the customer's tags, which now
        // number three.
        shadowOf(health).receiveResult(open, Activity.RESULT_OK, result);
        final RecyclerView healthTags = (RecyclerView) health.findViewById(R.id.rclView);
        waitFor(() -> healthTags.getAdapter() != null && healthTags.getAdapter().getItemCount() == 3);
        // Method 5102 returns the stored tags as a JSON array string: the two ticked catalogue
        // tags first, then the typed one.
        assertEquals("[\"高血压\",\"重点关注\",\"睡眠差\"]", call("method=5102&iKHBH=6").optString("Value"));

        // opened from the list: the customer's tags come checked; unticking all deletes them one by one
        final SettingsTagAty again = start(SettingsTagAty.class, new Intent().putExtra("KHBH", 6));
        final RecyclerView all = (RecyclerView) again.findViewById(R.id.rclView);
        // Opened with only KHBH, the screen lists seven chips: the six catalogue ones plus the
        // customer's typed tag. Indexes 0, 5 and 6 are the three checked ones.
        waitFor(() -> all.getChildCount() == 7);
        for (int i : new int[]{0, 5, 6}) {
            all.getChildAt(i).performClick();
            waitFor(() -> all.getChildCount() == 7);
        }
        again.findViewById(R.id.btnTag).performClick();
        waitFor(again::isFinishing);
        assertTrue(shadowOf(again).getResultIntent().getBooleanExtra("IsRefresh", false));
        // The server is polled until it reports an empty array rather than read once, so deletions
        // answered after the screen finished still count.
        waitFor(() -> "[]".equals(call("method=5102&iKHBH=6").optString("Value")));
    }
}
