/*
 * Maps a settle type to a new settle service: manual settlement has its own implementation, and
 * cycle and real-time share one.
 */
package kd.scmc.pm.vmi.business.service.settle.factory;

import kd.scmc.pm.vmi.business.service.settle.VMISettleService;
import kd.scmc.pm.vmi.business.service.settle.impl.CycleSettleServiceImpl;
import kd.scmc.pm.vmi.business.service.settle.impl.ManualSettleServiceImpl;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/**
 * <p>Description: VMI 结算服务工厂</p>
 * Each call returns a new service, because a service keeps the state of one run (its result and
 * log). Real-time settlement settles what is left of each entry, as the cycle settlement does.
 */
public class VMISettleFactory {

    /**
     * @param settleType 结算方式
     * @return 结算服务，未知的结算方式返回null
     */
    public static VMISettleService getInstance(VMISettleTypeEnum settleType) {
        if (settleType == null) {
            return null;
        }
        switch (settleType) {
            case MANUAL:
                return new ManualSettleServiceImpl();
            // The type is not given to the constructor, so both cases build the same kind of
            // object.
            case CYCLE:
            case REALTIME:
                return new CycleSettleServiceImpl();
            default:
                return null;
        }
    }
}
