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

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sony RC-S380 reader: D6/D7 commands in extended frames (00 00 FF FF FF len lcs data dcs 00) over
 * two bulk endpoints. Every 100 ms it polls Type A (106 kbps, cascade anticollision) and then
 * FeliCa (212 kbps), as setOptions allows, and reports each card's ID to the listener as a double
 * SHA-256 hash, like the other readers.
 */
class UsbNfcReader extends UsbReaderBase {
    private static final String TAG = "h";

    private static final byte[] ACK = {0x00, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF, 0x00};
    private static final int IN_SET_RF = 0x00, IN_SET_PROTOCOL = 0x02, IN_COMM_RF = 0x04, SWITCH_RF = 0x06, SET_COMMAND_TYPE = 0x2A;
    /** InSetProtocol defaults: pairs of setting number and value (initial guard time 0x18 ... guard time 6). */
    private static final byte[] PROTOCOL_DEFAULTS = bytes(0x00, 0x18, 0x01, 0x01, 0x02, 0x01, 0x03, 0x00, 0x04, 0x00, 0x05, 0x00,
            0x06, 0x00, 0x07, 0x08, 0x08, 0x00, 0x09, 0x00, 0x0A, 0x00, 0x0B, 0x00, 0x0C, 0x00, 0x0E, 0x04, 0x0F, 0x00, 0x10, 0x00,
            0x11, 0x00, 0x12, 0x00, 0x13, 0x06);

    private final AtomicBoolean running = new AtomicBoolean(true);
    private volatile boolean typeAEnabled = true;
    private volatile boolean felicaEnabled = true;
    private UsbDeviceConnection connection;
    private UsbEndpoint outEndpoint;
    private UsbEndpoint inEndpoint;
    private final byte[] rx = new byte[512];

    UsbNfcReader(@NonNull UsbManager usbManager, @NonNull UsbDevice usbDevice) {
        super(usbManager, usbDevice);
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    /**
     * Which card types are polled; takes effect from the next poll.
     */
    @Override
    public void setOptions(boolean typeA, boolean felica) {
        typeAEnabled = typeA;
        felicaEnabled = felica;
    }

    @Override
    public void stop() {
        running.lazySet(false);
    }

    /**
     * Sends D6 cmd data and returns the data after the D7 cmd+1 reply header, or null. The reader
     * answers each frame with an ACK frame first, which is skipped.
     */
    private byte[] command(int cmd, byte[] data) {
        int n = data.length + 2;
        byte[] tx = new byte[n + 10];
        tx[2] = tx[3] = tx[4] = (byte) 0xFF;
        tx[5] = (byte) n;
        tx[6] = (byte) (n >> 8);
        tx[7] = (byte) -(tx[5] + tx[6]);
        tx[8] = (byte) 0xD6;
        tx[9] = (byte) cmd;
        System.arraycopy(data, 0, tx, 10, data.length);
        int sum = 0;
        for (int i = 8; i < n + 8; i++) {
            sum += tx[i];
        }
        tx[n + 8] = (byte) -sum;
        HexUtil.log(TAG, "tx: " + HexUtil.toHex(tx));
        if (connection.bulkTransfer(outEndpoint, tx, tx.length, 500) < tx.length) {
            return null;
        }
        for (int i = 0; i < 3; i++) {
            int len = connection.bulkTransfer(inEndpoint, rx, rx.length, 1000);
            if (len < 0) {
                return null;
            }
            HexUtil.log(TAG, "rx: " + HexUtil.toHex(rx, len));
            if (len >= ACK.length && HexUtil.matchesPrefix(rx, ACK)) {
                continue;
            }
            int dataLength = (rx[5] & 0xFF) | ((rx[6] & 0xFF) << 8);
            if (len < 10 || (rx[2] & rx[3] & rx[4] & 0xFF) != 0xFF || 8 + dataLength > len
                    || rx[8] != (byte) 0xD7 || rx[9] != (byte) (cmd + 1)) {
                return null;
            }
            return Arrays.copyOfRange(rx, 10, 8 + dataLength);
        }
        return null;
    }

    /**
     * InCommRF: sends data to the card and returns what the card sent back, or null when the
     * status is not 0 (no card, timeout, CRC error). The timeout is in 0.1 ms units.
     */
    private byte[] inCommRF(int timeoutMs, byte[] data) {
        int timeout = (timeoutMs + 1) * 10;
        byte[] request = new byte[data.length + 2];
        request[0] = (byte) timeout;
        request[1] = (byte) (timeout >> 8);
        System.arraycopy(data, 0, request, 2, data.length);
        byte[] reply = command(IN_COMM_RF, request);
        if (reply == null || reply.length < 5 || reply[0] != 0 || reply[1] != 0 || reply[2] != 0 || reply[3] != 0) {
            return null;
        }
        return Arrays.copyOfRange(reply, 5, reply.length);
    }

    /**
     * REQA, then anticollision and select for each cascade level; returns the 4, 7 or 10 byte UID.
     */
    private byte[] pollTypeA() {
        command(IN_SET_RF, bytes(2, 3, 15, 3));
        command(IN_SET_PROTOCOL, PROTOCOL_DEFAULTS);
        // guard time 6, no CRC, 7-bit short frame
        command(IN_SET_PROTOCOL, bytes(0x00, 6, 0x01, 0, 0x02, 0, 0x05, 1, 0x07, 7));
        byte[] atqa = inCommRF(30, bytes(0x26));
        if (atqa == null || atqa.length < 2) {
            return null;
        }
        command(IN_SET_PROTOCOL, bytes(0x07, 8, 0x04, 1, 0x05, 1));
        ByteArrayOutputStream uid = new ByteArrayOutputStream();
        for (int sel : new int[]{0x93, 0x95, 0x97}) {
            command(IN_SET_PROTOCOL, bytes(0x01, 0, 0x02, 0));
            byte[] sdd = inCommRF(30, bytes(sel, 0x20));
            if (sdd == null || sdd.length < 5) {
                return null;
            }
            command(IN_SET_PROTOCOL, bytes(0x01, 1, 0x02, 1));
            byte[] sak = inCommRF(30, bytes(sel, 0x70, sdd[0], sdd[1], sdd[2], sdd[3], sdd[4]));
            if (sak == null || sak.length < 1) {
                return null;
            }
            // SAK bit 3 set: the UID goes on at the next level, after the cascade tag 0x88.
            if ((sak[0] & 0x04) == 0) {
                uid.write(sdd, 0, 4);
                return uid.toByteArray();
            }
            uid.write(sdd, 1, 3);
        }
        return null;
    }

    /**
     * SENSF_REQ for any system code; returns the 8-byte IDm.
     */
    private byte[] pollFelica() {
        command(IN_SET_RF, bytes(1, 1, 15, 1));
        command(IN_SET_PROTOCOL, PROTOCOL_DEFAULTS);
        byte[] res = inCommRF(10, bytes(6, 0x00, 0xFF, 0xFF, 0x01, 0x00));
        if (res == null || res.length < 18 || res[1] != 0x01) {
            return null;
        }
        return Arrays.copyOfRange(res, 2, 10);
    }

    @Override
    public Void call() {
        final MessageDigest sha256;
        try {
            sha256 = MessageDigest.getInstance("SHA256");
        } catch (NoSuchAlgorithmException e) {
            AppUtil.logException(e);
            return null;
        }
        connection = usbManager.openDevice(usbDevice);
        if (connection == null || usbDevice.getInterfaceCount() <= 0) {
            return null;
        }
        UsbInterface usbInterface = usbDevice.getInterface(0);
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close();
            return null;
        }
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    outEndpoint = ep;
                } else {
                    inEndpoint = ep;
                }
            }
        }
        if (outEndpoint == null || inEndpoint == null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            return null;
        }
        try {
            // An ACK cancels any command left over from an earlier session.
            connection.bulkTransfer(outEndpoint, ACK, ACK.length, 500);
            command(SET_COMMAND_TYPE, bytes(1));
            command(SWITCH_RF, bytes(0));
            UsbNfcManager.CardType prevType = UsbNfcManager.CardType.Unknown;
            while (running.get()) {
                UsbNfcManager.CardType type = UsbNfcManager.CardType.Unknown;
                byte[] id = typeAEnabled ? pollTypeA() : null;
                if (id != null) {
                    type = UsbNfcManager.CardType.TypeA;
                } else if (felicaEnabled && (id = pollFelica()) != null) {
                    type = UsbNfcManager.CardType.FeliCa;
                }
                // RF off between polls, so a selected Type A card answers REQA again next time.
                command(SWITCH_RF, bytes(0));
                if (type == UsbNfcManager.CardType.Unknown) {
                    if (prevType != UsbNfcManager.CardType.Unknown && listener != null) {
                        listener.onCardUp();
                    }
                } else if (prevType != type && listener != null) {
                    // A card that stays on the reader is reported once.
                    byte[] hash = sha256.digest(sha256.digest(id));
                    listener.onTouch(type, hash, id, 0, id.length);
                }
                prevType = type;
                SystemClock.sleep(100);
            }
        } catch (Throwable ex) {
            AppUtil.logException(ex);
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
}
