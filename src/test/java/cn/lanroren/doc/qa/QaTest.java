/*
 * Drives the question-and-answer screens under Robolectric. Each screen is reached either through
 * the main screen's questions tab or by opening an activity with a customer's extras. Lists are
 * read back through their adapters, so assertions need no layout: ids joins the rows' WTIDs, and
 * text reads one field of a freshly built row. Results of screens opened for a result are handed
 * back by hand with receiveResult.
 */
package cn.lanroren.doc.qa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.lanroren.control.pulltorefresh.PullToRefreshView;
import cn.lanroren.doc.R;
import cn.lanroren.doc.sys.MainAty;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The Q&A screens against the stand-in server: the two list tabs, one customer's questions, a thread. */
public class QaTest extends Session {

    /** The WTIDs of the list rows, in order. */
    private static String ids(ListView list) {
        StringBuilder sb = new StringBuilder();
        Adapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Each adapter item must be a Map with a WTID key, and the comma goes before every
            // item but the first, so rows with WTIDs 4,3,2,1 give "4,3,2,1" and an empty adapter
            // gives an empty string.
            sb.append(i == 0 ? "" : ",").append(((Map<?, ?>) a.getItem(i)).get("WTID"));
        }
        return sb.toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The questions tab of the main screen; its pages are the tab's ViewPager fragments. */
    private static <T extends Fragment> T page(Class<T> cls) {
        MainAty main = Robolectric.buildActivity(MainAty.class).setup().visible().get();
        main.findViewById(R.id.tabJKWD).performClick();
        // Runs the main looper's queued work, so the fragments the tab click schedules are
        // attached before the fragment manager is searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        // When no attached fragment is of the requested class, the test fails with that class as
        // the message.
        throw new AssertionError(cls);
    }

    /** Pull-up on the list: the next page is asked for after the control's delay. */
    private static void pullUp(PullToRefreshView.OnFooterRefreshListener l, View root) {
        // Calls the footer listener directly, with the control found under root, rather than
        // simulating a drag.
        l.onFooterRefresh((PullToRefreshView) root.findViewById(R.id.mPullToRefreshView));
    }

    @Test
    public void myQuestionsFilterAndPaging() throws Exception {
        MyWDFragment f = page(MyWDFragment.class);
        View root = f.getView();
        ListView list = root.findViewById(R.id.lvMyWd);
        // With the all filter the list holds four questions in descending WTID order.
        waitFor(() -> ids(list).equals("4,3,2,1"));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("追问", text(row, R.id.txtHFZT));
        assertEquals("2026-12-05", text(row, R.id.txtTWYear));
        assertEquals("16:20", text(row, R.id.txtTWHour));
        ((RadioButton) root.findViewById(R.id.rbtnYHD)).setChecked(true);
        // The answered filter keeps 2 and 1 and the unanswered filter keeps 4 and 3, so the two
        // filters split the four rows with no overlap.
        waitFor(() -> ids(list).equals("2,1"));
        assertEquals("已关闭", text(list.getAdapter().getView(1, null, list), R.id.txtHFZT));
        ((RadioButton) root.findViewById(R.id.rbtnWHD)).setChecked(true);
        waitFor(() -> ids(list).equals("4,3"));
        // the page after the last one is empty: rows stay, "all loaded"
        pullUp(f, root);
        waitFor(() -> "已全部加载".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("4,3", ids(list));
        // reloadOffline is given the switch back to the all filter as its reload trigger.
        reloadOffline(list, () -> ((RadioButton) root.findViewById(R.id.rbthAllWD)).setChecked(true));
    }

    @Test
    public void otherQuestionsLoadWhenShown() throws Exception {
        OtherWDFragment f = page(OtherWDFragment.class);
        ListView list = f.getView().findViewById(R.id.lvOtherWd);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ids(list));
        ((ViewPager) f.getActivity().findViewById(R.id.vPager)).setCurrentItem(1);
        // The list stays empty until the pager shows this page; showing it loads the single
        // question with WTID 5.
        waitFor(() -> ids(list).equals("5"));
        // A row click opens the thread screen and passes the row's WTID as an extra.
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(HQASQuizActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("5", open.getStringExtra("WTID"));
        reloadOffline(list, () -> f.setUserVisibleHint(true));
    }

    @Test
    public void customerQuestions() throws Exception {
        // KHBH selects whose questions are listed, and KHXM is the name the title is built from.
        Intent in = new Intent(ctx, KHWDAty.class).putExtra("KHBH", 5).putExtra("KHXM", "陈明");
        KHWDAty a = open(KHWDAty.class, in);
        ListView list = a.findViewById(R.id.lvMyWd);
        assertEquals("陈明的咨询列表", text(a.getWindow().getDecorView(), R.id.txtTitle));
        waitFor(() -> ids(list).equals("4"));
        reloadOffline(list, () -> ((RadioButton) a.findViewById(R.id.rbtnWHD)).setChecked(true));
        // answered: none; the first empty page after a filter change shows no toast, a later one does
        ((RadioButton) a.findViewById(R.id.rbtnYHD)).setChecked(true);
        waitFor(() -> list.getAdapter().getCount() == 0 && a.findViewById(R.id.txtNoData).getVisibility() == View.VISIBLE);
        // No toast has been shown so far in this test, including during the offline reload and
        // both filter switches.
        assertNull(ShadowToast.getTextOfLatestToast());
        // A second empty request on the same filter, made by this pull-up, is what raises the
        // all-loaded toast.
        pullUp(a, a.getWindow().getDecorView());
        waitFor(() -> "已全部加载".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void threadReplyAndClose() throws Exception {
        Intent in = new Intent(ctx, KHWDAty.class).putExtra("KHBH", 2).putExtra("KHXM", "李娜");
        KHWDAty list = open(KHWDAty.class, in);
        ListView lv = list.findViewById(R.id.lvMyWd);
        waitFor(() -> ids(lv).equals("3"));
        lv.performItemClick(null, 0, 0);
        // The list opened the thread for a result, and that same intent opens it here, so the
        // thread gets exactly the extras the list sent.
        Intent ask = shadowOf(list).getNextStartedActivityForResult().intent;

        HQASQuizActivity quiz = open(HQASQuizActivity.class, ask);
        ListView thread = quiz.findViewById(R.id.lvMyWd);
        waitFor(() -> thread.getAdapter().getCount() == 1);
        assertEquals("空腹血糖6.8正常吗？", text(thread.getAdapter().getView(0, null, thread), R.id.tvQuestion));
        quiz.findViewById(R.id.btnSend).performClick();
        assertEquals("回复内容不能为空！", ShadowToast.getTextOfLatestToast());
        ((EditText) quiz.findViewById(R.id.edtHF)).setText("属于偏高&建议=复查");
        // The reply holds '&' and '=', so it comes back intact only if the request carries it as a
        // single parameter value.
        quiz.findViewById(R.id.btnSend).performClick();
        waitFor(() -> thread.getAdapter().getCount() == 2);
        View reply = thread.getAdapter().getView(1, null, thread);
        assertEquals("属于偏高&建议=复查", text(reply, R.id.tvAnswer));
        assertEquals("王一", text(reply, R.id.tvAName));
        quiz.findViewById(R.id.imgBack).performClick();
        // The back button sets the thread's result. Once it is delivered to the list, row 0's WTZT
        // reads 2.
        shadowOf(list).receiveResult(ask, Activity.RESULT_OK, shadowOf(quiz).getResultIntent());
        assertEquals("2", ((Map<?, ?>) lv.getAdapter().getItem(0)).get("WTZT"));

        // close it: the list row turns "closed", and the thread comes back read-only with the reply kept
        lv.performItemClick(null, 0, 0);
        Intent askAgain = shadowOf(list).getNextStartedActivityForResult().intent;
        HQASQuizActivity again = open(HQASQuizActivity.class, askAgain);
        waitFor(() -> ((ListView) again.findViewById(R.id.lvMyWd)).getAdapter().getCount() == 2);
        ListView kept = again.findViewById(R.id.lvMyWd);
        assertEquals("属于偏高&建议=复查", text(kept.getAdapter().getView(1, null, kept), R.id.tvAnswer));
        // btnOpe closes the question and finishes the screen, and the list takes the closed status
        // from the result.
        again.findViewById(R.id.btnOpe).performClick();
        waitFor(again::isFinishing);
        shadowOf(list).receiveResult(askAgain, Activity.RESULT_OK, shadowOf(again).getResultIntent());
        assertEquals("已关闭", text(lv.getAdapter().getView(0, null, lv), R.id.txtHFZT));
        // Reopening with the first, unchanged intent shows no reply area and no close button, so
        // the read-only state cannot come from the extras.
        HQASQuizActivity closed = open(HQASQuizActivity.class, ask);
        waitFor(() -> ((ListView) closed.findViewById(R.id.lvMyWd)).getAdapter().getCount() == 2);
        assertEquals(View.GONE, closed.findViewById(R.id.btnOpe).getVisibility());
        assertEquals(View.GONE, closed.findViewById(R.id.rLayout_HF).getVisibility());
    }
}
