/*
 * Binds homework submission records to list rows showing avatar, name, time and a status text
 * chosen from homeworkState. Rows are recycled through a ViewHolder kept in the view's tag.
 * Avatars load asynchronously through Universal Image Loader's shared ImageLoader instance.
 */
package org.alrenor.ui.school.homework.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.alrenor.R;
import org.alrenor.ui.school.homework.model.HomeworkSubmitListModel;
import org.alrenor.utils.TimeUtils;

public class HomeworkSubmitListAdapter extends BaseAdapter {
    /**
     * Caller's list, not copied; null counts as empty.
     */
    private List<HomeworkSubmitListModel> models;
    private Context context;
   
    public HomeworkSubmitListAdapter(Context cxt, List<HomeworkSubmitListModel> data){
        this.models = data;
        this.context = cxt;
    }

    @Override
    public int getCount() {
        return models == null ? 0 : models.size();
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int pos, View view, ViewGroup arg2) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.homework_submit_list_item, null);
            holder.icon = (ImageView)view.findViewById(R.id.icon);
            holder.name = (TextView)view.findViewById(R.id.name);
            holder.time = (TextView)view.findViewById(R.id.time);
            holder.author = (TextView)view.findViewById(R.id.author);
            holder.status = (TextView)view.findViewById(R.id.status);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        // getView is only called for positions below getCount, so a null list never reaches this
        // get.
        HomeworkSubmitListModel model = models.get(pos);

        holder.name.setText(model.getName());
        holder.time.setText(TimeUtils.formatDateMinute(model.getCrtTime()));
        holder.author.setText(model.getName());
        // States 0, 1 and 3 set their string and turn the text red, and state 2 sets only its
        // string. Any other value leaves the status text and color that the recycled row already
        // had.
        if(model.getHomeworkState() == 0) {
            holder.status.setText(R.string.homework_submitState_0);
            holder.status.setTextColor(context.getResources().getColor(R.color.bx_red));
        }else if(1 == model.getHomeworkState()) {
            holder.status.setText(R.string.homework_submitState_1);
            holder.status.setTextColor(context.getResources().getColor(R.color.bx_red));
        }else if(2 == model.getHomeworkState()) {
            holder.status.setText(R.string.homework_submitState_2);
        }else if(3 == model.getHomeworkState()){
            holder.status.setText(R.string.homework_submitState_3);
            holder.status.setTextColor(context.getResources().getColor(R.color.bx_red));
        }

        String url = model.getAvatarUrl();
        if(!TextUtils.isEmpty(url)){
            // The loader binds the request to this ImageView, so a later request for the same view
            // replaces this one.
            ImageLoader.getInstance().displayImage(url, holder.icon);
        }else{
            // Cancelling first stops a load started for the row's previous model from finishing
            // later and overwriting the default avatar.
            ImageLoader.getInstance().cancelDisplayTask(holder.icon);
            holder.icon.setImageResource(R.drawable.default_avatar);
        }
        return view;
    }

    @Override
    public Object getItem(int pos) {
        return models == null ? null : models.get(pos);
    }

    /**
     * Static nested class, so each holder carries no reference to the adapter.
     */
    private static class ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView time;
        public TextView author;
        public TextView status;
    }
}
