/*
 * Converts a quantity from one unit of a material to another, using bd_measureunitconv rows. A
 * single query finds rows in either direction. Each usable row is turned around to match the
 * requested direction, and a row of the material itself is preferred over a general one.
 */
package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Quantity conversion between the units of a material.
 * <p>
 * Conversion rates live in bd_measureunitconv: one row says that 1 fromunit = numerator / denominator
 * tounit, for one material master or, with the material master empty, for every material. A row is
 * used in both directions (the reverse rate is denominator / numerator); a row of the material wins
 * over a general one.
 */
public class BillQtyAndUnitHelper {

	private static final String UNIT_CONV = "bd_measureunitconv";
	/**
	 * Ten decimal places are kept during the division; trailing zeros are stripped afterwards.
	 */
	private static final int CONV_SCALE = 10;

	/**
	 * The quantity in destUnit of srcQty in srcUnit for the material master: srcQty itself when both
	 * units are the same, null when srcQty or a unit is missing or no rate links the two units.
	 */
	public static BigDecimal getDesQtyConv(Long materialMasterId, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject destUnit) {
		if (srcQty == null || srcUnit == null || destUnit == null) {
			return null;
		}
		Object srcUnitId = srcUnit.getPkValue();
		Object destUnitId = destUnit.getPkValue();
		// When both units are the same, no rate is looked up and srcQty comes back unchanged,
		// scale included.
		if (srcUnitId.equals(destUnitId)) {
			return srcQty;
		}
		BigDecimal[] rate = getRate(materialMasterId, srcUnitId, destUnitId);
		if (rate == null) {
			return null;
		}
		// Example: a row 1 box = 12 / 1 pcs turns 5 boxes into 60 pcs. Read in reverse, it turns
		// 30 pcs into 30 × 1 / 12 = 2.5 boxes.
		BigDecimal desQty = srcQty.multiply(rate[0]).divide(rate[1], CONV_SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
		// stripTrailingZeros turns 60 into 6E+1, whose scale is -1; setScale(0) brings it back to
		// plain 60.
		return desQty.scale() < 0 ? desQty.setScale(0) : desQty;
	}

	/** {numerator, denominator} from srcUnit to destUnit; the material's own rows first, then the general ones. */
	private static BigDecimal[] getRate(Long materialMasterId, Object srcUnitId, Object destUnitId) {
		// One query covers both from→to and to→from, so a single row can serve either direction.
		QFilter units = new QFilter("fromunit", "=", srcUnitId).and(new QFilter("tounit", "=", destUnitId))
				.or(new QFilter("fromunit", "=", destUnitId).and(new QFilter("tounit", "=", srcUnitId)));
		List<DynamicObject> rows = QueryServiceHelper.query(UNIT_CONV, "materialmaster,fromunit,numerator,denominator", units.toArray());
		BigDecimal[] general = null;
		for (DynamicObject row : rows) {
			BigDecimal numerator = row.getBigDecimal("numerator");
			BigDecimal denominator = row.getBigDecimal("denominator");
			// Rows with a missing or zero numerator or denominator are skipped, so the later
			// division never divides by zero.
			if (numerator == null || denominator == null || numerator.signum() == 0 || denominator.signum() == 0) {
				continue;
			}
			// A row stored in the opposite direction has its numerator and denominator swapped,
			// giving the reverse rate.
			BigDecimal[] rate = srcUnitId.equals(row.get("fromunit")) ? new BigDecimal[] {numerator, denominator} : new BigDecimal[] {denominator, numerator};
			long master = row.getLong("materialmaster");
			// The first row of the requested material returns at once. Of the general rows
			// (material master read as 0), only the first is kept as a fallback. Rows of other
			// materials are ignored.
			if (materialMasterId != null && master == materialMasterId.longValue()) {
				return rate;
			}
			if (master == 0L && general == null) {
				general = rate;
			}
		}
		return general;
	}
}
