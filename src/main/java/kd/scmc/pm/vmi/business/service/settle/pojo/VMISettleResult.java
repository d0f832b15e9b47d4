/*
 * Collects the outcome of a settlement: an overall success flag, a message, the bill ids that
 * succeeded and failed, failure messages keyed by bill id and by bill number, and the ids of
 * settled records. Every collection starts empty and success starts true, so a new instance acts
 * as a neutral starting point for merge. merge folds another result into this one and returns
 * this, so calls can be chained over many partial results. The setters replace a collection as a
 * whole rather than adding to it.
 */
package kd.scmc.pm.vmi.business.service.settle.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VMISettleResult {
	private boolean success = true;// 结果 ：是否成功
    private boolean updateOpUser = false;// 是否需要更新单据操作人信息
    private String message = "";// 返回信息
    private List<Long> successIds = new ArrayList<>();// 结算成功的单据ID
    private List<Long> failIds = new ArrayList<>();// 结算失败的单据ID
    private Map<Long, String> settleFailMsgs = new HashMap<>();// 结算错误信息
    private Map<String, String> settleFailBillNoAndMsgs = new HashMap<>();// 结算失败的VMI单据编号和错误信息
    private List<Object> settleSuccessRecordIds = new ArrayList<>();// 结算成功的结算对账条目ID集合

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isUpdateOpUser() {
		return updateOpUser;
	}

	public void setUpdateOpUser(boolean updateOpUser) {
		this.updateOpUser = updateOpUser;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<Long> getSuccessIds() {
		return successIds;
	}

	public void setSuccessIds(List<Long> successIds) {
		this.successIds = successIds;
	}

	public List<Long> getFailIds() {
		return failIds;
	}

	public void setFailIds(List<Long> failIds) {
		this.failIds = failIds;
	}

	public Map<Long, String> getSettleFailMsgs() {
		return settleFailMsgs;
	}

	public void setSettleFailMsgs(Map<Long, String> settleFailMsgs) {
		this.settleFailMsgs = settleFailMsgs;
	}

	public List<Object> getSettleSuccessRecordIds() {
		return settleSuccessRecordIds;
	}

	public void setSettleSuccessRecordIds(List<Object> settleSuccessRecordIds) {
		this.settleSuccessRecordIds = settleSuccessRecordIds;
	}

	public Map<String, String> getSettleFailBillNoAndMsgs() {
		return settleFailBillNoAndMsgs;
	}

	public void setSettleFailBillNoAndMsgs(Map<String, String> settleFailBillNoAndMsgs) {
		this.settleFailBillNoAndMsgs = settleFailBillNoAndMsgs;
	}

	/**
    * 将另一个结算结果合并到当前结果中
    *
    * @param result
    *            待合并的结算结果
    * @return
    *         合并后的当前结果
    */
   public VMISettleResult merge(VMISettleResult result) {
	   // Without this guard, merging a result into itself would append each id list to itself and
	   // double it.
	   if (result == this) return this;
	   // A null list on the other result counts as empty. This result's own lists must be
	   // non-null, because addAll is called on them directly.
	   this.successIds.addAll(result.getSuccessIds()==null?new ArrayList<Long>():result.getSuccessIds());
	   this.failIds.addAll(result.getFailIds()==null?new ArrayList<Long>():result.getFailIds());
	   // putAll lets the incoming result win on a duplicate bill id, replacing this result's
	   // message for that id.
	   this.settleFailMsgs.putAll(result.getSettleFailMsgs()==null?new HashMap<Long,String>():result.getSettleFailMsgs());
	   this.settleFailBillNoAndMsgs.putAll(result.getSettleFailBillNoAndMsgs()==null?new HashMap<String,String>():result.getSettleFailBillNoAndMsgs());
       // The message is appended only when the text differs, with no separator. For example, "A"
       // merged with "A" stays "A", while "A" merged with "B" becomes "AB".
       if (!this.message.equals(result.getMessage())) {
           this.message += result.getMessage();
       }
       // The flags are combined with AND, so any failed part makes the whole result fail: true
       // merged with false gives false, and it never turns back to true.
       this.success = this.success && result.isSuccess();
       this.settleSuccessRecordIds.addAll(result.getSettleSuccessRecordIds()==null?new ArrayList<Object>():result.getSettleSuccessRecordIds());
       return this;
   }
}
