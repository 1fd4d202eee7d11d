/*
 * Polls a USB NFC reader on a background task and reports card touches and removals to the
 * listener held by the base class. call opens the device, claims interface 0, picks its bulk-in,
 * bulk-out and interrupt endpoints, and runs a setup exchange. It then reads the interrupt
 * endpoint every 100 ms until stop is called. A touch status triggers a fixed series of command
 * frames. A poll reply of an accepted length is hashed twice with SHA-256 and delivered through
 * onTouch, and a later removal status produces onCardUp. Every command goes through transceive,
 * which stamps a rolling frame counter into the frame.
 */
package com.jalmeno.kokotime_recorder.reader;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

class CardPollTask extends UsbReaderBase {
    private static final String TAG = "a";

    /**
     * Fixed command frames sent over bulk-out. transceive overwrites byte 6 of each array in place
     * with the frame counter, so these static arrays change while the task runs.
     */
    private static final byte[] frameInit = {
            0x65, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            (byte) 0xFF, 0x00,
            0x00, 0x00};
    private static final byte[] frameCheck = {
            0x63, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            (byte) 0xFF, 0x00,
            0x00, 0x00,};
    private static final byte[] frameAck = {
            0x62, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            (byte) 0xFF, 0x00,
            0x00, 0x00,};
    private static final byte[] frameLoad = {
            0x6C, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            (byte) 0xFF, 0x00,
            0x00, 0x00,};
    private static final byte[] framePoll = {
            0x6F, 0x05,
            0x00, 0x00,
            0x00, 0x00,
            (byte) 0xFF, 0x04, (byte) 0x00, 0x00,
            (byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00,
    };
    private static final byte[] frameRead = {
            0x6B, 0x09,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            (byte) 0xFF, (byte) 0x00, 0x40, 0x00, 0x04, 0x00, 0x00, 0x00, 0x00
    };
    /**
     * Cleared by stop and checked once per loop pass, so the loop exits at the start of the next
     * pass.
     */
    private AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Rolls through 0..255 and is reset to 0 before the setup exchange.
     */
    private int frameCounter = 0;

    CardPollTask(UsbManager manager, UsbDevice device) {
        super(manager,device);
    }

    /**
     * Makes up to 10 bulk transfers on one endpoint and returns the first positive length. If all
     * 10 return 0 or less, the result is -1.
     */
    private int transferWithRetry(UsbDeviceConnection connection, UsbEndpoint endpoint, byte[] data, int length, int timeout) {
        int rlen = 0;
        for (int i = 0; i < 10; i++) {
            rlen = connection.bulkTransfer(endpoint, data, length, timeout);
            if (rlen > 0) {
                HexUtil.log(TAG,"bulkTransfer: success");
                break;
            } else {
                HexUtil.log(TAG,"bulkTransfer: error");
            }
        }
        if(rlen <= 0){
            return -1;
        }
        return rlen;
    }

    private int transceive(
            UsbDeviceConnection connection,
            // tx
            UsbEndpoint sendEndpoint, byte[] sendData,
            //rx
            UsbEndpoint recvEndpoint, byte[] recvData,
            int timeout
    ) {
        int rlen = 0;
        // Byte 6 is overwritten below, so frames shorter than 7 bytes are refused with -1.
        if (sendData.length < 7) return -1;

        sendData[6] = (byte) frameCounter;
        // The counter wraps after 255: a frame stamped 255 leaves the counter at 256, which is
        // reset to 0 for the next frame.
        if (++frameCounter > 0xFF) frameCounter = 0;
        // Runs up to 10 rounds of send then receive. A failed send skips the receive for that
        // round, and the loop ends at the first positive receive length.
        for (int i = 0; i < 10; i++) {
            // send
            rlen = connection.bulkTransfer(sendEndpoint, sendData, sendData.length, timeout);
            HexUtil.log(TAG, "transceive: tx: " + HexUtil.toHex(sendData, sendData.length));
            if (rlen <= 0) {
                HexUtil.log(TAG, "transceive: tx: error");
                continue;
            }
            HexUtil.log(TAG, "transceive: tx: success");
            //USB receive & wait
            try {
                rlen = connection.bulkTransfer(recvEndpoint, recvData, recvData.length, timeout);
            } catch (Exception e) {
                HexUtil.log(TAG, "transceive: rx: error");
                AppUtil.logException(e);
            }

            if (0 < rlen) {
                HexUtil.log(TAG, "transceive: rx: " + HexUtil.toHex(recvData, rlen));
                HexUtil.log(TAG, "transceive: rx: success");
                break;
            }
            HexUtil.log(TAG, "transceive: rx: timeout" + rlen);
        }
        if(rlen <= 0){
            return -1;
        }
        return rlen;
    }

    @Override
    public void stop() {
        // Only flips the flag. The loop finishes its current pass, including any command retries
        // and the 100 ms sleep, before it sees the change.
        running.lazySet(false);
    }

    @Override
    public Void call() {
        MessageDigest sha = null;
        byte[] hashbuf = null;
        int hashlen = 0;
        try {
            // If SHA-256 is unavailable, the task ends before it touches the device.
            sha = MessageDigest.getInstance("SHA256");
            hashlen = sha.getDigestLength();
            hashbuf = new byte[hashlen];//SHA256

        } catch (NoSuchAlgorithmException e) {
            AppUtil.logException(e);
            return null;
        }

        int rlen = 0;
        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        if (connection == null) return null;

        if (usbDevice.getInterfaceCount() <= 0) return null;

        usbDevice.getInterface(0);

        if (usbDevice.getInterfaceCount() <= 0) return null;

        // Only interface 0 is used.
        UsbInterface usbInterface = usbDevice.getInterface(0);

        // The interface is claimed without forcing a kernel driver off. If the claim fails, the
        // connection is closed and the task ends.
        if (!connection.claimInterface(usbInterface, false)) {
            connection.close();
            return null;
        }

        //DEBUG INFO
        HexUtil.log(TAG, "End point Count: " + usbInterface.getEndpointCount());

        UsbEndpoint bulkin = null;
        UsbEndpoint bulkout = null;
        UsbEndpoint inputep = null;

        // If several endpoints share a kind and direction, the last one listed wins.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint tmpEp = usbInterface.getEndpoint(i);
            if (tmpEp.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (tmpEp.getDirection() == UsbConstants.USB_DIR_OUT) {
                    bulkout = tmpEp;
                } else {
                    bulkin = tmpEp;
                }
            } else if (tmpEp.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                inputep = tmpEp;
            } else {
                HexUtil.log(TAG, "End point Type: " + tmpEp.getType() + " Direction:"+tmpEp.getDirection());
            }
        }

        // All three endpoints are required. Otherwise the interface is released and the task ends
        // without calling onClose.
        if (bulkout != null && bulkin != null && inputep != null) {
            byte inBuf[] = null;
            frameCounter = 0;
            try {
                //INIT
                int int_buffsize = bulkin.getMaxPacketSize();
                // One buffer, sized to the bulk-in max packet size, serves every bulk and
                // interrupt read, so each reply overwrites the previous one.
                inBuf = new byte[int_buffsize];
                HexUtil.log(TAG, "Alloc Buffer: " + int_buffsize);

                // Setup sends the init frame, drains one interrupt report that is only logged,
                // then sends the read frame; if either frame fails, the task ends. Returns from
                // inside this try still run the finally that releases the device, but they skip
                // onClose below.
                if (transceive(connection, bulkout, frameInit, bulkin, inBuf, 500) == -1) {
                    return null;
                }

                if((rlen = transferWithRetry(connection, inputep, inBuf, int_buffsize, 1000)) > 0) {
                    HexUtil.log(TAG, "transceive:int: " + HexUtil.toHex(inBuf, rlen));
                }

                //ためしに読み込んでみる
                if (transceive(connection, bulkout, frameRead, bulkin, inBuf, 500) == -1) {
                    return null;
                }

                boolean hasCardData = false;
                final int check_len = 2;

                while (running.get()) {
                    //INT
                    Arrays.fill(inBuf, (byte) 0);
                    rlen = transferWithRetry(connection, inputep, inBuf, int_buffsize, 1000);
                    // Reports under 2 bytes, including the -1 failure, are retried after 100 ms
                    // without checking the status bytes.
                    if (check_len > rlen) {
                        HexUtil.log(TAG, "intr_ep: rx: error: " + rlen);
                        SystemClock.sleep(100);
                        continue;
                    } else {
                        HexUtil.log(TAG, "intr_ep: rx: " + HexUtil.toHex(inBuf, rlen));
                    }

                    // Status 0x50 0x03 starts the touch sequence, and 0x50 0x02 below ends a
                    // touch. Other reports are ignored.
                    if ((inBuf[0] == 0x50) && (inBuf[1] == 0x03)) {//OnTouch

                        // Check, ack, load and poll run in this order with 200 ms timeouts; any
                        // failure ends the task.
                        if ((rlen = transceive(connection, bulkout, frameCheck, bulkin, inBuf, 200)) == -1) return null;
                        if ((rlen = transceive(connection, bulkout, frameAck, bulkin, inBuf, 200)) == -1) return null;
                        if ((rlen = transceive(connection, bulkout, frameLoad, bulkin, inBuf, 200)) == -1) return null;
                        if ((rlen = transceive(connection, bulkout, framePoll, bulkin, inBuf, 200)) == -1) return null;
                        if (rlen > 2) {
                            // Byte 1 of the poll reply is read as a signed byte length. It must
                            // equal the reply size minus the 10-byte header.
                            int dataLength = inBuf[1];
                            HexUtil.log(TAG, "Data Length:" + dataLength + " Packet Size:" + rlen);
                            if (dataLength + 10 == rlen) {//head + data
                                // Only lengths 10, 6 and 9 are accepted: 10 is treated as FeliCa,
                                // and 6 or 9 as TypeA.
                                if (dataLength == 10 || dataLength == 6 || dataLength == 9) {
                                    UsbNfcManager.CardType type = UsbNfcManager.CardType.Unknown;
                                    if(dataLength == 10){
                                        type = UsbNfcManager.CardType.FeliCa;
                                    }else{
                                        type = UsbNfcManager.CardType.TypeA;
                                    }
                                    int dataPos = 10;
                                    // The payload starts right after the header and excludes the
                                    // last 2 counted bytes. For example, dataLength 10 with a
                                    // 20-byte reply hashes bytes 10 through 17.
                                    dataLength -= 2;
                                    HexUtil.log(TAG, "On Touch type:"+type+" dataPos:" + dataPos + " dataLen:" + dataLength + " buffer:" + inBuf);

                                    sha.update(inBuf, dataPos, dataLength);
                                    Arrays.fill(hashbuf, (byte) 0);

                                    // digest also resets the digest, so the second pass hashes
                                    // only the first result. The identifier delivered is SHA-256
                                    // applied twice to the payload, not the raw card bytes.
                                    rlen = sha.digest(hashbuf, 0, hashlen);
                                    if (0 < rlen) {
                                        sha.reset();
                                        sha.update(hashbuf);
                                        rlen = sha.digest(hashbuf, 0, hashlen);
                                        //discover
                                        if (0 < rlen) {
                                            if (listener != null) {
                                                HexUtil.log(TAG, "InListPassiveTarget: data pos: " + dataPos + " length: " + dataLength);
                                                HexUtil.log(TAG, "InListPassiveTarget: " + HexUtil.toHex(inBuf));
                                                HexUtil.log(TAG, "InListPassiveTarget: Data " + HexUtil.toHex(inBuf, dataPos, dataLength));
                                                byte[] carddata = new byte[dataLength];
                                                System.arraycopy(inBuf, dataPos, carddata, 0, dataLength);
                                                HexUtil.log(TAG, "touch: data : " + HexUtil.toHex(carddata, 0, dataLength));
                                                HexUtil.log(TAG, "touch: hash : " + HexUtil.toHex(hashbuf, 0, hashlen));
                                                // A copy of the hash is passed so that later touches
                                                // reusing hashbuf do not change it; carddata is
                                                // likewise a fresh copy of the payload.
                                                listener.onTouch(type, Arrays.copyOf(hashbuf, hashlen), carddata, 0, dataLength);
                                            }
                                        }
                                    }
                                    // Set for any accepted reply, even when no listener is
                                    // attached, so that the next removal status can report
                                    // onCardUp.
                                    hasCardData = true;
                                }
                            }
                        }
                        // Each touch sequence ends with ack and check at 500 ms. These run whether
                        // or not the poll reply was accepted.
                        if ((rlen = transceive(connection, bulkout, frameAck, bulkin, inBuf, 500)) == -1) return null;
                        if ((rlen = transceive(connection, bulkout, frameCheck, bulkin, inBuf, 500)) == -1) return null;

                    } else if ((inBuf[0] == 0x50) && (inBuf[1] == 0x02)) {
                        // Removal reports without a prior accepted touch are dropped, so onCardUp
                        // fires once per recognized card.
                        if (hasCardData) {
                            HexUtil.log(TAG, "OnCardUp");
                            hasCardData = false;
                            if (listener != null) {
                                listener.onCardUp();
                            }
                        }
                    }
                    SystemClock.sleep(100);
                }

            } catch (Throwable e) {
                // Any error, including one thrown by a listener callback, is logged and ends the
                // loop. finally then releases the interface and closes the connection before
                // onClose is called.
                AppUtil.logException(e);
            } finally {
                connection.releaseInterface(usbInterface);
                connection.close();
                HexUtil.log(TAG, "loop: end");
            }
            if (listener != null) {
                listener.onClose();
            }
            return null;
        }
        connection.releaseInterface(usbInterface);
        connection.close();
        return null;
    }
}
