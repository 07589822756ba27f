/*
 * Stand-in for the cocos2d-x game's native side (the game engine, a host program that is not rebuilt here).
 * The SDK's KNPlatformCocos2dxHelper hands its answers to the native method handleMessageFromJava, which a
 * game's own native library implements. Under Robolectric this shadow takes that library's place: it keeps
 * each envelope it receives, in order, and prints it where the host asked for that.
 * Use it with @Config(shadows = NativeSide.class, instrumentedPackages = "com.ixnovio.platform.cocos2dx").
 */
package stubs.host;

import com.ixnovio.platform.cocos2dx.KNPlatformCocos2dxHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(KNPlatformCocos2dxHelper.class)
public class NativeSide {

	/** Every envelope the SDK sent to the native side, oldest first. */
	public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	/** Where to print each envelope as it arrives; null prints nothing. */
	public static volatile PrintStream out;

	@Implementation
	protected static void handleMessageFromJava(String msg) {
		received.add(msg);
		if (out != null) {
			out.println("native <- " + msg);
		}
	}
}
