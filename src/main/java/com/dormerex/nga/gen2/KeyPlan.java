package com.dormerex.nga.gen2;

import com.dormerex.nga.DormerexException;

class KeyPlan {
	/**
	 * Filled by splitting the server's comma-separated Plan string.
	 */
	String[] plans;
	public int accountId;
	public String vaultName;
	public KeyPlan() {
	}


	// account status is indicated by the first entry of 'plans'
	// checked values are:
	//   "DENY_ACCOUNT_DISABLED"
	//   "DENY_ACCOUNT_NOT_FOUND"
	public void checkAccountStatus() {
		// Expects plans to be set and non-empty; any status not listed here passes without error.
		String plan0=plans[0];
		String disabled="DENY_ACCOUNT_DISABLED";
		if (plan0.compareTo(disabled)==0) {
			throw new DormerexException("Account is disabled");
		}

		String notFound="DENY_ACCOUNT_NOT_FOUND";
		if (plan0.compareTo(notFound)==0) {
			throw new DormerexException("Account not found");
		}

	}
}
