/*
 * Shows the signed-in user's class spaces in a pull-to-refresh list, under a header with school
 * name, avatar, a cover banner and shortcut buttons. onCreate registers the fragment with the
 * increment data controller and the XMPP manager, and onDestroy removes it again. onCreateView
 * builds the views, sets the class adapter and requests the spaces over HTTP. Circle (QZBean) data
 * is gathered by loadQz on a background thread, from the server or the local table, then copied
 * into qzList on the UI thread and shown through a second adapter. Tapping the banner starts a
 * chain of activity results: request 101 (camera) or 102 (album) leads to a crop with request 100,
 * whose output file is uploaded as the cover.
 */
package org.alrenor.ui.common.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.alrenor.BxApplication;
import org.alrenor.Constants;
import org.alrenor.R;
import org.alrenor.controller.IncrementDataController;
import org.alrenor.controller.TabIBXController;
import org.alrenor.database.BxPreferences;
import org.alrenor.database.QzListTable;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.QZBean;
import org.alrenor.model.QzNoticeBean;
import org.alrenor.model.server.SchoolControl;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.notification.QzPushListener;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.account.PersonalDetail;
import org.alrenor.ui.guide.BoXiaoTranDialog;
import org.alrenor.ui.im.roster.Friends;
import org.alrenor.ui.qz.QZHome2;
import org.alrenor.ui.qz.QzManager;
import org.alrenor.ui.qz.setting.ApplyClassSpaceActivity;
import org.alrenor.ui.qz.setting.EditSpaceActivity;
import org.alrenor.ui.qz.setting.SpaceSettingActivity;
import org.alrenor.ui.school.microsite.Microsite;
import org.alrenor.utils.CameraUtils;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.utils.Utils;
import org.alrenor.xmpp.XmppManager;
import org.alrenor.xmpp.XmppMuc;
import org.alrenor.xmpp.listener.BxXmppConnectionListener;
import org.alrenor.zxing.activity.CaptureActivity;

/**
 * 博小学页
 */
public class TabAiBoXiao extends MainFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, QzPushListener,
		BxXmppConnectionListener {
	String logTag = "TabAiBoXiao";
	BxApplication app;
	private BoXiao activity;
	private TabIBXController tabIbxController;
	/**
	 * Circles shown by refreshQzGrid. loadQz only replaces the contents inside a UI-thread
	 * runnable. onNoticeDetail and onItemLongClick read from it.
	 */
	private List<QZBean> qzList = new ArrayList<QZBean>();
	private PullToRefreshListView refreshLayout;
	private QZGridViewAdapter qzGridAdapter;
	private TextView nameView;
	private ImageView bannerView;
	private View loadingBar;
	private QzListTable qzListTable;
	private TextView myGroupTitleView;
	private ImageView avatarView;
	private View netDisableView;
	/**
	 * Set in initHeader to 9/16 of the screen width. For example, 1080 * 9 / 16 = 607 with integer
	 * division. It is used as the crop's aspect height.
	 */
	private int bannerHeight;
	private int screenWidth;
	/**
	 * Guards initHeader so the current ListView gets one header. onDestroyView clears it so a
	 * recreated view gets its own header.
	 */
	private boolean headerAdded;
	private Button qrScanButton;
	private AlertDialog imageChooserDialog;
	private XmppManager xmppManager;
	private TextView titleView;
	private IncrementDataController incrementDataController;
	private XmppMuc xmppMuc;
	/**
	 * Path of the newest image file. Both createCameraImageUri and createCropOutputUri overwrite
	 * it, so after a crop it holds the crop output path that request 100 reads.
	 */
	private StringBuilder imagePathBuilder;
	private File cameraFile;
	/**
	 * Like imagePathBuilder, this is overwritten by the camera step and then by the crop step.
	 * Request 101 must be handled before startCrop replaces it.
	 */
	private Uri photoUri;
	/**
	 * Equals screenWidth, so the crop's outputY comes out equal to bannerHeight.
	 */
	private int coverWidth;

	/**
	 * Replaced as a whole on each non-empty server reply in loadClazzList. List rows map to it
	 * with an offset of 2 in onItemClick.
	 */
	private List<ClazzBean> clazzList = new ArrayList<ClazzBean>();// 班级列表
	private QZGridViewAdapter2 clazzAdapter;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = BxApplication.getInstance();
		incrementDataController = app.getSingletonManager().incrementDataController;
		incrementDataController.addListener(this);
		activity = (BoXiao) getActivity();
		tabIbxController = new TabIBXController();
		qzListTable = app.getSingletonManager().qzListTable;
		xmppMuc = XmppMuc.getInstance();
		xmppManager = XmppManager.getInstance(activity);
		xmppManager.addListener(this);
		showTranDialog();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (incrementDataController != null)
			incrementDataController.removeListener(this);
		if (xmppManager != null)
			xmppManager.removeListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		headerAdded = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initViews must run first, because it assigns listView, which clazzAdapterInit needs. It
		// also adds the header before any adapter is set, an order older platform ListViews
		// require.
		View parentView = inflater.inflate(R.layout.fragment_tabaiboxiao,
				container, false);
		initViews(parentView);
		clazzAdapterInit();
		loadClazzList();
		return parentView;
	}

	private void initViews(View view) {
		this.loadingBar = view.findViewById(R.id.loadingBar);
		this.titleView = (TextView) view.findViewById(R.id.title);

		qrScanButton = (Button) view.findViewById(R.id.qr_scan);
		qrScanButton.setOnClickListener(this);
		refreshLayout = (PullToRefreshListView) view
				.findViewById(R.id.pull_refresh_scrollview);
		// Pulling down reloads only the class list from the server. Circles reload through
		// onResume and the push callbacks.
		refreshLayout.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		refreshLayout
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						loadClazzList();
					}
				});
		listView = refreshLayout.getRefreshableView();
		listView.setDividerHeight(0);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		initHeader();
	}

    private void initHeader() {
        // The header is inflated and added at most once for each view, because the flag is reset
        // only in onDestroyView.
        if (!headerAdded) {
            headerAdded = true;
            View header = LayoutInflater.from(activity).inflate(R.layout.tab_ibx_header, null);

            listView.addHeaderView(header);
            myGroupTitleView = (TextView) header.findViewById(R.id.myGroupTv);
            View createQZ = header.findViewById(R.id.createQZ);

            // The role feeds the name label below; the school name and the role-decorated user
            // name are joined with "-".
            final int role = app.userInfo.getData().getBxc_user().getRole();
            SchoolControl schoolControl = app.userInfo.getData().schoolControl;
            // The create button appears only when the school has study space turned on. INVISIBLE,
            // unlike GONE, keeps its place in the header layout.
            if (schoolControl.studySpace.isOpen()) {
                createQZ.setVisibility(View.VISIBLE);
                createQZ.setOnClickListener(this);
            } else {
                createQZ.setVisibility(View.INVISIBLE);
            }

            View pubSub = header.findViewById(R.id.pubSub);
            pubSub.setOnClickListener(this);

            this.nameView = (TextView) header.findViewById(R.id.myName);

            StringBuilder schoolTitle=new StringBuilder();
            schoolTitle.append(app.userInfo.getData().getBxc_user().getSchoolName()).append("-")
                    .append(Utils.getNameWithRole(getActivity(),app.userInfo.getData().getBxc_user().getName(), role));
            nameView.setText(schoolTitle.toString());

            avatarView = (ImageView) header.findViewById(R.id.ibx_person);

            View ibx_friends = header.findViewById(R.id.ibx_friends);
            ibx_friends.setOnClickListener(this);

            bannerView = (ImageView) header.findViewById(R.id.banner_tab_wo);
            screenWidth = Utils.getScreenWidth(getActivity());

            // A 16:9 banner. The same ratio is passed to the crop in startCrop, so a chosen cover
            // fills the banner.
            bannerHeight = (screenWidth * 9) / 16;

            coverWidth = screenWidth;

            bannerView.setOnClickListener(this);

            loadBanner();

            netDisableView = header.findViewById(R.id.net_disable_tv);
            netDisableView.setOnClickListener(this);
            avatarView.setOnClickListener(this);
        }
    }

	private void loadBanner() {
		// A stored cover URL wins. Otherwise a default image path is appended to the user's
		// adapter base URL. The cover drawable is shown while loading, for an empty URL and on
		// failure. Any throwable, such as missing user data, is only logged.
		try {
			String url = "";
			if (app.userInfo.getData().getCoverUrl() != null) {
				url = app.userInfo.getData().getCoverUrl();
			} else {
				url =app.userInfo.getData().getBxc_user().getUrl_adapter() + "/bxn-static-resource/custom-res/schoolbanner.png";
			}
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.cover)
					.showImageForEmptyUri(R.drawable.cover)
					.showImageOnFail(R.drawable.cover)
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
					.cacheInMemory(true)
					.cacheOnDisk(true).build();
			ImageLoader.getInstance().displayImage(url,
					bannerView, options);
		} catch (Throwable e) {
			LogUtils.debug(logTag, Log.getStackTraceString(e));
		}
	}

	private void refreshNetworkView() {
		// Reuses onShow and onHide as the offline notice switch: with a network the notice is
		// hidden, without one it is shown.
		if (Utils.isNetworkAvailable()) {
			onShow();
		} else {
			onHide();
		}
	}

	private void showAddMenu() {
		new AlertDialog.Builder(getActivity()).setItems(
				R.array.qzAddMenuItem,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 opens the editor in create mode with request 417. The request is
						// started on the activity, so its result goes there, not to this
						// fragment's onActivityResult. Item 1 opens the application screen; other
						// indexes do nothing.
						switch (which) {
							case 0:
								Intent intent = new Intent(activity,
										EditSpaceActivity.class);
								intent.putExtra("action", "create");
								activity.startActivityForResult(intent,
										417);
								break;
							case 1:
								activity.startActivity(new Intent(activity,
										ApplyClassSpaceActivity.class));
								break;
						}
					}
				}).create().show();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.qr_scan:
			// Request 15 is handled in onActivityResult, which reads the "scanUrl" extra from the
			// scanner's result.
			startActivityForResult(new Intent(getActivity(),
					CaptureActivity.class), 15);
			break;
		case R.id.banner_tab_wo:
			// The chooser is built once and reused on later taps. Index 2 (cancel) falls to
			// default and just closes it. Index 3 uploads a fixed image path under the adapter
			// base URL with the flag true, where a user-chosen cover passes false.
			if (imageChooserDialog == null) {
				String[] items_dialog = {getString(R.string.from_camera),
						getString(R.string.from_palbum),
						getString(R.string.cancel),
						getString(R.string.return_default) };

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							captureFromCamera();
							break;
						case 1:
							pickImageFromAlbum();
							break;
						case 3:
							tabIbxController
									.uploadCover(
											(BoXiao) getActivity(),
											app.userInfo.getData().getBxc_user().getUrl_adapter()
													+
													"/resources/img/schoolbanner.png",
											bannerView, true);
							break;
						default:
							break;
						}
					}
				};
				imageChooserDialog = new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.replace_wo_bg))
						.setItems(items_dialog, listener).create();
			}
			imageChooserDialog.show();
			break;
		case R.id.net_disable_tv:
			startActivity(new Intent(Settings.ACTION_SETTINGS));
			break;
		case R.id.ibx_person:
			activity.startActivity(new Intent(activity, PersonalDetail.class));
			break;
		case R.id.pubSub:
			this.startActivity(new Intent(getActivity(),
					Microsite.class));
			break;
		case R.id.ibx_friends:
			activity.startActivity(new Intent(activity, Friends.class));
			break;
		case R.id.createQZ:
			showAddMenu();
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		updateTitle();
		loadAvatar();

		refreshNetworkView();

		// 是否需要重新获取操场
		boolean fromServer = QzManager.getInstance().isReGetQz();
		boolean fromLocale = QzManager.getInstance().isReGetQzFromLocale();
		if (fromServer || fromLocale) {
			loadQz(fromServer, fromLocale);
		}

		refreshQzList();

		if (BxPreferences.getGlobalBoolean(getContext(), "class_space_push_new",
				false)) {
			loadClazzList();
		}
	}

	/**
	 * loadQz calls this from a background thread, so the change is posted to the UI thread.
	 * Nothing happens once the fragment is detached, because loadingBar belongs to its view.
	 */
	private void setLoadingVisible(final boolean visiable) {
		if (isAdded()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadingBar.setVisibility(visiable ? View.VISIBLE
							: View.GONE);
				}
			});
		}
	}

	public void refreshQzList() {
		tabIbxController.refreshQzList(activity, qzList, listView, this);
	}

	/**
	 * Non-manual load, so the loading bar is shown while it runs.
	 */
	public void loadQz(boolean reGetFromServer, boolean reGetFromLocale) {
		loadQz(reGetFromServer, reGetFromLocale, false);
	}

	public void loadQz(final boolean reGetFromServer,
			final boolean reGetFromLocale, final boolean isManual) {
		app.runOnBackground(new Runnable() {
			@Override
			public void run() {
				if (!isManual) {
					setLoadingVisible(true);
				}
				final List<QZBean> tmp = new ArrayList<QZBean>();
				if (reGetFromServer) {
					String myUserId = app.userInfo.getData().getBxc_user()
							.getUserId_valid();
					List<QZBean> tmp2 = tabIbxController.fetchQzList(myUserId,
							qzListTable, isManual);
					xmppMuc.refreshRooms();
					if (tmp2 == null) {
						tmp.addAll(qzListTable.getAll());
					} else {
						tmp.addAll(tmp2);
					}
				} else if (reGetFromLocale) {
					if (qzListTable.isEmpty()) {//为空时
						if (!Utils.isNetworkAvailable()) {
							if (!isManual) {
								setLoadingVisible(false);
							}
							return;
						}
						String myUserId = app.userInfo.getData().getBxc_user()
								.getUserId_valid();
						List<QZBean> tmp2 = tabIbxController.fetchQzList(
								myUserId, qzListTable, isManual);
						if (tmp2 != null) {
							tmp.addAll(tmp2);
						}
					} else {
						tmp.addAll(qzListTable.getAll());
					}
				} else {
					if (!isManual) {
						setLoadingVisible(false);
					}
					return;
				}

				// Unread counts are worked out only for a non-empty result. An empty result just
				// hides the tab badge.
				if (!tmp.isEmpty()) {
					tabIbxController.updateUnreadCounts(tmp, activity);
				} else {
					activity.setTab1BadgeVisible(false);
				}

				// The result is copied into qzList only on the UI thread. isAdded is checked again
				// inside the runnable, because the fragment can detach between posting and
				// running. Sorting uses QZBean's own compareTo.
				if (isAdded()) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (isAdded()) {
								qzList.clear();
								qzList.addAll(tmp);
								Collections.sort(qzList);

								refreshQzGrid();
								refreshLayout.onRefreshComplete();
								if (!isManual) {
									setLoadingVisible(false);
								}
							}
						}
					});
				}
			}
		});
	}

	/**
	 * The adapter is created on first use and set on listView, taking the place of whatever
	 * adapter the list held. Later calls only notify it. With 3 circles the title is myQzCnt
	 * formatted with 3; with none it is the plain myQz text.
	 */
	public void refreshQzGrid() {
		if (isAdded()) {
			if (qzGridAdapter == null) {
				qzGridAdapter = new QZGridViewAdapter(qzList, activity);
				listView.setAdapter(qzGridAdapter);
			} else {
				qzGridAdapter.notifyDataSetChanged();
			}
			if (isAdded()) {
				if (qzList.isEmpty()) {
					myGroupTitleView.setText(R.string.myQz);
				} else {
					myGroupTitleView.setText(String.format(
							getString(R.string.myQzCnt), qzList.size()));
				}
			}
		}
	}

	@Override
	public void onRefresh() {

	}

	private void loadAvatar() {
		ImageLoader.getInstance().displayImage(
				app.userInfo.getData().getBxc_user().getAvatarUrlPre(), avatarView);
	}

	@Override
	public void onShow() {
		if (netDisableView != null) {
			netDisableView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onHide() {
		if (netDisableView != null) {
			netDisableView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
                                 final Intent data) {
		LogUtils.verbose(logTag, "onActivityResult==" + "requestCode="
				+ requestCode + " resultCode=" + resultCode);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 100:
				try {
					String path = imagePathBuilder.toString();
					bannerView.setImageDrawable(Drawable
							.createFromPath(path));
					tabIbxController
							.uploadCover((BoXiao) getActivity(), path,
									bannerView, false);
				}catch (Throwable e){
					LogUtils4Exception.logException(logTag, e);
				}
				break;
			case 101:
				startCrop(photoUri);
				break;
			case 102:
				startCrop(data.getData());
				break;
			case 15:
				BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
					public void run() {
						String scanUrl = data.getStringExtra("scanUrl");
						BxApplication.getInstance().getControllerNet()
							.scanLogin(scanUrl,"", "");
					}
				});
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	public Uri createCameraImageUri() {
		// Returns null, after a toast, when external storage isn't mounted. Otherwise it creates
		// the camera directory if needed and names the file ibx_camera_ plus a seconds-precision
		// timestamp plus .jpg. It records the path, file and URI in the shared fields.
		Uri uri = null;
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File savedir = new File(Constants.cameraDir);
			if (!savedir.exists()) {
				savedir.mkdirs();
			}
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyyMMddHHmmss");
			String timeStamp = formatter.format(new Date());
			StringBuilder cropFileName=new StringBuilder();
			cropFileName.append("ibx_camera_").append(timeStamp).append(".jpg");
			imagePathBuilder = null;
			imagePathBuilder = new StringBuilder();
			imagePathBuilder.append(Constants.cameraDir).append(cropFileName);
			cameraFile = new File(imagePathBuilder.toString());
			photoUri = CameraUtils.prepareFileUri(cameraFile);
			uri = photoUri;
		} else {
			app.showToast(R.string.SDCardNotMounted);
		}
		return uri;
	}

	public void startCrop(Uri data) {
		// The aspect ratio is screenWidth:bannerHeight, about 16:9. outputY = coverWidth *
		// bannerHeight / screenWidth, which equals bannerHeight because coverWidth == screenWidth:
		// for a 1080 screen the output is 1080 x 607. createCropOutputUri runs while building the
		// intent, so imagePathBuilder already names the crop file when request 100 returns.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(data, "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.putExtra("output", createCropOutputUri(data));
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", screenWidth);
		intent.putExtra("aspectY", bannerHeight);
		intent.putExtra("outputX", coverWidth);
		intent.putExtra("outputY", (coverWidth * bannerHeight) / screenWidth);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		startActivityForResult(intent, 100);
	}
	
	/**
	 * Same storage check and naming as createCameraImageUri, with the ibx_crop_ prefix. The URI
	 * comes from Uri.fromFile rather than CameraUtils. If storage isn't mounted it returns null
	 * after a toast.
	 */
	private Uri createCropOutputUri(Uri uri) {
		Uri uri1 = null;
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File savedir = new File(Constants.cameraDir);
			if (!savedir.exists()) {
				savedir.mkdirs();
			}
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyyMMddHHmmss");
			String timeStamp = formatter.format(new Date());
			StringBuilder cropFileName=new StringBuilder();
			cropFileName.append("ibx_crop_").append(timeStamp).append(".").append("jpg");
			imagePathBuilder = null;
			imagePathBuilder = new StringBuilder();
			imagePathBuilder.append(Constants.cameraDir).append(cropFileName);
			cameraFile = new File(imagePathBuilder.toString());
			photoUri = Uri.fromFile(cameraFile);
			uri1 = photoUri;
		} else {
			app.showToast(
					R.string.SDCardNotMounted);
		}
		return uri1;
	}

	private void pickImageFromAlbum() {
		// The chooser lets the user pick any gallery app. The picked URI comes back in data for
		// request 102.
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(Intent.createChooser(intent,
				getString(R.string.select_img)), 102);
	}

	private void captureFromCamera() {
		// The output URI is created before launching, so the camera writes where photoUri points.
		// Request 101 then crops that URI.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, createCameraImageUri());
		startActivityForResult(intent, 101);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		LogUtils.verbose(logTag, "position===" + position);
		// Rows 0 and 1 are not class entries, so a class starts at position 2. Position 5, for
		// example, opens clazzList.get(3). Taps on the first two rows, and on the rows of the
		// circle list when that is shown instead, are ignored.
		if (position < 2 || !(parent.getItemAtPosition(position) instanceof ClazzBean)) {
			return;
		}
        ClazzBean bean = clazzList
                .get(position - 2);
        // Status "0" opens the space home with request 975 on the activity. Otherwise role "6"
        // opens space settings. Any other combination does nothing.
        if ("0".equals(bean.getStatus())) {
            Intent intent = new Intent(
                    activity,
                    QZHome2.class);
            intent.putExtra("bean",
                    bean);
            activity.startActivityForResult(intent, 975);
        } else if ("6".equals(bean.getRoleInClazz())) {
            Intent intent = new Intent(
                    activity,
                    SpaceSettingActivity.class);
            intent.putExtra("bean",
                    bean);
            activity.startActivity(intent);
        }

	}

	@Override
	public void onNoticeDetail(String circleId, QzNoticeBean notice) {
		boolean changed = false;
		for (QZBean qz : qzList) {
			if (circleId.equals(qz.getCircleId())) {
				qz.setNoticeUnreadPlusOne();
                changed = true;
                activity.setTab1BadgeVisible(true);
				break;
			}
		}

		if (changed) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshQzGrid();
				}
			});
		}
	}

	@Override
	public void onQzAdded() {
		// Adding or removing a circle forces a full server reload with the loading bar shown.
		loadQz(true, false);
	}

	@Override
	public void onQzRemoved(String circleId) {
		loadQz(true, false);
	}

	@Override
	public void onHomework(String circleId) {
		// Homework only shows the tab badge; no list is reloaded.
		activity.setTab1BadgeVisible(true);
	}

	@Override
	public void onJoinRequest(String circleId) {
		activity.setTab1BadgeVisible(true);
		// After a join request the badge is shown and the list is rebuilt from the local cache, not the
		// server.
		loadQz(false, true);
	}

	@Override
	public void onSchoolModulesChanged() {

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Uses the same offset of 2 as onItemClick. Returning true even for out-of-range rows, or
		// for rows of the class list, which has no such menu, consumes the long press, so no click
		// follows it.
		if (!(parent.getItemAtPosition(position) instanceof QZBean)) {
			return true;
		}
		position = position - 2;
		if (position >= qzList.size() || position < 0) {
			return true;
		}
		tabIbxController.showTopMenu(this, qzList.get(position));
		return true;
	}

	/**
	 * 展示guide弹框
	 */
	private void showTranDialog() {
		// Role 2 picks the teacher text; any other role gets the student text. The guide shows
		// while the "boxiao_guide_show2" preference is false, and the same key is passed to the
		// dialog.
		String donutsMsg1;
		String donutsMsg2;
		if (BxApplication.getInstance().userInfo.getData().getBxc_user()
				.getRole() == 2) {
			donutsMsg1 = getString(R.string.dialog_tran_tea);
		} else {
			donutsMsg1 = getString(R.string.dialog_tran_stu);
		}
		boolean isShow = BxPreferences.getGlobalBoolean(getActivity(),
				"boxiao_guide_show2", false);
		donutsMsg2 = getString(R.string.schoolPubsub);
		if (!isShow) {
			Dialog tranDialog = new BoXiaoTranDialog(getActivity(), donutsMsg1,
					donutsMsg2, R.layout.dialog_tran_boxiao,
					"boxiao_guide_show2");
			tranDialog.show();
		}
	}

	private void updateTitle() {
		// Posted to the UI thread so callers on any thread, including the connection callbacks
		// below, can refresh the title.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				titleView.setText(xmppManager.getDisplayName());
			}
		});
	}

	@Override
	public void onConnected() {
		updateTitle();
	}

	@Override
	public void onDisconnected() {
		updateTitle();
	}

	@Override
	public void onReconnected() {
		updateTitle();
	}

	private void clazzAdapterInit() {
		// Set on listView right after initViews has added the header, so the header sits above the
		// class rows.
		clazzAdapter = new QZGridViewAdapter2(clazzList, activity);
		listView.setAdapter(clazzAdapter);
	}

	public void loadClazzList() {
		// Does nothing when study space is off, so the list keeps whatever visibility and data it
		// had. The reply is parsed as a JSON array of ClazzBean. A non-empty array replaces
		// clazzList and sets the count title. For example, 2 spaces with one new push gives the
		// title myQzCnt with 2 and a visible badge.
		SchoolControl schoolControl = app.userInfo.getData().schoolControl;
		if (schoolControl.studySpace.isOpen()) {
			refreshLayout.setVisibility(View.VISIBLE);
            RequestParams params = new RequestParams();

			AsyncHttpHelper.getMySpaces(new BxTextHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, String response) {
					super.onSuccess(statusCode, headers, response);
					// Ends the pull indicator first, so it stops even if parsing the body throws.
					refreshLayout.onRefreshComplete();
                    List<ClazzBean> list = new Gson().fromJson(response,
                            new TypeToken<List<ClazzBean>>() {
                            }.getType());
                    boolean isNewPush = false;
					if (list != null && list.size() > 0) {
						clazzList.clear();
						for (ClazzBean classBean : list) {
							clazzList.add(classBean);
                            if (classBean.getBubbleList().isNewPush())
                                isNewPush = true;

                        }
						clazzAdapter.notifyDataSetChanged();
                        if (clazzList.isEmpty()) {
                            myGroupTitleView.setText(R.string.myQz);
                        } else {
                            myGroupTitleView.setText(String.format(
                                    getString(R.string.myQzCnt), clazzList.size()));
                        }
                    } else {
                        myGroupTitleView.setText(R.string.no_studyspace);
					}
                    activity.setTab1BadgeVisible(isNewPush);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
					super.onFailure(statusCode, headers, response, throwable);
                    // On failure the pull indicator is ended and the server's response text is
                    // shown as an error toast.
                    refreshLayout.onRefreshComplete();
					((BoXiao)getActivity()).showErrorToast(response);
				}
			}, params);

		}
	}
}
