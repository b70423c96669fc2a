/*
 * Binds subject rows for a list view. Each row shows a name, an icon and a check mark that is
 * visible only on the row whose id equals the stored selected id. The adapter reads the list it
 * was given on every call rather than holding its own copy, so the owner's changes appear after
 * notifyDataSetChanged. setSelectedSubjectId only stores the id, so the caller must ask for a
 * refresh afterwards.
 */
package org.alrenor.ui.school.homework2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.server.SubjectData;

public class HomeworkSubjectAdapter2 extends BaseAdapter{
	
	private List<SubjectData> subjects;
    private Context context;
    private String selectedSubjectId;

    public HomeworkSubjectAdapter2(Context context, List<SubjectData> datas) {
        this.context = context;
        this.subjects = datas;
    }

    @Override
    public int getCount() {
        // A null list counts as empty rather than failing.
        return subjects == null ? 0 : subjects.size();
    }

    @Override
    public Object getItem(int position) {
        return subjects == null ? null : subjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids are not stable across data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // New rows are inflated once, and their child views are cached in a ViewHolder kept in the
        // tag, so recycled rows skip the lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.homework_subject_item, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.subject_img);
            holder.nameText = (TextView) convertView.findViewById(R.id.subject);
            holder.checkedIcon = (ImageView) convertView.findViewById(R.id.subject_selected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SubjectData item = (SubjectData) getItem(position);
        holder.nameText.setText(item.subjectName);
        ImageLoader.getInstance().displayImage(item.subjectUrl, holder.icon);
        // equals is called on the item's id, so a null selected id just leaves every row unticked,
        // but an item with a null id would throw. Both branches set visibility because a recycled
        // row may still show an earlier tick.
        if (item.subjectId.equals(selectedSubjectId)) {
            holder.checkedIcon.setVisibility(View.VISIBLE);
		}else{
			holder.checkedIcon.setVisibility(View.GONE);
		}
        return convertView;
    }

    private class ViewHolder {
        private ImageView icon;
        private TextView nameText;
        private ImageView checkedIcon;
    }

	public void setSelectedSubjectId(String selectedSubjectId) {
		this.selectedSubjectId = selectedSubjectId;
	}
	
	
}
