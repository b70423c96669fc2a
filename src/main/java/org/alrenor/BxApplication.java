/*
 * Process-wide application object that other code reaches through the static getInstance once
 * onCreate has run. onCreate sets up a main-thread Handler, two cached thread pools, the crash
 * handler, the listener list, the saved login and the image loader, in that order. The login is
 * kept as a serialized UserInfo in cacheDir/user.dat: saveUser writes it, loadUser reads it back
 * at startup, and clearLoginData deletes it; the first two also derive decryptedUserId and build a
 * SingletonManager. Registered listeners hear about low memory and about exitApp, which also stops
 * both pools and replaces them with fresh ones.
 */
package org.alrenor;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.alrenor.database.BxPreferences;
import org.alrenor.database.DatabaseHelper;
import org.alrenor.model.UserInfo;
import org.alrenor.net.ControllerNet;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.DoubleButtonDialog;
import org.alrenor.ui.common.SingleButtonDialog;
import org.alrenor.utils.AESUtils;
import org.alrenor.utils.FileUtils;
import org.alrenor.utils.HexUtils;
import org.alrenor.utils.LogUtils;
import org.jivesoftware.smack.util.StringUtils;

public class BxApplication extends Application {
	private static final String TAG = "BxApplication";

	/**
	 * Assigned in onCreate and never cleared afterwards, so it stays valid for the rest of the
	 * process once set.
	 */
	private static BxApplication instance = null;
	
	/**
	 * Throws IllegalStateException instead of returning null when called before onCreate has
	 * assigned the instance.
	 */
	public static BxApplication getInstance() {
		if (instance == null) {
			throw new IllegalStateException();
		}
		return instance;
	}
	
	//主线程Handler, 用以在主线程上更新UI
	private Handler mainHandler; 
	/**
	 * Queues r on the main looper so UI work can be started from any thread; usable only after
	 * onCreate has created the handler.
	 */
	public void postToMain(Runnable r) {
		mainHandler.post(r);
	}
	
	// taskExecutor 线程池
	private ExecutorService taskExecutor;
	/**
	 * The isShutdown check skips r while the pool is stopping; shutdownTaskExecutor installs a new
	 * pool in its finally block, so later calls run tasks again.
	 */
	public void runOnTaskExecutor(Runnable r) {
		if (!taskExecutor.isShutdown()) {
			taskExecutor.execute(r);
		}
	}
	
	// backgroundExecutor 后台任务线程池
	private ExecutorService backgroundExecutor;
	/**
	 * Same rule as runOnTaskExecutor, for the separate background pool that
	 * shutdownBackgroundExecutor stops and replaces.
	 */
	public void runOnBackground(Runnable r) {
		if (!backgroundExecutor.isShutdown()) {
			backgroundExecutor.execute(r);
		}
	}
	
	public boolean loggedIn;
	
	/**
	 * Current login, set by saveUser or loadUser and set to null by clearLoginData;
	 * isCurrentUserId and isCurrentScUserId read it.
	 */
	public UserInfo userInfo;
	
	/**
	 * Built when a user is saved or loaded, created on demand by getSingletonManager, and released
	 * and nulled by exitApp.
	 */
	private SingletonManager singletonManager;
	
	private Map<String, String> keyValueCache ;
	{
		keyValueCache = new HashMap<String, String>();
	}
		
	private ControllerNet controllerNet = null;
	
	/**
	 * Caches ControllerNet.getInstance on the first call and returns the same reference
	 * afterwards.
	 */
	public ControllerNet getControllerNet() {
		if (controllerNet == null) {
			controllerNet = ControllerNet.getInstance();
		}
		return controllerNet;
	}
	
	/**
	 * Stops the task pool in up to three steps: shutdown and wait 50 ms for running tasks, then
	 * shutdownNow to interrupt them and wait another 50 ms, then shutdownNow once more.
	 */
	public void shutdownTaskExecutor() {
		try {
			taskExecutor.shutdown();			
			if (!taskExecutor.awaitTermination(50, TimeUnit.MILLISECONDS)) {
				taskExecutor.shutdownNow(); 
				if (!taskExecutor.awaitTermination(50, TimeUnit.MILLISECONDS)) {
					taskExecutor.shutdownNow();
				}
			}
		} catch (Exception e) {
			// An InterruptedException from awaitTermination lands here; shutdownNow still stops
			// the pool before the error is logged.
			taskExecutor.shutdownNow();
			LogUtils.debug(TAG, Log.getStackTraceString(e));
		} finally {
			// Runs on every path, so the field always holds a usable pool afterwards and tasks
			// submitted later start on fresh threads.
			taskExecutor = Executors.newCachedThreadPool();
		}
	}
	
	/**
	 * Mirror of shutdownTaskExecutor for the background pool, with the same 50 ms waits and the
	 * same replacement in finally.
	 */
	public void shutdownBackgroundExecutor() {
		try {
			backgroundExecutor.shutdown();			
			if (!backgroundExecutor.awaitTermination(50, TimeUnit.MILLISECONDS)) {
				backgroundExecutor.shutdownNow(); 
				if (!backgroundExecutor.awaitTermination(50, TimeUnit.MILLISECONDS)) {
					backgroundExecutor.shutdownNow();
				}
			}
		} catch (Exception e) {
			backgroundExecutor.shutdownNow();
			LogUtils.debug(TAG, Log.getStackTraceString(e));
		} finally {
			backgroundExecutor = Executors.newCachedThreadPool();
		}
	}

	/**
	 * Single-button dialog showing the fail image; the two trailing arguments are passed as null.
	 */
	public Dialog createFailDialog(Activity cxt, String msg) {
		return new SingleButtonDialog(cxt,msg, R.drawable.fail,null,null);
	}
	
	public Dialog createSingleButtonDialog(Activity cxt, String msg,int imgId) {
		return new SingleButtonDialog(cxt,msg, imgId,null,null);
	}
	
	/**
	 * Parameters arrive with the right listener first, but DoubleButtonDialog receives them left
	 * then right, followed by a null last argument.
	 */
	public DoubleButtonDialog createDoubleButtonDialog(Activity cxt, String msg,int imgId,View.OnClickListener rightListener,View.OnClickListener leftListener) {
		return new DoubleButtonDialog(cxt,msg, imgId,leftListener,rightListener,null);
	}
	
	public BXProgressDialog createProgressDialog(Activity context, String msg) {
		return new BXProgressDialog(context, msg);
	}

	/**
	 * Posts to the main thread so callers on worker threads can show a toast; the string resource
	 * is looked up when the Runnable runs.
	 */
	public void showToast(final int msgID) {
		postToMain(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BxApplication.this, BxApplication.this.getString(msgID), Toast.LENGTH_SHORT).show();			
			}
		});
	}
	
	/**
	 * Same as showToast(int) but shown with Toast.LENGTH_LONG.
	 */
	public void showLongToast(final int msgID) {
		postToMain(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BxApplication.this, BxApplication.this.getString(msgID), Toast.LENGTH_LONG).show();			
			}
		});
	}
	
	public void showToast(final String msg) {
		postToMain(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BxApplication.this, msg, Toast.LENGTH_SHORT).show();			
			}
		});
	}
	
    /**
     * Parsed once at class load from the string form of the platform API level, so "19" becomes
     * 19.
     */
    public static final int sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
    
    //Application初始化
	@Override
	public void onCreate() {
		super.onCreate();

		MultiDex.install(this);
		
		// Assigned first so getInstance works for the remaining steps of onCreate.
		instance = this;
		// Created on the main thread, so the no-argument Handler binds to the main looper that
		// postToMain targets.
		mainHandler = new Handler();
		taskExecutor = Executors.newCachedThreadPool();
		backgroundExecutor = Executors.newCachedThreadPool();
		AppException crashHandler= AppException.getInstance();
		crashHandler.init(getApplicationContext());
		
		// Copy-on-write list, so onLowMemory and exitApp can iterate while listeners add or remove
		// themselves; it must exist before addListener is called.
		listeners = new CopyOnWriteArrayList<BaseManagerInterface>();
		
		// Runs after the executors and the listener list exist; a missing or unreadable user.dat
		// leaves the app marked as logged out.
		loadUser();
		initImageLoader();
	}
	
	/**
	 * Configures the global ImageLoader singleton. Defaults show placeholders while loading, for
	 * empty URIs and on failure, honour EXIF orientation and cache both in memory and on disk. The
	 * LRU memory cache holds up to 20 * 1024 * 1024 = 20,971,520 bytes, four threads load images,
	 * and LIFO order serves the newest request first. Disk files go to Constants.fileRecvDir,
	 * named by BXImageFileNameGenerator. If building the configuration throws, the error is only
	 * logged and ImageLoader is left without init.
	 */
	private void initImageLoader() {		
		try {
			// create default options
			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading)
				.showImageForEmptyUri(R.drawable.image_loading)
				.showImageOnFail(R.drawable.avatar_err)
				.considerExifParams(true)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build()
				;
			
			// create configuration
			@SuppressWarnings("deprecation")
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.memoryCache(new LruMemoryCache(20 * 1024 * 1024))
				.threadPoolSize(4)
				.defaultDisplayImageOptions(defaultOptions)
				.diskCache(new UnlimitedDiskCache(new File(Constants.fileRecvDir), null, new BXImageFileNameGenerator()))
				.diskCacheSize(100 * 1024 * 1024)
				.diskCacheFileCount(500)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build()
				;
			
			// initialize ImageLoader
			ImageLoader.getInstance().init(config);
		} catch (Exception e) {
			LogUtils.debug(TAG, Log.getStackTraceString(e));
		}
	}
	
	public String getDecryptedUserId() {
		return decryptedUserId;
	}
	
	/**
	 * Plain user id derived in saveUser or loadUser; it stays null until one of them gets that
	 * far.
	 */
	private String decryptedUserId;

    /**
     * Opens a readable database through DatabaseHelper and closes it again; accNo is only logged.
     * Failures are logged, and finally closes the handle whenever one was obtained.
     */
    public void createDatabases(String accNo) {
    	SQLiteDatabase db = null;
		try {
			LogUtils.verbose(TAG, "createDatabases =" + accNo);
			DatabaseHelper help = new DatabaseHelper(getApplicationContext(), null, 1);
			db = help.getReadableDatabase();
		} catch (Exception e) {					
			LogUtils.debug(TAG, Log.getStackTraceString(e));
		} finally{
			if(db != null){
				db.close();
				db=null;
			}
		}
    }
    
    public String getRichName(String sendId){
    	return "richname";
    }
	
	//保存登陆信息
	public void saveUser(UserInfo userinfo) {
		// Serializes userinfo with Java serialization to cacheDir/user.dat, overwriting any
		// earlier file, then adopts it in memory. Any exception is logged and skips the remaining
		// steps.
		ObjectOutputStream oos = null;
		FileOutputStream fos = null;
		try {
			File file = getCacheDir();
			// mkdirs makes sure the cache directory exists before the file stream opens.
			file.mkdirs();
			fos = new FileOutputStream(file.getAbsolutePath()+"/user.dat");
			oos = new ObjectOutputStream(fos);

			oos.writeObject(userinfo);
			userInfo = userinfo;
			// decryptedUserId is the String form of AESUtils.decrypt applied to
			// HexUtils.hexToBytes of the stored userId, keyed with the user's private key; caching
			// it means later reads need not repeat this.
			decryptedUserId = new String(AESUtils.decrypt(HexUtils.hexToBytes(userInfo.getData().getBxc_user().getUserId()), userInfo.getData().getPrivateKey()));
			// A fresh SingletonManager for each saved user, with its tables created straight away.
			singletonManager = new SingletonManager();
			singletonManager.createTables();
			
		} catch (Exception e) {
			LogUtils.debug(TAG, Log.getStackTraceString(e));
		} finally {
			try {
				// oos is closed before fos so buffered serialized bytes are flushed into the file
				// stream first.
				if (oos != null) {
					oos.close();
				}
				if (fos != null) {
					fos.close();
				}
				
			} catch (Exception e) {
				LogUtils.debug(TAG, Log.getStackTraceString(e));
			}
		}
	}
	
	//加载登陆信息
	public void loadUser() {
		// Restores the login written by saveUser and repeats the same derivation of
		// decryptedUserId and SingletonManager.
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(getCacheDir().getAbsolutePath()+"/user.dat");
			ois = new ObjectInputStream(fis);

			UserInfo userinfo = (UserInfo)ois.readObject();
			userInfo = userinfo;
			decryptedUserId =new String(AESUtils.decrypt(HexUtils.hexToBytes(userInfo.getData().getBxc_user().getUserId()), userInfo.getData().getPrivateKey()));
			singletonManager = new SingletonManager();
			singletonManager.createTables();
		} catch (Exception e) {
			// Any failure, including a user.dat that does not exist yet, deletes the file and
			// stores login=false, which makes Loading route to the Login screen.
			FileUtils.deleteFile(getCacheDir().getAbsolutePath()+"/user.dat");
			BxPreferences.putGlobalBoolean(this.getApplicationContext(), "login", false);
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
				if (fis != null) {
					fis.close();
				}
				
			} catch (Exception e) {
				LogUtils.debug(TAG, Log.getStackTraceString(e));
			}
		}
	}
	
	//更新注册监听器
	private List<BaseManagerInterface> listeners; 
	
	public void addListener(BaseManagerInterface listener) {
		// contains uses equals, so registering the same listener twice keeps one entry.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(BaseManagerInterface listener) {
		// Removing a listener that was never added leaves the list unchanged.
		listeners.remove(listener);
	}
	
	//系统事件处理
	
	@Override
	public void onLowMemory() {
		// Drops ImageLoader's memory cache and asks for a garbage collection before telling
		// listeners; only those that implement OnLowMemoryListener are called.
		LogUtils.verbose(TAG, "onLowMemory");
		ImageLoader loader = ImageLoader.getInstance();
		loader.clearMemoryCache();
		System.gc();
		for(BaseManagerInterface listener : listeners) {
			if (listener instanceof OnLowMemoryListener) {
				OnLowMemoryListener lowListener = (OnLowMemoryListener)listener;
				lowListener.onLowMemory();
			}
		}
		
		super.onLowMemory();
	}
	
	public void exitApp() {
		LogUtils.verbose(TAG, "onExit");
		// Both pools are stopped first; each is replaced with a new one, so runOnTaskExecutor and
		// runOnBackground still accept work after exit.
		shutdownTaskExecutor();
		shutdownBackgroundExecutor();
		
		// Only OnCloseListener implementers get onClose; the list is then emptied, so each must
		// call addListener again to hear later events.
		for(BaseManagerInterface listener : listeners) {
			if (listener instanceof OnCloseListener) {
				OnCloseListener lowListener = (OnCloseListener)listener;
				lowListener.onClose();
			}
		}
		listeners.clear();
		// Releases the tables and drops the manager; getSingletonManager builds a new one if it is
		// asked again.
		if (singletonManager != null) {
			singletonManager.releaseTables();
			singletonManager = null;
		}
	}
	
	//清理用户数据
	public void clearLoginData(){
		// Marks the user as logged out, blanks the stored credentials and ids, deletes user.dat
		// and clears userInfo.
		BxPreferences.putGlobalBoolean(this, "login", false);
		BxPreferences.putGlobalBoolean(this, "regetSchoolFunction", true);//需要重新获取功能列表
		
		BxPreferences.putGlobalString(this, "userPwd","");
		BxPreferences.putGlobalString(this, "schoolId","");
		BxPreferences.putGlobalString(this, "user_st","");
		BxPreferences.putGlobalString(this, "user_bt","");
		BxPreferences.putGlobalString(this, "user_expired", "");
		BxPreferences.putGlobalString(this, "userId", "");
		BxPreferences.putGlobalString(this, "user_id", "");
		BxPreferences.putGlobalString(this, "scUserId","");
	
		FileUtils.deleteFile(getCacheDir().getAbsolutePath()+"/user.dat");
		userInfo = null;
	}
	
	//判断用户id是否是当前userID
	public boolean isCurrentUserId(String userId) {
		// Compares with userId_valid when it is present, otherwise with the decrypted userId,
		// ignoring case both ways. A null userInfo or any failure in the chain is caught and gives
		// false, as does a null argument, since equalsIgnoreCase(null) is false.
		try {
			String userValid = userInfo.getData().getBxc_user().getUserId_valid();
			boolean yes = false;
			if(userValid != null){
				yes = userValid.equalsIgnoreCase(userId);
			}else{
				String myUserId = new String(AESUtils.decrypt(HexUtils.hexToBytes(userInfo
						.getData().getBxc_user().getUserId()), userInfo
						.getData().getPrivateKey()));
				
				yes = myUserId.equalsIgnoreCase(userId);
				
			}
			
			return yes;

		} catch (Exception e) {
			LogUtils.debug(TAG, Log.getStackTraceString(e));
			return false;
		}
	}
	
	//判断scUser是否为当前userId
	public boolean isCurrentScUserId(String scUserId) {
		try {
			
			if(scUserId.contains("@")){
				scUserId =  StringUtils.parseName(scUserId);
			}
			
			String myFullScUserId = StringUtils.parseName(userInfo.getData().getBxc_user().getScUserId());
			LogUtils.verbose("myFullScUserId", myFullScUserId);
			LogUtils.verbose("scUserId", scUserId);
			return myFullScUserId.equalsIgnoreCase(scUserId);
		} catch (Exception e) {
			LogUtils.debug(TAG, Log.getStackTraceString(e));
			return false;
		}
	}
	
	public SingletonManager getSingletonManager() {
		// Lazily rebuilds the manager, for example after exitApp has released it, and creates its
		// tables before returning.
		if (singletonManager == null) {
			singletonManager = new SingletonManager();
			singletonManager.createTables();
		}
		return singletonManager;
	}
	
	private String sharingAddress;
	private String shareDesc;
	private int shareSend;
	private String detailAddress;
	/**
	 * Overwrites all four share values together; the getters below return whatever was set last.
	 */
	public void setSharingInfo(String shareAddress,String detailAddress,String shareDesc,int shareSend) {
		this.sharingAddress = shareAddress;
		this.detailAddress = detailAddress;
		this.shareDesc = shareDesc;
		this.shareSend = shareSend;
	}
	public String getSharingAddress() {
		return sharingAddress;
	}
	public String getShareDesc() {
		return shareDesc;
	}
	public int getShareSend() {
		return shareSend;
	}
	
}
