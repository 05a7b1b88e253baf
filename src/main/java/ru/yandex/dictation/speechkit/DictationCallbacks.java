/*
 * Host-side callbacks the dictation engine uses to stop listening, report undo and redo, show
 * messages at a level, and share text to a target application.
 */
package ru.yandex.dictation.speechkit;

public interface DictationCallbacks {
    /**
     * Values for the level argument of onShowMessage.
     */
    int MESSAGE_LEVEL_NOTIFICATION = 0;
    int MESSAGE_LEVEL_ERROR = 1;

    /**
     * Application keys passed as the application argument of share.
     */
    String APP_ANY = "";
    String APP_MAIL = "app_mail";
    String APP_SMS = "app_sms";
    String APP_VK = "app_vkontakte";
    String APP_FACEBOOK = "app_facebook";
    String APP_ODNOKLASSNIKI = "app_odnoklassniki";
    String APP_TWITTER = "app_twitter";
    String APP_GOOGLE_PLUS = "app_google";
    String APP_YANDEX_DISK = "app_ya_disk";

    void stopListen();

    void onUndoDone();
    void onRedoDone();

    void onShowMessage(CharSequence msg, int level);

    void share(String application, String text);
}
