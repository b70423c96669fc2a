package org.alrenor.ui.school.microsite.adapter;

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
import org.alrenor.ui.school.microsite.model.MicrositeModel;

/**
 * List adapter for microsite rows. Each row is reused through a ViewHolder kept in the view's tag,
 * so every field set here must be set on every bind.
 */
public class MicrositeAdapter extends BaseAdapter {

	private List<MicrositeModel> models;

	private Context context;

	@Override
	public Object getItem(int position) {
		return getModel(position);
	}

	public MicrositeAdapter(Context cxt, List<MicrositeModel> data) {
		this.models = data;
		this.context = cxt;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows instead of failing.
		return models == null ? 0 : models.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.microsite_item,
					null);
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.title = (TextView) view.findViewById(R.id.name);
			holder.content = (TextView) view.findViewById(R.id.content);
			holder.unread = (TextView) view.findViewById(R.id.unread);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		MicrositeModel model = getModel(pos);
		String url = model.getSiteIconUrl();
		String title = model.getSiteTitle();
		String content = model.getSiteTitle();
		// A null or empty icon URL leaves a reused row showing the image it already had.
		if (!TextUtils.isEmpty(url)) {
			ImageLoader.getInstance().displayImage(url, holder.icon);
		}
		if (!TextUtils.isEmpty(title)) {
			holder.title.setText(title);
		}
		if (!TextUtils.isEmpty(content)) {
			holder.title.setText(content);
		}
		// Any status above zero shows the unread marker. Both branches set visibility because rows
		// are recycled.
		if (model.getStatus() > 0) {
			holder.unread.setVisibility(View.VISIBLE);
		} else {
			holder.unread.setVisibility(View.GONE);
		}
		return view;
	}

	public MicrositeModel getModel(int pos) {
		// Returns null only when there is no list. An out-of-range position still throws from
		// List.get.
		return models == null ? null : models.get(pos);
	}

	private static class ViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView content;
		public TextView unread;
	}

}
