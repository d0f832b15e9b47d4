/*
 * Holds the discount type code that AmountHelper compares with an AmountInfo's discountType to
 * decide whether the discount rate applies.
 */
package kd.scmc.pm.enums;

/**
 * How a line is discounted, stored in discounttype.
 */
public enum DiscountTypeEnum {

	/** 折扣率(%): a percentage off the price; rate 100 makes a free (gift) line. */
	DISRATE("A");

	private String value;

	private DiscountTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}
