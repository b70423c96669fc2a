/*
 * Binds each student's homework submission to a list row for the teacher, showing the student's
 * name, submit time, text and attachments, with the teacher's correction below when one exists.
 * For both the submission and the correction, getView splits the semicolon-separated fileUrl into
 * image URLs and other files. Images go into a NoScrollGridView through GridAdapter, and other
 * files go into a NoScrollListView through NoScrollListAdapter. Tapping a picture opens BxGallery
 * with the whole image list and the tapped position. Rows are recycled through ViewHolder tags, so
 * each bind sets the visibility of every section it touches instead of trusting the recycled row's
 * state.
 */
package org.alrenor.ui.school.homework.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.R;
import org.alrenor.ui.file.BxGallery;
import org.alrenor.ui.school.homework.model.HomeworkDetailStudentForTeaModel;
import org.alrenor.ui.school.homework.view.NoScrollGridView;
import org.alrenor.ui.school.homework.view.NoScrollListView;
import org.alrenor.utils.MIMEUtils;
import org.alrenor.utils.TimeUtils;
import org.json.JSONObject;

public class HomeworkStudentApproveAdapter extends BaseAdapter{
    /**
     * Caller's list, read at bind time and not copied; a null list makes the adapter report zero
     * rows.
     */
    private List<HomeworkDetailStudentForTeaModel> models;
    /**
     * An Activity rather than a plain Context, because row clicks call startActivity and the
     * nested NoScrollListAdapter needs runOnUiThread.
     */
    private Activity context;

    public HomeworkStudentApproveAdapter(Activity _context, List<HomeworkDetailStudentForTeaModel> data){
        this.context = _context;
        this.models = data;
    }


    @Override
    public int getCount() {
        return models == null ? 0 : models.size();
    }

    /**
     * Returns null only when the list itself is null; an index outside the list throws from
     * List.get.
     */
    public HomeworkDetailStudentForTeaModel getModel(int i) {
        return models == null ? null : models.get(i);
    }

    @Override
    public Object getItem(int position) {
        return getModel(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are looked up once per inflated row and cached in the tag, so a recycled row skips
        // the findViewById calls.
        if(convertView == null){
            holder = new ViewHolder();
            // Passing parent with attachToRoot false gives the row the parent's layout params
            // while leaving it to the ListView to attach the view itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.homework_student_approve_item, parent, false);
            holder.picGrid = (NoScrollGridView)convertView.findViewById(R.id.grid1);
            holder.approveOtherList = (NoScrollListView)convertView.findViewById(R.id.listview_noscroll2);
            holder.author = (TextView)convertView.findViewById(R.id.tv_author);
            holder.startTime = (TextView)convertView.findViewById(R.id.tv_start_time);
            holder.content = (TextView)convertView.findViewById(R.id.tv_content);
            holder.approveLayout = convertView.findViewById(R.id.llo_approve);
            holder.approveTime = (TextView)convertView.findViewById(R.id.tv_approve_time);
            holder.approveScore = (TextView)convertView.findViewById(R.id.tv_approve_score);
            holder.approveContent = (TextView)convertView.findViewById(R.id.tv_approve_content);
            holder.againButton = (Button)convertView.findViewById(R.id.btn_again);
            holder.approvePicGrid = (NoScrollGridView)convertView.findViewById(R.id.grid2);
            holder.otherList = (NoScrollListView)convertView.findViewById(R.id.listview_noscroll);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        HomeworkDetailStudentForTeaModel m = getModel(i);
        holder.author.setText(m.getReceiverName());
        holder.startTime.setText(TimeUtils.formatDateMinute(m.getCrtTime()));
        holder.content.setText(m.getContent());
        // Example: fileUrl "a.jpg?w=80;b.pdf" splits into two entries, and each goes to pics or
        // others according to MIMEUtils.isImage.
        if(!TextUtils.isEmpty(m.getFileUrl())){
            List<String> others = new ArrayList<String>();
            final List<String> pics = new ArrayList<String>();
            String str[] = m.getFileUrl().split(";");
            for (int j = 0; j < str.length; j++) {
                if (MIMEUtils.getInstance().isImage(str[j])) {
                    // drop the query part and show the ".view" version of the picture
                    String tiny = str[j];
                    int query = tiny.indexOf("?");
                    String bigUrl = (query < 0 ? tiny : tiny.substring(0, query)) + ".view";
                    pics.add(bigUrl);
                }else{
                    others.add(str[j]);
                }
            }

            if(pics.size() > 0){
                holder.picGrid.setVisibility(View.VISIBLE);
                // A new GridAdapter is built on every bind, so a recycled row never shows the
                // previous student's pictures.
                GridAdapter adapter = new GridAdapter(context, pics);
                holder.picGrid.setAdapter(adapter);
            }else{
                holder.picGrid.setVisibility(View.GONE);
            }

            if(others.size()>0){
                holder.otherList.setVisibility(View.VISIBLE);
                NoScrollListAdapter noScrollListAdapter = new NoScrollListAdapter(context,others);
                holder.otherList.setAdapter(noScrollListAdapter);
            }else{
                holder.otherList.setVisibility(View.GONE);
            }

            // The listener captures this bind's pics list and replaces any earlier listener, so a
            // tap opens this row's own images.
            holder.picGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(context, BxGallery.class);
                    // pics is created as an ArrayList, and the cast selects Intent's Serializable
                    // overload of putExtra.
                    intent.putExtra("org.boxiao.IMAGES", (ArrayList<String>) pics);

                    intent.putExtra("org.boxiao.IMAGE_POSITION", position);
                    // Passes the pixel size of the view_80dp dimension under IMAGE_SIZE.
                    intent.putExtra("org.boxiao.IMAGE_SIZE", context.getResources().getDimensionPixelSize(R.dimen.view_80dp));
                    context.startActivity(intent);
                }});

        }else{
            // With no attachments at all, both the picture grid and the file list are hidden.
            holder.picGrid.setVisibility(View.GONE);
            holder.otherList.setVisibility (View.GONE);
        }

        // The correction uses the same model type, reached through the submission, and null means
        // the work has not been corrected yet.
        HomeworkDetailStudentForTeaModel subModel = m.getCorrectHomework();
        if(subModel == null){
            holder.approveLayout.setVisibility(View.GONE);
        }else {
            holder.approveLayout.setVisibility(View.VISIBLE);
            holder.approveTime.setText(TimeUtils.formatDateMinute(subModel.getCrtTime()));
            // The score line is a label chosen by evaluation id, followed by the value pulled from
            // the evaluation JSON.
            holder.approveScore.setText(formatEvaluation(subModel.getEvaluationId(), subModel.getEvaluationValue()));
            holder.approveContent.setText(subModel.getContent());

            if (!TextUtils.isEmpty(subModel.getFileUrl())) {
                List<String> others = new ArrayList<String>();
                final List<String> pics = new ArrayList<String>();
                String str[] = subModel.getFileUrl().split(";");
                for (int j = 0; j < str.length; j++) {
                    if (MIMEUtils.getInstance().isImage(str[j])) {
                        // Correction image URLs are used as they are, without the query stripping
                        // and ".view" suffix applied to the student's images.
                        pics.add(str[j]);
                    }else{
                        others.add(str[j]);
                    }
                }
                if(pics.size() > 0){
                    holder.approvePicGrid.setVisibility(View.VISIBLE);
                    GridAdapter adapter = new GridAdapter(context, pics);
                    holder.approvePicGrid.setAdapter(adapter);
                }else{
                    holder.approvePicGrid.setVisibility(View.GONE);
                }
                if(others.size()>0){
                    holder.approveOtherList.setVisibility(View.VISIBLE);
                    NoScrollListAdapter noScrollListAdapter = new NoScrollListAdapter(context,others);
                    holder.approveOtherList.setAdapter(noScrollListAdapter);
                }else{
                    holder.approveOtherList.setVisibility(View.GONE);
                }

                holder.approvePicGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(context, BxGallery.class);
                        intent.putExtra("org.boxiao.IMAGES", (ArrayList<String>) pics);

                        intent.putExtra("org.boxiao.IMAGE_POSITION", position);
                        intent.putExtra("org.boxiao.IMAGE_SIZE", context.getResources().getDimensionPixelSize(R.dimen.view_80dp));
                        context.startActivity(intent);
                    }});
            }else {
                holder.approveOtherList.setVisibility(View.GONE);
                holder.approvePicGrid.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Builds the label from evaluationId: 1, 2, 3 and 4 each append a fixed prefix, and 2 and 4
     * share the same prefix. Any other id appends no prefix. If the JSON cannot be parsed or is
     * empty, the exception is printed and only the prefix is returned. Example: id 3 with
     * {"s":"90"} yields the score prefix followed by 90.
     */
    private String formatEvaluation(int evaluationId, String evaluationValue){
        StringBuilder sb = new StringBuilder();
        switch(evaluationId){
            case 1:
                sb.append("星级:");
                break;
            case 2:
                sb.append("等级:");
                break;
            case 3:
                sb.append("分数:");
                break;
            case 4:
                sb.append("等级:");
                break;
        }
        // the value is a JSON object; its first entry holds the evaluation
        try {
            JSONObject jso = new JSONObject(evaluationValue);
            // Only the first key the iterator returns is used; an empty object makes next() throw
            // NoSuchElementException, which the catch below absorbs.
            String key = jso.keys().next().toString();
            sb.append(jso.getString(key));
        }catch(Exception e){
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Holds every view one row binds. Instances live in the row's tag for the lifetime of that row
     * view.
     */
    public class ViewHolder {
        NoScrollGridView picGrid,approvePicGrid;
        TextView author, startTime, content, approveTime, approveScore, approveContent;
        NoScrollListView otherList,approveOtherList;
        View approveLayout;
        Button againButton;
    }

}
