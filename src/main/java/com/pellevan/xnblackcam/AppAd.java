/*
 * Declares an empty public class with no fields or methods.
 */
package com.pellevan.xnblackcam;

public class AppAd {
}
