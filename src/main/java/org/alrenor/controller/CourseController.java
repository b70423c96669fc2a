/*
 * Builds a weekly class timetable screen from semester blocks cached in a local SQLite database,
 * downloading and caching them from the server when the semester table is empty. fillCourse asks
 * queryBlocks for the blocks. queryBlocks may call syncFromServer, which calls saveBlock once per
 * block. fillCourse then fills the Course screen's class and week pickers and picks one week's
 * JSON, either by the current time or by position. refreshTimetable later runs on the UI thread,
 * rebuilds the header and grid views and places one TextView per lesson cell. The Course object
 * carries the shared state, so fillCourse must set json, sectionTitle and the item arrays before
 * refreshTimetable reads them.
 */
package org.alrenor.controller;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.DatabaseHelper;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.school.course.Course;
import org.alrenor.ui.school.course.CourseContentView;
import org.alrenor.ui.school.course.CourseTopView;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.TimeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseController {
    private DatabaseHelper dbHelper;
    String logTag = "CourseController";
    /**
     * Table names used by every query and insert below; semester holds one row per block and week
     * holds one row per week of a block.
     */
    String semesterTable = "semester";
    String weekTable = "week";
    String tableInfoSql = "PRAGMA table_info (?);";
    String[] bgKeys;
    /**
     * Fifteen backgrounds; buildBgDrawableMap pairs them by position with the course_bg_keys
     * string array, and refreshTimetable falls back to a random one when a course name has no
     * entry.
     */
    int[] courseBgDrawables = new int[] { R.drawable.course_bg_1,
            R.drawable.course_bg_2, R.drawable.course_bg_3,
            R.drawable.course_bg_4, R.drawable.course_bg_5,
            R.drawable.course_bg_6, R.drawable.course_bg_7,
            R.drawable.course_bg_8, R.drawable.course_bg_9,
            R.drawable.course_bg_10, R.drawable.course_bg_11,
            R.drawable.course_bg_12, R.drawable.course_bg_13,
            R.drawable.course_bg_14, R.drawable.course_bg_15 };
    /**
     * Course name to drawable id, filled once in the constructor and only read afterwards.
     */
    Map<String, Integer> bgDrawableMap;

    public CourseController(Context context) {
        // Each query method below opens its own database from this helper and closes it before
        // returning.
        dbHelper = new DatabaseHelper(context, null, 1);
        Resources res = context.getResources();
        // course_bg_keys must have no more entries than courseBgDrawables, because
        // buildBgDrawableMap reads values by the key's index.
        bgKeys = res.getStringArray(R.array.course_bg_keys);
        bgDrawableMap = buildBgDrawableMap(bgKeys, courseBgDrawables);
    }

    /**
     * Loads the blocks, then from the block at class_index fills leftItems with every block name,
     * rightItems with one label per week, the section fields and json for the chosen week; nothing
     * is set when no block is available. needSelectWeek picks the week that contains the current
     * time, which also sets course.pageIndex; otherwise the week at position week_index is used. A
     * JSON error midway is logged and leaves the fields set before it in place.
     */
    public void fillCourse(final Course course, BxApplication bxApp,
            int class_index, int week_index, String accNo, boolean needSelectWeek) {
        List<Map<String, Object>> list = queryBlocks(course, bxApp, accNo);
        if (list != null && list.size() > 0) {
            String[] classs;
            classs = new String[list.size()];
            // class_index must lie within the block list, since the item is taken before the loops
            // run.
            Map<String, Object> item = list.get(class_index);
            try {
                if (list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        Map<String, Object> map = list.get(i);
                        classs[i] = map.get("name").toString();
                    }
                    course.leftItems = classs;
                    // Widgets may only be touched on the UI thread. With fewer than two blocks
                    // there is nothing to switch to, so the title is disabled and its arrow and
                    // drawables are removed.
                    course.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (course.leftItems.length < 2) {
                                course.titleView.setEnabled(false);
                                course.downArrow.setVisibility(View.GONE);
                                course.titleView
                                        .setCompoundDrawablesWithIntrinsicBounds(
                                                null, null, null, null);
                            } else {
                                course.titleView.setEnabled(true);
                                course.downArrow.setVisibility(View.VISIBLE);
                            }

                        }
                    });
                    // weekmetas was already parsed into a JSONArray by queryBlocks.
                    JSONArray ja_weekinfo = (JSONArray) item.get("weekmetas");
                    String[] weeks = new String[ja_weekinfo.length()];
                    for (int j = 0; j < ja_weekinfo.length(); j++) {
                        int index = ja_weekinfo.getJSONObject(j).getInt(
                                "weekseq");
                        String start = ja_weekinfo.getJSONObject(j).getString(
                                "startdate");
                        String end = TimeUtils.addSixDays(start);
                        // course_week_index receives the week number first, then the start and end
                        // date strings.
                        weeks[j] = String.format(
                                course.getResources().getString(
                                        R.string.course_week_index), index,
                                start, end);
                    }
                    course.rightItems = weeks;
                    course.sectionTitle = item.get("type").toString();
                    course.sectionCode = item.get("name").toString();
                    // ownObjId is the key that the week table rows of this block carry in their
                    // ownobjid column.
                    course.sectionSuffix = item.get("ownObjId").toString();
                    if (needSelectWeek) {
                        course.json = queryWeekByTime(course, item
                                .get("ownObjId").toString(), System
                                .currentTimeMillis());
                    } else {
                        course.json = queryWeekByIndex(item.get("ownObjId")
                                .toString(), week_index);
                    }
                    // The whole block list is kept so that a later class switch can read other
                    // blocks without querying again.
                    course.dataList = list;
                }
            } catch (JSONException e) {
                LogUtils.debug(logTag, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Rebuilds the timetable on the UI thread from course.json. The header at child index 2 of
     * rootLayout and the grid in layoutContainer are replaced once with the current counts, then
     * again after the week's metadata sets new counts. One tinted TextView is then placed per
     * entry in data. class_index and week_index only choose the picker labels. With no json, a
     * failure dialog is shown unless the activity is finishing.
     */
    public void refreshTimetable(final Course course,
            final int class_index, final int week_index) {
        course.runOnUiThread(new Runnable() {
            public void run() {
                int i;
                JSONObject jso;
                // 移除原有的课程标题
                course.rootLayout.removeViewAt(2);
                // 重新生成标题View
                CourseTopView top = new CourseTopView(course,
                        course.columnCount);
                ViewGroup.LayoutParams topParams = new ViewGroup.LayoutParams(
                        course.displayMetrics.widthPixels, course
                                .getResources().getDimensionPixelSize(
                                        R.dimen.view_30dp));
                top.setLayoutParams(topParams);
                // 加入布局中
                course.rootLayout.addView(top, 2);

                // 移除课程内容
                course.layoutContainer.removeAllViewsInLayout();
                // 重新生成课程内容
                CourseContentView contentView = new CourseContentView(
                        course, course.rowCount, course.columnCount);
                // The grid view is as wide as the screen and 80% of the screen height tall.
                ViewGroup.LayoutParams contentParams = new ViewGroup.LayoutParams(
                        course.displayMetrics.widthPixels,
                        (int) (course.displayMetrics.heightPixels * 0.8));
                contentView.setLayoutParams(contentParams);
                course.layoutContainer.addView(contentView);

                // The indices must fall within the picker arrays when those arrays are set.
                if(course.leftItems != null)
                {
                    course.titleView.setText(course.leftItems[class_index]);
                }
                if(course.rightItems != null)
                {
                    course.tvWeek.setText(course.rightItems[week_index]);
                }
                
                JSONObject body = course.json;
                String type = course.sectionTitle;
                if (body != null) {
                    JSONObject weekMeta;
                    try {
                        weekMeta = body.getJSONObject("weekMeta");
                        int teachingDay = weekMeta.getInt("teachingDay");
                        int morning = weekMeta.getInt("morning");
                        int afternoon = weekMeta.getInt("afternoon");
                        int night = weekMeta.getInt("night");
                        // Rows are all of a day's lessons, e.g. 4 morning + 4 afternoon + 2 night
                        // gives 10 rows; columns are the teaching days.
                        int day_lesson = morning + afternoon + night;
                        course.rowCount = day_lesson;
                        course.columnCount = teachingDay;
                        // 移除原有的课程标题
                        course.rootLayout.removeViewAt(2);
                        // 重新生成标题View
                        CourseTopView topView = new CourseTopView(course,
                                course.columnCount);
                        ViewGroup.LayoutParams topViewParams = new ViewGroup.LayoutParams(
                                course.displayMetrics.widthPixels, course
                                        .getResources()
                                        .getDimensionPixelSize(R.dimen.view_30dp));
                        topView.setLayoutParams(topViewParams);
                        // 加入布局中
                        course.rootLayout.addView(topView, 2);

                        // 移除课程内容
                        course.layoutContainer.removeAllViewsInLayout();
                        // 重新生成课程内容
                        CourseContentView contentViewInner = new CourseContentView(
                                course, course.rowCount, course.columnCount);
                        ViewGroup.LayoutParams contentInnerParams = new ViewGroup.LayoutParams(
                                course.displayMetrics.widthPixels,
                                (int) (course.displayMetrics.heightPixels * 0.8));
                        contentViewInner.setLayoutParams(contentInnerParams);
                        course.layoutContainer.addView(contentViewInner);

                        JSONArray jsa_times = weekMeta.getJSONArray("time");
                        List<Map<String, String>> list_time = new ArrayList<Map<String, String>>();
                        for (i = 0; i < jsa_times.length(); i++) {
                            jso = jsa_times.getJSONObject(i);
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("seq", "" + jso.getInt("seq"));
                            map.put("start", "" + jso.getString("start"));
                            map.put("end", "" + jso.getString("end"));
                            list_time.add(map);
                        }

                        // The container is resized to the precomputed content size, and the cell
                        // size is derived from that size rather than from the screen.
                        ViewGroup.LayoutParams params = course.layoutContainer
                                .getLayoutParams();
                        int height = course.contentHeight;
                        int width = course.contentWidth;
                        params.height = height;
                        params.width = width;
                        course.layoutContainer.setLayoutParams(params);
                        int titleLeft = course.getResources()
                                .getDimensionPixelSize(R.dimen.view_30dp); // 课表侧边课程数的宽度
                        // E.g. width 1080, titleLeft 90 and 7 days give (1080-90)/7 = 141 px per
                        // column; height 1000 over 10 rows gives 100 px per row. A zero day or
                        // lesson count throws here, and the catch below swallows it.
                        int columnW = (width - titleLeft) / course.columnCount;
                        int rowH = height / course.rowCount;

                        JSONArray jsa_data = body.getJSONArray("data");
                        LogUtils.verbose(logTag, "jsa_data.length()="
                                + jsa_data.length());
                        boolean hasTime = (jsa_times.length() > 0);
                        // Each data entry is one cell, located by its 1-based day and lesson.
                        for (i = 0; i < jsa_data.length(); i++) {
                            jso = jsa_data.getJSONObject(i);
                            int day = jso.getInt("day");
                            int lesson = jso.getInt("lesson");
                            StringBuilder text = new StringBuilder();
                            JSONArray jsa = jso.getJSONArray("data");
                            int size = jsa.length();

                            // Several courses sharing a cell are joined with "、" into one label.
                            for (int j = 0; j < size; j++) {
                                JSONObject item = jsa
                                        .getJSONObject(j);
                                text.append(item.getString("courseName"));
                                if (j < size - 1) {
                                    text.append("、");
                                }
                            }

                            String courseName = text.toString();

                            // 使用位置之后就生成一个新的TEXTVIEW
                            TextView tv = new TextView(course);
                            RelativeLayout.LayoutParams tv_params = new RelativeLayout.LayoutParams(columnW
                                    * 1, rowH * 1);
                            // Cells are positioned by margins: day 1 lesson 1 sits at (titleLeft,
                            // 0), while day 3 lesson 2 with 141x100 cells sits at (2*141+90, 100)
                            // = (372, 100).
                            tv_params.setMargins((day - 1) * columnW + titleLeft, // titleLeft
                                                                                  // 课程界面左边出来课程数的区域宽度
                                    (lesson - 1) * rowH, 0, 0);
                            tv.setText(text.toString());
                            tv.setWidth(columnW);
                            tv.setHeight(rowH);
                            tv.setGravity(Gravity.CENTER);
                            tv.setOnTouchListener(course);

                            // The lookup uses the joined label, so a shared cell only matches a
                            // key of that exact joined form. Unmatched names get a fresh random
                            // background on every refresh.
                            if (bgDrawableMap.containsKey(courseName)) {
                                tv.setBackgroundResource(bgDrawableMap
                                        .get(courseName));
                            } else {
                                Random r_index = new Random();
                                int index = Math.abs(r_index.nextInt())
                                        % courseBgDrawables.length;
                                tv.setBackgroundResource(courseBgDrawables[index]);
                            }

                            tv.setTextColor(course.getResources().getColor(
                                    R.color.white));

                            // The cell's own JSON gains the section type, the selected week and,
                            // when time slots exist, the slot at lesson-1. It becomes the view tag
                            // that the Course click listener receives. A lesson beyond the time
                            // array throws and stops the loop.
                            jso.put("type", type);
                            jso.put("selectWeek", body.getInt("week"));
                            if (hasTime) {
                                // 时间字段不一定能加
                                jso.put("time",
                                        jsa_times.getJSONObject(lesson - 1));
                            }
                            tv.setTag(jso);

                            tv.setOnClickListener(course);
                            course.layoutContainer.addView(tv, tv_params);
                        }
                    } catch (Exception e) {
                        LogUtils.debug(logTag, Log.getStackTraceString(e));
                    }
                } else {
                    if (!course.isFinishing()) {
                        course.app
                                .createFailDialog(
                                        course,
                                        course.getResources().getString(
                                                R.string.course_nodata)).show();
                    }
                }
            }
        });

    }

    /**
     * Returns the JSON of the week row at cursor position index (0-based) for the block, or null
     * when no such row exists or its JSON does not parse.
     */
    public JSONObject queryWeekByIndex(String blockid, int index) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        JSONObject jso = null;

        String sql = "select * from " + weekTable
                + " where ownobjid=? ORDER BY '_id'";
        Cursor c = db.rawQuery(sql, new String[] { blockid });
        LogUtils.debug(logTag, "sql=" + sql + " c.getCount()=="
                + c.getCount());
        try {
            if (c != null && c.moveToPosition(index)) {
                try {
                    jso = new JSONObject(c.getString(1));
                    LogUtils.debug(logTag, "week===>" + jso.getString("week"));
                } catch (JSONException e) {
                    LogUtils.debug(logTag, Log.getStackTraceString(e));
                }

            }
        } finally {
            db.close();
        }
        return jso;
    }

    /**
     * Finds the week whose startdate..enddate millisecond range holds time and returns its JSON,
     * or null when no week covers it. It also sets course.pageIndex from the row's _id.
     */
    public JSONObject queryWeekByTime(final Course course, String blockid,
            long time) {
        LogUtils.debug(logTag, "queryWeek(String blockid, long time) ");
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        JSONObject jso = null;

        String sql = "select * from " + weekTable
                + " where ownobjid=? and (startdate<=? and enddate>=?)";
        Cursor c = db.rawQuery(sql, new String[] { blockid,
                String.valueOf(time), String.valueOf(time) });
        LogUtils.debug(logTag, "sql=" + sql + " c.getCount()=="
                + c.getCount());
        try {
            if (c != null && c.moveToFirst()) {
                try {
                    jso = new JSONObject(c.getString(1));
                    // saveBlock stores the 1-based week number as _id, so week 1 becomes page 0.
                    int _id = c.getInt(0) - 1;
                    course.pageIndex = _id;
                    LogUtils.debug(logTag, "==_id===>" + _id);
                    LogUtils.debug(logTag, "==week===>" + jso.getString("week"));
                } catch (JSONException e) {
                    LogUtils.debug(logTag, Log.getStackTraceString(e));
                }

            }
        } finally {
            c.close();
            db.close();
        }
        return jso;
    }

    /**
     * Reads every semester row into maps with the keys ownObjId, name, type, weekmetas (a parsed
     * JSONArray) and select_flag. If the table is empty, it syncs from the server and queries
     * again only when the sync succeeds; otherwise the list comes back empty. A JSON error stops
     * reading and returns the rows read so far.
     */
    public List<Map<String, Object>> queryBlocks(final Course course,
            BxApplication bxApp, String accNo) {
        SQLiteDatabase db = null;
        Cursor c = null;
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        try {
            db = dbHelper.getReadableDatabase();
            /**
             * 查询数据库，是否有数据，若有数据，则直接取出数据，若无直接联网更新
             */
            c = db.query(semesterTable, null, null, null, null, null, null);
            if (c == null || c.getCount() <= 0) {
                // Closed and nulled before syncing so that the finally block does not close these
                // handles again while syncFromServer and saveBlock open their own.
                db.close();
                db = null;
                c = null;
                boolean isOk = this.syncFromServer(course, bxApp, accNo);
                if (isOk) {
                    db = dbHelper.getReadableDatabase();
                    c = db
                            .query(semesterTable, null, null, null, null, null,
                                    null);
                }
            }
            if (c != null) {
                while (c.moveToNext()) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    String ownObjId = c.getString(0);
                    String name = c.getString(1);
                    String type = c.getString(2);
                    int select_flag = c.getInt(4);
                    JSONArray weekmetas = new JSONArray(c.getString(3));
                    map.put("ownObjId", ownObjId);
                    map.put("name", name);
                    map.put("type", type);
                    map.put("weekmetas", weekmetas);
                    map.put("select_flag", select_flag);
                    list.add(map);
                }
            }
        } catch (JSONException e) {
            LogUtils.debug(logTag, Log.getStackTraceString(e));
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return list;
    }

    /**
     * Writes one semester row and one week row per data entry inside a single transaction. Any
     * exception after beginTransaction leaves the transaction unmarked, so endTransaction rolls
     * the whole block back.
     */
    public void saveBlock(JSONObject jso) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // Dates are parsed as midnight of yyyy/MM/dd in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            // Six days in milliseconds; enddate adds one more day minus 1 ms, so a week starting
            // at midnight of day 1 ends at 23:59:59.999 of day 7.
            long interval = 6 * 24 * 60 * 60 * 1000L;
            JSONObject jobj = jso.getJSONObject("block");
            JSONArray weekMetas = jobj.getJSONArray("weekMetas");
            ContentValues cv = new ContentValues();
            String ownObjId = jobj.getString("ownObjId");
            cv.put("_id", ownObjId);
            cv.put("name", jobj.getString("name"));
            cv.put("type", jobj.getString("type"));
            cv.put("weekmetas", weekMetas.toString());
            db.beginTransaction();
            db.insert(semesterTable, null, cv);

            JSONArray data = jobj.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                ContentValues cv1 = new ContentValues();
                JSONObject item = data.getJSONObject(i);
                int index = item.getInt("week");
                cv1.put("_id", index);
                cv1.put("json", item.toString());
                cv1.put("ownobjid", ownObjId);
                // The 1-based week number picks its start date at weekMetas index-1. A week number
                // beyond weekMetas throws and rolls back the block, and an unparseable date stores
                // 0.
                long startdate = parseTime(sdf, weekMetas
                        .getJSONObject(index - 1).getString("startdate"));
                cv1.put("startdate", startdate);
                cv1.put("enddate", (startdate + interval + 24 * 60 * 60 * 1000L - 1));
                db.insert(weekTable, null, cv1);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtils.debug(logTag, Log.getStackTraceString(e));
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
            db.close();
        }

    }

    /**
     * Redraws the timetable with course.selectedWeek as class_index and course.pageIndex as
     * week_index, then always cancels the dialog. refreshTimetable may only post its work to the
     * UI thread, so the dialog can close before the grid is drawn.
     */
    public void loadCourseData(final Course course, BxApplication bxApp,
            String accNo, BXProgressDialog dialog) {
        try {

            refreshTimetable(course, course.selectedWeek,
                            course.pageIndex);
        } catch (Exception e) {
            LogUtils.debug(logTag, Log.getStackTraceString(e));
        } finally {
            if (dialog != null) {
                dialog.cancel();
            }
        }
    }

    /**
     * Pairs keys and drawables by position; a duplicate key keeps the later drawable.
     */
    private Map<String, Integer> buildBgDrawableMap(String[] keys, int[] values) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }
        return map;
    }

    /**
     * Fetches the timetable through the network controller with the user's adapter URL and user
     * id. When status is true, it clears both tables, saves each block in data and returns true,
     * even if a saveBlock call failed, because saveBlock only logs its errors. When status is
     * false, the response is passed to ErrorMessageManager.handleErrorWithDialog. Both that case
     * and malformed JSON return false.
     */
    public boolean syncFromServer(Course course, BxApplication bxApp, String accNo) {
        boolean isOk = false;
        try {
            String strResult = course.app.getControllerNet().getCsView(course,
                bxApp.userInfo.getData().getBxc_user().getUrl_adapter(),
                    bxApp.userInfo.getData().getBxc_user().getUserId());
            JSONObject jsoResult = new JSONObject(strResult);
            if (jsoResult.getBoolean("status")) {
                JSONArray jsa = jsoResult.getJSONArray("data");
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // Both tables are emptied before any insert, so the saved blocks replace the whole
                // cache rather than merging with it.
                db.delete(semesterTable, null, null);
                db.delete(weekTable, null, null);
                db.close();
                LogUtils.verbose(logTag, "jsa.length()=" + jsa.length());
                for (int i = 0; i < jsa.length(); i++) {
                    saveBlock(jsa.getJSONObject(i));
                }
                isOk = true;
            } else {
                ErrorMessageManager.handleErrorWithDialog(course,
                        jsoResult);
            }
        } catch (JSONException e) {
            LogUtils.debug(logTag, Log.getStackTraceString(e));
        }
        return isOk;
    }

    /**
     * Returns 0 when text does not match the format, so such a week's range starts at the epoch.
     */
    private long parseTime(SimpleDateFormat sdf, String text) {
        long l = 0;
        try {
            l = sdf.parse(text).getTime();
        } catch (ParseException e) {
            LogUtils.debug(logTag, Log.getStackTraceString(e));
        }
        return l;
    }

}
