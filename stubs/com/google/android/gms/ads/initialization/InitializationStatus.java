// Stand-in for the AdMob SDK's InitializationStatus: the stand-in has no adapters to report.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
    @Override
    public String toString() {
        return "InitializationStatus{adapters=[]}";
    }
}
