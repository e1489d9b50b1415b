/*
 * Static helpers for billing: mapping game pay points to billing codes and building order IDs.
 */
package com.torririo.popstar;

import java.util.Date;

public class Util {

	public static String getNameByIndex(int index) {
		return "";
	}

	/**
	 * Pay point 14 gives "001"; any unlisted point, such as 12, falls back to "010".
	 */
	public static String getBillingIndex(int payPoint) {
		String ret = "";
		switch (payPoint) {
		case 11:
			ret = "006";
			break;
		case 13:
			ret = "005";
			break;
		case 14:
			ret = "001";
			break;
		case 15:
			ret = "002";
			break;
		case 16:
			ret = "003";
			break;
		case 17:
			ret = "004";
			break;
		case 18:
			ret = "007";
			break;
		case 19:
			ret = "008";
			break;
		case 20:
			ret = "009";
			break;
		default:
			ret = "010";
			break;

		}
		return ret;

	}

	public static String getPriceByIndex(int index) {
		return "";
	}


	public static String getOrderID() {
		return "popstaryinhe" + new Date().getTime();
	}
}
