/*
 * Lists students who have not submitted their homework. Each row shows the student's avatar and
 * name, with buttons to text or call the student's phone number. getView binds the shared
 * HomeworkSubmitListModel type, loads the avatar through ImageLoader, and wires both buttons to
 * platform intents built from the phone number. Rows without a number have their click handlers
 * cleared.
 */
package org.alrenor.ui.school.homework.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.alrenor.R;
import org.alrenor.ui.school.homework.model.HomeworkSubmitListModel;

public class HomeworkUncommitListAdapter extends BaseAdapter {
    /**
     * Caller's list, not copied; null counts as empty.
     */
    private List<HomeworkSubmitListModel> models;
    private Context context;
   
    public HomeworkUncommitListAdapter(Context cxt, List<HomeworkSubmitListModel> data){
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
            view = LayoutInflater.from(context).inflate(R.layout.homework_uncommitted_list_item, null);
            holder.icon = (ImageView)view.findViewById(R.id.icon);
            holder.name = (TextView)view.findViewById(R.id.name);
            holder.smsButton = (Button)view.findViewById(R.id.sms);
            holder.callButton = (Button)view.findViewById(R.id.call);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }
        HomeworkSubmitListModel model = models.get(pos);
        holder.name.setText(model.getName());
        String url = model.getAvatarUrl();
        if(!TextUtils.isEmpty(url)){
            ImageLoader.getInstance().displayImage(url, holder.icon);
        } else {
            // Cancelling the pending load keeps a recycled row's earlier avatar request from
            // replacing the default image.
            ImageLoader.getInstance().cancelDisplayTask(holder.icon);
            holder.icon.setImageResource(R.drawable.default_avatar);
        }
        // Declared final so both click listeners can capture this row's number.
        final String phone = model.getPhoneNo();
        if(!TextUtils.isEmpty(phone)) {
            holder.smsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent2 = new Intent();
                    intent2.setAction(Intent.ACTION_SENDTO);
                    // ACTION_SENDTO with an smsto: URI targets messaging apps, and the empty
                    // sms_body starts the message blank.
                    intent2.setData(Uri.parse("smsto:" + phone));
                    intent2.putExtra("sms_body", "");
                    context.startActivity(intent2);
                }
            });
            holder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // ACTION_CALL starts the call directly instead of opening the dialer, and the
                    // platform requires the CALL_PHONE permission for it.
                    intent.setAction(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + phone));
                    context.startActivity(intent);
                }
            });
        } else {
            // a recycled row must not keep the previous student's number
            holder.smsButton.setOnClickListener(null);
            holder.callButton.setOnClickListener(null);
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
        public Button smsButton;
        public Button callButton;
    }
}
