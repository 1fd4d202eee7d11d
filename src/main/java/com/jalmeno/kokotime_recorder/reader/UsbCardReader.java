/*
 * Drives a USB NFC reader on a worker thread. call() opens the device, claims interface 0, picks
 * its bulk and interrupt endpoints, and sends six setup commands in a fixed order. It then loops
 * on the interrupt endpoint until stop() clears the running flag. A touch notice triggers two poll
 * exchanges on the bulk endpoints, and the card type and ID taken from the second reply are hashed
 * twice and passed to the listener's onTouch; a later release notice raises onCardUp. transceive
 * pairs a bulk write with a bulk read, bulkTransfer does one single-direction transfer, and both
 * retry up to ten times.
 */
package com.jalmeno.kokotime_recorder.reader;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * USB接続のNFCリーダー・ライター
 */
class UsbCardReader extends UsbReaderBase {
    // タグ
    private static final String TAG = "g";

    // 初期化コマンド1
    private static final byte[] CMD_INIT_1 = {0x6B, 0x01, 0x00, 0x00, 0x00, 0x00, -37, 0x00, 0x00, 0x00, -37};
    // 初期化コマンド2
    private static final byte[] CMD_INIT_2 = {0x6B, 0x01, 0x00, 0x00, 0x00, 0x00, -99, 0x00, 0x00, 0x00, -99, -1};
    // 初期化コマンド3
    private static final byte[] CMD_INIT_3 = {0x6B, 0x01, 0x00, 0x00, 0x00, 0x00, -39, 0x00, 0x00, 0x00, -39};
    // 初期化コマンド4
    private static final byte[] CMD_INIT_4 = {0x6B, 0x01, 0x00, 0x00, 0x00, 0x00, 0x1E, 0x00, 0x00, 0x00, 0x1E};
    // 初期化コマンド5
    private static final byte[] CMD_INIT_5 = {0x6B, 0x01, 0x00, 0x00, 0x00, 0x00, -121, 0x00, 0x00, 0x00, -121, 0x00};
    // 初期化コマンド6
    private static final byte[] CMD_INIT_6 = {0x6B, 0x01, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x02};

    // ポーリングコマンド1
    private static final byte[] CMD_POLL_A = {0x62, 0x00, 0x00, 0x00, 0x00, 0x00, 0x10, 0x00, 0x00, 0x00};
    // ポーリングコマンド2
    private static final byte[] CMD_POLL_B = {0x6B, 0x01, 0x00, 0x00, 0x00, 0x00, -38, 0x00, 0x00, 0x00, -38};

    // タッチの監視実行フラグ
    private AtomicBoolean running = new AtomicBoolean(true);

    /**
     * コンストラクタ
     *
     * @param usbManager UsbManager
     * @param usbDevice  UsbDevice
     */
    UsbCardReader(@NonNull UsbManager usbManager, @NonNull UsbDevice usbDevice) {
        // Only stores the manager and device; nothing is opened or claimed until call() runs.
        super(usbManager, usbDevice);
    }

    /**
     * データ転送
     *
     * @param deviceConnection 　UsbDeviceConnection
     * @param usbEndpoint　　　　　UsbEndpoint
     * @param buffer　　　　　　　　　送受信バッファ
     * @param bufferSize　　　　　　バッファサイズ
     * @param timeout 　　　　　　　　タイムアウト値（ミリ秒）
     * @return 転送サイズ
     */
    private int bulkTransfer(@NonNull UsbDeviceConnection deviceConnection, @NonNull UsbEndpoint usbEndpoint,
                             @NonNull byte[] buffer, int bufferSize, int timeout) {
        int recvSize = 0;
        // Up to ten attempts with the same buffer and timeout, and the first positive byte count
        // ends the loop. Zero or a negative result counts as a failure, so the worst case waits
        // about ten times the timeout, e.g. roughly 10 s for the 1000 ms interrupt read in call().
        for (int i = 0; i < 10; i++) {
            // 転送
            recvSize = deviceConnection.bulkTransfer(usbEndpoint, buffer, bufferSize, timeout);
            if (recvSize > 0) {
                AppUtil.logDebug(TAG, "bulkTransfer: success");
                break;
            }
            else {
                AppUtil.logDebug(TAG, "bulkTransfer: error");
            }
        }

        // Every failure, including a zero-length transfer, becomes -1, so callers can test a reply
        // with a single 2 <= len check.
        return recvSize > 0 ? recvSize : -1;
    }

    /**
     * コマンド送受信
     *
     * @param deviceConnection 　UsbDeviceConnection
     * @param sendEndpoint 　　　送信UsbEndpoint
     * @param sendBuffer　　　　送信バッファ
     * @param recvEndpoint 　　　受信UsbEndpoint
     * @param recvBuffer　　　　受信バッファ
     * @param timeout 　　　　　　タイムアウト値（ミリ秒）
     * @return 受信バッファサイズ
     */
    private int transceive(@NonNull UsbDeviceConnection deviceConnection,
                           @NonNull UsbEndpoint sendEndpoint, @NonNull byte[] sendBuffer,
                           @NonNull UsbEndpoint recvEndpoint, @NonNull byte[] recvBuffer, int timeout) {
        int recvSize = 0;
        int len = 0;
        // Each attempt resends the whole command before reading again, so a missing reply makes
        // the reader receive the command again. The loop stops at the first reply of at least one
        // byte, after at most ten rounds.
        for (int i = 0; i < 10; i++) {
            // 送信
            len = deviceConnection.bulkTransfer(sendEndpoint, sendBuffer, sendBuffer.length, timeout);
            AppUtil.logDebug(TAG, "transceive: tx: " + AppUtil.toHexString(sendBuffer, sendBuffer.length));
            if (len > 0) {
                AppUtil.logDebug(TAG, "transceive: tx: success");
                // データ受信
                try {
                    // Reads up to recvBuffer.length bytes. Only the returned count tells how much
                    // of recvBuffer is new, because older bytes past it are left in place.
                    recvSize = deviceConnection.bulkTransfer(recvEndpoint, recvBuffer, recvBuffer.length, timeout);
                } catch (Exception e) {
                    // 例外時は送信サイズを引き継ぐ
                    recvSize = len;
                    AppUtil.logDebug(TAG, "transceive: rx: error");
                    AppUtil.logException(e);
                }
                if (recvSize > 0) {
                    AppUtil.logDebug(TAG, "transceive: rx: " + AppUtil.toHexString(recvBuffer, recvSize));
                    AppUtil.logDebug(TAG, "transceive: rx: success");
                    break;
                }
                else {
                    AppUtil.logDebug(TAG, "transceive: rx: timeout" + recvSize);
                }
            }
            else {
                AppUtil.logDebug(TAG, "transceive: tx: error");
            }
        }

        // Same convention as bulkTransfer: -1 when no round produced a positive reply size.
        return recvSize > 0 ? recvSize : -1;
    }

    @Override
    public void stop() {
        // call() checks the flag only between interrupt reads. With the 1000 ms timeout and ten
        // retries, a blocked read can delay the end of polling by about ten seconds.
        this.running.lazySet(false);
    }

    @Override
    public Void call() {
        final MessageDigest digest;
        final int digestSize;
        final byte[] hash;
        try {
            // The digest and hash buffer are created once and reused for every touch. If the
            // algorithm is missing, call() returns before opening the device, so no callback
            // fires.
            digest = MessageDigest.getInstance("SHA256");
            digestSize = digest.getDigestLength();
            hash = new byte[digestSize];
        } catch (NoSuchAlgorithmException e) {
            AppUtil.logException(e);
            return null;
        }
        // From here every exit path closes this connection: the claim failure, the
        // missing-endpoint branch and the finally block each do it themselves.
        final UsbDeviceConnection deviceConnection = this.usbManager.openDevice(this.usbDevice);
        if (this.usbDevice.getInterfaceCount() > 0) {
            this.usbDevice.getInterface(0);
            if (this.usbDevice.getInterfaceCount() > 0) {
                final UsbInterface usbIf = this.usbDevice.getInterface(0);
                // With force set to false, the claim fails rather than detaching a kernel driver.
                // In that case the device is closed and the task ends without onClose.
                boolean claim = deviceConnection.claimInterface(usbIf, false);
                if (!claim ) {
                    deviceConnection.close();
                    return null;
                }
                AppUtil.logDebug(TAG, "End point Count: " + usbIf.getEndpointCount());
                UsbEndpoint bulk_epo = null;
                UsbEndpoint bulk_epi = null;
                UsbEndpoint intr_epi = null;
                // Endpoints are sorted by type, and if several of one kind exist, the last one
                // listed wins. An interrupt endpoint is taken whatever its direction.
                for (int i = 0; i < usbIf.getEndpointCount(); i++) {
                    UsbEndpoint ep = usbIf.getEndpoint(i);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            bulk_epo = ep;
                        }
                        else {
                            bulk_epi = ep;
                        }
                    }
                    else if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        intr_epi = ep;
                    }
                    else {
                        AppUtil.logDebug(TAG, "End point Type: " + ep.getType() + " Direction:" + ep.getDirection());
                    }
                }

                // All three endpoints are required. Otherwise the interface is released and the
                // connection closed, with no callback.
                if (bulk_epo != null && bulk_epi != null && intr_epi != null) {
                    // 初期化に失敗した場合はクローズ通知しない
                    boolean notifyClose = false;
                    try {
                        //バルク受信用バッファ
                        final int bufferSize = bulk_epi.getMaxPacketSize();
                        final byte[] buffer = new byte[bufferSize];
                        AppUtil.logDebug(TAG, "Alloc Buffer: " + bufferSize);
                        int len = 0;
                        // カードリーダーの動作設定する
                        len = transceive(deviceConnection, bulk_epo, CMD_INIT_1, bulk_epi, buffer, 500);
                        if (2 <= len) {
                            AppUtil.logDebug(TAG, "init_01: tx: " + AppUtil.toHexString(CMD_INIT_1, CMD_INIT_1.length));
                            AppUtil.logDebug(TAG, "init_01: rx: " + AppUtil.toHexString(buffer, len));
                            // buffer[1] is a signed byte, so a value above 127 reads as negative
                            // and this length check can never pass.
                            if (len == buffer[1] + 10) {
                                len = transceive(deviceConnection, bulk_epo, CMD_INIT_2, bulk_epi, buffer, 500);
                                if (2 <= len) {
                                    AppUtil.logDebug(TAG, "init_02: tx: " + AppUtil.toHexString(CMD_INIT_2, CMD_INIT_2.length));
                                    AppUtil.logDebug(TAG, "init_02: rx: " + AppUtil.toHexString(buffer, len));
                                    if (len == buffer[1] + 10) {
                                        len = transceive(deviceConnection, bulk_epo, CMD_INIT_3, bulk_epi, buffer, 500);
                                        if (2 <= len) {
                                            AppUtil.logDebug(TAG, "init_03: tx: " + AppUtil.toHexString(CMD_INIT_3, CMD_INIT_3.length));
                                            AppUtil.logDebug(TAG, "init_03: rx: " + AppUtil.toHexString(buffer, len));
                                            if (len == buffer[1] + 10) {
                                                len = transceive(deviceConnection, bulk_epo, CMD_INIT_4, bulk_epi, buffer, 500);
                                                if (2 <= len) {
                                                    AppUtil.logDebug(TAG, "init_04: tx: " + AppUtil.toHexString(CMD_INIT_4, CMD_INIT_4.length));
                                                    AppUtil.logDebug(TAG, "init_04: rx: " + AppUtil.toHexString(buffer, len));
                                                    if (len == buffer[1] + 10) {
                                                        len = transceive(deviceConnection, bulk_epo, CMD_INIT_5, bulk_epi, buffer, 500);
                                                        if (2 <= len) {
                                                            AppUtil.logDebug(TAG, "init_05: tx: " + AppUtil.toHexString(CMD_INIT_5, CMD_INIT_5.length));
                                                            AppUtil.logDebug(TAG, "init_05: rx: " + AppUtil.toHexString(buffer, len));
                                                            if (len == buffer[1] + 10) {
                                                                // A 100 ms pause separates the fifth and sixth
                                                                // commands. The sixth reply is only checked for a
                                                                // length of at least 2, not against byte 1.
                                                                SystemClock.sleep(100);
                                                                len = transceive(deviceConnection, bulk_epo, CMD_INIT_6, bulk_epi, buffer, 500);
                                                                if (2 <= len) {
                                                                    AppUtil.logDebug(TAG, "init_06: tx: " + AppUtil.toHexString(CMD_INIT_6, CMD_INIT_6.length));
                                                                    AppUtil.logDebug(TAG, "init_06: rx: " + AppUtil.toHexString(buffer, len));
                                                                    AppUtil.logDebug(TAG, "Init Complete.");
                                                                    // 初期化完了
                                                                    notifyClose = true;

                                                                    // ポーリング開始
                                                                    // A stop() made during initialisation ends polling
                                                                    // before it starts. isTagCard tracks whether a release
                                                                    // should raise onCardUp.
                                                                    boolean isTagCard = false;  // タグが見つかったかどうか
                                                                    // Each pass clears the buffer and waits on the
                                                                    // interrupt endpoint. Only a reply of at least 2
                                                                    // bytes is examined; byte 0 'P' with byte 1 = 3
                                                                    // starts touch handling, and byte 1 = 2 marks a
                                                                    // release.
                                                                    while(running.get()) {
                                                                        // インタラプト受信
                                                                        Arrays.fill(buffer, (byte)0);
                                                                        len = bulkTransfer(deviceConnection, intr_epi, buffer, bufferSize, 1000);
                                                                        if (2 <= len) {
                                                                            AppUtil.logDebug(TAG, "intr_ep: rx: " + AppUtil.toHexString(buffer, len));

                                                                            // タッチIDm受信
                                                                            if ((buffer[0] == 'P') && (buffer[1] == 0x03)) {
                                                                                // ポーリングコマンドを送信する
                                                                                bulkTransfer(deviceConnection, bulk_epo, CMD_POLL_A, CMD_POLL_A.length, 100);
                                                                                AppUtil.logDebug(TAG, "tx: " + AppUtil.toHexString(CMD_POLL_A, CMD_POLL_A.length));
                                                                                Arrays.fill(buffer, (byte)0);
                                                                                // A break out of this labelled block leaves touch
                                                                                // handling early, and control then returns to the
                                                                                // while loop to wait for the next interrupt.
                                                                                struct_01:
                                                                                {
                                                                                    // The reply to the first poll command is only
                                                                                    // logged. The reply to the second one is the one
                                                                                    // parsed below.
                                                                                    len = bulkTransfer(deviceConnection, bulk_epi, buffer, bufferSize, 100);
                                                                                    AppUtil.logDebug(TAG, "rx: " + AppUtil.toHexString(buffer, len));
                                                                                    bulkTransfer(deviceConnection, bulk_epo, CMD_POLL_B, CMD_POLL_B.length, 100);
                                                                                    AppUtil.logDebug(TAG, "tx: " + AppUtil.toHexString(CMD_POLL_B, CMD_POLL_B.length));
                                                                                    Arrays.fill(buffer, (byte)0);
                                                                                    len = bulkTransfer(deviceConnection, bulk_epi, buffer, bufferSize, 100);
                                                                                    AppUtil.logDebug(TAG, "rx: " + AppUtil.toHexString(buffer, len));
                                                                                    // The second reply is accepted only with 0x83 in
                                                                                    // byte 0 and 0xda in byte 6. On a mismatch no
                                                                                    // onTouch is raised, but isTagCard is still set, so
                                                                                    // the next release notice gives onCardUp.
                                                                                    if( (buffer[0] != (byte)0x83) || (buffer[6] != (byte)0xda) ){
                                                                                        AppUtil.logDebug(TAG, "Data Miss Match" + buffer[0] + " DA:" + buffer[6]);
                                                                                        isTagCard = true;
                                                                                        break struct_01;
                                                                                    }

                                                                                    // The card ID starts at byte 13, and its length
                                                                                    // comes from byte 12; e.g. byte 12 = 8 makes bytes
                                                                                    // 13 to 20 the ID. Byte 10 selects the type: 0 gives
                                                                                    // TypeA, 4 gives FeliCa and anything else Unknown.
                                                                                    int touchDataPos = 13;
                                                                                    int touchDataLen = buffer[12];
                                                                                    UsbNfcManager.CardType cardType = UsbNfcManager.CardType.Unknown;
                                                                                    if (buffer[10] == 0) {
                                                                                        cardType = UsbNfcManager.CardType.TypeA;
                                                                                    } else if (buffer[10] == 4) {
                                                                                        cardType = UsbNfcManager.CardType.FeliCa;
                                                                                    }
                                                                                    AppUtil.logDebug(TAG, "On Touch type:" + cardType + " dataPos:" + touchDataPos + " dataLen:" + touchDataLen + " buffer:" + buffer);
                                                                                    // Unknown cards raise no onTouch and clear
                                                                                    // isTagCard, so their release raises no onCardUp.
                                                                                    if (cardType == UsbNfcManager.CardType.Unknown) {
                                                                                        isTagCard = false;
                                                                                        break struct_01;
                                                                                    }
                                                                                    // タッチID算出
                                                                                    digest.update(buffer, touchDataPos, touchDataLen);
                                                                                    // The touch ID is the hash of the hash of the ID
                                                                                    // bytes. The first digest() writes into hash, and
                                                                                    // the result is then hashed again into the same
                                                                                    // array. digest() returns the number of bytes
                                                                                    // written and throws on failure, so the > 0 checks
                                                                                    // pass whenever it returns.
                                                                                    Arrays.fill(hash, (byte)0);
                                                                                    if (digest.digest(hash, 0, digestSize) > 0) {
                                                                                        digest.reset();
                                                                                        digest.update(hash);
                                                                                        if (digest.digest(hash, 0, digestSize) > 0) {
                                                                                            // タッチイベントコール
                                                                                            if (this.listener != null) {
                                                                                                AppUtil.logDebug(TAG, "InListPassiveTarget: data pos: " + touchDataPos + " length: " + touchDataLen );
                                                                                                AppUtil.logDebug(TAG, "InListPassiveTarget: " + AppUtil.toHexString(buffer));
                                                                                                AppUtil.logDebug(TAG, "InListPassiveTarget: Data " + AppUtil.toHexString(buffer, touchDataPos, touchDataLen ));
                                                                                                // The listener gets its own copies: a fresh idm
                                                                                                // array of exactly touchDataLen bytes, so offset is
                                                                                                // always 0, and a copy of hash. This matters because
                                                                                                // hash and buffer are overwritten on the next touch.
                                                                                                byte[] idm = new byte[ touchDataLen ];
                                                                                                System.arraycopy(buffer, touchDataPos, idm, 0, touchDataLen );
                                                                                                AppUtil.logDebug(TAG, "touch: data : " + AppUtil.toHexString( idm, 0, touchDataLen ) );
                                                                                                AppUtil.logDebug(TAG, "touch: hash : " + AppUtil.toHexString( hash, 0, digestSize ) );
                                                                                                this.listener.onTouch(cardType, Arrays.copyOf(hash, digestSize), idm, 0, touchDataLen );
                                                                                            }
                                                                                        }
                                                                                    }

                                                                                    // Marks a card as present so the next release notice
                                                                                    // raises onCardUp. This is set even when no listener
                                                                                    // is attached.
                                                                                    isTagCard = true;
                                                                                }
                                                                            }
                                                                            else if ((buffer[0] == 'P') && (buffer[1] == 0x02)) {
                                                                                // 触れてた物を離した
                                                                                if (isTagCard) {
                                                                                    // onCardUp fires once per accepted touch. Further
                                                                                    // release notices are ignored until another touch
                                                                                    // sets isTagCard again.
                                                                                    AppUtil.logDebug(TAG, "OnCardUp");
                                                                                    isTagCard = false;
                                                                                    if (this.listener != null) {
                                                                                        this.listener.onCardUp();
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                        else {
                                                                            // A failed interrupt read, meaning all ten attempts
                                                                            // returned nothing, is expected while no card is
                                                                            // near. The loop just rechecks running and waits
                                                                            // again.
                                                                            AppUtil.logDebug(TAG, "intr_ep: rx: error: " + len);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // Any exception or error after the endpoints are found, whether during
                        // setup or polling, ends the task and still leads to onClose.
                        notifyClose = true;
                        AppUtil.logException(e);
                    } finally {
                        // finally runs on every exit from the try, so the interface is released
                        // and the connection closed before onClose is called.
                        deviceConnection.releaseInterface(usbIf);
                        deviceConnection.close();
                        AppUtil.logDebug(TAG, "loop: end");
                    }

                    // onClose fires at most once per call(). It follows a normal stop after setup
                    // or any exception, but not a setup step that failed without throwing.
                    if (notifyClose && this.listener != null) {
                        this.listener.onClose();
                    }
                }
                else {
                    deviceConnection.releaseInterface(usbIf);
                    deviceConnection.close();
                }
            }
        }

        return null;
    }
}
