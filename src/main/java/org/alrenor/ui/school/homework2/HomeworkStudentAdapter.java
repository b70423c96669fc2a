/*
 * Turns each HomeworkBean in the list shared with HomeworkStudentActivity into a row, reusing
 * views through a ViewHolder stored as the row tag. bindItem chooses which of the submit button,
 * star rating, score text and excellent icon to show. It decides from the submit-required type,
 * the isSubmit and isEvaluated flags, the grading standard and the viewer's role in the class. The
 * submit button and the image grid start other screens through the activity. The submit screen
 * uses request code 663, which the activity's onActivityResult watches so it can reload the list.
 */
package org.alrenor.ui.school.homework2;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import org.alrenor.ui.school.homework.view.NoScrollGridView;

public class HomeworkStudentAdapter extends BaseAdapter {

    private HomeworkStudentActivity activity;
    private List<HomeworkBean> homeworkBeans;
    private ClazzBean clazz;

    /**
     * The list is kept by reference. The activity adds and clears rows in it and then calls
     * notifyDataSetChanged.
     */
    public HomeworkStudentAdapter(HomeworkStudentActivity activity, List<HomeworkBean> homeworkBeans, ClazzBean clazz) {
        this.activity = activity;
        this.homeworkBeans = homeworkBeans;
        this.clazz = clazz;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are drawn.
        return homeworkBeans == null ? 0 : homeworkBeans.size();
    }

    @Override
    public Object getItem(int i) {
        return homeworkBeans == null ? null : homeworkBeans.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position is used as the id, because the beans provide no numeric key here.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // The layout is inflated and its children looked up only for new rows. Recycled rows get
        // their holder back from the tag.
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.homework_student_item, null);
            holder.subjectImage = (ImageView) convertView.findViewById(R.id.subject_img);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.attachIcon = (ImageView) convertView.findViewById(R.id.attach);
            holder.excellentIcon = (ImageView) convertView.findViewById(R.id.excellent);
            holder.fullNameView = (TextView) convertView.findViewById(R.id.fullname);
            holder.timeView = (TextView) convertView.findViewById(R.id.time);
            holder.submitView = (TextView) convertView.findViewById(R.id.submit);
            holder.starLayout = (LinearLayout) convertView.findViewById(R.id.llo_student_star);
            holder.star1Icon = (ImageView) convertView.findViewById(R.id.stu_stand_1star);
            holder.star2Icon = (ImageView) convertView.findViewById(R.id.stu_stand_2star);
            holder.star3Icon = (ImageView) convertView.findViewById(R.id.stu_stand_3star);
            holder.star4Icon = (ImageView) convertView.findViewById(R.id.stu_stand_4star);
            holder.star5Icon = (ImageView) convertView.findViewById(R.id.stu_stand_5star);
            holder.standardValueView = (TextView) convertView.findViewById(R.id.standard_value);
            holder.contentView = (TextView) convertView.findViewById(R.id.content);
            holder.attachmentGrid = (NoScrollGridView) convertView.findViewById(R.id.grid_attachment);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        bindItem(holder, i);
        return convertView;
    }

    /**
     * First makes stars 2 to 5 visible, because a recycled row may have hidden some. It then hides
     * them from the top down. Star 1 is never hidden here, so a score of "3" shows stars 1 to 3.
     * Any other value, including null, hides the whole star row.
     */
    private void applyStarScore(ViewHolder holder, final String score) {
        holder.starLayout.setVisibility(View.VISIBLE);
        // 复用的条目可能隐藏过星星，先全部显示
        holder.star2Icon.setVisibility(View.VISIBLE);
        holder.star3Icon.setVisibility(View.VISIBLE);
        holder.star4Icon.setVisibility(View.VISIBLE);
        holder.star5Icon.setVisibility(View.VISIBLE);
        if("5".equals(score)) {
            holder.starLayout.setVisibility(View.VISIBLE);
        } else if("4".equals(score)) {
            holder.star5Icon.setVisibility(View.GONE);
        } else if("3".equals(score)) {
            holder.star5Icon.setVisibility(View.GONE);
            holder.star4Icon.setVisibility(View.GONE);
        } else if("2".equals(score)) {
            holder.star5Icon.setVisibility(View.GONE);
            holder.star4Icon.setVisibility(View.GONE);
            holder.star3Icon.setVisibility(View.GONE);
        } else if("1".equals(score)) {
            holder.star5Icon.setVisibility(View.GONE);
            holder.star4Icon.setVisibility(View.GONE);
            holder.star3Icon.setVisibility(View.GONE);
            holder.star2Icon.setVisibility(View.GONE);
        } else {
            holder.starLayout.setVisibility(View.GONE);
        }
    }

    private void bindItem(ViewHolder holder, final int position) {
        HomeworkBean bean = (HomeworkBean) getItem(position);
        ImageLoader.getInstance().displayImage(bean.getSubjectUrl(), holder.subjectImage);
        holder.titleView.setText(bean.getTitle());
        List<FileBean> list = bean.getFileList();
        if(list != null && list.size() > 0) {
            holder.attachIcon.setVisibility(View.VISIBLE);
        } else {
            holder.attachIcon.setVisibility(View.GONE);
        }
        // When submitRequired equals Constants.HomeworkType.typeOne, the four combinations of the
        // isSubmit and isEvaluated flags ("0" or "1") each get their own layout.
        if(Constants.HomeworkType.typeOne.equals(bean.getSubmitRequired())) {
            if("0".equals(bean.getIsSubmit())&&"0".equals(bean.getIsEvaluated())) {
                // Only the not-submitted, not-evaluated case offers the submit button, and a role
                // of "3" in the class hides it there as well.
                if("3".equals(clazz.getRoleInClazz())) {
                    holder.submitView.setVisibility(View.GONE);
                } else {
                    holder.submitView.setVisibility(View.VISIBLE);
                }
                holder.starLayout.setVisibility(View.GONE);
                holder.standardValueView.setVisibility(View.GONE);
                holder.excellentIcon.setVisibility(View.GONE);
            }else if("0".equals(bean.getIsSubmit())&&"1".equals(bean.getIsEvaluated())) {
                holder.submitView.setVisibility(View.GONE);
                holder.excellentIcon.setVisibility(View.GONE);
                // The "五星制" standard shows the score as stars. Any other standard shows the raw
                // score text instead.
                if("五星制".equals(bean.getStandard())) {
                    applyStarScore(holder, bean.getScore());
                    holder.standardValueView.setVisibility(View.GONE);
                } else {
                    holder.starLayout.setVisibility(View.GONE);
                    holder.standardValueView.setVisibility(View.VISIBLE);
                    holder.standardValueView.setText(bean.getScore());
                }
            }else if("1".equals(bean.getIsSubmit())&&"0".equals(bean.getIsEvaluated())) {
                holder.submitView.setVisibility(View.GONE);
                holder.starLayout.setVisibility(View.GONE);
                holder.standardValueView.setVisibility(View.GONE);
                holder.excellentIcon.setVisibility(View.GONE);
            }else if("1".equals(bean.getIsSubmit()) && "1".equals(bean.getIsEvaluated())) {
                holder.submitView.setVisibility(View.GONE);
                if("五星制".equals(bean.getStandard())) {
                    applyStarScore(holder, bean.getScore());
                    holder.standardValueView.setVisibility(View.GONE);
                } else {
                    holder.starLayout.setVisibility(View.GONE);
                    holder.standardValueView.setVisibility(View.VISIBLE);
                    holder.standardValueView.setText(bean.getScore());
                }
                // The excellent icon appears only on work that is both submitted and evaluated,
                // and only when isExcellent is "1".
                if("1".equals(bean.getIsExcellent())) {
                    holder.excellentIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.excellentIcon.setVisibility(View.GONE);
                }
            }
        } else {
            // For any other submitRequired value the excellent icon is always hidden. An
            // unevaluated item shows no button, stars or score, whatever its submit flag.
            holder.excellentIcon.setVisibility(View.GONE);
            if("0".equals(bean.getIsEvaluated())) {
                holder.submitView.setVisibility(View.GONE);
                holder.starLayout.setVisibility(View.GONE);
                holder.standardValueView.setVisibility(View.GONE);
            }else if("0".equals(bean.getIsSubmit())&&"1".equals(bean.getIsEvaluated())) {
                holder.submitView.setVisibility(View.GONE);
                if("五星制".equals(bean.getStandard())) {
                    applyStarScore(holder, bean.getScore());
                    holder.standardValueView.setVisibility(View.GONE);
                } else {
                    holder.starLayout.setVisibility(View.GONE);
                    holder.standardValueView.setVisibility(View.VISIBLE);
                    holder.standardValueView.setText(bean.getScore());
                }
            }else if("1".equals(bean.getIsSubmit()) && "1".equals(bean.getIsEvaluated())) {
                holder.submitView.setVisibility(View.GONE);
                if("五星制".equals(bean.getStandard())) {
                    applyStarScore(holder, bean.getScore());
                    holder.standardValueView.setVisibility(View.GONE);
                } else {
                    holder.starLayout.setVisibility(View.GONE);
                    holder.standardValueView.setVisibility(View.VISIBLE);
                    holder.standardValueView.setText(bean.getScore());
                }
            }
        }

        // The listener is set again on each bind and looks up the item by position when clicked,
        // so a recycled row opens the homework it shows now. The activity starts the screen, so
        // its onActivityResult receives code 663.
        holder.submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeworkBean bean = (HomeworkBean) getItem(position);
                Intent intent = new Intent(activity, HomeworkStudentSubmitActivity.class);
                intent.putExtra("bean", clazz);
                intent.putExtra("userWorkId", bean.getUserWorkId());
                activity.startActivityForResult(intent, 663);
            }
        });
        holder.fullNameView.setText(bean.getFullName());
        holder.timeView.setText(bean.getCreateTime());
        // 描述
        String contentStr = bean.getContent();
        // Null or empty content hides the description line so that it takes no space.
        if (TextUtils.isEmpty(contentStr)) {
            holder.contentView.setVisibility(View.GONE);
        } else {
            holder.contentView.setVisibility(View.VISIBLE);
            holder.contentView.setText(bean.getContent());
        }

        // 图片
        final ArrayList<String> imageList = bean.getImageAttachment();
        // A non-empty image list gets a new GridAdapter on each bind. Otherwise the grid is
        // hidden.
        if (imageList.size() > 0) {
            holder.attachmentGrid.setVisibility(View.VISIBLE);

            GridAdapter adapter = new GridAdapter(activity, imageList);
            holder.attachmentGrid.setAdapter(adapter);

            holder.attachmentGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                    Intent i = new Intent(activity, BxGallery.class);
                    // The gallery gets the whole image list, the tapped position and a pixel size
                    // taken from the 80dp dimension resource.
                    i.putExtra("org.boxiao.IMAGES", imageList);
                    i.putExtra("org.boxiao.IMAGE_POSITION", pos);
                    i.putExtra("org.boxiao.IMAGE_SIZE", activity.getResources().getDimensionPixelSize(R.dimen.view_80dp));
                    activity.startActivity(i);
                }
            });
        } else {
            holder.attachmentGrid.setVisibility(View.GONE);
        }
    }

    /**
     * Caches the row's child views so that getView does the findViewById lookups once per inflated
     * row.
     */
    static class ViewHolder {
        public ImageView subjectImage;
        public TextView titleView;
        public ImageView attachIcon;
        public ImageView excellentIcon;
        public TextView fullNameView;
        public TextView timeView;
        public TextView submitView;
        public LinearLayout starLayout;
        public ImageView star1Icon;
        public ImageView star2Icon;
        public ImageView star3Icon;
        public ImageView star4Icon;
        public ImageView star5Icon;
        public TextView standardValueView;
        public TextView contentView;
        public NoScrollGridView attachmentGrid;
    }
}
