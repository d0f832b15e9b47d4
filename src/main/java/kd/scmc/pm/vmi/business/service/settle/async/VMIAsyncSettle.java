/*
 * Starts asynchronous settlement of transfer bills: asyncSettle checks the settle type code and
 * hands the ids to VMIAsyncSettleByMQ's doAsyncSettle. Subclasses get two helpers. One narrows
 * bills to the purchase orgs whose purchasing parameter asks for real-time settlement. The other
 * sends the current user a message-center notice when real-time settling fails.
 */
package kd.scmc.pm.vmi.business.service.settle.async;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.mpscmm.msbd.business.helper.SysParamHelper;
import kd.scmc.pm.vmi.common.consts.VMIParameterConst;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/**
 * <p>Description: VMI 异步结算</p>
 * The type passed to asyncSettle is the settle type code; real-time settling ("B") goes through the
 * message queue.
 */
public abstract class VMIAsyncSettle {

    private static final Log log = LogFactory.getLog(VMIAsyncSettle.class);

    /** 采购管理应用 */
    private static final String PM_APPID = "/JJVO8XV9MVB";

    /** 采购组织职能 */
    private static final String PURCHASE_VIEW = "02";

    /**
     * @param transferBillIds 物权转移单id
     * @param type 结算方式
     */
    public static void asyncSettle(List<Long> transferBillIds, String type) {
        if (transferBillIds == null || transferBillIds.isEmpty()) {
            return;
        }
        // Only the real-time code "B" passes. The manual and cycle codes, a null type, or an enum
        // name such as "REALTIME" are logged and dropped.
        if (!VMISettleTypeEnum.REALTIME.getValue().equals(type)) {
            log.info("VMIAsyncSettle unknown settle type " + type);
            return;
        }
        new VMIAsyncSettleByMQ().doAsyncSettle(transferBillIds);
    }

    /**
     * @param transferBillId 物权转移单id
     */
    public abstract void doAsyncSettle(List<Long> transferBillId);

    /**
     * @param bills 物权转移单（id,purorg）
     * @return 采购参数结算方式为实时结算的采购组织
     */
    protected Set<Long> getRealTimeSettlePurOrgId(DynamicObject[] bills) {
        Set<Long> realTimeOrgIds = new HashSet<>(8);
        Set<Long> purOrgIds = new HashSet<>(8);
        // Only distinct non-zero org ids are kept, so a bill with purorg 0 is skipped; purorg 100,
        // 100, 0 and 200 give a lookup for [100, 200]. bills itself must not be null.
        for (DynamicObject bill : bills) {
            long purOrgId = bill.getLong("purorg");
            if (purOrgId != 0L) {
                purOrgIds.add(purOrgId);
            }
        }
        // With no org to look up, an empty set is returned without a parameter query.
        if (purOrgIds.isEmpty()) {
            return realTimeOrgIds;
        }
        Map<String, Object> settleTypeParam = SysParamHelper.batchGetSysParam(PM_APPID, PURCHASE_VIEW, new ArrayList<>(purOrgIds),
                VMIParameterConst.VMISETTLETYPE);
        // Keys are org ids as text, hence Long.valueOf. An org whose setting is anything but "B"
        // is left out, so 100 → "B" and 200 → "C" give {100}.
        for (Map.Entry<String, Object> entry : settleTypeParam.entrySet()) {
            if (VMISettleTypeEnum.REALTIME.getValue().equals(entry.getValue())) {
                realTimeOrgIds.add(Long.valueOf(entry.getKey()));
            }
        }
        return realTimeOrgIds;
    }

    /**
     * 给当前用户发送消息
     *
     * @param msg 消息内容
     */
    protected void sendMsgToUser(String msg) {
        List<Long> userIds = new ArrayList<>(1);
        // The only recipient is the user running this code when the failure is reported.
        userIds.add(UserServiceHelper.getCurrentUserId());
        MessageInfo msgInfo = new MessageInfo();
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        msgInfo.setUserIds(userIds);
        // The title is the transfer bill entity's display name followed by the failure text, and
        // msg becomes the body.
        MainEntityType transferBill = MetadataServiceHelper.getDataEntityType("pm_transferbill");
        msgInfo.setEntityNumber(transferBill.getName());
        msgInfo.setTitle(transferBill.getDisplayName().toString()
                + ResManager.loadKDString("实时结算失败。", "VMIAsyncSettle_0", "scmc-pm-vmi", new Object[0]));
        msgInfo.setContent(msg);
        MessageCenterServiceHelper.sendMessage(msgInfo);
    }
}
