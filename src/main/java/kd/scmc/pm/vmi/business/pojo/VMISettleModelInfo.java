/*
 * Holds the settings of a settlement model: entity numbers for the settle-source, transfer and
 * purchase-in bills, three rule IDs, a plugin name, a quote-price flag and the set of applicable
 * organization IDs. It is filled and read only through plain setters and getters, with no checks
 * on the values, and it is marked with SdkDeprecated.
 */
package kd.scmc.pm.vmi.business.pojo;

import java.util.Collections;
import java.util.Set;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 已废弃
 */
@SdkDeprecated
public class VMISettleModelInfo {

    private String VMISettleSrcBillEntity;
    private String transferBillEntity;
    private String purInBillEntity;
    private String toTransferBillRuleID;
    private String toPurInBillRuleID;
    private String toVMISettleSrcBillRuleID;
    private String plugin;
    /**
     * The flag is a boxed Boolean that stays null until it is set, so unboxing getIsQuotePrice()
     * into a boolean before the setter runs throws NullPointerException.
     */
    private Boolean isQuotePrice;

    /** 适用组织ID集合 */
    private Set<Long> suitOrgIds = Collections.emptySet();

    public String getVMISettleSrcBillEntity() {
        return VMISettleSrcBillEntity;
    }

    public void setVMISettleSrcBillEntity(String VMISettleSrcBillEntity) {
        this.VMISettleSrcBillEntity = VMISettleSrcBillEntity;
    }

    public String getTransferBillEntity() {
        return transferBillEntity;
    }

    public void setTransferBillEntity(String transferBillEntity) {
        this.transferBillEntity = transferBillEntity;
    }

    public String getPurInBillEntity() {
        return purInBillEntity;
    }

    public void setPurInBillEntity(String purInBillEntity) {
        this.purInBillEntity = purInBillEntity;
    }

    public String getToTransferBillRuleID() {
        return toTransferBillRuleID;
    }

    public void setToTransferBillRuleID(String toTransferBillRuleID) {
        this.toTransferBillRuleID = toTransferBillRuleID;
    }

    public String getToPurInBillRuleID() {
        return toPurInBillRuleID;
    }

    public void setToPurInBillRuleID(String toPurInBillRuleID) {
        this.toPurInBillRuleID = toPurInBillRuleID;
    }

    public String getToVMISettleSrcBillRuleID() {
        return toVMISettleSrcBillRuleID;
    }

    public void setToVMISettleSrcBillRuleID(String toVMISettleSrcBillRuleID) {
        this.toVMISettleSrcBillRuleID = toVMISettleSrcBillRuleID;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public Boolean getIsQuotePrice() {
        return isQuotePrice;
    }

    public void setIsQuotePrice(Boolean isQuotePrice) {
        this.isQuotePrice = isQuotePrice;
    }

    /**
     * Returns the stored set itself. The default Collections.emptySet() is immutable, so adding to
     * it before setSuitOrgIds is called throws UnsupportedOperationException, and a set passed to
     * the setter is shared with the caller, not copied.
     */
    public Set<Long> getSuitOrgIds() {
        return suitOrgIds;
    }

    public void setSuitOrgIds(Set<Long> suitOrgIds) {
        this.suitOrgIds = suitOrgIds;
    }

    /**
     * suitOrgIds is left out of this text.
     */
    @Override
    public String toString() {
        return "VMISettleModelInfo{" +
                "VMISettleSrcBillEntity='" + VMISettleSrcBillEntity + '\'' +
                ", transferBillEntity='" + transferBillEntity + '\'' +
                ", purInBillEntity='" + purInBillEntity + '\'' +
                ", toTransferBillRuleID='" + toTransferBillRuleID + '\'' +
                ", toPurInBillRuleID='" + toPurInBillRuleID + '\'' +
                ", toVMISettleSrcBillRuleID='" + toVMISettleSrcBillRuleID + '\'' +
                ", plugin='" + plugin + '\'' +
                ", isQuotePrice=" + isQuotePrice +
                '}';
    }
}
