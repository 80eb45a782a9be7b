package com.pellevan.xnblackcam;

/**
 * Camera screen started by the launcher; all of its work is in MainBaseActivity.
 */
public class MainActivity extends MainBaseActivity {
}
