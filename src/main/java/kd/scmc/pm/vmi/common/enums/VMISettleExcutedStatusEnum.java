/*
 * Lists the two executed states of a transfer bill entry, each with a localized name and a
 * one-letter stored code. VMIServiceImpl compares EXCUTION's getValue() with
 * billentry.excutedstatus.
 */
package kd.scmc.pm.vmi.common.enums;

import kd.scmc.pm.enums.MultiLangEnumBridge;

/**
 * Executed status of a transfer bill entry (billentry.excutedstatus). An entry is in execution
 * while virtual bills of a settlement exist for it but are not all audited; settle queries skip
 * such entries and the retry picks them up.
 */
public enum VMISettleExcutedStatusEnum {

	UNEXCUTED(new MultiLangEnumBridge("未执行","VMISettleExcutedStatusEnum_0","scmc-pm-vmi"), "A"),
	EXCUTION(new MultiLangEnumBridge("执行中","VMISettleExcutedStatusEnum_1","scmc-pm-vmi"), "B");

	private MultiLangEnumBridge bridge = null;
	private String value;

	private VMISettleExcutedStatusEnum(MultiLangEnumBridge bridge, String value) {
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
