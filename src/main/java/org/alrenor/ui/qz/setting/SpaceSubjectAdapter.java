/*
 * Binds the subjects of a class space to rows with icon, name and an optional check box. Whether
 * the check boxes show is set through setCheckSpaceSubjectVisible. Picks go straight into the
 * activity's selectedSubjectIds, so the adapter and the activity share that list. Each bind reads
 * the row's checked state back from it.
 */
package org.alrenor.ui.qz.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.server.SubjectData;

/**
 * Rows of the subjects of a class space. In check mode each row shows a check box, and the ids of
 * the checked subjects are kept in the screen's selectedSubjectIds for deletion. It shares the
 * screen's list, so changes show after notifyDataSetChanged.
 */
public class SpaceSubjectAdapter extends BaseAdapter {

    private SpaceSubjectActivity activity;
    private List<SubjectData> subjects;
    /**
     * Starts false, so the check boxes are hidden until check mode is turned on.
     */
    private boolean checkVisible;

    public SpaceSubjectAdapter(SpaceSubjectActivity activity, List<SubjectData> subjects) {
        this.activity = activity;
        this.subjects = subjects;
    }

    /**
     * Shows or hides the check boxes. Leaving check mode drops the picks. Does not redraw; callers
     * follow with notifyDataSetChanged.
     */
    public void setCheckSpaceSubjectVisible(boolean visible) {
        this.checkVisible = visible;
        if (!visible) {
            // Clearing the list here means that rows bound afterwards all show as unchecked.
            activity.selectedSubjectIds.clear();
        }
    }

    @Override
    public int getCount() {
        // A null list gives no rows.
        return subjects == null ? 0 : subjects.size();
    }

    @Override
    public Object getItem(int position) {
        return subjects == null ? null : subjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.space_subject_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.subject_img);
            holder.nameText = (TextView) convertView.findViewById(R.id.subject);
            holder.checkSpaceSubject = (CheckBox) convertView.findViewById(R.id.check_space_subject);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Declared final so the listener below holds this row's subject; the listener is replaced
        // on each bind, so a recycled row never acts on an earlier subject.
        final SubjectData item = (SubjectData) getItem(position);
        holder.nameText.setText(item.subjectName);
        ImageLoader.getInstance().displayImage(item.subjectUrl, holder.icon);
        // the listener is dropped first, so binding a recycled row does not change the picks
        holder.checkSpaceSubject.setOnCheckedChangeListener(null);
        holder.checkSpaceSubject.setVisibility(checkVisible ? View.VISIBLE : View.GONE);
        // The checked state comes from the shared id list, not from the reused view, so a
        // scrolled-back row shows its pick correctly.
        holder.checkSpaceSubject.setChecked(activity.selectedSubjectIds.contains(item.subjectId));
        holder.checkSpaceSubject.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The contains check keeps each id in the list once even if the event repeats.
                    if (!activity.selectedSubjectIds.contains(item.subjectId)) {
                        activity.selectedSubjectIds.add(item.subjectId);
                    }
                } else {
                    // Unchecking drops the subject's id, so it is no longer among those to delete.
                    activity.selectedSubjectIds.remove(item.subjectId);
                }
            }
        });
        return convertView;
    }

    private class ViewHolder {
        private ImageView icon;
        private TextView nameText;
        private CheckBox checkSpaceSubject;
    }
}
