package com.neusoft.neusoftclient.stubs;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Stand-in for the phone's tabs: lets the real TabActivity run in place of Robolectric's shadow,
 * which only records tabs.
 */
@Implements(TabActivity.class)
public class ShadowTabActivity extends ShadowActivityGroup {
}
