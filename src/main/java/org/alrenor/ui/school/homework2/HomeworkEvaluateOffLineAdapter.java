/*
 * Shows one row per student bean for grading homework offline. Each row lets the teacher mark
 * whether the work was handed in, type a remark and grade it in one of three ways: a free score
 * field, five stars, or a row of standard buttons such as ABCD. getView inflates a row once and
 * builds the grading controls chosen by evaluateMode and standardSystem; bindItem then fills the
 * row from the bean at that position and attaches click listeners. Every edit is written straight
 * into the beans of the items list. The grading setters must be called before any row is created,
 * because a recycled row keeps the controls it was first built with.
 */
package org.alrenor.ui.school.homework2;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.HomeworkEvaluateOffLineBean;

public class HomeworkEvaluateOffLineAdapter extends BaseAdapter {
	@SuppressWarnings("unused")
	private static final String TAG = HomeworkEvaluateOffLineAdapter.class
			.getSimpleName();
	/**
	 * Used as the Context for inflating views and reading colors, and to start the remark screen
	 * for a result.
	 */
	private HomeworkEvaluateOffLineActivity activity;
	/**
	 * The watchers and click listeners write edits into these beans directly, indexed by the row
	 * position.
	 */
	private List<HomeworkEvaluateOffLineBean> items;
	private ClazzBean clazz;
	/**
	 * These flags are shared by all rows, not kept per row. setStarBackgrounds clears all five
	 * before a caller sets one, so at most one is true after any star update.
	 */
	private boolean star1Selected = false;
	private boolean star2Selected = false;
	private boolean star3Selected = false;
	private boolean star4Selected = false;
	private boolean star5Selected = false;
	/**
	 * Labels for the standard buttons; the label at index i becomes a button whose tag is the
	 * string form of i.
	 */
	private List<String> standardValues;
	/**
	 * "0" builds a score field; "1" builds stars or standard buttons. Any other value builds no
	 * grading control, and bindItem then binds none.
	 */
	private String evaluateMode;// 评分标准0,1
	/**
	 * Only the exact value "五星制" selects stars; every other value, null included, selects the
	 * standard buttons.
	 */
	private String standardSystem;// 标准制度 五星制,ABCD制
	/**
	 * Holds the tag of the standard button last selected, or "" after a deselect.
	 */
	private String selectedStandardTag = "";
	
	/**
	 * Only the activity, the list and the class bean are kept; the grading mode, standard system
	 * and labels arrive later through the setters.
	 */
	public HomeworkEvaluateOffLineAdapter(
			HomeworkEvaluateOffLineActivity activity,
			List<HomeworkEvaluateOffLineBean> items, ClazzBean clazzBean,String isEvaluate) {
		this.activity = activity;
		this.items = items;
		this.clazz = clazzBean;
	}

	@Override
	public int getCount() {
		// A null list is treated as empty, so the list view shows no rows rather than failing.
		return null == items ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return null == items ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.homework_evaluate_offline_item, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.fullName = (TextView) convertView.findViewById(R.id.fullname);
			holder.remarkEdit = (EditText) convertView
					.findViewById(R.id.homework_evaluate_content);
			holder.receiveCheck = (CheckBox) convertView
					.findViewById(R.id.homework_check_receive);
			holder.remarkText = (TextView) convertView.findViewById(R.id.hm_remark);
			holder.standardLayout = (LinearLayout) convertView.findViewById(R.id.llo_standard);
			holder.abcdLayout = (HomeworkStandardABCDLayout) convertView.findViewById(R.id.llo_standard_abcd);
			holder.notReceiveLayout = (LinearLayout) convertView.findViewById(R.id.llo_homework_not_receive);
			
			// One watcher per inflated EditText, retargeted on reuse. Adding a new watcher on each
			// bind would stack listeners on the same field, and every one of them would write the
			// text into a different bean.
			holder.remarkWatcher = new RemarkTextWatcher();
			holder.remarkWatcher.setPosition(position);
			holder.remarkEdit.addTextChangedListener(holder.remarkWatcher);
			
			// The grading controls are chosen here, once per inflated view, so changing the mode
			// afterwards does not rebuild rows that already exist.
			if("0".equals(evaluateMode)){
				showScoreInput(holder,position);			
			}else if("1".equals(evaluateMode)){
				//五星制
				if("五星制".equals(standardSystem)){
					showStarStandard(holder);
				}else{
					//ABCD制或者其他
					showAbcdStandard(holder);
				}
			}
			
			convertView.setTag(holder);
		} else {
			// The positions must be updated before bindItem runs. Its setText calls fire the
			// watchers, and a stale position would copy this row's text into the bean of the row
			// the view showed before.
			holder = (ViewHolder) convertView.getTag();
			//复用的视图需要更新textwatcher的position
			holder.remarkWatcher.setPosition(position);
			// Only the score-input mode creates scoreWatcher; in the other modes it stays null, so
			// this guard is required.
			if("0".equals(evaluateMode))
				holder.scoreWatcher.setPosition(position);
		}
		bindItem(holder, position);
		return convertView;
	}

	/**
	 * Fills the reused or new row from its bean and replaces every click listener, so each
	 * listener captures this bind's position and views.
	 */
	private void bindItem(final ViewHolder holder, final int position) {
		final HomeworkEvaluateOffLineBean item = (HomeworkEvaluateOffLineBean) getItem(position);
		ImageLoader.getInstance().displayImage(item.getUserAvatar(), holder.avatar);
		holder.fullName.setText(item.getFullName());
		// This setText fires the RemarkTextWatcher, which writes the same remark back into this
		// bean; that is harmless only because the watcher's position was set first.
		holder.remarkEdit.setText(item.getRemark());
		// An empty isSubmit or "1" shows the box unchecked; any other value, such as "0", shows it
		// checked.
		holder.receiveCheck.setChecked(TextUtils.isEmpty(item.getIsSubmit())||"1".equals(item.getIsSubmit())?false:true);
		// Clicking the row area toggles the box and keeps the bean in step: unchecked stores "1",
		// checked stores "0".
		holder.notReceiveLayout.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if(holder.receiveCheck.isChecked()){
					holder.receiveCheck.setChecked(false);
					//未交
					item.setIsSubmit("1");
				}else{
					//已交
					holder.receiveCheck.setChecked(true);
					item.setIsSubmit("0");
				}
			}
		});
		holder.remarkText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The remark screen receives the class bean and this row's position; its result
				// comes back to the activity with request code 601.
				Intent intent = new Intent(activity,
						HomeworkRemarkActivity.class);
				intent.putExtra("bean", clazz);
				intent.putExtra("position", position);
				activity.startActivityForResult(intent, 601);
			}
		});
		
		//点评模式为0时，使用评分
		if("0".equals(evaluateMode)) 
			holder.scoreEdit.setText(item.getScore());
		else if("1".equals(evaluateMode)){//点评模式为1时，使用评星或abcd
			//五星制
			if("五星制".equals(standardSystem)){
				bindStarScore(holder, item, position);
			}else{
				//ABCD制或者其他
				bindAbcdScore(holder, item, position);
			}	
		}
	}
	
	/**
	 * Recolors the existing standard buttons to match the bean's score and installs the tap
	 * handler. The buttons themselves are created only once, by showAbcdStandard.
	 */
	private void bindAbcdScore(final ViewHolder holder, HomeworkEvaluateOffLineBean item,
			final int position) {
		if(null != standardValues){					
			for(int i = 0; i< standardValues.size(); i++){
				// Child i is taken to be the button made from label i, so the layout must already
				// hold at least as many buttons as there are labels.
				Button btn = (Button) holder.abcdLayout.getChildAt(i);
				if(standardValues.get(i).equals(item.getScore())){
					btn.setBackgroundResource(R.drawable.standard_bg_red);
					btn.setTextColor(activity.getResources().getColor(R.color.white));
				}else{
					btn.setBackgroundResource(R.drawable.standard_bg_gray);
					btn.setTextColor(activity.getResources().getColor(R.color.tab_bg_color));
				}			
			}
			
			// Example with labels A, B, C, D and a stored score "B": tapping B grays every button
			// and stores ""; tapping C turns C red, grays the rest and stores "C".
			holder.abcdLayout.setOnChangeABCDStatusListener(new HomeworkStandardABCDLayout.OnChangeABCDStatusListener() {				
				@Override
				public void onChangeStatus(View view) {
					if(null != view){
						// Reads the current score through items at tap time, so a change made by
						// an earlier tap on this row is seen.
						if(((Button)view).getText().toString().equals(items.get(position).getScore())){
							//如果已经选中，则为取消选中
							for(int i = 0; i < holder.abcdLayout.getChildCount(); i++)
							{
								Button button = (Button) holder.abcdLayout.getChildAt(i);
									button.setBackgroundResource(R.drawable.standard_bg_gray);
									button.setTextColor(activity.getResources().getColor(R.color.tab_bg_color));
							}
							selectedStandardTag = "";
							items.get(position).setScore("");
						}else{
							selectedStandardTag = view.getTag().toString();
							for(int i = 0; i < holder.abcdLayout.getChildCount(); i++){
								Button button = (Button) holder.abcdLayout.getChildAt(i);
								// Buttons are matched by their string tag, not by their label, so
								// two buttons with the same label still select separately.
								if(button.getTag().equals(((Button)view).getTag())){
									button.setBackgroundResource(R.drawable.standard_bg_red);
									button.setTextColor(activity.getResources().getColor(R.color.white));
									items.get(position).setScore(button.getText().toString());
								}else{
									button.setBackgroundResource(R.drawable.standard_bg_gray);
									button.setTextColor(activity.getResources().getColor(R.color.tab_bg_color));
								}							
							}
						}														
					}
				}
			});
		}
	}

	/**
	 * Paints the stars from the stored score, then installs one click handler per star. The
	 * handlers read the score again at click time.
	 */
	private void bindStarScore(final ViewHolder holder,
			HomeworkEvaluateOffLineBean item, final int position) {
		String score = item.getScore();
		//根据已有分数显示星星状态
		if (!TextUtils.isEmpty(score)) {
			// For example, a score of "3" paints stars 1 to 3 red and stars 4 and 5 gray. A
			// non-empty score other than "1" to "5" matches no branch, and the stars keep the
			// images they already had.
			if ("1".equals(score)) {
				setStarBackgrounds(
						holder,
						R.drawable.standard_fivestar_red,
						R.drawable.standard_fivestar_gray,
						R.drawable.standard_fivestar_gray,
						R.drawable.standard_fivestar_gray,
						R.drawable.standard_fivestar_gray
				);
				star1Selected = true;
			} else if ("2".equals(score)) {
				setStarBackgrounds(
						holder,
						R.drawable.standard_fivestar_red,
						R.drawable.standard_fivestar_red,
						R.drawable.standard_fivestar_gray,
						R.drawable.standard_fivestar_gray,
						R.drawable.standard_fivestar_gray
				);
				star2Selected = true;
			} else if ("3".equals(score)) {
				setStarBackgrounds(
						holder,
						R.drawable.standard_fivestar_red,
						R.drawable.standard_fivestar_red,
						R.drawable.standard_fivestar_red,
						R.drawable.standard_fivestar_gray,
						R.drawable.standard_fivestar_gray
				);
				star3Selected = true;
			} else if ("4".equals(score)) {
				setStarBackgrounds(
						holder,
						R.drawable.standard_fivestar_red,
						R.drawable.standard_fivestar_red,
						R.drawable.standard_fivestar_red,
						R.drawable.standard_fivestar_red,
						R.drawable.standard_fivestar_gray
				);
				star4Selected = true;
			} else if ("5".equals(score)) {
				setStarBackgrounds(
						holder,
						R.drawable.standard_fivestar_red,
						R.drawable.standard_fivestar_red,
						R.drawable.standard_fivestar_red,
						R.drawable.standard_fivestar_red,
						R.drawable.standard_fivestar_red
				);
				star5Selected = true;
			}
		} else {
			// No score means no stars lit.
			setStarBackgrounds(holder, R.drawable.standard_fivestar_gray,
					R.drawable.standard_fivestar_gray,
					R.drawable.standard_fivestar_gray,
					R.drawable.standard_fivestar_gray,
					R.drawable.standard_fivestar_gray);
		}

		// The handlers are replaced on every bind. They look the bean up through items and
		// position when clicked, so they always act on the row's current bean.
		holder.star1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping star n while this row's score is "n" clears all stars and stores an empty score.
				// Otherwise it lights stars 1 to n and stores "n"; for example, star 3 stores "3".
				if (!"1".equals(items.get(position).getScore())) {//当前没被选中
					setStarBackgrounds(holder,
							R.drawable.standard_fivestar_red,
							R.drawable.standard_fivestar_gray,
							R.drawable.standard_fivestar_gray,
							R.drawable.standard_fivestar_gray,
							R.drawable.standard_fivestar_gray);
					star1Selected = true;
					items.get(position).setScore("1");
				} else {//当前已被选中
					setStarBackgrounds(holder,
							R.drawable.standard_fivestar_gray,
							R.drawable.standard_fivestar_gray,
							R.drawable.standard_fivestar_gray,
							R.drawable.standard_fivestar_gray,
							R.drawable.standard_fivestar_gray);
					star1Selected = false;
					items.get(position).setScore("");
				}
			}
		});

		holder.star2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!"2".equals(items.get(position).getScore())) {
					setStarBackgrounds(holder,
							R.drawable.standard_fivestar_red,
							R.drawable.standard_fivestar_red,
							R.drawable.standard_fivestar_gray,
							R.drawable.standard_fivestar_gray,
							R.drawable.standard_fivestar_gray);
					star2Selected = true;
					items.get(position).setScore("2");
				} else {
					setStarBackgrounds(holder,
							R.drawable.standard_fivestar_gray,
							R.drawable.standard_fivestar_gray,
							R.drawable.standard_fivestar_gray,
							R.drawable.standard_fivestar_gray,
							R.drawable.standard_fivestar_gray);
					star2Selected = false;
					items.get(position).setScore("");
				}
			}
		});

		holder.star3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!"3".equals(items.get(position).getScore())) {
					setStarBackgrounds(holder,
							R.drawable.standard_fivestar_red,
							R.drawable.standard_fivestar_red,
							R.drawable.standard_fivestar_red,
							R.drawable.standard_fivestar_gray,
							R.drawable.standard_fivestar_gray);
					star3Selected = true;
					items.get(position).setScore("3");
				} else {
					setStarBackgrounds(holder,
							R.drawable.standard_fivestar_gray,
							R.drawable.standard_fivestar_gray,
							R.drawable.standard_fivestar_gray,
							R.drawable.standard_fivestar_gray,
							R.drawable.standard_fivestar_gray);
					star3Selected = false;
					items.get(position).setScore("");
				}
			}
		});

		holder.star4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!"4".equals(items.get(position).getScore())) {
					setStarBackgrounds(holder,
							R.drawable.standard_fivestar_red,
							R.drawable.standard_fivestar_red,
							R.drawable.standard_fivestar_red,
							R.drawable.standard_fivestar_red,
							R.drawable.standard_fivestar_gray);
					star4Selected = true;
					items.get(position).setScore("4");
				} else {
					setStarBackgrounds(holder,
							R.drawable.standard_fivestar_gray,
							R.drawable.standard_fivestar_gray,
							R.drawable.standard_fivestar_gray,
							R.drawable.standard_fivestar_gray,
							R.drawable.standard_fivestar_gray);
					star4Selected = false;
					items.get(position).setScore("");
				}
			}
		});

		holder.star5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!"5".equals(items.get(position).getScore())) {
					setStarBackgrounds(holder,
							R.drawable.standard_fivestar_red,
							R.drawable.standard_fivestar_red,
							R.drawable.standard_fivestar_red,
							R.drawable.standard_fivestar_red,
							R.drawable.standard_fivestar_red);
					star5Selected = true;
					items.get(position).setScore("5");
				} else {
					setStarBackgrounds(holder,
							R.drawable.standard_fivestar_gray,
							R.drawable.standard_fivestar_gray,
							R.drawable.standard_fivestar_gray,
							R.drawable.standard_fivestar_gray,
							R.drawable.standard_fivestar_gray);
					star5Selected = false;
					items.get(position).setScore("");
				}
			}
		});
	}


	/**
	 * ABCD制
	 */
	private void showAbcdStandard(final ViewHolder holder) {
		// Buttons are added only when the row is first inflated, and reused rows keep them.
		// setStandardValues must therefore be called before the first getView, and bindAbcdScore
		// afterwards only recolors these buttons.
		holder.standardLayout.setVisibility(View.GONE);
		holder.abcdLayout.setVisibility(View.VISIBLE);
		if(null != standardValues){					
			for(int i = 0; i< standardValues.size(); i++){
				Button btn = (Button)LayoutInflater.from(activity).inflate(R.layout.homeworkstandard_abcd_item, null, false);
				btn.setText(standardValues.get(i));
				// The index tag lets bindAbcdScore tell the buttons apart when it selects one.
				btn.setTag(String.valueOf(i));			
				// The size is 100 by 60 and the right margin is 20; these are raw pixel values, so
				// the buttons appear smaller on denser screens.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(100,60);
				layoutParams.setMargins(0, 0, 20, 0);
				holder.abcdLayout.addView(btn,layoutParams);
			}
		}
	}

	/**
	 * Adds the score field inside standardLayout and attaches a watcher that copies every edit
	 * into the bean at pos.
	 */
	private void showScoreInput(ViewHolder holder,int pos){
		holder.standardLayout.setVisibility(View.VISIBLE);
		holder.abcdLayout.setVisibility(View.GONE);
		View layout = LayoutInflater.from(activity).inflate(R.layout.homeworkstandard_value, null, false);
		holder.scoreEdit = (EditText) layout.findViewById(R.id.stand_value);
		holder.standardLayout.addView(layout);
		
		holder.scoreWatcher = new ScoreTextWatcher();
		holder.scoreWatcher.setPosition(pos);
		holder.scoreEdit.addTextChangedListener(holder.scoreWatcher);
	}

	/**
	 * Keeps the score field and the bean in step. Its position is retargeted whenever the row view
	 * is reused.
	 */
	private class ScoreTextWatcher implements TextWatcher{

		private int position;
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s) {
			// The raw text is stored unchanged, so clearing the field stores an empty string and
			// non-numeric input is kept as typed.
			items.get(position).setScore(s.toString());
		}
		public void setPosition(int pos){
			position = pos;
		}
	}

	/**
	 * Read only when rows are inflated and bound, so it must be set before the list first asks for
	 * rows.
	 */
	public void setStandardSystem(String standard) {
		standardSystem = standard;
	}

	/**
	 * Returns whatever was last set, or null if nothing was set.
	 */
	public String getStandardSystem() {
		return standardSystem;
	}

	/**
	 * Takes "0" for score input or "1" for stars or standard buttons; like the other setters, it
	 * affects only rows inflated after this call.
	 */
	public void setEvaluateMode(String standardType) {
		evaluateMode = standardType;
	}

	/**
	 * The list is kept by reference, not copied, and is read both when buttons are built and
	 * whenever a row is bound.
	 */
	public void setStandardValues(List<String> standardValues) {
		this.standardValues = standardValues;
	}
	
	/**
	 * 重置星星的状态
	 */
	private void resetStars(){
		// All five flags are cleared so that the caller can mark just the star that matches the
		// new score.
		star1Selected = false;
		star2Selected = false;
		star3Selected = false;
		star4Selected = false;
		star5Selected = false;
	}
	
	/**
	 * 设置星星的显示状态
	 */
	private void setStarBackgrounds(ViewHolder holder, int resId1, int resId2,
			int resId3, int resId4, int resId5) {
		// The flags are cleared before the images change, so a caller must set its own flag after
		// this call; the opposite order would erase it.
		resetStars();		
		holder.star1.setBackgroundResource(resId1);
		holder.star2.setBackgroundResource(resId2);
		holder.star3.setBackgroundResource(resId3);
		holder.star4.setBackgroundResource(resId4);
		holder.star5.setBackgroundResource(resId5);
	}

	/**
	 * Clears standardLayout before adding the star layout, then keeps the five star views in the
	 * holder so bindStarScore can repaint them.
	 */
	private void showStarStandard(ViewHolder holder) {
		holder.standardLayout.setVisibility(View.VISIBLE);
		holder.abcdLayout.setVisibility(View.GONE);
		View layout = LayoutInflater.from(activity).inflate(R.layout.homeworkstandard_star, null, false);
		holder.standardLayout.removeAllViews();
		holder.standardLayout.addView(layout);
		holder.star1 = (ImageView)layout.findViewById(R.id.stand_1star);
		holder.star2 = (ImageView)layout.findViewById(R.id.stand_2star);
		holder.star3 = (ImageView)layout.findViewById(R.id.stand_3star);
		holder.star4 = (ImageView)layout.findViewById(R.id.stand_4star);
		holder.star5 = (ImageView)layout.findViewById(R.id.stand_5star);
	}

	/**
	 * The fields are filled when a row is inflated. The star views exist only in star mode, and
	 * scoreEdit and scoreWatcher only in score mode; otherwise they stay null.
	 */
	static class ViewHolder {
		public ImageView avatar;
		public TextView fullName;
		public EditText remarkEdit;
		public CheckBox receiveCheck;
		public TextView remarkText;
		public LinearLayout standardLayout; //五星制或者分数输入的layout
		public HomeworkStandardABCDLayout abcdLayout; 
		public LinearLayout notReceiveLayout;
		public RemarkTextWatcher remarkWatcher;
		public EditText scoreEdit;//分数输入框
		public ScoreTextWatcher scoreWatcher;//分数输入监听
		public ImageView star1;
		public ImageView star2;
		public ImageView star3;
		public ImageView star4;
		public ImageView star5;
	}

	/**
	 * Copies every remark edit into the bean at its position. The adapter retargets it on each
	 * reuse, so it always writes to the row currently shown.
	 */
	private class RemarkTextWatcher implements TextWatcher {

		private int position;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The full text is stored after each change, so the bean always holds what the field
			// shows, including an empty string.
			items.get(position).setRemark(s.toString());
		}

		public void setPosition(int pos) {
			position = pos;
		}
	}
}
