package com.pellevan.xnblackcam;

/**
 * Photo editor screen, also offered to other apps for images they send or edit; all of its work
 * is in PhotoBaseActivity.
 */
public class PhotoActivity extends PhotoBaseActivity {
}
