// Stand-in for the licence service's feature list, which is not part of this library's source.
package io.gallero.sap;

public enum SdkFeature {
    NoSdkFeature
}
