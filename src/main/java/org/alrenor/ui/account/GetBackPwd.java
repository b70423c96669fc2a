/*
 * Runs a three-page password recovery flow inside a pager. Page 0 picks a province, city and
 * district, then a school; page 1 takes a name, a phone number and a picture captcha; page 2 takes
 * an SMS code. currentStep tracks the page and decides what the Next button and the back key do.
 * Network work runs on the application's task executor through BindController and
 * AccountController, which are passed this activity and a progress dialog. Background results
 * reach the views through runOnUiThread, and picKey from the latest captcha is shared state sent
 * with the page-1 submit and with the SMS resend request.
 */
package org.alrenor.ui.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.AccountController;
import org.alrenor.controller.BindController;
import org.alrenor.model.AreaBean;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.ClearEditText;
import org.alrenor.ui.common.CustomViewPager;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.ImageUtils;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.utils.Utils;
import org.json.JSONObject;

/**
 * 找回服务密码
 * 
 */
public class GetBackPwd extends BaseActivity implements View.OnClickListener {

	/**
	 * Application singleton, used here for toasts, progress dialogs and the background task
	 * executor.
	 */
	public BxApplication app;

	public JSONObject jsonData;

	public ListView schoolListView;

	public TextView schoolNameText;

	public TextView cityNameText;

	public TextView areaNameText;

	/**
	 * Areas picked at each level in onActivityResult; picking a higher level clears every lower
	 * level and selectedSchool.
	 */
	public AreaBean provinceArea;

	public AreaBean cityArea;

	public AreaBean districtArea;

	/**
	 * School last clicked in the list. It is required to leave page 0, its area id is sent with
	 * the page-1 submit, and the adapter compares each row against it to decide which radio button
	 * is checked.
	 */
	public AreaBean selectedSchool;

	private ClearEditText schoolSearchEdit;

	private LinearLayout schoolPickerLayout;

	private LinearLayout provinceLayout;

	private LinearLayout cityLayout;

	private LinearLayout districtLayout;
	
	private ImageView captchaImage;

	/**
	 * Never assigned in this class; every use here first null-checks it and its list, so clicks,
	 * searches and scrolling do nothing until it is set.
	 */
	public GetbackPwdSchoolAdapter schoolAdapter;

	private CustomViewPager stepPager;

	private Button nextButton;

	/** 当前页 */
	private int currentStep;
	private EditText nameEdit, phoneEdit, codeEdit;

    private EditText codeInputEdit;
    /**
     * Created lazily on the first startCountDown and then reused; calling start again restarts the
     * full countdown.
     */
    private MyCountDownTimer countDownTimer;
    
    private Button regetCodeButton;
    private TextView hintText;

    /**
     * Base64 text of the captcha image from the last successful refresh.
     */
    private String picVal;

	private BindController bindController;

    /**
     * Key of the captcha currently shown. It is replaced on every successful refresh and sent with
     * both the SMS-code request and the page-1 submit, so it must match the image the user read.
     */
    private String picKey;

    String logTag = "GetBackPwd";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.getback_pwd);
		bindController = new BindController();
		app = BxApplication.getInstance();
		initViews();
		loadSchools();
	}

	private void initViews() {
		nextButton = (Button) findViewById(R.id.ok);

		// The three pages are inflated once and kept. The pager adapter only adds and removes
		// these same instances, so typed text and field state survive paging back and forth.
		final List<View> viewList = new ArrayList<View>();
		LayoutInflater lf = LayoutInflater.from(this);
		View view1 = lf.inflate(R.layout.getback_pwd_step1, null);
		View view2 = lf.inflate(R.layout.getback_pwd_step22, null);
		View view3 = lf.inflate(R.layout.getback_pwd_step3, null);

		schoolPickerLayout = (LinearLayout) view1.findViewById(R.id.bind_step1_push_ll);
		schoolNameText = (TextView) view1.findViewById(R.id.bind_spinner1);
		cityNameText = (TextView) view1.findViewById(R.id.bind_spinner2);
		areaNameText = (TextView) view1.findViewById(R.id.bind_spinner3);

		provinceLayout = (LinearLayout) view1.findViewById(R.id.bind_layout1);
		cityLayout = (LinearLayout) view1.findViewById(R.id.bind_layout2);
		districtLayout = (LinearLayout) view1.findViewById(R.id.bind_layout3);

		provinceLayout.setOnClickListener(this);
		cityLayout.setOnClickListener(this);
		districtLayout.setOnClickListener(this);

		schoolListView = (ListView) view1.findViewById(R.id.bind_step1_lv);
		// Single choice mode lets the list highlight one row; the radio buttons themselves are
		// driven by selectedSchool in the adapter.
		schoolListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		schoolListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				// Clicks before the adapter and its list exist are ignored. notifyDataSetChanged
				// repaints the rows so that the radio buttons follow the new selectedSchool.
				if (schoolAdapter != null) {
					if (schoolAdapter.getSchools() != null) {
						selectedSchool = schoolAdapter.getSchools().get(pos);
						LogUtils.verbose("choosedArea4:", selectedSchool.toString());
						schoolAdapter.notifyDataSetChanged();
						onSchoolChosen();
					}
				}
			}
		});

		schoolSearchEdit = (ClearEditText) view1.findViewById(R.id.bind_step1_edit);
		schoolSearchEdit.setOnClickListener(this);

		schoolSearchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence s, int start, int before, int count) {
				// Each text change queues one background filter task with the current text, but
				// only once a school list exists.
				if (schoolAdapter != null) {
					if (schoolAdapter.getSchools() != null) {
						app.runOnTaskExecutor(new Runnable() {
							@Override
							public void run() {
								bindController.filterGetBackPwdSchools(GetBackPwd.this, s.toString());
							}
						});
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

        nameEdit = (EditText) view2.findViewById(R.id.name);
        phoneEdit = (EditText) view2.findViewById(R.id.phone);
		codeEdit = (EditText) view2.findViewById(R.id.code);

		captchaImage = (ImageView) view2.findViewById(R.id.server_code);
		captchaImage.setOnClickListener(this);

		regetCodeButton = (Button) view3.findViewById(R.id.getback_pwd_step3_regetcode);
		regetCodeButton.setOnClickListener(this);

		hintText = (TextView) view3.findViewById(R.id.getback_pwd_step3_hello);
        codeInputEdit = (EditText) view3.findViewById(R.id.getback_pwd_step3_verificationcode);

		viewList.add(view1);
		viewList.add(view2);
		viewList.add(view3);
		stepPager = (CustomViewPager) findViewById(R.id.getbackpwd_pager);
		// Pages 0, 1 and 2 match the currentStep values. isViewFromObject works because
		// instantiateItem returns the page view itself as the key object.
		PagerAdapter adapter = new PagerAdapter() {
			// 获取当前窗体界面数
			@Override
			public int getCount() {
				return viewList.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object obj) {
				return view == obj;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object obj) {
				container.removeView(viewList.get(position));
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(viewList.get(position));
				return viewList.get(position);
			}
		};
		stepPager.setAdapter(adapter);
	}

	private void loadSchools() {
		// Without a network connection only a toast is shown and no areas are loaded; nothing in
		// this class retries later.
		if (Utils.isNetworkAvailable()) {
			// The dialog is created here but not shown, and it is handed to syncGetBackPwdAreas.
			final BXProgressDialog bar = app.createProgressDialog(GetBackPwd.this, null);
			app.runOnTaskExecutor(new Runnable() {
				public void run() {
					bindController.syncGetBackPwdAreas(GetBackPwd.this, app, bar);
				}
			});
		} else {
			app.showToast(R.string.net_error_tip);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back: {
				onBackPressed();
			}
			break;
			case R.id.ok: {
				onNextStep();
			}
			break;
			case R.id.bind_layout1:
				// Each area row opens the chooser for its own level. onActivityResult handles
				// requestCode 1 results, which carry a level of 1, 2 or 3.
				bindController.showProvinceChooser(app, GetBackPwd.this);
				break;
			case R.id.bind_layout2:
				bindController.showCityChooser(app, GetBackPwd.this);

				break;
			case R.id.bind_layout3:
				bindController.showDistrictChooser(app, GetBackPwd.this);
				break;
			case R.id.bind_step1_edit:
				// Passing true sets the picker layout to GONE, because setSchoolPickerVisible maps
				// true to hidden.
				setSchoolPickerVisible(true);
				break;
			case R.id.server_code:
				refreshPicCode();
				break;
			case R.id.getback_pwd_step3_regetcode:
				//重新获取
                sendVerificationCode();
                break;
		}
	}

	/**
	 * 获取验证码请求
	 */
	private void sendVerificationCode() {
		// Sends the current picKey to AccountController.verifyPicCode on the executor while a
		// progress dialog is shown. startCountDown disables regetCodeButton until the timer's
		// onFinish, so this can't fire again during the countdown.
		final BXProgressDialog dialog = app.createProgressDialog(GetBackPwd.this, getString(R.string.tip_getting_verificationcode));
		dialog.show();
		app.runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				AccountController.verifyPicCode(GetBackPwd.this, dialog, picKey);
			}
		});
	}

	public void onSchoolChosen() {
		// Acts only when the picker layout is not VISIBLE. It then makes the layout visible again
		// through the false argument and hides the soft keyboard opened by the search box.
		if (schoolPickerLayout.getVisibility() != View.VISIBLE) {
			setSchoolPickerVisible(false);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(schoolSearchEdit.getWindowToken(), 0);
		}
	}

	private void setSchoolPickerVisible(boolean visiable) {
		// false sets the picker layout to VISIBLE and true sets it to GONE; every caller in this
		// class passes its argument according to this mapping.
		if (!visiable) {
			schoolPickerLayout.setVisibility(View.VISIBLE);
		} else {
			schoolPickerLayout.setVisibility(View.GONE);
		}
	}

	private void onNextStep() {
		// Dispatches on the current page. Page 0 only validates the school choice locally, while
		// pages 1 and 2 send requests in the background.
		switch (currentStep) {
			case 0: {
				if (selectedSchool == null) {
					app.showToast(R.string.tip_unchoose_school);
				} else {
					goToStep(1);
				}
			}
			break;
			case 1: {
				// The network is checked before any validation. The fields are trimmed and checked
				// in the order name, phone, captcha, so only the first empty field is reported.
				if (Utils.isNetworkAvailable()) {
					final String nameStr = nameEdit.getText().toString().trim();
					final String phoneNoStr = phoneEdit.getText().toString().trim();
					final String codeStr = codeEdit.getText().toString().trim();

					if (TextUtils.isEmpty(nameStr)) {
						showToast(R.string.nameNotNull);
                    } else if (TextUtils.isEmpty(phoneNoStr)) {
						showToast(R.string.phoneNotNull);
					} else if (TextUtils.isEmpty(codeStr)) {
						showToast(R.string.verificationcodeNotNull);
					} else {

						final BXProgressDialog dialog = app.createProgressDialog(GetBackPwd.this, getString(R.string.tip_getting_verificationcode));
						dialog.show();

						app.runOnTaskExecutor(new Runnable() {
							@Override
							public void run() {
								// The final captured strings, the selected school's area id and
								// picKey are sent together, so the typed captcha is checked
								// against the image loaded for that key.
								AccountController.submitFindPwdInfo(GetBackPwd.this, dialog, nameStr, selectedSchool.getAreaId(), phoneNoStr, codeStr, picKey);
							}
						});
					}
				} else {
					app.showToast(R.string.net_error_tip);
				}
			}
			break;
			case 2: {
                // The SMS code is trimmed, but the phone number is read again from page 1 without
                // trimming and sent along with it.
                final String codeStr = codeInputEdit.getText().toString().trim();
                if (TextUtils.isEmpty(codeStr)) {
                    showToast(R.string.verificationcodeNotNull);
                }else{
                    final BXProgressDialog dialog = app.createProgressDialog(GetBackPwd.this, getString(R.string.gettingbackPwd));
                    dialog.show();
                    app.runOnTaskExecutor(new Runnable() {
                        @Override
                        public void run() {
                            AccountController.verifySmsCode(GetBackPwd.this, dialog, codeStr, phoneEdit.getText().toString());
                        }
                    });
                }

            }
			break;
		}
	}

	private void updateNextButton() {
		if (2 == currentStep) {
			nextButton.setText(getString(R.string.finish));
		} else {
			nextButton.setText(getString(R.string.next));
		}
	}

	/**
	 * Moves the pager and currentStep together, so the Next handler, the button label and the back
	 * key all see the new page. Entering page 1 always clears and reloads the captcha, including
	 * when stepping back from page 2.
	 */
	public void goToStep(int screen) {
		stepPager.setCurrentItem(screen);
		currentStep = screen;
		updateNextButton();
		if(1 == screen){//填写验证码
            refreshPicCode();
        }
	}

    /**
     * Clears the captcha input on the UI thread, then fetches a new captcha on the executor. When
     * status is true and data is not null, it stores picKey and picVal and shows the
     * base64-decoded bitmap. A false status shows the server error dialog, while a failed decode
     * or any thrown error shows the loading placeholder. When status is true but data is null, the
     * old image stays.
     */
    public void refreshPicCode() {
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
                codeEdit.setText("");
            }
        });
        mApp.runOnTaskExecutor(new Runnable() {
            @Override
            public void run() {
                String result = mApp.getControllerNet().generatePicVldCode();
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.getBoolean("status")) {
                        if(!obj.isNull("data")){
                            JSONObject data = obj.getJSONObject("data");
                            picKey = data.getString("picKey");
                            picVal = data.getString("picVal");
                            final Bitmap bm = ImageUtils.decodeBase64Bitmap(picVal);
                            if (bm != null) {
                                // The UI task holds the bitmap only weakly. If the bitmap was
                                // collected or recycled before the task runs, the placeholder is
                                // shown instead.
                                final WeakReference<Bitmap> bmRef = new WeakReference<Bitmap>(bm);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bitmap bm = bmRef.get();
                                        if (bm != null && !bm.isRecycled()) {
                                            captchaImage.setImageBitmap(bm);
                                        } else {
                                            captchaImage.setImageResource(R.drawable.image_loading);
                                        }
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        captchaImage.setImageResource(R.drawable.image_loading);
                                    }
                                });
                            }
                        }

                    } else {
                        ErrorMessageManager.handleErrorWithDialog(GetBackPwd.this, obj);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                captchaImage.setImageResource(R.drawable.image_loading);
                            }
                        });
                    }
                } catch (Throwable e) {
                    LogUtils4Exception.logException(logTag, e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            captchaImage.setImageResource(R.drawable.image_loading);
                        }
                    });
                }
			}
		});
	}

    /**
     * Drives the resend button label. onTick writes whole remaining seconds, so 59,400 ms left
     * becomes 59,400 / 1000 = 59 and the label reads (59S). onFinish restores the label and
     * re-enables the button.
     */
    class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            regetCodeButton.setText(getString(R.string.regetverificationcode));
            regetCodeButton.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            StringBuilder sb = new StringBuilder();
            sb.append("(").append(millisUntilFinished / 1000).append("S)");
            regetCodeButton.setText(sb.toString());
        }
    }

    /**
     * Clears the SMS code box and fills the hint with the phone number from page 1. It then starts
     * the 60-second timer, which ticks every second, and disables the resend button until the
     * timer finishes.
     */
    public void startCountDown() {
        codeInputEdit.setText("");
        hintText.setText(String.format(getString(R.string.hasSentSmsCode), phoneEdit.getText().toString()));
        if (countDownTimer == null) {
            countDownTimer = new MyCountDownTimer(60000, 1000);
        }
        countDownTimer.start();
        regetCodeButton.setEnabled(false);
    }

    @Override
	public void onBackPressed() {
		// On page 0 with the picker hidden, back shows the picker again and scrolls to the chosen
		// school instead of leaving. On later pages it goes one page back, and page 1 then reloads
		// its captcha. Only page 0 with the picker showing falls through to the default behaviour.
		if (currentStep == 0 && schoolPickerLayout.getVisibility() == View.GONE) {
			setSchoolPickerVisible(false);
			scrollToSelectedArea();
		} else if (currentStep != 0) {
			goToStep(currentStep - 1);
		} else {
			super.onBackPressed();
		}
	}

	private void scrollToSelectedArea() {
		if (schoolAdapter != null) {
			List<AreaBean> data = schoolAdapter.getSchools();
			if (data != null) {
				// indexOf uses AreaBean equality and gives -1 when nothing is selected or the
				// school is missing from the current list.
				int index = data.indexOf(selectedSchool);
				schoolListView.setSelection(index);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with RESULT_OK are handled for any request. requestCode 3 is handled whatever
		// its result code, because its case branches on that code itself.
		if (resultCode == RESULT_OK || requestCode == 3) {
			switch (requestCode) {
				case 1: {

					// The level extra says which area was picked: 1 is a province, 2 a city, 3 a
					// district. Each level clears selectedSchool and every lower level, so a new
					// province drops the old city and district. Only level 3 reloads the school
					// list.
					int level = data.getIntExtra("level", -1);
					AreaBean bean = (AreaBean) data.getSerializableExtra("areaBean");

					if (level == 1) {
						selectedSchool = null;
						districtArea = null;
						cityArea = null;
						this.provinceArea = bean;
						schoolNameText.setText(bean.getAreaName());

						cityNameText.setHint(getString(R.string.pleaseChoose));
						areaNameText.setHint(getString(R.string.pleaseChoose));

						// The old school list is hidden after a province or city change, so
						// schools from the previous district are not offered.
						schoolListView.setVisibility(View.GONE);
					} else if (level == 2) {
						selectedSchool = null;
						districtArea = null;
						cityArea = bean;
						cityNameText.setText(bean.getAreaName());
						areaNameText.setHint(getString(R.string.pleaseChoose));
						schoolListView.setVisibility(View.GONE);
					} else if (level == 3) {

						selectedSchool = null;
						districtArea = bean;
						areaNameText.setText(bean.getAreaName());
						bindController.loadGetBackPwdSchools(this);
					}
				}
				break;
				case 3: {//结束
					// A result code of 1, which is Activity.RESULT_FIRST_USER, moves to page 1 and
					// reloads the captcha. A cancelled result closes this activity, and other
					// codes do nothing.
					if(1 == resultCode){
						goToStep(1);//进入忘记密码第二步
					}else if (resultCode == RESULT_CANCELED) {
						finish();
					}
				}
				break;
			}
		}
	}
}
