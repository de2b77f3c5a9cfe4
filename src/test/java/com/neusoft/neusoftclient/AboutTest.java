package com.neusoft.neusoftclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.neusoft.neusoftclient.activity.AboutActivity;

import org.junit.Test;

/** J9: the about tab. */
public class AboutTest extends PhoneTest {

	@Test
	public void aboutShowsTheVersionAndOpensAndClosesTheCopyright() {
		AboutActivity about = (AboutActivity) showTab(startApp(), 3);
		// The trailing newline is part of the shown text, so a comparison without it fails.
		assertEquals("Version 1.0.0 (build 1)\n", text(about, R.id.version_message));
		assertFalse(shown(about, R.id.textcontent));

		about.findViewById(R.id.im_1).performClick();
		assertTrue(shown(about, R.id.textcontent));
		assertTrue(text(about, R.id.textcontent).contains("All rights reserved."));
		about.findViewById(R.id.im_2).performClick();
		assertFalse(shown(about, R.id.textcontent));
		assertTrue(shown(about, R.id.im_1));
	}
}
