/*
 * Operation plugin that registers VMISettleModelValidator when the operation collects its
 * validators, so that check runs as part of the operation.
 */
package kd.scmc.pm.vmi.opplugin.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.scmc.pm.vmi.opplugin.validation.VMISettleModelValidator;

/**
 *
 * @Title: VMISettleModelOp
 * @Description: VMI结算模板操作插件
 *
 */
public class VMISettleModelOp extends AbstractOperationServicePlugIn {

    /**
     * <h2>addValidators</h2>
     * 添加结算模板校验器
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Added after the validators that the base class registers.
        e.getValidators().add(new VMISettleModelValidator());
    }
}
