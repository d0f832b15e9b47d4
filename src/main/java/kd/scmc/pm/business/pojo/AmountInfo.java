/*
 * Carries one line's quantity, prices, rates and precisions into AmountHelper.getAmount. The same
 * object comes back with both prices and amountandtax set. Which of price and priceAndTax is the
 * input depends on tax; the other one is overwritten.
 */
package kd.scmc.pm.business.pojo;

import java.math.BigDecimal;

/**
 * Input and output of a line amount calculation (AmountHelper.getAmount). Rates are percentages:
 * a tax rate of 13 means 13 %, a discount rate of 100 means free.
 */
public class AmountInfo {

	/**
	 * Chooses the input price: true reads priceAndTax and derives price, false does the reverse.
	 */
	private boolean tax;
	private BigDecimal qty;
	private BigDecimal price;
	private BigDecimal priceAndTax;
	/**
	 * Stored as a percentage; getAmount treats null as 0, giving equal net and tax-inclusive
	 * prices.
	 */
	private BigDecimal taxRate;
	/**
	 * Used only when discountType equals DiscountTypeEnum.DISRATE's value; otherwise ignored.
	 */
	private BigDecimal discountRate;
	private String discountType;
	/**
	 * Output only: getAmount always overwrites it, so any value set beforehand is lost.
	 */
	private BigDecimal amountAndTax;
	/**
	 * The derived price is rounded to this many places, half up.
	 */
	private int settlePricePrecision = 10;
	/**
	 * Both the amount and the separately rounded tax use this many places.
	 */
	private int settleAmtPrecision = 2;

	/** Whether priceandtax (tax included) is the given price; otherwise price is. */
	public boolean isTax() {
		return tax;
	}

	public void setTax(boolean tax) {
		this.tax = tax;
	}

	public BigDecimal getQty() {
		return qty;
	}

	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public BigDecimal getPriceAndTax() {
		return priceAndTax;
	}

	public void setPriceAndTax(BigDecimal priceAndTax) {
		this.priceAndTax = priceAndTax;
	}

	public BigDecimal getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(BigDecimal taxRate) {
		this.taxRate = taxRate;
	}

	public BigDecimal getDiscountRate() {
		return discountRate;
	}

	public void setDiscountRate(BigDecimal discountRate) {
		this.discountRate = discountRate;
	}

	public String getDiscountType() {
		return discountType;
	}

	public void setDiscountType(String discountType) {
		this.discountType = discountType;
	}

	public BigDecimal getAmountAndTax() {
		return amountAndTax;
	}

	public void setAmountAndTax(BigDecimal amountAndTax) {
		this.amountAndTax = amountAndTax;
	}

	/** Decimal places of the derived unit price; 10 when not set. */
	public int getSettlePricePrecision() {
		return settlePricePrecision;
	}

	public void setSettlePricePrecision(int settlePricePrecision) {
		this.settlePricePrecision = settlePricePrecision;
	}

	/** Decimal places of the amounts; 2 when not set. */
	public int getSettleAmtPrecision() {
		return settleAmtPrecision;
	}

	public void setSettleAmtPrecision(int settleAmtPrecision) {
		this.settleAmtPrecision = settleAmtPrecision;
	}
}
