// Stand-in for the MSA device-id SDK supplier interface (not the real SDK).
// Gives the ids read from the device; the stand-in supplier gives empty strings.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();

    String getVAID();

    String getAAID();
}
