/*
 * Shows one row per SubjectType: an icon from assets chosen by the type's name, the name itself,
 * and a grid of that type's subjects. Each bind gives the grid a fresh SubjectAdapter. It also
 * gives the grid a new click listener that captures the row position and that row's subject list.
 * A tap in the grid opens ViewDataAty with the type name, the subject name and the customer code
 * as extras, so the code given to the constructor reaches every screen started from here.
 */
package cn.lanroren.doc.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanroren.base.util.SFBitMapUtil;
import cn.lanroren.control.SFGridView;
import cn.lanroren.doc.R;
import cn.lanroren.doc.crm.healthdata.ViewDataAty;
import cn.lanroren.doc.model.Subject;
import cn.lanroren.doc.model.SubjectType;

import java.util.HashMap;
import java.util.List;

/**
 * 检查项分类适配器
 */
public class SubjectTypeAdapter extends BaseAdapter {

    private List<SubjectType> subjectTypes;// 用于存储检查项分类和检查项列表
    /**
     * Sent unchanged as the int extra "KHBH" on every launch.
     */
    private int customerCode;// 检测人编号

	private Context context;// 上下文
	private LayoutInflater inflater;// 用于读取xml视图
    /**
     * Keys are type names, and only the four put in the constructor have an icon file.
     */
    HashMap<String,String> iconNames = null; // 存储检查分类与图片名称的对应关系

	/**
	 * 构造函数
	 * @param ctx 上下文
	 * @param subjectTypes 检查项分类和检查项列表
	 * @param customerCode 检测人编号
	 */
	public SubjectTypeAdapter(Context ctx, List<SubjectType> subjectTypes,
                              int customerCode) {
        this.subjectTypes = subjectTypes;
        this.customerCode = customerCode;

		this.context = ctx;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //设置分类图片
        iconNames = new HashMap<String,String>();
        // Values are file names only; getView adds the "jkda/" assets folder in front.
        iconNames.put("一般检查", "icon_data1.png");
        iconNames.put("物理检查", "icon_data2.png");
        iconNames.put("常规检查", "icon_data3.png");
        iconNames.put("生化检查", "icon_data4.png");
	}
	
	@Override
	public int getCount() {
		return subjectTypes.size();// 返回列表项数量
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
	public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_subjecttype, null);  // 项模板
            holder = new ViewHolder();

            holder.imgType = (ImageView) convertView.findViewById(R.id.imgType);  // 分类图片
            holder.txtSubjectType = (TextView) convertView.findViewById(R.id.txtSubjectType);  // 分类名称
            holder.gvSubject = (SFGridView) convertView.findViewById(R.id.gvSubject);  // 网格视图

            convertView.setTag(holder);
		} else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The type name picks the file, e.g. "生化检查" gives "jkda/icon_data4.png"; a name not in the
        // map makes the path "jkda/null".
        holder.imgType.setImageBitmap(SFBitMapUtil.getImageFromAssetsFile(context,
                "jkda/" + this.iconNames.get(this.subjectTypes.get(position).getName())));
        holder.txtSubjectType.setText(this.subjectTypes.get(position).getName());
        final List<Subject> items = this.subjectTypes.get(position).getItems();
        // A new adapter is built on each bind because the grid view is reused across types, and
        // replacing it makes the grid show this row's subjects.
        SubjectAdapter subjectAdapter = new SubjectAdapter(context, items);
        holder.gvSubject.setAdapter(subjectAdapter);
        // The listener is replaced on each bind so that the position and items it captures match
        // the row now shown; position is final so the anonymous class can use it.
        holder.gvSubject.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            /// <summary>
            /// 点击事件
            /// </summary>
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int subjectPosition, long id) {
                // subjectPosition indexes this row's grid, while position indexes the outer type
                // list.
                Intent intent = new Intent(context, ViewDataAty.class);
                intent.putExtra("typename", subjectTypes.get(position).getName());
                // items is the same list given to the grid's adapter, so the grid position and
                // this index agree.
                intent.putExtra("subjectname", items.get(subjectPosition).getName());
                intent.putExtra("KHBH", customerCode);
                context.startActivity(intent);
            }
        });
        return convertView;
	}

    /// <summary>
    /// 项显示辅助类
    /// </summary>
    public class ViewHolder {
        public ImageView imgType = null;  // 分类图片
        public TextView txtSubjectType = null;  // 分类名称
        public SFGridView gvSubject = null;  // 网格视图
    }

}
