/*
 * Lists name and value pairs, each row a string map with the keys Name, Unit and Value. Rows come
 * from item_viewdata, with two text views cached in a holder tag and reused when a view is
 * recycled. When Unit is non-empty the name is shown with the unit in brackets; otherwise only the
 * name is shown.
 */
package cn.lanroren.doc.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lanroren.doc.R;

import java.util.HashMap;
import java.util.List;

/**
 * 检查项详细信息适配器
 */
public class ViewDataAdapter extends BaseAdapter {

    Context context;// 上下文
    private LayoutInflater inflater;// 用于读取xml视图
    /**
     * Held by reference; count and contents are read from it on every call.
     */
    List<HashMap<String, String>> items;// 用于存储列表内容

    /**
     * 构造函数
     * @param ctx 上下文
     * @param modelList 列表内容
     */
    public ViewDataAdapter(Context ctx, List<HashMap<String, String>> modelList) {
        this.items = modelList;
        this.context = ctx;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  // 读取视图
    }

    @Override
    public int getCount() {
        return items.size();// 返回列表项的数量
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row inflates and stores its holder; a recycled row must carry a ViewHolder in its
        // tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_viewdata, null); //读取项界面模板
            holder.nameView = (TextView) convertView.findViewById(R.id.txtItemName);  // 项名称
            holder.valueView = (TextView) convertView.findViewById(R.id.txtItemValue);  // 项值
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();  // 取出项的存储
        }
        // TextUtils.isEmpty is true for both null and "", so a missing or empty unit drops the
        // brackets. Name "Weight" with Unit "kg" shows "Weight( kg )".
        if (!TextUtils.isEmpty(items.get(position).get("Unit"))) {
            holder.nameView.setText(items.get(position).get("Name") + "( " + items.get(position).get("Unit") + " )");
        } else {
            holder.nameView.setText(items.get(position).get("Name"));
        }
        // The value is shown as given; a missing key shows empty text.
        holder.valueView.setText(items.get(position).get("Value"));
        return convertView;
    }

    /**
     * 显示项辅助类
     */
    public class ViewHolder {
        TextView nameView = null;  // 项名称
        TextView valueView = null;  // 项值
    }
}
