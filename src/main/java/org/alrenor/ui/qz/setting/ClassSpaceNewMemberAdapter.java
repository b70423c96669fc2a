/*
 * Fills a list that mixes section headers and applicant rows, and lets the user approve an
 * applicant from a row. items holds Strings for headers and SpaceNewMemberBean objects for
 * members; getItemViewType chooses by that, and getView inflates or recycles the matching holder
 * and fills it. Tapping agree shows a progress dialog and posts a review for that user to the
 * class. On success it flags the activity's result as changed and has the activity reload
 * applicants; on failure it shows the response as an error.
 */
package org.alrenor.ui.qz.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.SpaceNewMemberBean;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.ui.common.BXProgressDialog;

public class ClassSpaceNewMemberAdapter extends BaseAdapter {

    /**
     * Source of the inflater and strings, and receiver of toasts, the resultChanged flag and the
     * reload call after a review.
     */
    private ClassSpaceNewMemberActivity activity;
    /**
     * Kept by reference, so the caller's changes to this list are what the rows show.
     */
    private List<Object> items;
    /**
     * Holds only the dialog of the latest agree request; both callbacks cancel it.
     */
    private BXProgressDialog progressDialog;
    /**
     * Supplies the class id the review request is sent for.
     */
    private ClazzBean clazz;

    static class ViewHolder {

        @InjectView(R.id.classspace_image)
        ImageView classSpaceImage;
        @InjectView(R.id.full_name)
        TextView fullName;
        @InjectView(R.id.classspace_description)
        TextView classSpaceDescription;
        @InjectView(R.id.has_added)
        TextView hasAdded;
        @InjectView(R.id.agree)
        TextView agree;

        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    static class HeaderViewHolder {
        @InjectView(R.id.header_time)
        TextView headerTime;

        public HeaderViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    public ClassSpaceNewMemberAdapter(ClassSpaceNewMemberActivity context, List<Object> datas, ClazzBean clazz) {
        this.activity = context;
        this.items = datas;
        this.clazz = clazz;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are drawn.
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items == null ? null : this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow position, so a row's id changes when rows above it are added or removed.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        HeaderViewHolder headerHolder = null;
        ViewHolder holder = null;
        // The list only hands back a recycled view of the same type, which is why the tag casts
        // below match the layout.
        final int type = this.getItemViewType(position);
        if (view == null) {
            switch (type) {
            case 0:
                view = LayoutInflater.from(this.activity).inflate(R.layout.activity_classspace_newmember_header_item, null);
                headerHolder = new HeaderViewHolder(view);
                view.setTag(headerHolder);
                break;
            case 1:
                view = LayoutInflater.from(this.activity).inflate(R.layout.activity_classspace_newmember_content_item, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
                break;
            }
        } else {
            switch (type) {
            case 0:
                headerHolder = (HeaderViewHolder) view.getTag();
                break;
            case 1:
                holder = (ViewHolder) view.getTag();
                break;
            }
        }

        final Object item = this.getItem(position);
        switch (type) {
        case 0:
            // Header rows show the String item as is.
            headerHolder.headerTime.setText(item.toString());
            break;
        case 1:
            final SpaceNewMemberBean spaceNewMemberBean = (SpaceNewMemberBean) item;
            holder.fullName.setText(spaceNewMemberBean.getFullName());
            holder.classSpaceDescription.setText(spaceNewMemberBean.getDescription());

            // Status "0" shows the agree button; any other value, null included, shows the
            // already-added label instead.
            if ("0".equals(spaceNewMemberBean.getStatus())) {
                holder.agree.setVisibility(View.VISIBLE);
                holder.hasAdded.setVisibility(View.GONE);
            } else {
                holder.agree.setVisibility(View.GONE);
                holder.hasAdded.setVisibility(View.VISIBLE);
            }

            // Set on every bind because the view is reused for other positions; the old listener
            // is replaced.
            holder.agree.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reads whatever item sits at this position when the tap happens, not the bean
                    // bound earlier.
                    SpaceNewMemberBean item2 = (SpaceNewMemberBean) ClassSpaceNewMemberAdapter.this.getItem(position);
                    ClassSpaceNewMemberAdapter.this.agreeMember(item2);

                }
            });
            break;
        default:
            break;
        }
        return view;
    }

    private void agreeMember(final SpaceNewMemberBean item) {
        this.progressDialog = new BXProgressDialog(this.activity, this.activity.getString(R.string.tip_agreeing));
        // Outside taps can't close the dialog, so it stays up until a callback cancels it.
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.show();

        RequestParams params = new RequestParams();
        // The request carries _method=PUT next to userId.
        params.put("_method", "PUT");
        params.put("userId", item.getUserId());
        AsyncHttpHelper.postClassApplicantReview(new BxTextHttpResponseHandler() {

            @Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				super.onSuccess(statusCode, headers, response);
				ClassSpaceNewMemberAdapter.this.progressDialog.cancel();

				// Marks that the applicant list changed before asking the activity to reload it.
				ClassSpaceNewMemberAdapter.this.activity.resultChanged = true;
				ClassSpaceNewMemberAdapter.this.activity.showToast(R.string.tip_agree);
				ClassSpaceNewMemberAdapter.this.activity.loadApplicants();
			}

            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                    Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                ClassSpaceNewMemberAdapter.this.progressDialog.cancel();
                // The server's response text becomes the error toast.
                ClassSpaceNewMemberAdapter.this.activity.showErrorToast(response);
            }
        }, params, this.clazz.getClazzId());

    }

    // String items are section headers, everything else is a member row.
    @Override
    public int getItemViewType(int position) {
        // Decides the row type from the item's class, not its position.
        Object item = this.getItem(position);
        return item instanceof String ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, 0 and 1, so headers and member rows
        // are recycled separately.
        return 2;
    }
}
