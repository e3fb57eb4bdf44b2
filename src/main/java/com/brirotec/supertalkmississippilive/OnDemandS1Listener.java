/*
 * Declares onDemandS1, a no-argument callback for an implementing class to provide.
 */
package com.brirotec.supertalkmississippilive;

public interface OnDemandS1Listener {
    public void onDemandS1();
}
