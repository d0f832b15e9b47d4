/*
 * Maps each VMI settlement operation to a one-letter code and a localized display name loaded
 * through the bridge; the record plugin uses these names to fill the operation label into its tip
 * messages.
 */
package kd.scmc.pm.vmi.common.enums;

import kd.scmc.pm.enums.MultiLangEnumBridge;

public enum VMISettleOpEnum {
	
	SETTLE(new MultiLangEnumBridge("结算","VMISettleOpEnum_0","scmc-pm-vmi"), "A"),
	RETRY(new MultiLangEnumBridge("结算重试","VMISettleOpEnum_1","scmc-pm-vmi"), "B"), 
	REVERSE(new MultiLangEnumBridge("反结算","VMISettleOpEnum_2","scmc-pm-vmi"), "C"),
	RETURN(new MultiLangEnumBridge("结算回退","VMISettleOpEnum_3","scmc-pm-vmi"), "D");
	
	private MultiLangEnumBridge bridge = null;
	private String value;

	private VMISettleOpEnum(MultiLangEnumBridge bridge, String value) {
		this.bridge = bridge;
		this.value = value;
	}

	public String getName() {
		return this.bridge.loadKDString();
	}

	public String getValue() {
		return this.value;
	}
	
	/**
	 * Scans the constants in declaration order and returns the localized name of the first
	 * matching code, or null when no code matches; a null argument throws NullPointerException at
	 * the equals call.
	 */
	public static String getName(String value) {
		String name = null;
		VMISettleOpEnum[] items = values();
		int length = items.length;
		for (int i = 0; i < length; ++i) {
			VMISettleOpEnum item = items[i];
			if (value.equals(item.getValue())) {
				name = item.getName();
				break;
			}
		}
		return name;
	}
}
