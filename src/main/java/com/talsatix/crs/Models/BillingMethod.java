/*
 * Describes a billing method by name, code, type, category, id and voucher sub-type id, all held
 * in nullable fields. The int getters turn a null field into 0, so callers cannot tell an unset
 * value from a stored 0. copy builds a new instance field by field through those getters.
 */
package com.talsatix.crs.Models;

public class BillingMethod {
    Integer voucherSubTypeId;

    public BillingMethod() {
    }

    /**
     * Sets only name and voucherSubTypeId, so the int getters for type, category and id report 0,
     * and getCode returns null.
     */
    public BillingMethod(String name, int voucherSubTypeId) {
        this.name = name;
        this.voucherSubTypeId = voucherSubTypeId;
    }

    Integer type;
    String name;
    String code;
    Integer category;

    public void setId(int id) {
        this.id = id;
    }

    Integer id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getType() {
        if(type == null)
            return 0;
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCategory() {
        if(category == null)
            return 0;
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getId() {
        if(id == null)
            return 0;
        return id;
    }

    public int getVoucherSubTypeId() {
        if(voucherSubTypeId == null)
            return 0;
        return voucherSubTypeId;
    }

    public void setVoucherSubTypeId(int voucherSubTypeId) {
        this.voucherSubTypeId = voucherSubTypeId;
    }

    /**
     * A source whose type is null yields a copy whose type field holds 0. The copy still reads the
     * same through the getters. A null argument throws NullPointerException at the first getter
     * call.
     */
    public static BillingMethod copy(BillingMethod billingMethod)
    {
        BillingMethod newMethod = new BillingMethod();
        newMethod.setName(billingMethod.getName());
        newMethod.setCode(billingMethod.getCode());
        newMethod.setType(billingMethod.getType());
        newMethod.setCategory(billingMethod.getCategory());
        newMethod.setId(billingMethod.getId());
        newMethod.setVoucherSubTypeId(billingMethod.getVoucherSubTypeId());
        return newMethod;
    }
}
