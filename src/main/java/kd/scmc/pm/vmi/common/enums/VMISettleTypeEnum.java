/*
 * Lists the three settle types, each with a localized name and a one-letter code. Stored codes are
 * compared with getValue(), as VMIAsyncSettle does with REALTIME's "B", while VMISettleFactory
 * switches on the constant itself.
 */
package kd.scmc.pm.vmi.common.enums;

import kd.scmc.pm.enums.MultiLangEnumBridge;

/**
 * Settlement types, each with a localized name and a one-letter stored code. "B" is the code
 * handed to the asynchronous settle after a transfer bill is audited, so it stands for real time.
 */
public enum VMISettleTypeEnum {

	MANUAL(new MultiLangEnumBridge("手工结算","VMISettleTypeEnum_0","scmc-pm-vmi"), "A"),
	REALTIME(new MultiLangEnumBridge("实时结算","VMISettleTypeEnum_1","scmc-pm-vmi"), "B"),
	CYCLE(new MultiLangEnumBridge("周期结算","VMISettleTypeEnum_2","scmc-pm-vmi"), "C");

	private MultiLangEnumBridge bridge = null;
	private String value;

	private VMISettleTypeEnum(MultiLangEnumBridge bridge, String value) {
		this.bridge = bridge;
		this.value = value;
	}

	public String getName() {
		return this.bridge.loadKDString();
	}

	public String getValue() {
		return this.value;
	}

}
