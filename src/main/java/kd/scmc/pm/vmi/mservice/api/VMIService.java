package kd.scmc.pm.vmi.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  VMI结算相关方法
 */
public interface VMIService {
	
	/** 检查生成物权转移单
	 * @param srcbillname 源单标识
	 * @param ids 源单id列表
	 */
	public Map<String, Object> checkGenerateTransferBill(String srcbillname, List<Long> ids);
	
	/** 生成物权转移单
	 * @param srcbillname 源单标识
	 * @param ids 源单id列表
	 * @param paramMap 参数
	 */
	public Map<String, Object> generateTransferBill(String srcbillname, List<Long> ids, Map<String, Object> paramMap);
	
	/** 检查删除物权转移单
	 * 
	 * @param targetbillname 目标单据标识
	 * @param targetIds 目标单据id
	 */
	public Map<String, Object> checkDeleteTransferBill(String targetbillname , List<Long> targetIds);
	/** 删除物权转移单
	 * 
	 * @param srcbillname 源单标识
	 * @param ids 源单id列表
	 * @param targetIds 目标单据（物权转移单）id
	 */
	public Map<String, Object> deleteTransferBill(String srcbillname, List<Long> ids, List<Long> targetIds);
	
	/** VMI结算检查
	 * @param paramMap 单据相关信息
	 */
	public Map<String, Set<Long> > vmiSettleCheck (Map<String, Object> paramMap );
	
	/** 异步重新结算服务
	 * @param billIds 物权转移单id
	 */
	public void AsyncExecuteVMISettle(List<Long> billIds);
}
