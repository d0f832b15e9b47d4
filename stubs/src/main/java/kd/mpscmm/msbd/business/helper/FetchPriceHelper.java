// Stand-in for the platform's FetchPriceHelper, written from its callers.
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.PriceList;

/**
 * Prices whole transfer bills out of the price list (PriceList): by each entry's material and
 * supplier, the purchase org the bills are grouped by, and the bill's business date.
 */
public class FetchPriceHelper {

	private static final String HEADER_DATE = "biztime";
	private static final String ENTRY = "billentry";
	private static final String MATERIAL = "material";
	private static final String SUPPLIER = "supplier";
	private static final List<String> RESULT_FIELDS = Arrays.asList("price", "priceandtax", "taxrateid", "taxrate");

	/**
	 * For each purchase org key (null included): success, and for each entry with a price the price
	 * fields under "<billId>$$<entryId>$$<field>" (price, priceandtax, taxrate, taxrateid).
	 */
	public static Map<Long, Map<String, Object>> integrationFetchPrice(Map<Long, List<DynamicObject>> billsByOrg, String entityKey, Map<String, Object> param) {
		Map<Long, Map<String, Object>> result = new HashMap<>(billsByOrg.size());
		for (Map.Entry<Long, List<DynamicObject>> orgBills : billsByOrg.entrySet()) {
			Map<String, Object> prices = new HashMap<>(16);
			prices.put("success", Boolean.TRUE);
			for (DynamicObject bill : orgBills.getValue()) {
				if (bill == null) {
					continue;
				}
				Object date = bill.get(HEADER_DATE);
				for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
					Map<String, Object> price = PriceList.findPrice(PriceList.toId(entry.get(MATERIAL)),
							PriceList.toId(entry.get(SUPPLIER)), orgBills.getKey(), date instanceof Date ? (Date) date : null);
					if (price != null) {
						String prefix = bill.getPkValue() + "$$" + entry.getPkValue() + "$$";
						price.forEach((field, value) -> prices.put(prefix + field, value));
					}
				}
			}
			result.put(orgBills.getKey(), prices);
		}
		return result;
	}

	/**
	 * The fields integrationFetchPrice reads and writes, under key 0: success, "header" and "entry"
	 * (the condition fields) and "allresult" (the price fields), as select paths of the bill.
	 * The set and flag are not used by the stand-in (callers pass an empty set and false).
	 */
	public static Map<Long, Map<String, Object>> fetchPriceConditonKey(Set<Long> orgIds, String entityKey, boolean flag) {
		Map<String, Object> keys = new HashMap<>(4);
		keys.put("success", Boolean.TRUE);
		keys.put("header", new ArrayList<>(Arrays.asList(HEADER_DATE)));
		keys.put("entry", new ArrayList<>(Arrays.asList(ENTRY + "." + MATERIAL, ENTRY + "." + SUPPLIER)));
		List<String> allResult = new ArrayList<>(RESULT_FIELDS.size());
		RESULT_FIELDS.forEach(field -> allResult.add(ENTRY + "." + field));
		keys.put("allresult", allResult);
		Map<Long, Map<String, Object>> result = new HashMap<>(2);
		result.put(0L, keys);
		return result;
	}

	/** As the three-argument form; the options are not used by the stand-in. */
	public static Map<Long, Map<String, Object>> fetchPriceConditonKey(Set<Long> orgIds, String entityKey, boolean flag, Map<String, Object> param) {
		return fetchPriceConditonKey(orgIds, entityKey, flag);
	}
}
