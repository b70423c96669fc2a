/*
 * Builds the rows of the join-request list from the list owned by JoinQzVerify. Each row shows the
 * applicant's name and an action view whose look depends on the request status: 0 gets a button
 * that opens a two-button dialog, while 1 and 2 show agreed or disagreed text. The dialog buttons
 * call back into JoinQzVerify.verifyRequest with "1" or "2" and the request id, so the activity
 * does the network call and the reload.
 */
package org.alrenor.ui.qz;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.JoinQzRequest;
import org.alrenor.ui.common.DoubleButtonDialog2;

public class JoinQzVerifyAdapter extends BaseAdapter {

    /**
     * The same list object as the activity's requests, so appends there show up here after
     * notifyDataSetChanged.
     */
    private List<JoinQzRequest> data;
    private JoinQzVerify activity;
    /**
     * Holds the most recently opened dialog so its own button listeners can cancel it.
     */
    private DoubleButtonDialog2 dialog;

    public JoinQzVerifyAdapter(List<JoinQzRequest> data_, JoinQzVerify activity_) {
        data = data_;
        activity = activity_;
    }

    @Override
    public int getCount() {
        // A null list yields no rows instead of failing.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows read their request straight from data in getView, so this item lookup returns
        // nothing.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row reuses the ViewHolder stored in its tag, avoiding repeated findViewById
        // calls.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(activity)
                    .inflate(R.layout.join_qz_verify_item, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.action = (TextView) convertView.findViewById(R.id.action);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        final JoinQzRequest bean = data.get(position);
        final String userName = bean.getUserName();
        holder.name.setText(userName);
        int status = bean.getStatus();
        // Cleared first because a recycled row may still carry a listener from a pending request;
        // only status 0 installs a new one.
        holder.action.setOnClickListener(null);
        if (status == 0) {
            holder.action.setText("操作");
            holder.action.setTextColor(activity.getResources().getColor(R.color.white));
            holder.action.setBackgroundDrawable(activity.getResources()
                    .getDrawable(R.drawable.selector_login_btn));
            holder.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // bean and userName are final so the dialog listeners act on this row's
                    // request even if the row is later recycled; the first button approves and the
                    // second rejects.
                    dialog = new DoubleButtonDialog2(activity, "班成员审批", userName + "申请加入班!", new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The dialog closes before verifyRequest, which opens the activity's
                            // progress dialog.
                            dialog.cancel();
                            activity.verifyRequest("1", String.valueOf(bean.getId()));
                        }
                    }, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                            activity.verifyRequest("2", String.valueOf(bean.getId()));
                        }
                    });
                    dialog.show();
                }
            });
        } else if (1 == status) {
            // The transparent background replaces the button drawable a recycled pending row may
            // have set, here and for status 2.
            holder.action.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
            holder.action.setText(R.string.agree);
            holder.action.setTextColor(activity.getResources().getColor(R.color.gray2));
        } else if (2 == status) {
            holder.action.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
            holder.action.setText(R.string.disagree);
            holder.action.setTextColor(activity.getResources().getColor(R.color.gray2));
        }

        return convertView;
    }

    class ViewHolder {
        ImageView icon;
        TextView name;
        TextView action;
    }
}
