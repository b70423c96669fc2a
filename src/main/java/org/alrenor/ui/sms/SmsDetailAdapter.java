/*
 * Binds one conversation's messages to rows of sms_detail_listitem. Every row holds both a peer
 * area and an own area, and sendByMe chooses which one is shown. Own messages use the signed-in
 * user's avatar URL, read once at construction; peer messages use the URL passed in. Avatars load
 * with the default avatar shown while loading, for an empty URI and on failure. Times are hidden
 * when the formatted string is empty.
 */
package org.alrenor.ui.sms;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import org.alrenor.R;
import org.alrenor.model.SmsBean;
import org.alrenor.utils.TimeUtils;

public class SmsDetailAdapter extends BaseAdapter {

	private SmsDetailsActivity activity;
	private ArrayList<SmsBean> smsList;
	private ImageLoader imageLoader;
	private String myAvatarUrl, hisAvatarUrl;

	private DisplayImageOptions options;

	public SmsDetailAdapter(SmsDetailsActivity cxt,
	                        ArrayList<SmsBean> data, String hisAvatarUrl) {
		activity = cxt;
		smsList = data;
		this.hisAvatarUrl = hisAvatarUrl;
		// Read once from the activity's user info; later changes there do not reach this adapter.
		this.myAvatarUrl = cxt.getUserInfo().getData().getBxc_user()
				.getAvatarUrlPre();
		imageLoader = ImageLoader.getInstance();
		// Empties the shared loader's memory cache, as RecentSmsAdapter also does on creation.
		imageLoader.clearMemoryCache();
		// EXACTLY_STRETCHED scales each avatar to the target view's size. RGB_565 stores 2 bytes
		// per pixel, against 4 for ARGB_8888, and drops alpha. Loaded images are cached both in
		// memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_avatar)
				.showImageForEmptyUri(R.drawable.default_avatar)
				.showImageOnFail(R.drawable.default_avatar)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	@Override
	public int getCount() {
		return smsList == null ? 0 : smsList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.sms_detail_listitem, null);

			holder = new ViewHolder();
			holder.hisLayout = convertView.findViewById(R.id.hisLl);
			holder.hisContent = (TextView) convertView
					.findViewById(R.id.hisContent);
			holder.hisTime = (TextView) convertView
					.findViewById(R.id.hisTime);
			holder.hisAvatar = (ImageView) convertView
					.findViewById(R.id.hisAvatar);
			holder.myLayout = convertView.findViewById(R.id.myLl);
			holder.myContent = (TextView) convertView
					.findViewById(R.id.myContent);
			holder.myTime = (TextView) convertView
					.findViewById(R.id.myTime);
			holder.myAvatar = (ImageView) convertView
					.findViewById(R.id.myAvatar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SmsBean sms = smsList.get(position);
		String time = TimeUtils.formatTimeRelativeToNow(sms.sendDate);
		// Both areas are toggled in each branch, so a recycled row never shows the previous
		// message's side.
		if (sms.sendByMe) {
			holder.hisLayout.setVisibility(View.GONE);
			holder.myLayout.setVisibility(View.VISIBLE);
			imageLoader.displayImage(myAvatarUrl, holder.myAvatar, options);
			holder.myContent.setText(sms.content);
			holder.myContent.setTag(sms.content);
			// The formatted time must be non-null; an empty one hides the time view so no blank
			// line shows under the message.
			if (time.length() == 0) {
				holder.myTime.setVisibility(View.GONE);
			} else {
				holder.myTime.setVisibility(View.VISIBLE);
				holder.myTime.setText(time);
			}
		} else {
			holder.hisLayout.setVisibility(View.VISIBLE);
			// With a null or empty peer URL, no load is started for hisAvatar.
			if (!TextUtils.isEmpty(hisAvatarUrl)) {
				imageLoader.displayImage(hisAvatarUrl, holder.hisAvatar, options);
			}
			holder.myLayout.setVisibility(View.GONE);
			holder.hisContent.setText(sms.content);
			holder.hisContent.setTag(sms.content);
			if (time.length() == 0) {
				holder.hisTime.setVisibility(View.GONE);
			} else {
				holder.hisTime.setVisibility(View.VISIBLE);
				holder.hisTime.setText(time);
			}
		}

		return convertView;
	}

	class ViewHolder {
		View hisLayout, myLayout;// 他的消息显示区、本人消息显示区
		TextView hisContent, hisTime, myContent, myTime;
		ImageView hisAvatar, myAvatar;
	}
}
