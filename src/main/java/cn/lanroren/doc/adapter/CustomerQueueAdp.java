/*
 * Fills a customer list from Customer records, showing a photo, a nickname, a gender icon, an age
 * and one further text field. Rows are inflated once from item_customer, and their views are kept
 * in a holder on the row's tag. Every field is set again on each call, so a recycled row is fully
 * rebound. Photos load through the shared ImageLoader from a URL built on Constant.Photo_URL.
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
import cn.lanroren.doc.base.Constant;
import cn.lanroren.doc.model.Customer;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 资源管理/客户
 */
public class CustomerQueueAdp extends BaseAdapter{
    Context context;
    LayoutInflater inflater;
    List<Customer> customers;

    ImageLoader imageLoader;

    public CustomerQueueAdp(Context context,List<Customer> customers) {
        this.context = context;
        this.customers = customers;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return customers.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem gives null and getItemId gives 0 for every row, so customers must be looked up
        // by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CustomerQueueViewHolder holder = null;
        if (convertView == null) {
            holder = new CustomerQueueViewHolder();
            convertView = inflater.inflate(R.layout.item_customer, null);

            holder.photoView = (ImageView) convertView.findViewById(R.id.imgPhoto);
            holder.genderView = (ImageView) convertView
                    .findViewById(R.id.imgGender);
            holder.usernameView = (TextView) convertView.findViewById(R.id.txtUsername);
            holder.ageView = (TextView)convertView.findViewById(R.id.txtAge);
            holder.qyView = (TextView)convertView.findViewById(R.id.txtQY);


            convertView.setTag(holder);
        }else{
            holder = (CustomerQueueViewHolder)convertView.getTag();
        }

        // 头像图片
        if(customers.get(position).getPhoto() != null){
            // The photo id is sent as a query parameter; for example, id 42 gives Photo_URL +
            // "?id=42&type=image".
            imageLoader.displayImage(Constant.Photo_URL+"?id="+customers.get(position).getPhoto()+"&type=image", holder.photoView);
        }else{
            // Without a photo id the default image is set, which replaces any photo a recycled row
            // still shows.
            holder.photoView.setImageResource(R.drawable.photo1);
        }

        holder.usernameView.setText(customers.get(position).getNicename());

        // Gender 1 gets the male icon, and every other value, including 0 or unknown codes, gets
        // the female icon.
        if(customers.get(position).getGender()==1){
            holder.genderView.setImageResource(R.drawable.icon_male);
        }
        else{
            holder.genderView.setImageResource(R.drawable.icon_female);
        }

        // The age number gets the 岁 suffix, so 35 shows as "35岁".
        holder.ageView.setText(customers.get(position).getAge()+"岁");
        holder.qyView.setText(customers.get(position).getQy());
        return convertView;
    }

    class CustomerQueueViewHolder{
        public ImageView photoView = null;
        public ImageView genderView = null;
        public TextView usernameView = null;
        public TextView ageView = null;
        public TextView qyView = null;
    }
}
