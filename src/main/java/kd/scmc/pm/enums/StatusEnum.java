/*
 * Maps bill status names to the one-letter codes stored in billstatus.
 */
package kd.scmc.pm.enums;

/**
 * Bill status codes, stored in billstatus.
 */
public enum StatusEnum {

	/** 已审核 (audited). */
	AUDIT("C");

	private String value;

	private StatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}
