package com.ixnovio.platform.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.SdkTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginFlowTest extends SdkTestCase {

	@Test
	public void loginOpensTheLoginActivityAndItsDialog() {
		KNPlatform.getInstance().login();
		idle();
		Intent started = shadowOf(game).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(KNPlatformLoginActivity.class.getName(), started.getComponent().getClassName());
		Robolectric.buildActivity(KNPlatformLoginActivity.class, started).setup();
		KNPlatformLoginDialog dialog = awaitDialog(KNPlatformLoginDialog.class);
		assertTrue(dialog.isShowing());
	}
}
