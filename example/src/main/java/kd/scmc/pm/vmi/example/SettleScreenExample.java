/*
 * Drives the pm_vmisettle form as user 1 at org 100. It reads the defaults and F7 options, queries
 * transfer entries over a range, edits a row's qty, gains prices for selected rows, and settles
 * selected rows twice: first refused with a qty above what is left, then accepted. Afterwards it
 * prints the settle records, purchase-in bills and transfer entries from the store. A second form
 * then queries after 1000 entries are added to bill 2, reaching a confirmation that is answered
 * Yes. The form's tips and successes lists only grow, so their sizes are saved before the settles,
 * and subList prints only what each settle added.
 */
package kd.scmc.pm.vmi.example;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.bos.standin.StandIn;

/**
 * Issue 4: the VMI settle form as a buyer uses it. Opens pm_vmisettle on example/data/screen.json,
 * shows its defaults and F7 lists, queries the transfer bills, edits a quantity, gains prices and
 * settles two rows; one settle is refused (a qty above what is left).
 */
public class SettleScreenExample {

    /**
     * Columns printed for each grid row by printGrid, in this order.
     */
    private static final String[] COLUMNS = {"billno", "billentryid", "material", "unit", "qty", "baseqty", "auxqty",
            "joinqty", "ispresent", "istax", "price", "priceandtax", "taxrate", "amountandtax"};

    public static void run() {
        StandIn.reset();
        StandIn.loadData("example/data/screen.json");
        RequestContext.set(1L, 100L);

        FormHost h = FormHost.open("pm_vmisettle");
        System.out.println("== open (user 1, org 100)");
        System.out.println("start/end business date: " + day(h.getValue("start_bizdate")) + " / " + day(h.getValue("end_bizdate")));
        System.out.println("inventory orgs: " + numbers(h.getValue("recorglist")) + ", purchase orgs: " + numbers(h.getValue("purorglist")));

        System.out.println("\n== F7 lists");
        System.out.println("recorglist offers " + h.f7Pks("recorglist"));
        System.out.println("supplier offers " + h.f7Pks("supplier"));
        System.out.println("srcentityno offers " + h.f7Pks("srcentityno"));
        // The settle date is set before the taxrateid F7 is read, because the options are printed
        // for that date.
        h.setValue("settledate", date("2026-12-10"));
        System.out.println("taxrateid (settle date 2026-12-10) offers " + h.f7Pks("taxrateid"));

        System.out.println("\n== query");
        h.setValue("start_bizdate", date("2026-12-01"));
        h.setValue("end_bizdate", date("2026-12-31"));
        // invokeOperation returns null when the operation is cancelled, which the print reports as
        // cancelled.
        OperationResult query = h.invokeOperation("query");
        System.out.println("query " + (query == null ? "cancelled" : "done") + ", tips " + h.getTips());
        printGrid(h);

        System.out.println("\n== edit row 1 qty 12 -> 6 (base and aux follow, amount recalculated)");
        // Row indexes are zero-based, so index 0 is the row the label calls row 1.
        h.setValue("qty", new BigDecimal("6"), 0);
        printGrid(h);

        System.out.println("\n== gain price for rows 2 and 3");
        // Indexes 1 and 2 are the rows the label calls 2 and 3.
        h.selectRows("billentry", 1, 2);
        h.invokeOperation("gainprice");
        System.out.println("successes " + h.getSuccesses() + ", gift row 2 ispresent enabled: " + h.isEnabled("ispresent", 1));
        printGrid(h);

        System.out.println("\n== settle rows 1 and 3 with row 3 qty 40 (36 left)");
        // Sizes before the settles, so only tips and successes added afterwards are printed.
        int tips = h.getTips().size();
        int successes = h.getSuccesses().size();
        // Row 3 (index 2) is given 40 while only 36 are left, so this settle is expected to be
        // refused.
        h.setValue("qty", new BigDecimal("40"), 2);
        h.selectRows("billentry", 0, 2);
        OperationResult refused = h.invokeOperation("settlement");
        System.out.println("settle " + (refused == null ? "refused: " + h.getTips().subList(tips, h.getTips().size()) : "ran"));

        System.out.println("\n== settle rows 1 and 3 with row 3 qty 36, tax rate 13% -> 9%");
        h.setValue("qty", new BigDecimal("36"), 2);
        // Sets the tax rate of row 3 by the id 9.
        h.setValue("taxrateid", 9L, 2);
        printGrid(h);
        // Rows 0 and 2 are selected again before the second settle.
        h.selectRows("billentry", 0, 2);
        OperationResult settled = h.invokeOperation("settlement");
        System.out.println("settle " + (settled == null ? "refused" : "ran") + ", shown " + h.getSuccesses().subList(successes, h.getSuccesses().size())
                + ", confirms " + h.getConfirms() + ", rows left " + h.getModel().getEntryRowCount("billentry"));
        for (DynamicObject record : DataStore.all("pm_vmisettlerecord")) {
            System.out.println("record " + record.getString("billno") + " result " + record.getString("settleresult")
                    + ", type " + record.getString("settletype"));
            for (DynamicObject entry : record.getDynamicObjectCollection("billentry")) {
                System.out.println("    transfer entry " + entry.getLong("srcbillentryid") + " qty " + num(entry.getBigDecimal("qty"))
                        + " -> " + entry.getString("purinbillentity") + " " + entry.getString("purinbillnumber"));
            }
        }
        for (DynamicObject purIn : DataStore.all("im_purinbill")) {
            for (DynamicObject entry : purIn.getDynamicObjectCollection("billentry")) {
                // supplier and taxrateid are read as base data, so an entry without either would
                // throw NullPointerException.
                System.out.println("purchase-in " + purIn.getString("billno") + " status " + purIn.getString("billstatus")
                        + " supplier " + purIn.getDynamicObject("supplier").getString("number") + " qty " + num(entry.getBigDecimal("qty"))
                        + " price " + num(entry.getBigDecimal("price")) + " tax rate " + entry.getDynamicObject("taxrateid").getString("number")
                        + " " + num(entry.getBigDecimal("taxrate")) + "% priceandtax " + num(entry.getBigDecimal("priceandtax"))
                        + " amountandtax " + num(entry.getBigDecimal("amountandtax")));
            }
        }
        for (DynamicObject bill : DataStore.all("pm_transferbill")) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                System.out.println("transfer " + bill.getString("billno") + " entry " + entry.getPkValue() + " joinqty "
                        + num(entry.getBigDecimal("joinqty")) + " settlestatus " + entry.getString("settlestatus"));
            }
        }

        // A new form is opened on the same store, so the grid above is left as it is.
        System.out.println("\n== query over the limit (limit 1000: the parameter 500 is raised to it); 1001 rows stored");
        FormHost big = FormHost.open("pm_vmisettle");
        DynamicObject bill = DataStore.get("pm_transferbill", 2L);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
        DynamicObject first = rows.get(0);
        // Adds 1000 entries to bill 2, each with material 600, unit 1 and the first entry's qty.
        // With the entry already there, this gives the 1001 rows the label reports.
        for (int i = 0; i < 1000; i++) {
            DynamicObject row = rows.addNew();
            row.set("material", 600L);
            row.set("unit", 1L);
            row.set("qty", first.getBigDecimal("qty"));
        }
        // Saved so that the query on the new form reads the added entries.
        DataStore.save(bill);
        big.setValue("start_bizdate", date("2026-12-01"));
        big.setValue("end_bizdate", date("2026-12-31"));
        // Reads the first confirm the query raised; if it raised none, get(0) throws
        // IndexOutOfBoundsException.
        System.out.println("query " + (big.invokeOperation("query") == null ? "cancelled" : "done") + ", confirm: " + big.getConfirms().get(0).message);
        big.answerConfirm(MessageBoxResult.Yes);
        System.out.println("answered yes: " + big.getModel().getEntryRowCount("billentry") + " rows loaded");
    }

    /**
     * Prints every row of billentry: base data by its number and decimals without trailing zeros,
     * so 12.000 prints as 12.
     */
    private static void printGrid(FormHost h) {
        int count = h.getModel().getEntryRowCount("billentry");
        System.out.println(String.join(" | ", COLUMNS));
        for (int row = 0; row < count; row++) {
            StringBuilder line = new StringBuilder();
            for (String column : COLUMNS) {
                Object value = h.getValue(column, row);
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getString("number");
                } else if (value instanceof BigDecimal) {
                    value = num((BigDecimal) value);
                }
                line.append(line.length() == 0 ? "" : " | ").append(value);
            }
            System.out.println(line);
        }
    }

    private static String num(BigDecimal value) {
        return value == null ? "null" : value.stripTrailingZeros().toPlainString();
    }

    /**
     * Joins the numbers of the base data in each row's fbasedataid. The cast is unchecked.
     * sb.length() == 1 means only "[" is there yet, so no separator goes before the first number.
     */
    private static String numbers(Object collection) {
        StringBuilder sb = new StringBuilder("[");
        for (DynamicObject row : (List<DynamicObject>) collection) {
            sb.append(sb.length() == 1 ? "" : ", ").append(row.getDynamicObject("fbasedataid").getString("number"));
        }
        return sb.append(']').toString();
    }

    private static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /**
     * A null value prints as "null"; any value that is not a Date throws ClassCastException.
     */
    private static String day(Object value) {
        return value == null ? "null" : new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
    }
}
