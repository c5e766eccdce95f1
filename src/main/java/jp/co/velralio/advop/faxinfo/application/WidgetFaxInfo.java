/*
 * Handles the fax home-screen widget as an app-widget provider and passes all real work to
 * WidgetFaxInfoService. Lifecycle callbacks send the service an intent with
 * INTENT_ACTION_LIFECYCLE and a code naming the phase. onReceive lets the base class dispatch the
 * standard widget broadcasts first. It then forwards a copy of five further broadcasts unchanged.
 */
package jp.co.velralio.advop.faxinfo.application;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import jp.co.velralio.advop.faxinfo.util.Tag;

public class WidgetFaxInfo extends AppWidgetProvider{
    private static final String TAG = Tag.PREFIX;
    
    //IntentFilter
    public static final String FAX_STATE_CHANGED = "jp.co.velralio.advop.legacy.fax.STATE_CHANGED";
    /**
     * The constants for actions and extra keys are public so that other classes can send or match
     * the same strings.
     */
    public static final String AUTH_LOGIN_INITIALIZE = "jp.co.velralio.advop.auth.AUTH_LOGIN_INITIALIZE";
    public static final String GET_PACKAGE_ICON_EXISTANCE = "com.android.launcher.action.GET_PACKAGE_ICON_EXISTANCE";
    public static final String GET_PACKAGE_ICON_EXISTANCE_RES = "com.android.launcher.action.GET_PACKAGE_ICON_EXISTANCE_RES";
    public static final String GET_PACKAGE_ICON_EXISTANCE_RES_CHK_PKG = "check_package";
    public static final String GET_PACKAGE_ICON_EXISTANCE_RES_MY_PKG = "package_name";
    public static final String GET_PACKAGE_ICON_EXISTANCE_RES_EXISTANCE = "existance";

    /**
     * The action under which ACLInfoReceiver forwards fax limit notices to the service.
     */
    public static final String CER_STATE_FAX = "jp.co.velralio.advop.auth.CER_STATE_FAX";
    
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Each lifecycle callback builds an explicit intent. The service tells the phases apart by
        // the INTENT_KEY_LIFECYCLE extra, not by the action.
        Intent service_intent = new Intent(context, WidgetFaxInfoService.class);
        service_intent.setAction(WidgetFaxInfoService.INTENT_ACTION_LIFECYCLE);
        service_intent.putExtra(WidgetFaxInfoService.INTENT_KEY_LIFECYCLE, WidgetFaxInfoService.ON_ENABLED);
        context.startService(service_intent);
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    
        // 継承元のメソッドを呼び出し
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Intent service_intent = new Intent(context, WidgetFaxInfoService.class);
        service_intent.setAction(WidgetFaxInfoService.INTENT_ACTION_LIFECYCLE);
        // Sent once per update broadcast. The appWidgetIds array is not passed to the service.
        service_intent.putExtra(WidgetFaxInfoService.INTENT_KEY_LIFECYCLE, WidgetFaxInfoService.ON_UPDATE);
        context.startService(service_intent);
    }
    
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Intent service_intent = new Intent(context, WidgetFaxInfoService.class);
        service_intent.setAction(WidgetFaxInfoService.INTENT_ACTION_LIFECYCLE);
        service_intent.putExtra(WidgetFaxInfoService.INTENT_KEY_LIFECYCLE, WidgetFaxInfoService.ON_DISABLED);
        context.startService(service_intent);
    }
    
    @Override
    public void onReceive(Context context, Intent rcv_intent) {
    
        // The base class dispatches standard widget broadcasts to onEnabled, onUpdate and
        // onDisabled, so those reach the service through the lifecycle path. Only the actions
        // checked below are forwarded whole.
        super.onReceive(context, rcv_intent);
        
        String action = rcv_intent.getAction();
        
        // All five branches forward the intent the same way. An action not listed is ignored after
        // the base-class handling.
        if (action.equals(Intent.ACTION_LOCALE_CHANGED)){
            // ロケール変更
            startWidgetService(context, rcv_intent);
        } else if (action.equals(AUTH_LOGIN_INITIALIZE)){
            // 初期化
            startWidgetService(context, rcv_intent);
        } else if (action.equals(CER_STATE_FAX)){
            // ACL変更
            startWidgetService(context, rcv_intent);
        } else if (action.equals(WidgetFaxInfoService.CLICKED_WIDGET)){
            // ウィジット押下
            startWidgetService(context, rcv_intent);
        } else if (action.equals(GET_PACKAGE_ICON_EXISTANCE_RES)){
            // アイコン表示確認
            startWidgetService(context, rcv_intent);
        }
    }

    /**
     * 受信インテントをそのままサービスへ転送する
     * @param context コンテキスト
     * @param intent 受信インテント
     */
    private void startWidgetService(Context context, Intent intent){
        // Copying keeps the original action and extras. Setting the class turns the intent into an
        // explicit start of the service.
        Intent create_intent = new Intent(intent);
        create_intent.setClass(context, WidgetFaxInfoService.class);
        context.startService(create_intent);
    }
}
