// Stand-in for a USB IC card reader (a device): Robolectric shadows that plug it into UsbManager and carry the bulk and interrupt transfers to it; it answers the reader classes' commands from the card placed on it.
package stubusb;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One reader, by the vendor and product id the app supports. The models speak three protocols: CCID
 * (SCR331CL and ACR122U, with slot changes on an interrupt endpoint), PN533 frames (RC-S330) and
 * RC-S380 frames. A card is Type A (4, 7 or 10 byte UID) or FeliCa (8 byte IDm). A read on an
 * endpoint with nothing to answer waits its timeout and fails, as on a real bus. Tests list both
 * shadows in {@code @Config(shadows = ...)}.
 */
public final class CardReaderDevice {

    public enum Model {
        SCR331CL(0x04e6, 0x5290), ACR122U(0x072f, 0x2200), RCS330(0x054c, 0x02e1), RCS380(0x054c, 0x06c3);

        final int vendorId, productId;

        Model(int vendorId, int productId) {
            this.vendorId = vendorId;
            this.productId = productId;
        }

        boolean ccid() {
            return this == SCR331CL || this == ACR122U;
        }
    }

    private static final Map<String, CardReaderDevice> PLUGGED = new HashMap<>();
    private static final byte[] ACK = {0x00, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF, 0x00};

    public final UsbDevice device;
    private final Model model;
    private final BlockingQueue<byte[]> bulkIn = new LinkedBlockingQueue<>(), interrupt = new LinkedBlockingQueue<>();
    private volatile byte[] card;
    /** Set once the app has opened the device. */
    public volatile boolean opened;
    private volatile boolean felica;
    /** RC-S380: the RF setting's bit rate (1: 212 kbps FeliCa, 2: 106 kbps Type A), 0 while the field is off. */
    private int rf;

    private CardReaderDevice(Model model) {
        this.model = model;
        UsbInterface usbInterface = new UsbInterface(0, 0, null, model.ccid() ? 0x0B : 0xFF, 0, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0), in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        usbInterface.setEndpoints(model.ccid() ? new Parcelable[] {out, in, new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)} : new Parcelable[] {out, in});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/" + (PLUGGED.size() + 2), model.vendorId, model.productId, 0, 0, 0, null, model.name(), "1.00",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));
    }

    /** Plugs a reader into the tablet; the user has already allowed the app to use it. */
    public static CardReaderDevice plugIn(Model model) {
        CardReaderDevice reader = new CardReaderDevice(model);
        PLUGGED.put(reader.device.getDeviceName(), reader);
        UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        ((ShadowUsbManager) Shadow.extract(usbManager)).addOrUpdateUsbDevice(reader.device, true);
        return reader;
    }

    /** Puts a card on the reader: its Type A UID or FeliCa IDm. */
    public void place(boolean felica, byte... id) {
        this.felica = felica;
        card = id;
        interrupt.add(new byte[] {0x50, 0x03});
    }

    public void lift() {
        card = null;
        interrupt.add(new byte[] {0x50, 0x02});
    }

    private void open() {
        bulkIn.clear();
        interrupt.clear();
        // CCID readers report the slot's state when they are opened.
        interrupt.add(new byte[] {0x50, (byte) (card == null ? 0x02 : 0x03)});
        opened = true;
    }

    private int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] command = Arrays.copyOfRange(buffer, offset, offset + length);
            if (model.ccid()) ccid(command);
            else if (model == Model.RCS330) pn533(command);
            else rcs380(command);
            return length;
        }
        try {
            byte[] reply = (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT ? interrupt : bulkIn).poll(timeout, TimeUnit.MILLISECONDS);
            if (reply == null) return -1;
            int n = Math.min(length, reply.length);
            System.arraycopy(reply, 0, buffer, offset, n);
            return n;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    private static byte[] bytes(int... values) {
        byte[] r = new byte[values.length];
        for (int i = 0; i < values.length; i++) r[i] = (byte) values[i];
        return r;
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        for (byte[] p : parts) r.write(p, 0, p.length);
        return r.toByteArray();
    }

    /** A PN533 or RC-S380 frame: header, payload, the payload's checksum and 00. */
    private void reply(byte[] header, byte[] payload) {
        int sum = 0;
        for (byte b : payload) sum += b;
        bulkIn.add(cat(header, payload, bytes(-sum, 0)));
    }

    /** CCID: the bulk message's reply, with the slot and sequence number of the command. */
    private void ccid(byte[] command) {
        byte[] id = card, data = new byte[0], in = Arrays.copyOfRange(command, 10, command.length);
        int type;
        switch (command[0]) {
            case 0x62: type = 0x80; if (id != null) data = bytes(0x3B, 0x80, 0x80, 0x01, 0x01); break; // IccPowerOn: an ATR
            case 0x63: case 0x65: type = 0x81; break; // IccPowerOff, GetSlotStatus
            case 0x6C: type = 0x82; break; // GetParameters
            case 0x6F: type = 0x80; data = apdu(in, id); break; // XfrBlock
            case 0x6B: type = 0x83; // Escape: pseudo APDUs (FF ..) or the SCR331's card query (DA)
                if (in.length > 0 && in[0] == (byte) 0xFF) data = apdu(in, id);
                else if (in.length > 0 && in[0] == (byte) 0xDA && id != null) data = cat(bytes(felica ? 4 : 0, 0, id.length), id);
                break;
            default: return;
        }
        bulkIn.add(cat(bytes(type, data.length, 0, 0, 0, command[5], command[6], id == null ? 0x02 : 0x00, 0, 0), data));
    }

    /** GET DATA (FF CA) gives the card's UID or IDm and 90 00; the LED and buzzer control just 90 00. */
    private static byte[] apdu(byte[] in, byte[] id) {
        if (in.length > 1 && in[1] == (byte) 0xCA) return id == null ? bytes(0x63, 0x00) : cat(id, bytes(0x90, 0x00));
        return bytes(0x90, 0x00);
    }

    /** PN533 frames (00 00 FF len lcs D4 cmd data dcs 00): an ACK, then D5 cmd+1 and its data. */
    private void pn533(byte[] command) {
        int start = 0;
        while (command[start] != (byte) 0xFF) start++;
        int n = command[start + 1] & 0xFF, cmd = command[start + 4];
        byte[] in = Arrays.copyOfRange(command, start + 5, start + 3 + n), data = new byte[0];
        bulkIn.add(ACK);
        if (cmd == 0x06) {
            data = new byte[in.length / 2]; // ReadRegister: a byte a register
        } else if (cmd == 0x4A) {
            // InListPassiveTarget: with the retries set to endless, no answer comes until a card of the kind is there.
            byte[] id = card;
            boolean typeA = in[1] == 0;
            if (id == null || felica == typeA) return;
            data = typeA ? cat(bytes(1, 1, 0x00, id.length == 4 ? 0x04 : 0x44, 0x00, id.length), id) : cat(bytes(1, 1, 18, 0x01), id, new byte[8]);
        }
        reply(bytes(0x00, 0x00, 0xFF, data.length + 2, -(data.length + 2)), cat(bytes(0xD5, cmd + 1), data));
    }

    /** RC-S380 frames (00 00 FF FF FF len(2) lcs D6 cmd data dcs 00): an ACK, then D7 cmd+1 and its data. */
    private void rcs380(byte[] command) {
        if (Arrays.equals(command, ACK)) return; // the host's ACK cancels a command left running
        int n = (command[5] & 0xFF) | ((command[6] & 0xFF) << 8), cmd = command[9];
        byte[] in = Arrays.copyOfRange(command, 10, 8 + n), data = {0};
        bulkIn.add(ACK);
        if (cmd == 0x00) {
            rf = in[0]; // InSetRF: the bit rate sent
        } else if (cmd == 0x06) {
            rf = 0; // SwitchRF off
        } else if (cmd == 0x04) {
            byte[] answer = cardAnswer(Arrays.copyOfRange(in, 2, in.length));
            if (answer == null) {
                // No card answers: the status says timeout once the time given has passed.
                try {
                    Thread.sleep(((in[0] & 0xFF) | ((in[1] & 0xFF) << 8)) / 10);
                } catch (InterruptedException ignored) { }
                data = new byte[] {(byte) 0x80, 0, 0, 0, 0};
            } else {
                data = cat(new byte[5], answer);
            }
        }
        int length = data.length + 2;
        reply(bytes(0x00, 0x00, 0xFF, 0xFF, 0xFF, length, length >> 8, -(length + (length >> 8))), cat(bytes(0xD7, cmd + 1), data));
    }

    /** What the card in the field sends back: Type A REQA, anticollision and select by cascade level; FeliCa polling. */
    private byte[] cardAnswer(byte[] frame) {
        byte[] id = card;
        if (id == null || felica != (rf == 1) || rf == 0) return null;
        if (felica) return frame.length > 1 && frame[1] == 0x00 ? cat(bytes(18, 0x01), Arrays.copyOf(id, 16)) : null;
        if (frame[0] == 0x26) return bytes(id.length == 4 ? 0x04 : 0x44, 0x00);
        int level = ((frame[0] & 0xFF) - 0x93) / 2, levels = id.length == 4 ? 1 : id.length == 7 ? 2 : 3;
        if (frame.length < 2 || level < 0 || level >= levels) return null;
        ByteArrayOutputStream part = new ByteArrayOutputStream();
        if (level < levels - 1) part.write(0x88);
        part.write(id, level * 3, level < levels - 1 ? 3 : 4);
        byte[] uid = part.toByteArray();
        if (frame[1] == 0x20) return cat(uid, bytes(uid[0] ^ uid[1] ^ uid[2] ^ uid[3]));
        return bytes(level < levels - 1 ? 0x04 : 0x08);
    }

    /** The system's USB service: a device the user allowed is granted at once. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            if (!hasPermission(device)) return;
            try {
                pi.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            PLUGGED.get(device.getDeviceName()).open();
            return super.openDevice(device);
        }
    }

    /** The connection the app opens: its transfers go to the reader. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        @RealObject
        private UsbDeviceConnection real;

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            return true;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
            return PLUGGED.get(device.getDeviceName()).transfer(endpoint, buffer, offset, length, timeout);
        }
    }
}
