/*
 * Drives the pm_vmisettle screen over screen-test.json as the user and org set in RequestContext.
 * Covered: default dates and orgs on open, F7 filters, and the query that fills billentry with
 * what is left to settle. Also covered: quantity conversion, price and amount recalculation,
 * fetching prices, the refusals before a settle, and a settle that reaches the stored bills.
 */
package kd.scmc.pm.vmi.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.bos.standin.StandIn;

class VMISettlePluginTest {

	private static FormHost open(long userId, long orgId) {
		// Every open reloads the data, so a test that opens twice starts over each time.
		StandIn.reset();
		StandIn.loadData("screen-test.json");
		RequestContext.set(userId, orgId);
		return FormHost.open("pm_vmisettle");
	}

	/** Opened as user 1 in org 100, business dates December 2026, queried: rows entry 11, 12 (gift), 21 (negative). */
	private static FormHost queried() {
		FormHost h = open(1L, 100L);
		h.setValue("start_bizdate", day("2026-12-01"));
		h.setValue("end_bizdate", day("2026-12-31"));
		// A non-null return means the query ran. A refusal returns null and shows a tip.
		assertNotNull(h.invokeOperation("query"));
		return h;
	}

	private static Date day(String text) {
		// Midnight in the system zone, which is what the default dates are compared against.
		return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	private static List<Object> ids(Object collection) {
		// Multi-select org values are rows whose fbasedataid holds the chosen org, so the ids are
		// read from that key.
		return ((List<?>) collection).stream().map(r -> ((DynamicObject) r).getDynamicObject("fbasedataid").getPkValue()).toList();
	}

	private static String dec(FormHost h, String key, int row) {
		BigDecimal value = (BigDecimal) h.getValue(key, row);
		// stripTrailingZeros makes a value like 12.000 compare as "12". An empty cell stays null.
		return value == null ? null : value.stripTrailingZeros().toPlainString();
	}

	private static String lastTip(FormHost h) {
		// One FormHost keeps every tip shown, so the last one belongs to the most recent action.
		return h.getTips().get(h.getTips().size() - 1);
	}

	@Test
	void openDefaultsDatesAndPermittedOrgs() {
		FormHost h = open(1L, 100L);
		Date today = day(LocalDate.now().toString());
		assertFalse(((Date) h.getValue("start_bizdate")).before(today));
		assertFalse(((Date) h.getValue("end_bizdate")).before(today));
		assertEquals(List.of(100L), ids(h.getValue("recorglist")));
		assertEquals(List.of(200L), ids(h.getValue("purorglist")));
		// all-org permission: the current org only when it is an inventory unit
		assertEquals(List.of(100L), ids(open(2L, 100L).getValue("recorglist")));
		FormHost purOrg = open(2L, 200L);
		assertTrue(ids(purOrg.getValue("recorglist")).isEmpty());
		assertTrue(ids(purOrg.getValue("purorglist")).isEmpty());
	}

	@Test
	void f7Filters() {
		FormHost h = open(1L, 100L);
		assertEquals(List.of(100L), h.f7Pks("recorglist"));
		assertEquals(List.of(700L), h.f7Pks("supplier"));
		assertEquals(List.of("im_otheroutbill"), h.f7Pks("srcentityno"));
		h.setValue("settledate", day("2026-12-10"));
		// The tax-rate F7 offers a different row depending on settledate.
		assertEquals(List.of(13L), h.f7Pks("taxrateid"));
		h.setValue("settledate", day("2015-06-01"));
		assertEquals(List.of(17L), h.f7Pks("taxrateid"));
		h.setValue("recorglist", new Object[0]);
		// Once the inventory orgs are cleared, the supplier F7 refuses to open and tips instead.
		assertNull(h.f7("supplier"));
		assertEquals("请选择库存组织。", lastTip(h));
	}

	@Test
	void queryFillsWhatIsLeftToSettle() {
		FormHost h = queried();
		assertEquals(3, h.getModel().getEntryRowCount("billentry"));
		assertEquals(List.of(11L, 12L, 21L), List.of(h.getValue("billentryid", 0), h.getValue("billentryid", 1), h.getValue("billentryid", 2)));
		assertEquals("12", dec(h, "qty", 0));
		assertEquals("12", dec(h, "baseqty", 0));
		// Row 0 starts at qty 12, base 12 and aux 1, so 12 base units make one aux unit.
		assertEquals("1", dec(h, "auxqty", 0));
		assertEquals("-36", dec(h, "qty", 2));
		assertFalse(h.isEnabled("ispresent", 1));
		h.setValue("supplier", 701L);
		h.invokeOperation("query");
		// Supplier 701 narrows the result to one row, and the source-entity filter below narrows
		// it to two.
		assertEquals(1, h.getModel().getEntryRowCount("billentry"));
		h.setValue("supplier", null);
		h.setValue("srcentityno", new Object[] {"im_otheroutbill"});
		h.invokeOperation("query");
		assertEquals(2, h.getModel().getEntryRowCount("billentry"));
	}

	@Test
	void queryNeedsInventoryOrgAndDates() {
		FormHost h = open(1L, 100L);
		h.setValue("start_bizdate", null);
		assertNull(h.invokeOperation("query"));
		assertEquals("请录入“业务日期”。", lastTip(h));
		h.setValue("recorglist", new Object[0]);
		assertNull(h.invokeOperation("query"));
		// The second call still has no start date yet reports the org, so the org check runs
		// before the date check.
		assertEquals("请录入库存组织。", lastTip(h));
	}

	@Test
	void queryOverTheLimitAsksAndLoadsTheLimit() {
		StandIn.reset();
		StandIn.loadData("screen-test.json");
		DynamicObject bill = DataStore.get("pm_transferbill", 1L);
		// The 1000 added entries plus the three existing rows exceed the default limit of 1000.
		for (int i = 0; i < 1000; i++) {
			bill.getDynamicObjectCollection("billentry").addNew().set("qty", BigDecimal.ONE);
		}
		DataStore.save(bill);
		RequestContext.set(1L, 100L);
		FormHost h = FormHost.open("pm_vmisettle");
		h.setValue("start_bizdate", day("2026-12-01"));
		assertNull(h.invokeOperation("query"));
		assertEquals("查询结果数据量超过1000条，是否继续查询？", h.getConfirms().get(0).message);
		h.answerConfirm(MessageBoxResult.No);
		assertEquals(0, h.getModel().getEntryRowCount("billentry"));
		assertNull(h.invokeOperation("query"));
		h.answerConfirm(MessageBoxResult.Yes);
		// No leaves the grid empty. Yes loads exactly the limit.
		assertEquals(1000, h.getModel().getEntryRowCount("billentry"));
		// a purchase parameter above 1000 raises the limit
		DynamicObject param = BusinessDataServiceHelper.newDynamicObject("bos_sysparam");
		param.set("org", 200L);
		param.set("key", "vmisettlequerycount");
		param.set("value", "2000");
		DataStore.save(param);
		assertNotNull(h.invokeOperation("query"));
		assertEquals(1003, h.getModel().getEntryRowCount("billentry"));
	}

	@Test
	void qtyConvertsToBaseAndAuxByDirection() {
		FormHost h = queried();
		// Row 0 converts both ways: qty 6 at 12 per aux gives aux 0.5, and aux 2 gives qty 24. Row
		// 2 converts only from aux to base: qty -24 changes base, but aux keeps -3 (-36 / 12), and
		// aux -1 gives qty -12.
		h.setValue("qty", new BigDecimal("6"), 0); // both directions
		assertEquals("6", dec(h, "baseqty", 0));
		assertEquals("0.5", dec(h, "auxqty", 0));
		h.setValue("auxqty", new BigDecimal("2"), 0);
		assertEquals("24", dec(h, "qty", 0));
		assertEquals("24", dec(h, "baseqty", 0));
		h.setValue("qty", new BigDecimal("-24"), 2); // aux -> base only: aux stays
		assertEquals("-24", dec(h, "baseqty", 2));
		assertEquals("-3", dec(h, "auxqty", 2));
		h.setValue("auxqty", new BigDecimal("-1"), 2);
		assertEquals("-12", dec(h, "qty", 2));
		// A column filled at once: row 0 already holds 12, row 1 (6) still converts.
		h.setValue("qty", new BigDecimal("12"), 0);
		h.fill("qty", new BigDecimal("12"), 0, 1);
		assertEquals("12", dec(h, "baseqty", 1));
	}

	@Test
	void pricesAndAmountsRecalculateAndGiftIsFree() {
		FormHost h = queried();
		h.setValue("qty", new BigDecimal("10"), 0);
		assertEquals("10", dec(h, "price", 0));
		// qty 10 at price 10 gives amountandtax 113, so priceandtax is 11.3.
		assertEquals("113", dec(h, "amountandtax", 0));
		h.setValue("ispresent", true, 0);
		assertEquals("0", dec(h, "amountandtax", 0));
		h.setValue("ispresent", false, 0);
		h.setValue("taxrateid", 17L, 0);
		assertEquals("17", dec(h, "taxrate", 0));
		// With taxrate 17, priceandtax stays 11.3 and price becomes 11.3 / 1.17 = 9.6581196581.
		assertEquals("9.6581196581", dec(h, "price", 0));
		h.setValue("istax", false, 0);
		h.setValue("price", new BigDecimal("10"), 0);
		// With istax off, the entered price drives the tax price: 10 × 1.17 = 11.7, and the amount
		// is 10 × 11.7 = 117.
		assertEquals("11.7", dec(h, "priceandtax", 0));
		assertEquals("117", dec(h, "amountandtax", 0));
	}

	@Test
	void gainPrice() {
		FormHost h = queried();
		assertNull(h.invokeOperation("gainprice"));
		assertEquals("请选择需要取价的分录行。", lastTip(h));
		h.selectRows("billentry", 0, 1);
		assertNull(h.invokeOperation("gainprice"));
		assertEquals("请填写结算信息中的结算日期。", lastTip(h));
		h.setValue("settledate", day("2026-12-10"));
		h.invokeOperation("gainprice");
		assertEquals(List.of("选中的物料取价成功。"), h.getSuccesses());
		assertEquals("10", dec(h, "price", 1));
		assertEquals("0", dec(h, "amountandtax", 1));
		// Row 0 settles 12 at 11.3, giving 135.6. The gift row gets price 10 but keeps amount 0.
		assertEquals("135.6", dec(h, "amountandtax", 0));
		h.selectRows("billentry", 2);
		h.invokeOperation("gainprice");
		assertEquals("选中的物料没有维护价格。", lastTip(h));
	}

	@Test
	void settleRefusals() {
		FormHost h = queried();
		assertNull(h.invokeOperation("settlement"));
		assertEquals("请选择待结算记录。", lastTip(h));
		h.selectRows("billentry", 1, 2);
		assertNull(h.invokeOperation("settlement"));
		// Rows are reported 1-based, so selected index 2 is the 3rd row. The message starts with a
		// line break.
		assertEquals("\r\n请填写待结算记录中的第3行的单价，含税单价。", h.getMessages().get(0).text);
		h.setValue("price", new BigDecimal("5"), 2);
		assertNull(h.invokeOperation("settlement"));
		assertEquals("请填写结算日期。", lastTip(h));
		h.setValue("settledate", day("2026-12-04"));
		assertNull(h.invokeOperation("settlement"));
		// 2026-12-04 is earlier than the latest bookkeeping date among the selected rows.
		assertTrue(lastTip(h).contains("小于待结算记录中记账日期的最大值"));
		h.setValue("settledate", day("2026-12-10"));
		h.setValue("qty", new BigDecimal("1"), 2);
		assertNull(h.invokeOperation("settlement"));
		assertTrue(lastTip(h).startsWith("待结算记录第[3]行"));
		h.setValue("qty", new BigDecimal("-37"), 2);
		// Row 2 has -36 left, so both 1 and -37 are refused.
		assertNull(h.invokeOperation("settlement"));
		h.setValue("qty", new BigDecimal("13"), 0);
		h.selectRows("billentry", 0);
		assertNull(h.invokeOperation("settlement"));
		assertTrue(lastTip(h).startsWith("待结算记录第[1]行"));
		DynamicObject bill = DataStore.get("pm_transferbill", 1L);
		bill.getDynamicObjectCollection("billentry").get(0).set("joinbaseqty", new BigDecimal("13"));
		DataStore.save(bill);
		// The stored entry changed after the query, so the settle refuses and asks for a fresh
		// query.
		assertNull(h.invokeOperation("settlement"));
		assertEquals("所结算的数据已经变化，请重新查询后进行结算。", lastTip(h));
	}

	@Test
	void settleSelectedRowsThroughTheSettleService() {
		FormHost h = queried();
		h.setValue("settledate", day("2026-12-10"));
		h.setValue("qty", new BigDecimal("6"), 0);
		h.setValue("taxrateid", 17L, 0);
		// The screen's amount is captured before settling and compared with the purchase-in, so it
		// must be carried over unchanged.
		String amount = dec(h, "amountandtax", 0);
		h.selectRows("billentry", 0);
		assertNotNull(h.invokeOperation("settlement"));
		assertEquals(List.of("结算成功。"), h.getSuccesses());
		// A successful settle clears the settled rows from the grid.
		assertEquals(0, h.getModel().getEntryRowCount("billentry"));
		DynamicObject entry = DataStore.get("pm_transferbill", 1L).getDynamicObjectCollection("billentry").get(0);
		// joinqty reads 18 after settling 6, so the entry already had 12 joined before this
		// settle.
		assertEquals("18", entry.getBigDecimal("joinqty").stripTrailingZeros().toPlainString());
		List<DynamicObject> records = DataStore.all("pm_vmisettlerecord");
		assertEquals(1, records.size());
		assertEquals("A", records.get(0).getString("settleresult"));
		assertEquals(11L, records.get(0).getDynamicObjectCollection("billentry").get(0).getLong("srcbillentryid"));
		DynamicObject purIn = DataStore.all("im_purinbill").get(0);
		DynamicObject purInEntry = purIn.getDynamicObjectCollection("billentry").get(0);
		assertEquals(700L, purIn.getLong("supplier"));
		assertEquals(17L, purInEntry.getLong("taxrateid"));
		assertEquals("17", purInEntry.getBigDecimal("taxrate").stripTrailingZeros().toPlainString());
		assertEquals("11.3", purInEntry.getBigDecimal("priceandtax").stripTrailingZeros().toPlainString());
		assertEquals(amount, purInEntry.getBigDecimal("amountandtax").stripTrailingZeros().toPlainString());
	}
}
