/*
 * Runs as a foreground service behind a home-screen fax widget: it tracks which kinds of received
 * fax message are pending, using LED state broadcasts, and redraws the widget on a background
 * handler thread. Lifecycle, locale, certification-state, login-reset, click and icon-check events
 * arrive as start intents through onStartCommand, and LED broadcasts arrive through the inner
 * receiver registered in onCreate. Each path changes mReceivedState or mIsLimitedFuncFax on the
 * main thread, then calls tryUpdateWidget, which queues work for the sub thread; there updateData
 * rebuilds mMessageList and updateWidgetView draws text bitmaps into RemoteViews. A click first
 * asks, by broadcast, whether the SmartFax icon exists, waiting up to three seconds for the reply,
 * and then requests by broadcast that SmartFax or the legacy fax app be started.
 */
package jp.co.velralio.advop.faxinfo.application;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.velralio.advop.faxinfo.R;
import jp.co.velralio.advop.faxinfo.acl.ACLApp;
import jp.co.velralio.advop.faxinfo.acl.ACLInfoReceiver;
import jp.co.velralio.advop.faxinfo.resource.ReceivedState;
import jp.co.velralio.advop.faxinfo.util.SoundGenerator;
import jp.co.velralio.advop.faxinfo.util.Tag;

public class WidgetFaxInfoService extends Service {
	private static final String TAG = Tag.PREFIX + WidgetFaxInfoService.class.getSimpleName();

	private static final String ACTION_START_ACTIVITY = "jp.co.velralio.advop.legacyappmanager.ACTION_START_ACTIVITY";
	private static final String KEY_INTENT = "jp.co.velralio.advop.legacyappmanager.START_APP_INTENT";
	private static final String START_ACTIVTY_INFO="com.android.launcher.action.START_ACTIVTY_INFO";
	private static final String KEY_REQUEST_APPLI_NAME="REQUEST_APPLI_NAME";
	private static final String KEY_COMPONENT_NAME = "COMPONENT_NAME";
	public static final String LEGACY_SERVICE_PACKAGE = "jp.co.velralio.advop.legacyappmanager";
	public static final String LEGACY_SERVICE_CLASS = "jp.co.velralio.advop.legacyappmanager.LegacyAppActivity";

	public static final String SMARTFAX_PKG = "jp.co.velralio.advop.smartfax";
	public static final String SMARTFAX_ACT = SMARTFAX_PKG + ".ui.main.MainActivity";
	private static final String ADD_KEY_TYPE = "type";
	private static final String ADD_KEY_PKG = "package_name";
	public static final String APL_TYPE = "type";
	public static final int APL_TYPE_LEGACY_APP = 2;
	public static final String APL_CODE = "icon_code";
	public static final int APL_CODE_LEGACY_FAX = 4;
	
	/**
	 * Lifecycle codes carried in the INTENT_KEY_LIFECYCLE extra; onStartCommand maps them to
	 * onWidgetEnabled, onWidgetUpdate and onWidgetDisabled, and reads -1 when the extra is absent.
	 */
	public static final int ON_ENABLED = 0;
	public static final int ON_UPDATE = 1;
	public static final int ON_DISABLED = 2;
	
	public static final String INTENT_KEY_LIFECYCLE = "INTENT_KEY_LIFECYCLE";
	public static final String INTENT_ACTION_LIFECYCLE = "INTENT_ACTION_LIFECYCLE";
	public static final String CLICKED_WIDGET = "jp.co.velralio.advop.faxwidget.CLICKED_WIDGET";

	public static final String LIMIT_FUNC_FAX = "limit_func_fax";
	private static final String LED_NO = "led_no";
	private static final String CTL_TYPE = "ctl_type";
	/**
	 * LED numbers and control types read from the led_no and ctl_type extras of FAX_STATE_CHANGED
	 * broadcasts in onFaxStateChanged.
	 */
	private static final int LED_CONFIDENCE = 28;
	private static final int LED_COM = 29;
	private static final int LED_RCVFILE = 30;
	private static final int LED_ON = 1;
	private static final int LED_OFF = 0;
	private static final int LED_BLINK = 2;

	/**
	 * States held in mIsLimitedFuncFax; it starts at UNKNOWN, and only NOT_LIMITED lets a click
	 * open a fax app, so clicks are refused until a CER_STATE_FAX intent reports 0.
	 */
	private static final int UNKNOWN = 0;
	private static final int NOT_LIMITED = 1;
	private static final int LIMITED = 2;

	/**
	 * Passed to setAlpha on the background and the single-message row; 0xFF is fully opaque when
	 * messages exist, and the smaller value makes the idle widget partly transparent.
	 */
	private int TRANSPARENCY_NO_MESSAGE = 0xB2;
	private int TRANSPARENCY_EXIST_MESSAGE = 0xFF;
	/**
	 * When false, the received-file LED's off and blink states also drive the envelope flag in
	 * onFaxStateChanged.
	 */
	private static boolean mIsLEDConfidenceExisted = true;

	/**
	 * FORCE only redraws from the current mMessageList, while RECEIVED_STATE carries a
	 * ReceivedState snapshot that is applied before the redraw.
	 */
	private static final int MSG_REQUEST_UPDATE_FORCE = 1;
	private static final int MSG_REQUEST_UPDATE_RECEIVED_STATE = 2;

	private AppWidgetManager mAppWidgetManager;
	private ComponentName mThisWidget;
	/**
	 * Written by updateData and read by updateWidgetView, both called only from the sub-thread
	 * handler, so the list is touched from that one thread.
	 */
	private List<String> mMessageList = new ArrayList<String>();
	private static final int FAX_MESSAGE_CONFIDENTIAL = 2;
	private static final int FAX_MESSAGE_SUBSTITUTE = 3;
	private static final int FAX_MESSAGE_ENVELOPE = 4;
	/**
	 * Maps message codes to localized banner text; updateData refills it every time, so text
	 * picked up after a locale change is current.
	 */
	private HashMap<Integer, String> mMessageDefinedMap = new HashMap<Integer, String>();
	private int mIsLimitedFuncFax = UNKNOWN;
	private final FaxStateChangedIntentReceiver mFaxStateChangedReceiver = new FaxStateChangedIntentReceiver();

	/**
	 * Volatile because lifecycle events set it on the main thread while the sub-thread handler
	 * reads it.
	 */
	private volatile boolean mIsShown = false;

	/**
	 * Main-looper handler, used only to run the three-second click timeout.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	HandlerThread mHandlerThread;
	private Handler mSubThreadHandler;
	/**
	 * Live state, changed only on the main thread; tryUpdateWidget hands the sub thread a copy
	 * rather than this object.
	 */
	ReceivedState mReceivedState = new ReceivedState(false, false, false);
	/**
	 * True from sending the icon-existence query until the reply or the timeout, whichever comes
	 * first; that one clears it and acts, and the later one sees false and does nothing.
	 */
	private volatile boolean mIsCheckingSmartFax = false;


	@Override
    public void onCreate() {
		Log.i(TAG, "onCreate");
		super.onCreate();
		// Id 1 with an empty Notification keeps the service in the foreground for as long as it
		// runs.
		startForeground(1,new Notification());
		
		mThisWidget = new ComponentName(getApplicationContext(), WidgetFaxInfo.class);
		mAppWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		// Taken from the existing widget instances, so updates work after a restart even if no
		// ON_ENABLED intent arrives.
		mIsShown = isWidgetShown();
		ACLInfoReceiver.registerReceiver(this);
		ACLInfoReceiver.requestAclList(this);
		mHandlerThread = new HandlerThread("sub");
		mHandlerThread.start();
		// While the widget is hidden every message is dropped; otherwise a RECEIVED_STATE snapshot
		// is applied first and the view is redrawn for any message, so FORCE reuses the previous
		// list.
		mSubThreadHandler = new Handler(mHandlerThread.getLooper()){
			@Override
            public void handleMessage(Message msg) {
				Log.i(TAG, "(SUB) handleMessage start.");
				if ( mIsShown ) {
					if ( msg != null ) {
						switch ( msg.what ) {
							case MSG_REQUEST_UPDATE_RECEIVED_STATE:
								if(msg.obj!=null){
									Log.i(TAG, "(SUB) handleMessage update Data");
									updateData((ReceivedState)msg.obj);
								}
								break;
							default:
						}
					}
					Log.i(TAG, "(SUB) handleMessage update View!");
					updateWidgetView();
				}
				Log.i(TAG, "(SUB) handleMessage end.");
			}
			
		};
		
		// Registered here and removed in onDestroy; the receiver forwards to onFaxStateChanged.
		IntentFilter filter = new IntentFilter();
		filter.addAction(WidgetFaxInfo.FAX_STATE_CHANGED);
        registerReceiver(mFaxStateChangedReceiver, filter);
    }
    
    
	private void initStringDefine() {
		mMessageDefinedMap.clear();
		mMessageDefinedMap.put(FAX_MESSAGE_CONFIDENTIAL, this.getString(R.string.fax_banner_msg_conf_reception));
		mMessageDefinedMap.put(FAX_MESSAGE_SUBSTITUTE, this.getString(R.string.fax_banner_msg_alt_reception));
		mMessageDefinedMap.put(FAX_MESSAGE_ENVELOPE, this.getString(R.string.fax_banner_msg_memlock_reception));
	}
    
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		// HandlerThread.quit stops the sub looper and discards queued updates; the field is
		// cleared before quitting.
		if(mHandlerThread!=null){
			HandlerThread moribund = mHandlerThread;
			mHandlerThread = null;
			moribund.quit();
		}
		mSubThreadHandler=null;
		unregisterReceiver(mFaxStateChangedReceiver);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY means the system may restart the service with a null intent, which this
		// check skips.
		if ( intent != null ){
			String action=intent.getAction();
			if ( action.equals(INTENT_ACTION_LIFECYCLE) ){
				int evt=intent.getIntExtra(INTENT_KEY_LIFECYCLE, -1);
				switch(evt){
				case ON_ENABLED:
					onWidgetEnabled();
					break;
				case ON_UPDATE:
					onWidgetUpdate();
					break;
				case ON_DISABLED:
					onWidgetDisabled();
					break;
				case -1:
					default:
						break;
				}
			}else if( action.equals(Intent.ACTION_LOCALE_CHANGED) ){
				onChangeLocale();
			}else if( action.equals(WidgetFaxInfo.CER_STATE_FAX) ){
				onCerStateFax(intent);
			}else if( action.equals(WidgetFaxInfo.AUTH_LOGIN_INITIALIZE) ){
				onAuthLoginInitialize();
			}else if( action.equals(CLICKED_WIDGET)){
				onClickedWidget();
			}else if( action.equals(WidgetFaxInfo.GET_PACKAGE_ICON_EXISTANCE_RES)){
				onReceivePackageIconExistanceRes(intent);
			}
		}
		return Service.START_STICKY;
	}
	
	public void onWidgetEnabled(){
		Log.i(TAG, "onWidgetEnabled");
		mIsShown=true;
	}
	
	public void onWidgetUpdate(){
		Log.i(TAG, "onWidgetUpdate");
		tryUpdateWidget(MSG_REQUEST_UPDATE_RECEIVED_STATE);
	}
	
	public void onWidgetDisabled(){
		Log.i(TAG, "onWidgetDisabled");
		mIsShown=false;
	}
	
	public void onChangeLocale(){
		Log.i(TAG, "onChangeLocale");
		tryUpdateWidget(MSG_REQUEST_UPDATE_RECEIVED_STATE);
	}
	
	/**
	 * Updates the three message flags from one LED event; for example led 28 with ctl_type 2 sets
	 * envelope and clears confidential, leaving substitute unchanged, and led 30 with ctl_type 1
	 * sets substitute only.
	 */
	public void onFaxStateChanged(Intent intent){
		Log.v(TAG + ":recvFaxStateChanged","from Fax:led_no =" + intent.getExtras().getInt(LED_NO) + ",ctl_type = " + intent.getExtras().getInt(CTL_TYPE) + ",isConfidenceLedExist = " + mIsLEDConfidenceExisted);

		int led_no = intent.getExtras().getInt(LED_NO);
		int ctl_type = intent.getExtras().getInt(CTL_TYPE);
		// The confidential LED's on, off and blink states keep the confidential and envelope flags
		// mutually exclusive.
		if(led_no == LED_CONFIDENCE){
			if(ctl_type == LED_ON){
				mReceivedState.setConfidenceMsgReceivedState(true);
				mReceivedState.setEnvelopeMsgReceivedState(false);
			} else if(ctl_type == LED_OFF){
				mReceivedState.setConfidenceMsgReceivedState(false);
				mReceivedState.setEnvelopeMsgReceivedState(false);
			} else if(ctl_type == LED_BLINK){
				mReceivedState.setEnvelopeMsgReceivedState(true);
				mReceivedState.setConfidenceMsgReceivedState(false);
			}
		} else if(led_no == LED_COM){
			// the communication LED does not affect the widget
		} else if(led_no == LED_RCVFILE){
			if(ctl_type == LED_ON){
				mReceivedState.setSubstituteMsgReceivedState(true);
			} else if(ctl_type == LED_OFF){
				mReceivedState.setSubstituteMsgReceivedState(false);
				if( !mIsLEDConfidenceExisted ){
					mReceivedState.setEnvelopeMsgReceivedState(false);
				}
			} else if(ctl_type == LED_BLINK){
				if( !mIsLEDConfidenceExisted ){
					mReceivedState.setEnvelopeMsgReceivedState(true);
					mReceivedState.setSubstituteMsgReceivedState(false);
				}
			}
		}
		tryUpdateWidget(MSG_REQUEST_UPDATE_RECEIVED_STATE);
	}

	/**
	 * Extra value 0 maps to NOT_LIMITED, 1 to LIMITED, and anything else to UNKNOWN; the messages
	 * are unchanged, so FORCE only redraws.
	 */
	public void onCerStateFax(Intent intent){
		int fax_limited_state = intent.getExtras().getInt(LIMIT_FUNC_FAX);
		Log.v(TAG + ":recvCerStateFaxChanged" , "limitFunc=:" + fax_limited_state);
		if( fax_limited_state == 0){
			mIsLimitedFuncFax = WidgetFaxInfoService.NOT_LIMITED;
		}else if( 1 == fax_limited_state) {
			mIsLimitedFuncFax = WidgetFaxInfoService.LIMITED;
		} else {
			Log.w(TAG + ":recvCerStateFaxChanged","invalid limit_func_fax");
			mIsLimitedFuncFax = WidgetFaxInfoService.UNKNOWN;
		}
		tryUpdateWidget(MSG_REQUEST_UPDATE_FORCE);
	}
	
	/**
	 * Clears all three message flags, then queues the emptied snapshot so the widget shows the
	 * no-reception text.
	 */
	public void onAuthLoginInitialize(){
		mReceivedState.clearState();
		tryUpdateWidget(MSG_REQUEST_UPDATE_RECEIVED_STATE);
	}

	public boolean isWidgetShown(){
		return mAppWidgetManager.getAppWidgetIds(mThisWidget).length > 0;
	}
	
	/**
	 * FORCE is queued only if none is already pending, since repeats would redraw the same list;
	 * RECEIVED_STATE is always queued, each with its own copy, so later main-thread changes cannot
	 * alter a queued snapshot. Both are skipped while the widget is hidden.
	 */
	private void tryUpdateWidget(int what){
		if( what == MSG_REQUEST_UPDATE_FORCE){
			if( mIsShown && !mSubThreadHandler.hasMessages(what)){
				mSubThreadHandler.sendEmptyMessage(what);
			}
		} else if( what == MSG_REQUEST_UPDATE_RECEIVED_STATE){
			if( mIsShown){
				Message message = mSubThreadHandler.obtainMessage(MSG_REQUEST_UPDATE_RECEIVED_STATE,
						new ReceivedState( 
							mReceivedState.getConfidenceMsgReceivedState(),
							mReceivedState.getEnvelopeMsgReceivedState(),
							mReceivedState.getSubstituteMsgReceivedState()
							));
				mSubThreadHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Adds messages in a fixed order of confidential, envelope, then substitute, and that order
	 * sets which text lands in the first and second rows.
	 */
	private boolean updateData(ReceivedState received_state) {
		initStringDefine();
		Log.i(TAG, "(SUB) received_state num:" + received_state.getReceivedMsgNum());

		mMessageList.clear();

		if(received_state.getConfidenceMsgReceivedState()){
			mMessageList.add(mMessageDefinedMap.get(FAX_MESSAGE_CONFIDENTIAL));
		}
		if(received_state.getEnvelopeMsgReceivedState()){
			mMessageList.add(mMessageDefinedMap.get(FAX_MESSAGE_ENVELOPE));
		}
		if(received_state.getSubstituteMsgReceivedState()){
			mMessageList.add(mMessageDefinedMap.get(FAX_MESSAGE_SUBSTITUTE));
		}
		
		return true;
	}
	
	/**
	 * With messages, it shows the selector background at full alpha and binds a CLICKED_WIDGET
	 * broadcast to the background. Without messages, it shows the plain background at reduced
	 * alpha and cancels the matching PendingIntent (same request code 0 and action), so a click
	 * bound earlier stops firing.
	 */
	private void updateWidgetView() {
		Log.v(TAG, ":updateWidgetView " + mMessageList.size());
		
		RemoteViews remote_views = new RemoteViews(this.getPackageName(), R.layout.faxinfo);
		remote_views.setViewVisibility(R.id.sys_back_widgetfax, View.VISIBLE);
		setDisplayMessages(remote_views);

		PendingIntent pending_intent;
		if (mMessageList.size() > 0) {
			remote_views.setImageViewResource(R.id.sys_back_widgetfax, R.drawable.selector_background);
			setWidgetAlpha(remote_views, TRANSPARENCY_EXIST_MESSAGE);
			Intent intent = new Intent();
			intent.setAction(CLICKED_WIDGET);
			pending_intent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, intent, 0);
			remote_views.setOnClickPendingIntent(R.id.sys_back_widgetfax, pending_intent);
		} else {
			remote_views.setImageViewResource(R.id.sys_back_widgetfax, R.drawable.sys_back_widgetfax_n);
			setWidgetAlpha(remote_views, TRANSPARENCY_NO_MESSAGE);
			Intent intent = new Intent();
			intent.setAction(CLICKED_WIDGET);
			pending_intent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, intent, 0);
			if (pending_intent != null) {
				Log.i(TAG,"PendingIntent.cancel");
				pending_intent.cancel();
			}
		}

		// Pushes the same views to every instance of the widget component.
		mAppWidgetManager.updateAppWidget(mThisWidget, remote_views);

	}

	/**
	 * Applies alpha only to the background and the single-message row; the two-message rows keep
	 * their own alpha.
	 */
	private void setWidgetAlpha(RemoteViews remote_views, int transparency) {
		remote_views.setInt(R.id.sys_back_widgetfax, "setAlpha", transparency);
		remote_views.setInt(R.id.one_message_1st, "setAlpha", transparency);
	}

	/**
	 * Plays the invalid sound unless some app is enabled and a click is allowed. A repeat click
	 * during a pending icon check does nothing. Otherwise it plays the input sound, broadcasts the
	 * icon query for SMARTFAX_PKG with this package as requester, and arms the timeout.
	 */
	private void onClickedWidget(){
		if( !ACLApp.hasEnableApp()){
			SoundGenerator.soundInvalidity();
			return;
		}
		Log.i(TAG + "clicked_widget","MessageNum :" + mReceivedState.getReceivedMsgNum() + " isLimitedFunc : " + mIsLimitedFuncFax + " mIsCheckingSmartFax:" + mIsCheckingSmartFax);
		if( isNecessaryTranslateWidgetToFaxApp()){
		    if( !mIsCheckingSmartFax ){
		    	mIsCheckingSmartFax = true;
		    	SoundGenerator.soundInput();
    			Intent intent = new Intent(WidgetFaxInfo.GET_PACKAGE_ICON_EXISTANCE);
    			intent.putExtra(ADD_KEY_PKG, getPackageName());
    			intent.putExtra(WidgetFaxInfo.GET_PACKAGE_ICON_EXISTANCE_RES_CHK_PKG, SMARTFAX_PKG);
    			sendBroadcast(intent);
    			// If no reply has arrived within 3000 ms, the timeout re-checks the conditions and
    			// falls back to the legacy fax app when it is enabled.
    			mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if( mIsCheckingSmartFax ){
							Log.i(TAG,"onClickedWidget TIMEOUT (GET_PACKAGE_ICON_EXISTANCE)");
							mIsCheckingSmartFax = false;
							if( isNecessaryTranslateWidgetToFaxApp()
									&& ACLApp.LEGACY_FAX.isEnable()){
								startLegacyFaxApp();
							} else {
								SoundGenerator.soundInvalidity();
							}
						}
					}
				}, 3000L);
		    }
		} else {
			SoundGenerator.soundInvalidity();
		}
	}

	/**
	 * Acts only on the first reply to an outstanding query. SmartFax starts only if the reply
	 * names SMARTFAX_PKG, reports 0 and SMART_FAX is enabled; otherwise it falls back to legacy
	 * fax, and failing that plays the invalid sound.
	 */
	private void onReceivePackageIconExistanceRes(Intent intent){
		Log.i(TAG + "onReceivePackageIconExistanceRes","MessageNum :" + mReceivedState.getReceivedMsgNum() + " isLimitedFunc : " + mIsLimitedFuncFax + " mIsCheckingSmartFax: " + mIsCheckingSmartFax);
		if( mIsCheckingSmartFax ){
			mIsCheckingSmartFax = false;
			if( isNecessaryTranslateWidgetToFaxApp()){
				String pkg = intent.getExtras().getString(WidgetFaxInfo.GET_PACKAGE_ICON_EXISTANCE_RES_CHK_PKG);
				// 0 means the icon exists, 1 (the default) that it does not
				int isExist = intent.getExtras().getInt(WidgetFaxInfo.GET_PACKAGE_ICON_EXISTANCE_RES_EXISTANCE, 1);
				if( SMARTFAX_PKG.equals(pkg)
						&& isExist == 0
						&& ACLApp.SMART_FAX.isEnable() ){
					startSmartFax();
				} else if( ACLApp.LEGACY_FAX.isEnable() ){
					startLegacyFaxApp();
				} else {
					SoundGenerator.soundInvalidity();
				}
			} else {
				SoundGenerator.soundInvalidity();
			}
		}
	}
	
	/**
	 * A click may open a fax app only with at least one pending message and the state known to be
	 * not limited.
	 */
	private boolean isNecessaryTranslateWidgetToFaxApp(){
		return  mReceivedState.getReceivedMsgNum() > 0 && WidgetFaxInfoService.NOT_LIMITED == mIsLimitedFuncFax;
	}
	
	/**
	 * Passes this package and the received-state type as extras, and announces the target
	 * component before requesting the start.
	 */
	private void startSmartFax(){
		Intent boot_intent = new Intent();
		boot_intent.setClassName(SMARTFAX_PKG, SMARTFAX_ACT);
		boot_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		boot_intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		boot_intent.putExtra(ADD_KEY_PKG, getPackageName());
		boot_intent.putExtra(ADD_KEY_TYPE, mReceivedState.getType());
		sendStartActivityInfo(SMARTFAX_PKG,SMARTFAX_ACT);
		sendStartActivity(boot_intent);
	}
	
	/**
	 * Announces the legacy component first, then requests its start with the legacy app type and
	 * fax icon code extras.
	 */
	private void startLegacyFaxApp(){
		sendStartActivityInfo(LEGACY_SERVICE_PACKAGE,LEGACY_SERVICE_CLASS);
		Intent boot_intent = new Intent();
		boot_intent.setClassName(LEGACY_SERVICE_PACKAGE, LEGACY_SERVICE_CLASS);
		boot_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		boot_intent.putExtra(APL_TYPE, APL_TYPE_LEGACY_APP);
		boot_intent.putExtra(APL_CODE, APL_CODE_LEGACY_FAX);
		boot_intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		sendStartActivity(boot_intent);
	}

	/**
	 * Hides every row, then shows one centred row (also used for the no-reception text when the
	 * list is empty) or two rows; each text becomes a 144-by-18 bitmap at text size 18.
	 */
	private void setDisplayMessages(RemoteViews remote_views) {
		int size = mMessageList.size();
		Log.v(TAG, ":setDisplayMessages " + size);
		clearDisplayMessages(remote_views);
		if ( size < 1 ) {
			remote_views.setImageViewBitmap(R.id.one_message_1st, getShadow1TextImage(this.getString(R.string.no_reception_file), 18, 144, 18, Align.CENTER));
			remote_views.setViewVisibility(R.id.one_message_1st, View.VISIBLE);
		} else if ( size == 1 ) {
			Log.v(TAG, ":setDisplayMessages String" + mMessageList.get(0));
			remote_views.setImageViewBitmap(R.id.one_message_1st, getShadow1TextImage(mMessageList.get(0), 18, 144, 18, Align.CENTER));
			remote_views.setViewVisibility(R.id.one_message_1st, View.VISIBLE);
		} else if ( size == 2 ) {
			remote_views.setImageViewBitmap(R.id.two_message_1st, getShadow1TextImage(mMessageList.get(0), 18, 144, 18, Align.CENTER));
			remote_views.setImageViewBitmap(R.id.two_message_2nd, getShadow1TextImage(mMessageList.get(1), 18, 144, 18, Align.CENTER));
			remote_views.setViewVisibility(R.id.two_message_1st, View.VISIBLE);
			remote_views.setViewVisibility(R.id.two_message_2nd, View.VISIBLE);
		}
	}

	private void clearDisplayMessages(RemoteViews remote_views) {
		remote_views.setViewVisibility(R.id.one_message_1st, View.INVISIBLE);
		remote_views.setViewVisibility(R.id.two_message_1st, View.INVISIBLE);
		remote_views.setViewVisibility(R.id.two_message_2nd, View.INVISIBLE);
	}

	/**
	 * Creates a bitmap height+4 tall, 22 for 18, to leave room for the stroke, and puts the
	 * baseline at height minus descent so descenders end near row 18. Centred text is anchored at
	 * width/2, 72 for 144. A 4 px translucent black stroke is drawn first and the white fill over
	 * it, which gives an outline shadow.
	 */
	private Bitmap getShadow1TextImage(String text, int size, int width, int height, Align align) {
		int strokewidth = 4;
		Bitmap myBitmap = Bitmap.createBitmap(width, height + strokewidth, Bitmap.Config.ARGB_8888);

		Canvas myCanvas = new Canvas(myBitmap);
		Paint paint = new Paint();
		paint.setTextSize(size);
		FontMetrics fm = paint.getFontMetrics();
		float draw_origin_x;
		if (align == Align.CENTER) {
			draw_origin_x = width / 2;
		} else {
			draw_origin_x = 0;
		}
		float draw_origin_y = height - fm.descent;

		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setTextAlign(align);

		paint.setColor(0x73000000);
		paint.setStrokeWidth(strokewidth);
		paint.setStyle(Paint.Style.STROKE);
		myCanvas.drawText(text, draw_origin_x, draw_origin_y, paint);

		paint.setStrokeWidth(0);
		paint.setColor(0xFFFFFFFF);
		paint.setStyle(Paint.Style.FILL);
		myCanvas.drawText(text, draw_origin_x, draw_origin_y, paint);
		return myBitmap;
	}

	/**
	 * Returns null, so the service cannot be bound and is driven only through start intents.
	 */
	@Override
	public IBinder onBind(Intent paramIntent) {
		return null;
	}

    /**
     * Runs on the main thread, so its changes to mReceivedState stay on the same thread as those
     * made in onStartCommand.
     */
    private class FaxStateChangedIntentReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
        	String action=intent.getAction();
        	Log.i(TAG,"FaxStateChangedIntentReceiver:"+action);
            if ( WidgetFaxInfo.FAX_STATE_CHANGED.equals(action)) {
                onFaxStateChanged(intent);
            }
        }
    }
    
    /**
     * Broadcasts the requesting package and the target component before each start request.
     */
    private void sendStartActivityInfo(String packageName, String className){
    	ComponentName componentName = new ComponentName(packageName, className);
    	Intent startActivityInfoIntent = new Intent(START_ACTIVTY_INFO);
    	startActivityInfoIntent.putExtra(KEY_REQUEST_APPLI_NAME, getPackageName());
    	startActivityInfoIntent.putExtra(KEY_COMPONENT_NAME, componentName);
    	sendBroadcast(startActivityInfoIntent);
    	Log.d(TAG,"sendBroadcast:"+START_ACTIVTY_INFO+", package:"+packageName+", class:"+className);
    }
    
    /**
     * Does not start the activity itself; it wraps the boot intent as an extra in an
     * ACTION_START_ACTIVITY broadcast for the component that handles that action.
     */
    private void sendStartActivity(Intent bootIntent){
		Intent start_act_intent = new Intent();
		start_act_intent.setAction(ACTION_START_ACTIVITY);
		start_act_intent.putExtra(KEY_INTENT, bootIntent);
		sendBroadcast(start_act_intent);
		Log.d(TAG,"sendBroadcast:"+ACTION_START_ACTIVITY+"intent:"+bootIntent);
    }
}
