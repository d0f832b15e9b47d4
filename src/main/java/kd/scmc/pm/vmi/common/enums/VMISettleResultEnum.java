/*
 * Maps each settlement result to the one-letter code kept in a record's settleresult field and to
 * a localized name; the record plugin compares these codes against that field to decide which
 * operations a record may run.
 */
package kd.scmc.pm.vmi.common.enums;

import kd.scmc.pm.enums.MultiLangEnumBridge;

public enum VMISettleResultEnum {
	
	SETTLESCUESS(new MultiLangEnumBridge("结算成功","VMISettleResultEnum_0","scmc-pm-vmi"), "A"), 
	SETTLEFAIL(new MultiLangEnumBridge("结算失败","VMISettleResultEnum_1","scmc-pm-vmi"), "B"), 
	REVERSEFAIL(new MultiLangEnumBridge("反结算失败","VMISettleResultEnum_2","scmc-pm-vmi"), "C"),
	/**
	 * Codes do not follow declaration order, since F and G are declared before D and E, so the
	 * order of values() is not the order of the codes.
	 */
	RETURNEFAIL(new MultiLangEnumBridge("回退失败","VMISettleResultEnum_5","scmc-pm-vmi"), "F"),
	RETURNSUCCESS(new MultiLangEnumBridge("回退成功","VMISettleResultEnum_6","scmc-pm-vmi"), "G"),
	REVERSESUCCESS(new MultiLangEnumBridge("反结算成功","VMISettleResultEnum_3","scmc-pm-vmi"), "D"),
	WARNNING(new MultiLangEnumBridge("警告","VMISettleResultEnum_4","scmc-pm-vmi"), "E");
	
	private MultiLangEnumBridge bridge = null;
	private String value;

	private VMISettleResultEnum(MultiLangEnumBridge bridge, String value) {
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
	 * Returns the localized name for a code by linear scan, or null for an unknown code; a null
	 * argument throws NullPointerException.
	 */
	public static String getName(String value) {
		String name = null;
		VMISettleResultEnum[] items = values();
		int length = items.length;
		for (int i = 0; i < length; ++i) {
			VMISettleResultEnum item = items[i];
			if (value.equals(item.getValue())) {
				name = item.getName();
				break;
			}
		}
		return name;
	}

}
