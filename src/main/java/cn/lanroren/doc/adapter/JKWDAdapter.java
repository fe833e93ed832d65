/*
 * Lists health questions, each a map with its text, a submit time and a status code, showing the
 * date, the time and a colored status badge. Rows come from item_wd and keep their views in a
 * holder on the row's tag. The badge first gets the server's "WTZT_Text". For codes 1 to 4 that
 * text is then replaced by a local string with a matching color and background.
 */
package cn.lanroren.doc.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lanroren.doc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JKWDAdapter extends BaseAdapter {

    private List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
    private Context context;

    public JKWDAdapter(Context context, List<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem gives the row's map, whereas getItemId gives 0 for every row.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JKWDViewHolder holder = null;

        if (convertView == null) {
            holder = new JKWDViewHolder();
            convertView = View.inflate(context, R.layout.item_wd, null);
            holder.contentView = (TextView) convertView.findViewById(R.id.txtTWNR);
            holder.yearView = (TextView) convertView.findViewById(R.id.txtTWYear);
            holder.hourView = (TextView) convertView.findViewById(R.id.txtTWHour);
            holder.statusView = (TextView) convertView.findViewById(R.id.txtHFZT);

            convertView.setTag(holder);
        } else {
            holder = (JKWDViewHolder) convertView.getTag();
        }

        holder.contentView.setText(items.get(position).get("TWNR"));
        // "ZTSJ" must have at least 16 characters laid out as "YYYY-MM-DD hh:mm...". Characters 0
        // to 9 give the date and characters 11 to 15 give the hour and minute, skipping the
        // separator at index 10.
        holder.yearView.setText(items.get(position).get("ZTSJ").substring(0, 10));
        holder.hourView.setText(items.get(position).get("ZTSJ").substring(11, 16));
        holder.statusView.setText(items.get(position).get("WTZT_Text"));

        // "WTZT" must be a decimal number, and a missing or non-numeric value throws. Codes 1 to 4
        // each set text, color and background together. Any other code keeps the "WTZT_Text" text
        // and sets no color or background.
        switch(Integer.parseInt(items.get(position).get("WTZT"))){
            case 1:  //未回答
                // Codes 1 and 3 share the orange text color and differ only in background.
                holder.statusView.setTextColor(ContextCompat.getColor(context,R.color.line_Orange));
                holder.statusView.setBackgroundResource(R.drawable.bg_border_radius2_pale_pink);
                holder.statusView.setText(R.string.HQAS_no_answer);
                break;
            case 2:  //已回答
                holder.statusView.setTextColor(ContextCompat.getColor(context,R.color.font_Ondine));
                holder.statusView.setBackgroundResource(R.drawable.bg_border_radius2_ondine);
                holder.statusView.setText(R.string.HQAS_yes_answer);
                break;
            case 3:  //追问
                holder.statusView.setTextColor(ContextCompat.getColor(context,R.color.line_Orange));
                holder.statusView.setBackgroundResource(R.drawable.bg_border_radius2_orange);
                holder.statusView.setText(R.string.HQAS_Question_Closely);
                break;
            case 4:  //已关闭
                holder.statusView.setTextColor(ContextCompat.getColor(context,R.color.font_Gray));
                holder.statusView.setBackgroundResource(R.drawable.bg_border_radius2_gray);
                holder.statusView.setText(R.string.HQAS_closed_answer);
                break;
        }

        return convertView;
    }

    class JKWDViewHolder {
        public TextView contentView = null;
        public TextView yearView = null;
        public TextView hourView = null;
        public TextView statusView = null;
    }

}
