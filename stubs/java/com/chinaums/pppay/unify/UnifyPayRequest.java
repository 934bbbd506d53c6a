// Stand-in for the UnionPay-merchant unified pay SDK request (not the real SDK).
// Holds the pay channel and the server-made pay data.
package com.chinaums.pppay.unify;

public class UnifyPayRequest {
    public String payChannel;
    public String payData;
}
