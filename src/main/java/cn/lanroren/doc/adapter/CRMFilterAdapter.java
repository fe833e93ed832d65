/*
 * Shows filter labels as selectable tags in a RecyclerView, each taken from a map with "Name" and
 * "Check" entries. A label whose "Check" is "false" is drawn as unselected, and any other value is
 * drawn as selected. A tap passes the label's position to an optional listener. The adapter never
 * changes "Check" itself, so the caller has to update the map and refresh the list to show a new
 * state.
 */
package cn.lanroren.doc.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lanroren.doc.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 筛选房员标签
 */
public class CRMFilterAdapter extends RecyclerView.Adapter<CRMFilterAdapter.CRMFilterViewHolder> {
    private Context                             context;
    private ArrayList<HashMap<String, String>> items;
    /**
     * Stays null until setOnItemClickListener is called.
     */
    private OnItemClickListener itemClickListener;

    public CRMFilterAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        this.context = context;
        this.items = data;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(CRMFilterViewHolder holder, int position) {
        // 绑定数据、适配器的核心方法
        HashMap<String, String> item = items.get(position);
        holder.contentView.setText(item.get("Name"));
        // Every map must contain "Check", because a missing entry makes this comparison throw.
        if(item.get("Check").equals("false")){
            holder.contentView.setTextColor(context.getResources().getColor(R.color.font_Gray));
            holder.contentView.setBackgroundResource(R.drawable.bg_doc_label_unselect);
        }else{
            holder.contentView.setTextColor(context.getResources().getColor(R.color.font_Ondine));
            holder.contentView.setBackgroundResource(R.drawable.bg_doc_label_selected);
        }
    }

    @Override
    public CRMFilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 创建一个View，并进行赋值
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_crm_filter, parent, false);
        return new CRMFilterViewHolder(itemView);
    }

    class CRMFilterViewHolder extends RecyclerView.ViewHolder {
        private TextView contentView;
        public CRMFilterViewHolder(View itemView){
            super(itemView);
            contentView = (TextView) itemView.findViewById(R.id.tvContent);
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at tap time, so one set after the holders exist still
                    // receives the clicks; with none set, taps are ignored.
                    if (itemClickListener != null) {
                        // 通过接口实现点击事件
                        itemClickListener.OnItemClick(v,getLayoutPosition());
                    }
                }
            });
        }

    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    // 实现点击回调
    public interface OnItemClickListener {
        public void OnItemClick(View view, int position);
    }
}
