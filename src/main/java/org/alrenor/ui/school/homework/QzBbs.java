/*
 * Shows a discussion board for the reference id passed in the launching intent. It lets the user
 * refresh and page through talks, post replies, toggle support, and delete talks or replies. Each
 * network call runs through mApp.runOnBackground, parses a JSON object whose status flag decides
 * success, and posts a numbered message to messageHandler on the UI thread. Message 0 carries a
 * loaded page that is merged into discussList; messages 3 to 6 follow a successful write by
 * clearing the list and reloading the newest page while the progress dialog stays up; 1 and -1
 * only end loading. The last fetched data array is cached in BxPreferences under the user id plus
 * reference id, and it is shown on the next open before the network answer arrives.
 */
package org.alrenor.ui.school.homework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.R;
import org.alrenor.controller.QzController;
import org.alrenor.database.BxPreferences;
import org.alrenor.model.QzMember;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.DeleteDialog;
import org.alrenor.ui.common.pull2listview.XListView;
import org.alrenor.ui.school.homework.adapter.HomeworkDiscussAdapter;
import org.alrenor.ui.school.homework.model.HomeworkDiscussListModel;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 圈子-BBS
 *
 */
public class QzBbs extends BbsBase implements View.OnClickListener, XListView.IXListViewListener{

	/**
	 * Shown only after a load message leaves discussList empty, and hidden otherwise.
	 */
	private TextView emptyView3;
	/**
	 * Kept as fields so each dialog's own click listener can cancel it after starting the delete;
	 * each call to onReplyResult or onDiscussPosted replaces the previous instance.
	 */
	private DeleteDialog deleteTopicDialog;
	private DeleteDialog deleteReplyDialog;

	/**
	 * initViews must run before the first load because it sets inputText, which every request uses
	 * as the board reference, and builds the adapter that the result fills; the empty argument
	 * requests the newest page.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_discuss);
		initViews();
		loadDiscussList("");
	}
	
	private void initViews() {
		// inputText and replyToName are base-class fields reused here: the first holds the board's
		// reference id, the second the current user's id, and together they form the cache key.
		inputText = getIntent().getStringExtra("referenceId");
		replyToName = mApp.userInfo.getData().getBxc_user().getUserId_valid();
		((TextView)findViewById(R.id.title)).setText(R.string.qzBBS);
		((ImageView)findViewById(R.id.right_1)).setImageResource(R.drawable.icon_create_new);
		listView = (XListView)findViewById(R.id.listview);
		listView.setXListViewListener(this);
		
		inputEdit = (EditText)findViewById(R.id.edt_content);
		emptyView = findViewById(R.id.llo_send);
		emptyView3 = (TextView)findViewById(R.id.emptyView);
		
		// While the edit has focus, any touch on the list hides the keyboard and resets the reply
		// box, including its tag, so the next send needs a fresh target; returning false lets the
		// list still handle the touch as a scroll or click.
		inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){//获得焦点
					listView.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
				            imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0); //强制隐藏键盘
				            inputEdit.setTag(null);
				            inputEdit.setText("");
				            inputEdit.setHint("");
				            emptyView.setVisibility(View.GONE);
				            return false;
						}
					});
					
				}else{//失去焦点
					listView.setOnFocusChangeListener(null);
				}
			}
		});
		View header = LayoutInflater.from(this).inflate(R.layout.qz_bbs_header, null);
		listView.addHeaderView(header);
		// Only pull-to-refresh starts enabled; pull-to-load is turned on later by message 0 when a
		// full page comes back.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		// A cached board from a previous session is parsed first so the list has content while the
		// network load runs; a parse failure falls back to an empty list instead of stopping the
		// screen, and an empty cache leaves discussList as it was.
		try {
			String cache = BxPreferences.getGlobalString(getApplicationContext(), replyToName+inputText);
			if (!TextUtils.isEmpty(cache)) {
				discussList = JsonTools.jsonToHomeworkDiscussListModel(cache);
			}
		} catch (Exception e) {
			e.printStackTrace();
			discussList = new ArrayList<HomeworkDiscussListModel>();
		}
		discussAdapter = new HomeworkDiscussAdapter(this, discussList);
		listView.setAdapter(discussAdapter);
	}
	
	@Override
	public void onClick(View v) {
		// Request code 10 is matched in onActivityResult, where result code 20 from the create
		// screen triggers a full reload.
		switch (v.getId()) {
		case R.id.right_1:
			Intent intent = new Intent(this, HomeworkDiscussCreate.class);
			intent.putExtra("referenceId", inputText);
			startActivityForResult(intent, 10);
			break;
		case R.id.send:
			sendReply();
			break;
		case R.id.goback:
			this.finish();
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Leaving the screen hides the keyboard and resets the reply box the same way a list touch
	 * does, clearing the tag so a stale reply target is not reused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		//得到InputMethodManager的实例  
		imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0); //强制隐藏键盘

		inputEdit.setTag(null);
		inputEdit.setText("");
		inputEdit.setHint("");
		emptyView.setVisibility(View.GONE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code, such as the create screen being closed without a result, leaves
		// the list untouched.
		if (requestCode==10 && resultCode==20) {
			discussList.clear();
			discussAdapter.notifyDataSetChanged();
			loadDiscussList("");
		}
	}

	/**
	 * Fetches one page on the background runner and reports to messageHandler: an empty lastTime
	 * asks for the newest talks, any other value asks getBoardTalks for the page relative to that
	 * post time. The dialog is reused when it exists, so a reload started from a handler message
	 * keeps the dialog already on screen instead of stacking a second one.
	 */
	private void loadDiscussList(String lastTime) {
		if (progressDialog == null) {
			progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
		} else {
			progressDialog.setTitle(R.string.tip_getting_data);
		}
		if (!progressDialog.isShowing())
			progressDialog.show();
		mApp.runOnBackground(new Runnable() {

			@Override
			public void run() {
				
				String result;
				if (TextUtils.isEmpty(lastTime)) {//加载最新
					result = mApp.getControllerNet().getBoardLastTalk(getApplicationContext(), inputText);
				}else {//加载更多
					result = mApp.getControllerNet().getBoardTalks(getApplicationContext(), inputText, lastTime);
				}
				try {
					JSONObject result_jso = new JSONObject(result);
					// A missing or false status counts as failure: message -1 stops the list
					// indicators and closes the dialog, and the server's error is shown in a
					// dialog.
					if (result_jso.has("status")&& result_jso.getBoolean("status")) {
						JSONArray jsa = result_jso.getJSONArray("data");
						List<HomeworkDiscussListModel> data = JsonTools.jsonToHomeworkDiscussListModel(jsa.toString());
						// The raw data array is stored under the same key read in
						// initViews, on every successful load, whether newest or
						// more.
						BxPreferences.putGlobalString(getApplicationContext(), replyToName+inputText, jsa.toString());
						
						Message msg = new Message();
						msg.obj = data;
						msg.what = 0;
						// arg2 tells the handler whether to replace the list (1, newest page) or
						// append to it (0, a page loaded by cursor).
						msg.arg2 = TextUtils.isEmpty(lastTime) ? 1 : 0;
						
						// arg1 is 0 when the page is full, which enables pull-to-load; a short
						// page means there is nothing more to fetch. For example, with a pageSize
						// of 10, ten items give arg1 0 and seven give arg1 1.
						if (data.size() >= pageSize) {
							msg.arg1 = 0;
						}else {
							msg.arg1 = 1;
						}
						messageHandler.sendMessage(msg);
					}else{
						messageHandler.sendEmptyMessage(-1);
						ErrorMessageManager.handleErrorWithDialog(QzBbs.this, result_jso);
					}
				} catch (Exception e) {
					messageHandler.sendEmptyMessage(-1);
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 发送回复
	 */
	private void sendReply() {
		// Empty text only shows a warning. Otherwise the edit's tag supplies the id passed to
		// replyTalk, so it must be set before send is tapped, since toString is called on it.
		String text = inputEdit.getText().toString();
		
		if(TextUtils.isEmpty(text)){
			createDialog(this, getString(R.string.not_null_reply)).show();
		}else{
			final String id = inputEdit.getTag().toString();
			
			// A new dialog is created here rather than reused; on success it stays open because
			// message 4 starts a reload that closes it when that reload's own result arrives.
			progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
			progressDialog.show();
			mApp.runOnBackground(new Runnable() {

				@Override
				public void run() {
					
					// A false status sends message 1, which closes the dialog; a JSON parse error
					// sends no message, so the dialog is closed directly on the UI thread instead.
					String result = mApp.getControllerNet().replyTalk(getApplicationContext(), inputText, id, text);
					try {
						JSONObject result_jso = new JSONObject(result);
						if (result_jso.has("status")&& result_jso.getBoolean("status")) {
							messageHandler.sendEmptyMessage(4);
						}else{
							messageHandler.sendEmptyMessage(1);
							ErrorMessageManager.handleErrorWithDialog(QzBbs.this, result_jso);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								progressDialog.cancel();
							}
						});
					}
				}
			});
		}
	}
	
	/**
	 * Sample response in the shape loadDiscussList reads: a status flag and a data array of talks,
	 * each with post details, support users, content with photos, text and video, and a reply
	 * array whose entries use short keys.
	 */
	String sampleJson = "{"    +
			"\"status\":true," + 
			"\"data\":[" + 
			"{" + 
			"\"id\":\"talk-zFm0GULKS3-iprEWr4ClsQ\"," + 
			"\"referenceObjectId\":\"1008615\"," + 
			"\"topReference\":\"null\"," + 
			"\"postUserId\":\"bj0000000000001\"," + 
			"\"postUserName\":\"王小明\"," + 
			"\"postTime\":\"1414328404933\"," + 
			"\"supportCount\":\"1\"," + 
			"\"supportUsers\":[" + 
			"{" + 
			"\"userId\":\"bj0000000000001\"," + 
			"\"fullName\":\"王小明\"" + 
			"}" + 
			"]," + 
			"\"content\":{" + 
			"\"photos\":[" + 
			"\"http:\\/\\/files.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-SoR3oRyhRMCpRoGV-5HUSw?fname=3a60038316a90cbeb9d4bad6ed28bcb3.jpg\"," + 
			"\"http:\\/\\/files.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-DdGL14y1S5eezq2uIsPc2Q?fname=f0354a71065d0b8eae0853adee03c9c5.jpg\"," + 
			"\"http:\\/\\/files.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-x6JrvaCFTNizVYDKg0tP7Q?fname=5c3aaa74c5f1e8971d9e8770d0b971f5.jpg\"" + 
			"]," + 
			"\"text\":\"好看\"," + 
			"\"video\":\"\"" + 
			"}," + 
			"\"replyCount\":\"0\"," + 
			"\"reply\":[]" + 
			"}," + 
			"{" + 
			"\"id\":\"talk-Nfamcj2OS8WlpjrnI_17vg\"," + 
			"\"referenceObjectId\":\"1008615\"," + 
			"\"topReference\":\"null\"," + 
			"\"postUserId\":\"bj0000000000001\"," + 
			"\"postUserName\":\"王小明\"," + 
			"\"postTime\":\"1414327057665\"," + 
			"\"supportCount\":\"3\"," + 
			"\"supportUsers\":[" + 
			"{" + 
			"\"userId\":\"bj0000000000001\"," + 
			"\"fullName\":\"王小明\"" + 
			"}," + 
			"{" + 
			"\"userId\":\"bj0000000000001\"," + 
			"\"fullName\":\"王小明\"" + 
			"}," + 
			"{" + 
			"\"userId\":\"bj0000000000001\"," + 
			"\"fullName\":\"王小明\"" + 
			"}" + 
			"]," + 
			"\"content\":{" + 
			"\"photos\":[" + 
			"\"http:\\/\\/files.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-rEKcw4k_QMOypt-q0xxLUw?fname=c915151c2c7e4687521f53424aaa1fe6.jpg\"," + 
			"\"http:\\/\\/files.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-178MEfkpQxW8vx014IfDrw?fname=0b2083b41fb41e7f8652b3640be2d839.jpg\"," + 
			"\"http:\\/\\/files.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-fvdx9P7MS1GqB8C04YKRfA?fname=f2a79e31bc9f25edd2f5a96b6f5cf0af.jpg\"" + 
			"]," + 
			"\"text\":\"哟哟哟哟了\"," + 
			"\"video\":\"\"" + 
			"}," + 
			"\"replyCount\":\"3\"," + 
			"\"reply\":[" + 
			"{" + 
			"\"i\":\"bj0000000000001\"," + 
			"\"f\":\"王小明\"," + 
			"\"t\":\"1414327100159\"," + 
			"\"c\":\"递给\"" + 
			"}," + 
			"{" + 
			"\"i\":\"bj0000000000001\"," + 
			"\"f\":\"王小明\"," + 
			"\"t\":\"1414327106353\"," + 
			"\"c\":\"咯吃\"" + 
			"}," + 
			"{" + 
			"\"i\":\"bj0000000000001\"," + 
			"\"f\":\"王小明\"," + 
			"\"t\":\"1414328343970\"," + 
			"\"c\":\"佛山市\"" + 
			"}" + 
			"]" + 
			"}," + 
			"{" + 
			"\"id\":\"talk-oQN5LVusSCivpcRhC-TYKA\"," + 
			"\"referenceObjectId\":\"1008615\"," + 
			"\"topReference\":\"null\"," + 
			"\"postUserId\":\"bj0000000000001\"," + 
			"\"postUserName\":\"王小明\"," + 
			"\"postTime\":\"1414326990618\"," + 
			"\"supportCount\":\"2\"," + 
			"\"supportUsers\":[" + 
			"{" + 
			"\"userId\":\"bj0000000000001\"," + 
			"\"fullName\":\"王小明\"" + 
			"}," + 
			"{" + 
			"\"userId\":\"bj0000000000001\"," + 
			"\"fullName\":\"王小明\"" + 
			"}" + 
			"]," + 
			"\"content\":{" + 
			"\"photos\":[" + 
			"\"http:\\/\\/files.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-mVc8HETDSTGpMjVUPIjj2g?fname=u79w5k0w2is9iv56xd8fylwa.jpeg\"," + 
			"\"http:\\/\\/files.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-T_tIH05AQviBNkkQX_nJIA?fname=w98nd5up02gmh096dhjfiytd.jpeg\"," + 
			"\"http:\\/\\/files.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-kgq14xvSTNGn8b0AUg1iGg?fname=1413019252541.jpg\"," + 
			"\"http:\\/\\/files.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-a4Mh8rjZS0m-MfHfqo4fPQ?fname=6df1w8m3lz2nz3byphbw7xkml.jpeg\"," + 
			"\"http:\\/\\/files.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-0mvb8ghKTiSWTlBL-RnvpQ?fname=l1b0gcc7pyg2vslpr1r5n7rb.jpeg\"" + 
			"]," + 
			"\"text\":\"够你\"," + 
			"\"video\":\"\"" + 
			"}," + 
			"\"replyCount\":\"2\"," + 
			"\"reply\":[" + 
			"{" + 
			"\"i\":\"bj0000000000001\"," + 
			"\"f\":\"王小明\"," + 
			"\"t\":\"1414327006362\"," + 
			"\"c\":\"这是什么\"" + 
			"}," + 
			"{" + 
			"\"i\":\"bj0000000000001\"," + 
			"\"f\":\"王小明\"," + 
			"\"t\":\"1414327018365\"," + 
			"\"c\":\"哈哈\"" + 
			"}" + 
			"]" + 
			"}" + 
			"]" + 
			"}";

	/**
	 * Calls cancelSupport for the talk id; success sends message 3, which clears the reply text
	 * and then falls through to the full reload.
	 */
	@Override
	public void onLoadFailed(final String id) {
		progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
		progressDialog.show();
		mApp.runOnBackground(new Runnable() {
			
			@Override
			public void run() {
				String result = mApp.getControllerNet().cancelSupport(getApplicationContext(), inputText, id);
				try {
					JSONObject result_jso = new JSONObject(result);
					if (result_jso.has("status")&& result_jso.getBoolean("status")) {
						messageHandler.sendEmptyMessage(3);
					}else{
						messageHandler.sendEmptyMessage(1);
						ErrorMessageManager.handleErrorWithDialog(QzBbs.this, result_jso);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.cancel();
						}
					});
				}
			}
		});
	}

	/**
	 * Same flow as onLoadFailed but calls supportTalk; both report success with message 3.
	 */
	@Override
	public void onDataLoaded(final String id) {
		progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
		progressDialog.show();
		mApp.runOnBackground(new Runnable() {
			
			@Override
			public void run() {
				String result = mApp.getControllerNet().supportTalk(getApplicationContext(), inputText, id);
				try {
					JSONObject result_jso = new JSONObject(result);
					if (result_jso.has("status")&& result_jso.getBoolean("status")) {
						messageHandler.sendEmptyMessage(3);
					}else{
						messageHandler.sendEmptyMessage(1);
						ErrorMessageManager.handleErrorWithDialog(QzBbs.this, result_jso);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.cancel();
						}
					});
				}
			}
		});
	}

	/**
	 * Asks for confirmation before deleting the talk with this id. Only the confirm button, btn1,
	 * has an action, and the dialog is cancelled as soon as the request starts, not when it
	 * finishes. Success sends message 5, which reloads the newest page.
	 */
	@Override
	public void onReplyResult(final String id) {
		
		deleteTopicDialog = new DeleteDialog(this,
				getString(R.string.homework_delete_message),
				getString(R.string.sure), getString(R.string.cancel),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.btn1:
							progressDialog = new BXProgressDialog(QzBbs.this, getString(R.string.tip_getting_data));
							progressDialog.show();
							mApp.runOnBackground(new Runnable() {
								
								@Override
								public void run() {
									String result = mApp.getControllerNet().deleteTalk(getApplicationContext(), inputText, id);
									try {
										JSONObject result_jso = new JSONObject(result);
										if (result_jso.has("status")&& result_jso.getBoolean("status")) {
											messageHandler.sendEmptyMessage(5);
										}else{
											messageHandler.sendEmptyMessage(1);
											ErrorMessageManager.handleErrorWithDialog(QzBbs.this, result_jso);
										}
									} catch (JSONException e) {
										e.printStackTrace();
										runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												progressDialog.cancel();
											}
										});
									}
								}
							});
							deleteTopicDialog.cancel();
							break;
						}
					}
				});

		deleteTopicDialog.show();
	}

	/**
	 * Deletes one reply, identified by the talk id and the reply's post time stamp, after
	 * confirmation; the stamp is sent as a string, and success sends message 6 and a reload.
	 */
	@Override
	public void onDiscussPosted(final String id, final String postTimeStamp) {

		deleteReplyDialog = new DeleteDialog(this,
				getString(R.string.homework_delete_reply),
				getString(R.string.sure), getString(R.string.cancel),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.btn1:
							progressDialog = new BXProgressDialog(QzBbs.this, getString(R.string.tip_getting_data));
							progressDialog.show();
							mApp.runOnBackground(new Runnable() {
								
								@Override
								public void run() {
									LogUtils.debug("", "postTimeStamp===="+postTimeStamp);
									String result = mApp.getControllerNet().deleteTalkReply(getApplicationContext(), inputText, id, ""+postTimeStamp);
									try {
										JSONObject result_jso = new JSONObject(result);
										if (result_jso.has("status")&& result_jso.getBoolean("status")) {
											messageHandler.sendEmptyMessage(6);
										}else{
											messageHandler.sendEmptyMessage(1);
											ErrorMessageManager.handleErrorWithDialog(QzBbs.this, result_jso);
										}
									} catch (JSONException e) {
										e.printStackTrace();
										runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												progressDialog.cancel();
											}
										});
									}
								}
							});
							deleteReplyDialog.cancel();
							break;
						}
					}
				});

		deleteReplyDialog.show();

	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, the main
	 * thread, so results posted from background runnables are handled where views may be touched.
	 */
	public Handler messageHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Every message stops both list indicators, because either a refresh or a load-more
			// may have started the request.
			stopLoading();
			// Messages 3 to 6 keep the dialog open because each starts loadDiscussList, which
			// reuses the showing dialog; it is closed when that load's message 0 or -1 arrives.
			// Messages 1 and -1 have no case below and get only this cleanup.
			if(null != progressDialog && progressDialog.isShowing() && msg.what != 3 && msg.what != 6 && msg.what != 5 && msg.what != 4)
				progressDialog.cancel();
			switch (msg.what) {
			
			// No break here: message 3 also runs the clear-and-reload shared by 5 and 6.
			case 3:
				inputEdit.setText("");
				emptyView.setVisibility(View.GONE);
			case 5:
			case 6:
				discussList.clear();
				discussAdapter.notifyDataSetChanged();
				loadDiscussList("");
				break;
			case 0:
				if(msg.arg1 == 0)
					listView.setPullLoadEnable(true);
				else
					listView.setPullLoadEnable(false);
				// The cast requires JsonTools to have returned an ArrayList. Each item gets its
				// QzMember, looked up by board and poster id, before it is added.
				if(null != msg.obj){
					if (msg.arg2 == 1)
						discussList.clear();
					ArrayList<HomeworkDiscussListModel> data = (ArrayList<HomeworkDiscussListModel>)msg.obj;
					for(HomeworkDiscussListModel hdlm:data){
						QzMember qzMember = QzController.getQzMember(inputText, hdlm.getPostUserId());
						hdlm.setQzMember(qzMember);
						discussList.add(hdlm);
					}
					discussAdapter.notifyDataSetChanged();
				}
				// Checked after merging, so an appended page that adds nothing still leaves
				// earlier items showing.
				if(null == discussList || discussList.size() == 0){
					emptyView3.setVisibility(View.VISIBLE);
				}else{
					emptyView3.setVisibility(View.GONE);
				}
				break;
			// A sent reply resets the reply box, including its tag, then reloads the newest page.
			case 4:
				inputEdit.setTag(null);
				inputEdit.setText("");
				inputEdit.setHint("");
				emptyView.setVisibility(View.GONE);
			
				discussList.clear();
				discussAdapter.notifyDataSetChanged();
				loadDiscussList("");
				break;
			}
			
		}
	};
	
	private void stopLoading(){
		listView.stopRefresh();
		listView.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		// Clearing first means the adapter shows nothing until the newest page arrives as message
		// 0 with arg2 set to 1.
		discussList.clear();
		discussAdapter.notifyDataSetChanged();
		loadDiscussList("");
	}

	@Override
	public void onLoadMore() {
		// Loads older entries by passing the post time of the last shown item. With an empty
		// list there is nothing to page back from, so the indicator is stopped.
		if (discussList.isEmpty()) {
			stopLoading();
			return;
		}
		long lastTime = discussList.get(discussList.size() - 1).getPostTime();
		// A non-empty cursor makes loadDiscussList call getBoardTalks and mark the message with
		// arg2 0, so the page is appended.
		loadDiscussList(String.valueOf(lastTime));
	}
}
