/*
 * Runs VMI real-time settlement through a message queue. doAsyncSettle keeps the transfer bills
 * whose purchase org is in the set from getRealTimeSettlePurOrgId and publishes their ids as one
 * JSON list. onMessage reads that list back, loads the bills that still have an unexecuted entry,
 * settles their entries through VMISettleService with the REALTIME type and tells the user which
 * bills failed. doRetrySettle then resettles failed records of the same bills by lot number when
 * the retry parameter is on. It also runs when no unexecuted bill is found.
 */
package kd.scmc.pm.vmi.business.service.settle.async;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.business.helper.MsbdDbParamServiceHelper;
import kd.mpscmm.msbd.common.consts.MsbdDbParamConst;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.vmi.business.helper.VMISettleRetryHelper;
import kd.scmc.pm.vmi.business.service.settle.VMISettleRetryService;
import kd.scmc.pm.vmi.business.service.settle.VMISettleService;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleResult;
import kd.scmc.pm.vmi.common.enums.VMISettleExcutedStatusEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/**
 * @Description:通过MQ执行VMI异步结算
 */
public class VMIAsyncSettleByMQ extends VMIAsyncSettle implements MessageConsumer {

    private static final Log log = LogFactory.getLog(VMIAsyncSettleByMQ.class);

    /**
     * Settlement status codes that doRetrySettle treats as still open for an entry under
     * execution.
     */
    private static final String PENDING = "A";
    private static final String PROCESSING = "B";

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        try {
            if (resend) {
                acker.ack(messageId); // 重发消息直接确认，不再处理
                return;
            }
            log.info("VMI异步MQ结算开始。");
            // Returning here still acknowledges the message through the finally block, as does
            // every early return below.
            if (StringUtils.isBlank(message)) return;
            // The payload is the JSON array that doAsyncSettle publishes, for example [101,102].
            List<Long> billids = SerializationUtils.fromJsonString(message.toString(), List.class);
            if (CommonUtils.isNull(billids)) return;
            // A bill is loaded only if it matches both the id list and this unexecuted-entry
            // filter.
            QFilter filter = new QFilter("billentry.excutedstatus", "=", VMISettleExcutedStatusEnum.UNEXCUTED.getValue());
            QFilter idFilter = new QFilter("id", "in", billids);
            DynamicObject[] bills = BusinessDataServiceHelper.load("pm_transferbill", "id,billno,billentry,purorg", new QFilter[]{idFilter, filter});
            // With nothing left to settle, the ids may still belong to bills under execution, so
            // the retry pass still runs for them.
            if (bills == null || bills.length < 1) {
                doRetrySettle(idFilter);
                return;
            }
            // sourceIdMap maps each entry id to its bill id and is the settle input.
            // sourceIdAndBillNoMap maps bill id to bill number for the failure message.
            Map<Long, Long> sourceIdMap = new HashMap<>(16);
            Map<Long, String> sourceIdAndBillNoMap = new HashMap<>(16);
            // 结算类型 -- -- 实时
            VMISettleParam settleParam = new VMISettleParam(VMISettleTypeEnum.REALTIME);

            for (int i = 0; i < bills.length; i++) {
                DynamicObject bill = bills[i];
                Long billId = (Long) bill.getPkValue();
                String billNo = bill.getString("billno");
                sourceIdAndBillNoMap.put(billId, billNo);
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : entrys) {
                    sourceIdMap.put((Long) entry.getPkValue(), billId);
                }
            }
            // Bills without entries leave the map empty, and then both settlement and the retry
            // pass are skipped.
            if (CommonUtils.isNull(sourceIdMap)) return;

            // 设置转移单分录ID和单据ID键值对参数
            settleParam.setTransferEntryIdAndBillIdMap(sourceIdMap);
            // 调用结算方法
            log.info("实时结算开始时间：" + System.currentTimeMillis());
            VMISettleResult vmiSettleResult = VMISettleService.vmiSettle(settleParam);
            log.info("实时结算结束时间：" + System.currentTimeMillis());
            // A null result sends no notification but still reaches the retry pass.
            if (vmiSettleResult != null && !vmiSettleResult.isSuccess()) {
                // A run that failed as a whole (e.g. no settle model) names no bill: all of them failed.
                List<Long> failIds = vmiSettleResult.getFailIds().isEmpty() ? new ArrayList<>(sourceIdAndBillNoMap.keySet()) : vmiSettleResult.getFailIds();
                StringBuilder failBillNo = new StringBuilder();
                // Numbers are joined with a full-width comma and the last comma is cut off: bills
                // T1 and T2 give T1，T2， which is sent as T1，T2.
                failIds.forEach(id -> failBillNo.append(sourceIdAndBillNoMap.get(id)).append("，"));
                sendMsgToUser(String.format(ResManager.loadKDString("物权转移单 %s 结算失败。", "VMIAsyncSettleByMQ_0", "scmc-pm-vmi", new Object[0]),
                        failBillNo.substring(0, failBillNo.lastIndexOf("，"))));
            }
            // The retry pass runs after every completed settlement, failed or not.
            doRetrySettle(idFilter);
        } catch (Exception e) {
            // The exception is logged and not rethrown, so the finally block still acknowledges
            // the message.
            log.error("异步结算异常：" + e.getMessage() + Arrays.toString(e.getStackTrace()));
        } finally {
            acker.ack(messageId);
        }
        // Reached only when the try block ends without returning.
        log.info("VMI异步MQ结算结束。");

    }

    /**
     * Does nothing unless the VMI retry-settle database parameter is on. Among the given ids it
     * picks bills that have an entry in execution with settle status A or B. It then finds failed
     * settle records sourced from those bills that carry both a purchase-in and an inventory bill
     * id, and resettles by their lot numbers.
     */
    private void doRetrySettle(QFilter idFilter) {
        // 是否开启重试结算
        boolean isRetry = MsbdDbParamServiceHelper.getBoolean(MsbdDbParamConst.VMI_RETRY_SETTLE, null);
        if (!isRetry) return;

        QFilter executionFilter = new QFilter("billentry.excutedstatus", "=", VMISettleExcutedStatusEnum.EXCUTION.getValue());
        executionFilter.and("billentry.settlestatus", "in", Arrays.asList(PENDING, PROCESSING));
        List<Object> executionBillIds = QueryServiceHelper.queryPrimaryKeys("pm_transferbill", new QFilter[]{idFilter, executionFilter}, null, -1);

        if (executionBillIds == null || executionBillIds.isEmpty()) return;

        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("billentry.srcbillid", "in", executionBillIds));
        qFilters.add(new QFilter("settleresult", "=", VMISettleResultEnum.SETTLEFAIL.getValue()));
        qFilters.add(new QFilter("billentry.purinbillid", "!=", 0L));
        qFilters.add(new QFilter("billentry.invbillid", "!=", 0L));

        // 查询结算失败的VMI结算记录，获取结算批次号
        HashSet<String> settleLotSet = VMISettleRetryHelper.queryVMISRAndGetSettleLotNo(qFilters);

        if (settleLotSet == null || settleLotSet.isEmpty()) return;

        // 根据结算批次号重新结算
        VMISettleRetryService.retrySettle(settleLotSet.toArray(new String[0]));
    }

    /**
     * Publishes the ids of the given bills whose purchase org is in the real-time set as one JSON
     * list message. Any failure is logged and rethrown as a KDBizException. The publisher is
     * opened first, so the finally block closes it on every exit, including the early returns.
     */
    @Override
    public void doAsyncSettle(List<Long> transferBillId) {
        MessagePublisher pub = null;
        try {
            pub = MQFactory.get().createSimplePublisher("scmc", "kd.scmc.pm.vmiasyncsettle_queue");
            QFilter[] qFilter = new QFilter[]{new QFilter("id", "in", transferBillId)};
            DynamicObject[] bills = BusinessDataServiceHelper.load("pm_transferbill", "id,purorg", qFilter);
            if (bills == null || bills.length < 1) return;

            Set<Long> realTimeSettlePurOrgId = getRealTimeSettlePurOrgId(bills);
            List<Long> needSettleBillId = new ArrayList<>(16);
            for (int i = 0; i < bills.length; i++) {
                DynamicObject bill = bills[i];
                DynamicObject purorg = (DynamicObject) bill.get("purorg");
                // Bills without a purchase org are never published.
                if (purorg != null) {
                    Long purorgPkValue = (Long) purorg.getPkValue();
                    if (!realTimeSettlePurOrgId.contains(purorgPkValue)) continue;
                    Long billId = (Long) bill.getPkValue();
                    needSettleBillId.add(billId);
                }
            }
            log.info("实时结算的ID为：" + needSettleBillId);

            // No message is sent when no bill qualifies.
            if (CommonUtils.isNull(needSettleBillId)) return;
            String needSettleBillIdJson = SerializationUtils.toJsonString(needSettleBillId);

            //发送消息 消息内容格式 List<Long>(id)
            pub.publish(needSettleBillIdJson);
        } catch (Exception e) {
            log.error("异步结算异常：" + e.getMessage() + Arrays.toString(e.getStackTrace()));
            throw new KDBizException(ResManager.loadKDString("异步结算错误。", "VMIAsyncSettleByMQ_1", "scmc-pm-vmi", new Object[0]));
        } finally {
            if (pub != null) {
                pub.close();
            }
        }

    }
}
