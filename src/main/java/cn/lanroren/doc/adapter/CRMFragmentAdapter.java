/*
 * Lists customers from CRMData records in a RecyclerView, showing a name, an ID line, a customer
 * type and an update date. The single click listener given at construction is attached to the
 * button area of every row. Each bind stores the row's position as that area's tag, so the
 * listener can tell which record was tapped.
 */
package cn.lanroren.doc.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanroren.doc.R;
import cn.lanroren.doc.model.CRMData;

import java.util.ArrayList;

public class CRMFragmentAdapter extends RecyclerView.Adapter<CRMFragmentAdapter.CRMFragmentViewHolder> {
    private Context                    context;
    private ArrayList<CRMData> data;
    private View.OnClickListener clickListener;

    public CRMFragmentAdapter(Context context, ArrayList<CRMData> data, View.OnClickListener clickListener) {
        this.context = context;
        this.data = data;
        // 绑定事件按钮监听事件
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onBindViewHolder(CRMFragmentViewHolder holder, int position) {
        holder.nameView.setText(data.get(position).getKHXM());
        holder.idView.setText("UID:" + data.get(position).getKHBH());
        // Only codes 11 and 21 have a label; any other code clears what a recycled row showed.
        if (data.get(position).getFWXM() == 11) {
            holder.serviceView.setText("客户类型：四高预防");
        } else if (data.get(position).getFWXM() == 21) {
            holder.serviceView.setText("客户类型：体重管理");
        } else {
            holder.serviceView.setText("");
        }

        // GXSJ must have at least ten characters; the first ten are kept with dashes turned into
        // slashes, so "YYYY-MM-DD hh:mm" shows as "YYYY/MM/DD". A shorter value throws.
        holder.dateView.setText(data.get(position).getGXSJ().substring(0, 10).replace("-", "/"));
        // The tag is set on every bind rather than once in the holder, because a recycled holder
        // moves to a new position.
        holder.buttonLayout.setTag(position);
    }

    @Override
    public CRMFragmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_crm_fragment, parent, false);
        return new CRMFragmentViewHolder(itemView);
    }

    class CRMFragmentViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView idView;
        private TextView serviceView;
        private TextView dateView;
        private LinearLayout buttonLayout;

        public CRMFragmentViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tvKHXM);
            idView = (TextView) itemView.findViewById(R.id.tvKHBH);
            serviceView = (TextView) itemView.findViewById(R.id.tvFWXM);
            dateView = (TextView) itemView.findViewById(R.id.tvGXSJ);
            buttonLayout = (LinearLayout) itemView.findViewById(R.id.llBtn);
            // The listener is added once per holder; the clicked view's tag gives the position to
            // look up in data.
            buttonLayout.setOnClickListener(clickListener);
        }
    }
}
