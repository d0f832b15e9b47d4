/*
 * Converts a transfer bill into the pushed-down target bill. It adds quantity and joined-quantity
 * source fields to the query. Once source rows load, it reads "settledate" and "entryinfo" from
 * the conversion option variables, writes the date into bookdate, and overwrites entry fields from
 * the JSON entry info keyed by billentry id, with each value cast to its source property's type.
 * It then adds the joined quantities onto the quantities. After conversion, each target bill gets
 * a code-rule number prefixed with "*", and gift lines are adjusted according to the target entity
 * name.
 */
package kd.scmc.pm.vmi.formplugin.botp;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.JSONUtils;
import kd.scmc.pm.enums.DiscountTypeEnum;

/**
 * 物权转移单下推领料出库（虚）插件
 */
public class Transfer2VMISettleSrcBillConvertPlugin extends AbstractConvertPlugIn {
	private static final Log log = LogFactory
			.getLog(Transfer2VMISettleSrcBillConvertPlugin.class);

	/** 构建查询参数事件 */
	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		super.afterBuildQueryParemeter(e);
		/** 添加下推单据体基本字段列表 */
		e.addSrcField("qty");
		e.addSrcField("baseqty");
		e.addSrcField("auxqty");
		
		// The joined quantities are queried so that updateEntryQtyInfo finds joinqty, joinbaseqty
		// and joinauxqty in fldProperties and can add them to qty, baseqty and auxqty.
		e.addSrcField("joinqty");
		e.addSrcField("joinbaseqty");
		e.addSrcField("joinauxqty");
	}
	/** 获取源单数据事件 */
	@Override
	public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
		super.afterGetSourceData(e);
		Map<String, DynamicProperty> fldProperties = e.getFldProperties();
		List<DynamicObject> sourceRows = e.getSourceRows();
		// If the variables are null, or either key is missing, the method returns before the row
		// loop. Source rows then keep their bookdate and entry fields, and their quantities are
		// not summed either.
		Map<String, String> variables = this.getOption().getVariables();
		log.info( "物权转移单下推领料出库（虚）参数为 ：" + variables );
		if ( variables == null ) { 
			return;
		}
		if ( !variables.containsKey( "settledate" ) || !variables.containsKey( "entryinfo" ) ) { 
			return;
		}
		String entryinfo = variables.get("entryinfo"); 
		String settledateString = variables.get("settledate"); 
		Date settledate = null;
		if ( StringUtils.isNotBlank( settledateString ) ) {
			// settledate is read as epoch milliseconds, and a non-numeric string throws
			// NumberFormatException. A blank value leaves settledate null, so bookdate is not
			// written.
			settledate = new Date( Long.parseLong( settledateString ) );
		}
		String bookDateN = null;
		
		DynamicProperty bookDateProp = fldProperties.get( "bookdate" );
		if ( bookDateProp != null ) { 
			bookDateN = bookDateProp.getName();
		}
		
		if ( StringUtils.isBlank( entryinfo ) ) { 
			return;
		}
		// The JSON object maps entry ids to field maps. Its keys come back as strings despite the
		// declared Long key type, which is why parseCustomerVariables re-parses each key.
		Map<Long, Object> entryInfoMap = SerializationUtils.fromJsonString( entryinfo, HashMap.class );
		// parseCustomerVariables fills this set with the union of field keys across all entries;
		// it is used only to resolve target types.
		Set<String> fields = new HashSet<>( 16 );
		Map<Long, Map<String, Object>> dataMap = parseCustomerVariables( entryInfoMap, fields );
		// Entry info is applied before quantities are summed. If entryinfo sets qty to 5 and the
		// row's joinqty is 2, the row ends with qty 7.
		for ( DynamicObject bill : sourceRows ) {
			// 更新记账日期
			if ( settledate != null ) { 
				bill.set( bookDateN , settledate );
			}
			// 按变量中的分录信息更新字段
			updateEntryInfoFromVar( bill, dataMap, fldProperties );
			// 更新数量相关字段
			updateEntryQtyInfo( bill, fldProperties );
		}
	}
	
	/**
	 * Each quantity becomes itself plus its joined counterpart. For example, baseqty 10 and
	 * joinbaseqty 3 give baseqty 13, so the pushed quantity includes what was already joined.
	 */
	private void updateEntryQtyInfo ( DynamicObject bill, Map<String, DynamicProperty> fldProperties ) {
		DynamicProperty qtyProperty = fldProperties.get( "qty" );
		DynamicProperty baseqtyProperty = fldProperties.get( "baseqty" );
		DynamicProperty auxqtyProperty = fldProperties.get( "auxqty" );
		
		DynamicProperty joinqtyProperty = fldProperties.get( "joinqty" );
		DynamicProperty joinbaseqtyProperty = fldProperties.get( "joinbaseqty" );
		DynamicProperty joinauxqtyProperty = fldProperties.get( "joinauxqty" );
		
		BigDecimal qty = bill.getBigDecimal( qtyProperty ).add( bill.getBigDecimal( joinqtyProperty ) );
		BigDecimal baseQty = bill.getBigDecimal( baseqtyProperty ).add( bill.getBigDecimal( joinbaseqtyProperty ) );
		BigDecimal auxQty = bill.getBigDecimal( auxqtyProperty ).add( bill.getBigDecimal( joinauxqtyProperty ) );
		bill.set( qtyProperty ,qty );
		bill.set( baseqtyProperty, baseQty );
		bill.set( auxqtyProperty, auxQty );
	}
	
	private void updateEntryInfoFromVar( DynamicObject bill, Map<Long, Map<String, Object>> dataMap, Map<String, DynamicProperty> fldProperties) {
		// The row's entry id is read through the "billentry.id" property. Rows whose id has no map
		// in dataMap are left unchanged.
		Long billentryID = (Long) bill.get( fldProperties.get( "billentry.id" ) );
		Map<String, Object> map = dataMap.get( billentryID );
		if ( map != null ) {
			for ( Map.Entry<String, Object> entry : map.entrySet() ) { 
				String key = entry.getKey();
				Object value = entry.getValue();
				// Keys that are not fields of the source query are skipped rather than failing.
				DynamicProperty dynamicProperty = fldProperties.get( key );
				if ( dynamicProperty == null ) {
					continue;
				}
				String name = dynamicProperty.getName();
				bill.set( name , value );
			}
		}
		
	}

	/**
	 * Works in two passes. It first gathers every field key so each key's type is resolved once,
	 * then casts every entry's values. Null entry maps are left out of the result.
	 */
	private Map<Long, Map<String, Object>> parseCustomerVariables( Map<Long, Object> variables, Set<String>fields ) {
		Map<Long, Map<String, Object>> allDataMap = new HashMap<>( 16 );
		try {
			// Target types are resolved from the field keys of all entries, then applied to every
			// entry.
			for ( Object entryDataDetail : variables.values() ) {
				if ( entryDataDetail != null ) {
					fields.addAll( ((Map<String, Object>) entryDataDetail).keySet() );
				}
			}
			Map<String, Class<?>> propMap = getFieldsProp( fields );
			for ( Map.Entry<Long, Object> entry : variables.entrySet() ) {
				HashMap<String, Object> dataMap = (HashMap) entry.getValue();
				// A string key such as "1001" becomes 1001L, so it matches the Long id read in
				// updateEntryInfoFromVar.
				Long billEntryID = Long.parseLong( String .valueOf( entry.getKey() ) );
				if ( dataMap != null ) {
					for ( Map.Entry<String, Object> dataEntry : dataMap.entrySet() ) { 
						String key = dataEntry.getKey();
						Object jsonValue = dataEntry.getValue();
						// Each value is reparsed from its text into the class of its source
						// property. For example, a decimal field's 12.5 becomes a BigDecimal. A
						// null, or a field with no such class (text, date), keeps its value.
						Object value = jsonValue == null || propMap.get( key ) == null ? jsonValue : JSONUtils.cast( jsonValue.toString() , propMap.get( key ) ); 
						dataEntry.setValue( value );
					}
					allDataMap.put(billEntryID, dataMap );
				}
				
			}
		}  catch ( IOException e ) {
			// A cast failure is logged and turned into a business exception, which aborts the
			// push.
			log.error( e.fillInStackTrace() );
			throw new KDBizException( ResManager.loadKDString("下推时JSON解析出错。" ,"Transfer2VMISettleSrcBillConvertPlugin_0", "scmc-pm-vmi" , new Object[0] ) );
		}

		return allDataMap;
	}

	/**
	 * Basedata fields map to Long (their id), decimals to BigDecimal and booleans to Boolean.
	 * Other property types and unknown keys are absent from the map, so their values stay as the
	 * JSON parser produced them.
	 */
	private Map<String, Class<?>> getFieldsProp(Set<String> fields ) { 
		BillEntityType srcMainType = this.getSrcMainType();
		Map<String, Class<?>> map = new HashMap<>( 16 );
		for ( String field : fields ) {
			IDataEntityProperty property = srcMainType.findProperty( field );
			if ( property != null )  {
				if ( property instanceof BasedataProp ) {
					map.put( field , Long.class );
				} else if ( property instanceof DecimalProp ) { 
					map.put( field , BigDecimal.class );
				} else if ( property instanceof BooleanProp ) {
					map.put( field , Boolean.class );
				}
			}
		}
		return map;
	}
	
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		
		String name = this.getTgtMainType().getName();
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		// Target bills are located by the target main type's key, and numbers are requested for
		// all of them at once.
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());  
		List<DynamicObject> tarBills = new ArrayList<>( 16 );
		for ( int i = 0; i < entitys.length; i++ ) {
			tarBills.add( entitys[i].getDataEntity() );
		}
		/** 编号带上*标记 */
		List<String> billNos = CodeRuleServiceHelper.getNumbers( this.getTgtMainType().getName(), tarBills );
		// billNoSeq advances only when a number is assigned, and bills without an org are skipped
		// before that point. With three targets where the second has no org, the first gets "*N1"
		// and the third gets "*N2".
		int billNoSeq = 0;
		for ( ExtendedDataEntity entity : entitys ) {
			DynamicObject bill = entity.getDataEntity();
			DynamicObject org = bill.getDynamicObject( "org" );
			if ( org == null ) {
				continue;
			}
			
			if ( billNos != null && billNos.size() > billNoSeq ) {
				bill.set( "billno", "*" + billNos.get( billNoSeq ) );
				billNoSeq++;
			}
			
			//赠品行清零/清售价
			if ( "im_otheroutbill".equals( name ) ) {
				// Other-outbound targets keep their gift lines unchanged; only the numbering
				// applies to them.
				continue;
			}
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection( "billentry" );
			// Sales-outbound gift lines get a 100 percent discount by rate, so their price is
			// kept.
			if ( "im_saloutbill".equals( name ) ) {//赠品按折扣率100处理
				for ( DynamicObject entry : entrys ) {
					if ( entry.getBoolean( "ispresent" ) )  {
						entry.set( "discountrate" , new BigDecimal("100") );
						entry.set( "discounttype" , DiscountTypeEnum.DISRATE.getValue() );
					}
				}
			
			} else if ( "im_transdirbill".equals( name ) ) {//赠品清单价
				// Transfer targets mark gifts with isfreegift rather than ispresent, and their
				// price is cleared.
				for ( DynamicObject entry : entrys ) {
					if ( entry.getBoolean( "isfreegift" ) )  {
						entry.set( "price" , null );
					}
				}
	
			
			} else { //清售价
				// Any other target clears the price on ispresent lines.
				for ( DynamicObject entry : entrys ) {
					if ( entry.getBoolean( "ispresent" ) )  {
						entry.set( "price" , null );
					}
				}
			}
			
		}
		
	}
	
	
	
	
}
