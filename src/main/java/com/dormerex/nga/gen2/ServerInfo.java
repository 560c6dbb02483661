/*
 * Holds the default account name and a two-number key firmware version for each product id, both
 * built from the getServerInfo JSON reply.
 */
package com.dormerex.nga.gen2;

import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonObject;

import java.util.HashMap;
import java.util.Map;

class ServerInfo {
	public String defaultAccountName;
	public Map firmwareByProductId;

	public ServerInfo(JsonObject jo) {
		firmwareByProductId=new HashMap(8);

		JsonObject firmware=jo.getObject("keyFirmwareByProductID");
		for (String k : firmware.keySet()) {
			// The first character of each key is dropped before parsing, so a key "x12" maps
			// product 12 to the first two ints of its array; a non-numeric remainder throws
			// NumberFormatException.
			int productId=Integer.parseInt(k.substring(1));
			JsonArray ja=firmware.getArray(k);
			int[] version={ ja.getInt(0),ja.getInt(1) };
			firmwareByProductId.put(productId,version);
		}

		defaultAccountName=jo.getString("defaultAccountName");

	}
}
