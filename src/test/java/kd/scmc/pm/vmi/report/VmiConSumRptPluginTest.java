/*
 * Drives the report form pm_vmi_consumrpt through FormHost on fixture data: defaults on open,
 * required-filter checks and summed rows on query, F7 lookups limited to permitted orgs and to the
 * chosen inventory org, dependants cleared on org change, and the material link to the detail
 * report.
 */
package kd.scmc.pm.vmi.report;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportShowParameter;
import kd.bos.standin.FormHost;
import kd.bos.standin.StandIn;

class VmiConSumRptPluginTest {

	/**
	 * Every open wipes and reloads the store and logs user 1 into the given org, so a second open
	 * within one test starts fresh.
	 */
	private static FormHost open(long orgId) {
		StandIn.reset();
		StandIn.loadData("report/consumrpt.json");
		RequestContext.set(1L, orgId);
		return FormHost.open("pm_vmi_consumrpt");
	}

	/** Opened at org 100 (purorg defaults to 200), queried 2026-11-01..2026-11-20. */
	private static FormHost queried() throws Exception {
		FormHost r = open(100L);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		r.setValue("startdate", f.parse("2026-11-01"));
		r.setValue("enddate", f.parse("2026-11-20"));
		assertTrue(r.query());
		return r;
	}

	/**
	 * Builds a row key as inv/pur/supplier/material/project=qty; an empty reference reads as 0
	 * through getLong, which gives the /0 project in the second expected row.
	 */
	private static String row(DynamicObject r) {
		return r.getLong("entry_invorg") + "/" + r.getLong("entry_purorg") + "/" + r.getLong("entry_supplier") + "/"
				+ r.getLong("entry_material") + "/" + r.getLong("entry_project") + "=" + r.getBigDecimal("entry_qty").intValue();
	}

	@Test
	void querySumsAuditedBaseQuantitiesPerOrgSupplierMaterialProject() throws Exception {
		List<String> rows = new ArrayList<>();
		// 205 is T1's 5 plus T2's 200, the two entries that the detail test below lists for this
		// row.
		queried().getReportRows().forEach(r -> rows.add(row(r)));
		// T2 at 15:30 on the end date counts (2 boxes, 200 base units); T3 after it, T4 of org 101,
		// T5 of purorg 201 and the draft T6 do not
		assertEquals(List.of("100/200/300/400/500=205", "100/200/300/401/0=3"), rows);
	}

	@Test
	void verifyQueryRefusesWithoutInvOrgPurOrgOrDates() throws Exception {
		FormHost r = queried();
		r.setValue("startdate", null);
		assertFalse(r.query());
		// Date and purorg are now both missing, yet the tip is the purchase-org one: the checks
		// run invorg, purorg, then dates, and stop at the first failure.
		r.setValue("purorg", null);
		assertFalse(r.query());
		r.setValue("invorg", null);
		assertFalse(r.query());
		assertEquals(List.of("请选择日期。", "请选择采购组织。", "请选择库存组织。"), r.getTips());
	}

	@Test
	void f7RefusedWithoutInvOrgAndOrgsLimitedToPermitted() {
		FormHost r = open(100L);
		assertEquals(List.of(100L, 101L), r.f7Pks("invorg"));
		// The first purorg lookup fills this page cache key; the second lookup returns the same
		// list once the key is set.
		assertNull(r.getPageCache().get("hasPermissionPurOrg"));
		assertEquals(List.of(200L), r.f7Pks("purorg"));
		assertNotNull(r.getPageCache().get("hasPermissionPurOrg"));
		assertEquals(List.of(200L), r.f7Pks("purorg"));
		ListShowParameter supplier = r.f7("supplier");
		assertEquals("100", supplier.getCustomParam("useOrg"));
		assertFalse(supplier.isShowApproved());
		assertEquals(List.of(300L), r.f7Pks("supplier")); // 301 was created by org 101
		assertEquals(List.of(600L), r.f7Pks("warehouse"));
		// With no inventory org, each of the four dependent F7s is refused and adds the same tip.
		r.setValue("invorg", null);
		for (String key : List.of("supplier", "material", "project", "warehouse")) {
			assertNull(r.f7(key), key);
		}
		assertEquals(Collections.nCopies(4, "请选择库存组织。"), r.getTips());
	}

	@Test
	void invOrgChangeClearsDependants() {
		FormHost r = open(100L);
		List<String> keys = List.of("supplier", "material", "project", "warehouse");
		long[] pks = {300L, 400L, 500L, 600L};
		for (int i = 0; i < 4; i++) {
			r.setValue(keys.get(i), pks[i]);
		}
		r.setValue("purorg", null);
		assertNotNull(r.getValue("supplier"));
		r.setValue("invorg", 101L);
		keys.forEach(k -> assertNull(r.getValue(k), k));
	}

	@Test
	void materialLinkOpensDetailWithRowValues() throws Exception {
		FormHost r = queried();
		// Only the material column links; a click on the supplier shows nothing.
		r.clickHyperLink("reportlistap", "entry_supplier", 0);
		assertTrue(r.getShownForms().isEmpty());
		// Row 1 has no project, so the filter holds null for it and the custom params leave it
		// out, beside the hyperlinkFromSumPpt marker.
		r.clickHyperLink("reportlistap", "entry_material", 1);
		ReportShowParameter p = (ReportShowParameter) r.getShownForms().get(0);
		assertEquals("pm_vmi_condetailrpt", p.getFormId());
		assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
		FilterInfo f = p.getQueryParam().getFilter();
		assertEquals(List.of(100L, 200L, 300L, 401L), List.of(f.getValue("invorg"), f.getValue("purorg"), f.getValue("supplier"), f.getValue("material")));
		assertNull(f.getValue("project"));
		assertEquals(Map.of("hyperlinkFromSumPpt", "hyperlinkFromSumPpt", "invorg", 100L, "purorg", 200L, "supplier", 300L, "material", 401L),
				p.getCustomParams());
	}

	@Test
	void detailReportOpenedFromMaterialLinkListsTheRowsEntries() throws Exception {
		FormHost r = queried();
		r.clickHyperLink("reportlistap", "entry_material", 0);
		// The shown parameter opens as its own host, and its query lists the entries behind
		// summary row 0.
		FormHost d = FormHost.open(r.getShownForms().get(0), null);
		assertTrue(d.query());
		List<String> rows = new ArrayList<>();
		d.getReportRows().forEach(x -> rows.add(x.getString("entry_billno") + ":" + row(x)));
		assertEquals(List.of("T1:100/200/300/400/500=5", "T2:100/200/300/400/500=200"), rows);
	}

	@Test
	void openDefaultsOrgsToLoginOrgOrFirstPermittedAndDatesToToday() {
		FormHost r = open(101L);
		assertEquals(101L, ((DynamicObject) r.getValue("invorg")).getPkValue());
		assertEquals(200L, ((DynamicObject) r.getValue("purorg")).getPkValue());
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		assertEquals(today.getTime(), r.getValue("startdate"));
		assertEquals(today.getTime(), r.getValue("enddate"));
		// Org 102 is not permitted, so invorg falls back to the first permitted org, 100; after a
		// reset with no data, invorg is null.
		assertEquals(100L, ((DynamicObject) open(102L).getValue("invorg")).getPkValue());
		StandIn.reset();
		assertNull(FormHost.open("pm_vmi_consumrpt").getValue("invorg"));
	}
}
