/*
 * Packet types for the key protocol. Each carries the 16-bit number that SmartProtocol writes into
 * a packet header and compares with the type of a reply.
 */
package com.dormerex.nga.gen2;

import proguard.annotation.KeepClassMemberNames;

@KeepClassMemberNames
enum PacketType {
	GetBasicInfo(0xff20),

	Confirm(0xff02),
	BadPacket(0xff01),
	ErrorCode(0xff03),
	ErrorMsg(0xff04),

	Echo(0xff08),

	clockGet(0xff0d),
	clockSet(0xff0e),

	BytecodeFileCreate(0xff0f),
	BytecodeFileAppend(0xff10),
	BytecodeFileCommit(0xff11),
	BytecodeFileExec(0xff12),

	GetScriptVersion(0xff17),

	HttpReady(0xff30),
	HttpGetRequestBody(0xff31),
	HttpGotResponse(0xff32),
	HttpGotResponseBody(0xff33),
	HttpFail(0xff34),

	SmartResendResponse(0xff39),
	ErrSmartPacketNotReceived(0xff3a),
	ErrSmartResponseCorrupted(0xff3b),

	SoftReset(0xff41),
	WriteKeyFirmware(0xff45),

	// custom packets

	CustGetKeyAccount(7),
	CustKeyExpiration(0x21),
	CustSetTimeZoneInfo(0x22);


	/**
	 * sendPacket sends this as two little-endian bytes, and it is matched against
	 * lastResponseType, so the custom values and the 0xff range share one number space.
	 */
	public final int value;
	PacketType(int value) {
		this.value=value;
	}
}
