package com.ixnovio.platform.cocos2dx;

import static org.junit.Assert.assertTrue;

import com.ixnovio.platform.SdkTestCase;
import com.ixnovio.platform.login.LoginController;

import org.junit.Test;
import org.robolectric.annotation.Config;

import stubs.host.NativeSide;

@Config(shadows = NativeSide.class, instrumentedPackages = "com.ixnovio.platform.cocos2dx")
public class BridgeSmokeTest extends SdkTestCase {
	@Test
	public void quickLoginFromTheDialogReachesNative() {
		KNPlatformCocos2dxHelper.getInstance().setActivity(game);
		KNPlatformCocos2dxHelper.handleMessageFromNative("{\"kick9_cocos2dx_method\":\"kick9_cocos2dx_set_callback_method\"}");
		LoginController.getInstance().easyLogin(game, null, true);
		idleUntil(() -> !NativeSide.received.isEmpty());
		assertTrue(NativeSide.received.get(0), NativeSide.received.get(0).contains("finish_login"));
	}
}
