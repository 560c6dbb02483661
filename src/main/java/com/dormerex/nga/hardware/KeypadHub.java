/*
 * Drives a hub chip through NativeChipComm: each public method builds a ChipPacket, sends it with
 * sendPacket, which checks the reply, and decodes the reply's pointers and data. The methods cover
 * the hub clock and setup, keypad text and PIN entry, raw key memory, chunked key file transfers
 * and key firmware loading. Key file transfers run while holding lock. The blocking waits loop on
 * removalLock or serialLock until a wake method notifies them, time runs out or cancelWaits sets
 * aborted. downloadKeyFile clears the slot's verify flag that verifyKey later waits on, and
 * readKeypadStatus reparses its stored bytes while firmwareLoading is set.
 */
package com.dormerex.nga.hardware;

import com.dormerex.device.protocol.KeyFileReader;
import com.dormerex.code.Checksum;
import com.dormerex.code.CivilDateTime;
import com.dormerex.code.Packet;
import com.dormerex.code.Token;
import com.dormerex.nga.ByteUtils;
import com.dormerex.nga.ErrorLogger;
import com.dormerex.nga.KeypadSlot;
import com.dormerex.nga.DormerexException;
import com.dormerex.nga.WaitableFlag;
import com.dormerex.nga.hardware.codes.DLoadFlag;
import com.dormerex.nga.hardware.codes.HandHeldCommand;
import com.dormerex.nga.hardware.codes.HandHeldMessage;
import com.dormerex.nga.hardware.codes.HubCommand;
import com.dormerex.nga.hardware.codes.StationCommand;
import com.dormerex.nga.hardware.codes.StationQuery;
import com.dormerex.nga.misc.ConfigReader;
import com.dormerex.nga.misc.MessageBundle;
import com.dormerex.util.Bytes;
import com.dormerex.util.Stopwatch;
import com.dormerex.util.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;

public class KeypadHub {
	/**
	 * Held around each key file transfer (getKstFile, the download wrappers and writeThenReadFile)
	 * so the packets of two transfers do not interleave; other requests do not take it.
	 */
	final Object lock = new Object();
	
	public KeypadHub(NativeChipComm mcomm, ConfigReader reader)
	{
		chipComm = mcomm;
		clock = new ChipTimeSource(this, 60);
		config = reader;
		aborted = false;
		// One flag per keypad slot, picked by getKeypadResult with ordinal() - 1.
		verifyResults = new WaitableFlag[] { new WaitableFlag(), new WaitableFlag() };
	}
	
	private final ConfigReader config;
	
	NativeChipComm chipComm;
	public final ChipTimeSource clock;
	
	/**
	 * Sends through chipComm and lets the request check its own response, so a bad reply surfaces
	 * here rather than in each caller; returns the response packet.
	 */
	public ChipPacket sendPacket(ChipPacket pkt, int timeout)
	{
		ChipPacket r = chipComm._sendPacket(pkt, timeout);
		pkt.checkResponse(r);
		return r;
	}
	
    public ChipPacket sendPacket(ChipPacket pkt)
    {
        // -1 is passed as the timeout when the caller gives none.
        return sendPacket(pkt, -1);
    }
	
	
	/**
	 * Reads the hub clock as seven BCD bytes: 0 seconds with bit 7 as the valid flag, 1 minutes, 2
	 * hours, 3 day, 4 month, 5 weekday, 6 years after 1996. Every field except year and weekday is
	 * clamped to its range, so a corrupt clock still yields a usable date; a year byte of 0x12
	 * decodes to 12 and adds 12 to 1996.
	 */
	public ChipDate getRtcTime()
	{
		ChipPacket pkt = new ChipPacket(HandHeldCommand.cHHHubStatus);
		pkt.status = StationQuery.cStaHubRealTime.code;
		
		ChipPacket r = sendPacket(pkt);
		
		ChipDate dt = new ChipDate();
		dt.dateValid = (r.data[0] & 0x80) != 0;
		
		dt.second = ByteUtils.clamp(Checksum.fromBcd((byte)(r.data[0] & 0x7F)), 0, 59);
		dt.minute = ByteUtils.clamp(Checksum.fromBcd(r.data[1]), 0, 59);
		dt.hour = ByteUtils.clamp(Checksum.fromBcd(r.data[2]), 0, 23);
		dt.dayOfMonth = ByteUtils.clamp(Checksum.fromBcd(r.data[3]), 1, 31);
		dt.month =  ByteUtils.clamp(Checksum.fromBcd(r.data[4]), 1, 12);
		dt.year = 1996 + (Checksum.fromBcd(r.data[6]));   
    	dt.dayOfWeek = Checksum.fromBcd(r.data[5]);
    	
		return dt;
	}
	
	/**
	 * Reads the same clock bytes without clamping. If any field is out of range, it rewrites the
	 * clock to midnight, day 1, month 1 of the base year with weekday 0, and returns true only
	 * when it rewrote.
	 */
	public boolean checkAndResetRtc()
	{
		ChipPacket pkt = new ChipPacket(HandHeldCommand.cHHHubStatus);
		pkt.status = StationQuery.cStaHubRealTime.code;
		
		ChipPacket r = sendPacket(pkt);
		
		// Masking bit 7 removes the valid flag so it cannot push the seconds out of range.
		byte second = Checksum.fromBcd((byte)(r.data[0] & 0x7F));
		byte minute = Checksum.fromBcd(r.data[1]);
		byte hour = Checksum.fromBcd(r.data[2]);
		byte day = Checksum.fromBcd(r.data[3]);
		byte month = Checksum.fromBcd(r.data[4]);
		int year = 1996 + (Checksum.fromBcd(r.data[6]));   
    	byte dayOfWeek = Checksum.fromBcd(r.data[5]);
		
		if(second < 0 || second > 59 ||
		   minute < 0 || minute > 59 ||
		   hour < 0 || hour > 23 ||
		   day < 1 || day > 31 ||
		   month < 1 || month > 12 ||
		   year < 1996 || year > 3000 ||
		   dayOfWeek < 0 || dayOfWeek > 6) {
			
			ChipDate d = new ChipDate();
			d.second = 0;
			d.minute = 0;
			d.hour = 0;
			d.dayOfMonth = 1;
			d.month = 1;
			d.year = 1996;
			d.dayOfWeek = 0;
			setRtc(d);
			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Writes the fields in the layout getRtcTime reads, leaving byte 7 zero. The asserts keep year
	 * minus 1996 in 0 to 99 so it fits two BCD digits.
	 */
	public void setRtc(CivilDateTime time)
	{
		assert time.year >= 1996;
		assert time.year < 2096;
		
		ChipPacket pkt = new ChipPacket(HandHeldCommand.cHHSetupHub);
		pkt.status = StationCommand.cStaSetRTC.code;
		pkt.data = new byte[8];
		
		pkt.data[0] = Checksum.toBcd((byte)time.second);
		pkt.data[1] = Checksum.toBcd((byte)time.minute);
		pkt.data[2] = Checksum.toBcd((byte)time.hour);
		pkt.data[3] = Checksum.toBcd((byte)time.dayOfMonth);
		pkt.data[4] = Checksum.toBcd((byte)time.month);
		pkt.data[6] = Checksum.toBcd((byte)(time.year - 1996));
		pkt.data[5] = Checksum.toBcd((byte)time.dayOfWeek);
		
		sendPacket(pkt);
	}
	
	/**
	 * Only the low 8 bits of mode are sent.
	 */
	public void setMessageMode(int mode)
	{
		ChipPacket pkt = new ChipPacket(HandHeldCommand.cHHSetupHub);
		pkt.status = StationCommand.cStaSetMsgMode.code;
		pkt.data = new byte[] { (byte)(mode & 0xFF) };
		
		sendPacket(pkt);
	}
	
	public void setPicMessages(boolean enable)
	{
		ChipPacket pkt = new ChipPacket(HandHeldCommand.cHHSetupHub);
		// Both pointers carry 0 to enable and 0xFF to disable.
		pkt.pointer1 = enable ? 0 : 0xFF;
		pkt.pointer2 = enable ? 0 : 0xFF;
		pkt.status = StationCommand.cStaControlPICMsg.code;
		
		sendPacket(pkt);
	}
	
	/**
	 * Positive seconds arm the reset with at least 90 s, so 30 is logged and sent as 90; zero or
	 * negative disables it.
	 */
	public void setWatchdog(int seconds)
	{
		ChipPacket pkt = new ChipPacket(HandHeldCommand.cHHSetupHub);
		
		if (seconds > 0) {
			pkt.status = StationCommand.cStaEnableReset.code;
			
			if(seconds < 90) {
				ErrorLogger.instance.warning("Watchdog < 90s is not allowed: " + seconds);
				seconds = 90;
			}
			
			pkt.pointer1 = seconds;
		} else
			pkt.status = StationCommand.cStaDisableReset.code;
		
		sendPacket(pkt);
	}
	
	public void restartArm(int pData1)
	{
		ChipPacket pkt = new ChipPacket(HandHeldCommand.cHHSetupHub);
		pkt.status = StationCommand.cStaReStartARM.code;
		pkt.pointer1 = pData1;
		sendPacket(pkt);
	}
	
	/**
	 * Node values -1 and 999 fall back to the server id. Each pointer packs a range with start in
	 * the high byte and end in the low byte, so start1 3 and end1 10 give 0x030A. Status is 0 to
	 * flash and 1 otherwise.
	 */
	public void setFlashLeds(int start1, int end1, int start2, int end2, int server, int node, boolean flash)
	{
		if(node == -1 || node == 999)
			node = server;
		
		ChipPacket pkt = new ChipPacket(HandHeldCommand.cHHGetFlashLEDs);
		pkt.pointer1 = (end1 & 0xFF) + ((start1 & 0xFF) << 8);
		pkt.pointer2 = (end2 & 0xFF) + ((start2 & 0xFF) << 8);
		pkt.status = flash ? 0 : 1;
		
		pkt.serverID = server & 0xFF;
		pkt.nodeID = node & 0xFF;
		
		sendPacket(pkt);
	}
	
	/**
	 * Builds an 8-byte serial from two hub queries: bytes 0, 1 and 6 of the hub ID reply, bytes 0
	 * and 5 to 7 of the boot info reply, and in byte 7 a CRC-8 of the first seven.
	 */
	public Packet readHubSerial()
	{
		ChipPacket pkt = new ChipPacket(HandHeldCommand.cHHHubStatus);
		pkt.status = StationQuery.cStaGetRedBootInfo.code;
		
		ChipPacket r1 = sendPacket(pkt);
		
		pkt = new ChipPacket(HandHeldCommand.cHHHubStatus);
		pkt.status = StationQuery.cStaHubID.code;
		
		ChipPacket r2 = sendPacket(pkt);
		
		byte[] newData = new byte[8];
		newData[0] = r2.data[0];
		newData[1] = r2.data[1];
		newData[2] = r1.data[0];
		newData[3] = r1.data[5];
		newData[4] = r1.data[6];
		newData[5] = r1.data[7];
		newData[6] = r2.data[6];
		newData[7] = Checksum.crc8(newData, 7);
		
		return new Packet(newData, false);
	}
	
	/**
	 * Sends text to one keypad as ISO-8859-1 bytes, where characters outside that set become '?'.
	 * An empty message goes out as one space byte.
	 */
	public void sendKeypadText(String szMsg, KeypadSlot kp)
	{
		ChipPacket pkt = new ChipPacket(HandHeldCommand.cHHAccessKeyPad);
		pkt.pointer1 = kp.ordinal();
		pkt.status = HubCommand.cHubNoFlashMsg.code;
		
		if(szMsg.length() > 0) {
			// A space at index 8 is dropped, so "ABCDEFGH IJ" becomes "ABCDEFGHIJ".
			if(szMsg.length() > 8 && szMsg.charAt(8) == ' ')
				szMsg = szMsg.substring(0, 8) + szMsg.substring(9);
			
			try {
				pkt.data = szMsg.getBytes("ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		} else
			pkt.data = new byte[] { 32 };
		
		sendPacket(pkt);
	}
	
	/**
	 * Sends the text to each slot the status reports as having a keypad.
	 */
	public void showMessage(String text)
	{
		KeypadSlots slots = readKeypadStatus();
		
		if(slots.kp1Slot != null)
			sendKeypadText(text, KeypadSlot.KP1);
		
		if(slots.kp2Slot != null)
			sendKeypadText(text, KeypadSlot.KP2);
	}
	
	/**
	 * Returns null when the slot has no keypad or no key serial with a valid checksum.
	 */
	public Packet getKeySerial(KeypadSlot kp)
	{
		ChipKeyData data = readKeypadStatus().forPort(kp);
		if (data != null)
			return data.keySerial;
		else
			return null;
	}
	
	/**
	 * Reads the 8 serial bytes straight from the key with opcode 1 at offset 0. A failed checksum
	 * throws KeyCommFailedException, where getKeySerial would return null.
	 */
	public Packet readKeySerial(KeypadSlot kp)
	{
		byte[] data = readKeyBytes(1, 0, 8, kp);
		Packet serial = new Packet(data, true);
		
		if(!serial.isChecksumValid()) {
			ErrorLogger.instance.error("readKeySerial: corrupt key serial: " + Bytes.toHex(data));
			throw new KeyCommFailedException();
		} else
			return serial;
	}
	
	/**
	 * The status reply holds 17 bytes per slot: a flag byte, 8 keypad ID bytes and 8 key serial
	 * bytes. Bit 0 marks a keypad and bit 1 a key; a serial with a bad checksum is kept only as
	 * rawBytes.
	 */
	public KeypadSlots readKeypadStatus()
	{
		ChipPacket pkt;
		
		KeypadSlots result = new KeypadSlots();
		
		// While firmwareLoading is set no status query is sent and the stored bytes of the last
		// query are parsed again; with none stored it throws IllegalStateException.
		if(!firmwareLoading) {
			pkt = new ChipPacket(HandHeldCommand.cHHHubStatus);
			pkt.status = StationQuery.cStaKPadStatus.code;
			pkt = sendPacket(pkt, 3000);
			statusData = pkt.data;
		} else {
			if(statusData == null)
				throw new IllegalStateException();
			
			pkt = new ChipPacket(HandHeldCommand.cHHHubStatus);
			pkt.data = statusData;
		}
		
		for(int i = 0; i < 2; i++) {
			byte flags = pkt.data[i * 17];
			
			if((flags & 1) > 0) {
				ChipKeyData keyData = new ChipKeyData();
				byte[] b = new byte[8];
				System.arraycopy(pkt.data, i * 17 + 1, b, 0, 8);
				keyData.keypadId = new Packet(b, false);
				
				if((flags & 2) > 0) {
					byte[] b2 = new byte[8];
					System.arraycopy(pkt.data, i * 17 + 9, b2, 0, 8);
					keyData.keySerial = new Packet(b2, true);
					
					if(!keyData.keySerial.isChecksumValid()) {
						keyData.keySerial = null;
						keyData.rawBytes = b2;
					}
				}
				
				if(i == 0)
					result.kp1Slot = keyData;
				else
					result.kp2Slot = keyData;
			}
		}
		
		return result;
	}
	
	/**
	 * A null key matches any key with a valid serial.
	 */
	public boolean isKeyPresent(Token key, KeypadSlot kp)
    {
        ChipKeyData keyData = readKeypadStatus().forPort(kp);
        return keyData != null && keyData.keySerial != null
        		&& (key == null || keyData.keySerial.toToken().equals(key));
    }

    public void clearInput(KeypadSlot kp, String szFirstMsg)
    {
        sendKeypadText(szFirstMsg, kp);

        ChipPacket pkt = new ChipPacket(HandHeldCommand.cHHAccessKeyPad);
        pkt.pointer1 = kp.ordinal();
        pkt.status = HubCommand.cHubClearPin.code;

        pkt = sendPacket(pkt);
        if (pkt.status != 0)
            throw new DormerexException("clear input failed");
    }

    /**
     * Collects digits up to the first non-digit byte, so a reply of "1234" followed by a zero byte
     * gives "1234". Any digits cause the input to be cleared with the wait message.
     */
    public String getEnteredPin(KeypadSlot kp)
    {
        ChipPacket pkt = new ChipPacket(HandHeldCommand.cHHAccessKeyPad);
        pkt.pointer1 = kp.ordinal();
        pkt.status = HubCommand.cHubGetPinNum.code;

        pkt = sendPacket(pkt);
        StringBuilder result = new StringBuilder(16);

        for(byte b : pkt.data)
            if (b >= '0' && b <= '9')
                result.append((char)b);
            else
                break;

        if(result.length() > 0)
            clearInput(kp, MessageBundle.get("nkp.wait"));

        return result.toString();
    }

    /**
     * Sets aborted and wakes both monitors so each waiting loop rechecks it; the wake methods
     * ignore their slot argument.
     */
    public void cancelWaits()
    {
        aborted = true;
        wakeRemovalWaiters(KeypadSlot.KP1);
        wakeSerialWaiters(KeypadSlot.KP1);
    }

    /**
     * Waits for key removal block on removalLock, waits for a key serial on serialLock; each wake
     * method notifies all waiters on its monitor.
     */
    private final Object removalLock = new Object();
    private final Object serialLock = new Object();

    public void wakeRemovalWaiters(KeypadSlot kp)
    {
        synchronized(removalLock) {
            removalLock.notifyAll();
        }
    }

    public void wakeSerialWaiters(KeypadSlot kp)
    {
        synchronized(serialLock) {
            serialLock.notifyAll();
        }
    }

    /**
     * Returns once the key, or any key if null, is gone or aborted is set. Each round waits up to
     * 10 s or until woken; interrupts are ignored and the message is resent every round after the
     * first.
     */
    public void waitForKey(Token key, KeypadSlot kp, String szMsg)
    {
        assert kp != KeypadSlot.KPNA;

        // sent stops the message going out twice in the first round.
        boolean sent = false;

        if(szMsg != null) {
            sendKeypadText(szMsg, kp);
            sent = true;
        }

        while(!aborted && isKeyPresent(key, kp)) {
            if(!sent && szMsg != null)
                sendKeypadText(szMsg, kp);

            sent = false;

            synchronized(removalLock) {
                try { removalLock.wait(10 * 1000); } catch(InterruptedException e) { }
            }
        }
    }

    /**
     * Same loop as waitForKey but bounded by timeout in ms. Returns true if the key was still
     * present when time ran out or abort stopped it, false once it is gone; an abort before the
     * first check also gives false.
     */
    public boolean waitForKeyTimed(int timeout, Token key, KeypadSlot kp,String szMsg)
    {
        assert kp != KeypadSlot.KPNA;

        boolean sent = false;
        boolean hit = false;
        Stopwatch sw = new Stopwatch();
        sw.reset();

        if(szMsg != null) {
            sendKeypadText(szMsg, kp);
            sent = true;
        }

        while(!aborted) {
            if(!sent && szMsg != null)
                sendKeypadText(szMsg, kp);

            sent = false;
            hit = isKeyPresent(key, kp);

            if(!hit)
                break;

            int left = timeout - sw.elapsedMillis();
            // With under 10 ms left it stops instead of waiting, e.g. timeout 1000 with 995
            // elapsed.
            if(left < 10)
                break;

            synchronized(removalLock) {
                try { removalLock.wait(left); } catch(InterruptedException e) { }
            }
        }

        return hit;
    }

    /**
     * Polls for a valid key serial, resending the message each round and waiting at most 10 s at a
     * time; returns null on timeout or abort.
     */
    public Packet waitForKeySerial(KeypadSlot kp, String szMsg, int timeout)
    {
        assert kp != KeypadSlot.KPNA;

        Stopwatch sw = new Stopwatch();
        sw.reset();

        Packet sn = null;
        while((sn = getKeySerial(kp)) == null && !aborted) {
            sendKeypadText(szMsg, kp);

            int left = timeout - sw.elapsedMillis();
            if(left <= 0)
                return null;

            synchronized(serialLock) {
                try { serialLock.wait(Math.min(left, 10000)); } catch(InterruptedException e) { }
            }
        }

        return sn;
    }
	
	/**
	 * pointer1 packs the slot ordinal in the low byte and the length above it, so ordinal 1 and
	 * length 8 give 0x0801. A reply shorter than length throws KeyChipException; a longer one is
	 * returned whole.
	 */
	public byte[] readKeyBytes(int nOpCode, int pointer, int length, KeypadSlot kp)
	{
		assert length > 0 && length <= 0xFF;
		
		ChipPacket pkt = new ChipPacket(HandHeldCommand.cHHAccessKey);
		pkt.pointer1 = kp.ordinal() | (length << 8);
		pkt.pointer2 = pointer;
		pkt.status = nOpCode;
		
		pkt = sendPacket(pkt);
		if(pkt.data == null || pkt.data.length < length)
			throw new KeyChipException("expected " + length + " bytes but got " +
					(pkt.data != null ? pkt.data.length : 0));
		
		return pkt.data;
	}
	
	public void writeKeyBytes(int nOpCode, int pointer, byte[] data, KeypadSlot kp)
	{
		ChipPacket pkt = new ChipPacket(HandHeldCommand.cHHAccessKey);
		pkt.pointer1 = kp.ordinal() | (data.length << 8);
		pkt.pointer2 = pointer;
		pkt.status = nOpCode;
		pkt.data = data;
		
		sendPacket(pkt);
	}
	
	/**
	 * Writes one chunk with opcode 20 at a 16-bit offset.
	 */
	private void writeKeyChunk(int pointer, byte[] data, KeypadSlot kp)
	{
		assert data.length > 0 && data.length <= 0xFF;
		
		ChipPacket pkt = new ChipPacket(HandHeldCommand.cHHAccessKey);
		pkt.pointer1 = kp.ordinal() | (data.length << 8);
		pkt.pointer2 = pointer;
		pkt.status = 20;
		
		pkt.data = data;
		sendPacket(pkt);
	}
	
	/**
	 * Sends the bank number that uploadUsbKeyFirmware changes at each 65536-byte offset boundary;
	 * the second byte packs banktype in the low nibble and ver above it.
	 */
	private void selectKeyBank(int currbank, int banktype, int ver, KeypadSlot kp)
	{
		ChipPacket pkt = new ChipPacket(HandHeldCommand.cHHAccessKey);
		pkt.data = new byte[2];
		pkt.pointer1 = kp.ordinal() | (pkt.data.length << 8);
		pkt.pointer2 = 0x8008;
		pkt.status = 0;
		
		pkt.data[0] = (byte)(currbank & 0xFF);
		pkt.data[1] = (byte)(banktype | (ver << 4));
		sendPacket(pkt);
	}
	
	/**
	 * Set only during uploadUsbKeyFirmware and cleared in its finally block; readKeypadStatus
	 * checks it.
	 */
	boolean firmwareLoading;
	public final boolean isFirmwareLoading()
	{
		return firmwareLoading;
	}
	
	/**
	 * Chooses the upload path by the slot's kind: 108 to 110 prepare the image and send it as a
	 * key file, 111 writes it through KeyChipAccess, 113 streams it in bank chunks, and any other
	 * kind throws. Each path ends with the wait message and a sleep.
	 */
	public void loadFirmware(KeypadSlot kp, Packet fwslot, byte[] data)
	{
		switch(fwslot.getKind()) {
		case 108:
		case 109:
		case 110:
			data = prepareFirmware(data, fwslot);
			sendKeypadText(MessageBundle.get("nkp.key_fw_upgrading"), kp);
			Strings.sleep(125);
			writeThenReadFile(data, kp);
			
			sendKeypadText(MessageBundle.get("nkp.wait"), kp);
			Strings.sleep(9000);
			break;
			
		case 111:
			KeyChipAccess kca = new KeyChipAccess(this, kp);
			Stopwatch sw = new Stopwatch();
			sw.reset();
			kca.writeFirmwareImage(data);
			System.out.println(sw.elapsedMillis() + "ms");
			
			sendKeypadText(MessageBundle.get("nkp.wait"), kp);
			Strings.sleep(20000);
			break;
		
		case 113:
			uploadUsbKeyFirmware(kp, data);
			break;
			
		default:
			throw new UnsupportedOperationException("Firmware loading PID " + fwslot.getKind() + " not implemented");
		}
	}
	
	/**
	 * Unwhitens with a fixed key and checks the check value, overwrites 8 bytes with random
	 * values, sets byte 0, recomputes the check over all but the last two bytes, then whitens
	 * again with the little-endian key from the slot's bytes.
	 */
	private static byte[] prepareFirmware(byte[] data, Packet fwslot)
	{
		data = Checksum.whitenCopy(data, 2032913468418974276L, data.length, 1);
		if(!Checksum.verifyCheck(data, data.length))
			throw new RuntimeException("Corrupt firmware for " + fwslot.getKind());
		
		Random r = new Random();
		int pos;
		
		// For kind 110 the random bytes are contiguous at 44 + 0x7AF8, i.e. 31524 to 31531;
		// otherwise they fill every second byte from 44 + 0x1F98 * 2, i.e. 16220, 16222 up to
		// 16234.
		if(fwslot.getKind() == 110) {
			pos = (0x7AF8);
			for(int i = 0; i < 8; i++)
				data[44 + pos + i] = (byte)r.nextInt();
		} else {
			pos = (0x1F98);
			for(int i = 0; i < 8; i++)
				data[44 + pos * 2 + i * 2] = (byte)r.nextInt();
		}
		
		data[0] = 0x32;
		data = Checksum.appendCheck(data, data.length - 2);
		Checksum.whiten(data, Bytes.readLittleEndianLong(fwslot.bytes), data.length, 1);
		return data;
	}
	
	/**
	 * The file must be exactly 131586 bytes. Bytes 256 to 131583 are sent in 64-byte chunks, 2052
	 * in all, and with a bank per 65536 bytes of offset banks 0, 1 and 2 are each selected once.
	 */
	private void uploadUsbKeyFirmware(KeypadSlot kp, byte[] data)
	{
		if(data.length != 131586)
			throw new RuntimeException("Wrong USB Key firmware file length");
				
		
		Stopwatch sw = new Stopwatch();
		
		// Shown before firmwareLoading is set, so this status query runs and stores the bytes
		// later reused by readKeypadStatus.
		showMessage(MessageBundle.get("nkp.busy"));
		firmwareLoading = true;
		try {
			int pos, off, l, b, currbank = -1;
			pos = 256;
			off = 0;
			byte[] outdata = new byte[64];
			final int SIZE = 131584;
			
			while(pos < SIZE) {
				l = 64;
				if((pos + l) > SIZE)
					l = SIZE - pos;
				
				if(l != outdata.length)
					outdata = new byte[l];
				
				System.arraycopy(data, pos, outdata, 0, l);

				b = off >> 16;
				if(b != currbank) {
					selectKeyBank(b, 0, 0, kp);
					currbank = b;
				}

				writeKeyChunk(off & 0xFFFF, outdata, kp);
				
				// Progress is shown on the first chunk and then after 2.5 s or more; pos 65792
				// gives 65536 / 131584 * 100, shown as 50. A single digit gets a leading space.
				if(!sw.isRunning() || sw.elapsedMillis() >= 2500) {
					String p = Integer.toString(Math.round((float)(pos - 256) / SIZE * 100));
					if(p.length() == 1)
						p = " " + p;
					
					sendKeypadText(MessageBundle.format("nkp.key_fw_progress", p), kp);
					sw.reset();
				}
				
				pos += l;
				off += l;
			}
			
			sendKeypadText(MessageBundle.get("nkp.wait"), kp);
			Strings.sleep(12000);
		} finally { firmwareLoading = false; }
	}
			
	public KeyFileReader getKstFile(KeypadSlot kp)
	{
		ChipPacket pkt = new ChipPacket(HandHeldCommand.cHHGetKSTFile);
		pkt.status = kp.ordinal();
		// A random value from 0 to 65534.
		pkt.pointer1 = (int)(Math.random() * 0xFFFF);
		
		ChipPacket r;
		synchronized(lock) {
			r = sendPacket(pkt);
		}
		
		return new KeyFileReader(r.data);
	}
    
    /**
     * Clears the slot's verify flag, then requests pieces until done. Each reply's pointer1 must
     * equal the bytes received so far and its pointer2 gives the total; a reply with pointer1 at
     * or past the total ends it. For a total of 500 in 248-byte pieces the replies start at 0, 248
     * and 496, then 500 ends.
     */
    private byte[] downloadKeyFile(String syncCode, DLoadFlag flags, KeypadSlot kp)
    {
    	assert syncCode.equals("Yes, I'm synchronized");
    	
    	getKeypadResult(kp).clear();
    	int currptr = 0;

        ChipPacket pkt = new ChipPacket(HandHeldCommand.cHHGetKVTFile);
        pkt.status = kp.ordinal();

        // Flags go only in the first request; later requests zero serverID and nodeID.
        if(flags != null) {
            pkt.pointer2 = 2;
            pkt.serverID = flags.code;
            pkt.nodeID = 50;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream(4 * 1024);
        int numPackets = 0;

        while(true) {
            ChipPacket r = sendPacket(pkt, 4000);

            if(r.pointer1 != currptr)
                throw new DormerexException("response->Pointer1 != currptr");

            if(currptr >= r.pointer2) // all done?
                return stream.toByteArray();

            currptr += r.data.length;
            try {
				stream.write(r.data);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

            pkt.pointer2 = r.pointer2;
            pkt.pointer1 = currptr;
            pkt.serverID = 0;
            pkt.nodeID = 0;

            numPackets++;
            // Up to 200 data replies are accepted before this throws.
            if(numPackets > 200)
                throw new DormerexException("Exceeded max packets when downloading key file");
        }
    }

    /**
     * Sends data in pieces of up to 248 bytes, each with its offset in pointer1 and the total in
     * pointer2, so 600 bytes go as 248, 248 and 104. Empty data sends nothing.
     */
    private void uploadKeyFile(String syncCode, byte[] data, KeypadSlot kp)
    {
    	assert syncCode.equals("Yes, I'm synchronized");
        ChipPacket pkt = new ChipPacket(HandHeldCommand.cHHSendKCGFile);
        pkt.status = kp.ordinal();
        pkt.pointer2 = data.length;

        int currptr = 0;
        while(currptr < data.length) {
        	// split file into chunks of max 248 bytes / packet
            pkt.pointer1 = currptr;
            int l = 240 + 8;
            if(currptr + l > data.length)
                l = data.length - currptr;

            // The buffer is reused and reallocated only when a piece of a different size, such as
            // the shorter last one, needs it.
            if(pkt.data == null || pkt.data.length != l)
            	pkt.data = new byte[l];

            System.arraycopy(data, currptr, pkt.data, 0, pkt.data.length);
            currptr += l;

            sendPacket(pkt, 4000);
        }
    }

    public byte[] getEventFile(KeypadSlot kp)
    {
    	synchronized(lock) {
    		return downloadKeyFile("Yes, I'm synchronized", DLoadFlag.bDLSDLoadEvent, kp);
    	}
    }

    public byte[] getLListFile(KeypadSlot kp)
    {
    	synchronized(lock) {
    		return downloadKeyFile("Yes, I'm synchronized", DLoadFlag.bDLSDLoadLList, kp);
    	}
    }

    public byte[] getGmkFile(KeypadSlot kp)
    {
    	synchronized(lock) {
    		return downloadKeyFile("Yes, I'm synchronized", DLoadFlag.bDLSDLoadGMKBytes, kp);
    	}
    }

    /**
     * After the download, whitening with the key serial from kst covers all but the last 14 bytes,
     * and the parsed extraData is returned.
     */
    public byte[] getKeyScheduleFile(KeypadSlot kp, KeyFileReader kst)
    {
    	byte[] buf;
    	synchronized(lock) {
    		buf = downloadKeyFile("Yes, I'm synchronized", DLoadFlag.bDLSDLoadKSch, kp);
    	}
    	
    	Checksum.whiten(buf, Bytes.readLittleEndianLong(kst.keySerial.bytes),
    			buf.length - 14, 0);
    	
    	return new KeyFileReader(buf).extraData;
    }

    /**
     * Holding lock across both steps keeps another transfer from running between the upload and
     * the download.
     */
    public byte[] writeThenReadFile(byte[] data, KeypadSlot kp)
    {
        byte[] buf;
        
        synchronized(lock) {
	        uploadKeyFile("Yes, I'm synchronized", data, kp);
	        buf = downloadKeyFile("Yes, I'm synchronized", null, kp);
        }
        
        return buf;
    }

    /**
     * Waits on the slot's flag 10 s at a time while the key stays present; once it is removed,
     * allows 250 ms more. Throws unless the flag yields true.
     */
    public void verifyKey(KeypadSlot kp, Token key)
    {
        WaitableFlag flag = getKeypadResult(kp);
        Boolean r = null;

        while((r = flag.awaitValue(10 * 1000)) == null) {
            if(!isKeyPresent(key, kp)) {
                r = flag.awaitValue(250);
                break;
            }
        }

        if(r == null || !r) // considered unsuccessful if wait timed out or returned false
            throw new KeyNotVerifiedException("Failed to verify " + key + " on keypad " + kp);
    }

    public WaitableFlag getKeypadResult(KeypadSlot kp)
    {
        return verifyResults[kp.ordinal() - 1];
    }

    private WaitableFlag[] verifyResults;
    
    private boolean aborted;
    private byte[] statusData;
    
    /**
     * True if any byte of the hub's message list equals the message code.
     */
    public boolean hasHhMessage(HandHeldMessage msg)
    {
    	byte[] msgs = sendPacket(new ChipPacket(HandHeldCommand.cHHGetHHMsg)).data;
    	
    	for(byte b : msgs)
    		if((b & 0xFF) == msg.code)
    			return true;
    	
    	return false;
    }
    
    /**
     * Reads 4 bytes at 0x81FB, up to 5 tries with 250 ms pauses, and compares them with a fixed
     * signature. Only KeyChipException is retried; after 5 failures the last one is rethrown.
     */
    public boolean hasSmrtSignature(KeypadSlot kp)
    {
    	int retries = 0;
    	KeyChipException err = null;
    	
    	while(retries < 5) {
	    	if(retries > 0)
	    		Strings.sleep(250);
	    	
	    	try {
		    	byte[] dat = readKeyBytes(1, 0x81FB, 4, kp);
		        return dat[0] == 0x53 && dat[1] == 0x4D && dat[2] == 0x52 && dat[3] == 0x54;
	    	} catch(KeyChipException e) {
	    		err = e;
	    	}
	    	
	    	retries++;
    	}
    	
    	throw err;
    }

}
