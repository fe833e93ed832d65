/*
 * Shows a list of plan rows, each one a string map read by fixed keys (FJMC, KSRQ, JSRQ, SJ, ZXXQ,
 * BZ). getView inflates item_plan only when no recycled row is given. It keeps the six text views
 * in a holder stored as the row's tag. On every call it rewrites all six texts from the map at
 * that position. The caller's list is held by reference, so the count and the rows follow whatever
 * that list holds when the list view asks again.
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
 * 随访计划适配器
 */
public class PlanAdp extends BaseAdapter {

	Context context;// 上下文
	LayoutInflater inflater;// 用于读取xml视图
	/**
	 * Held by reference, not copied, and read directly by getCount and getView, so a null list
	 * fails on first use.
	 */
	List<HashMap<String, String>> items;// 用于存储列表内容

	/**
	 * 构造函数
	 * @param ctx 上下文
	 * @param modelList 列表内容
	 */
	public PlanAdp(Context ctx, List<HashMap<String, String>> modelList) {
		context = ctx;
        this.items = modelList;
		// Fetched once here and reused for every new row.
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
		PlanViewHolder holder;
		// Only a new row inflates the layout and looks up its views; a recycled row reuses the
		// holder in its tag, so that tag must always be a PlanViewHolder.
		if (convertView == null) {
            holder = new PlanViewHolder();
			convertView = inflater.inflate(R.layout.item_plan, null);
			holder.txtFJMC = (TextView)convertView.findViewById(R.id.txtFJMC);  //房间名称
			holder.txtKSRQ = (TextView)convertView.findViewById(R.id.txtKSRQ);  //开始日期
			holder.txtJSRQ = (TextView)convertView.findViewById(R.id.txtJSRQ);  //结束日期
			holder.txtSJ = (TextView)convertView.findViewById(R.id.txtSJ);  //手机
			holder.txtZXXQ = (TextView)convertView.findViewById(R.id.txtZXXQ);  //咨询期限
            holder.txtBZ = (TextView)convertView.findViewById(R.id.txtBZ);  //备注
			convertView.setTag(holder);
		}else{
			holder = (PlanViewHolder)convertView.getTag();
		}
		// A key missing from the map gives null, and TextView shows null as empty text.
		holder.txtFJMC.setText(items.get(position).get("FJMC"));
        holder.txtKSRQ.setText(items.get(position).get("KSRQ"));
        holder.txtJSRQ.setText(items.get(position).get("JSRQ"));
        // The phone is wrapped in brackets by string concatenation, so a missing SJ shows as
        // "(null)" rather than empty.
        holder.txtSJ.setText("(" + items.get(position).get("SJ") + ")");
        holder.txtZXXQ.setText(items.get(position).get("ZXXQ"));
        holder.txtBZ.setText(items.get(position).get("BZ"));

		return convertView;
	}

    class PlanViewHolder{
        public TextView txtFJMC = null; //房间名称
        public TextView txtKSRQ = null;  //开始日期
        public TextView txtJSRQ = null;  //结束日期
        public TextView txtSJ = null;  //手机
        public TextView txtZXXQ = null;  //咨询期限
        public TextView txtBZ = null;  //备注
    }
}
