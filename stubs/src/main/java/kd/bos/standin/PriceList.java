// Stand-in for the platform's price lookup (the pricing application), written from its callers.
package kd.bos.standin;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Looks prices up in the stored pm_pricelist rows (material, supplier, org, price, priceandtax,
 * taxrateid, taxrate, effectdate, expdate), for QuoteService and FetchPriceHelper.
 * A row fits when its material is the given one, its supplier and org are empty or the given ones, and
 * the date (by day; today when none is given) lies from its effectdate to its expdate (either may be
 * empty). Of the fitting rows the one with a supplier beats one without, then one with an org, then
 * the later effectdate, then the earlier row in the store.
 */
public class PriceList {

	public static final String ENTITY = "pm_pricelist";

	/** The price fields of the best fitting row: price, priceandtax, taxrate and taxrateid (its id, when set); null when none fits. */
	public static Map<String, Object> findPrice(Long materialId, Long supplierId, Long orgId, Date date) {
		if (materialId == null || materialId.longValue() == 0L) {
			return null;
		}
		LocalDate day = toDay(date == null ? new Date() : date);
		DynamicObject best = null;
		for (DynamicObject row : DataStore.all(ENTITY)) {
			if (row.getLong("material") != materialId.longValue()
					|| !fits(row.getLong("supplier"), supplierId) || !fits(row.getLong("org"), orgId)) {
				continue;
			}
			Date effect = row.getDate("effectdate");
			Date expiry = row.getDate("expdate");
			if ((effect != null && toDay(effect).isAfter(day)) || (expiry != null && toDay(expiry).isBefore(day))) {
				continue;
			}
			if (best == null || better(row, best)) {
				best = row;
			}
		}
		if (best == null) {
			return null;
		}
		Map<String, Object> price = new LinkedHashMap<>(8);
		price.put("price", best.getBigDecimal("price"));
		price.put("priceandtax", best.getBigDecimal("priceandtax"));
		price.put("taxrate", best.getBigDecimal("taxrate"));
		long taxRateId = best.getLong("taxrateid");
		if (taxRateId != 0L) {
			price.put("taxrateid", taxRateId);
		}
		return price;
	}

	private static boolean fits(long rowValue, Long wanted) {
		return rowValue == 0L || (wanted != null && rowValue == wanted.longValue());
	}

	private static boolean better(DynamicObject row, DynamicObject best) {
		int bySupplier = Boolean.compare(row.getLong("supplier") != 0L, best.getLong("supplier") != 0L);
		if (bySupplier != 0) {
			return bySupplier > 0;
		}
		int byOrg = Boolean.compare(row.getLong("org") != 0L, best.getLong("org") != 0L);
		if (byOrg != 0) {
			return byOrg > 0;
		}
		Date rowEffect = row.getDate("effectdate");
		Date bestEffect = best.getDate("effectdate");
		return rowEffect != null && (bestEffect == null || rowEffect.after(bestEffect));
	}

	private static LocalDate toDay(Date date) {
		return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	/** A reference value as an id: a loaded object gives its pk, a number itself, anything else null. */
	public static Long toId(Object value) {
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return null;
	}
}
