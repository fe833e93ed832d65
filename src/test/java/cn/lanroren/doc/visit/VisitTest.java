package cn.lanroren.doc.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import cn.lanroren.doc.R;
import cn.lanroren.doc.qa.Session;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The visit screens against the stand-in server. */
public class VisitTest extends Session {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void visitOneSubmitsAdviceListedAfterwards() throws Exception {
        Intent in = new Intent(ctx, VisitOneAty.class).putExtra("KHBH", 2);
        VisitOneAty one = open(VisitOneAty.class, in);
        waitFor(() -> text(one, R.id.txtName).equals("李娜"));
        assertEquals("女", text(one, R.id.txtGender));
        assertEquals("1", text(one, R.id.txtUnOutDoCount));
        one.findViewById(R.id.btnCond).performClick();
        assertEquals("随访建议不能为空", ShadowToast.getTextOfLatestToast());
        // '&' and '=' must reach the server inside the one parameter
        ((EditText) one.findViewById(R.id.etAdvice)).setText("少油少盐 & 每周三次快走=30分钟");
        one.findViewById(R.id.btnCond).performClick();
        waitFor(one::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(one).getResultCode());

        VisitAdviceAty list = open(VisitAdviceAty.class, new Intent(ctx, VisitAdviceAty.class).putExtra("KHBH", 2));
        RecyclerView rv = list.findViewById(R.id.rcAdviceList);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        RecyclerView.ViewHolder row = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(row, 0);
        assertEquals("少油少盐 & 每周三次快走=30分钟", ((TextView) row.itemView.findViewById(R.id.txtHFNR)).getText().toString());
        assertEquals("王一", ((TextView) row.itemView.findViewById(R.id.txtYHXM)).getText().toString());
        assertTrue(((TextView) row.itemView.findViewById(R.id.txtHFSJ)).getText().toString()
                .startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
    }
}
