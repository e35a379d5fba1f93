// Stand-in for the Audience Network SDK's Ad: what the ad listeners are handed.
package com.facebook.ads;

public interface Ad {
    boolean isAdInvalidated();

    void destroy();
}
