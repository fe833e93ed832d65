/*
 * RecyclerView adapter for visit plans, each row a string map. onCreateViewHolder inflates
 * item_visit, and each holder looks up its six views. The holder attaches the shared click
 * listener to the visit text and to the to-do image. onBindViewHolder writes the name, the date
 * range, a new or old label and the reminder icon's visibility from the map. It tags both
 * clickable views with the row position as an Integer, so the listener can tell which row was hit.
 */
package cn.lanroren.doc.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanroren.doc.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 随访列表数据
 */
public class VisitListAdp extends RecyclerView.Adapter<VisitListAdp.VisitViewHolder> {

    private Context context; // 上下文
    /**
     * Held by reference; count and row data are read from it on every call.
     */
    private ArrayList<HashMap<String,String>> items; // 列表数据
    private View.OnClickListener clickListener; // 事件监听

    /**
     * 构造函数
     * @param context 上下文
     * @param items 列表数据
     * @param clickListener 事件监听
     */
    public VisitListAdp(Context context, ArrayList<HashMap<String,String>> items,
                        View.OnClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return items.size(); // 返回列表数据的项数
    }

    @Override
    public void onBindViewHolder(VisitViewHolder holder, int position) {
        holder.nameView.setText(items.get(position).get("KHXM"));
        // The start and end are joined with "-", so JHKS "A" and JHJS "B" give "A-B"; a missing
        // key shows as "null".
        holder.visitDateView.setText(items.get(position).get("JHKS") + "-" + items.get(position).get("JHJS"));
        // Boolean.parseBoolean is true only for "true" in any case, so null, "1" or "yes" choose
        // Visit_Old; the int overload of setText loads a string resource.
        holder.visitTypeView.setText(Boolean.parseBoolean(items.get(position).get("XKBZ")) ?
                R.string.Visit_New : R.string.Visit_Old);
        // The same parse applies: only "true" shows the reminder, and anything else uses GONE, so
        // the icon takes no space.
        holder.remindView.setVisibility(Boolean.parseBoolean(items.get(position).get("GQBZ")) ?
                View.VISIBLE : View.GONE);

        // Both tags are Integer objects refreshed on each bind, so a listener reading them must
        // cast to Integer and gets the position as of the last bind.
        holder.visitButton.setTag(Integer.valueOf(position));
        holder.todoView.setTag(Integer.valueOf(position));
    }

    @Override
    public VisitViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_visit, parent, false);
        return new VisitViewHolder(v);
    }

    /**
     * 项辅助类
     */
    class VisitViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView; // 姓名
        private ImageView remindView; // 提醒
        private TextView visitDateView; // 计划随访时间
        private TextView visitTypeView; // 本次随访类型
        private TextView visitButton; // 随访按钮
        private ImageView todoView; // 待办抓取随访按钮

        /**
         * 构造函数
         * @param v 项界面
         */
        public VisitViewHolder(View v) {
            super(v);

            nameView = (TextView) v.findViewById(R.id.txtName);
            remindView = (ImageView) v.findViewById(R.id.imgRemind);
            visitDateView = (TextView) v.findViewById(R.id.txtVisitDate);
            visitTypeView = (TextView) v.findViewById(R.id.txtVisitType);
            visitButton = (TextView) v.findViewById(R.id.txtVisit);
            // Attached once per holder rather than on each bind; the tag set in onBindViewHolder
            // is what tells rows apart.
            visitButton.setOnClickListener(clickListener);
            todoView = (ImageView) v.findViewById(R.id.imgToDo);
            todoView.setOnClickListener(clickListener);
        }
    }

}
