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

/**
 * Drives a USB card reader over two bulk endpoints. It sends a fixed setup sequence, then polls
 * for a card every 100 ms and reports each card's ID bytes to the listener as a double SHA-256
 * hash.
 */
class Pn532Reader extends UsbReaderBase {
	private static final String TAG = "e";
	private AtomicBoolean running = new AtomicBoolean(true);

	private static final byte[] PREAMBLE = {
		(byte) 0x00, (byte) 0x00, (byte) 0xff,
	};
	private static final byte[] ACK_FRAME = {
		(byte) 0x00, (byte) 0x00, (byte) 0xff, (byte) 0x00, (byte) 0xff, (byte) 0x00,
	};

	private static final byte[] NACK_FRAME = {
		(byte) 0x00, (byte) 0x00, (byte) 0xff, (byte) 0xff, (byte) 0x00, (byte) 0x00,
	};

	private static final byte[] ERROR_FRAME = {
		(byte) 0x00, (byte) 0x00, (byte) 0xff, (byte) 0x01, (byte) 0xff, (byte) 0x7f, (byte) 0x81, (byte) 0x00,
	};

	private static final byte[] GET_FIRMWARE_VERSION_CMD = {
		(byte) 0x00, (byte) 0x00, (byte) 0xff, (byte) 0x02, (byte) 0xfe, (byte) 0xd4, (byte) 0x02, (byte) 0x2a, (byte) 0x00,
	};
	private static final byte[] INIT_TDA_CMD = {
		(byte) 0x00, (byte) 0x00, (byte) 0xff, (byte) 0x03, (byte) 0xfd, (byte) 0xd4, (byte) 0x18, (byte) 0x01, (byte) 0x13, (byte) 0x00,
	};
	private static final byte[] SET_PARAMETERS_CMD = {
		0x00, 0x00, (byte) 0xFF, 0x03, (byte) 0xFD, (byte) 0xD4, 0x12, 0x14, 0x06, 0x00,
	};
	private static final byte[] READ_REGISTER_CMD = {
		(byte) 0x00, (byte) 0x00, (byte) 0xff, (byte) 0x04, (byte) 0xfc, (byte) 0xd4, (byte) 0x06, (byte) 0x63, (byte) 0x3d, (byte) 0x86, (byte) 0x00,
	};
	private static final byte[] RF_FIELD_CMD = {
		0x00, 0x00, 0x00, (byte) 0xFF,
		0x04, (byte) 0xFC, (byte) 0xD4, 0x32,
		0x01, 0x00, (byte) 0xF9, 0x00
	};
	private static final byte[] RF_FIELD_AUTO_CMD = {
		(byte) 0x00, (byte) 0x00, (byte) 0xff, (byte) 0x04, (byte) 0xfc, (byte) 0xd4, (byte) 0x32, (byte) 0x01, (byte) 0x01, (byte) 0xf8, (byte) 0x00
	};
	private static final byte[] RF_MAX_RETRIES_CMD = {
		0x00, 0x00, (byte) 0xff, (byte) 0x06, (byte) 0xfa, (byte) 0xd4, 0x32, 0x05, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xf8, 0x00
	};
	private static final byte[] READ_REGISTER_2_CMD = {
		(byte) 0x00, (byte) 0x00, (byte) 0xff, (byte) 0x0e, (byte) 0xf2, (byte) 0xd4, (byte) 0x06, (byte) 0x63, (byte) 0x02, (byte) 0x63, (byte) 0x05, (byte) 0x63, (byte) 0x0d, (byte) 0x63, (byte) 0x38, (byte) 0x63, (byte) 0x3c, (byte) 0x63, (byte) 0x3d, (byte) 0x0f, (byte) 0x00,
	};
	private static final byte[] WRITE_REGISTER_CMD = {
		(byte) 0x00, (byte) 0x00, (byte) 0xff, (byte) 0x0e, (byte) 0xf2, (byte) 0xd4, (byte) 0x08, (byte) 0x63, (byte) 0x02, (byte) 0x80, (byte) 0x63, (byte) 0x03, (byte) 0x80, (byte) 0x63, (byte) 0x05, (byte) 0x40, (byte) 0x63, (byte) 0x3c, (byte) 0x10, (byte) 0x02, (byte) 0x00,
	};
	private static final byte[] IN_LIST_TYPE_A_CMD = {
		0x00, 0x00, (byte) 0xFF, 0x04, (byte) 0xFC, (byte) 0xD4, 0x4A, 0x01, 0x00, (byte) 0xE1, 0x00
	};
	private static final byte[] IN_LIST_FELICA_212_CMD = {
		0x00, 0x00, (byte) 0xFF, 0x09, (byte) 0xF7, (byte) 0xD4, 0x4A, 0x01, 0x01, 0x00, (byte) 0xFF, (byte) 0xFF, 0x01, 0x00, (byte) 0xE1, 0x00
	};
	private static final byte[] IN_LIST_FELICA_424_CMD = {
		0x00, 0x00, (byte) 0xFF, 0x09, (byte) 0xF7, (byte) 0xD4, 0x4A, 0x01, 0x02, 0x00, (byte) 0xFF, (byte) 0xFF, 0x01, 0x00, (byte) 0xE0, 0x00
	};

	/**
	 * Sends tx on sendEndpoint, then reads from recvEndpoint until a frame that starts with PREAMBLE
	 * and ends in 0x00 arrives. Returns the byte count, the negative bulkTransfer result, or -1 on
	 * an error or nack frame.
	 */
	private int transceive(UsbDeviceConnection usbDeviceConnection, UsbEndpoint sendEndpoint, byte[] tx, UsbEndpoint recvEndpoint, byte[] rx, int timeout) {
		int result;
		HexUtil.log(TAG, "transceive: tx: " + HexUtil.toHex(tx));
		result = usbDeviceConnection.bulkTransfer(sendEndpoint, tx, tx.length, timeout);
		if(result < 0){
			return result;
		}
		while (true) {
			// matchesPrefix looks at rx, not just the first result bytes, so bytes left from an
			// earlier read must not match a frame prefix.
			Arrays.fill(rx, (byte)0x00);
			result = usbDeviceConnection.bulkTransfer(recvEndpoint, rx, rx.length, timeout);
			HexUtil.log(TAG, result > 0 ? ("transceive: rx: " + HexUtil.toHex(rx, result)) : ("transceive: rx: error: " + result));
			if (result < 0) {
				return result;
			}
			// Error, nack and ack frames all begin with PREAMBLE, so they must be tested before
			// the PREAMBLE check, or an ack would be returned as the response.
			if (HexUtil.matchesPrefix(rx, ERROR_FRAME)) {
				HexUtil.log(TAG, "transceive: rx: error frame");
				return -1;
			}
			if (HexUtil.matchesPrefix(rx, NACK_FRAME)) {
				HexUtil.log(TAG, "transceive: rx: nack");
				return -1;
			}
			if (HexUtil.matchesPrefix(rx, ACK_FRAME)) {
				HexUtil.log(TAG, "transceive: rx: ack");
				// The real response follows the ack; if it does not come within 150 ms, the next
				// read fails and its negative result is returned.
				timeout = 150;
				continue;
			}
			if(HexUtil.matchesPrefix(rx, PREAMBLE)){
				int end = result - 1;
				if (rx[end] == 0x00) {
					HexUtil.log(TAG, "transceive: rx: ok");
					return result;
				}
				// malformed frame: keep reading
				HexUtil.log(TAG, "transceive: rx: end != 0");
			}
		}
	}

	Pn532Reader(UsbNfcManager.SupportedDevice _supportedDevice, UsbManager _usbManager, UsbDevice _usbDevice) {
		super(_usbManager, _usbDevice);
	}

	@Override
	public void stop() {
		// This only clears the flag. A transfer or sleep already in progress finishes first, so
		// shutdown can lag by one transceive plus the 100 ms sleep.
		running.lazySet(false);
	}

	@Override
	public Void call() {
		if (!running.get()) {
			return null;
		}
		MessageDigest sha256;
		final int HASH_LENGTH;
		byte[] hash;
		try {
			sha256 = MessageDigest.getInstance("SHA256");
			HASH_LENGTH = sha256.getDigestLength();
			hash = new byte[HASH_LENGTH];
		} catch (NoSuchAlgorithmException ex) {
			AppUtil.logException(ex);
			return null;
		}
		UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);
		if (usbDevice.getInterfaceCount() <= 0) {
			return null;
		}
		usbDevice.getInterface(0);
		if (usbDevice.getInterfaceCount() <= 0) {
			return null;
		}
		UsbInterface usbInterface = usbDevice.getInterface(0);
		if (!usbDeviceConnection.claimInterface(usbInterface, false)) {
			usbDeviceConnection.close();
			return null;
		}
		UsbEndpoint sendEndpoint = null;
		UsbEndpoint recvEndpoint = null;
		// sendEndpoint gets the bulk OUT endpoint (host to device) and recvEndpoint the bulk IN
		// endpoint. If there are several bulk endpoints, the last one in each direction wins.
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint ep = usbInterface.getEndpoint(i);
			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
					sendEndpoint = ep;
				} else {
					recvEndpoint = ep;
				}
			}
		}
		if (sendEndpoint == null || recvEndpoint == null) {
			usbDeviceConnection.releaseInterface(usbInterface);
			usbDeviceConnection.close();
			return null;
		}
		try {
			// Each read takes at most one packet of the receive endpoint.
			byte[] rx = new byte[recvEndpoint.getMaxPacketSize()];
			HexUtil.log(TAG, "Alloc Buffer: " + rx.length);
			HexUtil.log(TAG, "Sned GetFirmwareVersion");
			// Setup results are not checked, so a failing step does not stop the sequence.
			transceive(usbDeviceConnection, sendEndpoint, GET_FIRMWARE_VERSION_CMD, recvEndpoint, rx, 500);
			if (!running.get()) {
				//flushing
				usbDeviceConnection.releaseInterface(usbInterface);
				usbDeviceConnection.close();
				HexUtil.log(TAG, "loop: end");
				if (listener != null) listener.onClose();
				return null;
			}
			HexUtil.log(TAG, "Sned AlparCommandForTDA");
			transceive(usbDeviceConnection, sendEndpoint, INIT_TDA_CMD, recvEndpoint, rx, 500);
			if (!running.get()) {
				//flushing
				usbDeviceConnection.releaseInterface(usbInterface);
				usbDeviceConnection.close();
				HexUtil.log(TAG, "loop: end");
				if (listener != null) listener.onClose();
				return null;
			}
			HexUtil.log(TAG, "Sned SetParameters_fAutomaticATR_RES_fAutomaticRATS");
			transceive(usbDeviceConnection, sendEndpoint, SET_PARAMETERS_CMD, recvEndpoint, rx, 500);
			if (!running.get()) {
				//flushing
				usbDeviceConnection.releaseInterface(usbInterface);
				usbDeviceConnection.close();
				HexUtil.log(TAG, "loop: end");
				if (listener != null) listener.onClose();
				return null;
			}
			HexUtil.log(TAG, "Sned ReadRegister_0x633d");
			transceive(usbDeviceConnection, sendEndpoint, READ_REGISTER_CMD, recvEndpoint, rx, 500);
			if (!running.get()) {
				//flushing
				usbDeviceConnection.releaseInterface(usbInterface);
				usbDeviceConnection.close();
				HexUtil.log(TAG, "loop: end");
				if (listener != null) listener.onClose();
				return null;
			}
			HexUtil.log(TAG, "Sned RFConfiguration_01_RFField");
			transceive(usbDeviceConnection, sendEndpoint, RF_FIELD_CMD, recvEndpoint, rx, 500);
			if (!running.get()) {
				//flushing
				usbDeviceConnection.releaseInterface(usbInterface);
				usbDeviceConnection.close();
				HexUtil.log(TAG, "loop: end");
				if (listener != null) listener.onClose();
				return null;
			}
			HexUtil.log(TAG, "Sned RFConfiguration_0101_RFField");
			transceive(usbDeviceConnection, sendEndpoint, RF_FIELD_AUTO_CMD, recvEndpoint, rx, 500);
			if (!running.get()) {
				//flushing
				usbDeviceConnection.releaseInterface(usbInterface);
				usbDeviceConnection.close();
				HexUtil.log(TAG, "loop: end");
				if (listener != null) listener.onClose();
				return null;
			}
			HexUtil.log(TAG, "Sned RFConfiguration_05_MaxRetries");
			transceive(usbDeviceConnection, sendEndpoint, RF_MAX_RETRIES_CMD, recvEndpoint, rx, 500);
			if (!running.get()) {
				//flushing
				usbDeviceConnection.releaseInterface(usbInterface);
				usbDeviceConnection.close();
				HexUtil.log(TAG, "loop: end");
				if (listener != null) listener.onClose();
				return null;
			}
			HexUtil.log(TAG, "Sned ReadRegister_02050d383c3d");
			transceive(usbDeviceConnection, sendEndpoint, READ_REGISTER_2_CMD, recvEndpoint, rx, 500);
			if (!running.get()) {
				//flushing
				usbDeviceConnection.releaseInterface(usbInterface);
				usbDeviceConnection.close();
				HexUtil.log(TAG, "loop: end");
				if (listener != null) listener.onClose();
				return null;
			}
			HexUtil.log(TAG, "Sned WriteRegister_02i80_03i80_05i40_3ci10");
			transceive(usbDeviceConnection, sendEndpoint, WRITE_REGISTER_CMD, recvEndpoint, rx, 500);
			Arrays.fill(rx, (byte)0x00);
			HexUtil.log(TAG, "Sned RFConfiguration_05_MaxRetries");
			transceive(usbDeviceConnection, sendEndpoint, RF_MAX_RETRIES_CMD, recvEndpoint, rx, 500);

			// Holds the type last reported to onTouch; Unknown means no card is present. A card
			// that stays in the field is reported only once, not on every poll.
			UsbNfcManager.CardType prevType = UsbNfcManager.CardType.Unknown;
			while (running.get()) {
				UsbNfcManager.CardType readType = UsbNfcManager.CardType.Unknown;
				if (!running.get()) {
					//flushing
					usbDeviceConnection.releaseInterface(usbInterface);
					usbDeviceConnection.close();
					HexUtil.log(TAG, "loop: end");
					if (listener != null) listener.onClose();
					return null;
				}
				try {
					Arrays.fill(rx, (byte)0x00);
					HexUtil.log(TAG, "Sned InListPassiveTarget_TypeA");
					byte[] cmd = IN_LIST_TYPE_A_CMD;
					// Type A is polled first, then FeliCa at 212 and 424 kbps. A later poll runs
					// only while pos is still -1.
					int responseLength = transceive(usbDeviceConnection, sendEndpoint, cmd, recvEndpoint, rx, 500);
					int pos = -1;
					byte size = -1;
					// For Type A, the ID length is the byte at index 12 and the ID starts at 13;
					// e.g. size 4 takes rx[13..16]. size is a signed byte, so a length byte of
					// 0x80 or more fails the size > 0 test below.
					if (responseLength > 0 && rx[6] == 0x4b) {
						pos = 13;
						size = rx[12];
						readType = UsbNfcManager.CardType.TypeA;
					}
					if (!running.get()) {
						//flushing
						usbDeviceConnection.releaseInterface(usbInterface);
						usbDeviceConnection.close();
						HexUtil.log(TAG, "loop: end");
						if (listener != null) listener.onClose();
						return null;
					}
					if (pos == -1) {
						Arrays.fill(rx, (byte) 0x00);
						HexUtil.log(TAG, "Sned InListPassiveTarget_FeliCa_212kbps");
						cmd = IN_LIST_FELICA_212_CMD;
						responseLength = transceive(usbDeviceConnection, sendEndpoint, cmd, recvEndpoint, rx, 500);
						if (responseLength > 0 && rx[6] == 0x4b) {
							// FeliCa IDs are taken as 8 bytes starting at index 11.
							pos = 11;
							size = 8;
							readType = UsbNfcManager.CardType.FeliCa;
						}
					}
					if (!running.get()) {
						//flushing
						usbDeviceConnection.releaseInterface(usbInterface);
						usbDeviceConnection.close();
						HexUtil.log(TAG, "loop: end");
						if (listener != null) listener.onClose();
						return null;
					}
					if (pos == -1) {
						Arrays.fill(rx, (byte) 0x00);
						HexUtil.log(TAG, "Sned InListPassiveTarget_FeliCa_424kbps");
						cmd = IN_LIST_FELICA_424_CMD;
						responseLength = transceive(usbDeviceConnection, sendEndpoint, cmd, recvEndpoint, rx, 500);
						if (responseLength > 0 && rx[6] == 0x4b) {
							pos = 11;
							size = 8;
							readType = UsbNfcManager.CardType.FeliCa;
						}
					}
					if (!running.get()) {
						//flushing
						usbDeviceConnection.releaseInterface(usbInterface);
						usbDeviceConnection.close();
						HexUtil.log(TAG, "loop: end");
						if (listener != null) listener.onClose();
						return null;
					}
					if (pos != -1 && size > 0) {
						// The hash is SHA-256 of the 32-byte SHA-256 of the ID bytes. digest()
						// already resets the instance, so each poll starts clean.
						sha256.update(rx, pos, size);
						Arrays.fill(hash, (byte) 0x00);
						int hashLength = sha256.digest(hash, 0, HASH_LENGTH);
						if (hashLength > 0) {
							sha256.reset();
							sha256.update(hash);
							hashLength = sha256.digest(hash, 0, HASH_LENGTH);
							if (hashLength <= 0) {
								// second digest failed: nothing to report
							} else if (prevType != readType && listener != null) {
								HexUtil.log(TAG, "InListPassiveTarget: data pos: " + pos + " length: " + size);
								HexUtil.log(TAG, "InListPassiveTarget: " + HexUtil.toHex(rx));
								HexUtil.log(TAG, "InListPassiveTarget: Data " + HexUtil.toHex(rx, pos, size));
								// rx is reused by the next poll, so the listener gets its own copy
								// of the response and of the hash.
								byte[] data = new byte[responseLength];
								System.arraycopy(rx, 0, data, 0, responseLength);
								listener.onTouch(readType, Arrays.copyOf(hash, HASH_LENGTH), data, pos, size);
								prevType = readType;
							}
						} else {
							prevType = UsbNfcManager.CardType.Unknown;
						}
					} else {
						//non touch
						HexUtil.log(TAG, "Non Read: prevNfcType" + prevType);
						// onCardUp fires once, on the first empty poll after a report.
						if (prevType != UsbNfcManager.CardType.Unknown) {
							HexUtil.log(TAG, "OnCardUp");
							if (listener != null) {
								listener.onCardUp();
							}
						}
						prevType = UsbNfcManager.CardType.Unknown;
					}
				} catch (Throwable ex) {
					AppUtil.logException(ex);
				}
				if (!running.get()) {
					//flushing
					usbDeviceConnection.releaseInterface(usbInterface);
					usbDeviceConnection.close();
					HexUtil.log(TAG, "loop: end");
					if (listener != null) listener.onClose();
					return null;
				}
				SystemClock.sleep(100);
			}
		} catch (Throwable ex) {
			// If logging succeeds, control falls through to the cleanup below, including onClose.
			// If logging throws, the device is released and the error is rethrown without onClose.
			try {
				AppUtil.logException(ex);
			} catch (Throwable logEx) {
				usbDeviceConnection.releaseInterface(usbInterface);
				usbDeviceConnection.close();
				HexUtil.log(TAG, "loop: end");
				throw logEx;
			}
		}
		usbDeviceConnection.releaseInterface(usbInterface);
		usbDeviceConnection.close();
		HexUtil.log(TAG, "loop: end");
		if(listener != null){
			listener.onClose();
		}
		return null;
	}
}
