// Stand-in for the platform's QuoteService (the pricing application's service), written from its callers.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pricing service the settle form calls through DispatchServiceHelper ("scmc/plat/QuoteService").
 * It first tells which form fields it needs, then prices the rows built from them out of the price
 * list (PriceList) by material, supplier, the org the rows are keyed by, and the settle date.
 */
public class QuoteService {

	/** Header field of the settle form: the date prices must be valid on. */
	public static final String HEADER_DATE = "settledate";
	/** Entry fields of the settle form: the row's seq (names the result keys), material and supplier. */
	public static final String ENTRY_SEQ = "billentry.seq";
	public static final String ENTRY_MATERIAL = "billentry.material";
	public static final String ENTRY_SUPPLIER = "billentry.entrysupplier";

	/** For each org: success, and the header and entry field paths each row of quoteByMap must carry. */
	public Map<Long, Map<String, Object>> queryMapKeyIgnoreExp(Long[] orgIds, String formId) {
		Map<Long, Map<String, Object>> result = new HashMap<>(orgIds.length);
		for (Long orgId : orgIds) {
			Map<String, Object> keys = new HashMap<>(4);
			keys.put("success", Boolean.TRUE);
			keys.put("header", new ArrayList<>(Arrays.asList(HEADER_DATE)));
			keys.put("entry", new ArrayList<>(Arrays.asList(ENTRY_SEQ, ENTRY_MATERIAL, ENTRY_SUPPLIER)));
			result.put(orgId, keys);
		}
		return result;
	}

	/**
	 * For each org: success, and for each row with a price the price fields under
	 * "0$$0$$<seq>$$<field>" (price, priceandtax, taxrate, taxrateid). Rows without a price add nothing.
	 */
	public Map<Long, Map<String, Object>> quoteByMap(Map<Long, List<Map<String, Object>>> quoteInfoMap, String formId) {
		Map<Long, Map<String, Object>> result = new HashMap<>(quoteInfoMap.size());
		for (Map.Entry<Long, List<Map<String, Object>>> orgRows : quoteInfoMap.entrySet()) {
			Map<String, Object> prices = new HashMap<>(16);
			prices.put("success", Boolean.TRUE);
			for (Map<String, Object> row : orgRows.getValue()) {
				Object date = row.get(HEADER_DATE);
				Map<String, Object> price = PriceList.findPrice(PriceList.toId(row.get(ENTRY_MATERIAL)),
						PriceList.toId(row.get(ENTRY_SUPPLIER)), orgRows.getKey(), date instanceof Date ? (Date) date : null);
				if (price != null) {
					price.forEach((field, value) -> prices.put("0$$0$$" + row.get(ENTRY_SEQ) + "$$" + field, value));
				}
			}
			result.put(orgRows.getKey(), prices);
		}
		return result;
	}
}
