// Stand-in for the RFID reader SDK: receives barcode read results.
package com.norrelix.nuraccessory;

public interface AccessoryBarcodeResultListener {
    void onBarcodeResult(AccessoryBarcodeResult result);
}
