/*
 * Shows the list of incoming friend requests and lets the user accept or reject those that are
 * still pending. Each row shows the requester's avatar, name, request message (or subscription
 * name when there is none) and current result. Tapping the state of a pending row opens a choice
 * dialog. Accept or reject sets the result on the bean, then a background task saves it to the
 * record table, sends the matching XMPP subscription reply, and asks the owning AddFriendsRecord
 * screen to reload its records. The adapter never changes its list itself.
 */
package org.alrenor.ui.im.roster;

import org.alrenor.Constants;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.IMAddFriendRecordTable;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.xmpp.XmppBuddies;

public class AddFriendsRecordAdapter extends BaseAdapter {
	/**
	 * Held by reference. getCount reports 0 when it is null, but getView indexes it directly.
	 */
	private List<IMFriendBean> friends;
	private AddFriendsRecord context;
	/**
	 * One listener is shared by all rows. The row's bean is read back from the tapped view's tag.
	 */
	private View.OnClickListener clickListener;
	private ImageLoader imageLoader;
	private IMAddFriendRecordTable recordTable;
	private XmppBuddies buddies;

	public AddFriendsRecordAdapter(List<IMFriendBean> data, AddFriendsRecord cxt) {
		this.friends = data;
		this.context = cxt;
		BxApplication bxApp = BxApplication.getInstance();
		initClickListener();
		imageLoader = ImageLoader.getInstance();
		recordTable = bxApp.getSingletonManager().addFriendRecordTable;
		buddies = XmppBuddies.getInstance(cxt);
	}

	private void initClickListener() {
		clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is the bean that getView stored when it bound this row as still pending.
				IMFriendBean friend = (IMFriendBean) v.getTag();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(String.format(
						context.getString(R.string.addFriendRequest),
						friend.getName()));
				builder.setItems(R.array.friends_request,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The peer JID is built from the user id and the configured
								// domain. For example, user id 42 becomes "42@" followed by that
								// domain.
								final String from = friend.getUserId()
										+ "@" + Constants.IM.xmppDomain;
								switch (which) {
								case 0:// 同意
									// The in-memory bean is updated first, so updateRequestState
									// on the executor saves the new result.
									friend.setSubscriptionResult(IMFriendBean.SubscriptionResult.yes);
									BxApplication.getInstance()
											.runOnTaskExecutor(new Runnable() {

												@Override
												public void run() {
													// The steps run in order: save the state, send the
													// subscription reply, then reload. loadRecords is
													// called from the executor thread, not the UI
													// thread.
													recordTable
															.updateRequestState(friend);
													buddies.requestSubscription(from);
													context.loadRecords();
												}
											});
									break;
								case 1:// 拒绝
									friend.setSubscriptionResult(IMFriendBean.SubscriptionResult.no);
									BxApplication.getInstance()
											.runOnTaskExecutor(new Runnable() {
												@Override
												public void run() {
													recordTable
															.updateRequestState(friend);
													// Mirrors the accept branch, but sends a denial for
													// the same JID.
													buddies.denySubscription(from);
													context.loadRecords();
												}
											});
									break;
								case 2:// 取消
									break;
								}
								// Runs for every choice, including the third one, which changes
								// nothing.
								dialog.cancel();
							}
						});
				builder.create().show();
			}
		};
	}

	@Override
	public int getCount() {
		return friends != null ? friends.size() : 0;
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
	public View getView(int pos, View view, ViewGroup parent) {
		ViewHolder holder;
		// Rows are reused: the child views are looked up once per new row and kept in the tag.
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(
					R.layout.addfriendsrecord_listitem, null);
			holder.avatar = (ImageView) view.findViewById(R.id.avatar);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.description = (TextView) view
					.findViewById(R.id.description);
			holder.state = (TextView) view.findViewById(R.id.state);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		IMFriendBean bean = friends.get(pos);
		imageLoader.displayImage(bean.getAvatarUrlPre(), holder.avatar);
		holder.name.setText(bean.getName());
		// Falls back to the subscription's display name when the request carries no message.
		if (!TextUtils.isEmpty(bean.getRequestMsg())) {
			holder.description.setText(bean.getRequestMsg());
		} else {
			holder.description.setText(bean.getSubscription().getName());
		}
		holder.state.setText(bean.getSubscriptionResult().getName());
		// Every bind sets both branches because row views are recycled. Accepted rows drop the
		// listener. Pending rows get their current bean as the tag, so a tap always acts on the
		// bean shown.
		if (bean.hasAcceptRequest()) {
			holder.state.setEnabled(false);
			holder.state.setOnClickListener(null);
		} else {
			holder.state.setEnabled(true);
			holder.state.setTag(bean);
			holder.state.setOnClickListener(clickListener);
		}
		return view;
	}

	public static class ViewHolder {
		ImageView avatar;
		TextView name, description, state;
	}
}
