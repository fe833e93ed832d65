/*
 * Covers the main screen's visits tab under Robolectric: the paged list with its summary line, the
 * filter screen, recording one visit, and the advice list that then shows it. RecyclerView rows
 * are read by binding a fresh holder per position. Each screen the tab opens for a result is given
 * back to the main activity with receiveResult, and the tab's reload is then checked.
 */
package cn.lanroren.doc.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.lanroren.doc.R;
import cn.lanroren.doc.qa.Session;
import cn.lanroren.doc.sys.MainAty;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The visits tab and the screens it opens, against the stand-in server. */
public class VisitTest extends Session {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The bound view of a row. */
    private static View row(RecyclerView list, int position) {
        // Every position is bound into a new holder of view type 0, which assumes the adapter uses
        // that type for all rows. No layout or scrolling is needed.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String names(RecyclerView list) {
        StringBuilder sb = new StringBuilder();
        // Joins each row's txtName with commas; an empty list gives an empty string.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            sb.append(i == 0 ? "" : ",").append(text(row(list, i), R.id.txtName));
        }
        return sb.toString();
    }

    private MainAty visitsTab() {
        MainAty main = Robolectric.buildActivity(MainAty.class).setup().visible().get();
        main.findViewById(R.id.tabVisit).performClick();
        return main;
    }

    /** The visits tab's own view (the other tabs' views hold the same title ids). */
    private static View tab(MainAty main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof VisitFragment) {
                return f.getView();
            }
        }
        // Without an attached VisitFragment, the test fails here.
        throw new AssertionError("no visits tab");
    }

    /** Opens the filter screen from the title, sets it, and hands its result back to the list. */
    private void filter(MainAty main, int type, int timeout, String query) {
        tab(main).findViewById(R.id.txtOpe).performClick();
        // The title's action opens the filter screen for a result, and the same intent opens it,
        // so it sees what the tab sent.
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        VisitCondAty cond = open(VisitCondAty.class, ask);
        ((RadioButton) cond.findViewById(type)).setChecked(true);
        ((RadioButton) cond.findViewById(timeout)).setChecked(true);
        type(cond, R.id.etQuery, query);
        cond.findViewById(R.id.btnOK).performClick();
        // Returns RESULT_OK with whatever intent the filter screen set when btnOK was clicked.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, shadowOf(cond).getResultIntent());
    }

    @Test
    public void visitListFilterAndLoadMore() throws Exception {
        MainAty main = visitsTab();
        RecyclerView list = tab(main).findViewById(R.id.rcVistList);
        // The first page holds 10 rows out of 12 in all, and two of the 12 are overdue.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertEquals("共12人,超时未随访2人", text(tab(main), R.id.txtView));
        View first = row(list, 0);
        assertEquals("黄敏", text(first, R.id.txtName));
        assertEquals("复诊随访", text(first, R.id.txtVisitType));
        assertEquals(View.VISIBLE, first.findViewById(R.id.imgRemind).getVisibility());
        // reaching the last row asks for the next page
        list.scrollToPosition(9);
        // The scroll to row 9 appends the remaining 2 rows, making 12.
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        assertEquals("杨丽", text(row(list, 10), R.id.txtName));

        // The new type with overdue only leaves one customer, counted as 1 of 1 overdue.
        filter(main, R.id.rdoXKBZNew, R.id.rdoTimeoutOnly, "");
        waitFor(() -> names(list).equals("李娜"));
        assertEquals("共1人,超时未随访1人", text(tab(main), R.id.txtView));
        // The query text narrows the old type down to one matching name.
        filter(main, R.id.rdoXKBZOld, R.id.rdoTimeoutAll, "王");
        waitFor(() -> names(list).equals("王强"));
        filter(main, R.id.rdoXKBZAll, R.id.rdoTimeoutNot, "");
        // Excluding overdue rows leaves 12 - 2 = 10, none of them the two overdue customers seen
        // above.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertEquals("共10人,超时未随访0人", text(tab(main), R.id.txtView));
        assertFalse(names(list).contains("黄敏") || names(list).contains("李娜"));
    }

    @Test
    public void visitOneSubmitsAdviceListedAfterwards() throws Exception {
        MainAty main = visitsTab();
        RecyclerView list = tab(main).findViewById(R.id.rcVistList);
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        // Row 1's visit button opens the visit screen for a result.
        row(list, 1).findViewById(R.id.txtVisit).performClick();
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        VisitOneAty one = open(VisitOneAty.class, ask);
        waitFor(() -> text(one.getWindow().getDecorView(), R.id.txtName).equals("李娜"));
        assertEquals("1", text(one.getWindow().getDecorView(), R.id.txtUnOutDoCount));
        one.findViewById(R.id.btnCond).performClick();
        assertEquals("随访建议不能为空", ShadowToast.getTextOfLatestToast());
        // '&' and '=' must reach the server inside the one parameter
        type(one, R.id.etAdvice, "少油少盐 & 每周三次快走=30分钟");
        one.findViewById(R.id.btnCond).performClick();
        waitFor(one::isFinishing);
        // The result code is read from the visit screen rather than fixed, so the tab gets what
        // the screen actually set.
        shadowOf(main).receiveResult(ask, shadowOf(one).getResultCode(), shadowOf(one).getResultIntent());
        // Recording the visit drops the overdue count from 2 to 1, while the total stays 12.
        waitFor(() -> text(tab(main), R.id.txtView).equals("共12人,超时未随访1人"));

        // the row's menu: health advice
        row(list, 1).findViewById(R.id.imgToDo).performClick();
        // The row menu is a dialog, and its suggestion icon opens the advice list without asking
        // for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.imgSuggest).performClick();
        VisitAdviceAty advice = open(VisitAdviceAty.class, shadowOf(main).getNextStartedActivity());
        RecyclerView rows = advice.findViewById(R.id.rcAdviceList);
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        View row = row(rows, 0);
        assertEquals("少油少盐 & 每周三次快走=30分钟", text(row, R.id.txtHFNR));
        assertEquals("王一", text(row, R.id.txtYHXM));
        // The advice time must begin with today's date in yyyy-MM-dd form, so it is stamped at
        // submission.
        assertTrue(text(row, R.id.txtHFSJ).startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
    }
}
