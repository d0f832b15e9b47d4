/*
 * Carries the record of one settlement run. The constructor sets the settle date, type, operation
 * and parameter JSON. Callers later fill in the result, per-step timing rows and a map from
 * transfer bill number to bill id through setters. The log text starts empty and grows only
 * through addSettleLogTag, because it has no setter. Operation and parameters also have no setter,
 * so they stay as the constructor set them.
 */
package kd.scmc.pm.vmi.business.service.settle.pojo;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class VMISettleLogInfo {
	private Date settleDate;// 结算时间
    private String settleType;// 结算类型
    private String settleOp;// 操作类型
    private String settleResult;// 结算结果
    /**
     * Starting with an empty string lets addSettleLogTag call length() and concatenate on the
     * first call without a null check.
     */
    private String settleLogTag = "";// 日志信息
    private String settleParamJson;// 参数信息
    /**
     * Stays null until setStepCostTime is called, since no default list is created.
     */
    private List<Map<String,Object>> stepCostTime;
    private Map<String, Long> transferBillNoAndBillIdMap;
    
    public VMISettleLogInfo(Date settleDate, String settleType, String settleOp,String settleParamJson) {
        super();
        this.settleDate = settleDate;
        this.settleType = settleType;
        this.settleParamJson=settleParamJson;
        this.settleOp=settleOp;
    }

	public Map<String, Long> getTransferBillNoAndBillIdMap() {
		return transferBillNoAndBillIdMap;
	}

	public void setTransferBillNoAndBillIdMap(Map<String, Long> transferBillNoAndBillIdMap) {
		this.transferBillNoAndBillIdMap = transferBillNoAndBillIdMap;
	}

	public List<Map<String, Object>> getStepCostTime() {
		return stepCostTime;
	}

	public void setStepCostTime(List<Map<String, Object>> stepCostTime) {
		this.stepCostTime = stepCostTime;
	}

	public Date getSettleDate() {
		return settleDate;
	}

	public void setSettleDate(Date settleDate) {
		this.settleDate = settleDate;
	}

	public String getSettleType() {
		return settleType;
	}

	public void setSettleType(String settleType) {
		this.settleType = settleType;
	}

	public String getSettleResult() {
		return settleResult;
	}

	public void setSettleResult(String settleResult) {
		this.settleResult = settleResult;
	}

	public String getSettleLogTag() {
		return settleLogTag;
	}

	public String getSettleParamJson() {
		return settleParamJson;
	}
	
	// 日志信息超过5000字符后不再追加
	public void addSettleLogTag(String settleLogTag) {
    	// The length check runs before appending, so the text can end above 5000. For example,
    	// 4990 characters plus a 100-character tag gives 5090, and only later calls are dropped. A
    	// null tag appends the text "null" by Java string concatenation.
    	this.settleLogTag = this.settleLogTag.length()>5000?this.settleLogTag:this.settleLogTag+settleLogTag;
    }

	public String getSettleOp() {
		return settleOp;
	}

    
}
