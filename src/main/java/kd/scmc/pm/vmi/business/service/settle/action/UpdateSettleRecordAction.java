/*
 * Sets each record's final result from the current status of its virtual bills and saves the
 * records again. A record whose entries all pass isExcuted gets its details cleared and the
 * success result; a record that was marked successful but has an entry that fails the check is set
 * to failed. Any failed record without a reason gets a fixed message, while an earlier reason is
 * kept.
 */
package kd.scmc.pm.vmi.business.service.settle.action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.pm.vmi.business.helper.TransferBillHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordEntryInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;

/**
 * 更新结算记录：re-reads the status of the virtual bills and marks a record successful (details
 * cleared) when every entry has an audited purchase-in bill and, where it has one, an audited
 * inventory bill. Other records stay failed; one without any reason yet gets one. The records are
 * saved again.
 */
public class UpdateSettleRecordAction extends AbstractVMISettleAction {

    private static final Log log = LogFactory.getLog(UpdateSettleRecordAction.class);

    public UpdateSettleRecordAction(VMISettleContext context, Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        this.settleContext = context;
        this.settleRecordInfoMap = settleRecordInfoMap;
    }

    @Override
    public void doAction() throws Exception {
        if (settleRecordInfoMap == null || settleRecordInfoMap.isEmpty()) {
            return;
        }
        addStepBegin(ResManager.loadKDString("更新结算记录", "UpdateSettleRecordAction_0", "scmc-pm-vmi"));
        // Built only for the log line; nothing else reads it.
        Map<String, HashSet<Long>> entityAndBillIds =
            VMISettleRecordHelper.buildEntityAndVBillIds(new ArrayList<>(settleRecordInfoMap.values()));
        log.info("更新结算记录 结算虚单信息：" + entityAndBillIds);
        // Runs before the loop because isVirtualBillAudited reads the statuses held on the record
        // entries.
        VMISettleRecordHelper.updateRecordVirBillStatus(settleRecordInfoMap);
        for (VMISettleRecordInfo record : settleRecordInfoMap.values()) {
            // Records without entries are left as they are but are still saved below.
            if (record == null || record.getEntryInfos() == null || record.getEntryInfos().isEmpty()) {
                continue;
            }
            if (isVirtualBillAudited(record)) {
                // Details are cleared so a failure message from an earlier step does not remain on
                // a settled record.
                record.setSettledetails(null);
                record.setSelttleResult(VMISettleResultEnum.SETTLESCUESS);
            } else if (record.isSettleSuccess()) {
                record.setSettleSuccess(false);
            }
            // Only an empty reason is replaced, so a message written by an earlier step, such as a
            // bill operation failure, is kept.
            if (!record.isSettleSuccess() && (record.getSettledetails() == null || record.getSettledetails().isEmpty())) {
                record.setSettledetails(ResManager.loadKDString("结算虚单未全部审核，结算未完成。",
                    "UpdateSettleRecordAction_1", "scmc-pm-vmi"));
            }
        }
        VMISettleRecordHelper.saveVMIRecord(settleRecordInfoMap, false);
        addStepEnd();
    }

    private boolean isVirtualBillAudited(VMISettleRecordInfo record) {
        // Every entry must pass, and one failing entry fails the record. Each check is given both
        // the purchase-in and the inventory bill id and status of the entry.
        for (VMISettleRecordEntryInfo entryInfo : record.getEntryInfos().values()) {
            if (!TransferBillHelper.isExcuted(entryInfo.getPurInBillId(), entryInfo.getPurInBillStatus(),
                entryInfo.getInvBillId(), entryInfo.getInvBillStatus())) {
                return false;
            }
        }
        return true;
    }
}
