/*
 * Bottom-aligned, full-width dialog that lists lesson names and passes taps to the caller's item
 * listener. The inner adapter keeps a reference to the given list. It inflates a row only when
 * none is recycled and reuses it through a view holder.
 */
package org.alrenor.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.QZStudySpaceBean;
import org.alrenor.utils.Utils;

public class PickeLessonDialog extends Dialog {

    public PickeLessonDialog(Activity cxt, List<QZStudySpaceBean.LessonBean> data, AdapterView.OnItemClickListener itemClickListener) {
        super(cxt);
        // requestFeature must run before setContentView, so the window is set up first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        getWindow().setGravity(Gravity.BOTTOM);
        View view = LayoutInflater.from(cxt).inflate(R.layout.dialog_picke_lesson, null, true);
        this.setContentView(view);

        ListView listview = (ListView) view.findViewById(R.id.listview);
        listview.setAdapter(new PickeLessonAdapter(cxt, data));
        // The listener gets the row position; the adapter's getItem maps it back to a lesson.
        listview.setOnItemClickListener(itemClickListener);

        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        // Width is set after setContentView so the dialog spans the screen.
        lp.width = Utils.getScreenWidth(cxt);
        getWindow().setAttributes(lp);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    class PickeLessonAdapter extends BaseAdapter {
        String className = getClass().getName();
        private List<QZStudySpaceBean.LessonBean> lessons;
        private Context context;

        @Override
        public Object getItem(int i) {
            return getLesson(i);
        }

        public PickeLessonAdapter(Context cxt, List<QZStudySpaceBean.LessonBean> data) {
            this.lessons = data;
            this.context = cxt;
        }

        @Override
        public int getCount() {
            // A null list shows no rows.
            return lessons == null ? 0 : lessons.size();
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the positions themselves.
            return position;
        }

        @Override
        public View getView(int pos, View contentView, ViewGroup parent) {
            ViewHolder holder;
            // The holder stored as the tag lets a recycled row skip findViewById.
            if (contentView == null) {
                holder = new ViewHolder();
                contentView = LayoutInflater.from(context).inflate(R.layout.dialog_picke_lesson_item, null);
                holder.nameView = (TextView) contentView.findViewById(R.id.name);
                contentView.setTag(holder);
            } else {
                holder = (ViewHolder) contentView.getTag();
            }
            QZStudySpaceBean.LessonBean bean = getLesson(pos);
            // getLesson returns null only for a null list, but then getCount is 0 and no rows are
            // requested.
            holder.nameView.setText(bean.getLessonName());
            return contentView;
        }

        public QZStudySpaceBean.LessonBean getLesson(int index) {
            return lessons == null ? null : lessons.get(index);
        }

        class ViewHolder {
            public TextView nameView;
        }
    }

}
