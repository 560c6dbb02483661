/*
 * Shows vacuum progress on the hub chip until stopRequested is set or 120 rounds pass, pausing
 * through Strings.sleep(10000) each round; the percent is the file's current length over dbSize,
 * capped at 99.
 */
package com.dormerex.nga;

import com.dormerex.nga.misc.MessageBundle;
import com.dormerex.util.Strings;

import java.io.File;

class DbVacuumThread extends Thread
{
	public File dbFile;
	public int dbSize;
	public volatile boolean stopRequested;

	@Override
	public void run()
	{
		int timeout = 120;

		while ((stopRequested == false) && (timeout > 0)) {
			timeout--;

			int pct = 0;
			int fSize = (int)dbFile.length();
			if (fSize > 0) {
				pct = (int)((double)fSize / (double)dbSize * 100.0);
				if (pct >= 100)
					pct = 99;
			}

			App.instance.hubChip.showMessage(MessageBundle.format("nkp.db_vacuum", pct));

			Strings.sleep(10000);
		}
	}
}
