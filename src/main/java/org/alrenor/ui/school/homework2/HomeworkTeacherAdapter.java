/*
 * Renders each homework in the activity's shared list as a recycled row. A row shows the subject
 * icon, title, author, time, text, image thumbnails and counters, plus an evaluate button for the
 * teacher's own unevaluated homework. getView inflates a row and caches its views in a ViewHolder,
 * and bindView then fills them for the position. Tapping a thumbnail opens BxGallery. Tapping
 * evaluate starts the online or offline evaluation screen; the online one uses request code 574,
 * so its result reaches HomeworkTeacherActivity.onActivityResult.
 */
package org.alrenor.ui.school.homework2;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.Constants;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.FileBean;
import org.alrenor.model.HomeworkBean;
import org.alrenor.ui.file.BxGallery;
import org.alrenor.ui.qz.GridAdapter;

public class HomeworkTeacherAdapter extends BaseAdapter {
    private static final String TAG = HomeworkTeacherAdapter.class.getSimpleName();
    private HomeworkTeacherActivity activity;
    /**
     * This is the activity's own homeworkList. The adapter only reads it, and it shows the list's
     * current state after each notifyDataSetChanged.
     */
    private List<HomeworkBean> datas;
    private ClazzBean clazz;

    public HomeworkTeacherAdapter(HomeworkTeacherActivity context, List<HomeworkBean> datas, ClazzBean clazzBean) {
        activity = context;
        this.datas = datas;
        clazz = clazzBean;
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas == null ? null : datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so an id can point to a different item after the list
        // is reloaded.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated and has its views looked up. A recycled row reuses the
        // ViewHolder stored in its tag.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(activity).inflate(R.layout.homework_item, null, false);
            holder.subjectImage = (ImageView) view.findViewById(R.id.subject);
            holder.titleView = (TextView) view.findViewById(R.id.title);
            holder.attachmentIcon = (ImageView) view.findViewById(R.id.attachment);
            holder.fullNameView = (TextView) view.findViewById(R.id.fullname);
            holder.createTimeView = (TextView) view.findViewById(R.id.create_time);
            holder.contentView = (TextView) view.findViewById(R.id.content);
            holder.imageGrid = (GridView) view.findViewById(R.id.image_grid);
            holder.publishNumView = (TextView) view.findViewById(R.id.publish_num);
            holder.evaluatedNumView = (TextView) view.findViewById(R.id.evaluated_num);
            holder.submitNumView = (TextView) view.findViewById(R.id.submit_num);
            holder.readNumView = (TextView) view.findViewById(R.id.read_num);
            holder.evaluateButton = (TextView) view.findViewById(R.id.evaluate);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        bindView(holder, position);
        return view;
    }

    /**
     * Every conditional view gets a state in both branches because rows are recycled. Without the
     * else branches, a previous item's visibility would carry over to this row.
     */
    private void bindView(ViewHolder holder, int position) {
        final HomeworkBean item = (HomeworkBean) getItem(position);
        ImageLoader.getInstance().displayImage(item.getSubjectUrl(), holder.subjectImage);
        holder.titleView.setText(item.getTitle());
        List<FileBean> fileList = item.getFileList();
        if (fileList != null && fileList.size() > 0) {
            holder.attachmentIcon.setVisibility(View.VISIBLE);
        } else {
            holder.attachmentIcon.setVisibility(View.GONE);
        }
        final ArrayList<String> imageAttachmentList = item.getImageAttachment();
        if (imageAttachmentList.size() > 0) {
            holder.imageGrid.setVisibility(View.VISIBLE);
            // A new grid adapter and click listener on each bind keep the thumbnails and the
            // gallery list matched to this row's item.
            GridAdapter adapter = new GridAdapter(activity, imageAttachmentList);
            holder.imageGrid.setAdapter(adapter);
            holder.imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    Intent i = new Intent(activity, BxGallery.class);
                    // The gallery receives the whole image list, the tapped index and a size in
                    // pixels taken from the 80dp dimension.
                    i.putExtra("org.boxiao.IMAGES", imageAttachmentList);
                    i.putExtra("org.boxiao.IMAGE_POSITION", pos);
                    i.putExtra("org.boxiao.IMAGE_SIZE", activity.getResources().getDimensionPixelSize(R.dimen.view_80dp));
                    activity.startActivity(i);
                }
            });
        } else {
            holder.imageGrid.setVisibility(View.GONE);
        }
        holder.fullNameView.setText(item.getFullName());
        holder.createTimeView.setText(item.getCreateTime());
        String content = item.getContent();
        if (TextUtils.isEmpty(content)) {
            holder.contentView.setVisibility(View.GONE);
        } else {
            holder.contentView.setVisibility(View.VISIBLE);
            holder.contentView.setText(item.getContent());
        }
        holder.publishNumView.setText(activity.getString(R.string.homework_publish_num) + item.getPublishedNum());
        holder.evaluatedNumView.setText(activity.getString(R.string.homework_evaluate) + item.getEvaluatedNum());
        // The submit count shows only when the item's submitRequired equals
        // Constants.HomeworkType.typeOne.
        if (Constants.HomeworkType.typeOne.equals(item.getSubmitRequired())) {
            holder.submitNumView.setVisibility(View.VISIBLE);
            holder.submitNumView.setText(activity.getString(R.string.submit) + item.getSubmitNum());
        } else {
            holder.submitNumView.setVisibility(View.GONE);
        }
        holder.readNumView.setText(activity.getString(R.string.read) + item.getReadNum());

        if (item.getUserId().equals(clazz.getUserId())) {//老师自己发表的作业可以进行批复
            if ("0".equals(item.getIsEvaluated())) {//老师未对作业進行批复时，可進行批复操作
                holder.evaluateButton.setVisibility(View.VISIBLE);
            } else {
                holder.evaluateButton.setVisibility(View.GONE);
            }
        } else {
            holder.evaluateButton.setVisibility(View.GONE);
        }
        // The listener is rebound on every bind, even when the button is hidden, so it always
        // holds this row's item.
        holder.evaluateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                evaluate(item);
            }
        });
    }

    /**
     * Required submissions open the online screen with request code 574, and the activity reloads
     * only when that screen returns 578 with isHasEvaluated true. All other homework opens the
     * offline screen without asking for a result.
     */
    private void evaluate(HomeworkBean homeworkBean) {
        if (Constants.HomeworkType.typeOne.equals(homeworkBean.getSubmitRequired())) {//批复上交作业
            Intent intent = new Intent(activity, HomeworkEvaluateOnLineActivity.class);
            intent.putExtra("bean", clazz);
            intent.putExtra("homeworkId", homeworkBean.getId());
            activity.startActivityForResult(intent, 574);
        } else {
            Intent intent = new Intent(activity, HomeworkEvaluateOffLineActivity.class);
            intent.putExtra("bean", clazz);
            intent.putExtra("homeworkId", homeworkBean.getId());
            activity.startActivity(intent);
        }
    }

    /**
     * Holds one row's views so that recycled rows skip findViewById.
     */
    private class ViewHolder {
        public ImageView subjectImage;
        public TextView titleView;
        public ImageView attachmentIcon;
        public TextView fullNameView;
        public TextView createTimeView;
        public TextView contentView;
        public GridView imageGrid;
        public TextView publishNumView;
        public TextView evaluatedNumView;
        public TextView submitNumView;
        public TextView readNumView;
        public TextView evaluateButton;
    }
}
