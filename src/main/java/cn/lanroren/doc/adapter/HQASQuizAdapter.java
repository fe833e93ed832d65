/*
 * Shows a question-and-answer conversation in which every row holds both a customer question
 * layout and a doctor answer layout, and only one of them is made visible. The "KHZW" entry of
 * each message map picks the side: "true" shows a question with the customer's name and photo, and
 * "false" shows an answer with the doctor's. Names and photo ids apply to the whole list through
 * setKHXX and setYHXX, so they should be set before the list is drawn or be followed by a refresh.
 */
package cn.lanroren.doc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanroren.control.SFCircleImageView;
import cn.lanroren.doc.R;
import cn.lanroren.doc.base.Constant;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 问答对话列表
 */
public class HQASQuizAdapter extends BaseAdapter {
    private Context                        context;
    private List<HashMap<String, String>> items = new ArrayList<>();
    /**
     * Overwritten on every getView call; it only carries the current row's time text between the
     * lines that use it.
     */
    private String date;

    private ImageLoader imageLoader;
    /**
     * These start empty, so rows drawn before setKHXX or setYHXX is called show an empty name.
     */
    private String      customerName  = "";
    private String      doctorName    = "";
    private String      customerPhotoId = "";
    private String      doctorPhotoId   = "";

    public HQASQuizAdapter(Context context, List<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;

        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the row id, since the data carries no stable ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final HQASQuizViewHolder holder;

        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_hqas_quiz, null);

            holder = new HQASQuizViewHolder();
            holder.questionLayout = (LinearLayout) convertView.findViewById(R.id.lQuestion);
            holder.questionDate = (TextView) convertView.findViewById(R.id.tvQDate);
            holder.questionName = (TextView) convertView.findViewById(R.id.tvQName);
            holder.questionText = (TextView) convertView.findViewById(R.id.tvQuestion);
            holder.questionPhoto = (SFCircleImageView) convertView.findViewById(R.id.imgQPHOTO);

            holder.answerLayout = (LinearLayout) convertView.findViewById(R.id.lAnswer);
            holder.answerDate = (TextView) convertView.findViewById(R.id.tvADate);
            holder.answerName = (TextView) convertView.findViewById(R.id.tvAName);
            holder.answerText = (TextView) convertView.findViewById(R.id.tvAnswer);
            holder.answerPhoto = (SFCircleImageView) convertView.findViewById(R.id.imgAPHOTO);

            convertView.setTag(holder);
        } else {
            holder = (HQASQuizViewHolder) convertView.getTag();
        }

        // "SJ" must have at least 16 characters; the first 16 are kept, so "YYYY-MM-DD hh:mm:ss"
        // shows as "YYYY-MM-DD hh:mm".
        date = items.get(position).get("SJ").substring(0,16);
        if (items.get(position).get("KHZW").equals("true")) {
            // Both layouts are set on each bind because a recycled row may have shown the other
            // side.
            holder.questionLayout.setVisibility(View.VISIBLE);
            holder.answerLayout.setVisibility(View.GONE);

            holder.questionText.setText(items.get(position).get("NR"));
            holder.questionDate.setText(date);
            holder.questionName.setText(customerName);
            // Every customer message uses the same photo, built from customerPhotoId rather than
            // from the message itself.
            imageLoader.displayImage(Constant.Photo_URL + "?id=" + customerPhotoId + "&type=image", holder.questionPhoto);
        } else if (items.get(position).get("KHZW").equals("false")) {
            holder.answerLayout.setVisibility(View.VISIBLE);
            holder.questionLayout.setVisibility(View.GONE);

            holder.answerText.setText(items.get(position).get("NR"));
            holder.answerDate.setText(date);
            holder.answerName.setText(doctorName);
            imageLoader.displayImage(Constant.Photo_URL + "?id=" + doctorPhotoId + "&type=image", holder.answerPhoto);
        } else {
            return convertView;
        }

        return convertView;
    }

    public void setKHXX(String name, String photoId) {
        this.customerName = name;
        this.customerPhotoId = photoId;
    }

    public void setYHXX(String name, String photoId) {
        this.doctorName = name;
        this.doctorPhotoId = photoId;
    }

    class HQASQuizViewHolder {
        LinearLayout      questionLayout;
        TextView          questionDate;
        TextView          questionName;
        TextView          questionText;
        SFCircleImageView questionPhoto;
        LinearLayout      answerLayout;
        TextView          answerDate;
        TextView          answerName;
        TextView          answerText;
        SFCircleImageView answerPhoto;
    }

}
