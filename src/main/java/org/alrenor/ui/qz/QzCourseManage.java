/*
 * Shows the course list of the circle that QzManager currently holds, and lets that circle's
 * creator, owner or admin add courses or delete one. loadCourses reads the courses from the local
 * course table on the task executor. It passes them through showCourses, which sorts them and
 * rebuilds the list adapter on the UI thread. When the network is up, it also asks QzController to
 * refresh the courses for this activity. Delete mode shares selectedCourses with the adapter,
 * confirms through an alert, and hands the selection to QzController.deleteQzCourses.
 * exitDeleteMode and back both restore the normal buttons.
 */
package org.alrenor.ui.qz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.QzController;
import org.alrenor.database.QzCourseTable;
import org.alrenor.model.QZBean;
import org.alrenor.model.QzCourseBean;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.utils.Utils;

public class QzCourseManage extends BaseActivity implements AdapterView.OnItemClickListener {
	private BxApplication app;
	private QZBean qzBean;
	private QzCourseTable courseTable;
	/**
	 * Assigned only in onCreate for the circle's creator, owner or admin; for other users they
	 * stay null and the buttons keep their layout visibility.
	 */
	private View addButton, deleteButton, okButton;
	private boolean inDeleteMode;
	/**
	 * The same list object is handed to the adapter and to deleteQzCourses; onItemClick keeps at
	 * most one course in it.
	 */
	private List<QzCourseBean> selectedCourses = new ArrayList<QzCourseBean>();
	private QzCourseAdapter adapter;
	/**
	 * Replaced on each showCourses call; onItemClick indexes it by list position, which matches
	 * because the adapter is built from this same list.
	 */
	public List<QzCourseBean> courses;
	private QzCourseAddDialog addDialog;
	private final int defaultRequestCode = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qz_course_manage);

		// The current circle must be set in QzManager before this screen opens; its creator id and
		// circle id are used below.
		qzBean = QzManager.getInstance().getCurrentQz();
		app = BxApplication.getInstance();
		courseTable = app.getSingletonManager().qzCourseTable;

		if (app.isCurrentUserId(qzBean.getCreatorId())
				|| QzManager.getInstance().isOwnerOrAdmin()) {
			addButton = findViewById(R.id.add);
			deleteButton = findViewById(R.id.delete);
			okButton = findViewById(R.id.ok);
			addButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
		}
		loadCourses();
	}

	public void loadCourses() {
		// Selections refer to beans from the previous load, so they are dropped before new ones
		// arrive.
		selectedCourses.clear();
		// Table reads run off the UI thread; showCourses posts the view work back to the UI thread
		// itself.
		app.runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				courses = courseTable.getByCircleId(qzBean.getCircleId());
				showCourses(courses);

				// Local data is already on screen, so without a network the list simply stays as
				// stored.
				if (Utils.isNetworkAvailable()) {
					courses = courseTable.getByCircleId(qzBean.getCircleId());
					showCourses(courses);
					QzController.refreshQzCourses(qzBean, QzCourseManage.this);
				}
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.add:
			// Built once on the first tap and reused afterwards.
			if (addDialog == null) {
				addDialog = new QzCourseAddDialog(this);
			}
			addDialog.show();
			break;
		case R.id.delete:
			inDeleteMode = true;
			adapter.setDeleteMode(inDeleteMode, selectedCourses);
			addButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			okButton.setVisibility(View.VISIBLE);
			break;
		case R.id.ok:
			// An empty selection only shows a toast; the confirm dialog appears only with a course
			// chosen.
			if (selectedCourses.isEmpty()) {
				showToast(R.string.plsChooseDeleteCourse);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.warn);
				builder.setMessage(String.format(getString(R.string.qzCourseRemoveWarn)));
				builder.setPositiveButton(R.string.delete,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The alert is dismissed first, then deletion runs on the task
								// executor; the progress dialog is passed along with the selection
								// to the controller.
								dialog.cancel();
								final BXProgressDialog dia = createProgressBar(QzCourseManage.this, getString(R.string.deleting));
								dia.show();
								app.runOnTaskExecutor(new Runnable() {
									@Override
									public void run() {
										QzController.deleteQzCourses(dia, QzCourseManage.this, qzBean,
												selectedCourses);
									}
								});
							}
						});
						builder.setNegativeButton(R.string.cancel, null);
						builder.create().show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads only for request code 1 with RESULT_OK; the circle is re-read because the
		// current one in QzManager may have been replaced.
		if (defaultRequestCode == requestCode && Activity.RESULT_OK == resultCode) {
			qzBean = QzManager.getInstance().getCurrentQz();
			loadCourses();
		}
	}

	public void exitDeleteMode() {
		// Posted to the UI thread, so background code such as the delete task can call it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				selectedCourses.clear();
				inDeleteMode = false;
				adapter.setDeleteMode(inDeleteMode, selectedCourses);
				addButton.setVisibility(View.VISIBLE);
				deleteButton.setVisibility(View.VISIBLE);
				okButton.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back first leaves delete mode, matching exitDeleteMode; the activity closes only when
		// not in delete mode.
		if (inDeleteMode) {
			inDeleteMode = false;
			adapter.setDeleteMode(inDeleteMode, selectedCourses);
			selectedCourses.clear();
			addButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
			okButton.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		QzCourseBean member = courses.get(position);
		// Outside delete mode taps do nothing; inside it only self-defined courses can be chosen,
		// and a new tap replaces the previous choice.
		if (inDeleteMode && member.selfDefine()) {
			selectedCourses.clear();
			selectedCourses.add(member);
			adapter.setDeleteMode(inDeleteMode, selectedCourses);
		}
	}

	public void showCourses(List<QzCourseBean> data) {
		// Sorts the given list in place by QzCourseBean's natural order, on the caller's thread.
		courses = data;
		Collections.sort(courses);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A new adapter is built on every call and the click listener is set again.
				adapter = new QzCourseAdapter(courses, QzCourseManage.this);
				ListView lv = (ListView) findViewById(R.id.listView);
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(QzCourseManage.this);
			}
		});
	}

}
