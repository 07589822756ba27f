package com.ixnovio.platform.helper;

import com.ixnovio.platform.login.KNPlatformLoginDialog;

import java.util.Stack;

/**
 * The pages of the login dialog, the one showing on top.
 */
public class PageStack extends Stack<KNPlatformLoginDialog.PAGE> {
}
