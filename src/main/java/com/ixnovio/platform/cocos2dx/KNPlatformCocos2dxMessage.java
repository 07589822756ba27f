package com.ixnovio.platform.cocos2dx;

import java.lang.reflect.Method;

/**
 * A helper method call carried in a NATIVE_CPP_CALL message: the handler invokes methodToCall on
 * the helper singleton with methodParams.
 */
public class KNPlatformCocos2dxMessage {

	public Method methodToCall;
	public Object[] methodParams;

	public KNPlatformCocos2dxMessage(Method methodToCall, Object[] methodParams) {
		this.methodToCall = methodToCall;
		this.methodParams = methodParams;
	}
}
