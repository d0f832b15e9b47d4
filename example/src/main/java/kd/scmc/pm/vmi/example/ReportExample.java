/*
 * Opens the pm_vmi_consumrpt report form as user 1 at org 100 and walks through four steps. It
 * shows the defaults, runs a query with purorg cleared, runs a query with purorg and a range set,
 * then clicks row 0's material hyperlink. The form shown by that click is read back as a
 * ReportShowParameter and then opened and queried as the detail report. All values go through
 * show, which prints base data as "id name", dates as yyyy-MM-dd, and anything else, null
 * included, through String.valueOf.
 */
package kd.scmc.pm.vmi.example;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.report.ReportShowParameter;
import kd.bos.standin.FormHost;
import kd.bos.standin.StandIn;

/**
 * Consumption summary report (pm_vmi_consumrpt, VmiConSumRptPlugin): open, a refused query, a query
 * over a date range, and the drill-down from a row's material into the detail report it opens.
 */
public class ReportExample {

    /**
     * These filter keys are read back from the drill-down's FilterInfo to show which filter values
     * the click passed on.
     */
    private static final String[] FILTER_KEYS = {"invorg", "purorg", "supplier", "material", "project", "warehouse", "startdate", "enddate"};

    public static void run() {
        StandIn.reset();
        StandIn.loadData("example/data/report.json");
        RequestContext.set(1L, 100L);
        System.out.println("== open pm_vmi_consumrpt as user 1, login org 100");
        FormHost report = FormHost.open("pm_vmi_consumrpt");
        System.out.println("defaults: invorg=" + show(report.getValue("invorg")) + ", purorg=" + show(report.getValue("purorg"))
                + ", startdate=" + show(report.getValue("startdate")) + ", enddate=" + show(report.getValue("enddate")));

        System.out.println("\n== query without a purchase org");
        // purorg is cleared before this query, and the result of query plus the tips it collected
        // show how the form responds.
        report.setValue("purorg", null);
        boolean ran = report.query();
        System.out.println("query ran: " + ran + ", tips: " + report.getTips());

        System.out.println("\n== query 2026-11-01 .. 2026-11-30, invorg 100, purorg 200 (T006 is a draft; T002's first entry is 2 boxes of 100)");
        // purorg is given as the id 200. start and end dates are parsed by date().
        report.setValue("purorg", 200L);
        report.setValue("startdate", date("2026-11-01"));
        report.setValue("enddate", date("2026-11-30"));
        ran = report.query();
        System.out.println("query ran: " + ran);
        int i = 0;
        for (DynamicObject row : report.getReportRows()) {
            System.out.println("row " + i++ + ": " + columns(row));
        }

        System.out.println("\n== click row 0's material");
        report.clickHyperLink("reportlistap", "entry_material", 0);
        // Takes the last form the report showed, which is the one the click just opened. The cast
        // throws ClassCastException if that form is not a ReportShowParameter.
        ReportShowParameter shown = (ReportShowParameter) report.getShownForms().get(report.getShownForms().size() - 1);
        System.out.println("opened form: " + shown.getFormId() + " (" + shown.getOpenStyle().getShowType() + ")");
        FilterInfo filter = shown.getQueryParam().getFilter();
        for (String key : FILTER_KEYS) {
            System.out.println("  filter " + key + " = " + show(filter.getValue(key)));
        }
        for (Map.Entry<String, Object> param : shown.getCustomParams().entrySet()) {
            System.out.println("  custom param " + param.getKey() + " = " + show(param.getValue()));
        }

        System.out.println("\n== open the shown " + shown.getFormId() + " and query it");
        // Opens a new host from the shown parameter, so the detail report starts with the filter
        // and custom params printed above.
        FormHost detail = FormHost.open(shown, null);
        System.out.println("query ran: " + detail.query());
        for (DynamicObject row : detail.getReportRows()) {
            System.out.println("  " + row.getString("entry_billno") + " " + show(row.get("entry_biztime")) + ": " + columns(row));
        }
    }

    /**
     * One row's columns for printing. stripTrailingZeros with toPlainString turns 200.00 into 200,
     * and a null entry_qty would throw NullPointerException.
     */
    private static String columns(DynamicObject row) {
        return "invorg=" + show(row.get("entry_invorg")) + ", purorg=" + show(row.get("entry_purorg"))
                + ", supplier=" + show(row.get("entry_supplier")) + ", material=" + show(row.get("entry_material"))
                + ", project=" + show(row.get("entry_project")) + ", qty=" + row.getBigDecimal("entry_qty").stripTrailingZeros().toPlainString();
    }

    private static String show(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            return obj.getPkValue() + " " + obj.getString("name");
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return String.valueOf(value);
    }

    /**
     * Parses in the default time zone. SimpleDateFormat is lenient by default, so out-of-range
     * fields roll over instead of failing. ParseException is rethrown unchecked with the text.
     */
    private static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
