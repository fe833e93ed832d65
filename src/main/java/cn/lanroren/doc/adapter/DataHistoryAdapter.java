/*
 * Lists past measurements, each a map with a "value" and a "date" string, showing the value
 * rounded and the date text as given. Row views are created once from item_datahistory and reused
 * through a holder kept on the row's tag.
 */
package cn.lanroren.doc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lanroren.base.util.SFMathUtil;
import cn.lanroren.doc.R;

import java.util.HashMap;
import java.util.List;

/**
 * 历史测量数据
 */
public class DataHistoryAdapter extends BaseAdapter{
    Context context;
    private LayoutInflater inflater;
    private List<HashMap<String, String>> items;

    public DataHistoryAdapter(Context context, List<HashMap<String, String>> items) {
        this.items = items;
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are not exposed through getItem, which gives null for every position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_datahistory, null);

            holder.txtMeasureValue = (TextView)convertView.findViewById(R.id.txtMeasureValue);
            holder.txtMeasureDate = (TextView)convertView.findViewById(R.id.txtMeasureDate);


            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // "value" is parsed as a double and passed to SFMathUtil.round with 2 places; a missing or
        // non-numeric value throws while the row is drawn.
        holder.txtMeasureValue.setText(SFMathUtil.round(Double.parseDouble(items.get(position).get("value")),2).toString());
        // The date is shown exactly as stored, with no formatting.
        holder.txtMeasureDate.setText(items.get(position).get("date"));

        return convertView;
    }


    public class ViewHolder {

        public TextView txtMeasureValue = null;
        public TextView txtMeasureDate=null;

    }
}
