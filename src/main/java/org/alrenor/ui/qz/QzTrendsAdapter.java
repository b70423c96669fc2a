/*
 * Backs the class feed list. getView inflates or recycles a row and stores its ViewHolder in the
 * shared holder field, then bindView fills that holder from the bean at the position; bindView is
 * only called from getView, so holder is always set first. Binding chooses the avatar and title by
 * feed type, shows delete and pin controls by the viewer's role in the class, and shows images or
 * a video from the first attached file. For NEWSFEEDS items it also shows praises and comments and
 * a popup menu to praise or reply. Actions go to the owning QzTrendsActivity, whose clazzBean,
 * input field and send layout this adapter reads and changes.
 */
package org.alrenor.ui.qz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alrenor.R;
import org.alrenor.model.FileBean;
import org.alrenor.model.QzTrendsBean;
import org.alrenor.model.server.CommentData;
import org.alrenor.model.server.PraiseData;
import org.alrenor.ui.common.ExpandableTextView;
import org.alrenor.ui.common.PopMenuDialog;
import org.alrenor.ui.common.RoundImageView;
import org.alrenor.ui.file.BxGallery;
import org.alrenor.ui.school.homework.view.NoScrollGridView;
import org.alrenor.ui.school.homework.view.NoScrollListView;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.TimeUtils;

public class QzTrendsAdapter extends BaseAdapter {

	private List<QzTrendsBean> beanList;
	String className = this.getClass().getName();
	private QzTrendsActivity activity;
	/**
	 * A new dialog is created on each menu tap; the field lets the menu's own click listener
	 * dismiss the dialog that contains it.
	 */
	private PopMenuDialog popMenu;
	/**
	 * Reassigned on every getView call, so it only describes the row being bound during that call.
	 */
	private ViewHolder holder;
    //按列表位置记录的状态，交给 ExpandableTextView 使用
	private SparseBooleanArray supportStates;
	
	/**
	 * Caches the row's child views and is stored as the row view's tag for reuse.
	 */
	class ViewHolder {
		public RoundImageView avatar;
		public TextView nameText;
		public TextView timeText;
		public TextView deleteText;
		public TextView topText;
		public ImageView menuIcon;
		public TextView supportText;
		public ImageView praiseIcon;
		public ImageView replyIcon;
		public NoScrollGridView imageGrid;
		public ImageView videoThumb;
		public RelativeLayout videoLayout;
		public LinearLayout praiseLayout;
		public LinearLayout replyLayout;
		public NoScrollListView commentList;
		public ExpandableTextView contentText;
		public TextView newsfeedsNameText;
	}
	
	@Override
	public Object getItem(int position) {
		return getBean(position);
	}
	
	public QzTrendsAdapter(QzTrendsActivity cxt,List<QzTrendsBean> data){
		beanList = data;
		activity = cxt;
		supportStates = new SparseBooleanArray();
	}
	
	@Override
	public int getCount() {
		return beanList == null ? 0 : beanList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int pos, View view, ViewGroup parent) {
		
		if(view == null){
			holder = new ViewHolder();
			view = LayoutInflater.from(activity).inflate(R.layout.qz_trends_item, null);
			holder.replyLayout = (LinearLayout) view.findViewById(R.id.llo_reply);
			holder.praiseLayout = (LinearLayout) view.findViewById(R.id.llo_praise);
			holder.replyIcon = (ImageView) view.findViewById(R.id.img_reply);
			holder.avatar = (RoundImageView) view.findViewById(R.id.icon);
			holder.praiseIcon = (ImageView) view.findViewById(R.id.img_praise);
			holder.menuIcon = (ImageView) view.findViewById(R.id.img_menu);
			holder.nameText = (TextView) view.findViewById(R.id.tv_name);
			holder.supportText = (TextView) view.findViewById(R.id.tv_support);
			holder.timeText = (TextView) view.findViewById(R.id.time);
			holder.deleteText = (TextView) view.findViewById(R.id.delete);
			holder.topText = (TextView) view.findViewById(R.id.tv_top);
			holder.imageGrid = (NoScrollGridView) view.findViewById(R.id.grid);
			holder.commentList = (NoScrollListView) view.findViewById(R.id.no_scroll_listview);
			holder.videoThumb = (ImageView) view.findViewById(R.id.video_iv);
			holder.videoLayout = (RelativeLayout) view.findViewById(R.id.rlo_video);
			holder.contentText = (ExpandableTextView) view.findViewById(R.id.expand_text_view);
			holder.newsfeedsNameText = (TextView) view.findViewById(R.id.not_newsfeeds_name);
			view.setTag(holder);
		}else{
			holder = (ViewHolder) view.getTag();
		}
		
		bindView(pos);
		
		return view;
	}

	private void bindView(final int pos){
		final QzTrendsBean model = getBean(pos);
		
		// createTime is a string in yyyy-MM-dd HH:mm:ss form; it is parsed and then reformatted to
		// minute precision.
		holder.timeText.setText(TimeUtils.formatDateMinute(TimeUtils.parseTime(model.getCreateTime(), "yyyy-MM-dd HH:mm:ss")));
		
		String feedType = model.getFeedType();
		if("NEWSFEEDS".equals(feedType)){
			ImageLoader.getInstance().displayImage(model.getUserAvatar(), holder.avatar);
		}else if("NOTICEFEEDS".equals(feedType)){
			ImageLoader.getInstance().displayImage("drawable://2130838543", holder.avatar);
		}else if("HOMEWORKFEEDS".equals(feedType)){
			ImageLoader.getInstance().displayImage("drawable://2130838542", holder.avatar);
		}else if("HOMEWORKEXFEEDS".equals(feedType)){
			ImageLoader.getInstance().displayImage("drawable://2130838540", holder.avatar);
		}else if("FEEDBACK".equals(feedType)){
			ImageLoader.getInstance().displayImage("drawable://2130838541", holder.avatar);
		}else if("COURSEFEEDS".equals(feedType)){
			ImageLoader.getInstance().displayImage("drawable://2130838544", holder.avatar);
		}
		
		//设置头像黑色背景
		holder.avatar.setBackgroundColor(activity.getResources().getColor(R.color.black));
		
		//只有动态可删除
    	if("NEWSFEEDS".equals(model.getFeedType())){
    		//管理员删除
    		if("6".equals(activity.clazzBean.getRoleInClazz())){
	    		// On NEWSFEEDS items, role "6" always sees delete, while roles "3", "4" and "1"
	    		// see it only on posts whose user id matches their own.
	    		holder.deleteText.setVisibility(View.VISIBLE);
    		}else if("3".equals(activity.clazzBean.getRoleInClazz()) || "4".equals(activity.clazzBean.getRoleInClazz()) || "1".equals(activity.clazzBean.getRoleInClazz())){
    			if(activity.clazzBean.getUserId().equals(model.getUserId())){
    	    		holder.deleteText.setVisibility(View.VISIBLE);
    			}else{
    				holder.deleteText.setVisibility(View.GONE);
    			}
    		}
    	}else{
    		holder.deleteText.setVisibility(View.GONE);
    	}
    	// The listener is attached even when delete is hidden. It passes the feed id and the
    	// feed's file ids to the activity's delete dialog.
    	holder.deleteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showDeleteDialog(model.getId(), model.getFileIds());
				
			}
		});
		
		
		//非动态类型显示标题，另显示用户名称
		if("NEWSFEEDS".equals(model.getFeedType())){
			holder.nameText.setText(model.getFullName());
			holder.newsfeedsNameText.setVisibility(View.GONE);
		}else{
			holder.nameText.setText(model.getTitle());
			holder.newsfeedsNameText.setVisibility(View.VISIBLE);
			holder.newsfeedsNameText.setText(model.getFullName());
		}
		
		
		
		//置顶：角色 6 和 1 可操作，角色 3 和 4 隐藏
		if("6".equals(activity.clazzBean.getRoleInClazz()) || "1".equals(activity.clazzBean.getRoleInClazz())){
	    	// An isTop of "1" shows the unpin label and sends "0"; an isTop of "0" shows the pin
	    	// label and sends "1". Each tap therefore requests the opposite of the current state.
	    	if("1".equals(model.getIsTop())){
				holder.topText.setVisibility(View.VISIBLE);
				holder.topText.setText(R.string.top_no);
				holder.topText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.setFeedTop(model.getFeedType(), model.getId(), "0");
					} 
				});
	    	}else if("0".equals(model.getIsTop())){
	    		holder.topText.setVisibility(View.VISIBLE);
				holder.topText.setText(R.string.top);
				holder.topText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.setFeedTop(model.getFeedType(), model.getId(), "1");
					} 
				});
	    	}
		}else if("3".equals(activity.clazzBean.getRoleInClazz()) || "4".equals(activity.clazzBean.getRoleInClazz())){
			holder.topText.setVisibility(View.GONE);
		}
    	
    	
    	
		
		
		final List<PraiseData> praiseList = model.getPraiseList();
		final List<CommentData> replys = model.getCommentList();
		// Computed once at bind time, so the popup menu toggles against this value until the row
		// is bound again.
		final boolean isSupport = model.isSupport(activity.clazzBean.getUserId());
		String content = model.getContent();
		
		// Passing the position rather than the bean means a recycled view restores the state
		// stored for its new position.
		holder.contentText.setTextAndState(model.getContent(), supportStates, pos); 
		
		
		//图片展示与视频展示
		if(model.getFileList()!=null && model.getFileList().size()>0){
			// The first file's category decides the layout for the whole item: "image" shows the
			// thumbnail grid and "video" shows one video thumbnail.
			FileBean fb = model.getFileList().get(0);
			String category = fb.getCategory();
			if("image".equals(category)){
	        	//图片展示
				holder.videoLayout.setVisibility(View.GONE);
				holder.imageGrid.setVisibility(View.VISIBLE);
				// A new GridAdapter is built on every bind from the thumbnail URLs, while a tap
				// opens BxGallery with the full-size URL list. Inside the listener, pos is the
				// tapped grid cell and hides the row position.
				GridAdapter adapter = new GridAdapter(activity, model.getThumbnailUrlList());
				holder.imageGrid.setAdapter(adapter);
				holder.imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int pos, long id) {
						Intent i = new Intent(activity, BxGallery.class);
						i.putExtra("org.boxiao.IMAGES", model.getUrlList());
						i.putExtra("org.boxiao.IMAGE_POSITION", pos);
						i.putExtra("org.boxiao.IMAGE_SIZE", activity.getResources().getDimensionPixelSize(R.dimen.view_80dp));
						activity.startActivity(i);
					}
				});
			}else if("video".equals(category)){
				//视频展示
				holder.videoLayout.setVisibility(View.VISIBLE);
				holder.imageGrid.setVisibility(View.GONE);
				
				final FileBean fileBean = model.getFileList().get(0);
				if(fileBean!=null){
					final String filePath = fileBean.getUrl();
					// The video thumbnail URL is the video URL with ".thumbnail.jpg" appended.
					String thumbnailVideoPath = filePath+".thumbnail.jpg";
					ImageLoader.getInstance().displayImage(thumbnailVideoPath, holder.videoThumb);
					
					holder.videoLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//视频不可删除
							Intent intent = new Intent(activity,QzVideoActivity.class);
	    					intent.putExtra("videoUri",filePath);
	    					intent.putExtra("isDelete",false);
	    					activity.startActivity(intent);
						}
					});
					
				}
				
			}
		}else{
			holder.imageGrid.setVisibility(View.GONE);
			holder.videoLayout.setVisibility(View.GONE);
		}
		
		if(replys != null && replys.size() > 0){
			holder.commentList.setVisibility(View.VISIBLE);
			// A fresh comment adapter is set on every bind and receives the feed id.
			holder.commentList.setAdapter(new QzTrendsCommentAdapter(activity, replys,model.getId()));
			holder.commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// Tapping someone else's comment opens the input bar with a hint of the reply
					// string, a colon and the commenter's name. It tags the input with a one-entry
					// map from the feed id to that comment. Tapping your own comment opens the
					// comment dialog instead.
					CommentData tcBean = replys.get(position);
					
					if(!activity.clazzBean.getUserId().equals(tcBean.userId)){
						StringBuilder hint = new StringBuilder();
						hint.append(activity.getResources().getString(R.string.reply)).append(":").append(tcBean.fullName);
						activity.sendLayout.setVisibility(View.VISIBLE);
						activity.inputEdit.setFocusable(true);
						activity.inputEdit.requestFocus();
						
						Map<String,CommentData> map = new HashMap<String,CommentData>();
						map.put(model.getId(), tcBean);
						activity.inputEdit.setTag(map);
						activity.inputEdit.setHint(hint.toString() );
						InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						// toggleSoftInput flips the keyboard state, so it shows the keyboard only
						// when it was hidden.
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					}else{
						activity.showCommentDialog(tcBean.id,model.getId(),false,true);
					}
				}
			});
			holder.commentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
					// The two booleans sent to showCommentDialog depend on who is asking: role "6"
					// sends (true, true), the comment's author sends (false, true), and anyone
					// else sends (true, false).
					CommentData reply = replys.get(position);
					//班级管理员有删除权限
					if("6".equals(activity.clazzBean.getRoleInClazz())){
						//管理员
						LogUtils.info(className, "===admin cxt " + activity.clazzBean.getUserId() + " ==== reply" + reply.userId);
						activity.showCommentDialog(reply.id,model.getId(),true,true);
					}else{
						//非管理员
						LogUtils.info(className, "===except admin cxt " + activity.clazzBean.getUserId() + " ==== reply" + reply.userId);
						if(activity.clazzBean.getUserId().equals(reply.userId)){
							activity.showCommentDialog(reply.id,model.getId(),false,true);
						}else{
							activity.showCommentDialog(reply.id,model.getId(),true,false);
						}
					}
					// Returning true consumes the long press, so the item click listener does not
					// also fire for it.
					return true;
				}
			});
		}else{
			holder.commentList.setVisibility(View.GONE);
		}
		
		
		//只有动态显示菜单
		if("NEWSFEEDS".equals(model.getFeedType())){
			//只有动态才能支持点赞和回复
			holder.menuIcon.setVisibility(View.VISIBLE);
    		/**
        	 * 赞数和评论数都没有，全部隐藏
        	 */
        	if((praiseList == null || praiseList.size() == 0) && (replys == null || replys.size() == 0)){
        		holder.replyLayout.setVisibility(View.GONE);
        	}else{
        		/**
        		 * 有赞数, 无评论数, Layout评论可见, 赞可见, 评论列表隐藏
        		 */
        	    if(praiseList != null && praiseList.size() > 0 &&(replys == null || replys.size()==0)){
	        		holder.replyLayout.setVisibility(View.VISIBLE);
	        		holder.praiseLayout.setVisibility(View.VISIBLE);
	        		// Fills the praise line with linked names; the comment list is hidden in this
	        		// case because there are no comments.
	        		setPraiseText(holder.supportText,praiseList);
	        		holder.commentList.setVisibility(View.GONE);
	        		/**
	        		 * 无赞数, 有评论数, Layout评论可见, 赞隐藏, 评论列表可见
	        		 */
        	    }else if((praiseList == null || praiseList.size() == 0) && (replys != null && replys.size()>0)){
        	    	holder.replyLayout.setVisibility(View.VISIBLE);
	        		holder.praiseLayout.setVisibility(View.GONE);
	        		holder.commentList.setVisibility(View.VISIBLE);
		        	/**
		        	 * 有赞数, 有评论数, Layout评论可见, 赞可见, 评论列表可见
		        	 */
        	    }else if(praiseList != null && praiseList.size()>0 && (replys != null && replys.size()>0)){
        	    	holder.replyLayout.setVisibility(View.VISIBLE);
	        		holder.praiseLayout.setVisibility(View.VISIBLE);
	        		setPraiseText(holder.supportText,praiseList);
	        		holder.commentList.setVisibility(View.VISIBLE);
        	    }
        	}
    	}else{
    		// INVISIBLE keeps the menu icon's space in the layout, so non-NEWSFEEDS rows keep the
    		// same alignment while all reactions are hidden.
    		holder.menuIcon.setVisibility(View.INVISIBLE);
    		holder.praiseLayout.setVisibility(View.GONE);
    		holder.replyLayout.setVisibility(View.GONE);
    	}
    	
		
		
		//弹出菜单
    	holder.menuIcon.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// The listener gets clicks from the menu's own views with ids llo_praise and
    			// llo_reply, and it dismisses the menu first. Praise sends "0" when isSupport is
    			// true, to withdraw, and "1" otherwise.
    			popMenu = new PopMenuDialog(activity,new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popMenu.dismiss();
						switch (v.getId()) {
						case R.id.llo_praise:
							if(isSupport){
								activity.praiseFeed(model.getId(), "0");
							}else{
								activity.praiseFeed(model.getId(), "1");
							}
							break;
						case R.id.llo_reply:
							//输入框可见
							activity.sendLayout.setVisibility(View.VISIBLE);
							activity.inputEdit.setFocusable(true);
							activity.inputEdit.requestFocus();
							// Here the input is tagged with the feed bean itself, while a reply to
							// a comment tags it with a map from feed id to comment.
							activity.inputEdit.setTag(model);
							activity.inputEdit.setHint(activity.getResources().getString(R.string.remak));
							InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
							break;
						default:
							break;
						}
					}
				},isSupport);
    			
    			int[] location = new int[2]; 
    			v.getLocationOnScreen(location);
    			// Puts the popup to the left of the menu icon. x is the icon's screen x minus the
    			// popup width minus 5, and y is its screen y minus 18; e.g. an icon at (600, 400)
    			// with a 300 px popup gives (295, 382).
    			popMenu.showAtLocation(v, Gravity.NO_GRAVITY,location[0] -popMenu.getWidth() -5, location[1] -18);
    		}
    	});
		
    	//头像点击暂不处理
    	holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}
	
	/**
	 * 更新列表里面某个java bean数据
	 * @param trendsBean
	 */
	public void updateBean(QzTrendsBean trendsBean){
		// Finds the first bean with the same id and replaces it in place. It then rebinds only
		// that row by calling getView with the child view located relative to the first visible
		// position, instead of notifying the whole list. The new bean's id must be non-null for
		// equals.
		for (int i = 0; i < beanList.size(); i++) {
			QzTrendsBean model = beanList.get(i);
			if(trendsBean.getId().equals(model.getId())){
				beanList.set(i, trendsBean);
				int visiblePos = activity.listView.getFirstVisiblePosition();
				View view = activity.listView.getChildAt(i-visiblePos+1);
				getView(i, view, activity.listView);
				break;
			}
		}
	}

	public QzTrendsBean getBean(int position) {
		return beanList == null ? null : beanList.get(position);
	}
	
	/**
	 * Parses the HTML, then rebuilds the text with every span cleared and each URLSpan replaced by
	 * a MyURLSpan over the same range. Link color and click handling therefore come from
	 * MyURLSpan. LinkMovementMethod lets those spans receive taps.
	 */
	private void setHtmlText(TextView tv,String htmlText){
		tv.setText(Html.fromHtml(htmlText));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence text = tv.getText();
		
    	if (text instanceof Spannable) {
            int end = text.length();

            Spannable sp = (Spannable) tv.getText();

            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);

            SpannableStringBuilder style = new SpannableStringBuilder(text);

            style.clearSpans();

            for (URLSpan url : urls) {

                MyURLSpan myURLSpan = new MyURLSpan(url.getURL());

                style.setSpan(myURLSpan, sp.getSpanStart(url),

                        sp.getSpanEnd(url),

                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            }
            tv.setText(style);
    	}
	}
	
	private void setPraiseText(TextView tv,List<PraiseData> praiseList){
		StringBuilder sb = new StringBuilder();
		for (PraiseData p : praiseList) {
			String name = p.fullName;
			if(sb.length()>0){
				sb.append(",");
			}
			sb.append(buildUserLink(name, p.userId));
		}
		setHtmlText(tv, sb.toString());
	}
	
	private String buildUserLink(String name,String id){
		StringBuilder sb = new StringBuilder();
		sb.append("<a href=\"alrenor://userid/");
		sb.append(id);
		sb.append("\">");
		sb.append(name);
		sb.append("</a> ");
		return sb.toString();
	}
	
	/**
	 * Replaces the plain URL spans so links get custom colors, have no underline, and use their
	 * own click handling.
	 */
	private class MyURLSpan extends ClickableSpan {
		
        private String mUrl;

        MyURLSpan(String url) {
            mUrl = url;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.argb(255, 57, 107, 95));
            if(!mUrl.startsWith("alrenor://userid/reply/")){
            	ds.setColor(Color.argb(255, 87, 107, 149));
            }
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
        	LogUtils.debug("", "mUrl=" + mUrl);
        	if(mUrl.startsWith("alrenor://userid/reply")){
        		Map<String,String> map = new HashMap<String, String>();
        		String murl = mUrl.substring(23,mUrl.length());
        		String[] ps = murl.split("&");
        		for (String s : ps) {
					String[] pair = s.split("=");
					map.put(pair[0], pair[1]);
				}
        	}
        	
        }
    }
}
