package jp.co.velralio.advop.faxinfo.util;

/**
 * ＜定数クラス＞<br>
 * アプリ共通の定数
 *
 */
public class Tag {
	/** プレフィックス */
	public static final String PREFIX = "W_Fax:";
}
