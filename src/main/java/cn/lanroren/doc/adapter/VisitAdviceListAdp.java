/*
 * RecyclerView adapter for visit advice entries, each an AdviceItem shown as a time, a staff name
 * and the content. onCreateViewHolder inflates item_visitadvice, and the holder looks up its four
 * views once. The holder also attaches the shared click listener to the "view all" text.
 * onBindViewHolder fills the texts and tags that view with the position as a string, so the
 * listener can tell which entry was tapped.
 */
package cn.lanroren.doc.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lanroren.doc.R;
import cn.lanroren.doc.visit.AdviceItem;

import java.util.ArrayList;

/**
 * 回访建议列表适配器
 */
public class VisitAdviceListAdp extends RecyclerView.Adapter<VisitAdviceListAdp.AdviceViewHolder> {

    private Context context; // 上下文
    private ArrayList<AdviceItem> adviceItems;  // 回访建议列表
    /**
     * Attached once per holder in its constructor, so every holder shares this one listener.
     */
    private View.OnClickListener clickListener; // 事件监听

    /**
     * 构造函数
     * @param context 上下文
     * @param adviceItems 回访建议列表
     * @param clickListener 事件监听
     */
    public VisitAdviceListAdp(Context context, ArrayList<AdviceItem> adviceItems, View.OnClickListener clickListener) {
        this.context = context;
        this.adviceItems = adviceItems;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return adviceItems.size(); // 返回回访建议的列表项数
    }

    @Override
    public void onBindViewHolder(AdviceViewHolder holder, int position) {
        // String.replace returns a new string, so the AdviceItem keeps its text; every occurrence
        // of "随访" in the shown time becomes "健康".
        holder.replyTimeView.setText(adviceItems.get(position).getHFSJ().replace("随访", "健康"));  // 回复时间
        holder.doctorNameView.setText(adviceItems.get(position).getYHXM());  // 医护姓名
        holder.replyContentView.setText(adviceItems.get(position).getHFJY()); // 回复内容

        // Set as a String such as "3", and refreshed on each bind because holders are reused for
        // other positions.
        holder.viewAllView.setTag(String.valueOf(position));  // 查看全部
    }

    @Override
    public AdviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent with attachToRoot false, so the parent's layout params apply
        // while RecyclerView adds the view itself.
        View v = LayoutInflater.from(context).inflate(R.layout.item_visitadvice, parent, false);
        return new AdviceViewHolder(v);
    }

    /**
     * 回访建议项辅助类
     */
    class AdviceViewHolder extends RecyclerView.ViewHolder {

        private TextView replyTimeView; // 回复时间
        private TextView doctorNameView; // 医护姓名
        private TextView replyContentView; // 回复内容
        private TextView viewAllView; // 查看全部

        /**
         * 构造函数
         * @param v 项界面
         */
        public AdviceViewHolder(View v) {
            super(v);

            replyTimeView = (TextView) v.findViewById(R.id.txtHFSJ); // 回复时间
            doctorNameView = (TextView) v.findViewById(R.id.txtYHXM); // 医护姓名
            replyContentView = (TextView) v.findViewById(R.id.txtHFNR); // 回复内容
            viewAllView = (TextView) v.findViewById(R.id.txtViewAll); // 查看全部
            viewAllView.setOnClickListener(clickListener);
        }
    }

}
