/*
 * Lists lock features, each with one bit of a feature mask, decides from a device's kind and
 * subtype whether it supports each feature, and converts between feature sets and masks.
 */
package com.dormerex.device.protocol;

import com.dormerex.code.Packet;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;

public enum LockFeature {

	LOCKLIST_DUPLICATES(1),

	FIXED_USE_SCHEDULES(2),

	LOCK_DOWNLOADING(4),

	LOCK_PROGRAMMING(8),

	TEMPORARY_ACTIVATION(16),

	MULTIKEY_ENHANCED_SECURITY(32);

	public final int mask;

	private LockFeature(final int mask) {
		this.mask = mask;
	}

	/**
	 * Version rules per feature. For example, kind 102 needs subtype 18 or more for
	 * LOCKLIST_DUPLICATES, and FIXED_USE_SCHEDULES follows the same rule but never allows kind
	 * 114. The flags argument does not affect the result.
	 */
	public boolean supportsVersion(final int kind, final int subtype, final int flags) {

		if (this == LOCKLIST_DUPLICATES) {
			return (kind > 102) || ((kind == 102) && (subtype >= 18));

		} else if (this == FIXED_USE_SCHEDULES) {
			return ((kind > 102) || ((kind == 102) && (subtype >= 18))) && (kind != 114);

		} else if (this == LOCK_DOWNLOADING) {
			return (kind > 105) || ((kind == 105) && (subtype >= 20));

		} else if (this == LOCK_PROGRAMMING) {
			return (kind == 102) || ((kind == 105) && (subtype > 20)) || (kind >= 106);

		} else if (this == TEMPORARY_ACTIVATION) {
			return (kind == 110) || ((kind == 108) && (subtype >= 11)) || ((kind == 109) && (subtype >= 9));

		} else if (this == MULTIKEY_ENHANCED_SECURITY) {
			return ((kind == 108) && (subtype >= 16)) || ((kind == 109) && (subtype >= 12)) || (kind > 109);
		}

		return false;
	}

	public boolean supports(final Packet packet) {
		return supportsVersion(packet.getKind(), packet.getSubtype(), packet.getFlags());
	}

	/**
	 * A feature is included only when all its mask bits are set; for example, mask 5 gives
	 * LOCKLIST_DUPLICATES and LOCK_DOWNLOADING.
	 */
	public static EnumSet fromMask(final int mask) {

		EnumSet result = EnumSet.noneOf(LockFeature.class);

		for (LockFeature feature : LockFeature.values()) {
			if ((feature.mask & mask) == feature.mask) {
				result.add(feature);
			}
		}

		return result;
	}

	/**
	 * Masks are added, not ORed, so a feature that appears twice in a list adds its bit twice.
	 */
	public static int toMask(final Collection features) {

		int result = 0;

		for (Iterator iterator = features.iterator(); iterator.hasNext();) {
			result += ((LockFeature) iterator.next()).mask;
		}

		return result;
	}
}
