// Stand-in for the platform's IVMISettleCasePlugin, written from its callers.
package kd.sdk.scmc.pm.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point of the VMI settlement. An extension implements the methods it needs; the others
 * return null, which the callers take as "no change".
 */
public interface IVMISettleCasePlugin {

	/**
	 * Returns the settle models to use for these bills instead of settleModels, or null.
	 */
	default List<DynamicObject> adjustSettleModel(DynamicObject[] settleBills, List<DynamicObject> settleModels) {
		return null;
	}

	/**
	 * Returns extra parameters for a manual settlement of the selected entry rows, or null.
	 */
	default Map<String, String> getManualSettleCustomParam(List<DynamicObject> selectedEntryRows) {
		return null;
	}
}
