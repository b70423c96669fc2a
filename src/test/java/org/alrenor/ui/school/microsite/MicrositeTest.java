package org.alrenor.ui.school.microsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.school.School;
import org.alrenor.ui.school.microsite.model.MicrositeModel;
import org.alrenor.wxapi.WXEntryActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Microsites: the followed list, search, a site's page, follow and share. */
@RunWith(RobolectricTestRunner.class)
public class MicrositeTest {

	@SuppressWarnings("unchecked")
	static List<MicrositeModel> sites(Object screen, String field) {
		return (List<MicrositeModel>) School.field(screen, field);
	}

	static boolean has(List<MicrositeModel> list, String title) {
		for (MicrositeModel m : list) {
			if (title.equals(m.getSiteTitle())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The web view starts the last loaded page, and what the script MicrositeView runs when it has
	 * loaded hands to its bridge (the host's web view runs no script): each meta tag's content the
	 * page has.
	 */
	static void pageFinished(MicrositeView view) throws Exception {
		String url = shadowOf(view.webView).getLastLoadedUrl();
		shadowOf(view.webView).getWebViewClient().onPageStarted(view.webView, url, null);
		java.io.InputStream in = new java.net.URL(url).openStream();
		String page = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		String[][] bridge = { { "detail_category", "setDetailCategory" }, { "detail_address", "setDetailAddress" },
				{ "sharing_address", "setSharingAddress" }, { "title", "setSharingTitle" },
				{ "description", "setSharingDesc" }, { "icon", "setSharingIcon" }, { "viewScope", "setViewScope" } };
		for (String[] b : bridge) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("<meta name=\"" + b[0] + "\" content=\"([^\"]*)\"")
					.matcher(page);
			if (m.find()) {
				MicrositeView.class.getMethod(b[1], String.class).invoke(view, m.group(1));
			}
		}
		School.until(() -> true);
	}

	@Test
	public void parentFindsFollowsAndSharesASite() throws Exception {
		BoXiao main = Robolectric.buildActivity(BoXiao.class, School.login("13900000002", "parent1")).setup().get();
		School.until(() -> main.findViewById(R.id.pubSub) != null);
		main.findViewById(R.id.pubSub).performClick();
		final Microsite mine = School.start(School.next(main, Microsite.class));
		School.until(() -> has(sites(mine, "items"), "School news"));
		assertEquals(1, sites(mine, "items").size());

		mine.findViewById(R.id.right_1).performClick();
		final android.content.Intent toSearch = School.next(mine, MicrositeSearch.class);
		final MicrositeSearch search = School.start(toSearch);
		School.until(() -> sites(search, "results").size() == 3);
		EditText key = (EditText) search.findViewById(R.id.keyWord);
		key.setText("libr");
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		School.until(() -> sites(search, "results").size() == 1 && has(sites(search, "results"), "Library"));
		ListView list = (ListView) search.findViewById(R.id.listview);
		list.performItemClick(null, 1, 1);
		final android.content.Intent toView = School.next(search, MicrositeView.class);
		final MicrositeView view = School.start(toView);
		assertEquals("http://ms.schoolapp.example:18082/bxc-subscribe/site/s2/info.html",
				shadowOf(view.webView).getLastLoadedUrl());

		// the site's info page offers following; following stores it on the server
		pageFinished(view);
		view.findViewById(R.id.right_1).performClick();
		Dialog follow = ShadowDialog.getLatestDialog();
		follow.findViewById(R.id.btn1).performClick();
		School.until(() -> shadowOf(view).getResultCode() == 15);
		// the result goes back through the search to the list, which reloads from the server
		shadowOf(search).receiveResult(toView, 15, null);
		shadowOf(mine).receiveResult(toSearch, shadowOf(search).getResultCode(), null);
		School.until(() -> has(sites(mine, "items"), "Library"));

		// and unfollowing takes it off again
		view.findViewById(R.id.right_1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn1).performClick();
		School.until(() -> "0".equals(((MicrositeModel) School.field(view, "model")).getIsSubscribed()));
		mine.onRefresh();
		School.until(() -> !has(sites(mine, "items"), "Library"));

		// a followed site's content page offers sharing: the share dialog hands on to the WeChat screen
		((ListView) mine.findViewById(R.id.listview)).performItemClick(null, 1, 1);
		final MicrositeView content = School.start(School.next(mine, MicrositeView.class));
		pageFinished(content);
		content.findViewById(R.id.right_1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_wx_friend).performClick();
		android.content.Intent share = School.next(content, WXEntryActivity.class);
		assertTrue(share.getBooleanExtra("isSend", true) == false);
		assertEquals("School news", share.getStringExtra("title"));
		assertTrue(share.getStringExtra("detailAddress").endsWith("?bxc_from=" + Uri.encode("李雷家长")));

		// a page of another site that the content links to cannot use the bridge
		shadowOf(content.webView).getWebViewClient().onPageStarted(content.webView, "http://other.example/page", null);
		content.setDetailCategory("1");
		content.setSharingAddress("http://other.example/page");
		School.until(() -> true);
		assertEquals("3", School.field(content, "detailCategory"));
		assertTrue(!"http://other.example/page".equals(School.field(content, "sharingAddress")));
	}
}
