/*
 * Builds VMI settlement log records and writes them asynchronously. Callers create a
 * VMISettleLogInfo with buildLogInfoBySettleParam or buildSettleLog. They attach transfer bills
 * with addTransferBillInfo and record timed steps through addStepBegin and addStepEnd, which share
 * the info's list of step maps keyed stepname, begintime, endtime and costtime. save then trims
 * the first and last step maps and hands the list to a one-off pool task. That task converts each
 * info into a pm_vmisettlelog_new record and inserts it through LogORM, with up to three attempts,
 * cutting long texts to lengths read from database parameters.
 */
package kd.scmc.pm.vmi.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.consts.PmDbParamConstant;
import kd.scmc.pm.helper.PmDbParamServiceHelper;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleLogInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.common.enums.VMISettleOpEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class VMISettleLogHelper {
	//批量保存大小
	private static int batchSize = 1000;
	private static final Log log = LogFactory.getLog(VMISettleLogHelper.class);

	/**
	 * 3次重试机会;
	 */
	private static final int MAX_SAVE_TIME = 3;

	/**
	 * 异步任务寄存VMI结算日志
	 *
	 * @param logInfoList
	 */
	public static void save(final List<VMISettleLogInfo> logInfoList) {
		// Nothing to write, so no task is started for a null or empty list.
		if (logInfoList == null || logInfoList.isEmpty()) {
			return;
		}
		for (VMISettleLogInfo info : logInfoList) {
			List<Map<String, Object>> stepCostTime = info.getStepCostTime();
			if (stepCostTime == null || stepCostTime.isEmpty()) {
				continue;
			}
			// The step maps are edited in place before the task starts, so the caller's info
			// objects change too: the first step keeps only its name and begin time, marking when
			// the settlement began.
			Map<String, Object> frist = stepCostTime.get(0);
			frist.remove("endtime");
			frist.remove("costtime");
			// With two or more steps the last one becomes an end marker, its begin time moved
			// under endtime; with a single step only the first-step trimming applies.
			if (stepCostTime.size() > 1) {
				Map<String, Object> last = stepCostTime.get(stepCostTime.size() - 1);
				last.put("endtime", last.remove("begintime"));
				last.remove("costtime");
			}
		}
		// executeOnce runs the insert on a pool thread, so save returns before the log is written
		// and a failure shows up only in the error log.
		ThreadPools.executeOnce(
				VMISettleLogHelper.class.getName(),
				new Runnable() {
					@Override
					public void run() {
						int currentTime = 0;

						// At most three attempts, and a sleep of 1.5 s only follows a thrown
						// exception. An empty result from insert is retried straight away, and the
						// records are rebuilt on every attempt. An interrupt during the sleep ends
						// the attempts and is kept on the thread.
						while (true) {
							currentTime += 1;

							try {
								// Conversion happens inside the try, so an exception while
								// building the records also counts as an attempt and is retried.
								List<DynamicObject> logs = infoConvert2DynamicObjectNew(logInfoList);
								LogORM logORM = LogORM.create();

								long[] insert = logORM.insert(logs);
								// Any returned id counts as success; the array length is not
								// compared with the number of records.
								if (insert.length > 0) {
									break;
								}
								log.error("logORM.insert return Len = 0; currentTime = " + currentTime);
							} catch (Exception e) {
								try {
									log.error(e.getMessage() + ";VMI Log error;currentTime : " + currentTime, e);
									Thread.sleep(1500L);
								} catch (InterruptedException ex) {
									log.error("VMI结算日志报错出错：", ex);
									Thread.currentThread().interrupt();
									break;
								}
							}

							if (3 <= currentTime) {
								break;
							}
						}
					}
				});
	}

	/**
	 * VMI结算日志-新 List<VMISettleLogInfo> 转换为 List<DynamicObject>
	 *
	 * @param logInfoList
	 * @return
	 */
	private static List<DynamicObject> infoConvert2DynamicObjectNew(List<VMISettleLogInfo> logInfoList) {
		List<DynamicObject> logs = new ArrayList(10);
		// All records in one call share one timestamp and the current user's number, both read
		// once before the loop.
		MainEntityType vmiSettleLogMeta = MetadataServiceHelper.getDataEntityType("pm_vmisettlelog_new");
		Date now = TimeServiceHelper.now();
		DynamicObject user = UserServiceHelper.getCurrentUser("number");
		for (VMISettleLogInfo logInfo : logInfoList) {
			DynamicObject logObj = new DynamicObject(vmiSettleLogMeta);
			logObj.set("username", user.getString("number"));
			// opname, opdesc and settleop all carry the same operation value.
			logObj.set("opname", logInfo.getSettleOp());
			logObj.set("opdesc", logInfo.getSettleOp());
			logObj.set("opdate", now);
			logObj.set("datetime", now);
			logObj.set("settleuser", user.getString("number"));
			logObj.set("settledate", logInfo.getSettleDate());
			logObj.set("settletype", logInfo.getSettleType());
			logObj.set("settleop", logInfo.getSettleOp());

			// Each long text goes into two fields: the plain one cut to the short-length parameter
			// and the _tag one cut to the tag-length parameter; null or empty text becomes an
			// empty string in both.
			logObj.set("settlestatus", getShortMsg(logInfo.getSettleResult()));
			logObj.set("settlelogtag", getShortMsg(logInfo.getSettleLogTag()));
			logObj.set("settlelogtag_tag", getTagMsg(logInfo.getSettleLogTag()));
			logObj.set("settleparam", getShortMsg(logInfo.getSettleParamJson()));
			logObj.set("settleparam_tag", getTagMsg(logInfo.getSettleParamJson()));
			// The step list is serialized after save has already trimmed its first and last maps.
			String progress = SerializationUtils.toJsonString(logInfo.getStepCostTime());
			logObj.set("progressjson", getShortMsg(progress));
			logObj.set("progressjson_tag", getTagMsg(progress));
			//转出单信息按"编号,ID;"拼接，转出单编号按","拼接
			Map<String, Long> transferBillNoAndBillIdMap = logInfo.getTransferBillNoAndBillIdMap();
			StringBuilder builder = new StringBuilder();
			StringBuilder builderNO = new StringBuilder();
			if (transferBillNoAndBillIdMap != null && !transferBillNoAndBillIdMap.isEmpty()) {
				// Example: a map {T001=11, T002=12} gives transferbill "T001,11;T002,12;" and
				// transferbillno "T001,T002", following the map's iteration order.
				for (Map.Entry<String, Long> entry : transferBillNoAndBillIdMap.entrySet()) {
					String transferBillNO = entry.getKey();
					Long transferBillID = entry.getValue();
					builder.append(transferBillNO).append(",").append(transferBillID).append(";");
					builderNO.append(transferBillNO).append(",");
				}
			}
			// An empty or null map leaves both builders empty, so transferbill is stored as an
			// empty string while transferbillno is null.
			logObj.set("transferbill", getShortMsg(builder.toString()));
			logObj.set("transferbill_tag", getTagMsg(builder.toString()));
			logObj.set("transferbillno", getTransferBilllNO(builderNO));
			builder.setLength(0);
			logs.add(logObj);
		}
		return logs;
	}

	/**
	 * VMI结算日志-新,转出单编号最长200;
	 *
	 * @param builderNO
	 * @return
	 */
	private static String getTransferBilllNO(StringBuilder builderNO) {
		if (builderNO.length() == 0) {
			return null;
		}
		// Drops the trailing comma, then keeps at most 200 characters, which can cut a bill number
		// in the middle.
		String billNO = builderNO.substring(0, builderNO.length() - 1);//最后一个逗号分隔符去掉;
		return billNO.length() > 200 ? billNO.substring(0, 200) : billNO;
	}

	/**
	 * List<VMISettleLogInfo> 转换为 List<DynamicObject>
	 *
	 * @param logInfoList
	 * @return
	 */
	private static List<DynamicObject> infoConvert2DynamicObject(List<VMISettleLogInfo> logInfoList) {
		List<DynamicObject> logs = new ArrayList(10);
		// Targets the pm_vmisettlelog layout: user by id, texts cut to a fixed 512 characters with
		// the full text in the _tag fields, and one entry row per transfer bill with seq counting
		// from 1.
		MainEntityType vmiSettleLogMeta = MetadataServiceHelper.getDataEntityType("pm_vmisettlelog");
		Date now = TimeServiceHelper.now();
		long currentUserId = UserServiceHelper.getCurrentUserId();
		for (VMISettleLogInfo logInfo : logInfoList) {
			DynamicObject logObj = new DynamicObject(vmiSettleLogMeta);
			logObj.set("datetime", now);
			logObj.set("settleuser_id", currentUserId);
			logObj.set("settledate", logInfo.getSettleDate());
			logObj.set("settletype", logInfo.getSettleType());
			logObj.set("settleop", logInfo.getSettleOp());

			logObj.set("issuccess", logInfo.getSettleResult());
			logObj.set("settlelogtag_tag", logInfo.getSettleLogTag());
			logObj.set("settlelogtag", getShortMsg(logInfo.getSettleLogTag(), 512));
			logObj.set("settleparam", getShortMsg(logInfo.getSettleParamJson(), 512));
			logObj.set("settleparam_tag", logInfo.getSettleParamJson());
			String progress = SerializationUtils.toJsonString(logInfo.getStepCostTime());
			logObj.set("progressjson", getShortMsg(progress, 512));
			logObj.set("progressjson_tag", progress);

			DynamicObjectCollection entryentity = logObj.getDynamicObjectCollection("entryentity");
			Map<String, Long> transferBillNoAndBillIdMap = logInfo.getTransferBillNoAndBillIdMap();

			if (transferBillNoAndBillIdMap != null && !transferBillNoAndBillIdMap.isEmpty()) {
				int seq = 1;
				for (Map.Entry<String, Long> entry : transferBillNoAndBillIdMap.entrySet()) {
					DynamicObject oneRow = entryentity.addNew();
					String transferBillNO = entry.getKey();
					Long transferBillID = entry.getValue();
					oneRow.set("entrytransferid", transferBillID);
					oneRow.set("entrytransferno", transferBillNO);
					oneRow.set("seq", Integer.valueOf(seq++));
				}
			}
			logs.add(logObj);
		}
		return logs;
	}

	/**
	 * Returns "" when CommonUtils.isNull holds for the text, otherwise at most len leading
	 * characters; for example 600 characters with len 512 keep the first 512.
	 */
	private static String getShortMsg(String largeMsg, int len) {
		if (CommonUtils.isNull(largeMsg)) {
			return "";
		}
		return largeMsg.length() > len ? largeMsg.substring(0, len) : largeMsg;
	}

	private static String getShortMsg(String largeMsg) {
		if (CommonUtils.isNull(largeMsg)) {
			return "";
		}
		// The limit is looked up through PmDbParamServiceHelper on every call rather than once per
		// batch.
		Integer len = PmDbParamServiceHelper.getInteger(PmDbParamConstant.PM_VMISETTLELOG_NEW_SHORT_TAGLEN);
		return largeMsg.length() > len.intValue() ? largeMsg.substring(0, len.intValue()) : largeMsg;
	}

	private static String getTagMsg(String largeMsg) {
		if (CommonUtils.isNull(largeMsg)) {
			return "";
		}
		// Same trimming as getShortMsg but with the tag-length parameter, so the _tag fields can
		// hold more of the text.
		Integer len = PmDbParamServiceHelper.getInteger(PmDbParamConstant.PM_VMISETTLELOG_NEW_TAGLEN);
		return largeMsg.length() > len.intValue() ? largeMsg.substring(0, len.intValue()) : largeMsg;
	}

	/**
	 * 构造VMI结算日志信息
	 *
	 * @param settleParam
	 * @param settleOp
	 * @return
	 */
	public static VMISettleLogInfo buildLogInfoBySettleParam(VMISettleParam settleParam, VMISettleOpEnum settleOp) {
		VMISettleTypeEnum settleType = settleParam.getSettleType();
		// Defaults to the current time; a settledate entry in the param map overrides it and must
		// be a millisecond count, since Long.parseLong throws NumberFormatException on any other
		// text.
		Date settleDate = new Date();
		Map<String, String> paramMap = settleParam.getParam();

		if (paramMap != null) {
			String settledate = paramMap.get("settledate");
			if (settledate != null) {
				settleDate = new Date(Long.parseLong(settledate));
			}
		}
		// The whole settle param is serialized as the logged parameter JSON; settleType and
		// settleOp are dereferenced directly, so neither may be null.
		VMISettleLogInfo logInfo = new VMISettleLogInfo(settleDate, settleType.getValue(), settleOp.getValue(), SerializationUtils.toJsonString(settleParam));
		return logInfo;
	}

	/**
	 * 设置日志信息的转让单信息
	 *
	 * @param settleLogInfo
	 * @param settleBills
	 */
	public static void addTransferBillInfo(
			VMISettleLogInfo settleLogInfo,
			DynamicObject[] settleBills) {
		Map<String, Long> transferInfo = new HashMap(10);

		// A null or empty array still replaces the info's map with an empty one; bills sharing a
		// billno keep the last id.
		if (settleBills != null && settleBills.length > 0) {
			for (int i = 0; i < settleBills.length; i++) {
				DynamicObject bill = settleBills[i];
				transferInfo.put(bill.getString("billno"), bill.getLong("id"));
			}
		}
		settleLogInfo.setTransferBillNoAndBillIdMap(transferInfo);
	}

	/**
	 * VMI结算，构造日志基础信息
	 *
	 * @param settleLotNos 结算批次号信息
	 * @param records      VMI结算单
	 * @param opEnum       结算操作
	 * @return
	 */
	public static VMISettleLogInfo buildSettleLog(String[] settleLotNos,
												  DynamicObject[] records,
												  VMISettleOpEnum opEnum) {
		Map<String, Long> transferBillNoAndIdMap = new HashMap(10);
		String settleType = null;

		// settletype is overwritten for each record, so the log carries the last record's type, or
		// null when there are no records.
		if (!CommonUtils.isNull(records)) {
			for (DynamicObject bill : records) {
				DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
				settleType = bill.getString("settletype");

				for (int i = 0; i < billEntrys.size(); i++) {
					DynamicObject row = (DynamicObject) billEntrys.get(i);
					// Keys are source bill numbers from the entry rows; a number repeated across
					// rows or records keeps the last id seen.
					String billNo = row.getString("srcbillnumber");
					long billId = row.getLong("srcbillid");
					transferBillNoAndIdMap.put(billNo, billId);
				}
			}
		}

		// The lot-number array, serialized to JSON, becomes the logged parameter.
		String paramString = SerializationUtils.toJsonString(settleLotNos);
		VMISettleLogInfo settleLogInfo = new VMISettleLogInfo(new Date(), settleType, opEnum.getValue(), paramString);
		settleLogInfo.setTransferBillNoAndBillIdMap(transferBillNoAndIdMap);
		return settleLogInfo;
	}

	/**
	 * 添加执行步骤开始耗时信息
	 *
	 * @param settleLogInfo 日志信息
	 * @param stepName      执行步骤
	 */
	public static void addStepBegin(VMISettleLogInfo settleLogInfo, String stepName, Date beginTime) {
		// A missing list is created here and stored back at the end, so the first call sets up the
		// step list.
		List<Map<String, Object>> stepCostTime = settleLogInfo.getStepCostTime();

		if (stepCostTime == null) {
			stepCostTime = new ArrayList(10);
		}
		// Only when two or more steps exist is the last one closed with the current time if it has
		// no endtime; costtime is seconds at one decimal with rounding mode 4 (half up), e.g. 1250
		// ms gives 1.3.
		if (stepCostTime.size() > 1) {
			Map<String, Object> map = stepCostTime.get(stepCostTime.size() - 1);
			if (!map.containsKey("endtime")) {

				Date endTime = new Date();

				map.put("endtime", endTime);
				Date begintime = (Date) map.get("begintime");
				long costTime = endTime.getTime() - begintime.getTime();
				map.put("costtime", BigDecimal.valueOf(costTime).divide(BigDecimal.valueOf(1000L), 1, 4));
			}
		}
		// The new step starts open with only name and begin time; addStepEnd or the next
		// addStepBegin fills in its end.
		Map<String, Object> map = new HashMap(8);
		map.put("stepname", stepName);
		map.put("begintime", beginTime);
		stepCostTime.add(map);

		settleLogInfo.setStepCostTime(stepCostTime);
	}

	/**
	 * 添加执行步骤结束耗时信息
	 *
	 * @param settleLogInfo 日志信息
	 * @param endTime
	 */
	public static void addStepEnd(VMISettleLogInfo settleLogInfo, Date endTime) {
		List<Map<String, Object>> stepCostTime = settleLogInfo.getStepCostTime();

		// Closes the most recent step; it needs a non-empty list whose last map holds a begintime
		// Date, otherwise this throws.
		Map<String, Object> map = stepCostTime.get(stepCostTime.size() - 1);

		map.put("endtime", endTime);
		Date begintime = (Date) map.get("begintime");

		long costTime = endTime.getTime() - begintime.getTime();
		map.put("costtime", BigDecimal.valueOf(costTime).divide(BigDecimal.valueOf(1000L), 1, 4));

		// Both writes store back the same list and map objects the info already holds.
		stepCostTime.set(stepCostTime.size() - 1, map);
		settleLogInfo.setStepCostTime(stepCostTime);
	}

}
