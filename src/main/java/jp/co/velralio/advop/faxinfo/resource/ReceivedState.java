/*
 * Records which of three message kinds (confidence, envelope, substitute) have been received, as
 * independent flags. The constructor or the per-flag setters set them, and clearState resets them
 * together. The count and type queries read those same flags, so they reflect the latest set or
 * clear.
 */
package jp.co.velralio.advop.faxinfo.resource;

public class ReceivedState {

  private static final String TYPE_PERSONAL = "personal";
  private static final String TYPE_MEMORY_LOCK = "memory_lock";
  private static final String TYPE_SUBSTITUTE = "substitute";
  private static final String TYPE_NONE = "none";

  /**
   * Package-private, so classes in this package can also change the flags directly without going
   * through the setters.
   */
  boolean mIsConfidenceMsgReceived = false;
  boolean mIsEnvelopeMsgReceived = false;
  boolean mIsSubstituteMsgReceived = false;

  /**
   * Constructor
   */
  public ReceivedState(boolean is_confidence_msg, boolean is_envelope_msg, boolean is_substitute_msg) {
    mIsConfidenceMsgReceived = is_confidence_msg;
    mIsEnvelopeMsgReceived = is_envelope_msg;
    mIsSubstituteMsgReceived = is_substitute_msg;
  }

  public boolean getConfidenceMsgReceivedState() {
    return mIsConfidenceMsgReceived;
  }

  public boolean getEnvelopeMsgReceivedState() {
    return mIsEnvelopeMsgReceived;
  }

  public boolean getSubstituteMsgReceivedState() {
    return mIsSubstituteMsgReceived;
  }

  public void setConfidenceMsgReceivedState(boolean state) {
    mIsConfidenceMsgReceived = state;
  }

  public void setEnvelopeMsgReceivedState(boolean state) {
    mIsEnvelopeMsgReceived = state;
  }

  public void setSubstituteMsgReceivedState(boolean state) {
    mIsSubstituteMsgReceived = state;
  }

  public int getReceivedMsgNum() {
    // Counts the true flags, giving 0 to 3; for example, confidence and substitute set gives 2.
    int num = 0;
    if (mIsConfidenceMsgReceived) num++;
    if (mIsEnvelopeMsgReceived) num++;
    if (mIsSubstituteMsgReceived) num++;
    return num;
  }

  //メッセージ受信状態を初期化
  public void clearState() {
    mIsConfidenceMsgReceived = false;
    mIsEnvelopeMsgReceived = false;
    mIsSubstituteMsgReceived = false;
  }

  //現状表示しているメッセージ有り場合に対応したメッセージのタイプを取得
  public String getType() {
    // Reports a single type by fixed priority even when several flags are set: envelope plus
    // substitute gives memory_lock, and no flags gives none.
    return getConfidenceMsgReceivedState() ? TYPE_PERSONAL :
        getEnvelopeMsgReceivedState() ? TYPE_MEMORY_LOCK :
            getSubstituteMsgReceivedState() ? TYPE_SUBSTITUTE : TYPE_NONE;
  }

}
