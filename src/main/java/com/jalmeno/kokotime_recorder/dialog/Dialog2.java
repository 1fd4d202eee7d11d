package com.jalmeno.kokotime_recorder.dialog;

/**
 * 各ダイアログ用インターフェース
 */
public interface Dialog2 {
	/**
	 * MailSendSettingsScreen implements this. It always returns false from onBackPressed and hides
	 * its view in onCancel.
	 */
	public void show(); // ダイアログを表示
	public void onCancel(); // キャンセル時処理
	public boolean onBackPressed(); // バック処理
}
