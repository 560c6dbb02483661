/*
 * Unchecked exception whose user-facing text is the "nkp.mission_denied" bundle message.
 */
package com.dormerex.nga;

import com.dormerex.nga.hardware.UserMessageSource;
import com.dormerex.nga.misc.MessageBundle;

public class MissionDeniedException extends RuntimeException implements UserMessageSource
{
	@Override
	public String getUserMessage() {
		return MessageBundle.get("nkp.mission_denied");
	}
}
