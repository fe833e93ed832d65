/*
 * Shows a list of checked items, each row with an icon and a name taken from a map, plus a fixed
 * completed status. Rows are inflated once from item_bcheck and their views are cached in a
 * ViewHolder stored on the row's tag, so recycled rows are only rebound.
 */
package cn.lanroren.doc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanroren.doc.R;

import java.util.HashMap;
import java.util.List;

public class BCheckAdapter  extends BaseAdapter{
    Context context;

    LayoutInflater inflater;

    List<HashMap<String, String>> items;


    public BCheckAdapter(Context context, List<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem gives null and getItemId gives 0 for every position, so callers must look rows
        // up in items by position.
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
            convertView = inflater.inflate(R.layout.item_bcheck, null);

            holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
            holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            holder.txtStatus = (TextView) convertView.findViewById(R.id.txtXXX);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // "IconID" must hold a drawable resource id written as a decimal number; a missing or
        // non-numeric value throws while the row is drawn.
        holder.imgIcon.setImageResource(Integer.valueOf(items.get(position).get("IconID")));
        holder.txtName.setText(items.get(position).get("Name"));
        // Every row shows the same completed text, and no map entry is read for it.
        holder.txtStatus.setText("已完成");
        return convertView;
    }


    public class ViewHolder {

        public ImageView imgIcon = null;
        public TextView txtName = null;
        public TextView txtStatus = null;
    }
}
