/*
 * Base for reader tasks run as a Callable. Subclasses receive the USB manager and device,
 * implement call() to do the reading and stop() to end it from another thread, and report through
 * the listener. The listener and option flags are plain fields that the running task reads without
 * synchronization.
 */
package com.jalmeno.kokotime_recorder.reader;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.Callable;

/**
 * USB接続のNFCリーダー・ライターの抽象クラス
 */
public abstract class UsbReaderBase implements Callable<Void> {
    protected UsbManager usbManager;
    protected UsbDevice usbDevice;

    /**
     * When this is null, events are dropped; the subclass checks for null before each callback.
     */
    protected ReaderListener listener = null;
    /**
     * Both flags stay true until setOptions replaces them.
     */
    protected boolean pollEnabled = true;
    protected boolean restartEnabled = true;

    /**
     * コンストラクタ
     *
     * @param usbManager UsbManager
     * @param usbDevice UsbDevice
     */
    public UsbReaderBase(@NonNull UsbManager usbManager, @NonNull UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
    }

    /**
     * 処理の停止
     */
    public abstract void stop();

    /**
     * タッチ動作のコールバック設定
     *
     * @param listener　ReaderListener
     */
    public void setListener(@Nullable ReaderListener listener) {
        // The listener is read by the worker thread at each event, so it is best set before the
        // task starts.
        this.listener = listener;
    }

    /**
     * 動作オプションの設定
     */
    public void setOptions(boolean pollEnabled, boolean restartEnabled) {
        this.pollEnabled = pollEnabled;
        this.restartEnabled = restartEnabled;
    }

    /**
     * カードイベント受信リスナー
     */
    public interface ReaderListener {
        /**
         * カード・リーダー／ライターの近くにかざされた時の処理
         *
         * @param cardType カードの種別
         * @param touchId タッチID
         * @param idm カードのID
         * @param offset idmの開始オフセット
         * @param length idmの長さ
         */
        public void onTouch(@NonNull UsbNfcManager.CardType cardType, @NonNull byte[] touchId, @NonNull byte[] idm, int offset, int length);

        /**
         * カード・リーダー／ライターに載せられたカードを離す処理
         */
        public void onCardUp();

        /**
         * 接続の終了
         */
        public void onClose();
    }
}
