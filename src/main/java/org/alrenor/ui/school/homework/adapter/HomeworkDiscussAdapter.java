/*
 * Renders each discussion post of a homework thread as a list row, taking its context, callbacks
 * and shared input controls from the hosting BbsBase. getView binds a recycled ViewHolder to one
 * HomeworkDiscussListModel: the avatar, the time, a delete action, the users who liked the post,
 * HTML content with a user link, an image grid, nested replies and a pop-up menu. Links made by
 * buildUserLink go through setHtmlText, which swaps each URLSpan for MyURLSpan so that a tap
 * reaches this adapter instead of launching the URL. Comparisons with bbsBase.replyToName decide
 * which actions the current viewer sees.
 */
package org.alrenor.ui.school.homework.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alrenor.R;
import org.alrenor.ui.common.PopMenuDialog;
import org.alrenor.ui.file.BxGallery;
import org.alrenor.ui.qz.QzMemberDetail;
import org.alrenor.ui.school.homework.BbsBase;
import org.alrenor.ui.school.homework.model.HomeworkDiscussListModel;
import org.alrenor.ui.school.homework.model.Reply;
import org.alrenor.ui.school.homework.model.SupportUser;
import org.alrenor.ui.school.homework.view.NoScrollGridView;
import org.alrenor.ui.school.homework.view.NoScrollListView;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.MIMEUtils;
import org.alrenor.utils.TimeUtils;

public class HomeworkDiscussAdapter extends BaseAdapter {

	String className = this.getClass().getName();
	/**
	 * Backing list, kept by reference rather than copied, so changes to it show once the adapter
	 * is notified.
	 */
	private List<HomeworkDiscussListModel> models;

	/**
	 * Replaced on every menu tap; its own click listener reads this field to dismiss it.
	 */
	private PopMenuDialog popMenu;
	private BbsBase bbsBase;

	@Override
	public Object getItem(int position) {
		return getModel(position);
	}

	/**
	 * The BbsBase serves as the inflation and intent context and as the target of every row
	 * callback.
	 */
	public HomeworkDiscussAdapter(BbsBase cxt, List<HomeworkDiscussListModel> data) {
		models = data;
		bbsBase = cxt;
	}

	@Override
	public int getCount() {
		return models == null ? 0 : models.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int ___pos, View view, ViewGroup parent) {
		ViewHolder holder;

		// Views are looked up only when a row is first inflated and are cached in the tag for
		// recycled rows.
		if (view == null) {
			holder = new ViewHolder();
			// Inflated without a parent, so the layout_ attributes on the item root are not
			// applied.
			view = LayoutInflater.from(bbsBase).inflate(
					R.layout.homework_discuss_item, null);
			holder.replyLayout = (LinearLayout) view
					.findViewById(R.id.llo_reply);
			holder.replyIcon = (ImageView) view.findViewById(R.id.img_reply);

			holder.avatarView = (ImageView) view.findViewById(R.id.icon);
			holder.praiseIcon = (ImageView) view.findViewById(R.id.img_praise);
			holder.menuIcon = (ImageView) view.findViewById(R.id.img_menu);

			holder.contentView = (TextView) view.findViewById(R.id.textview_1);
			holder.supportView = (TextView) view.findViewById(R.id.textview_2);
			holder.timeView = (TextView) view.findViewById(R.id.time);
			holder.deleteView = (TextView) view.findViewById(R.id.delete);
			holder.photoGrid = (NoScrollGridView) view.findViewById(R.id.grid);
			holder.replyList = (NoScrollListView) view
					.findViewById(R.id.no_scroll_listview);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Set to true when the post has likers or replies, and read at the end to show or hide the
		// reply area.
		boolean isShowReply = false; // 控制是否显示回复图标

		final HomeworkDiscussListModel model = getModel(___pos);

		model.getPostUserId();

		// 处理头像
		if (model.getQzMember() != null) {
			ImageLoader.getInstance().displayImage(model.getQzMember().getAvatarUrlPre(), holder.avatarView);
		} else {
			// A recycled row may still have a pending load from an earlier post, and that load
			// would overwrite the default avatar.
			ImageLoader.getInstance().cancelDisplayTask(holder.avatarView);
			holder.avatarView.setImageResource(R.drawable.default_avatar);
		}

		// 处理时间
		holder.timeView.setText(TimeUtils.formatDateMinute(model.getPostTime()));
		// 显示删除按钮
		if (bbsBase.replyToName.equals(model.getPostUserId())) {
			// The delete action is visible only when the viewer's replyToName equals the poster's
			// id.
			holder.deleteView.setVisibility(View.VISIBLE);
		} else {
			holder.deleteView.setVisibility(View.GONE);
		}
		// The listener is attached whatever the visibility and passes the post id to
		// bbsBase.onReplyResult.
		holder.deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bbsBase.onReplyResult(model.getId());
			}
		});

		// 点赞用户列表
		if (model.getSupportUsers() != null && model.getSupportUsers().size() > 0) {
			// Likers alone are enough to open the reply area, even when the post has no replies.
			isShowReply = true;
			holder.praiseIcon.setVisibility(View.VISIBLE);
			holder.supportView.setVisibility(View.VISIBLE);
			showSupportUsers(holder.supportView, model.getSupportUsers());
		} else {
			holder.praiseIcon.setVisibility(View.GONE);
			holder.supportView.setVisibility(View.GONE);
		}
		// 内容
		setHtmlText(holder.contentView,
				buildUserLink(model.getPostUserName(), model.getId()));
		// The plain post text is appended after the name link and starts on its own line; the link
		// spans stay in place.
		holder.contentView.append("\n" + model.getContent().getText());
		// 图片
		if (model.getContent().getPhotos() != null
				&& model.getContent().getPhotos().size() > 0) {
			holder.photoGrid.setVisibility(View.VISIBLE);
			ArrayList<String> urls = model.getContent().getPhotos();
			final ArrayList<String> urls2 = new ArrayList<String>();
			// Only URLs that MIMEUtils accepts as images reach the grid and the gallery, so a
			// tapped grid position indexes urls2 directly.
			for (String url : urls) {
				if (MIMEUtils.getInstance().isImage(url)) {
					urls2.add(url);
				}
			}
			holder.photoGrid.setAdapter(new GridAdapter(bbsBase, urls2));
			holder.photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					Intent i = new Intent(bbsBase, BxGallery.class);
					i.putExtra("org.boxiao.IMAGES", urls2);
					i.putExtra("org.boxiao.IMAGE_POSITION", pos);
					i.putExtra("org.boxiao.IMAGE_SIZE", bbsBase.getResources().
							getDimensionPixelSize(R.dimen.view_80dp));
					bbsBase.startActivity(i);
				}
			});
		} else {
			holder.photoGrid.setVisibility(View.GONE);
		}
		// 回复
		final List<Reply> replys = model.getReply();
		// Each row gets a fresh reply adapter bound to this post's id.
		if (replys != null && replys.size() > 0) {
			isShowReply = true;
			holder.replyList.setVisibility(View.VISIBLE);
			holder.replyList.setAdapter(new DiscussListviewItemAdapter(bbsBase, replys, model.getId()));
			holder.replyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					Reply reply = replys.get(position);
					// A tap acts only on the viewer's own reply, passing the post id and
					// reply.getT() to bbsBase.onDiscussPosted.
					if (bbsBase.replyToName.equals(reply.getI())) {
						// 点击回复
				        bbsBase.onDiscussPosted(model.getId(), reply.getT());
					}
				}
			});
		} else {
			holder.replyList.setVisibility(View.GONE);
		}

		holder.menuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Evaluated at tap time, so the menu reflects the like state the model has at that
				// moment.
				final boolean isSupport = model
						.isSupportUser(bbsBase.replyToName);
				popMenu = new PopMenuDialog(bbsBase, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popMenu.dismiss();
						switch (v.getId()) {
						case R.id.llo_reply:
							StringBuilder temp = new StringBuilder(bbsBase
									.getResources().getString(R.string.reply));
							temp.append(" ").append(model.getPostUserName());
							// Makes the shared input box reply to this post: it clears the box,
							// tags it with the post id and sets the hint to "reply" plus the
							// poster name, then toggles the soft keyboard.
							bbsBase.emptyView.setVisibility(View.VISIBLE);
							bbsBase.inputEdit.setFocusable(true);
							bbsBase.inputEdit.requestFocus();
							bbsBase.inputEdit.setText("");
							bbsBase.inputEdit.setTag(model.getId());
							bbsBase.inputEdit.setHint(temp.toString());
							((InputMethodManager) bbsBase
									.getSystemService(Context.INPUT_METHOD_SERVICE))
									.toggleSoftInput(0,
											InputMethodManager.HIDE_NOT_ALWAYS);
							break;
						case R.id.llo_praise:
							// When the viewer already likes the post, the id goes to onDataLoaded;
							// otherwise it goes to onLoadFailed.
							if (isSupport) {
								bbsBase.onDataLoaded(model.getId());
							} else {
								bbsBase.onLoadFailed(model.getId());
							}
							break;
						}
					}
				}, isSupport);
				popMenu.showAsDropDown(v);
			}
		});

		// Both reply widgets follow the flag set by the liker and reply branches above.
		if (isShowReply) {
			holder.replyLayout.setVisibility(View.VISIBLE);
			holder.replyIcon.setVisibility(View.VISIBLE);
		} else {
			holder.replyLayout.setVisibility(View.GONE);
			holder.replyIcon.setVisibility(View.GONE);
		}

		//点击头像查看通讯录信息
		holder.avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no member attached, a tap on the avatar does nothing.
				if (model.getQzMember() != null) {
					Intent intent = new Intent(bbsBase,QzMemberDetail.class);
					intent.putExtra("QzMember", model.getQzMember());
					bbsBase.startActivity(intent);
				}
			}
		});
		return view;
	}

	public HomeworkDiscussListModel getModel(int position) {
		// Returns null only when no list was supplied, and getCount is then 0.
		return models == null ? null : models.get(position);
	}

	/**
	 * 设置Html文本
	 */
	private void setHtmlText(TextView tv, String htmlText) {
		tv.setText(Html.fromHtml(htmlText));
		// Without LinkMovementMethod, the ClickableSpans set below would not receive taps.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence text = tv.getText();
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) tv.getText();
			URLSpan[] urls = sp
					.getSpans(0, end, URLSpan.class);
			// The copy is stripped of every span, including any non-link styling from the HTML, so
			// only the MyURLSpans added below remain.
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			style.clearSpans();// should clear old spans
			for (URLSpan url : urls) {

				// Each replacement covers the same start and end as the URLSpan it replaces.
				MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
				style.setSpan(myURLSpan, sp.getSpanStart(url),
						sp.getSpanEnd(url),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			tv.setText(style);
		}
	}

	/**
	 * 显示点赞用户
	 */
	private void showSupportUsers(TextView tv, List<SupportUser> list) {
		// Joins the linked names with "、"; for example, three likers give link1、link2、link3, and
		// each link keeps its own trailing space.
		StringBuilder sb = new StringBuilder("");
		for (int i = 0, size = list.size(); i < size; i++) {
			final SupportUser user = list.get(i);
			sb.append(buildUserLink(user.getFullName(), user.getUserId()));
			if (i != size - 1) {
				sb.append("、");
			}
		}
		setHtmlText(tv, sb.toString());
	}

	/**
	 * 构建用户跳转链接
	 */
	private String buildUserLink(String userName, String userId) {
		StringBuilder result = new StringBuilder(
				"<a href=\"alrenor://userid/");
		result.append(htmlEncode(userId)).append("\">")
				.append(htmlEncode(userName)).append("</a> ");
		return result.toString();
	}

	private static String htmlEncode(String s) {
		// A null value becomes the literal text "null" instead of throwing.
		return s == null ? "null" : TextUtils.htmlEncode(s);
	}

	/**
	 * 自定义URLSpan
	 */
	private class MyURLSpan extends ClickableSpan {

		private String url;

		MyURLSpan(String url) {
			this.url = url;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// The fixed colour is kept only for URLs under the userid/reply/ prefix; every other
			// link takes the paint's default link colour.
			ds.setColor(Color.argb(255, 57, 107, 95));
			if (!url.startsWith("alrenor://userid/reply/")) {
				ds.setColor(ds.linkColor);
			}
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View widget) {
			// For reply URLs, the part after a fixed prefix length is split into key/value pairs
			// on "&" and "="; a parameter without "=" makes pair[1] throw.
			LogUtils.debug("", "mUrl=" + url);
			if (url.startsWith("alrenor://userid/reply")) {
				Map<String, String> map = new HashMap<String, String>();
				String params = url.substring(23, url.length());
				String[] ps = params.split("&");
				for (String param : ps) {
					String[] pair = param.split("=");
					map.put(pair[0], pair[1]);
				}
			}
		}
	}

	/**
	 * Caches the row's child views so that getView does not repeat findViewById on recycled rows.
	 */
	class ViewHolder {
		public LinearLayout replyLayout;
		public ImageView replyIcon;
		public ImageView avatarView;
		public ImageView praiseIcon;
		public ImageView menuIcon;
		public TextView contentView;
		public TextView supportView;
		public TextView timeView;
		public TextView deleteView;
		public NoScrollGridView photoGrid;
		public NoScrollListView replyList;
	}

}
