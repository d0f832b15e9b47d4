/*
 * Drives the VMI consumption summary report's filter panel and its drill-down. On a new filter it
 * defaults the inventory and purchase organizations from the user's permitted ones and sets both
 * dates to today at midnight. F7 lookups are limited to permitted organizations, or to base data
 * usable by the chosen inventory organization, and changing that organization clears the supplier,
 * material, project and warehouse picks. Queries run only with both organizations and both dates
 * set, and clicking a material cell opens the detail report filtered to that row.
 */
package kd.scmc.pm.vmi.report;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.business.helper.OrgHelper;

/**
 * VMI耗用报表插件
 */
public class VmiConSumRptPlugin extends AbstractReportFormPlugin  
		implements BeforeF7SelectListener, HyperLinkClickListener{

	private static final Log log = LogFactory.getLog(VmiConSumRptPlugin.class);
	
	// 可使用的组织
	private final static String HAS_PERMISSION_PUR_ORG = "hasPermissionPurOrg";
	/**
	 * Page-cache keys for JSON lists of permitted organization ids; afterCreateNewData may fill
	 * them and beforeF7Select reads or fills them, so each list is fetched at most once per page.
	 */
	private final static String HAS_PERMISSION_INV_ORG = "HasPermissionAndStartedInvOrg";
		
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each basedata control gets the F7 hook only if the form has it; the report list is cast
		// without a check, so the form must contain reportlistap.
		BasedataEdit orghead = this.getView().getControl("invorg");
		if(orghead!=null){
			orghead.addBeforeF7SelectListener(this);
		}
		BasedataEdit purorg = this.getView().getControl("purorg");
		if(purorg!=null){
			purorg.addBeforeF7SelectListener(this);
		}
		BasedataEdit supplier = this.getView().getControl("supplier");
		if(supplier!=null){
			supplier.addBeforeF7SelectListener(this);
		}
		BasedataEdit material = this.getView().getControl("material");
		if(material!=null){
			material.addBeforeF7SelectListener(this);
		}
		BasedataEdit project = this.getView().getControl("project");
		if(project!=null){
			project.addBeforeF7SelectListener(this);
		}
		BasedataEdit warehouse = this.getView().getControl("warehouse");
		if(warehouse!=null){
			warehouse.addBeforeF7SelectListener(this);
		}
		ReportList reportlistap = (ReportList)this.getView().getControl("reportlistap");
		reportlistap.addHyperClickListener(this);
	}
	
	@Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
    	IDataModel model = this.getModel();
        String formId = this.getView().getFormShowParameter().getFormId();
        // The default is the current organization when the user holds permission for it, otherwise
        // the first permitted one; with no permitted list the field stays empty.
        long orgid = RequestContext.get().getOrgId();
        List<Long> invorgList = OrgHelper.getHasPermissionOrg(formId, OrgViewTypeEnum.IS_INVENTORY.getViewType());//有操作权限的库存组织
        List<Long> purorgList = OrgHelper.getHasPermissionOrg(formId, OrgViewTypeEnum.IS_PURCHASE.getViewType());//有权限的采购组织
        if(invorgList!=null&&!invorgList.isEmpty()){
        	if(invorgList.contains(orgid)){
        		model.setValue("invorg", orgid);
        		// The list is cached only on this branch; after the fallback branch,
        		// beforeF7Select fetches and caches it on first use.
        		this.getPageCache().put(HAS_PERMISSION_INV_ORG, SerializationUtils.toJsonString(invorgList));
        	}else{
        		model.setValue("invorg", invorgList.get(0));
        	}
        }
        if(purorgList!=null&&!purorgList.isEmpty()){
        	if(purorgList.contains(orgid)){
        		model.setValue("purorg", orgid);
        		this.getPageCache().put(HAS_PERMISSION_PUR_ORG, SerializationUtils.toJsonString(purorgList));
        	}else{
        		model.setValue("purorg", purorgList.get(0));
        	}
        }
        //设置默认开始日期和结束日期--当前日期
		Object  startdate =model.getValue("startdate");
		Object  enddate =model.getValue("enddate");
		// Dates are set only when both are empty, so values already present are kept.
		if(startdate==null&&enddate==null) {
			setdefaultDate();
		}
	}    
    
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// Read once here; the supplier, material, project and warehouse lookups all depend on it.
		DynamicObject orghead =(DynamicObject)this.getModel().getValue("invorg");//库存组织
		switch(fieldKey){
		case "invorg":
			// An absent or empty cache entry leads to a fresh permission query under the
			// pm_vmi_consumrpt entity, whose result is cached for later lookups.
			String pkSet = getPageCache().get(HAS_PERMISSION_INV_ORG);
			if (pkSet==null || pkSet.length()<1) {
				List<Long> orgList = getHasPermissionOrg("pm_vmi_consumrpt",OrgViewTypeEnum.IS_INVENTORY.getViewType());
				getPageCache().put(HAS_PERMISSION_INV_ORG, SerializationUtils.toJsonString(orgList));
				showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgList));
			} else {
				showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", SerializationUtils.fromJsonString(pkSet, List.class)));
			}
			break;
		case "purorg":
			String purpkSet = getPageCache().get(HAS_PERMISSION_PUR_ORG);
			if (purpkSet==null || purpkSet.length()<1) {
				List<Long> orgList = getHasPermissionOrg("pm_vmi_consumrpt",OrgViewTypeEnum.IS_PURCHASE.getViewType());
				getPageCache().put(HAS_PERMISSION_PUR_ORG, SerializationUtils.toJsonString(orgList));
				showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgList));
			} else {
				showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", SerializationUtils.fromJsonString(purpkSet, List.class)));
			}
			break;
		case "supplier":
			if(orghead==null){
				this.getView().showTipNotification(ResManager.loadKDString("请选择库存组织。", "VmiConSumRptPlugin_0", "scmc-pm-vmi", new Object[0]));
				e.setCancel(true);
				return;
			}
			// Adds the inventory organization's base-data control filter to the existing filters
			// and passes that organization on as useOrg.
			QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", (Long)orghead.getPkValue());
			showParameter.getListFilterParameter().getQFilters().add(filter);
			showParameter.setCustomParam("useOrg", orghead.getPkValue().toString());
			showParameter.setShowApproved(false);
			break;
		case "material":
			// The lookup is cancelled when no inventory organization is chosen; this case then
			// continues to setShowApproved before leaving the switch.
			if(orghead==null){
				this.getView().showTipNotification(ResManager.loadKDString("请选择库存组织。", "VmiConSumRptPlugin_0", "scmc-pm-vmi", new Object[0]));
				e.setCancel(true);
			}
			showParameter.setShowApproved(false);
			break;
		case "project":
			if(orghead==null){
				this.getView().showTipNotification(ResManager.loadKDString("请选择库存组织。", "VmiConSumRptPlugin_0", "scmc-pm-vmi", new Object[0]));
				e.setCancel(true);
				return;
			}
			showParameter.setShowApproved(false);
			break;
		case "warehouse":
			if(orghead==null){
				this.getView().showTipNotification(ResManager.loadKDString("请选择库存组织。", "VmiConSumRptPlugin_0", "scmc-pm-vmi", new Object[0]));
				e.setCancel(true);
				return;
			}
			// setFilter replaces the list filter with the warehouse control filter of the
			// inventory organization, whereas the supplier case adds to the existing filters.
			QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_warehouse", Long.valueOf(orghead.getPkValue().toString()));
			showParameter.getListFilterParameter().setFilter(qFilter);
			showParameter.setShowApproved(false);
			break;
		}
	
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// When CommonUtils.isRealChanged reports the first change-set entry as unchanged, nothing
		// is cleared.
		if (!CommonUtils.isRealChanged(e.getChangeSet()[0])) {
			return;
		}
		String key = e.getProperty().getName();
		switch(key){
			case "invorg":
				// These four were filtered by the previous inventory organization, so they are
				// cleared.
				this.getModel().setValue("supplier", null);
				this.getModel().setValue("material", null);
				this.getModel().setValue("project", null);
				this.getModel().setValue("warehouse", null);
				break;
		}
	}
	
	/* *********查询前校验
	 * @see kd.bos.report.plugin.AbstractReportFormPlugin#verifyQuery(kd.bos.entity.report.ReportQueryParam)
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		super.verifyQuery(queryParam);
		// Checks run in the order inventory organization, purchase organization, dates; the first
		// missing one shows its tip and stops the query.
		FilterInfo filter = queryParam.getFilter();
		DynamicObject org = (DynamicObject) filter.getDynamicObject("invorg");
		if(org==null ){
			this.getView().showTipNotification(ResManager.loadKDString("请选择库存组织。", "VmiConSumRptPlugin_0", "scmc-pm-vmi", new Object[0]));
			return false;
		}
		DynamicObject purorg = (DynamicObject) filter.getDynamicObject("purorg");
		if(purorg==null ){
			this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "VmiConSumRptPlugin_1", "scmc-pm-vmi", new Object[0]));
			return false;
		}
		//校验日期
		Date startdate= filter.getDate("startdate");
		Date enddate= filter.getDate("enddate");
		if(startdate==null || enddate==null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择日期。", "VmiConSumRptPlugin_2", "scmc-pm-vmi", new Object[0]));
			return false;
		}
		return true;
	}
	
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		ReportList reportList = (ReportList) evt.getSource();
		int rowIndex = evt.getRowIndex();
		IReportListModel reportModel = reportList.getReportModel();
		// Only clicks in the material column open the detail report; other columns are ignored.
		DynamicObject rowData = reportModel.getRowData(rowIndex);
		// 点击物料列超链
		if ("entry_material".equals(evt.getFieldName())) {
			showBills(rowData);
		}
	}
	
	protected void showBills(DynamicObject rowData) {
		ReportShowParameter rsp = new ReportShowParameter();
		// 1.设置过滤条件
		setInvBillReportFilterValue(rowData);
		// The row's values are written into this report's own filter before its query parameter is
		// handed over, so the filter step must come first.
		rsp.setQueryParam(getQueryParam());
		// 2.设置自定义参数
		Map<String, Object> customParams = rsp.getCustomParams();
		// The row's ids also travel as custom parameters, together with a marker entry.
		handleHyperLinkClickCustomParams(rowData, customParams);
		// 3.设置表单ID
		rsp.setFormId("pm_vmi_condetailrpt");
		// 4.设置打开方式
		rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// 5.打开表单
		getView().showForm(rsp);
	}
	
	// 根据行数据设置过滤条件
	private void setInvBillReportFilterValue(DynamicObject rowData) {
		// Writes into the live filter of this report's query parameter; a dimension that is null
		// on the row leaves that filter item as it was.
		FilterInfo filterInfo = getQueryParam().getFilter();
		DynamicObject invorg = rowData.getDynamicObject("entry_invorg");// 库存组织
		if (invorg != null) {
			filterInfo.addFilterItem("invorg", invorg.getPkValue());
		}
		DynamicObject purorg = rowData.getDynamicObject("entry_purorg");// 采购组织
		if (purorg != null) {
			filterInfo.addFilterItem("purorg", purorg.getPkValue());
		}
		DynamicObject supplier = rowData.getDynamicObject("entry_supplier");// 供应商
		if (supplier != null) {
			filterInfo.addFilterItem("supplier", supplier.getPkValue());
		}
		DynamicObject material = rowData.getDynamicObject("entry_material");// 物料
		if (material != null) {
			filterInfo.addFilterItem("material", material.getPkValue());
		}
		DynamicObject project = rowData.getDynamicObject("entry_project");// 项目
		if (project != null) {
			filterInfo.addFilterItem("project", project.getPkValue());
		}
	}
	
	private void handleHyperLinkClickCustomParams(DynamicObject rowData, Map<String, Object> customParams) {
		// Marker entry first; each present row dimension then adds its primary key under the same
		// name as its filter field.
		customParams.put("hyperlinkFromSumPpt", "hyperlinkFromSumPpt");
		DynamicObject invorg = rowData.getDynamicObject("entry_invorg");// 库存组织
		if (invorg != null) {
			customParams.put("invorg", invorg.getPkValue());
		}
		DynamicObject purorgHyperLink = rowData.getDynamicObject("entry_purorg");// 采购组织
		if (purorgHyperLink != null) {
			customParams.put("purorg", purorgHyperLink.getPkValue());
		}
		DynamicObject materialHyperLink = rowData.getDynamicObject("entry_material");// 物料
		if (materialHyperLink != null) {
			customParams.put("material", materialHyperLink.getPkValue());
		}
		DynamicObject supplierHyperLink = rowData.getDynamicObject("entry_supplier");// 供应商
		if (supplierHyperLink != null) {
			customParams.put("supplier", supplierHyperLink.getPkValue());
		}
		DynamicObject projectLink = rowData.getDynamicObject("entry_project");// 项目
		if (projectLink != null) {
			customParams.put("project", projectLink.getPkValue());
		}
	}
	
	public static List<Long> getHasPermissionOrg(String entityName,String orgViewType){
	    // Returns null, not an empty list, when CommonUtils.isNull holds for the result; each id
	    // string is parsed with Long.valueOf, which throws NumberFormatException on non-numeric
	    // text.
	    List<Map<String, String>> hasPermissionOrgs = OrgViewServiceHelper.getAllPermissionOrgs(entityName,orgViewType);
	    if (CommonUtils.isNull(hasPermissionOrgs)){
	    	return null;
	    	}
		List<Long> orgs = new ArrayList<>(hasPermissionOrgs.size());
	    for (Map<String, String> tempOrg : hasPermissionOrgs){
	    	Long tempOrgId = Long.valueOf(tempOrg.get("id"));
	    	orgs.add(tempOrgId);
	        }
	    return orgs;
	    }
	
	//设置默认日期（当前日期）
	private void setdefaultDate() {
		IDataModel model = this.getModel();
	    // 默认当前日期
	    Calendar cal = Calendar.getInstance();
	    // Clears the time of day so both dates are today at midnight: a call at 14:35:10.250 gives
	    // 00:00:00.000 of the same day for start and end.
	    cal.set(Calendar.HOUR_OF_DAY, 0);
	    cal.set(Calendar.MINUTE, 0);
	    cal.set(Calendar.SECOND, 0);
	    cal.set(Calendar.MILLISECOND, 0);
        model.setValue("startdate", cal.getTime());
        model.setValue("enddate", cal.getTime());
	}
	
}
