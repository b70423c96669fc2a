/*
 * Drives the area, school and bind steps for two account screens, BindIdentity and GetBackPwd,
 * with a near-copy of each method for each screen. The sync methods fetch the organisation tree,
 * refill AreaTable with four levels and store the "data" object on the screen. Each chooser then
 * queries AreaTable by level and by the parent picked in the previous step, and opens
 * AreaSelectActivity. The load and filter methods list level-4 rows under the chosen district. For
 * binding, submitBindCode must succeed first, because it stores the role and name that
 * submitBindVerification reads; both post dialog changes through runOnUiThread while the network
 * call runs on the calling thread.
 */
package org.alrenor.controller;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.AreaTable;
import org.alrenor.model.AreaBean;
import org.alrenor.ui.account.AreaSelectActivity;
import org.alrenor.ui.account.BindIdentity;
import org.alrenor.ui.account.GetBackPwd;
import org.alrenor.ui.account.GetbackPwdSchoolAdapter;
import org.alrenor.ui.account.Login;
import org.alrenor.ui.account.RegistPageSchoolAdapter;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils4Exception;
import org.json.JSONObject;

public class BindController {

	/**
	 * Tag passed to LogUtils4Exception for every exception caught in this class.
	 */
	private final String logTag ="BindControler";
	
	/**
	 * Keys read from the response's "data" object; the key at index i is stored as AreaTable level
	 * i + 1, so "qu" becomes level 3.
	 */
	private final String [] levelKeys = {"sheng","shi","qu","xuexiao"};
	/**
	 * 同步绑定地址数据
	 * @param progressDialog4AreaList 
	 * 
	 */
	public void syncBindAreas(final BindIdentity acttivity,BxApplication bxApp,final BXProgressDialog progressDialog4AreaList){
		// The dialog is posted to the UI thread because the request below blocks the calling
		// thread.
		acttivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog4AreaList.show();
			}
		});
		
		try{
			// Returns the raw response text; every parse failure below falls through to the catch
			// block.
			String strResult = bxApp.getControllerNet().getOrgTree(acttivity);
			
			// The dialog is dismissed before parsing, so it closes even when the response is bad.
			acttivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog4AreaList.dismiss();
				}
			});
			 
			JSONObject jsoResult = new JSONObject(strResult);
			// getBoolean throws if "status" is missing or is not a boolean, which ends in the
			// catch block.
			boolean status = jsoResult.getBoolean("status");
			if (status){
				// The table is wiped only after a successful status, so a failed response keeps
				// the areas stored earlier.
				AreaTable.getInstance().clearTable();
				JSONObject jobj = jsoResult.getJSONObject("data");
				// Setting this non-null is what lets showProvinceChooser open the level-1 list.
				acttivity.json = jobj;
				List<AreaBean> sheng   = JsonTools.jsonToAreaBeanList(jobj.getString(levelKeys[0]));
				List<AreaBean> shi   = JsonTools.jsonToAreaBeanList(jobj.getString(levelKeys[1]));
				List<AreaBean> qu = JsonTools.jsonToAreaBeanList(jobj.getString(levelKeys[2]));
				List<AreaBean> xuexiao   = JsonTools.jsonToAreaBeanList(jobj.getString(levelKeys[3]));
				// These level numbers match the queryAreas calls in the chooser and school
				// methods: 1 top level, 2 under a province, 3 under a city, 4 schools under a
				// district.
				AreaTable.getInstance().insertAreas(sheng,1);
				AreaTable.getInstance().insertAreas(shi,2);
				AreaTable.getInstance().insertAreas(qu,3);
				AreaTable.getInstance().insertAreas(xuexiao,4);
			}else{
				// The dialog is already dismissed; the server's error object goes to
				// ErrorMessageManager instead of the cache.
				ErrorMessageManager.handleError(jsoResult);
			}
		}catch(Exception e){
			// An exception from getOrgTree skips the dismiss above, so it is repeated here; a
			// later exception posts a second dismiss.
			acttivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog4AreaList.dismiss();
				}
			});
			LogUtils4Exception.logException(logTag, e);
		}
		
	}
	/**
	 * Same steps as syncBindAreas, but the data goes into jsonData, which gates this screen's
	 * province chooser.
	 */
	public void syncGetBackPwdAreas(final GetBackPwd context,BxApplication bxApp,final BXProgressDialog progressDialog){
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.show();
			}
		});
		
		try{
			String strResult = bxApp.getControllerNet().getOrgTree(context);
			
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
				}
			});
			 
			JSONObject jsoResult = new JSONObject(strResult);
			boolean status = jsoResult.getBoolean("status");
			if (status){
				AreaTable.getInstance().clearTable();
				JSONObject jobj = jsoResult.getJSONObject("data");
				context.jsonData = jobj;
				List<AreaBean> sheng   = JsonTools.jsonToAreaBeanList(jobj.getString(levelKeys[0]));
				List<AreaBean> shi   = JsonTools.jsonToAreaBeanList(jobj.getString(levelKeys[1]));
				List<AreaBean> qu = JsonTools.jsonToAreaBeanList(jobj.getString(levelKeys[2]));
				List<AreaBean> xuexiao   = JsonTools.jsonToAreaBeanList(jobj.getString(levelKeys[3]));
				AreaTable.getInstance().insertAreas(sheng,1);
				AreaTable.getInstance().insertAreas(shi,2);
				AreaTable.getInstance().insertAreas(qu,3);
				AreaTable.getInstance().insertAreas(xuexiao,4);
			}else{
				ErrorMessageManager.handleError(jsoResult);
			}
		}catch(Exception e){
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
				}
			});
			LogUtils4Exception.logException(logTag, e);
		}
		
	}
	
	
	
	
	/**
	 * 显示省份选择框
	 */
	public void showProvinceChooser(BxApplication bxApp,final BindIdentity acttivity){
		// Does nothing, with no message, until a sync has stored the tree.
		if (acttivity.json != null){
			bxApp.runOnBackground(new Runnable(){
				public void run(){
					// Level 1 with a null parent and a null filter returns every top-level row.
					List<AreaBean> sheng = AreaTable.getInstance().queryAreas(1,null,null);
					if (sheng != null){
						Intent i = new Intent(acttivity,AreaSelectActivity.class);
						i.putExtra("data", JsonTools.listToJson(sheng));
						i.putExtra("level", 1);
						i.putExtra("title", acttivity.getString(R.string.choose_province));
						// All three levels use request code 1, so the screen cannot tell the
						// levels apart by request code; the "level" extra carries that.
						acttivity.startActivityForResult(i,1);	
					}
				}
			});
		}
	}	
	
	
	/**
	 * 显示城市选择框
	 */
	public void showCityChooser(BxApplication bxApp,final BindIdentity acttivity){
		// A city list needs a chosen province, so the user gets a toast and the query is skipped.
		if (acttivity.provinceArea == null){
			bxApp.showToast(R.string.bind_select_province);
		}
		else{
			bxApp.runOnBackground(new Runnable(){
				public void run(){
					// The province's id as parent limits the result to that province's cities.
					List<AreaBean> shi = AreaTable.getInstance().queryAreas(2,acttivity.provinceArea.getAreaId(),null);
					if (shi != null){
						Intent i = new Intent(acttivity,AreaSelectActivity.class);
						i.putExtra("data", JsonTools.listToJson(shi));
						i.putExtra("level", 2);
						i.putExtra("title", acttivity.getString(R.string.choose_city));
						acttivity.startActivityForResult(i,1);	
					}
				}
			});
		}

	}
	
	/**
	 * 显示地区选择框
	 */
	public void showDistrictChooser(BxApplication bxApp,final BindIdentity activity){
		if (activity.cityArea == null){
			bxApp.showToast(R.string.bind_select_city);
		}
		else{
			bxApp.runOnBackground(new Runnable(){
				public void run(){
					// The city's id as parent gives only its districts.
					List<AreaBean> qu = AreaTable.getInstance().queryAreas(3,activity.cityArea.getAreaId(),null);
					if (qu != null){
						Intent i = new Intent(activity,AreaSelectActivity.class);
						i.putExtra("data", JsonTools.listToJson(qu));
						i.putExtra("level", 3);
						i.putExtra("title", activity.getString(R.string.choose_district));
						activity.startActivityForResult(i,1);	
					}
				}
			});
		}

	}
	
	/**
	 * 显示省份选择框
	 */
	public void showProvinceChooser(BxApplication bxApp,final GetBackPwd acttivity){
		// Gated on jsonData, which syncGetBackPwdAreas sets.
		if (acttivity.jsonData != null){
			bxApp.runOnBackground(new Runnable(){
				public void run(){
					List<AreaBean> sheng = AreaTable.getInstance().queryAreas(1,null,null);
					if (sheng != null){
						Intent i = new Intent(acttivity,AreaSelectActivity.class);
						i.putExtra("data", JsonTools.listToJson(sheng));
						i.putExtra("level", 1);
						i.putExtra("title", acttivity.getString(R.string.choose_province));
						acttivity.startActivityForResult(i,1);	
					}
				}
			});
		}
	}	
	
	
	/**
	 * 显示城市选择框
	 */
	public void showCityChooser(BxApplication bxApp,final GetBackPwd acttivity){
		// Same province precondition as the BindIdentity version.
		if (acttivity.provinceArea == null){
			bxApp.showToast(R.string.bind_select_province);
		}
		else{
			bxApp.runOnBackground(new Runnable(){
				public void run(){
					List<AreaBean> shi = AreaTable.getInstance().queryAreas(2,acttivity.provinceArea.getAreaId(),null);
					if (shi != null){
						Intent i = new Intent(acttivity,AreaSelectActivity.class);
						i.putExtra("data", JsonTools.listToJson(shi));
						i.putExtra("level", 2);
						i.putExtra("title", acttivity.getString(R.string.choose_city));
						acttivity.startActivityForResult(i,1);	
					}
				}
			});
		}

	}
	
	/**
	 * 显示地区选择框
	 */
	public void showDistrictChooser(BxApplication bxApp,final GetBackPwd activity){
		// A district list needs a chosen city.
		if (activity.cityArea == null){
			bxApp.showToast(R.string.bind_select_city);
		}
		else{
			 bxApp.runOnBackground(new Runnable(){
				public void run(){
					// Level 3 rows under the chosen city, with no text filter.
					List<AreaBean> qu = AreaTable.getInstance().queryAreas(3,activity.cityArea.getAreaId(),null);
					if (qu != null){
						Intent i = new Intent(activity,AreaSelectActivity.class);
						i.putExtra("data", JsonTools.listToJson(qu));
						i.putExtra("level", 3);
						i.putExtra("title", activity.getString(R.string.choose_district));
						activity.startActivityForResult(i,1);	
					}
				}
			});
		}

	}
	
	/**
	 * 加载绑定页面校园的列表
	 */
	public void loadBindSchools(final BindIdentity activity){
		BxApplication bxApp = BxApplication.getInstance();
		bxApp.runOnBackground(new Runnable(){
			public void run(){
				// districtArea is not checked here, unlike in the filter method, so the caller
				// must have set it before calling.
				final List<AreaBean> data = AreaTable.getInstance().queryAreas(4, activity.districtArea.getAreaId(), null);
				activity.runOnUiThread(new Runnable(){
					public void run(){
						// A new adapter is created on each load; filterBindSchools later updates
						// this same adapter, so a load must come before any filter.
						activity.adapter = new RegistPageSchoolAdapter(activity,data);
						activity.areaListView.setAdapter(activity.adapter);
						activity.areaListView.setVisibility(View.VISIBLE);
					}
				});
			}
		});
	}
	
	/**
	 * 加载找回密码页面的校园列表
	 */
	public void loadGetBackPwdSchools(final GetBackPwd activity){
		BxApplication bxApp = BxApplication.getInstance();
		bxApp.runOnBackground(new Runnable(){
			public void run(){
				// Same query as the bind screen: level-4 rows under the chosen district.
				final List<AreaBean> data = AreaTable.getInstance().queryAreas(4, activity.districtArea.getAreaId(), null);
				activity.runOnUiThread(new Runnable(){
					public void run(){
						// The filter method below updates this schoolAdapter, so it relies on this
						// load running first.
						activity.schoolAdapter = new GetbackPwdSchoolAdapter(activity,data);
						activity.schoolListView.setAdapter(activity.schoolAdapter);	
						activity.schoolListView.setVisibility(View.VISIBLE);
					}
				});
			}
		});
	}
	
	
	/**
	 * 过滤绑定页面的学校地址数据
	 * @param activity
	 * @param filterStr
	 */
	public void filterBindSchools(final BindIdentity activity,final String filterStr){
		// With no district chosen, the filter does nothing.
		if (activity.districtArea != null){
			BxApplication bxApp = BxApplication.getInstance();
			bxApp.runOnBackground(new Runnable(){
				public void run(){
					// The third argument narrows the level-4 rows under the district by filterStr;
					// a null filter, as in loadBindSchools, lists them all.
					final List<AreaBean> filterDateList = AreaTable.getInstance().queryAreas(4, activity.districtArea.getAreaId(), filterStr);
					activity.runOnUiThread(new Runnable(){
						public void run(){
							// Needs the adapter created by loadBindSchools, or this call fails on
							// null.
							activity.adapter.setAreas(filterDateList);	
						}
					}	);
				}
			});
		}
	}
	
	
	/**
	 * 过滤找回密码页面的学校地址数据
	 * @param activity
	 * @param filterStr
	 */
	public void filterGetBackPwdSchools(final GetBackPwd activity,final String filterStr){
		if (activity.districtArea != null){
			BxApplication bxApp = BxApplication.getInstance();
			bxApp.runOnBackground(new Runnable(){
				public void run(){
					// Same district-scoped query as filterBindSchools, run for the password
					// screen.
					final List<AreaBean> filterDateList = AreaTable.getInstance().queryAreas(4, activity.districtArea.getAreaId(), filterStr);
					activity.runOnUiThread(new Runnable(){
						public void run(){
							activity.schoolAdapter.setSchools(filterDateList);	
						}
					}	);
				}
			});
		}
	}
	
	
	/**
	 * 提交绑定认证码
	 * @param activity
	 * @param bxApp
	 * @param progressDialog
	 * @param code
	 * @param pwd
	 * @param phone
	 */
	public void submitBindCode(final BindIdentity activity,final BxApplication bxApp,final BXProgressDialog progressDialog,String code,String pwd,String phone){
		
		// The checks run in order and only the first failure shows a toast; for example, if both
		// code and pwd are empty, only codeNotNull appears.
		if(TextUtils.isEmpty(code)) 
			bxApp.showToast(R.string.codeNotNull);
		else if(TextUtils.isEmpty(pwd)) 
			bxApp.showToast(R.string.pwdNotNull);
		else if(TextUtils.isEmpty(phone))
			bxApp.showToast(R.string.phoneNotNull);
		else if(!activity.agreeCheckBox.isChecked()) 
			bxApp.showToast(R.string.pleaseAcceptProtol);
		else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.show();
				}
			});
			// schoolArea must already hold the chosen school, since its id is read without a null
			// check.
			String resultStr = bxApp.getControllerNet().validateSchoolAccount(activity,activity.schoolArea.getAreaId(), code, pwd, phone);
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The dialog is cancelled before parsing, so it closes whatever the response
					// holds.
					progressDialog.cancel();
				}
			});
			
			try {
				JSONObject result = new JSONObject(resultStr);
				if (result.getBoolean("status") == true){
					JSONObject jso = result.getJSONObject("data");
					// roleCode and roleHintTemplate are kept on the activity because
					// submitBindVerification reads the role in the next step.
					activity.roleCode = jso.getInt("role");
					activity.roleHintTemplate = jso.getString("name");
					
					
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Role 3 shows roleLayout, and for that role the next step requires a
							// true name.
							if (activity.roleCode == 3){
								activity.roleLayout.setVisibility(View.VISIBLE);
							}else{
								activity.roleLayout.setVisibility(View.GONE);
							}
							activity.nameText.setText(activity.roleHintTemplate);
							activity.goToStep(2);
						}
					});
				}else {
					ErrorMessageManager.handleError(result);
				}
			} catch (Exception e) {
				// Bad JSON or missing keys give a generic toast, and the exception is logged.
				bxApp.showToast(R.string.getDataErr);
				LogUtils4Exception.logException(logTag, e);
			}
		}	
	}
	
	/**
	 * 绑定验证
	 */
	public void submitBindVerification(final BindIdentity activity,final BxApplication bxApp,final String verificationCode,final BXProgressDialog progressdialog){
		
		// Each failed check shows a fail dialog and returns before the progress dialog opens, so
		// no dismiss is needed.
		if(TextUtils.isEmpty(verificationCode)){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bxApp.createFailDialog(activity, activity.getString(R.string.certCodeNotNull)).show();
				}
			});
			return;
		}else if (-1 == activity.roleCode) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bxApp.createFailDialog(activity, activity.getString(R.string.tip_notChooseRole)).show();
				}
			});
			return;
		}
		// Read for every role, but it must be non-empty only when roleCode is 3; other roles may
		// send an empty name.
		final String trueName = activity.trueNameEdit.getText().toString();
		if (activity.roleCode == 3 && TextUtils.isEmpty(trueName)) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bxApp.createFailDialog(activity, activity.getString(R.string.input_name)).show();
				}
			});
			return;
		}


		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressdialog.show();
			}
		});
		
		try {
			// Sends the phone number, the name that submitBindCode put in nameText, the code and
			// the true name.
			String resultStr = activity.getControllerNet().createUser((Context)activity,activity.phoneNumber, activity.nameText.getText().toString(), verificationCode,trueName);
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressdialog.cancel();
				}
			});
			
			JSONObject jsoResult = new JSONObject(resultStr);	
			boolean status = jsoResult.getBoolean("status");
			if (status){
				// On success the user goes to Login with activity.phoneNumber and
				// activity.schoolPassword as extras; both fields are set outside this class.
				Intent intent = new Intent(activity, Login.class);	
				intent.putExtra("phoneNo", activity.phoneNumber);
				intent.putExtra("uPwd", activity.schoolPassword);
				activity.startActivity(intent);
			} else {
				ErrorMessageManager.handleError(jsoResult);
			}
		} catch (Exception e) {
			// An exception from createUser skips the cancel above, so the dialog is closed here.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressdialog.cancel();
				}
			});
			
			LogUtils4Exception.logException(logTag, e);
		}
	
	}

}
