/*
 * Tracks which fax apps are turned off by access control, in one process-wide set shared by every
 * caller. The set starts full, so each app reads as disabled until a broadcast enables it.
 * setEnable and setAllEnable change the set, and isEnable and hasEnableApp read it. Each constant
 * is matched against the incoming list by its id string.
 */
package jp.co.velralio.advop.faxinfo.acl;

import android.util.Log;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import jp.co.velralio.advop.faxinfo.util.Tag;

/**
 * ACLアプリクラス
 */
public enum ACLApp {

    /** LEGACY_FAX */
    LEGACY_FAX("jp.co.velralio.advop.legacyappmanager/4"),
    /** SMART_FAX */
    SMART_FAX("jp.co.velralio.advop.smartfax/jp.co.velralio.advop.smartfax.ui.main.MainActivity");

    private static final String TAG = Tag.PREFIX + ACLApp.class.getSimpleName();

    /**
     * Holds the apps that are disabled, not the enabled ones. It is synchronized because receivers
     * and the service may reach it from different threads.
     */
    private static final Set<ACLApp> ACL_APPS =
            Collections.synchronizedSet(EnumSet.allOf(ACLApp.class));

    private final String id;

    /**
     * コンストラクタ
     * @param id パッケージ情報
     */
    private ACLApp(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * 有効状態返却
     * @return 有効無効状態
     */
    public boolean isEnable() {
        // An app counts as enabled when it is absent from the disabled set.
        boolean result = !ACL_APPS.contains(this);
        Log.i(TAG, "isEnable(" + this + ") : result = " + ACL_APPS);
        return result;
    }

    /**
     * 有効状態確認
     * @return 有効無効状態
     */
    public static boolean hasEnableApp() {
        // True as soon as at least one constant is missing from the set.
        boolean result = !ACL_APPS.containsAll(EnumSet.allOf(ACLApp.class));
        Log.i(TAG, "hasEnableApp() : result = " + ACL_APPS);
        return result;
    }

    /**
     * 指定したアプリの有効無効状態を設定する
     * @param app App
     * @param enable 有効無効状態
     * @return 成否
     */
    public static boolean setEnable(ACLApp app, boolean enable) {
        boolean result = false;
        if (app == null) {
            Log.i(TAG, "app is null.");
        } else {
            // Enabling removes from the set and disabling adds to it, so the result tells whether
            // the state actually changed, not whether the app ends up enabled.
            result = enable ? ACL_APPS.remove(app) : ACL_APPS.add(app);
            Log.i(TAG, "setEnable(" + app + ", " + enable + ") : result = " + ACL_APPS);
        }
        return result;
    }

    /**
     * すべてのアプリの有効無効状態を設定する
     * @param aclList ACL情報リスト
     * @param enable 有効無効状態
     * @return 成否
     */
    public static boolean setAllEnable(List<String> aclList, boolean enable) {
        boolean result = false;
        if (aclList != null) {
            // リストに含まれるかどうか
            for (ACLApp app : ACLApp.values()) {
                // An app's new state is whether its list membership matches enable. With enable
                // false the list names the apps to disable: for the list
                // ["jp.co.velralio.advop.legacyappmanager/4"], LEGACY_FAX gets contains true,
                // true==false gives false, so it is disabled, while SMART_FAX gets false==false,
                // true, so it is enabled.
                setEnable(app, aclList.contains(app.id) == enable);
            }
            Log.i(TAG, "setEnable(" + aclList + ", " + enable + ")");
            // Reports success whenever a list was given, even if no state changed.
            result = true;
        } else {
            Log.i(TAG, "aclList is null.");
        }
        return result;
    }
}
