// Stand-in for the platform's AbstractConvertPlugIn, written from its callers.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;

/**
 * A convert rule's plug-in. The push fires, in this order: afterBuildQueryParemeter (the source
 * fields to read), afterGetSourceData (the flat source rows, one per source entry, before the targets
 * are built from them) and afterConvert (the new target bills, before they are returned).
 */
public abstract class AbstractConvertPlugIn {
    private OperateOption option = OperateOption.create();
    private BillEntityType srcMainType;
    private BillEntityType tgtMainType;

    /** Stand-in: the push hands the plug-in its option and the two entities. */
    public void initialize(OperateOption option, BillEntityType srcMainType, BillEntityType tgtMainType) {
        this.option = option;
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
    }

    /** The push's option; its variables are the push's custom params. */
    public OperateOption getOption() {
        return option;
    }

    public BillEntityType getSrcMainType() {
        return srcMainType;
    }

    public BillEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
