/*
 * Receives access-control broadcasts, updates the shared ACLApp state from them and forwards any
 * fax limit notice to WidgetFaxInfoService. One static instance is registered with a permission,
 * and registerReceiver must be called before CER_STATE is delivered. The same instance is the
 * final receiver of the ordered query that requestAclList sends. onReceive first applies the
 * disable list, then checks the same extras again for the limit key.
 */
package jp.co.velralio.advop.faxinfo.acl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.util.Collections;
import java.util.List;

import jp.co.velralio.advop.faxinfo.application.WidgetFaxInfo;
import jp.co.velralio.advop.faxinfo.application.WidgetFaxInfoService;
import jp.co.velralio.advop.faxinfo.util.Tag;

/**
 * ACL情報を取得するブロードキャストレシーバ
 */
public final class ACLInfoReceiver extends BroadcastReceiver {

    private static final String TAG = Tag.PREFIX + ACLInfoReceiver.class.getSimpleName();

    /** CER_STATEアクション */
    private static final String ACTION_CER_STATE =
            "jp.co.velralio.advop.auth.CER_STATE";
    /** CER_STATE_ASKアクション(状態問い合わせ) */
    private static final String ACTION_CER_STATE_ASK =
            "jp.co.velralio.advop.auth.CER_STATE_ASK";
    /** ACLのExtraキー */
    private static final String EXTRA_KEY_CER_STATE_DISABLE_APP_LIST = "disable_app_list";
    /** 指定対象キー */
    private static final String EXTRA_KEY_KIND = "kind";
    /** 全指定値 */
    private static final String EXTRA_VALUE_KIND = "all";
    /** CER_STATE送信元に必要なパーミッション */
    private static final String PERMISSION_CER_STATE =
            "jp.co.velralio.advop.faxinfo.permission.CER_STATE";

    /**
     * A single shared instance, so that unregisterReceiver removes exactly the object that
     * registerReceiver added.
     */
    private static final ACLInfoReceiver INSTANCE = new ACLInfoReceiver();
    // インテントフィルタ
    private static final IntentFilter FILTER = new IntentFilter() {
        {
            // CER_STATE
            addAction(ACTION_CER_STATE);
        }
    };

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Bundle extras = getBundle(intent);
        // The ACL state is updated before the limit notice reaches the service, so the service
        // sees the new enable flags.
        onUpdateLegacyFaxAclState(extras);
        onUpdateFaxLimitFunc(context, intent);
    }

    /**
     * FAX機能制限の通知をサービスへ転送する
     * @param context コンテキスト
     * @param intent 受信インテント
     */
    private void onUpdateFaxLimitFunc(Context context, Intent intent) {
        // The extras are read a second time here, so the action check and its log line run twice
        // per broadcast.
        Bundle extras = getBundle(intent);
        if (extras != null) {
            if (extras.containsKey(WidgetFaxInfoService.LIMIT_FUNC_FAX)) {
                Log.i(TAG, "Received intent has key: limit_func_fax" +
                        " (" + extras.getInt(WidgetFaxInfoService.LIMIT_FUNC_FAX, -1) + ")");
                // A copy keeps the original extras, including the limit value. The new class and
                // action send it to the service as CER_STATE_FAX.
                Intent serviceIntent = new Intent(intent);
                serviceIntent.setClass(context, WidgetFaxInfoService.class);
                serviceIntent.setAction(WidgetFaxInfo.CER_STATE_FAX);
                context.startService(serviceIntent);
            }
            else {
                Log.i(TAG, "Received intent does not have key: limit_func_fax");
            }
        }
    }

    /**
     * ExtraのBundleを取得する
     * @param intent インテント
     * @return Extra情報 取得元が無い場合は空のBundle
     */
    private Bundle getBundle(final Intent intent) {
        String action = intent == null ? "" : intent.getAction();
        Log.i(TAG, "Received action = " + action);

        Bundle result;
        // Only the two CER actions pass their extras through. Any other action, or a null intent,
        // yields Bundle.EMPTY. Without a disable list, the caller then enables every app.
        if (ACTION_CER_STATE.equals(action) || ACTION_CER_STATE_ASK.equals(action)) {
            Bundle extras = intent.getExtras();
            // Returns Bundle.EMPTY instead of null, so callers can query keys without a null
            // check.
            result = extras == null ? Bundle.EMPTY : extras;
        } else {
            result = Bundle.EMPTY;
        }
        return result;
    }

    /**
     * Legacy-Fax ACL状態更新
     * @param extras 受信データ
     */
    private void onUpdateLegacyFaxAclState(final Bundle extras) {
        if (extras != null) {
            if (extras.containsKey(EXTRA_KEY_CER_STATE_DISABLE_APP_LIST)) {
                ACLApp.setAllEnable(getStringArrayList(extras, EXTRA_KEY_CER_STATE_DISABLE_APP_LIST), false);
            } else {
                Log.i(TAG, "onUpdateLegacyFaxAclState : Unsupported ACL parameter.");
                // A bundle without a disable list, including the empty bundle for unrelated
                // actions, resets every app to enabled.
                for (ACLApp app : ACLApp.values()) {
                    ACLApp.setEnable(app, true);
                }
            }
        }
    }

    /**
     * 安全にStringArrayListを取得する
     * @param extras データ
     * @param key キー
     * @return StringArrayList(空の場合あり)
     */
    private List<String> getStringArrayList(Bundle extras, String key) {
        List<String> result;
        if (extras != null && key != null) {
            result = extras.getStringArrayList(key);
            if (result == null) {
                // A missing or non-list value becomes an empty list. Passed on with enable false,
                // it enables every app.
                result = Collections.<String>emptyList();
            }
        } else {
            result = Collections.<String>emptyList();
        }
        return result;
    }

    /**
     * ACL情報受信の登録を行う
     * @param context コンテキスト
     */
    public static void registerReceiver(Context context) {
        Log.i(TAG, "registerReceiver()");
        // Only senders that hold PERMISSION_CER_STATE can deliver to this receiver, and only
        // CER_STATE is in the filter.
        context.registerReceiver(INSTANCE, FILTER, PERMISSION_CER_STATE, null);
    }

    /**
     * ACL情報受信の登録の解除を行う
     * @param context コンテキスト
     */
    public static void unregisterReceiver(Context context) {
        Log.i(TAG, "unregisterReceiver()");
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught here so repeated calls do no harm.
            context.unregisterReceiver(INSTANCE);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * ACL情報の送信要求(ブロードキャスト)を行う
     * @param context コンテキスト
     */
    public static void requestAclList(Context context) {
        Log.i(TAG, "request");
        Intent intent = new Intent(ACTION_CER_STATE_ASK);
        intent.putExtra(EXTRA_KEY_KIND, EXTRA_VALUE_KIND);
        // INSTANCE is passed as the result receiver, so it gets the broadcast last, with the
        // action CER_STATE_ASK. getBundle accepts that action, so the extras are handled as for
        // CER_STATE.
        context.sendOrderedBroadcast(intent, null, INSTANCE, null, 0, null, null);
    }

}
