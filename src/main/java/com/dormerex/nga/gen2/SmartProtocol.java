/*
 * Runs request/response exchanges with the key in one keypad slot through the KeypadHub byte
 * interface. transact frames a packet with sendPacket, reads the reply with readResponse, and
 * retries after communication failures, calling reconnectToKey between attempts to confirm the
 * same key serial is still present. readResponse records the reply's type in lastResponseType,
 * which transact and checkResponseType then compare with the expected type. packetSent tells
 * transact whether a failed attempt needs a resend or only a new read. This state is kept on the
 * instance across calls.
 */
package com.dormerex.nga.gen2;

import com.dormerex.code.Token;
import com.dormerex.nga.ErrorLogger;
import com.dormerex.nga.KeypadSlot;
import com.dormerex.nga.DormerexException;
import com.dormerex.nga.hardware.KeyChipException;
import com.dormerex.nga.hardware.KeyCommFailedException;
import com.dormerex.nga.hardware.KeyGoneException;
import com.dormerex.nga.hardware.KeypadHub;
import com.dormerex.util.Bytes;

public class SmartProtocol {
	private final KeypadHub hardware;
	private final KeypadSlot slot;
	private final ErrorLogger logger;
	private final Token expectedKey;
	/**
	 * Reply type from the last readResponse call; it is -1 when the read failed before the header
	 * was parsed.
	 */
	private int lastResponseType;
	private boolean packetSent;   // set just before the final chunk of a packet is written


	public SmartProtocol(KeypadHub hardware, KeypadSlot slot, Token expectedKey, ErrorLogger logger) {
		this.hardware=hardware;
		this.slot=slot;
		this.logger=logger;
		this.expectedKey=expectedKey;
	}


	/**
	 * The packet is recNum (2 bytes LE), the type value (2 bytes LE), the data, then a two-byte
	 * Fletcher-16 over everything before it. With 100 data bytes, the 106-byte packet goes out as
	 * 64 bytes at offset 0 and then 42 bytes at 0x8000|64.
	 */
	private void sendPacket(PacketType type, int recNumIn, byte[] data) {
		packetSent=false;
		int len=(data==null)?0:data.length;
		byte[] sndPacket=new byte[len+4+2];
		System.arraycopy(Bytes.toLittleEndianBytes(recNumIn), 0, sndPacket, 0, 2);
		System.arraycopy(Bytes.toLittleEndianBytes(type.value), 0, sndPacket, 2, 2);

		if (len>0) System.arraycopy(data, 0, sndPacket, 4, data.length);

		byte[] fletcher=Bytes.fletcher16(sndPacket,0,4+len);
		sndPacket[len+4]=fletcher[0];
		sndPacket[len+4+1]=fletcher[1];

		// written in 64-byte chunks; the last chunk's offset is flagged with 0x8000
		int offset=0;
		// The test is strictly greater than 64, so a packet of 64 bytes or less, including the
		// six-byte packet with no data, is written as one final chunk.
		while (sndPacket.length-offset>64) {
			byte[] chunk=Bytes.copyOfRange(sndPacket, offset, offset+64);
			hardware.writeKeyBytes(0x34, offset, chunk, slot);
			offset+=64;
		}
		byte[] lastChunk=Bytes.copyOfRange(sndPacket, offset, sndPacket.length);
		// Set before the last write, so if that write throws, transact assumes the key may have
		// the packet and only reads again instead of resending.
		packetSent=true;
		hardware.writeKeyBytes(0x34, 0x8000|offset, lastChunk, slot);
	}

	/**
	 * Restores the interrupt flag instead of throwing, so the retry loops keep running after an
	 * interrupt.
	 */
	private void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// reconnect to the same key serial.
	// throws KeyChipException if it fails
	private void reconnectToKey() {
		// Makes up to five serial reads 250 ms apart. A different serial ends the loop at once
		// with KeyCommFailedException, and a vanished key is reported the same way.
		KeyChipException lastEx=null;
		for (int i=0; i<5; i++) {
			if (i>0) {
				logger.debug("reconnectToKey: attempt "+(i+1));
				sleep(250);
			}
			try {
				Token token=hardware.readKeySerial(slot).toToken();
				if (!token.equals(expectedKey)) {
					lastEx=new KeyCommFailedException();
					break;
				}
				logger.debug("reconnectToKey: success");
				return;
			} catch (KeyChipException ex) {
				lastEx=ex;
			}
		}

		if (lastEx instanceof KeyGoneException) {
			// reported as a communication failure
			lastEx=new KeyCommFailedException();
		}

		throw lastEx;
	}


	/**
	 * Makes up to four attempts; each one after the first starts with a 500 ms pause and
	 * reconnectToKey, whose failure propagates directly. Returns the payload as soon as the reply
	 * type equals respType.
	 */
	public byte[] transact(PacketType type, int recNum, int respType, byte[] params, boolean corrupted_retry) {
		KeyChipException lastEx=new KeyCommFailedException();
		boolean send_flag=true;

		for (int i=0; i<4; i++) {
			if (i>0) {
				sleep(500);
				reconnectToKey();
				logger.warning(type.name()+": retry attempt "+(i+1));
			}
			try {
				if (send_flag) {
					send_flag=false;
					packetSent=false;
					sendPacket(type, recNum, params);
				}

				if (send_flag) continue;

				byte[] resp=readResponse(recNum);
				if (lastResponseType!=respType) {
					// The key reports it did not receive the packet, so the next attempt resends
					// it.
					if (lastResponseType==PacketType.ErrSmartPacketNotReceived.value) {
						logger.debug(type.name()+": ErrSmartPacketNotReceived");
						send_flag=true;
						continue;
					}

					if (lastResponseType==PacketType.ErrSmartResponseCorrupted.value) {
						logger.debug(type.name()+": ErrSmartResponseCorrupted");
						// Without corrupted_retry the loop ends, and the last stored exception is
						// thrown; that is KeyCommFailedException if nothing else was caught.
						if (!corrupted_retry) break;
						send_flag=true;
						continue;
					}

					// Throws for every other mismatched type, naming the error the key sent when
					// there is one.
					checkResponseType(type, resp, respType);
					continue;
				}

				if (i>0) logger.debug(type.name()+": success on attempt "+(i+1));
				return resp;
			} catch (KeyChipException ex) {
				lastEx=ex;
				logger.debug(type.name()+": "+ex.toString());
				// Resends only if the failure came before the final chunk was written; otherwise
				// the next attempt just reads again.
				if (!packetSent) send_flag=true;
			}
		}

		if (lastEx instanceof KeyGoneException) {
			lastEx=new KeyCommFailedException();
		}

		throw lastEx;
	}


	/**
	 * A 64-byte first read holds len, checksum and type as little-endian shorts at bytes 0, 2 and
	 * 4, where len counts the type plus the payload. If len fits in the rest of that read, the
	 * payload is taken directly. Otherwise the remainder is read in pieces of up to 64 bytes: for
	 * len 150 that is 60 bytes from the first read, then 64 bytes at offset 60 and 26 bytes at
	 * offset 124.
	 */
	private byte[] readResponse(int recNum) {
		lastResponseType=-1;

		byte[] resp=hardware.readKeyBytes(0x31, recNum, 64, slot);
		int len=Bytes.littleEndianShort(resp[0], resp[1]);
		// Rejected before any frame buffer is allocated.
		if (len>7000) throw new DormerexException("insane response size");
		int chkSum=Bytes.littleEndianShort(resp[2], resp[3]);
		lastResponseType=Bytes.littleEndianShort(resp[4], resp[5]);
		if (len<=resp.length-4) {
			verifyChecksum(chkSum, resp, 4, len);
			byte[] data=new byte[len-2];
			System.arraycopy(resp, 6, data, 0, data.length);
			return data;
		}

		byte[] frame=new byte[len];
		int offs=resp.length-4;
		System.arraycopy(resp, 4, frame, 0, offs);

		while (offs<frame.length) {
			int chunkLen=frame.length-offs;
			if (chunkLen>64) chunkLen=64;
			resp=hardware.readKeyBytes(0x41, offs, chunkLen, slot);
			System.arraycopy(resp, 0, frame, offs, chunkLen);
			offs+=chunkLen;
		}

		// The checksum covers the two type bytes as well, which are then dropped from the returned
		// payload.
		verifyChecksum(chkSum, frame, 0, frame.length);
		resp=new byte[frame.length-2];
		System.arraycopy(frame, 2, resp, 0, resp.length);
		return resp;
	}

	/**
	 * Every branch throws. ErrorCode text starts after four leading bytes, while ErrorMsg text
	 * starts at byte 0.
	 */
	private void checkResponseType(PacketType type, byte[] resp, int respType) {
		if (lastResponseType==PacketType.BadPacket.value)
			throw new DormerexException(type.name()+": SPT_BadPacket");
		else if (lastResponseType==PacketType.ErrorMsg.value) {
			String errorMsg=readString(resp, 0);
			throw new DormerexException(type.name()+": "+errorMsg);
		} else if (lastResponseType==PacketType.ErrorCode.value) {
			String infoMsg=readString(resp, 4);
			throw new DormerexException(type.name()+": "+infoMsg);
		} else {
			String errorMsg=String.format("%s: wrong response type 0x%X (expected 0x%X)", type.name(), lastResponseType, respType);
			throw new DormerexException(errorMsg);
		}
	}

	private static void verifyChecksum(int expected, byte[] buf, int offset, int len) {
		byte[] fletcher=Bytes.fletcher16(buf, offset, len);
		int computed=Bytes.littleEndianShort(fletcher[0], fletcher[1]);
		if (computed!=expected)
			throw new DormerexException("FletcherCheckSum Failed");
	}

	/**
	 * Reads up to the first zero byte or the end of the array and decodes the bytes with the
	 * platform default charset.
	 */
	private static String readString(byte[] resp, int offs) {
		int len=0;
		for (int i=offs; i<resp.length; i++) {
			if (resp[i]==0) break;
			len++;
		}
		
		if (len>0)
			return new String(resp, offs, len);
		
		return "";
	}

}
