/*
 * Collects homework search filters, namely a date range, a subject and a state, and opens
 * HomeworkSearchList with them. Date pickers store the chosen day's millis in each view's tag, and
 * the SelectItem results store the course id or the state index. Subjects are fetched once on a
 * background task; the handler then closes the progress dialog and opens the subject chooser. The
 * state filter is hidden for role 2.
 */
package org.alrenor.ui.school.homework;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.model.QzCourseBean;
import org.alrenor.model.server.SchoolOrgForm;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.account.SelectItem;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.wheelview.DatePickWheelDialog;
import org.alrenor.ui.qz.QzManager;
import org.alrenor.utils.JsonTools;
import org.json.JSONObject;

public class HomeworkSearch extends BaseActivity implements View.OnClickListener {

	private View statusLayout;
	private TextView titleView;
	private TextView startTimeView,statusView;
	private TextView endTimeView;
	private TextView subjectView;
	private BxApplication app;
	List<QzCourseBean> courses;
	/**
	 * Role passed in by the caller; it is forwarded to the result list and controls the state
	 * filter.
	 */
	private int role=0;
	private DatePickWheelDialog datePicker= null;
	/**
	 * Since datePicker is a shared field, each confirm listener reads the dialog that was created
	 * last.
	 */
	Map<String,String> queryParams = new HashMap<String,String>();
	SchoolOrgForm schoolOrg = null;
	private BXProgressDialog progressDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_search);
		app = BxApplication.getInstance();
		initViews();
		
	}

	private void initViews() {
		role = getIntent().getIntExtra("role", 0);
		titleView = (TextView) findViewById(R.id.title);
		TextView right_cancel = (TextView) findViewById(R.id.right_cancel);
		right_cancel.setOnClickListener(this);
		right_cancel.setVisibility(View.VISIBLE);
		right_cancel.setText(getString(R.string.finish));
		startTimeView = (TextView) findViewById(R.id.tv_start_time);
		statusLayout = findViewById(R.id.llo_status);
		statusView = (TextView)findViewById(R.id.tv_status);
		endTimeView = (TextView) findViewById(R.id.tv_end_time);
		subjectView = (TextView) findViewById(R.id.tv_subject);
		titleView.setText(R.string.homework_search);
		if(role==2)
			statusLayout.setVisibility(View.GONE);
		else
			statusLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Compares two yyyy-MM-dd strings and reports true only when the first is strictly later;
	 * equal days are allowed, and a string that fails to parse gives false.
	 */
	public boolean isDateRangeInvalid(String DATE1, String DATE2) {
        boolean isInvalid = false;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try{
            Date dt1 = df.parse(DATE1);
            Date dt2 = df.parse(DATE2);
            if (dt1.getTime() > dt2.getTime()) {
                isInvalid = true;
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return isInvalid;
    }

	private void submitSearch() {
        String beginDate = startTimeView.getText().toString();
        String endDate = endTimeView.getText().toString();
        String subject = subjectView.getText().toString();

		// both dates picked: the tags are only set by the date pickers
		boolean timeError = (startTimeView.getTag() != null) & (endTimeView.getTag() != null);

		// The range is checked only when both dates are set; a single date passes straight
		// through.
		if (timeError && isDateRangeInvalid(beginDate, endDate)) {
			createDialog(this,
					getString(R.string.homework_search_time_format)).show();
		} else {
			Intent intent = new Intent(this, HomeworkSearchList.class);
			// The tags, not the shown text, are passed on: millis for the dates, the course id for
			// the subject and the list index for the state, with an empty string for any filter
			// not set.
			intent.putExtra("beginDate", startTimeView.getTag()==null?"":startTimeView.getTag().toString());
			intent.putExtra("endDate", endTimeView.getTag()==null?"":endTimeView.getTag().toString());
			intent.putExtra("subject", subjectView.getTag()==null?"":subjectView.getTag().toString());
			intent.putExtra("homeworkState", statusView.getTag()==null?"":statusView.getTag().toString());
			intent.putExtra("role", role);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			
			case R.id.right_cancel:
				submitSearch();
			break;
		case R.id.goback:
			finish();
			break;	
		case R.id.llo_subject:
			loadCourses();
			break;
		case R.id.llo_end_time:
			 datePicker = new DatePickWheelDialog.Builder(this)
					.setPositiveButton("确定", new android.view.View.OnClickListener() {
						public void onClick(View paramView) {
							// The confirm listener writes the formatted text and the raw millis to
							// the view and then closes the dialog.
							Calendar c = datePicker.getSelectedCalendar();
							endTimeView.setText(formatDate(c));
							endTimeView.setTag(c.getTimeInMillis());
							datePicker.dismiss();
						}
					}).setTitle("请选择日期").setNegativeButton("取消", null).create();
			datePicker.show();
			break;
			case R.id.llo_start_time:
				datePicker = new DatePickWheelDialog.Builder(this)
						.setPositiveButton("确定", new android.view.View.OnClickListener() {
							public void onClick(View paramView) {
								Calendar c = datePicker.getSelectedCalendar();
								startTimeView.setText(formatDate(c));
								startTimeView.setTag(c.getTimeInMillis());
								datePicker.dismiss();
							}
						}).setTitle("请选择日期").setNegativeButton("取消", null).create();
				datePicker.show();
				break;
			case R.id.llo_status:
				Intent intent = new Intent(this,SelectItem.class);
				intent.putExtra("datas", getResources().getStringArray(R.array.homework_status));
				// Request code 11 marks the state choice; the list comes from the homework_status
				// array.
				startActivityForResult(intent, 11);
				break;
		}
	}
	
	private void chooseSubject(){
		// With no courses loaded or an empty list, only a toast is shown.
		if (courses != null && courses.size() != 0) {
			String[] cours = new String[courses.size()];
			for (int i = 0; i < courses.size(); i++) {
				cours[i] = courses.get(i).getCourseName();
			}
			Intent intent = new Intent(this,SelectItem.class);
			intent.putExtra("datas", cours);
			// Request code 10 marks the subject choice; the returned index points into courses.
			startActivityForResult(intent,10);
		} else {
			showToast("没有学科！");
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		int pos;
		// SelectItem reports a choice with result code 15 and the picked index under "pos",
		// defaulting to 0.
		if(10 == requestCode&&15 == resultCode){
			pos = data.getIntExtra("pos", 0);
			subjectView.setText(courses.get(pos).getCourseName());
			subjectView.setTag(courses.get(pos).getCourseId());
		}else if(11 == requestCode&&15 == resultCode){
			pos = data.getIntExtra("pos", 0);
			statusView.setText(getResources().getStringArray(R.array.homework_status)[pos]);
			// The state tag is the array index, which submitSearch sends as homeworkState.
			statusView.setTag(pos);
		}
	}
	
    /**
     * Calendar field 1 is YEAR, 2 is the zero-based MONTH and 5 is DAY_OF_MONTH, so month is
     * shifted by one and both are padded to two digits: month 0 and day 9 give "-01-09". The
     * result matches the pattern isDateRangeInvalid parses.
     */
    public static String formatDate(Calendar c)
    {
      String parten = "00";
      DecimalFormat decimal = new DecimalFormat(parten);
    int year = c.get(1);
    int month =c.get(2);
    int day = c.get(5);
        return year + "-" + decimal.format(month + 1) + "-" + decimal.format(day);
    }
	
    /**
     * The handler is created with the activity, so its messages run on that thread; message 0
     * closes the progress dialog and then opens the subject chooser.
     */
    public Handler handler =  new Handler(){
        public void handleMessage (Message msg) {
        	progressDialog.cancel();
            switch (msg.what) {
            case 0:
                chooseSubject();
                break;
            }
        }
    };
    /**
     * When courses is not null, the cached list is reused and the chooser opens at once; otherwise
     * the list is fetched for the current circle first.
     */
    public void loadCourses(){
    	if (courses==null||courses.size()<0) {
    		progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        	progressDialog.show();
        	mApp.runOnTaskExecutor(new Runnable() {
        		
				@Override
				public void run() {
					String result = mApp.getControllerNet().getCircleCourses(mApp.getBaseContext(), QzManager.getInstance().getCurrentQz().getCircleId());
				    try{
	                    JSONObject result_jso = new JSONObject(result);
	                    // Courses are set only when the reply has a true status; every path sends
	                    // message 0, so the dialog is always closed and chooseSubject shows its
	                    // toast if nothing was loaded.
	                    if (result_jso.has("status") && result_jso.getBoolean("status")) {
	                    	courses = JsonTools.jsonToQzCourseBean(result_jso.getString("data"));
	                    	handler.sendEmptyMessage(0);
	                    }else{
	                    	handler.sendEmptyMessage(0);
	                    }
				    } catch (Exception e) {
				    	handler.sendEmptyMessage(0);
				    	e.printStackTrace();
				    	runOnUiThread(new Runnable() {

				    	public void run() {
                        	progressDialog.cancel();
				    		}
				    	});
                    }
				}
			});
    	}else {
    		chooseSubject();
		}
    }
}
