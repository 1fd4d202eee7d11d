/*
 * Manages the Twitter posting settings with two copies of the enabled flag, token and secret: the
 * saved values read from Organization and working values that the user changes. show() loads both
 * copies, sets the check box and button label, and wires the listeners. The login button, or
 * ticking the box while the token or secret is empty, starts TwitterLoginHelper, and its callback
 * puts the new tokens into the working copy. Submit takes the enabled flag from the check box,
 * compares the working values with the saved ones, and only on a change writes them to
 * Organization, saves, refreshes and schedules a register check. authView is non-null only while a
 * login is running, and back, cancel and a successful submit stop it.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Toast;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.DialogHelper;
import com.jalmeno.kokotime_recorder.view.TwitterLoginHelper;

/**
 * Twitterの設定の各種処理を行います。
 */
public class TwitterSettingsPanel implements Dialog2 {

    /**
     * ログ出力に使うタグ名です。
     */
    public final static String TAG = TwitterSettingsPanel.class.getSimpleName();

    // ---------------------------------------------

    /**
     * Twitterと連携するためのWebサイトのWebView(処理完了後にはnullがセットされる）を管理します。
     */
    private TwitterLoginHelper authView = null;

    // ---------------------------------------------

    /** 保存済みの tweetEnabled の情報です。 */
    private boolean savedTweetEnabled = false;

    /** 保存済みの token の情報です。 */
    private String savedToken = null;

    /** 保存済みの tokenSecret の情報です。 */
    private String savedTokenSecret = null;

    /** 作業用の tweetEnabled の情報です。 */
    private boolean tweetEnabled = false;

    /** 作業用の token の情報です。 */
    private String token = null;

    /** 作業用の tokenSecret の情報です。 */
    private String tokenSecret = null;

    // ---------------------------------------------

    /**
     * コンストラクタです。
     */
    public TwitterSettingsPanel() {
        // nop
    }

    /**
     * ログ出力用に秘匿情報を伏せ字にします。
     *
     * @param value 秘匿情報です。
     * @return 伏せ字にした文字列です。
     */
    private static String maskSecret(final String value) {
        // Logs show only whether a secret exists: null gives "null", an empty string gives "", and
        // any other value, such as "abc", gives "****".
        if (value == null) {
            return "null";
        }
        return (value.length() == 0) ? "" : "****";
    }

    /**
     * Twitter認証のトークン情報を適用します。
     *
     * @param token OAuthトークンです。
     * @param tokenSecret OAuthトークンシークレットです。
     */
    private void applyToken(final String token, final String tokenSecret) {
        final View panel = MainActivity.getInstance().findViewById(R.id.OrganizationTwitterSettings);
        final CheckBox checkBox = (CheckBox)panel.findViewById(R.id.tweetCheckBox);
        final Button button = (Button)panel.findViewById(R.id.tweeterButton);

        AppUtil.logDebug(TAG, "token:" + maskSecret(token));
        AppUtil.logDebug(TAG, "token_secret:" + maskSecret(tokenSecret));

        // An empty token clears the link: posting is turned off and both values are blanked.
        // Otherwise posting is turned on and both values are taken, with no check on the secret.
        if ((token.length() == 0)) {
            this.tweetEnabled = false;
            this.token = "";
            this.tokenSecret = "";
        }
        else {
            this.tweetEnabled = true;
            this.token = token;
            this.tokenSecret = tokenSecret;
        }

        // The check box and the label are updated through DialogHelper.post. The label reads
        // "change" when posting is on and "config" when it is off.
        DialogHelper.getInstance().post(new Runnable() {
            @Override
            public void run() {
                checkBox.setChecked(TwitterSettingsPanel.this.tweetEnabled);
                button.setText(TwitterSettingsPanel.this.tweetEnabled ? AppPrefs.getInstance().getStringById(R.string.employee_mail_config_twitter_change) : AppPrefs.getInstance().getStringById(R.string.employee_mail_config_twitter_config));
            }
        });
    }

    /**
     * 設定が変更されたか否かを取得します。
     *
     * @return true: 変更を確認した場合。それ以外はfalseとなります。
     */
    private boolean hasChanged() {
        boolean hasChanged = false;
        // Any difference in the flag or in the content of either string counts as a change.
        if ((this.savedTweetEnabled != this.tweetEnabled)
                || (!this.savedTokenSecret.equals(this.tokenSecret))
                || (!this.savedToken.equals(this.token)))  {
            hasChanged = true;
        }
        return hasChanged;
    }

    /**
     * Twitter認証処理を実行します。
     */
    private void startTwitterAuth() {
        // A new helper is made for each login. Tokens are applied only when both are non-null, and
        // authView is cleared in either case to mark the login as finished.
        this.authView = new TwitterLoginHelper();
        this.authView.startLogin(new TwitterLoginHelper.TokenCallback() {
            @Override
            public void onTokens(String token, String tokenSecret) {
                if ((token != null) && (tokenSecret != null)) {
                    TwitterSettingsPanel.this.applyToken(token, tokenSecret);
                }
                TwitterSettingsPanel.this.authView = null;
            }
        });
    }

    /**
     * モーダル画面を終了し、登録画面に戻ります。
     */
    public void cancelAuth() {
        // Stops and hides a running login first, then always closes the modal; Submit also ends
        // with this call.
        if (this.authView != null) {
            AppUtil.logDebug(TAG, "mTwitterWebView.calcel()");
            this.authView.cancel();
            this.authView = null;
            final View tokenPanel = MainActivity.getInstance().findViewById(R.id.TwitterTokenSetting);
            tokenPanel.setVisibility(View.GONE);
        }
        MainActivity.getInstance().cancelModal2();
    }

    @Override
    public boolean onBackPressed() {
        boolean consumed = false;
        // Back is consumed only while a login is running: it stops the login and hides the token
        // view but leaves the panel open. Otherwise false is returned.
        if (this.authView != null) {
            AppUtil.logDebug(TAG, "mTwitterWebView.calcel()");
            consumed = true;    //バックボタンのアクションを本処理内部でコンシュームします。（画面を閉じず、認証ビューの方の処理を閉じます）
            this.authView.cancel();
            this.authView = null;
            final View tokenPanel = MainActivity.getInstance().findViewById(R.id.TwitterTokenSetting);
            tokenPanel.setVisibility(View.GONE);
        }
        return consumed;
    }

    @Override
    public void onCancel() {
        View panel = MainActivity.getInstance().findViewById(R.id.OrganizationTwitterSettings);
        panel.setVisibility(View.GONE);
        AdminMenu.show2();
    }

    @Override
    public void show() {
        final View panel = MainActivity.getInstance().findViewById(R.id.OrganizationTwitterSettings);
        panel.setVisibility(View.VISIBLE);

        // The saved values are the base that hasChanged compares against when Submit is pressed.
        this.savedTweetEnabled = Organization.getInstance().isTwitterEnabled();
        this.savedToken = Organization.getInstance().getTwitterToken();
        this.savedTokenSecret = Organization.getInstance().getTwitterSecret();

        AppUtil.logDebug(TAG, "token:" + maskSecret(this.savedToken));
        AppUtil.logDebug(TAG, "token_secret:" + maskSecret(this.savedTokenSecret));

        // The working values start equal to the saved ones, so Submit reports no change until the
        // user logs in or changes the box.
        this.tweetEnabled = this.savedTweetEnabled;
        this.token = new String(this.savedToken);
        this.tokenSecret = new String(this.savedTokenSecret);

        final CheckBox checkBox = (CheckBox)panel.findViewById(R.id.tweetCheckBox);
        final Button button = (Button)panel.findViewById(R.id.tweeterButton);

        // The label reads "change" only when both the token and the secret are non-empty.
        button.setText((this.token.length() > 0) && (this.tokenSecret.length() > 0) ? AppPrefs.getInstance().getStringById(R.string.employee_mail_config_twitter_change) : AppPrefs.getInstance().getStringById(R.string.employee_mail_config_twitter_config));
        checkBox.setChecked(this.savedTweetEnabled);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTwitterAuth();
            }
        });

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox)v;
                // Ticking the box without both values starts a login. Unticking does nothing now;
                // the box state is read only at Submit.
                if (checkBox.isChecked() && ((token.length() == 0) || (tokenSecret.length() == 0))) {
                    startTwitterAuth();
                }
            }
        });

        final Button submitButton = (Button)panel.findViewById(R.id.SubmitButton);
        final Button cancelButton = (Button)panel.findViewById(R.id.CancelButton);
        final ImageButton backButton = (ImageButton)panel.findViewById(R.id.imgBtnBack);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.logDebug(TAG, "submitButton.onClick");
                CheckBox checkBox = (CheckBox)panel.findViewById(R.id.tweetCheckBox);
                // The box state overrides the flag set by applyToken. Example: a login succeeds,
                // which sets the flag to true, but the user then unticks the box, so the new token
                // is saved with posting turned off.
                tweetEnabled = checkBox.isChecked();
                // Organization is written and saved only on a change. Save errors are printed and
                // shown, and the panel then stays open.
                if (hasChanged()) {
                    Organization.getInstance().setTwitterEnabled(tweetEnabled);
                    Organization.getInstance().setTwitterToken(token);
                    Organization.getInstance().setTwitterSecret(tokenSecret);

                    AppUtil.logDebug(TAG, "token:" + maskSecret(token));
                    AppUtil.logDebug(TAG, "token_secret:" + maskSecret(tokenSecret));

                    try {
                        Organization.getInstance().save();
                        Organization.getInstance().refreshFromRemote();
                        MainActivity.scheduleRegisterCheck();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(MainActivity.getInstance(), e.toString(), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                else {
                    // With no change, nothing is written and the panel just closes.
                    AppUtil.logDebug(TAG, "submitButton.onClick: No Change");
                }
                cancelAuth();
            }
        });

        // Cancel and back discard the working values and stop any running login.
        final View.OnClickListener cancelListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelAuth();
                    }
                };

        cancelButton.setOnClickListener(cancelListener);
        backButton.setOnClickListener(cancelListener);
    }
}
