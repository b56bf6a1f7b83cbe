/*
 * A plain holder for one push notification: the text to display and the action to launch on tap,
 * each with a getter and a setter.
 */
package jp.co.velmenia.app.rightpj.if_item;

/**
 * Push通知の内容
 */
public class PushNotice_Data {

    /** 通知に表示する文言 */
    private String alert;
    /** 通知タップ時の起動アクション */
    private String action;

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
