/*
 * Holds a response's returned text and its float result code, set and read through plain accessors
 * with no checks or conversion.
 */
package com.welvolia.inhouseads2;

class DataCountryResponse {
    private String dataReturn;
    private float resultCode;

    public String getDataReturn() {
        return this.dataReturn;
    }

    public float getResultCode() {
        return this.resultCode;
    }

    public void setDataReturn(String dataReturn) {
        this.dataReturn = dataReturn;
    }

    public void setResultCode(float resultCode) {
        this.resultCode = resultCode;
    }
}
