/*
 * A plain holder with no validation or defaults. Each id is a nullable Long, so an unset field
 * stays null and the caller decides how a missing organization or material is matched.
 */
package kd.scmc.pm.vmi.business.pojo;

/**
 * 集中结算规则查询条件：采购组织、需求组织、物料（主数据）。
 */
public class VMIFocusSettleRuleInfo {

    /** 采购组织 */
    private Long purOrg;

    /** 需求组织 */
    private Long reqOrg;

    /** 物料主数据 */
    private Long material;

    public Long getPurOrg() {
        return purOrg;
    }

    public void setPurOrg(Long purOrg) {
        this.purOrg = purOrg;
    }

    public Long getReqOrg() {
        return reqOrg;
    }

    public void setReqOrg(Long reqOrg) {
        this.reqOrg = reqOrg;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }
}
