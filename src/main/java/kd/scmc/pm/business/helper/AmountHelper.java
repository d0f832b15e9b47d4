/*
 * Fills in the missing price and the tax-inclusive amount of one line in an AmountInfo, in place.
 * Whether the tax-inclusive or the net price is the input is chosen by isTax. Derived values are
 * rounded half up, to the info's precisions.
 */
package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.scmc.pm.business.pojo.AmountInfo;
import kd.scmc.pm.enums.DiscountTypeEnum;

/**
 * Line amount calculation.
 */
public class AmountHelper {

	private static final BigDecimal HUNDRED = new BigDecimal("100");

	/**
	 * Completes the line's prices and its amount, in place, and returns the same object.
	 * <p>
	 * With tax (isTax) the given price is priceandtax and price = priceandtax / (1 + taxrate / 100);
	 * without tax the given price is price and priceandtax = price * (1 + taxrate / 100). The
	 * derived price is rounded to the price precision, half up. A discount by rate
	 * (DiscountTypeEnum.DISRATE) takes discountrate percent off the given price for the amount only;
	 * the prices themselves stay list prices.
	 * <p>
	 * amountandtax: with tax, qty * discounted priceandtax rounded to the amount precision; without
	 * tax, the amount qty * discounted price rounded to the amount precision plus the tax on it,
	 * also rounded. A missing qty, price, tax rate or discount rate counts as zero.
	 */
	public static AmountInfo getAmount(AmountInfo amountInfo) {
		int pricePrecision = amountInfo.getSettlePricePrecision();
		int amtPrecision = amountInfo.getSettleAmtPrecision();
		BigDecimal qty = nvl(amountInfo.getQty());
		// Dividing by 100 always gives an exact quotient, so divide needs no scale here and cannot
		// throw.
		BigDecimal taxRate = nvl(amountInfo.getTaxRate()).divide(HUNDRED);
		BigDecimal discount = BigDecimal.ZERO;
		if (DiscountTypeEnum.DISRATE.getValue().equals(amountInfo.getDiscountType())) {
			discount = nvl(amountInfo.getDiscountRate()).divide(HUNDRED);
		}
		// keep is the share of the price actually charged: a discount rate of 10 gives 0.9, and a
		// rate of 100 gives 0, which makes a free line with amountandtax 0.
		BigDecimal keep = BigDecimal.ONE.subtract(discount);

		if (amountInfo.isTax()) {
			BigDecimal priceAndTax = nvl(amountInfo.getPriceAndTax());
			// Example: priceandtax 113 and tax rate 13 give 113 / 1.13 = 100.0000000000 at the
			// default price precision of 10.
			BigDecimal price = priceAndTax.divide(BigDecimal.ONE.add(taxRate), pricePrecision, RoundingMode.HALF_UP);
			amountInfo.setPriceAndTax(priceAndTax);
			amountInfo.setPrice(price);
			// The discount applies to the amount only. Qty 2 at priceandtax 113 with a 10 %
			// discount gives 2 × 113 × 0.9 = 203.40.
			BigDecimal amountAndTax = qty.multiply(priceAndTax).multiply(keep).setScale(amtPrecision, RoundingMode.HALF_UP);
			amountInfo.setAmountAndTax(amountAndTax);
		} else {
			BigDecimal price = nvl(amountInfo.getPrice());
			BigDecimal priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate)).setScale(pricePrecision, RoundingMode.HALF_UP);
			amountInfo.setPrice(price);
			amountInfo.setPriceAndTax(priceAndTax);
			BigDecimal amount = qty.multiply(price).multiply(keep).setScale(amtPrecision, RoundingMode.HALF_UP);
			// Tax is rounded on its own before being added, so qty 3 at price 100 and rate 13
			// gives amount 300.00 plus tax 39.00, which is 339.00.
			BigDecimal tax = amount.multiply(taxRate).setScale(amtPrecision, RoundingMode.HALF_UP);
			amountInfo.setAmountAndTax(amount.add(tax));
		}
		return amountInfo;
	}

	private static BigDecimal nvl(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
