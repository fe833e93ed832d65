/*
 * Shows a list of Subject items by name, one item_subject view per item. A holder caches the
 * single name view as the row's tag. getView then sets the text from the subject at the given
 * position.
 */
package cn.lanroren.doc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lanroren.doc.R;
import cn.lanroren.doc.model.Subject;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 检查项适配器
 */
public class SubjectAdapter extends BaseAdapter {

    /**
     * Held by reference; its size and names are read on every call.
     */
    private List<Subject> subjects;// 用于存储检查项列表
	private Context context;// 上下文
	private LayoutInflater inflater;// 用于读取xml视图
    private ImageLoader imageLoader;// 网络图像加载

	/**
	 * 构造函数
	 * @param ctx 上下文
	 * @param subjects 检查项列表
	 */
	public SubjectAdapter(Context ctx, List<Subject> subjects) {
        this.subjects = subjects;
		this.context = ctx;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getInstance returns the library's shared loader rather than a new one.
        imageLoader = ImageLoader.getInstance();
	}
	
	@Override
	public int getCount() {
		return subjects.size();// 返回列表项数量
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
        // A new row inflates and caches its view; a recycled row takes the holder from its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_subject, null);  // 项模板
            holder = new ViewHolder();

            holder.txtSubjectName = (TextView) convertView.findViewById(R.id.txtSubjectName);  // 检测项名称

            convertView.setTag(holder);
		} else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Rewritten on every bind so that a recycled view never keeps the previous subject's name.
        holder.txtSubjectName.setText(subjects.get(position).getName());
        return convertView;
	}

    /// <summary>
    /// 项显示辅助类
    /// </summary>
    public class ViewHolder {
        public TextView txtSubjectName = null;  // 检测项名称
    }

}
