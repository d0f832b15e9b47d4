/*
 * Pairs the ids of invoice bills and purchase-in bills with the entity keys of those bills. The id
 * lists are created on the first add, so their getters return null until something is added.
 */
package kd.scmc.pm.vmi.business.service.settle.pojo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 虚拟单与实体单据的映射对象
 */
public class VMIVirtualBillMapping {
	private List<Long> invBillIds;
	private List<Long> purInBillIds;
	
	private String invEntity;
	private String purInEntity;
	
	public String getInvEntity() {
		return invEntity;
	}

	public void setInvEntity(String invEntity) {
		// A blank name is ignored, so an earlier non-blank value is kept rather than cleared.
		if (!StringUtils.isBlank(invEntity)) {
			this.invEntity = invEntity;
		}
	}

	public String getPurInEntity() {
		return purInEntity;
	}

	public void setPurInEntity(String purinEntity) {
		if (!StringUtils.isBlank(purinEntity)) {
			this.purInEntity = purinEntity;
		}
	}

	public void addInvBillId(Long invBillId) {
		if (invBillIds == null) {
			// The list is created only when the first id arrives, sized 5; a duplicate id is
			// stored again.
			invBillIds = new ArrayList<>(5);
		}
		invBillIds.add(invBillId);
	}

	public void addPurInBillId(Long purInBillId) {
		if (purInBillIds == null) {
			purInBillIds = new ArrayList<>(5);
		}
		purInBillIds.add(purInBillId);
	}

	public List<Long> getInvBillIds() {
		return invBillIds;
	}

	public List<Long> getPurInBillIds() {
		return purInBillIds;
	}
}
