/*
 * Plain holder for one row of the pay_through_cargo table, filled from its columns by
 * ObterexDBInstance and written back by it.
 */
package com.obterex.sdk.db.bean;

/**
 * Ties a product to the through cargo of a buy and, once paid, to its purchase token.
 */
public class PayThroughCargo {
    private Long id;
    private String sku_id;
    private String through_cargo;
    /**
     * Null until payment; ObterexDBInstance stores null as an empty string and reads it back that
     * way.
     */
    private String purchase_token;

    /** The row id; null until the record is stored or read back. */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSku_id() {
        return sku_id;
    }

    public void setSku_id(String sku_id) {
        this.sku_id = sku_id;
    }

    public String getThrough_cargo() {
        return through_cargo;
    }

    public void setThrough_cargo(String through_cargo) {
        this.through_cargo = through_cargo;
    }

    public String getPurchase_token() {
        return purchase_token;
    }

    public void setPurchase_token(String purchase_token) {
        this.purchase_token = purchase_token;
    }

    @Override
    public String toString() {
        // Lists every field for logs, with nulls printed as null.
        return "PayThroughCargo{id=" + id + ", sku_id='" + sku_id + "', through_cargo='" + through_cargo
                + "', purchase_token='" + purchase_token + "'}";
    }
}
