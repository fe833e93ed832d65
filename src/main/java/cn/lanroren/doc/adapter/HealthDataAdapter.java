/*
 * Shows health-data labels as green-bordered tags in a RecyclerView, one tag per string in the
 * list. It reuses the item_crm_filter layout and its tvContent text view. Text, color, background
 * and padding are all set on every bind, and no tap handling is attached.
 */
package cn.lanroren.doc.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lanroren.base.util.SFMobileUtil;
import cn.lanroren.doc.R;

import java.util.ArrayList;

/**
 * 健康数据标签
 */
public class HealthDataAdapter extends RecyclerView.Adapter<HealthDataAdapter.HealthDataViewHolder> {
    private Context context;
    private ArrayList<String> items;

    public HealthDataAdapter(Context context, ArrayList<String> data) {
        this.context = context;
        this.items = data;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(HealthDataViewHolder holder, int position) {
        // 绑定数据、适配器的核心方法
        holder.contentView.setText(items.get(position).toString());
        holder.contentView.setTextColor(context.getResources().getColor(R.color.font_Ondine));
        holder.contentView.setBackgroundResource(R.drawable.bg_border_green);
        // Padding is set after the background because a background drawable with its own padding
        // can replace the view's padding. The values 10 dp left and right and 5 dp top and bottom
        // are converted to pixels for the screen density.
        holder.contentView.setPadding((int) SFMobileUtil.dip2px(context,10.0F),(int)SFMobileUtil.dip2px(context,5.0F),(int)SFMobileUtil.dip2px(context,10.0F),(int)SFMobileUtil.dip2px(context,5.0F));

    }

    @Override
    public HealthDataViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 创建一个View，并进行赋值
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_crm_filter, parent, false);
        return new HealthDataViewHolder(itemView);
    }

    class HealthDataViewHolder extends RecyclerView.ViewHolder {
        private TextView contentView;
        public HealthDataViewHolder(View itemView){
            super(itemView);
            contentView = (TextView) itemView.findViewById(R.id.tvContent);
        }

    }

}
