// Stand-in for the ad service's listener: not the real ad SDK. The stand-in never loads an ad,
// so no callback is ever made.
package com.google.android.gms.ads;

public abstract class AdListener {
}
