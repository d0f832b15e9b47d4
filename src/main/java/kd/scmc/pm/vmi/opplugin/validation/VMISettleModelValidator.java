/*
 * Rejects saving VMI settlement models whose source bill and applicable organization already
 * appear together on another saved model. validate first gathers the source bill numbers in the
 * batch and runs one query against pm_vmisettlemodel for them. It builds a map from source bill to
 * organization id to model ids, then checks each entity's organizations against that map.
 */
package kd.scmc.pm.vmi.opplugin.validation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * @Description:数据重复校验。 单据类型、适用组织相同则报错.
 */
public class VMISettleModelValidator extends AbstractValidator {
  
  @Override
  public Set<String> preparePropertys() {
    // validate reads both fields from every entity, so they must be loaded with it.
    Set<String> selector = super.preparePropertys();
    selector.add("vmisettlesrcbill");
    selector.add("suitorg");
    return selector;
  }
  
  @Override
  public void validate() {
    // Entities without a source bill are left out of the query and of the check.
    Set<String> srcBills = new HashSet<String>(4);
    for (ExtendedDataEntity extend : this.dataEntities) {
      DynamicObject bill = extend.getDataEntity();
      DynamicObject settleSrcBill = bill.getDynamicObject("vmisettlesrcbill");
      if (settleSrcBill != null) {
        srcBills.add(settleSrcBill.getString("number"));
      }
    }
    // With no source bill anywhere there is nothing to compare, so the query is skipped.
    if (srcBills.isEmpty()) {
      return;
    }
    QFilter qFilter = new QFilter("vmisettlesrcbill", "in", srcBills);
    // Source bill, then organization id, then model ids; a model with three organizations lands in
    // three inner sets.
    Map<String, Map<Long, Set<Long>>> settleModelInfoMap = new HashMap<String, Map<Long, Set<Long>>>(8);
    DataSet settleModelInfo = QueryServiceHelper.queryDataSet("getSettleModelInfo", "pm_vmisettlemodel",
        "id,vmisettlesrcbill,suitorg.fbasedataid", qFilter.toArray(), null);
    for (Row row : settleModelInfo) {
      Long settleId = row.getLong("id");
      String srcBill = row.getString("vmisettlesrcbill");
      Long suitOrgId = row.getLong("suitorg.fbasedataid");
      Map<Long, Set<Long>> suitOrgMap = settleModelInfoMap.computeIfAbsent(srcBill, k -> new HashMap<Long, Set<Long>>());
      suitOrgMap.computeIfAbsent(suitOrgId, k -> new HashSet<Long>()).add(settleId);
    }
    settleModelInfo.close();
    for (ExtendedDataEntity extend : this.dataEntities) {
      DynamicObject bill = extend.getDataEntity();
      Long billId = bill.getLong("id");
      DynamicObject settleSrcBill = bill.getDynamicObject("vmisettlesrcbill");
      // The map is looked up by the bill's number, so only rows whose stored source bill value
      // equals that number take part.
      if (settleSrcBill == null || settleModelInfoMap.get(settleSrcBill.getString("number")) == null) {
        continue;
      }
      DynamicObjectCollection suitOrgDc = bill.getDynamicObjectCollection("suitorg");
      Map<Long, Set<Long>> suitOrgMap = settleModelInfoMap.get(settleSrcBill.getString("number"));
      // A bill with no organizations is checked under key 0, against rows grouped under
      // organization id 0.
      if (CollectionUtils.isEmpty(suitOrgDc)) {
        Set<Long> repeatedIds = getRepeatedIds(suitOrgMap, 0L, billId);
        if (!CollectionUtils.isEmpty(repeatedIds)) {
          this.addErrorMessage(extend, 
              ResManager.loadKDString("记录已存在（适用组织、“%1$s”都相同），请勿重复提交。", "VMI-E-841082", "scmc-pm-vmi", 
                  new Object[] {settleSrcBill.getString("name")}));
        }
      } else {
        // Each duplicated organization adds its own message, so one bill may get several errors.
        // Example: models 5 and 7 share source bill X and organization 100; resaving 5 with 100
        // gives {5,7} minus 5 = {7}, so it is reported.
        for (DynamicObject suitOrg : suitOrgDc) {
          DynamicObject org = suitOrg.getDynamicObject("fbasedataid");
          Set<Long> repeatedIds = getRepeatedIds(suitOrgMap, org.getLong("id"), billId);
          if (!CollectionUtils.isEmpty(repeatedIds)) {
            this.addErrorMessage(extend, 
                ResManager.loadKDString("记录已存在（“%1$s”、“%2$s”都相同），请勿重复提交。", "VMI-E-841081", "scmc-pm-vmi", 
                    new Object[] {org.getString("name"), settleSrcBill.getString("name")}));
          }
        }
      } 
    } 
  }
  
  /**
   * When nothing is stored for the organization, the null or empty value comes back unchanged.
   */
  private Set<Long> getRepeatedIds(Map<Long, Set<Long>> suitOrgMap, Long orgId, Long billId) {
    Set<Long> repeatedIds = suitOrgMap.get(orgId);
    if (CollectionUtils.isEmpty(repeatedIds)) {
      return repeatedIds;
    }
    // Drops the bill's own id so that saving an existing record again does not flag it against
    // itself; a copy is taken, so the set held in suitOrgMap keeps the id for the other bills.
    repeatedIds = new HashSet<Long>(repeatedIds);
    repeatedIds.remove(billId);
    return repeatedIds;
  }
}
