/*
 * Shared base for a discussion-list screen: subclasses hold the homework, the loaded discussion
 * entries, the list view with its adapter and empty view, a progress dialog, the reply input with
 * its text and the name being replied to. The four abstract callbacks each take the raw result
 * text of an operation.
 */
package org.alrenor.ui.school.homework;

import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.pull2listview.XListView;
import org.alrenor.ui.school.homework.adapter.HomeworkDiscussAdapter;
import org.alrenor.ui.school.homework.model.HomeworkDiscussListModel;
import org.alrenor.ui.school.homework.model.HomeworkListModel;

public abstract class BbsBase extends BaseActivity {
	public HomeworkListModel homework;
	public List<HomeworkDiscussListModel> discussList = new ArrayList<HomeworkDiscussListModel>();
	public View emptyView;
	public XListView listView;
	public HomeworkDiscussAdapter discussAdapter;
	public BXProgressDialog progressDialog = null;
	public EditText inputEdit;
	public String inputText = "";
	/**
	 * Default page size for list requests is 20 entries.
	 */
	public int pageSize = 20;
	public String replyToName;

	/**
	 * Each subclass parses the raw result text itself; this class does nothing with it.
	 */
	public abstract void onDataLoaded(String result);

	public abstract void onReplyResult(String result);

	public abstract void onLoadFailed(String result);

	public abstract void onDiscussPosted(String status, String message);
}
