// Stand-in for the Audience Network SDK's load config builders (withAdListener, build): carries the
// listener to loadAd.
package com.facebook.ads;

public class AdLoadConfig<ListenerT extends AdListener> {
    ListenerT listener;

    public AdLoadConfig<ListenerT> withAdListener(ListenerT listener) {
        this.listener = listener;
        return this;
    }

    public AdLoadConfig<ListenerT> build() {
        return this;
    }
}
