// Stand-in platform: push (convert) rules, the push itself, the source-to-target row links and the write-back.
package kd.bos.standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;

/**
 * The push stand-in.
 * <ul>
 * <li>A rule is {@code metadata/botp/<ruleId>.json}: source and target entity and entry, the convert
 * plug-ins, the header and entry field maps, the quantities that are pushed as what is left of them
 * ({@code remaining}), the target amounts that follow a target price when a row is cut to what is left
 * of it, unless mapped as 0 ({@code amounts}), fixed values of target header fields
 * ({@code constants}), an optional {@code groupBy} and an optional {@code writeBack}.</li>
 * <li>{@link #push(PushArgs)} makes the targets (ids given, not stored) and remembers which source
 * entry each target entry came from. When the save operation stores a target, these become link rows
 * of the entity {@code botp_bfrow} in the {@link DataStore}, so a rolled back transaction takes them
 * back too.</li>
 * <li>Write-back: after every operation on a linked target, each link's share in the source entry's
 * join quantities is brought to what it should be: the target entry's quantity while the target is
 * stored (rule {@code "on": "save"}, the default) or audited ({@code "on": "audit"}), else nothing;
 * deleting the target takes its share back and removes the links. The source entry's status field
 * follows: A nothing joined, B part, C all.</li>
 * </ul>
 */
public final class Botp {
    public static final String LINK_ENTITY = "botp_bfrow";

    private static final Map<String, Map<String, Object>> RULES = new ConcurrentHashMap<>();
    private static final Map<String, TableDefine> TABLES_BY_KEY = new LinkedHashMap<>();
    private static final Map<Long, TableDefine> TABLES_BY_ID = new HashMap<>();
    private static long nextTableId = 100_001L;
    /** Target bill id → the links of its entries, until the target is saved. */
    private static final Map<Long, Pending> PENDING = new ConcurrentHashMap<>();

    private static final OperationHooks.Hook HOOK = new OperationHooks.Hook() {
        @Override
        public void afterWork(String entity, String opType, DynamicObject[] bills) {
            Botp.afterWork(entity, opType, bills);
        }
    };

    static {
        OperationHooks.register(HOOK);
        StandIn.onReset(PENDING::clear);
    }

    private Botp() {
    }

    // ---------------------------------------------------------------- tables

    /** The table of an entity's entry, or of its header when {@code entryKey} is null or empty; ids are stable for the JVM's life. */
    public static synchronized TableDefine tableDefine(String entity, String entryKey) {
        String entry = entryKey == null || entryKey.isEmpty() ? null : entryKey;
        String key = entity + "#" + (entry == null ? "" : entry);
        TableDefine table = TABLES_BY_KEY.get(key);
        if (table == null) {
            table = new TableDefine(nextTableId++, entity, entry);
            TABLES_BY_KEY.put(key, table);
            TABLES_BY_ID.put(table.getTableId(), table);
        }
        return table;
    }

    /** The table of that id, or null. */
    public static synchronized TableDefine tableDefine(Long tableId) {
        return tableId == null ? null : TABLES_BY_ID.get(tableId);
    }

    // ---------------------------------------------------------------- rules

    /** The rule of that id from {@code metadata/botp/<ruleId>.json}; an error when there is none. */
    public static Map<String, Object> rule(String ruleId) {
        if (ruleId == null || ruleId.isEmpty()) {
            throw new KDBizException("转换规则为空。");
        }
        return RULES.computeIfAbsent(ruleId, id -> {
            Map<String, Object> json = Metadata.readJsonOrNull("metadata/botp/" + id + ".json");
            if (json == null) {
                throw new KDBizException("转换规则“" + id + "”不存在。");
            }
            return json;
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> stringMap(Map<String, Object> json, String key) {
        Object value = json.get(key);
        return value == null ? Collections.emptyMap() : (Map<String, String>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<String> stringList(Map<String, Object> json, String key) {
        Object value = json.get(key);
        return value == null ? Collections.emptyList() : (List<String>) value;
    }

    private static String string(Map<String, Object> json, String key, String dflt) {
        Object value = json.get(key);
        return value == null ? dflt : value.toString();
    }

    // ---------------------------------------------------------------- push

    /** Converts the selected source entries (or whole bills, when a row names no entry) with the rule. */
    public static ConvertOperationResult push(PushArgs args) {
        Map<String, Object> rule = rule(args.getRuleId());
        String ruleId = args.getRuleId();
        String source = string(rule, "source", null);
        String target = string(rule, "target", null);
        if (args.getSourceEntityNumber() != null && !args.getSourceEntityNumber().equals(source)
                || args.getTargetEntityNumber() != null && !args.getTargetEntityNumber().equals(target)) {
            throw new KDBizException(String.format("转换规则“%s”不是从“%s”到“%s”的规则。", ruleId,
                    args.getSourceEntityNumber(), args.getTargetEntityNumber()));
        }
        String sourceEntry = string(rule, "sourceEntry", "billentry");
        String targetEntry = string(rule, "targetEntry", "billentry");
        MainEntityType srcType = Metadata.get(source);
        MainEntityType tgtType = Metadata.get(target);
        DynamicObjectType srcEntryType = srcType.getEntryType(sourceEntry);
        DynamicObjectType tgtEntryType = tgtType.getEntryType(targetEntry);
        Map<String, String> headerMap = stringMap(rule, "headerMap");
        Map<String, String> entryMap = stringMap(rule, "entryMap");
        Map<String, String> constants = stringMap(rule, "constants");
        Map<String, String> remaining = stringMap(rule, "remaining");
        Map<String, String> amounts = stringMap(rule, "amounts");
        List<String> groupBy = stringList(rule, "groupBy");

        OperateOption option = OperateOption.create();
        option.getVariables().putAll(args.getCustomParams());
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String name : stringList(rule, "plugins")) {
            AbstractConvertPlugIn plugin = StandIn.newInstance(name, "convert plug-in");
            plugin.initialize(option, (BillEntityType) srcType, (BillEntityType) tgtType);
            plugins.add(plugin);
        }

        // The source fields to read.
        Set<String> srcFields = new LinkedHashSet<>();
        srcFields.addAll(headerMap.values());
        srcFields.addAll(entryMap.values());
        for (Map.Entry<String, String> e : remaining.entrySet()) {
            srcFields.add(e.getKey());
            srcFields.add(e.getValue());
        }
        srcFields.addAll(groupBy);
        if (srcType.getProperty("billno") != null) {
            srcFields.add("billno");
        }
        AfterBuildQueryParemeterEventArgs queryArgs = new AfterBuildQueryParemeterEventArgs(srcFields);
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterBuildQueryParemeter(queryArgs);
        }

        // The flat row layout: source field key → property on the row, and whether it is an entry field.
        DynamicObjectType flatType = new DynamicObjectType(source);
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        Map<DynamicProperty, Boolean> fromEntry = new LinkedHashMap<>();
        DynamicProperty idProp = new DynamicProperty("id", "ID", "long", null);
        DynamicProperty entryIdProp = new DynamicProperty(sourceEntry + ".id", "分录ID", "long", null);
        DynamicProperty entrySeqProp = new DynamicProperty(sourceEntry + ".seq", "分录序号", "integer", null);
        for (DynamicProperty p : new DynamicProperty[] {idProp, entryIdProp, entrySeqProp}) {
            flatType.registerProperty(p);
            fldProperties.put(p.getName(), p);
        }
        for (String field : srcFields) {
            String key = field.startsWith(sourceEntry + ".") ? field.substring(sourceEntry.length() + 1) : field;
            if (fldProperties.containsKey(field)) {
                continue;
            }
            DynamicProperty prop = srcEntryType.getProperty(key);
            boolean entryField = prop != null && !"id".equals(key) && !"seq".equals(key);
            if (!entryField) {
                prop = srcType.getProperty(key);
            }
            if (prop == null || prop instanceof DynamicCollectionProperty) {
                continue;
            }
            if (flatType.getProperty(prop.getName()) == null) {
                flatType.registerProperty(prop);
                fromEntry.put(prop, entryField);
            }
            DynamicProperty onRow = flatType.getProperty(prop.getName());
            fldProperties.put(key, onRow);
            if (entryField) {
                fldProperties.put(sourceEntry + "." + key, onRow);
            }
        }

        // The selected rows, by source bill in the order given.
        Map<Long, List<Long>> selected = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            Long billId = toLong(row.getPrimaryKeyValue());
            List<Long> entries = selected.computeIfAbsent(billId, k -> new ArrayList<>());
            if (row.getEntryPrimaryKeyValue() != null) {
                entries.add(toLong(row.getEntryPrimaryKeyValue()));
            }
        }

        ConvertOperationResult result = new ConvertOperationResult();
        Map<Long, String> billNos = new LinkedHashMap<>();
        List<DynamicObject> rows = new ArrayList<>();
        Map<Long, String> failures = new LinkedHashMap<>();
        for (Map.Entry<Long, List<Long>> sel : selected.entrySet()) {
            DynamicObject bill = DataStore.get(source, sel.getKey());
            if (bill == null) {
                failures.put(sel.getKey(), String.format("源单“%s”不存在。", sel.getKey()));
                billNos.put(sel.getKey(), String.valueOf(sel.getKey()));
                continue;
            }
            billNos.put(sel.getKey(), srcType.getProperty("billno") == null ? String.valueOf(sel.getKey()) : bill.getString("billno"));
            Set<Long> wanted = new HashSet<>(sel.getValue());
            for (DynamicObject entry : bill.getDynamicObjectCollection(sourceEntry)) {
                if (!wanted.isEmpty() && !wanted.contains(toLong(entry.getPkValue()))) {
                    continue;
                }
                DynamicObject row = new DynamicObject(flatType);
                row.set(idProp, bill.getPkValue());
                row.set(entryIdProp, entry.getPkValue());
                row.set(entrySeqProp, entry.get("seq"));
                for (Map.Entry<DynamicProperty, Boolean> f : fromEntry.entrySet()) {
                    DynamicObject from = f.getValue() ? entry : bill;
                    row.set(f.getKey(), from.getRaw(f.getKey().getName()));
                }
                rows.add(row);
            }
        }

        AfterGetSourceDataEventArgs dataArgs = new AfterGetSourceDataEventArgs(rows, fldProperties);
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterGetSourceData(dataArgs);
        }

        // One target per group (per source bill unless the rule says otherwise).
        Map<List<Object>, DynamicObject> targets = new LinkedHashMap<>();
        Map<Long, Pending> pending = new LinkedHashMap<>();
        Set<Long> converted = new HashSet<>();
        String firstRemaining = remaining.isEmpty() ? null : remaining.keySet().iterator().next();
        for (DynamicObject row : dataArgs.getSourceRows()) {
            Long srcBillId = row.getLong(idProp.getName());
            BigDecimal pushed = firstRemaining != null && fldProperties.containsKey(firstRemaining)
                    ? left(row, fldProperties, firstRemaining, remaining) : null;
            if (pushed != null && pushed.signum() <= 0) {
                continue;
            }
            List<Object> groupKey = new ArrayList<>();
            if (groupBy.isEmpty()) {
                groupKey.add(srcBillId);
            } else {
                for (String g : groupBy) {
                    groupKey.add(valueOf(row, fldProperties.get(g)));
                }
            }
            DynamicObject tgt = targets.get(groupKey);
            if (tgt == null) {
                tgt = new DynamicObject(tgtType);
                tgt.set("id", DataStore.newId());
                for (Map.Entry<String, String> m : headerMap.entrySet()) {
                    DynamicProperty from = fldProperties.get(m.getValue());
                    if (from != null) {
                        tgt.set(m.getKey(), valueOf(row, from));
                    }
                }
                constants.forEach(tgt::set);
                targets.put(groupKey, tgt);
                pending.put(tgt.getLong("id"), new Pending(ruleId, source, sourceEntry, target, targetEntry));
            }
            DynamicObjectCollection tgtEntries = tgt.getDynamicObjectCollection(targetEntry);
            DynamicObject tgtEntry = tgtEntries.addNew();
            long tgtEntryId = DataStore.newId();
            tgtEntry.set("id", tgtEntryId);
            tgtEntry.set("seq", tgtEntries.size());
            for (Map.Entry<String, String> m : entryMap.entrySet()) {
                DynamicProperty from = fldProperties.get(m.getValue());
                if (from == null) {
                    continue;
                }
                String srcKey = m.getValue().startsWith(sourceEntry + ".")
                        ? m.getValue().substring(sourceEntry.length() + 1) : m.getValue();
                Object value = remaining.containsKey(srcKey) ? left(row, fldProperties, srcKey, remaining) : valueOf(row, from);
                tgtEntry.set(m.getKey(), value);
            }
            // A row cut to what is left of it: each amount is the pushed quantity times its price,
            // but for a mapped amount of 0 (a gift row, priced at a full discount), which stays.
            if (pushed != null && pushed.compareTo(decimal(valueOf(row, fldProperties.get(firstRemaining)))) != 0) {
                for (Map.Entry<String, String> a : amounts.entrySet()) {
                    if (decimal(tgtEntry.get(a.getKey())).signum() == 0) {
                        continue;
                    }
                    BigDecimal price = decimal(tgtEntry.get(a.getValue()));
                    tgtEntry.set(a.getKey(), pushed.multiply(price).setScale(2, RoundingMode.HALF_UP));
                }
            }
            Long srcEntryId = row.getLong(entryIdProp.getName());
            setIfDeclared(tgtEntryType, tgtEntry, "srcbillentity", source);
            setIfDeclared(tgtEntryType, tgtEntry, "srcbillid", srcBillId);
            setIfDeclared(tgtEntryType, tgtEntry, "srcbillentryid", srcEntryId);
            setIfDeclared(tgtEntryType, tgtEntry, "srcbillnumber", billNos.get(srcBillId));
            pending.get(tgt.getLong("id")).links.add(new long[] {srcBillId, srcEntryId, tgtEntryId});
            converted.add(srcBillId);
        }

        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (DynamicObject tgt : targets.values()) {
            set.add(tgtType.getName(), tgt);
        }
        AfterConvertEventArgs convertArgs = new AfterConvertEventArgs(set);
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterConvert(convertArgs);
        }

        for (Long billId : selected.keySet()) {
            String failure = failures.get(billId);
            if (failure == null && !converted.contains(billId)) {
                failure = String.format("“%s”没有可下推的分录：分录数量已全部下推。", billNos.get(billId));
            }
            result.getBillReports().add(new SourceBillReport(billId, billNos.get(billId), failure));
        }
        result.getTargets().addAll(targets.values());
        PENDING.putAll(pending);
        return result;
    }

    /** What is left of a source quantity: the quantity less its join quantity. */
    private static BigDecimal left(DynamicObject row, Map<String, DynamicProperty> props, String qtyKey, Map<String, String> remaining) {
        BigDecimal qty = decimal(valueOf(row, props.get(qtyKey)));
        DynamicProperty joinProp = props.get(remaining.get(qtyKey));
        BigDecimal join = joinProp == null ? BigDecimal.ZERO : decimal(valueOf(row, joinProp));
        return qty.subtract(join);
    }

    private static Object valueOf(DynamicObject row, DynamicProperty prop) {
        if (prop == null) {
            return null;
        }
        Object value = row.get(prop);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static void setIfDeclared(DynamicObjectType type, DynamicObject obj, String field, Object value) {
        if (type.getProperty(field) != null) {
            obj.set(field, value);
        }
    }

    private static BigDecimal decimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    private static final class Pending {
        final String ruleId;
        final String source;
        final String sourceEntry;
        final String target;
        final String targetEntry;
        /** {source bill id, source entry id, target entry id} */
        final List<long[]> links = new ArrayList<>();

        Pending(String ruleId, String source, String sourceEntry, String target, String targetEntry) {
            this.ruleId = ruleId;
            this.source = source;
            this.sourceEntry = sourceEntry;
            this.target = target;
            this.targetEntry = targetEntry;
        }
    }

    // ---------------------------------------------------------------- links

    /** The stored links whose source is one of the bills (and entries, when given) of the entity. */
    public static List<BFRow> linksDown(String entity, String entryKey, Collection<Long> billIds, Collection<Long> entryIds) {
        Set<Long> bills = billIds == null ? Collections.emptySet() : new HashSet<>(billIds);
        Set<Long> entries = entryIds == null ? Collections.emptySet() : new HashSet<>(entryIds);
        List<BFRow> result = new ArrayList<>();
        for (DynamicObject link : DataStore.rows(LINK_ENTITY)) {
            if (!entity.equals(link.getString("sentity"))) {
                continue;
            }
            if (entryKey != null && !entryKey.equals(link.getString("sentrykey"))) {
                continue;
            }
            if (!bills.isEmpty() && !bills.contains(link.getLong("sbillid"))) {
                continue;
            }
            if (!entries.isEmpty() && !entries.contains(link.getLong("sentryid"))) {
                continue;
            }
            if (bills.isEmpty() && entries.isEmpty()) {
                continue;
            }
            result.add(toBFRow(link));
        }
        return result;
    }

    /** The stored links whose target is one of the bills of the entity. */
    public static List<BFRow> linksUp(String entity, Collection<Long> billIds) {
        Set<Long> bills = billIds == null ? Collections.emptySet() : new HashSet<>(billIds);
        List<BFRow> result = new ArrayList<>();
        for (DynamicObject link : DataStore.rows(LINK_ENTITY)) {
            if (entity.equals(link.getString("tentity")) && bills.contains(link.getLong("tbillid"))) {
                result.add(toBFRow(link));
            }
        }
        return result;
    }

    private static BFRow toBFRow(DynamicObject link) {
        String tEntity = link.getString("tentity");
        String sEntity = link.getString("sentity");
        BFRowId id = new BFRowId(tableDefine(tEntity, link.getString("tentrykey")).getTableId(), link.getLong("tbillid"),
                link.getLong("tentryid"), tableDefine(tEntity, null).getTableId());
        BFRowId sId = new BFRowId(tableDefine(sEntity, link.getString("sentrykey")).getTableId(), link.getLong("sbillid"),
                link.getLong("sentryid"), tableDefine(sEntity, null).getTableId());
        return new BFRow(id, sId);
    }

    // ---------------------------------------------------------------- write-back

    private static void afterWork(String entity, String opType, DynamicObject[] bills) {
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            Object pk = bill.getPkValue();
            if (pk instanceof Number) {
                byId.put(((Number) pk).longValue(), bill);
            }
        }
        if (byId.isEmpty()) {
            return;
        }
        boolean deleted = "delete".equals(opType);
        if (!deleted) {
            storePendingLinks(entity, byId);
        } else {
            for (Long id : byId.keySet()) {
                PENDING.remove(id);
            }
        }
        writeBack(entity, byId, deleted);
    }

    /** Turns the links of pushed targets that are now stored (and not linked yet) into link rows. */
    private static void storePendingLinks(String entity, Map<Long, DynamicObject> byId) {
        for (Map.Entry<Long, DynamicObject> e : byId.entrySet()) {
            Pending pending = PENDING.get(e.getKey());
            if (pending == null || !pending.target.equals(entity) || DataStore.get(entity, e.getKey()) == null
                    || hasLinks(entity, e.getKey())) {
                continue;
            }
            MainEntityType linkType = Metadata.get(LINK_ENTITY);
            for (long[] l : pending.links) {
                DynamicObject link = new DynamicObject(linkType);
                link.set("ruleid", pending.ruleId);
                link.set("sentity", pending.source);
                link.set("sentrykey", pending.sourceEntry);
                link.set("sbillid", l[0]);
                link.set("sentryid", l[1]);
                link.set("tentity", pending.target);
                link.set("tentrykey", pending.targetEntry);
                link.set("tbillid", e.getKey());
                link.set("tentryid", l[2]);
                link.set("written", "{}");
                DataStore.save(link);
            }
        }
    }

    /** Kept pending until the target is deleted, so that a save rolled back and run again links it anew. */
    private static boolean hasLinks(String entity, Long billId) {
        for (DynamicObject link : DataStore.rows(LINK_ENTITY)) {
            if (entity.equals(link.getString("tentity")) && billId == link.getLong("tbillid")) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static void writeBack(String entity, Map<Long, DynamicObject> targets, boolean deleted) {
        List<DynamicObject> links = new ArrayList<>();
        for (DynamicObject link : DataStore.rows(LINK_ENTITY)) {
            if (entity.equals(link.getString("tentity")) && targets.containsKey(link.getLong("tbillid"))) {
                links.add(DataStore.get(LINK_ENTITY, link.getPkValue()));
            }
        }
        Map<String, DynamicObject> sources = new LinkedHashMap<>();
        for (DynamicObject link : links) {
            Map<String, Object> wb = (Map<String, Object>) rule(link.getString("ruleid")).get("writeBack");
            DynamicObject target = targets.get(link.getLong("tbillid"));
            DynamicObject targetEntry = deleted ? null : findRow(target, link.getString("tentrykey"), link.getLong("tentryid"));
            boolean gone = deleted || targetEntry == null;
            if (wb != null) {
                String on = string(wb, "on", "save");
                boolean active = !gone && ("save".equals(on) || "C".equals(status(target)));
                String writtenJson = link.getString("written");
                Map<String, String> written = writtenJson == null || writtenJson.isEmpty() ? new LinkedHashMap<>()
                        : SerializationUtils.fromJsonString(writtenJson, LinkedHashMap.class);
                String sourceKey = link.getString("sentity") + "#" + link.getLong("sbillid");
                DynamicObject source = sources.get(sourceKey);
                if (source == null && !sources.containsKey(sourceKey)) {
                    source = DataStore.get(link.getString("sentity"), link.getLong("sbillid"));
                    sources.put(sourceKey, source);
                }
                DynamicObject sourceEntry = source == null ? null
                        : findRow(source, link.getString("sentrykey"), link.getLong("sentryid"));
                for (Map.Entry<String, String> jf : stringMap(wb, "joinFields").entrySet()) {
                    BigDecimal want = active ? decimal(targetEntry.get(jf.getValue())) : BigDecimal.ZERO;
                    BigDecimal had = written.containsKey(jf.getKey()) ? new BigDecimal(written.get(jf.getKey())) : BigDecimal.ZERO;
                    BigDecimal delta = want.subtract(had);
                    if (delta.signum() != 0 && sourceEntry != null) {
                        sourceEntry.set(jf.getKey(), decimal(sourceEntry.get(jf.getKey())).add(delta));
                    }
                    written.put(jf.getKey(), want.toPlainString());
                }
                String statusField = string(wb, "statusField", null);
                if (statusField != null && sourceEntry != null) {
                    BigDecimal qty = decimal(sourceEntry.get(string(wb, "qtyField", "qty")));
                    BigDecimal joined = decimal(sourceEntry.get(string(wb, "joinQtyField", "joinqty")));
                    sourceEntry.set(statusField, joined.signum() <= 0 ? "A" : joined.compareTo(qty) < 0 ? "B" : "C");
                }
                link.set("written", SerializationUtils.toJsonString(written));
            }
            if (gone) {
                DataStore.delete(LINK_ENTITY, link.getPkValue());
            } else {
                DataStore.save(link);
            }
        }
        for (DynamicObject source : sources.values()) {
            if (source != null) {
                DataStore.save(source);
            }
        }
    }

    private static DynamicObject findRow(DynamicObject bill, String entryKey, long entryId) {
        if (bill == null) {
            return null;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            if (row.getLong("id") == entryId) {
                return row;
            }
        }
        return null;
    }

    private static String status(DynamicObject bill) {
        DynamicObjectType type = bill.getDynamicObjectType();
        if (type.getProperty("billstatus") != null) {
            return bill.getString("billstatus");
        }
        return type.getProperty("status") != null ? bill.getString("status") : null;
    }
}
