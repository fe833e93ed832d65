/*
 * Lists rooms with a name, a phone and a queue count, each row a string map read by key. Rows are
 * inflated from item_room only when no recycled view is given, and their three views are kept in a
 * holder tag. The phone view is the only clickable part. It gets the shared listener passed in and
 * a tag of PID and room name, so the listener can tell which room was tapped.
 */
package cn.lanroren.doc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lanroren.doc.R;

import java.util.HashMap;
import java.util.List;

/**
 * 房间列表适配器
 */
public class RoomAdp extends BaseAdapter {

	LayoutInflater inflater;// 用于读取Xml视图
	Context context;// 上下文
    /**
     * Shared by every row's phone view; it receives that view on click and can read the tag set in
     * getView.
     */
    View.OnClickListener clickListener;// 事件监听
	List<HashMap<String, String>> items;// 用于存储列表内容

	/**
	 * 构造函数
	 * @param ctx 上下文
	 * @param modelList 列表内容
	 * @param clickListener 事件监听
	 */
	public RoomAdp(Context ctx, List<HashMap<String, String>> modelList,
                   View.OnClickListener clickListener) {
		context = ctx;
        this.items = modelList;
        this.clickListener = clickListener;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return items.size();// 返回列表的数量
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
        RoomViewHolder holder;
        if (convertView == null) {
            holder = new RoomViewHolder();
			convertView = inflater.inflate(R.layout.item_room, null);
			holder.txtFJMC = (TextView)convertView.findViewById(R.id.txtFJMC);  //房间名称
			holder.txtSJ = (TextView)convertView.findViewById(R.id.txtSJ);  //手机
			// The queue count field is bound to the layout id txtLineCount.
			holder.txtQueueCount = (TextView)convertView.findViewById(R.id.txtLineCount);  //排队人数
			convertView.setTag(holder);
		}
        else{
            holder = (RoomViewHolder)convertView.getTag();
		}
		holder.txtFJMC.setText(items.get(position).get("FJMC"));
        holder.txtSJ.setText(items.get(position).get("SJ"));
        // Rebuilt on each bind because a recycled view moves between rows; PID "12" with FJMC "A"
        // gives the tag "12,A".
        holder.txtSJ.setTag(items.get(position).get("PID") + "," + items.get(position).get("FJMC"));
        holder.txtSJ.setOnClickListener(clickListener);
        // The count is read as a string from the QueueCount key; a missing key shows empty text.
        holder.txtQueueCount.setText(items.get(position).get("QueueCount"));

		return convertView;
	}

    class RoomViewHolder {
        public TextView txtFJMC = null; //房间名称
        public TextView txtSJ = null;  //手机
        public TextView txtQueueCount = null;  //排队人数
    }
}
