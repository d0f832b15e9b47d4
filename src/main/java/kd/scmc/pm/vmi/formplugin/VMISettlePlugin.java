/*
 * Backs a manual VMI settlement form. The user picks inventory orgs, purchase orgs, a supplier, a
 * business-date range and source bill types, and the query operation loads the unsettled
 * pm_transferbill entries into the billentry grid. The user then edits quantities, prices and tax,
 * or fetches prices from the remote QuoteService, and the settlement operation sends the selected
 * rows to VMISettleService. beforeDoOperation validates and can cancel an operation;
 * afterDoOperation only fills the grid or settles when the operation result succeeded. Edits reach
 * propertyChanged, which recomputes the linked fields inside beginInit/endInit so that its own
 * writes do not fire field-change handling again.
 */
package kd.scmc.pm.vmi.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.SysParamHelper;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pm.business.pojo.AmountInfo;
import kd.scmc.pm.enums.DiscountTypeEnum;
import kd.scmc.pm.enums.UnitConvertDirEnum;
import kd.scmc.pm.utils.DateUtil;
import kd.scmc.pm.vmi.business.service.settle.VMISettleService;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleResult;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;
import kd.sdk.scmc.pm.extpoint.IVMISettleCasePlugin;

/**
 * VMI结算表单插件
 */
public class VMISettlePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * Operation keys compared against AbstractOperate.getOperateKey() in beforeDoOperation and
	 * afterDoOperation.
	 */
	private static final String OP_QUERY = "query";
	private static final String OP_SETTLEMENT = "settlement";
	private static final String OP_GAINPRICE = "gainprice";
	/**
	 * Separator placed after each failed entry in the settlement failure message.
	 */
	private static final String LINE_BREAK = "\r\n";
	private static final Log log = LogFactory.getLog(VMISettlePlugin.class);

	private final String CUR_AMTPRECISION = "amtprecision";
	private final String SETTLEPARAM_BOTPID = "botp";
	/**
	 * Zero used where the form treats a numeric field as blank (checkMustInput) or resets a tax
	 * rate (changeTaxRateID).
	 */
	private final BigDecimal ZERO = BigDecimal.ZERO;

	@Override
	public void registerListener(EventObject e) {
		// Every listed control may be absent from the layout, so each lookup is null-checked
		// before this plugin is attached as its F7 listener.
		super.registerListener(e);
		// 注册基础资料字段的F7选择事件
		BasedataEdit purOrg = this.getControl("purorg");
		if (purOrg != null) {
			purOrg.addBeforeF7SelectListener(this);
		}

		BasedataEdit recorg = this.getControl("recorg");
		if (recorg != null) {
			recorg.addBeforeF7SelectListener(this);
		}

		BasedataEdit taxrateId = this.getControl("taxrateid");
		if (taxrateId != null) {
			taxrateId.addBeforeF7SelectListener(this);
		}

		BasedataEdit supplier = this.getControl("supplier");
		if (supplier != null) {
			supplier.addBeforeF7SelectListener(this);
		}

		BasedataEdit srcEntityNo = this.getControl("srcentityno");
		if (srcEntityNo != null) {
			srcEntityNo.addBeforeF7SelectListener(this);
		}

		BasedataEdit recOrgList = this.getControl("recorglist");
		if (recOrgList != null) {
			recOrgList.addBeforeF7SelectListener(this);
		}

		BasedataEdit purOrgList = this.getControl("purorglist");
		if (purOrgList != null) {
			purOrgList.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
		String formId = this.getView().getEntityId();

		// The cast assumes each registered field opens a list-style F7, so the extra QFilters are
		// added to the list filter parameter.
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		switch (fieldKey) {
			case "recorglist":
				// Limits the inventory-org picker to orgs the user has permission on; the helper
				// returns null when the user has permission on all orgs.
				QFilter hasPerPurOrgF7Qfilter = this.getHasPerOrgF7Qfilter(formId);
				showParameter.getListFilterParameter().getQFilters().add(hasPerPurOrgF7Qfilter);
				break;
			case "taxrateid":
				// Only tax rates in force on the header settlement date are offered: active on or
				// before it, and either without an expiry date or expiring after it.
				Date settleDate = (Date) this.getModel().getValue("settledate");
				QFilter q1 = new QFilter("activedate", "<=", settleDate);
				QFilter q2 = new QFilter("expdate", ">", settleDate);
				q2 = QFilter.isNull("expdate").or(q2);
				showParameter.getListFilterParameter().getQFilters().add(q1.and(q2));
				break;
			case "supplier":
				// A supplier can only be picked after at least one inventory org is chosen;
				// otherwise the F7 is cancelled with a tip.
				List<Object> recOrgIdList = this.getMulBaseDataIdList(this.getModel(), "recorglist");
				if (recOrgIdList.isEmpty()) {
					this.getView().showTipNotification(
						ResManager.loadKDString("请选择库存组织。", "VMISettlePlugin_0", "scmc-pm-vmi", new Object[0]));
					e.setCancel(true);
					return;
				}
				// 使用状态
				final QFilter status = new QFilter("status", "=", "C");
				// 禁用状态
				final QFilter enable = new QFilter("enable", "=", "1");
				// 是否协同供应商
				final QFilter enableVmi = new QFilter("enablevmi", "=", "1");
				showParameter.getListFilterParameter().getQFilters().add(status.and(enable).and(enableVmi));
				break;
			case "srcentityno":
				final QFilter q4 = new QFilter("enable", "=", "1");
				final QFilter q3 = new QFilter("status", "=", "C");
				// Reads enabled settlement models with status C from the cache; each model names
				// one allowed source bill type in vmisettlesrcbill.
				final Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("pm_vmisettlemodel", "vmisettlesrcbill", new QFilter[] {q4, q3});
				if (loadFromCache == null || loadFromCache.isEmpty()) {
					// With no matching models the picker opens without the id restriction.
					return;
				}
				List<Object> list = new ArrayList<>(loadFromCache.size());
				loadFromCache.values().forEach((settleModel) -> {
					list.add(((DynamicObject) settleModel.get("vmisettlesrcbill")).getPkValue());
				});
				// Restricts the source bill type picker to the ids collected from the settlement
				// models.
				showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", list));
				break;
			default:
				break;
		}
	}

	@Override
	public void beforeBindData(final EventObject e) {
		super.beforeBindData(e);
		IDataModel model = this.getModel();
		// Both ends of the business-date range default to today; getQFilter widens the end to the
		// next midnight, so the default query covers the whole current day.
		model.setValue("start_bizdate", new Date());
		model.setValue("end_bizdate", new Date());

		String formId = this.getView().getEntityId();
		String appId = this.getView().getFormShowParameter().getAppId();

		long currentUserId = UserServiceHelper.getCurrentUserId();
		long currentOrgId = RequestContext.get().getOrgId();

		Long queryRecOrg = null;
		Long queryPurOrg = null;
		// 判断权限，
		HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(currentUserId, "05", appId, formId, "47150e89000000ac");
		if (allPermOrgs.hasAllOrgPerm()) {
			// 有所有权限，判断当前组织是否为库存组织
			Boolean isInvOrg = OrgViewServiceHelper.isBizUnit("05", currentOrgId);
			if (isInvOrg != null && isInvOrg) {
				queryRecOrg = currentOrgId;
			}
		} else {
			// 没有所有权限，判断是否有当前组织权限
			List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
			if (hasPermOrgs != null && !hasPermOrgs.isEmpty()) {
				// Without all-org permission the current org is used only if it is in the
				// permitted list.
				if (hasPermOrgs.contains(currentOrgId)) {
					queryRecOrg = currentOrgId;
				}
			}
		}

		// The default purchase org is the first org in this "02" permission list that getFromOrgs
		// links to the chosen inventory org; none is chosen when no inventory org was found.
		List<Long> hasPermissionPurOrg = OrgHelper.getHasPermissionOrg(formId, "02");
		if (hasPermissionPurOrg != null && queryRecOrg != null && !queryRecOrg.equals(0L)) {
			// 判断库存组织下的采购组织是否有采购组织权限
			List<Long> purOrgs = OrgUnitServiceHelper.getFromOrgs("05", queryRecOrg, "02", false);
			for (final Long purOrgFrom : hasPermissionPurOrg) {
				if (purOrgs.contains(purOrgFrom)) {
					queryPurOrg = purOrgFrom;
					break;
				}
			}
		}
		// Multi-select base data fields take an array of primary keys.
		if (queryRecOrg != null) {
			Object[] queryRecOrgIds = new Object[] {queryRecOrg};
			model.setValue("recorglist", queryRecOrgIds);
		}
		if (queryPurOrg != null) {
			Object[] queryPurOrgIds = new Object[] {queryPurOrg};
			model.setValue("purorglist", queryPurOrgIds);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		DataSet billInfo = null;
		switch (key) {
			case OP_QUERY:
				// Runs the full query once only to count entries, so the user can be warned before
				// a large result is loaded into the grid.
				billInfo = this.queryTransferBillInfo();
				try {
					// A null DataSet means getQFilter rejected the form and has already shown a
					// tip.
					if (billInfo == null) {
						e.setCancel(true);
						return;
					}
					// count runs on a copy so the original DataSet is left as it was; the count is
					// of billentryid values.
					int dbEntryCount = billInfo.copy().count("billentryid", false);
					int queryCountFromSysParam = getQueryCountFromSysParam();
					// At or under the limit the operation continues, and afterDoOperation runs the
					// query again to fill the grid.
					if (dbEntryCount <= queryCountFromSysParam) {
						return;
					}
					// Over the limit, for example 1200 entries against a limit of 1000, the
					// operation is cancelled and a confirm is shown; confirmCallBack then loads
					// only the first 1000 rows by biztime.
					e.setCancel(true);
					final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("queryTransferBillInfo", this);
					this.getView().showConfirm(String.format(ResManager.loadKDString("查询结果数据量超过%1$s条，是否继续查询？", "VMISettlePlugin_26", "scmc-pm-vmi", new Object[0]), queryCountFromSysParam), MessageBoxOptions.OKCancel, confirmCallBacks);
				} finally {
					// The counting DataSet is closed on every path, including the early returns
					// above.
					if (billInfo != null) {
						billInfo.close();
					}
				}
				break;
			case OP_SETTLEMENT:
				final EntryGrid entry = (EntryGrid) this.getControl("billentry");
				// 结算前 校验，必填项未填写
				int[] selectRows = entry.getSelectRows();
				if (selectRows == null || selectRows.length < 1) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择待结算记录。", "VMISettlePlugin_30", "scmc-pm-vmi", new Object[0]));
					e.setCancel(true);
					return;
				}

				// Mandatory-field errors from all selected rows are gathered into one message,
				// each on its own line.
				final List<String> errorInfo = checkMustInput();
				final StringBuilder allMessage = new StringBuilder();
				if (errorInfo != null && errorInfo.size() > 0) {
					for (String s : errorInfo) {
						allMessage.append('\r').append('\n').append(s);
					}
					e.setCancel(true);
					this.getView().showMessage(String.valueOf(allMessage), "", MessageTypes.Commit);
					return;
				}

				// 检查结算日期不小于记账日期
				final Date settleDateHead = (Date) this.getModel().getValue("settledate");
				if (settleDateHead == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请填写结算日期。", "VMISettlePlugin_22", "scmc-pm-vmi", new Object[0]));
					e.setCancel(true);
					return;
				}
				// The latest book date starts from the first selected row; if that row has no book
				// date, maxBookDate stays null and the date comparison below is skipped.
				Date maxBookDate = (Date) this.getModel().getValue("bookdate", selectRows[0]);
				for (int i = 0; i < selectRows.length; i++) {
					int rowIndex = selectRows[i];
					final Date bookdate = (Date) this.getModel().getValue("bookdate", rowIndex);
					if (maxBookDate != null && maxBookDate.before(bookdate)) {
						maxBookDate = bookdate;
					}
				}
				// The settlement date may not fall before any selected row's book date; the same
				// day passes because before() is strict.
				if (settleDateHead != null && maxBookDate != null && settleDateHead.before(maxBookDate)) {
					this.getView().showTipNotification(ResManager.loadKDString("录入的“结算日期”小于待结算记录中记账日期的最大值，结算失败，请修改结算日期。", "VMISettlePlugin_23", "scmc-pm-vmi", new Object[0]));
					e.setCancel(true);
					return;
				}

				// 检查业务数据未变化，已结算数量+待结算数量不能超过应结算数量
				final IDataModel model = this.getModel();
				boolean hasDirtyData = false;
				boolean excessCheck = false;
				// Screen values keyed by transfer-bill entry id, so the database rows read below
				// can be matched back to grid rows.
				final Map<Long, BigDecimal> modleJoinBaseQtyMap = new HashMap<>(16);
				final Map<Long, BigDecimal> modelQtyMap = new HashMap<>(16);
				final Map<Long, Integer> modelRowIndexMap = new HashMap<>(16);
				for (int i = 0; i < selectRows.length; i++) {
					int rowIndex = selectRows[i];
					BigDecimal joinBaseQty = (BigDecimal) model.getValue("joinbaseqty", rowIndex);
					BigDecimal qty = (BigDecimal) model.getValue("qty", rowIndex);
					// 当前界面数据对应的物权转移单分录
					Long entryID = (Long) model.getValue("billentryid", rowIndex);
					modleJoinBaseQtyMap.put(entryID, joinBaseQty);
					modelQtyMap.put(entryID, qty);
					// Stored one-based so the warning names the row number the user sees.
					modelRowIndexMap.put(entryID, rowIndex + 1);
				}

				final List<Integer> rowIndxs = new ArrayList<>();
				final QFilter filter = new QFilter("billentry.id", "in", modleJoinBaseQtyMap.keySet());
				// Reads the current database quantities of the selected entries to catch changes
				// made since the grid was filled.
				try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_transferbill", "billentry.id,billentry.joinbaseqty,billentry.joinqty,billentry.qty", new QFilter[] {filter}, null)) {
					for (Row row : dataSet) {
						Long entryID = row.getLong("billentry.id");
						BigDecimal dbJoinBaseQty = row.getBigDecimal("billentry.joinbaseqty");
						BigDecimal dbJoinQty = row.getBigDecimal("billentry.joinqty") == null ? BigDecimal.ZERO : row.getBigDecimal("billentry.joinqty");
						BigDecimal dbQty = row.getBigDecimal("billentry.qty") == null ? BigDecimal.ZERO : row.getBigDecimal("billentry.qty");
						// 业务数据改变直接中断
						BigDecimal modelBaseQty = modleJoinBaseQtyMap.get(entryID);
						// joinbaseqty in the grid is the snapshot taken by fillEntry; a different
						// value in the database means the entry was settled elsewhere, so the
						// whole settlement stops at the first such entry.
						if (modelBaseQty != null && dbJoinBaseQty != null && modelBaseQty.compareTo(dbJoinBaseQty) != 0) {
							hasDirtyData = true;
							break;
						}
						// 检查超结算数量
						BigDecimal remainQty = dbQty.subtract(dbJoinQty);
						BigDecimal modelQty = modelQtyMap.get(entryID);
						// Positive entries must settle between 0 and the remainder, negative
						// entries between the remainder and 0. Example: qty 10 and joinqty 4 give
						// remainder 6, so 7 or -1 fails; qty -10 and joinqty -4 give -6, so -7 or
						// 1 fails.
						if ((dbQty.compareTo(BigDecimal.ZERO) >= 0 && ((remainQty.compareTo(modelQty) < 0) || (modelQty.compareTo(BigDecimal.ZERO) < 0))) || (dbQty.compareTo(BigDecimal.ZERO) < 0 && ((remainQty.compareTo(modelQty) > 0) || (modelQty.compareTo(BigDecimal.ZERO) > 0)))) {
							rowIndxs.add(modelRowIndexMap.get(entryID));
							excessCheck = true;
						}
					}
				}
				if (hasDirtyData) {
					this.getView().showTipNotification(ResManager.loadKDString("所结算的数据已经变化，请重新查询后进行结算。", "VMISettlePlugin_3", "scmc-pm-vmi", new Object[0]));
					e.setCancel(true);
					return;
				}
				if (excessCheck) {
					// All offending row numbers are listed together, formatted as a list such as
					// [2, 5].
					this.getView().showTipNotification(String.format(ResManager.loadKDString("待结算记录第%1$s行本次结算数量不允许超出（应结算数量-已结算入库数量），请检查后再进行结算。", "VMISettlePlugin_4", "scmc-pm-vmi", new Object[0]), rowIndxs));
					e.setCancel(true);
				}
				break;
			case OP_GAINPRICE :
				final EntryGrid priceEntry = (EntryGrid) this.getControl("billentry");
				// 取价前校验选中行
				int[] priceSeletRows = priceEntry.getSelectRows();
				if (priceSeletRows == null || priceSeletRows.length < 1) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择需要取价的分录行。", "VMISettlePlugin_5", "scmc-pm-vmi", new Object[0]));
					e.setCancel(true);
					return;
				}
				// Prices are fetched for every selected row using the purchase org of the first
				// selected row only.
				DynamicObject entryPurOrg = (DynamicObject) this.getModel().getValue("entrypurorg", priceSeletRows[0]);
				if (entryPurOrg == null || entryPurOrg.getPkValue() == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请填写结算信息中的采购组织。", "VMISettlePlugin_6", "scmc-pm-vmi", new Object[0]));
					e.setCancel(true);
					return;
				}
				final Date settleDate = (Date) this.getModel().getValue("settledate");
				if (settleDate == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请填写结算信息中的结算日期。", "VMISettlePlugin_7", "scmc-pm-vmi", new Object[0]));
					e.setCancel(true);
					return;
				}
				// Prices are fetched and written during the before-operation step without
				// cancelling it; a null or empty result leaves the grid unchanged.
				final Map<Integer, Map<String, Object>> result = this.gainPrice(priceSeletRows, entryPurOrg);
				if (result != null && !result.isEmpty()) {
					setPriceToEntry(result);
				}
				break;
			default :
				break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		// Only the over-limit confirm raised by the query operation is handled here.
		if ("queryTransferBillInfo".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
			final QFilter[] filter = this.getQFilter();
			if (filter != null) {
				final Map<String, String> fieldMap = this.getFieldMap();
				final String mapperFileds = this.mapperFileds(fieldMap);
				// Unlike doQuery, this query is capped at the parameter limit, so only the
				// earliest rows by biztime are loaded.
				try (DataSet billInfo = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_transferbill", mapperFileds, this.getQFilter(), "biztime", getQueryCountFromSysParam())) {
					this.fillEntry(billInfo, fieldMap);
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		final String operateKey = e.getOperateKey();
		final OperationResult operationResult = e.getOperationResult();
		switch (operateKey) {
			case OP_QUERY :
				if (!operationResult.isSuccess()) {
					return;
				}
				// Runs the query again instead of reusing the counting DataSet, which
				// beforeDoOperation already closed.
				DataSet billInfo = this.queryTransferBillInfo();
				if (billInfo != null) {
					try {
						this.fillEntry(billInfo, this.getFieldMap());
					} finally {
						billInfo.close();
					}
				}
				break;
			case OP_SETTLEMENT :
				if (!operationResult.isSuccess()) {
					return;
				}
				final EntryGrid entry = (EntryGrid) this.getControl("billentry");
				final int[] selectRows = entry.getSelectRows();
				// After settle returns, the whole grid is cleared whether the service reported
				// success or failure, so the user must query again.
				this.settle(selectRows);
				this.getModel().deleteEntryData("billentry");
				break;
			default :
				break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		final String fieldName = e.getProperty().getName();
		final ChangeData[] changeSet = e.getChangeSet();
		ChangeData changeData;
		// A single change event can carry several rows; each changed row is handled on its own.
		for (int i = 0; i < changeSet.length; i++) {
			changeData = changeSet[i];
			Object newValue = changeData.getNewValue();
			Object oldValue = changeData.getOldValue();
			int rowIndex = changeData.getRowIndex();

			// An unchanged item is skipped and the rest of the change set is still processed.
			// Numerically equal decimals such as 1.0 and 1.00, and references with the same
			// primary key, count as unchanged.
			if (newValue == null && oldValue == null) {
				continue;
			}
			if (newValue != null && newValue.equals(oldValue)) {
				continue;
			}
			if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject && ((DynamicObject) oldValue).getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
				continue;
			}
			if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal && ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0) {
				continue;
			}

			// istax and ispresent recalculate outside init mode, while price, priceandtax and
			// taxrate recalculate inside it so that calAmount's writes to price or priceandtax do
			// not fire this handler again; the affected cells are then refreshed explicitly.
			switch (fieldName) {
				case "istax" :
				case "ispresent" :
					this.calAmount(rowIndex);
					break;
				case "price" :
				case "priceandtax" :
				case "taxrate" :
					this.getModel().beginInit();
					this.calAmount(rowIndex);
					this.getModel().endInit();
					getView().updateView("priceandtax", rowIndex);
					getView().updateView("price", rowIndex);
					getView().updateView("amountandtax", rowIndex);
					break;
				case "qty" :
					// 根据物料单位换算率计算基本数量、辅助数量
					this.changeQty(newValue, rowIndex);
					break;
				case "auxqty" :
					this.changeAuxQty(newValue, rowIndex);
					break;
				case "taxrateid" :
					// changeTaxRateID writes taxrate outside init mode, so the resulting taxrate
					// change comes back through this handler and recalculates the amount.
					this.changeTaxRateID(newValue, rowIndex);
					break;
				default :
					break;
			}
		}
	}

	/**
	 * 得到查询结果数据集合
	 *
	 * @return 查询结果数据集合
	 */
	private DataSet queryTransferBillInfo() {
		DataSet billInfo = null;
		// The filters are built from the header; null means validation failed and a tip was shown.
		final QFilter[] filter = this.getQFilter();
		if (filter != null) {
			final Map<String, String> fieldMap = this.getFieldMap();
			billInfo = this.doQuery(filter, fieldMap);
		}
		// The caller owns the returned DataSet and must close it.
		return billInfo;
	}

	/**
	 * 设置价格到表体
	 *
	 * @param result 取价结果信息
	 */
	private void setPriceToEntry(final Map<Integer, Map<String, Object>> result) {
		final IDataModel model = this.getModel();
		// 整个取价填值的过程中禁用控件的联动更新
		model.beginInit();
		for (final Map.Entry<Integer, Map<String, Object>> rowPriceInfo : result.entrySet()) {
			final Integer rowIndex = rowPriceInfo.getKey();

			final Map<String, Object> priceMap = rowPriceInfo.getValue();
			for (final Map.Entry<String, Object> priceEntry : priceMap.entrySet()) {
				final String field = priceEntry.getKey();
				final Object value = priceEntry.getValue();
				// Each field returned by dealResultToMap is written to its own row, and a null
				// value clears that cell.
				model.setValue(field, value, rowIndex.intValue());
			}
			// The amount is recomputed per row after its prices are written, still inside init
			// mode.
			this.calAmount(rowIndex);
		}
		model.endInit();
		this.getView().updateView("billentry");
		// 取完价后锁定原单为赠品的分录的赠品字段
		this.lockIsPresent();
	}

	/**
	 * 物权转移单分录为赠品时锁住赠品字段，不能修改
	 */
	private void lockIsPresent() {
		final IDataModel model = this.getModel();
		// Gathers the entry ids of all grid rows, not just the selected ones, so every gift row is
		// locked.
		Set<Long> entryIds = new HashSet<>(16);
		int entryCount = model.getEntryRowCount("billentry");
		for (int i = 0; i < entryCount; i++) {
			entryIds.add((Long) model.getValue("billentryid", i));
		}

		Set<Long> needLockEntryIds = new HashSet<>(16);
		final QFilter filter = new QFilter("billentry.id", "in", entryIds);
		// Asks the database which of these transfer entries are flagged as gifts.
		filter.and("billentry.ispresent", "=", true);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_transferbill", "billentry.id", filter.toArray(), null)) {
			for (final Row row : dataSet) {
				needLockEntryIds.add(row.getLong("billentry.id"));
			}
		}

		for (int i = 0; i < entryCount; i++) {
			Long entryId = (Long) model.getValue("billentryid", i);
			if (needLockEntryIds.contains(entryId)) {
				// The gift flag on these rows cannot be changed, matching the locking done by
				// fillEntry.
				this.getView().setEnable(Boolean.valueOf(false), i, new String[] {"ispresent"});
			}
		}
	}

	/**
	 * 从系统参数获取查询数据量
	 *
	 * @return 最大查询数据量
	 */
	private int getQueryCountFromSysParam() {
		// The limit defaults to 1000 and is only ever raised. Example: parameters "500" and "3000"
		// give 3000, while "500" alone gives 1000.
		int maxQueryCount = 1000;
		DynamicObjectCollection purOrgList = (DynamicObjectCollection) this.getModel().getValue("purorglist");
		if (purOrgList != null && !purOrgList.isEmpty()) {
			HashSet<Long> orgIdSet = new HashSet<>(10);
			for (DynamicObject dynamicObject : purOrgList) {
				// Each multi-select row holds the chosen org in fbasedataid.
				DynamicObject purOrg = (DynamicObject) dynamicObject.get("fbasedataid");
				Long purOrgId = (Long) purOrg.getPkValue();
				orgIdSet.add(purOrgId);
			}
			// 获取采购管理参数
			Map<String, Object> settleTypeParam = SysParamHelper.batchGetSysParam("/JJVO8XV9MVB", "02", new ArrayList<>(orgIdSet), "vmisettlequerycount");
			if (settleTypeParam.isEmpty()) {
				return maxQueryCount;
			}
			for (Object value : settleTypeParam.values()) {
				// Non-string values are skipped, and unparsable strings are logged and skipped, so
				// one bad parameter does not block the query.
				if (value == null || !(value instanceof String)) {
					continue;
				}
				String queryCountString = (String) value;
				try {
					int queryCount = Integer.parseInt(queryCountString);
					if (queryCount > maxQueryCount) {
						maxQueryCount = queryCount;
					}
				} catch (Exception ex) {
					log.error(ex.getMessage());
				}
			}
		} else {
			// With no purchase org selected the default limit applies.
			return 1000;
		}
		return maxQueryCount;
	}

	/**
	 * 调用取价服务取价
	 *
	 * @param selectRows 选中分录行
	 * @param entryPurOrg 分录采购组织
	 * @return 取价完成后的信息
	 */
	@SuppressWarnings("unchecked")
	private Map<Integer, Map<String, Object>> gainPrice(int[] selectRows, DynamicObject entryPurOrg) {
		Long orgID = (Long) entryPurOrg.getPkValue();
		String formId = this.getView().getEntityId();
		Map<Long, Map<String, Object>> result = null;
		Map<Long, Map<String, ?>> fieldMap = null;
		try {
			// First remote call: for the given org it returns which header and entry field paths
			// the quote needs, plus success and msg flags.
			fieldMap = (Map<Long, Map<String, ?>>) DispatchServiceHelper.invokeBizService("scmc", "plat", "QuoteService", "queryMapKeyIgnoreExp", new Object[] {new Long[] {orgID}, formId});
			log.info("VMI取价接口取得必要维度键值接口返回信息： " + SerializationUtils.toJsonString(fieldMap, true));
		} catch (Exception e) {
			log.error("VMI取价服务异常。" + e.fillInStackTrace());
			this.getView().showTipNotification(ResManager.loadKDString("取价失败，请稍后再试。", "VMISettlePlugin_8", "scmc-pm-vmi", new Object[0]));
			return null;
		}
		if (fieldMap == null || fieldMap.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("取价失败，请稍后再试。", "VMISettlePlugin_8", "scmc-pm-vmi", new Object[0]));
			return null;
		}

		Map<String, ?> map = fieldMap.get(orgID);
		if (map == null || map.get("success") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("取价失败，请稍后再试。", "VMISettlePlugin_8", "scmc-pm-vmi", new Object[0]));
			return null;
		}
		Object successObj = map.get("success");
		// A blank success value counts as failure; otherwise Boolean.parseBoolean accepts "true"
		// in any letter case.
		final boolean success = !StringUtils.isBlank(successObj) ? Boolean.parseBoolean(successObj.toString()) : false;
		if (!success) {
			Object msg = map.get("msg");
			// The service's own message is shown when present, otherwise a generic failure tip.
			this.getView().showTipNotification(StringUtils.isBlank(msg) ? ResManager.loadKDString("取价失败，请稍后再试。", "VMISettlePlugin_8", "scmc-pm-vmi", new Object[0]) : msg.toString());
			return null;
		}
		// Second call input: one parameter map per selected row, built from the field paths
		// returned above.
		Map<Long, List<Map<String, Object>>> quoteInfoMap = this.buildQuoteInfoMap(orgID, fieldMap, selectRows);
		try {
			// Second remote call; the result is keyed by org id, and its inner map holds the
			// prices under composite keys plus a success flag.
			result = (Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "plat", "QuoteService", "quoteByMap", new Object[] {quoteInfoMap, formId});
			log.info("VMI取价接口返回信息： " + SerializationUtils.toJsonString(result, true));
		} catch (Exception e) {
			log.error("VMI取价服务异常。" + e.fillInStackTrace());
			this.getView().showTipNotification(ResManager.loadKDString("取价失败，请稍后再试。", "VMISettlePlugin_8", "scmc-pm-vmi", new Object[0]));
			return null;
		}

		if (result == null || result.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("取价失败。", "VMISettlePlugin_9", "scmc-pm-vmi", new Object[0]));
			return null;
		}

		final Map<String, Object> priceInfo = result.get(orgID);
		// The success flag here must be a Boolean; null counts as failure and the msg value is
		// logged.
		final Boolean stausFlag = (Boolean) priceInfo.get("success");
		if (stausFlag == null || !stausFlag) {
			this.getView().showTipNotification(ResManager.loadKDString("取价失败。", "VMISettlePlugin_9", "scmc-pm-vmi", new Object[0]));
			log.error("取价失败。" + priceInfo.get("msg"));
			return null;
		}
		// 根据选中行的第一行的采购组织进行取价
		final Map<Integer, Map<String, Object>> successResult = dealResultToMap(selectRows, priceInfo);
		return successResult;
	}

	/**
	 * 构建请求参数
	 *
	 * @param orgID 分录采购组织
	 * @param fieldMap 取价接口返回信息
	 * @param selectRows 选中分录行
	 * @return 进行取价的参数信息
	 */
	private Map<Long, List<Map<String, Object>>> buildQuoteInfoMap(final Long orgID, final Map<Long, Map<String, ?>> fieldMap, final int[] selectRows) {
		final IDataModel model = this.getModel();
		Map<Long, List<Map<String, Object>>> params = new HashMap<>();
		// 用于取单据头维度
		DynamicObject dataEntity = (DynamicObject) model.getDataEntity(true);
		// 获取分录单据体
		DynamicObjectCollection billentry = (DynamicObjectCollection) dataEntity.get("billentry");

		final Map<String, ?> orgFieldmap = fieldMap.get(orgID);
		if (orgFieldmap == null) {
			// No field description for this org yields null.
			return null;
		}
		final List<String> headFields = (List<String>) orgFieldmap.get("header");
		final Map<String, Object> headMap = new HashMap<>(headFields.size());
		for (final String headField : headFields) {
			// Header paths are resolved from their first segment against the form entity, for
			// example "org.number" gives the number of the header org.
			headMap.put(headField, this.getValue(headField.split("\\."), 0, dataEntity));
		}
		final List<String> entryKeys = (List<String>) orgFieldmap.get("entry");
		final List<Map<String, Object>> list = new ArrayList<>(selectRows.length);
		for (int j = 0; j < selectRows.length; j++) {
			Map<String, Object> map = new HashMap<>();
			// Rows are taken in selection order by their grid index.
			DynamicObject entry = (DynamicObject) billentry.get(selectRows[j]);
			entryKeys.forEach(l -> {
				// Entry paths start at their second segment because the first names the entry
				// itself, for example "billentry.material" gives the material's primary key.
				map.put(l, this.getValue(l.split("\\."), 1, entry));
			});
			// Header values go in last, so a header key equal to an entry key overwrites the entry
			// value.
			map.putAll(headMap);
			list.add(map);
		}
		params.put(orgID, list);
		return params;
	}

	/**
	 * 获取字段所在层级的值
	 *
	 * @param dividePropertys 字段key的分割信息
	 * @param startIndex 从参数key的第几个开始比较
	 * @param source 待取值的参数对象
	 * @return 取到的字段值
	 */
	private Object getValue(String[] dividePropertys, int startIndex, DynamicObject source) {
		// Walks one dotted path a segment at a time; running past the last segment returns null.
		if (startIndex >= dividePropertys.length) {
			return null;
		}
		try {
			// At the last segment a base data reference is reduced to its primary key, since the
			// quote parameters carry ids.
			if (startIndex == dividePropertys.length - 1) {
				// 值为DynamicObject时取主键返回
				if (source.get(dividePropertys[startIndex]) instanceof DynamicObject) {
					return ((DynamicObject) source.get(dividePropertys[startIndex])).getPkValue();
				}
				return source.get(dividePropertys[startIndex]);
			}
			// Steps into the referenced object and recurses; a null reference on the way raises an
			// exception, which is logged and turned into null.
			source = source.getDynamicObject(dividePropertys[startIndex]);
			startIndex++;
			return getValue(dividePropertys, startIndex, source);
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return null;
	}

	/**
	 * 处理取价结果，返回填值信息
	 *
	 * @param selectRows 选中分录行
	 * @param priceMap 取价返回结果
	 * @return 按照行和行信息对应的分录填值Map
	 */
	private Map<Integer, Map<String, Object>> dealResultToMap(int[] selectRows, final Map<String, Object> priceMap) {
		final Map<Integer, Map<String, Object>> seqAndPriceMap = new HashMap<>(16);

		final IDataModel model = this.getModel();
		final DynamicObject dataEntity = (DynamicObject) model.getDataEntity(true);

		// 1. 确定取价返回结果需要返回的字段有哪些
		final DynamicObjectCollection billEntry = dataEntity.getDynamicObjectCollection("billentry");

		// Removing the flag leaves only price keys; if none remain, no price is maintained for the
		// selection and null stops the write-back.
		priceMap.remove("success");
		if (priceMap.size() < 1) {
			this.getView().showTipNotification(ResManager.loadKDString("选中的物料没有维护价格。", "VMISettlePlugin_15", "scmc-pm-vmi", new Object[0]));
			return null;
		}
		// The first grid row supplies the entry type whose properties decide which returned fields
		// are written.
		IDataEntityType dataEntityType = billEntry.get(0).getDataEntityType();
		// 取价结果中单据体上存在的字段
		final Set<String> priceKeys = getKeys(dataEntityType, priceMap);
		if (priceKeys == null || priceKeys.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("取价失败。", "VMISettlePlugin_9", "scmc-pm-vmi", new Object[0]));
			// An empty map is returned here, and the caller treats it like no result.
			return seqAndPriceMap;
		}

		// 2. 将取价返回结果和填写到表体的信息进行对应
		for (int i = 0; i < selectRows.length; i++) {
			int rowIndex = selectRows[i];
			final DynamicObject rowInfo = (DynamicObject) billEntry.get(rowIndex);
			final Map<String, Object> map = new HashMap<>(10);
			for (final String priceKey : priceKeys) {
				// Each value is looked up under the row's composite key, for example seq 3 and
				// field price give "0$$0$$3$$price"; a missing key yields null.
				map.put(priceKey, priceMap.get(this.getPriceKey(rowInfo, priceKey)));
			}
			// Keyed by grid row index, which setPriceToEntry uses as the setValue row.
			seqAndPriceMap.put(Integer.valueOf(rowIndex), map);
		}

		this.getView().showSuccessNotification(ResManager.loadKDString("选中的物料取价成功。", "VMISettlePlugin_16", "scmc-pm-vmi", new Object[0]));
		return seqAndPriceMap;
	}

	/**
	 * 根据单据体的字段以及取价返回结果，判断哪些字段需要填值
	 *
	 * @param dataEntityType 单据体的实体类型
	 * @param priceMap 取价返回结果
	 * @return 需要填值的字段集合
	 */
	private Set<String> getKeys(final IDataEntityType dataEntityType, final Map<String, Object> priceMap) {
		// Collects the field names present in the quote result and keeps only those that exist as
		// properties of the entry type.
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		final Set<String> preiceResultkeys = new HashSet<>(10);
		if (priceMap == null || priceMap.isEmpty()) {
			// 若取价返回结果为空，返回空Key
			return preiceResultkeys;
		}

		// 取价结果的key以"$$"分隔，最后一段为字段名
		Set<String> priceKeys = priceMap.keySet();
		for (String key : priceKeys) {
			if (key == null) {
				continue;
			}
			// The field name is the text after the last "$$", for example "0$$0$$3$$price" gives
			// "price"; keys repeated across rows collapse to one name in the set.
			int tagIndex = key.lastIndexOf("$$");
			if (tagIndex == -1) {
				// 不含分隔符的key不是字段取价结果，排除
				continue;
			}
			String fieldKey = key.substring(tagIndex + 2);
			// iscover is never written back to the grid.
			if (!"iscover".equals(fieldKey)) {
				preiceResultkeys.add(fieldKey);
			}
		}
		if (preiceResultkeys.isEmpty()) {
			return preiceResultkeys;
		}
		// 只保留单据体上存在的字段
		Set<String> result = new HashSet<>(10);
		if (properties == null || properties.isEmpty()) {
			return result;
		}
		// Names returned by the service that the entry type does not have are dropped, so setValue
		// is never called for an unknown field.
		for (String key : preiceResultkeys) {
			for (IDataEntityProperty property : properties) {
				String name = property.getName();
				if (name != null && name.equals(key)) {
					result.add(key);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * 获取填值的askey
	 *
	 * @param rowInfo 填值的数据信息
	 * @param fieldkey 子字段
	 * @return askey
	 */
	private String getPriceKey(final DynamicObject rowInfo, final String fieldkey) {
		// Builds the same composite key that the quote result uses, from the row's seq and the
		// field name.
		Integer seq = (Integer) rowInfo.get("seq");
		final StringBuilder sb = new StringBuilder();
		sb.append(0).append("$$").append(0).append("$$").append(seq).append("$$").append(fieldkey);
		return sb.toString();
	}

	/**
	 * 获取当前组织的财务核算组织
	 *
	 * @param orgId 组织ID
	 * @return 财务核算组织ID
	 */
	private Long getSettleOrgId(final Long orgId) {
		// Asks OrgHelper for the company of the org and returns its id, or null when no company is
		// returned.
		Map<String, Object> companyByOrg = OrgHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
		Long settleOrgId = null;
		if (companyByOrg != null) {
			settleOrgId = (Long) companyByOrg.get("id");
		}
		return settleOrgId;
	}

	private void settle(int[] selectRows) {
		// 构建传给物权的必要参数
		final Map<Long, Long> sourceIdMap = new HashMap<>(16);
		Map<Long, Map<String, Object>> map = this.buildPushSettleBillParam(selectRows, sourceIdMap);
		log.info("VMI结算选中的分录行为：" + Arrays.toString(selectRows));
		log.info("物权转移单botp生成采购入库和库存单据的传递参数" + map);
		log.info("物权转移单botp生成采购入库的行ID和单据ID的map为:" + sourceIdMap);
		// 使用VMI结算服务结算单据
		VMISettleParam settleParam = new VMISettleParam(VMISettleTypeEnum.MANUAL);
		settleParam.setTransferEntryIdAndBillIdMap(sourceIdMap);
		final IDataModel model = this.getModel();
		final Map<String, String> param = new HashMap<>(16);
		final Date settleDate = (Date) model.getValue("settledate");
		final DynamicObject org = (DynamicObject) model.getValue("purorg");
		if (settleDate != null) {
			// The settlement date travels as epoch milliseconds in string form.
			param.put("settledate", String.valueOf(settleDate.getTime()));
		}
		// Per-entry field values keyed by transfer entry id, serialized to JSON.
		param.put("entryinfo", SerializationUtils.toJsonString(map));
		// 采购结算开放自定义参数
		try {
			// Runs every extension registered at this extension point so it can add custom
			// settlement parameters built from the selected rows.
			PluginProxy<IVMISettleCasePlugin> pluginProxy = PluginProxy.create(null, IVMISettleCasePlugin.class, "SCMC_PM_VMIMANMALSETTLE_ADDCUSTOMPARAM", null);
			DynamicObject dataEntity = (DynamicObject) model.getDataEntity(true);
			// 选中的分录行
			DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("billentry");
			List<DynamicObject> selectedRowInfos = new ArrayList<>(10);
			for (int i = 0; i < selectRows.length; i++) {
				// Passes the entry objects of the selected rows, in selection order.
				selectedRowInfos.add(entrys.get(selectRows[i]));
			}
			List<Map<String, String>> customParams = pluginProxy.callReplace((plugin) -> {
				return (plugin).getManualSettleCustomParam(selectedRowInfos);
			});
			// 将多个插件的自定义参数合并成一个参数对象
			Map<String, String> customParam = new HashMap<>(16);
			if (customParams != null && !customParams.isEmpty()) {
				for (final Map<String, String> onePluginCustParam : customParams) {
					if (onePluginCustParam == null) {
						continue;
					}
					// Maps from several extensions are merged in order, so a later extension
					// overrides an earlier one on the same key.
					customParam.putAll(onePluginCustParam);
				}
				// customparam is added only when at least one extension returned a list.
				param.put("customparam", SerializationUtils.toJsonString(customParam));
			}
		} catch (final Exception e) {
			log.error("VMI采购结算扩展插件执行异常。", e);
			// Any failure in an extension aborts the settlement before the service is called.
			throw new KDBizException(ResManager.loadKDString("VMI采购结算扩展插件执行异常。", "VMISettlePlugin_32", "scmc-pm-vmi", new Object[0]));
		}
		settleParam.setParam(param);
		// The settlement runs as type MANUAL with the parameters assembled above.
		VMISettleResult vmiSettleResult = VMISettleService.vmiSettle(settleParam);
		if (vmiSettleResult.isSuccess()) {
			this.getView().showSuccessNotification(ResManager.loadKDString("结算成功。", "VMISettlePlugin_24", "scmc-pm-vmi", new Object[0]));
		} else {
			StringBuilder sb = new StringBuilder();
			// The failure message lists each key and message pair on its own line, followed by the
			// service's overall message.
			vmiSettleResult.getSettleFailBillNoAndMsgs().entrySet().forEach((entry) -> {
				sb.append(entry.getKey()).append('：').append(entry.getValue()).append(LINE_BREAK);
			});
			sb.append(vmiSettleResult.getMessage());
			this.getView().showConfirm(ResManager.loadKDString("结算失败。", "VMISettlePlugin_29", "scmc-pm-vmi", new Object[0]), sb.toString(), MessageBoxOptions.None, ConfirmTypes.Fail, null);
		}
	}

	/**
	 * 构建传给物权的必要参数
	 *
	 * @param selectRows 选择的行号
	 * @param sourceIdMap 分录ID和单据ID的对应关系
	 * @return 参数MAP
	 */
	private Map<Long, Map<String, Object>> buildPushSettleBillParam(int[] selectRows, Map<Long, Long> sourceIdMap) {
		final IDataModel model = this.getModel();
		final Map<Long, Map<String, Object>> param = new HashMap<>(16);
		Long billEntryID;
		Long billID;
		// One parameter map per selected row, keyed by its transfer entry id.
		for (final int rowIndex : selectRows) {
			billEntryID = (Long) model.getValue("billentryid", rowIndex);
			billID = (Long) model.getValue("billid", rowIndex);
			sourceIdMap.put(billEntryID, billID);
			final Map<String, Object> para = new HashMap<>(16);
			// 物权转移单分录ID
			Long entryId = (Long) model.getValue("billentryid", rowIndex);
			for (final String field : this.getFieldList4Param()) {
				Object value = model.getValue(field, rowIndex);
				// Missing values are sent as 0L and base data references as their primary keys, so
				// the map serializes to plain values.
				if (value == null) {
					value = 0L;
				} else if (value instanceof DynamicObject) {
					value = ((DynamicObject) value).getPkValue();
				}
				para.put(field, value);
			}
			// 来源为其他出库单的赠品，价格置为0
			final DynamicObject srcBillForm = (DynamicObject) model.getValue("srcbillform", rowIndex);
			if (srcBillForm != null) {
				final String srcBillNumber = (String) srcBillForm.get("number");
				// Gift rows whose source bill type number is im_otheroutbill are settled at a zero
				// price, whatever the grid shows.
				if (StringUtils.isNotBlank(srcBillNumber) && "im_otheroutbill".equals(srcBillNumber)) {
					boolean isPresent = (boolean) para.get("ispresent");
					if (isPresent) {
						para.put("price", BigDecimal.ZERO);
						para.put("priceandtax", BigDecimal.ZERO);
					}
				}
			}
			// key：分录ID value：分录字段信息
			param.put(entryId, para);
		}
		return param;
	}

	/**
	 * 获取结算所需要的字段
	 *
	 * @return 字段List
	 */
	private List<String> getFieldList4Param() {
		final List<String> list = new ArrayList<>(16);
		// The entry fields copied into each row's settlement parameters.
		Collections.addAll(list, "qty", "baseqty", "auxqty", "ispresent", "istax", "price", "taxrateid", "taxrate", "priceandtax", "amountandtax");
		return list;
	}

	/**
	 * 结算必填项字段List
	 *
	 * @return 必填字段
	 */
	private List<String> getCheckMustInPutFieldList() {
		final List<String> list = new ArrayList<>(16);
		// Fields that must hold a non-zero value on every selected row before settlement.
		Collections.addAll(list, "qty", "baseqty", "istax", "price", "priceandtax");
		return list;
	}

	/**
	 * 校验必填项 qty, baseqty, istax, price, priceandtax
	 *
	 * @return 错误提示信息
	 */
	private List<String> checkMustInput() {
		final IDataModel model = this.getModel();
		MainEntityType dataEntityType = model.getDataEntityType();

		final EntryGrid entry = (EntryGrid) this.getControl("billentry");
		// Reads the selection again from the grid rather than taking it from the caller.
		int[] selectRows = entry.getSelectRows();
		final List<String> errorMessage = new ArrayList<>(16);
		for (int i = 0; i < selectRows.length; i++) {
			int rowIndex = selectRows[i];
			List<String> list = new ArrayList<>(5);
			for (final String field : this.getCheckMustInPutFieldList()) {
				final Object value = model.getValue(field, rowIndex);
				if ("price".equals(field) || "priceandtax".equals(field)) {
					// 赠品不校验单价、含税单价
					final Object isPresent = model.getValue("ispresent", rowIndex);
					// Gift rows skip the price and tax-inclusive price checks.
					if (isPresent != null && (boolean) isPresent) {
						continue;
					}
				}
				// 数值字段为0视为未填写
				if (value == null || (value instanceof BigDecimal && ((BigDecimal) value).compareTo(ZERO) == 0)) {
					IDataEntityProperty property = dataEntityType.findProperty(field);
					// The message uses the field's display name from the form's entity type.
					String displayName = property.getDisplayName().toString();
					list.add(displayName);
				}
			}
			if (list.size() > 0) {
				// Converts to the one-based row number the user sees; example: index 2 missing qty
				// and price gives one message for row 3 naming both fields.
				rowIndex++;
				final StringBuilder errorInfoString = new StringBuilder();
				for (int j = 0; j < list.size(); j++) {
					if (j < list.size() - 1) {
						errorInfoString.append(list.get(j)).append('，');
					} else {
						errorInfoString.append(list.get(j));
					}
				}
				errorMessage.add(String.format(ResManager.loadKDString("请填写待结算记录中的第%1$s行的%2$s。", "VMISettlePlugin_31", "scmc-pm-vmi", new Object[0]), rowIndex, errorInfoString));
			}
		}
		return errorMessage;
	}

	private void fillEntry(final DataSet billInfo, final Map<String, String> fieldMap) {
		final IDataModel model = this.getModel();
		// The grid is always emptied first, so an empty result leaves an empty grid.
		model.deleteEntryData("billentry");
		// Counted on a copy so the rows can still be read below; the count sizes the batch of new
		// grid rows.
		int count = billInfo.copy().count("billentryid", false);
		if (count == 0) {
			return;
		}
		model.batchCreateNewEntryRow("billentry", count);

		DynamicObjectCollection entrys = (DynamicObjectCollection) model.getDataEntity(true).getDynamicObjectCollection("billentry");

		Set<String> values = fieldMap.keySet();
		if (entrys != null && !entrys.isEmpty()) {
			DataEntityPropertyCollection properties = entrys.get(0).getDynamicObjectType().getProperties();
			// 开启model的初始化
			model.beginInit();
			int i = 0;
			for (Row row : billInfo) {
				for (IDataEntityProperty prop : properties) {
					String name = prop.getName();
					// Only entry properties that have a key in the field map are set, read from
					// the row by that alias; this loads joinbaseqty, the snapshot later checked at
					// settlement.
					if (values.contains(name)) {
						Object val = row.get(name);
						model.setValue(name, val, i);
					}
				}
				// 应结算数量
				if (row.get("shouldqty") != null && row.get("joinqty") != null) {
					// The quantity to settle is the remainder, for example a due quantity of 10
					// with 4 settled gives 6; the same rule fills base and auxiliary quantities.
					model.setValue("qty", row.getBigDecimal("shouldqty").subtract(row.getBigDecimal("joinqty")), i);
				}
				// 应结算基本数量
				if (row.get("shouldbaseqty") != null && row.get("joinbaseqty") != null) {
					model.setValue("baseqty", row.getBigDecimal("shouldbaseqty").subtract(row.getBigDecimal("joinbaseqty")), i);
				}
				// 应结算辅助单位数量
				if (row.get("shouldauxqty") != null && row.get("joinauxqty") != null) {
					model.setValue("auxqty", row.getBigDecimal("shouldauxqty").subtract(row.getBigDecimal("joinauxqty")), i);
				}
				// 是否赠品
				getView().setEnable(Boolean.valueOf(!row.getBoolean("ispresent").booleanValue()), i, new String[] {"ispresent"});
				i++;
			}
			// 结束model的初始化
			model.endInit();
			getView().updateView("billentry");
		}
	}

	/**
	 * 执行数据查询-返回结果集
	 *
	 * @param filters 过滤条件
	 * @param mapper 查询字段
	 * @return 查询结果集
	 */
	private DataSet doQuery(final QFilter[] filters, final Map<String, String> mapper) {
		final String mapperFileds = this.mapperFileds(mapper);
		// Sorted by biztime and without a row cap; the capped variant is used only after the
		// over-limit confirm.
		final DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_transferbill", mapperFileds, filters, "biztime");
		return rows;
	}

	/**
	 * 定义Mapper
	 *
	 * @return 表单字段与物权转移单字段的映射
	 */
	private Map<String, String> getFieldMap() {
		// Keys are grid field names used as column aliases, values are pm_transferbill paths;
		// header fields repeat on every entry row.
		Map<String, String> map = new HashMap<>(50);
		// 单据头
		map.put("billid", "id");// 单据Id-主键
		map.put("entryrecorg", "org");// 收货组织
		map.put("biztime", "biztime"); // 业务时间
		map.put("bookdate", "bookdate"); // 记账日期
		map.put("srcbillform", "srcbillform"); // 来源单据类型
		map.put("isintertransaction", "isintertransaction"); // 是否内部交易
		map.put("billno", "billno"); // 单据编号
		map.put("settlecurrency", "settlecurrency"); // 结算币别

		// 单据体
		map.put("billentryid", "billentry.id"); // 分录id-主键
		// The entry's purchase org comes from the bill header purorg.
		map.put("entrypurorg", "purorg"); // 分录采购组织
		map.put("entryseq", "billentry.seq"); // 分录序号
		map.put("material", "billentry.material"); // 物料
		map.put("auxpty", "billentry.auxpty"); // 辅助属性
		map.put("entrysupplier", "billentry.supplier"); // 供应商
		// The "should" and "join" columns feed the remainders computed in fillEntry; "should" is
		// taken from the entry's own quantities.
		map.put("shouldqty", "billentry.qty"); // 应结算数量-qty
		map.put("ispresent", "billentry.ispresent"); // 是否赠品
		map.put("joinqty", "billentry.joinqty"); // 已结算入库数量-joinqty
		map.put("unit", "billentry.unit");// 单位
		map.put("warehouse", "billentry.warehouse");// 仓库
		map.put("location", "billentry.location");// 仓位
		map.put("project", "billentry.project");// 项目号
		map.put("istax", "billentry.istax");// 是否含税
		map.put("price", "billentry.price");// 不含税单价
		map.put("taxrateid", "billentry.taxrateid");// 税率ID
		map.put("taxrate", "billentry.taxrate");// 税率
		map.put("priceandtax", "billentry.priceandtax");// 含税单价
		map.put("amountandtax", "billentry.amountandtax");// 含税金额

		map.put("entrysettleorg", "billentry.entrysettleorg");// 分录结算组织
		map.put("lotnumber", "billentry.lotnumber");// 批号

		map.put("shouldbaseqty", "billentry.baseqty");// 应结算基本单位数量
		map.put("joinbaseqty", "billentry.joinbaseqty");// 已结算基本单位数量
		map.put("baseunit", "billentry.baseunit");// 基本单位

		map.put("shouldauxqty", "billentry.auxqty");// 应结算辅助单位数量
		map.put("joinauxqty", "billentry.joinauxqty");// 已结算辅助单位数量
		map.put("auxunit", "billentry.auxunit");// 辅助单位

		map.put("srcbillid", "billentry.srcbillid");
		map.put("excutedbaseqty", "billentry.excutedbaseqty");
		return map;
	}

	/**
	 * 设置查询过滤条件
	 *
	 * @return 过滤条件
	 */
	private QFilter[] getQFilter() {
		final List<QFilter> filters = new ArrayList<>(16);
		final IDataModel model = this.getModel();

		// 库存组织
		List<Object> recOrgIdList = this.getMulBaseDataIdList(this.getModel(), "recorglist");
		// At least one inventory org is required; the purchase org list is optional.
		if (recOrgIdList.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请录入库存组织。", "VMISettlePlugin_19", "scmc-pm-vmi", new Object[0]));
			return null;
		}
		List<Object> purOrgIdList = this.getMulBaseDataIdList(this.getModel(), "purorglist");

		if (!recOrgIdList.isEmpty()) {
			filters.add(new QFilter("org", "in", recOrgIdList));
		}
		if (!purOrgIdList.isEmpty()) {
			filters.add(new QFilter("purorg", "in", purOrgIdList));
		}

		DynamicObject supplier = (DynamicObject) model.getValue("supplier");
		if (supplier != null) {
			Long supplierID = (Long) supplier.getPkValue();
			filters.add(new QFilter("billentry.supplier", "=", supplierID));
		}
		// Excludes entries with settlestatus C or excutedstatus B and keeps only bills with
		// billstatus C.
		filters.add(new QFilter("billentry.settlestatus", "!=", "C"));
		filters.add(new QFilter("billentry.excutedstatus", "!=", "B"));
		filters.add(new QFilter("billstatus", "=", "C"));

		Date startDate = (Date) model.getValue("start_bizdate");
		Date endDate = (Date) model.getValue("end_bizdate");
		// Both dates are required; a missing one shows a tip and returns null.
		if (startDate != null && endDate != null) {
			// 去除date后面的时间，转为开始时间
			startDate = DateUtil.getDate(startDate);
			final Calendar cal = Calendar.getInstance();
			cal.setTime(endDate);
			// The end date is moved to midnight of the next day and used with "<", so any time on
			// the end day itself is included.
			cal.add(Calendar.DATE, 1);// 增加一天
			cal.set(Calendar.HOUR, 0);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			// 结束日期加一天并取零点，用<过滤，包含结束日期当天
			endDate = cal.getTime();
			if (startDate != null && endDate != null) {
				filters.add(new QFilter("biztime", ">=", startDate));
				filters.add(new QFilter("biztime", "<", endDate));
			}
			// The source bill type filter is added only when some types were chosen.
			final List<Object> srcEntityNos = this.getMulBaseDataIdList(this.getModel(), "srcentityno");
			if (srcEntityNos != null && !srcEntityNos.isEmpty()) {
				filters.add(new QFilter("srcbillform", "in", srcEntityNos));
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请录入“业务日期”。", "VMISettlePlugin_21", "scmc-pm-vmi", new Object[0]));
			return null;
		}
		return filters.toArray(new QFilter[filters.size()]);
	}

	/**
	 * 从多选基础资料中取出所有数据
	 *
	 * @param model 数据模型
	 * @param fieldKey 多选字段值
	 * @return 数据id
	 */
	private List<Object> getMulBaseDataIdList(final IDataModel model, final String fieldKey) {
		DynamicObjectCollection baseDataCol = (DynamicObjectCollection) model.getValue(fieldKey);
		List<Object> idList = new ArrayList<>(16);
		// Each multi-select row holds the chosen record in fbasedataid; null references are
		// skipped, and an empty selection gives an empty list.
		for (final DynamicObject row : baseDataCol) {
			DynamicObject baseData = (DynamicObject) row.getDynamicObject("fbasedataid");
			if (baseData != null) {
				idList.add(baseData.getPkValue());
			}
		}
		return idList;
	}

	/**
	 * 对字段名映射map进行处理，返回查询字段
	 *
	 * @param mapper 表单字段与查询字段的映射
	 * @return 以逗号分隔的查询字段
	 */
	private String mapperFileds(final Map<String, String> mapper) {
		final List<String> list = new ArrayList<>(mapper.size());
		for (final Map.Entry<String, String> mapEntry : mapper.entrySet()) {
			String mapValue = mapEntry.getValue();
			String mapKey = mapEntry.getKey();
			if (mapValue == null) {
				continue;
			}
			// 使用别名，查询结果按表单字段名取值
			mapValue = mapValue.concat(" as ").concat(mapKey);
			list.add(mapValue);
		}
		// Arrays.toString yields "[a, b]"; dropping the brackets leaves the comma-separated select
		// list, and an empty map yields "".
		final String arrayS = Arrays.toString(list.toArray(new String[list.size()]));
		return arrayS.substring(1, arrayS.length() - 1);
	}

	/**
	 * 辅助数量改变触发事件，改变基本数量、数量-》计算结算金额
	 *
	 * @param newValue 辅助数值
	 * @param rowIndex 行索引
	 */
	private void changeAuxQty(Object newValue, int rowIndex) {
		// Only numeric values are converted; rows without a material or auxiliary unit are left
		// alone.
		if (newValue instanceof BigDecimal) {
			final IDataModel model = this.getModel();

			BigDecimal auxQty = (BigDecimal) newValue;
			DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
			DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", rowIndex);
			if (material == null || auxUnit == null) {
				return;
			}
			DynamicObject master = (DynamicObject) material.getDynamicObject("masterid");
			DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
			DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
			// A missing base unit is filled from the material master before conversion.
			if (baseUnit == null) {
				if (master != null) {
					baseUnit = (DynamicObject) master.getDynamicObject("baseunit");
					if (baseUnit != null) {
						model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
					}
				}
			}

			if (baseUnit != null && unit != null && master != null) {
				Long masterId = (Long) master.getPkValue();
				String unitConvertDir = master.getString("unitconvertdir");
				// U2ND_UINV：辅单位->基本单位->物料单位
				// UINVANDU2ND:既可以辅助单位记为基本单位的系数，也可以基本单位记为辅助单位的系数
				if (UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir) || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
					// 基本数量
					BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, auxUnit, auxQty, baseUnit);
					// 基本单位-》数量
					BigDecimal qty = BillQtyAndUnitHelper.getDesQtyConv(masterId, baseUnit, baseQty, unit);

					// 防止表体的某些字段改变触发单据体字段改变事件,导致计算的结算相关字段出错
					model.beginInit();
					model.setValue("baseqty", baseQty, rowIndex);
					model.setValue("qty", qty, rowIndex);
					// 当填写数量后，需要重新计算最终的金额
					this.calAmount(rowIndex);
					model.endInit();
					getView().updateView("baseqty", rowIndex);
					getView().updateView("qty", rowIndex);
					getView().updateView("price", rowIndex);
					getView().updateView("priceandtax", rowIndex);
					getView().updateView("amountandtax", rowIndex);
				}
			}
		}
	}

	/**
	 * 计算行上的单价、含税单价、税率以及价税合计
	 *
	 * @param rowIndex 行号
	 */
	private void calAmount(int rowIndex) {
		final boolean isTax;

		BigDecimal price;
		BigDecimal priceAndTax;
		BigDecimal taxRate;
		BigDecimal qty;
		final IDataModel model = this.getModel();
		// Unboxed directly, so istax and ispresent are expected to hold values on every row.
		isTax = (boolean) model.getValue("istax", rowIndex);
		final DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency", rowIndex);
		// Amount precision comes from the row's settlement currency and defaults to 10 decimals
		// when none is set.
		final int settleAmtPrecision = settleCurrency == null ? 10 : settleCurrency.getInt("amtprecision");

		qty = (BigDecimal) model.getValue("qty", rowIndex);
		price = (BigDecimal) model.getValue("price", rowIndex);
		priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
		taxRate = (BigDecimal) model.getValue("taxrate", rowIndex);
		Object taxRateId = model.getValue("taxrateid", rowIndex);

		if (taxRateId != null) {
			// 税率为0时按税率ID重新取税率
			if (taxRate != null && taxRate.compareTo(BigDecimal.ZERO) == 0) {
				if (taxRateId instanceof DynamicObject) {
					taxRate = ((DynamicObject) taxRateId).getBigDecimal("taxrate");
				} else {
					DynamicObject taxRateDym = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(taxRateId, "bd_taxrate", "id,taxrate");
					if (null != taxRateDym) {
						taxRate = taxRateDym.getBigDecimal("taxrate");
					}
				}
				// 防止表体的某些字段改变触发单据体字段改变事件
				getModel().beginInit();
				model.setValue("taxrate", taxRate, rowIndex);
				getModel().endInit();
			}
		}

		AmountInfo amountInfo = new AmountInfo();
		amountInfo.setTax(isTax);
		amountInfo.setQty(qty);
		amountInfo.setPrice(price);
		amountInfo.setPriceAndTax(priceAndTax);
		amountInfo.setTaxRate(taxRate);
		amountInfo.setSettleAmtPrecision(settleAmtPrecision);

		final boolean containPresent = (boolean) model.getValue("ispresent", rowIndex);
		if (containPresent) {
			// Gift rows pass a discount rate of 100 of the DISRATE type into the amount
			// calculation.
			amountInfo.setDiscountRate(new BigDecimal("100"));
			amountInfo.setDiscountType(DiscountTypeEnum.DISRATE.getValue());
		}
		amountInfo = AmountHelper.getAmount(amountInfo);
		// With tax included, priceandtax is the input and price is derived; otherwise price is the
		// input and priceandtax is derived. The tax-inclusive amount is written in both cases.
		if (isTax) {
			model.setValue("price", amountInfo.getPrice(), rowIndex);
		} else {
			model.setValue("priceandtax", amountInfo.getPriceAndTax(), rowIndex);
		}
		final BigDecimal amountAndTax = amountInfo.getAmountAndTax();
		model.setValue("amountandtax", amountAndTax, rowIndex);
	}

	/**
	 * 数量改变触发事件，改变基本数量、辅助数量->计算结算金额
	 *
	 * @param newValue 数值
	 * @param rowIndex 行索引
	 */
	private void changeQty(Object newValue, int rowIndex) {
		if (newValue instanceof BigDecimal) {
			final IDataModel model = this.getModel();

			BigDecimal qty = (BigDecimal) newValue;
			DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
			DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
			if (material == null || unit == null) {
				return;
			}
			DynamicObject master = (DynamicObject) material.getDynamicObject("masterid");
			DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
			DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", rowIndex);

			BigDecimal baseQty;
			// The whole conversion runs in init mode so the writes to baseqty and auxqty do not
			// fire their own handlers.
			model.beginInit();
			if (baseUnit == null) {
				if (master != null) {
					baseUnit = (DynamicObject) master.getDynamicObject("baseunit");
					if (baseUnit != null) {
						model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
					}
				}
			}
			if (baseUnit != null && master != null) {
				Long masterId = (Long) master.getPkValue();
				// 基本数量
				baseQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, unit, qty, baseUnit);
				model.setValue("baseqty", baseQty, rowIndex);

				if (auxUnit != null) {
					String unitConvertDir = master.getString("unitconvertdir");
					// UINV_U2ND：物料单位->基本单位->辅单位
					// UINVANDU2ND:既可以辅助单位记为基本单位的系数，也可以基本单位记为辅助单位的系数
					if (UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir) || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
						// 基本单位=》辅单位
						BigDecimal auxQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, baseUnit, baseQty, auxUnit);
						model.setValue("auxqty", auxQty, rowIndex);
					}
				}
			}
			// 重新计算结算金额
			this.calAmount(rowIndex);
			model.endInit();

			this.getView().updateView("baseqty", rowIndex);
			this.getView().updateView("qty", rowIndex);
			this.getView().updateView("price", rowIndex);
			this.getView().updateView("priceandtax", rowIndex);
			this.getView().updateView("amountandtax", rowIndex);
			this.getView().updateView("auxqty", rowIndex);
		}
	}

	/**
	 * 税率ID改变时，重新填值
	 *
	 * @param newValue 新值
	 * @param rowIndex 行号
	 */
	private void changeTaxRateID(Object newValue, int rowIndex) {
		final IDataModel model = this.getModel();
		if (newValue instanceof DynamicObject) {
			DynamicObject taxRateID = (DynamicObject) newValue;
			// The tax rate follows the chosen tax-rate record; clearing the field sets the rate to
			// zero.
			model.setValue("taxrate", taxRateID.getBigDecimal("taxrate"), rowIndex);
		} else {
			model.setValue("taxrate", ZERO, rowIndex);
		}
	}

	/**
	 * 获取有权限的库存组织过滤条件
	 *
	 * @return F7结果过滤条件
	 */
	private QFilter getHasPerOrgF7Qfilter(String formId) {
		QFilter filterOrg = null;
		String appId = this.getView().getFormShowParameter().getAppId();
		// 当前登录用户
		long currentUserId = UserServiceHelper.getCurrentUserId();
		// businessunit 05 对应库存组织
		HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(currentUserId, "05", appId, formId, "47150e89000000ac");
		// Users with permission on all orgs get null, meaning no extra restriction.
		if (!allPermOrgs.hasAllOrgPerm()) {
			List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
			if (hasPermOrgs != null && !hasPermOrgs.isEmpty()) {
				filterOrg = new QFilter("id", "in", hasPermOrgs);
			} else {
				// With no permitted org the picker is restricted to id 0.
				filterOrg = new QFilter("id", "in", 0L);
			}
		}
		return filterOrg;
	}
}
