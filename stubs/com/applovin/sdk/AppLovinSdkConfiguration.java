// Stand-in for the AppLovin SDK's AppLovinSdkConfiguration: what initialisation reports.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
