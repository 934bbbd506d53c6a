// Stand-in for the MSA device-id SDK listener interface (not the real SDK).
// Receives whether the device supports the id service, and the id supplier.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
