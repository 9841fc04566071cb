// Stand-in for the RFID reader SDK: the outcome of one barcode read.
package com.norrelix.nuraccessory;

public class AccessoryBarcodeResult {
    public int status;
    public String strBarcode;

    public AccessoryBarcodeResult(int status, String strBarcode) {
        this.status = status;
        this.strBarcode = strBarcode;
    }
}
