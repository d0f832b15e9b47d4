// Stand-in for the platform's form host (the view of an open form, bill, list or report), written from its callers.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Opens a form, bill, list or report from its metadata, creates the plug-ins the metadata names
 * and fires their events in the platform's order; it is also the view those plug-ins talk to and
 * keeps what it showed (notifications, messages, confirms, forms, operation results). The example
 * and the tests drive it: set fields, select rows, press items and operations, open F7 lists,
 * answer confirms, click hyperlinks, run report queries.
 */
public class FormHost implements IFormView {

	/** Control key of a list's grid. */
	public static final String LIST_CONTROL = "billlistap";
	/** Control key of a report's grid; the report entry of that key declares the row columns. */
	public static final String REPORT_CONTROL = "reportlistap";

	private static final Set<String> DATA_OPERATION_TYPES = Set.of("save", "submit", "unsubmit", "audit", "unaudit", "delete");

	/** A confirm the view showed; answered once answerConfirm handled it. */
	public static final class Confirm {
		public final String message;
		public final String detail;
		public final ConfirmCallBackListener listener;
		private boolean answered;

		Confirm(String message, String detail, ConfirmCallBackListener listener) {
			this.message = message;
			this.detail = detail;
			this.listener = listener;
		}

		public String getCallBackId() {
			return listener == null ? null : listener.getCallBackId();
		}

		@Override
		public String toString() {
			return message + (detail == null || detail.isEmpty() ? "" : " / " + detail) + " [" + getCallBackId() + "]";
		}
	}

	/** A message box the view showed. */
	public static final class Message {
		public final String text;

		Message(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	private final String formKey;
	private final String kind;
	private final boolean list;
	private final Map<String, Object> meta;
	private final FormShowParameter showParameter;
	private final MainEntityType type;
	private FormModel model;
	private final List<AbstractFormPlugin> plugins = new ArrayList<>();
	private final Map<String, Control> controls = new LinkedHashMap<>();
	private final Map<String, String> pageCache = new HashMap<>();
	private final ReportQueryParam queryParam;
	/** True when the report was opened with the query parameter of its show parameter. */
	private final boolean queryParamHandedIn;

	private final List<String> tips = new ArrayList<>();
	private final List<String> successes = new ArrayList<>();
	private final List<Message> messages = new ArrayList<>();
	private final List<Confirm> confirms = new ArrayList<>();
	private final List<FormShowParameter> shownForms = new ArrayList<>();
	private final List<OperationResult> shownResults = new ArrayList<>();
	private final Map<String, Boolean> enabled = new HashMap<>();

	private FormHost(FormShowParameter showParameter, boolean list) {
		this.showParameter = showParameter;
		this.formKey = showParameter.getFormId();
		this.list = list;
		this.type = EntityMetadataCache.getDataEntityType(formKey);
		this.meta = type.getJson();
		this.kind = type.getKind();
		ReportQueryParam shown = showParameter instanceof ReportShowParameter ? ((ReportShowParameter) showParameter).getQueryParam() : null;
		this.queryParamHandedIn = shown != null;
		this.queryParam = shown != null ? shown : new ReportQueryParam();
	}

	// ---------------------------------------------------------------- opening

	/** Opens a form, a report, or a new bill with default values. */
	public static FormHost open(String formKey) {
		return open(formKey, null);
	}

	/** Opens a bill on a stored primary key (null pk: a new bill). */
	public static FormHost open(String formKey, Object pk) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formKey);
		return open(parameter, pk);
	}

	/**
	 * Opens the form named by the parameter (its app id and custom parameters are what the
	 * plug-ins read), on a stored bill when pk is not null. Fires registerListener; for new data
	 * afterCreateNewData; then beforeBindData and afterBindData.
	 */
	public static FormHost open(FormShowParameter parameter, Object pk) {
		FormHost host = new FormHost(parameter, false);
		DynamicObject data;
		if (pk != null) {
			data = DataStore.get(host.formKey, pk);
			if (data == null) {
				throw new IllegalArgumentException("No " + host.formKey + " with id " + pk);
			}
		} else {
			data = BusinessDataServiceHelper.newDynamicObject(host.formKey);
		}
		host.model = new FormModel(host, host.type, data);
		host.createControls();
		host.createPlugins("plugins");
		EventObject e = new EventObject(host);
		host.plugins.forEach(p -> p.registerListener(e));
		if (pk == null) {
			host.plugins.forEach(p -> p.afterCreateNewData(e));
		}
		host.plugins.forEach(p -> p.beforeBindData(e));
		host.plugins.forEach(p -> p.afterBindData(e));
		return host;
	}

	/** Opens the list of an entity: plug-ins from "listPlugins", grid control billlistap, no model. */
	public static FormHost openList(String entityKey) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId(entityKey);
		FormHost host = new FormHost(parameter, true);
		host.controls.put(LIST_CONTROL, new BillList());
		host.createPlugins("listPlugins");
		EventObject e = new EventObject(host);
		host.plugins.forEach(p -> p.registerListener(e));
		host.plugins.forEach(p -> p.beforeBindData(e));
		host.plugins.forEach(p -> p.afterBindData(e));
		return host;
	}

	private void createControls() {
		for (IDataEntityProperty prop : model.getDataEntity(true).getDynamicObjectType().getProperties()) {
			if (prop instanceof EntryProp) {
				controls.put(prop.getName(), new EntryGrid());
				for (IDataEntityProperty entryProp : ((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperties()) {
					controls.putIfAbsent(entryProp.getName(), fieldControl(entryProp));
				}
			} else {
				controls.put(prop.getName(), fieldControl(prop));
			}
		}
		if ("report".equals(kind)) {
			controls.put(REPORT_CONTROL, new ReportList());
		}
	}

	private static Control fieldControl(IDataEntityProperty prop) {
		if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
			return new BasedataEdit();
		}
		return new Control();
	}

	@SuppressWarnings("unchecked")
	private void createPlugins(String metaKey) {
		List<String> classNames = (List<String>) meta.getOrDefault(metaKey, Collections.emptyList());
		for (String className : classNames) {
			AbstractFormPlugin plugin = StandIn.newInstance(className, "form plug-in");
			plugin.setView(this);
			plugins.add(plugin);
		}
	}

	// ---------------------------------------------------------------- driving the form

	/** The user enters a header field (or the first row's entry field); fires propertyChanged. */
	public void setValue(String key, Object value) {
		model.setValue(key, value);
	}

	/** The user enters an entry field on a row; fires propertyChanged. */
	public void setValue(String key, Object value, int rowIndex) {
		model.setValue(key, value, rowIndex);
	}

	/** The user fills an entry column over several rows at once; fires one propertyChanged for them all. */
	public void fill(String key, Object value, int... rows) {
		model.fill(key, value, rows);
	}

	public Object getValue(String key) {
		return model.getValue(key);
	}

	public Object getValue(String key, int rowIndex) {
		return model.getValue(key, rowIndex);
	}

	/** The user selects rows (zero-based) of an entry grid. */
	public void selectRows(String entryKey, int... rows) {
		this.<EntryGrid>getControl(entryKey).selectRows(rows);
	}

	/** The user selects list rows by primary key. */
	public void selectPks(Object... pks) {
		this.<BillList>getControl(LIST_CONTROL).selectPks(pks);
	}

	void clearSelection(String entryKey) {
		Control control = controls.get(entryKey);
		if (control instanceof EntryGrid) {
			((EntryGrid) control).selectRows();
		}
	}

	/**
	 * The user presses a toolbar item: beforeItemClick on every plug-in; unless cancelled, the
	 * operation bound to it runs (the metadata "items" map item key → operation key; without an
	 * entry the item key is the operation key). Returns the operation's result, null when cancelled.
	 */
	@SuppressWarnings("unchecked")
	public OperationResult clickItem(String itemKey) {
		Map<String, Object> items = (Map<String, Object>) meta.getOrDefault("items", Collections.emptyMap());
		String operateKey = String.valueOf(items.getOrDefault(itemKey, itemKey));
		BeforeItemClickEvent evt = new BeforeItemClickEvent(this, itemKey);
		plugins.forEach(p -> p.beforeItemClick(evt));
		if (evt.isCancel()) {
			return null;
		}
		return invokeOperation(operateKey);
	}

	/**
	 * Runs an operation as the platform does: beforeDoOperation on every plug-in; unless cancelled
	 * the operation's own work (see runOperation); then afterDoOperation with its result. Returns
	 * the result, null when cancelled. Also what a plug-in's getView().invokeOperation does.
	 */
	@Override
	public OperationResult invokeOperation(String operateKey) {
		FormOperate operate = new FormOperate(operateKey);
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
		plugins.forEach(p -> p.beforeDoOperation(before));
		if (before.isCancel()) {
			return null;
		}
		OperationResult result = runOperation(operateKey);
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
		plugins.forEach(p -> p.afterDoOperation(after));
		return result;
	}

	/**
	 * An operation whose metadata type touches data (save, submit, unsubmit, audit, unaudit,
	 * delete) runs through OperationServiceHelper.executeOperate: on a list for the selected rows,
	 * on a bill for the bill shown, which is then reloaded; so does any operation with operation
	 * plug-ins, which then run for it. "refresh" reloads a stored bill. Any other operation does
	 * nothing itself and succeeds.
	 */
	@SuppressWarnings("unchecked")
	private OperationResult runOperation(String operateKey) {
		Map<String, Object> operations = (Map<String, Object>) meta.getOrDefault("operations", Collections.emptyMap());
		Map<String, Object> operation = (Map<String, Object>) operations.get(operateKey);
		Object opType = operation == null ? null : operation.get("type");
		if (opType != null && (DATA_OPERATION_TYPES.contains(String.valueOf(opType)) || operation.containsKey("plugins"))) {
			OperationResult result;
			if (list) {
				Object[] pks = this.<BillList>getControl(LIST_CONTROL).getSelectedRows().getPrimaryKeyValues();
				result = DataOperations.execute(operateKey, formKey, pks);
			} else {
				result = DataOperations.execute(operateKey, formKey, model.getDataEntity(true));
				reloadStored();
			}
			return result;
		}
		if ("refresh".equals(operateKey) && !list) {
			reloadStored();
		}
		// Any other operation, such as new or close, does no work of its own here and returns an
		// empty OperationResult, whereas the platform carries out that operation.
		return new OperationResult();
	}

	private void reloadStored() {
		Object pk = model.getDataEntity(true).getPkValue();
		if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
			return;
		}
		DynamicObject stored = DataStore.get(formKey, pk);
		if (stored != null) {
			model.reload(stored);
		}
	}

	/**
	 * The user presses a base-data field's F7 button: beforeF7Select on the listeners registered
	 * for that field's BasedataEdit, with a ListShowParameter for the referenced entity. Returns
	 * that parameter with the filters the listeners added, or null when a listener cancelled.
	 */
	public ListShowParameter f7(String fieldKey) {
		Control control = controls.get(fieldKey);
		if (!(control instanceof BasedataEdit)) {
			throw new IllegalArgumentException(fieldKey + " is not a base-data field of " + formKey);
		}
		IDataEntityProperty property = model.findProperty(fieldKey);
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId(refOf(property));
		BeforeF7SelectEvent e = new BeforeF7SelectEvent(control, property, parameter);
		for (BeforeF7SelectListener listener : ((BasedataEdit) control).getBeforeF7SelectListeners()) {
			listener.beforeF7Select(e);
		}
		return e.isCancel() ? null : parameter;
	}

	/**
	 * The primary keys the F7 list of a field would offer: f7(fieldKey), then the referenced
	 * entity's rows that match its filters. Null when a listener cancelled.
	 */
	public List<Object> f7Pks(String fieldKey) {
		ListShowParameter parameter = f7(fieldKey);
		if (parameter == null) {
			return null;
		}
		List<QFilter> filters = new ArrayList<>();
		if (parameter.getListFilterParameter().getFilter() != null) {
			filters.add(parameter.getListFilterParameter().getFilter());
		}
		for (QFilter filter : parameter.getListFilterParameter().getQFilters()) {
			if (filter != null) {
				filters.add(filter);
			}
		}
		return QueryServiceHelper.queryPrimaryKeys(parameter.getFormId(), filters.toArray(new QFilter[0]), null, -1);
	}

	private static String refOf(IDataEntityProperty property) {
		if (property instanceof BasedataProp) {
			return ((BasedataProp) property).getBaseEntityId();
		}
		return ((MulBasedataProp) property).getBaseEntityId();
	}

	/**
	 * The user answers the latest unanswered confirm that has a callback listener: confirmCallBack
	 * of the listener's plug-in with the confirm's callback id and this answer.
	 */
	public void answerConfirm(MessageBoxResult result) {
		for (int i = confirms.size() - 1; i >= 0; i--) {
			Confirm confirm = confirms.get(i);
			if (!confirm.answered && confirm.listener != null) {
				confirm.answered = true;
				confirm.listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, confirm.getCallBackId(), result));
				return;
			}
		}
		throw new IllegalStateException("No confirm waits for an answer on " + formKey);
	}

	/** The user clicks a hyperlink cell of a report (or list) grid. */
	public void clickHyperLink(String controlKey, String fieldName, int rowIndex) {
		ReportList control = getControl(controlKey);
		HyperLinkClickEvent evt = new HyperLinkClickEvent(control, fieldName, rowIndex);
		for (HyperLinkClickListener listener : control.getHyperLinkClickListeners()) {
			listener.hyperLinkClick(evt);
		}
	}

	/**
	 * The user presses a report's query button: the filter is built from the report form's header
	 * fields (a report opened with a ReportShowParameter's query parameter keeps that one),
	 * verifyQuery runs on the report plug-ins, and when they all agree the report's query class
	 * (metadata "queryPlugin") fills the grid. Returns false when a plug-in refused.
	 */
	public boolean query() {
		if (!queryParamHandedIn) {
			FilterInfo filter = new FilterInfo();
			for (String name : model.getHeaderProperties().keySet()) {
				if (!"id".equals(name)) {
					filter.addFilterItem(name, model.getValue(name));
				}
			}
			queryParam.setFilter(filter);
		}
		for (AbstractFormPlugin plugin : plugins) {
			if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(queryParam)) {
				return false;
			}
		}
		AbstractReportListDataPlugin queryPlugin = StandIn.newInstance(String.valueOf(meta.get("queryPlugin")), "report query plug-in");
		DataSet dataSet;
		try {
			dataSet = queryPlugin.query(queryParam, null);
		} catch (RuntimeException | Error ex) {
			throw ex;
		} catch (Throwable ex) {
			throw new IllegalStateException("Report query of " + formKey + " failed", ex);
		}
		this.<ReportList>getControl(REPORT_CONTROL).setRows(ReportRows.of(dataSet, type, REPORT_CONTROL));
		return true;
	}

	void firePropertyChanged(PropertyChangedArgs args) {
		plugins.forEach(p -> p.propertyChanged(args));
	}

	// ---------------------------------------------------------------- what the view showed

	public List<String> getTips() {
		return tips;
	}

	public List<String> getSuccesses() {
		return successes;
	}

	public List<Message> getMessages() {
		return messages;
	}

	public List<Confirm> getConfirms() {
		return confirms;
	}

	public List<FormShowParameter> getShownForms() {
		return shownForms;
	}

	public List<OperationResult> getShownResults() {
		return shownResults;
	}

	/** False once a plug-in disabled the field on that row. */
	public boolean isEnabled(String key, int rowIndex) {
		return enabled.getOrDefault(key + "#" + rowIndex, Boolean.TRUE);
	}

	/** The query parameter of a report (its filter after the last query). */
	public ReportQueryParam getQueryParam() {
		return queryParam;
	}

	/** The rows a report's grid shows after the last query. */
	public List<DynamicObject> getReportRows() {
		ReportList reportList = getControl(REPORT_CONTROL);
		List<DynamicObject> rows = new ArrayList<>();
		for (int i = 0; i < reportList.getReportModel().getRowCount(); i++) {
			rows.add(reportList.getReportModel().getRowData(i));
		}
		return rows;
	}

	// ---------------------------------------------------------------- IFormView

	@Override
	public IDataModel getModel() {
		return model;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Control> T getControl(String key) {
		return (T) controls.get(key);
	}

	@Override
	public String getEntityId() {
		return formKey;
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return showParameter;
	}

	@Override
	public IPageCache getPageCache() {
		return new IPageCache() {
			@Override
			public String get(String key) {
				return pageCache.get(key);
			}

			@Override
			public void put(String key, String value) {
				pageCache.put(key, value);
			}
		};
	}

	@Override
	public void setEnable(Boolean enable, int rowIndex, String... keys) {
		for (String key : keys) {
			enabled.put(key + "#" + rowIndex, enable);
		}
	}

	@Override
	public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
		// The options and confirm type are ignored, though the platform uses them to pick the
		// buttons it shows. The confirm is only recorded until answerConfirm replies to it.
		confirms.add(new Confirm(msg, null, listener));
	}

	@Override
	public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener) {
		// The confirm type is ignored here too.
		confirms.add(new Confirm(msg, null, listener));
	}

	@Override
	public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener) {
		// The detail is kept, but the options and confirm type are ignored.
		confirms.add(new Confirm(msg, detail, listener));
	}

	@Override
	public void showForm(FormShowParameter parameter) {
		// The form is only recorded in shownForms and never opened, unlike the platform, which
		// shows it to the user.
		shownForms.add(parameter);
	}

	@Override
	public void showMessage(String msg, String detail, MessageTypes messageType) {
		// Only the text is kept. The detail and the message type, which the platform shows with
		// the message, are dropped.
		messages.add(new Message(msg));
	}

	@Override
	public void showOperationResult(OperationResult result) {
		shownResults.add(result);
	}

	@Override
	public void showSuccessNotification(String msg) {
		successes.add(msg);
	}

	@Override
	public void showTipNotification(String msg) {
		tips.add(msg);
	}

	/**
	 * This does nothing, unlike the platform, where it sends the field's model value to the
	 * client. Values here are read straight from the model.
	 */
	@Override
	public void updateView(String key) {
	}

	/**
	 * This does nothing for an entry row either.
	 */
	@Override
	public void updateView(String key, int rowIndex) {
	}
}
