/*
 * Collects the follow-up list's filters and returns them as the activity result. Each radio group
 * is mapped to an int, and the search text is trimmed. Leaving through the back image finishes
 * without setting a result, so the caller receives a cancelled result and no extras.
 */
package cn.lanroren.doc.visit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.lanroren.doc.R;
import cn.lanroren.doc.base.BaseAty;

/**
 * 随访列表的筛选条件，确定后以结果返回：
 * "XKBZ" 0 不限 / 1 新客 / 2 复诊，"OnlyTimeout" 0 不限 / 1 只看超时 / 2 未超时，"Query" 客户编号或姓名
 */
public class VisitCondAty extends BaseAty {

    private RadioGroup xkbzGroup;
    private RadioGroup timeoutGroup;
    private EditText queryEdit;

    /** 点击事件 **/
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imgBack) finish();
            else if (v.getId() == R.id.btnOK) {
                Intent intent = new Intent();
                int checked = xkbzGroup.getCheckedRadioButtonId();
                // A group with nothing checked returns -1, which maps to 0. For example, "new"
                // checked gives XKBZ 1, while an unchecked group gives 0.
                intent.putExtra("XKBZ", checked == R.id.rdoXKBZNew ? 1 : checked == R.id.rdoXKBZOld ? 2 : 0);
                checked = timeoutGroup.getCheckedRadioButtonId();
                intent.putExtra("OnlyTimeout", checked == R.id.rdoTimeoutOnly ? 1 : checked == R.id.rdoTimeoutNot ? 2 : 0);
                // The text may be "" when the field is blank. The caller gets an empty string, not
                // a missing extra.
                intent.putExtra("Query", queryEdit.getText().toString().trim());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_visitcond);
        setImmerseLayout(findViewById(R.id.relTitleLay), false);
        ((TextView) findViewById(R.id.txtTitle)).setText(R.string.Visit_Cond);
        findViewById(R.id.imgBack).setOnClickListener(clickListener);
        findViewById(R.id.btnOK).setOnClickListener(clickListener);
        xkbzGroup = (RadioGroup) findViewById(R.id.rdoXKBZ);
        timeoutGroup = (RadioGroup) findViewById(R.id.rdoTimeout);
        queryEdit = (EditText) findViewById(R.id.etQuery);
    }
}
