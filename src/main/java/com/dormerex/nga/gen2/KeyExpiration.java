package com.dormerex.nga.gen2;

import org.joda.time.LocalDateTime;

/**
 * A Gen2 key's expiry, as the key reports it (CustKeyExpiration).
 */
public class KeyExpiration {
	public boolean farFuture;   // the key never expires
	public boolean expired;
	public LocalDateTime expiresAt;
}
