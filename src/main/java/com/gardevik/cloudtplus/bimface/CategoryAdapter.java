/*
 * Renders KeyValueBean values as a single-selection list: the row at defaultSelection gets white
 * text on the btntextcolor background and all others black text on a white background. getView
 * reuses recycled rows by keeping a ViewHolder in the view's tag, and setSelectPosition moves the
 * highlight and asks the list to redraw.
 */
package com.gardevik.cloudtplus.bimface;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gardevik.cloudt.countapp.R;

import java.util.List;

public class CategoryAdapter extends ArrayAdapter<KeyValueBean> {
    // 上下文
    private Context mContext;
    // 数据集
    private List<KeyValueBean> list;
    // 文本框显示的颜色：被选中及正常显示
    private int text_selected_color, text_color;
    // 每一项item的布局文件ID
    private int resource;
    //默认选中
    private int defaultSelection = 0;
    public CategoryAdapter(Context context, int resource,
                           List<KeyValueBean> objects) {
        super(context, resource, objects);
        this.mContext = context;
        this.list = objects;
        this.resource = resource;
        // Colors are resolved once here rather than on every getView call.
        text_color = mContext.getResources().getColor(R.color.black);
        text_selected_color = mContext.getResources().getColor(R.color.white);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //声明一个ViewHolder对象
        ViewHolder holder;
        //声明一个item布局文件对象用来存放被加载的布局文件
        View view;
        if (convertView == null) {
            //首次加载item布局文件，创建一个新的ViewHolder对象
            holder = new ViewHolder();
            //加载item布局文件
            view = LayoutInflater.from(mContext).inflate(resource, parent, false);
            //加载item布局文件中定义的控件
            holder.txt_item = (TextView) view.findViewById(R.id.txt_item);
            //将holder放到view中
            view.setTag(holder);
        } else {
            //如果不是首次加载该布局文件，将convertView赋值给View对象，然后获取Holder对象
            view = convertView;
            // Recycled views were inflated in the branch above, so the tag already holds their
            // ViewHolder.
            holder = (ViewHolder) view.getTag();
        }
        //获取列表中的数据对象
        KeyValueBean category = getItem(position);
        //为TextView赋值
        holder.txt_item.setText(category.getValue());
        //判断是否为最后选择的位置，改变背景色，赋予字体不同的颜色
        if (position == defaultSelection) {
            // Both branches set text color and background because a recycled row may still carry
            // the highlight from another position.
            holder.txt_item.setTextColor(text_selected_color);
            view.setBackgroundResource(R.color.btntextcolor);
        } else {
            holder.txt_item.setTextColor(text_color);
            view.setBackgroundResource(R.color.background_color_white);
        }
        return view;
    }

    class ViewHolder {
        TextView txt_item;//item中的文本框
    }
    public void setSelectPosition(int position) {
        // Negative positions are ignored; notifyDataSetChanged makes visible rows call getView
        // again so the old highlight is cleared.
        if(position>=0&& position<=list.size()){
            defaultSelection = position;
            notifyDataSetChanged();
        }
    }
}
