package org.alrenor.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.ClsNoticeDBController;
import org.alrenor.database.QzListTable;
import org.alrenor.model.QZBean;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.common.fragment.TabAiBoXiao;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils4Exception;
import org.json.JSONObject;

/**
 * Work behind the home tab (TabAiBoXiao): the circle list from the circle server and its local
 * copy, the circles' unread counters and the tab badge, pinning a circle, and the home banner
 * (cover) upload.
 */
public class TabIBXController {

	private static final String TAG = "TabIBXController";

	/** Slots of QZBean's unread counters. */
	private static final int UNREAD_NOTICE = 0;
	private static final int UNREAD_CHAT = 1;
	private static final int UNREAD_HOMEWORK = 2;
	private static final int UNREAD_JOIN_REQUEST = 3;

	/**
	 * Fetches the user's circles from the server and replaces the local copy with them. Returns
	 * null when the request fails; a manual refresh then tells the user why.
	 */
	public List<QZBean> fetchQzList(String myUserId, QzListTable qzListTable, boolean isManual) {
		BxApplication app = BxApplication.getInstance();
		List<QZBean> result = null;
		try {
			String str = app.getControllerNet().getCircleList(myUserId);
			JSONObject obj = new JSONObject(str);
			if (obj.getBoolean("status")) {
				result = obj.isNull("data") ? null : JsonTools.jsonToQZList(obj.getString("data"));
				if (result == null) {
					result = new ArrayList<QZBean>();
				}
				qzListTable.clearAll();
				qzListTable.saveAll(result);
			} else if (isManual) {
				ErrorMessageManager.handleError(obj);
			}
		} catch (Exception e) {
			LogUtils4Exception.logException(TAG, e);
			if (isManual) {
				app.showToast(R.string.net_error_tip);
			}
		}
		return result;
	}

	/**
	 * Fills each circle's unread counters (notices, group chats, homework, join requests) and
	 * shows the home tab badge when any circle has something unread. Reads the databases, so it
	 * runs off the UI thread.
	 */
	public void updateUnreadCounts(List<QZBean> qzList, BoXiao activity) {
		ClsNoticeDBController noticeDb = new ClsNoticeDBController(activity);
		UnreadManager unreadManager = UnreadManager.getInstance();
		boolean hasUnread = false;
		for (QZBean qz : new ArrayList<QZBean>(qzList)) {
			int[] counts = new int[4];
			counts[UNREAD_NOTICE] = noticeDb.countUnread(qz.getCircleId());
			counts[UNREAD_CHAT] = QzController.getUnreadCount(qz);
			counts[UNREAD_HOMEWORK] = isFlagSet(unreadManager.getCircleUnread(activity,
					qz.getCircleId())) ? 1 : 0;
			counts[UNREAD_JOIN_REQUEST] = isFlagSet(unreadManager.getBbsUnread(activity,
					qz.getCircleId())) ? 1 : 0;
			qz.setUnReadCnts(counts);
			if (qz.hasUnReadInfo()) {
				hasUnread = true;
			}
		}
		activity.setTab1BadgeVisible(hasUnread);
	}

	private boolean isFlagSet(String flag) {
		return flag != null && flag.length() > 0;
	}

	/**
	 * Recounts the circles' unread counters in the background, then redraws the rows of the list.
	 * Nothing is done while no circle is loaded.
	 */
	public void refreshQzList(final BoXiao activity, final List<QZBean> qzList,
			final ListView listView, final TabAiBoXiao fragment) {
		if (qzList.isEmpty()) {
			return;
		}
		BxApplication.getInstance().runOnBackground(new Runnable() {
			@Override
			public void run() {
				updateUnreadCounts(qzList, activity);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!fragment.isAdded()) {
							return;
						}
						ListAdapter adapter = listView.getAdapter();
						if (adapter instanceof HeaderViewListAdapter) {
							adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
						}
						if (adapter instanceof BaseAdapter) {
							((BaseAdapter) adapter).notifyDataSetChanged();
						}
					}
				});
			}
		});
	}

	/**
	 * Offers to pin the circle to the top of the list, or to unpin it, and reloads the list from
	 * the local copy so the new order shows.
	 */
	public void showTopMenu(final TabAiBoXiao fragment, final QZBean qz) {
		final Context cxt = fragment.getActivity();
		String[] items = { cxt.getString(qz.isToTop() ? R.string.top_no : R.string.top) };
		new AlertDialog.Builder(cxt).setTitle(qz.getName())
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final boolean toTop = !qz.isToTop();
						BxApplication.getInstance().runOnBackground(new Runnable() {
							@Override
							public void run() {
								BxApplication.getInstance().getSingletonManager().qzToTopTable
										.setToTop(qz.getCircleId(), toTop);
								qz.setToTop(toTop);
								fragment.loadQz(false, true);
							}
						});
					}
				}).create().show();
	}

	/**
	 * Sets the home banner. A picture taken or picked (isDefault false) is first uploaded to the
	 * file server; the default banner (isDefault true) is already a URL. The cover is then set on
	 * the user server, kept in the user data and shown in bannerView.
	 */
	public void uploadCover(final BoXiao activity, final String pathOrUrl,
			final ImageView bannerView, final boolean isDefault) {
		final BxApplication app = BxApplication.getInstance();
		app.runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				boolean succ = false;
				String url = pathOrUrl;
				try {
					if (!isDefault) {
						url = null;
						JSONObject upload = new JSONObject(app.getControllerNet()
								.uploadToFileServer(activity, pathOrUrl, "cover"));
						if (upload.getBoolean("status")) {
							JSONObject file = upload.getJSONArray("data").getJSONObject(0);
							if (!file.isNull("url")) {
								url = file.getString("url");
							}
						} else {
							ErrorMessageManager.handleError(upload);
						}
					}
					if (url != null) {
						JSONObject obj = new JSONObject(app.getControllerNet().setCover(url));
						succ = obj.getBoolean("status");
						if (succ) {
							app.userInfo.getData().setCoverUrl(url);
						} else {
							ErrorMessageManager.handleError(obj);
						}
					}
				} catch (Exception e) {
					LogUtils4Exception.logException(TAG, e);
				}
				final String coverUrl = url;
				final boolean result = succ;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result) {
							app.showToast(R.string.upload_photo_success);
							if (isDefault) {
								ImageLoader.getInstance().displayImage(coverUrl, bannerView);
							}
						} else {
							app.showToast(R.string.upload_photo_fail);
						}
					}
				});
			}
		});
	}
}
