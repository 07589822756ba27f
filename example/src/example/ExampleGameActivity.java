package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixnovio.platform.KNInitConfiguration;
import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.KNPlatformLifeCycle;
import com.ixnovio.platform.KNPlatformListener;
import com.ixnovio.platform.cocos2dx.KNPlatformCocos2dxHelper;
import com.ixnovio.platform.helper.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A game's activity, doing the game's part and no more (the launcher, K9SplashActivity, starts it as
 * assets/k9_splash_config.txt names it): it points the SDK at its backend, inits the SDK, registers
 * the three callbacks (each prints what it receives), forwards its lifecycle, and calls login() from
 * its "Log in" button. As a cocos2d-x game it also sets itself on the bridge and hands each line of
 * standard input (an envelope as the native side sends it) to the bridge.
 */
public class ExampleGameActivity extends Activity {

	/** The backend's domain ("http://127.0.0.1:port"); the runner sets it before the device starts the game. */
	public static volatile String backend;

	/** The native side's envelopes, one a line. */
	private final BufferedReader nativeSide = new BufferedReader(new InputStreamReader(System.in));

	private Button loginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loginButton = new Button(this);
		loginButton.setText("Log in");
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("game: login()");
				KNPlatform.getInstance().login();
			}
		});
		setContentView(loginButton);

		Constants.PF_DOMAIN = backend;
		Constants.PF_LOGIN_DOMAIN = backend;
		Constants.CHARGE_DOMAIN = backend;
		Constants.OPEN_PF_DOMAIN = backend;

		KNInitConfiguration configuration = new KNInitConfiguration();
		configuration.setAppId("1001");
		configuration.setAppKey("examplekey");
		configuration.setRegion(KNInitConfiguration.KNPlatformRegion.CN);
		configuration.setServerMode(KNInitConfiguration.KNPlatformServerMode.SANDBOX);
		KNPlatform.getInstance().init(this, configuration);
		System.out.println("game: SDK initialised (app 1001, CN, SANDBOX, backend " + backend + ")");

		KNPlatform.getInstance().setKNPlatformCallback(new KNPlatformListener.PlatformCallback() {
			public void finishLogin(String userId, String nickname, String sessionId) {
				System.out.println("callback finishLogin: uid=" + userId + " nickname=" + nickname + " session=" + sessionId);
			}

			public void finishLogout() {
				System.out.println("callback finishLogout");
			}

			public void finishGame() {
				System.out.println("callback finishGame");
			}
		});
		KNPlatform.getInstance().setKNPlatformCustomServiceCallback(new KNPlatformListener.PlatformCustomServiceCallback() {
			public void onNewCustomeServiceMessages(long unread) {
				System.out.println("callback onNewCustomeServiceMessages: " + unread);
			}
		});
		KNPlatform.getInstance().setKNPlatformSystemMessageCallback(new KNPlatformListener.PlatformSystemMessageCallback() {
			public void onNewSystemMessages(long unread) {
				System.out.println("callback onNewSystemMessages: " + unread);
			}
		});

		KNPlatformCocos2dxHelper.getInstance().setActivity(this);
		KNPlatformLifeCycle.getInstance().onCreate(this, savedInstanceState);
	}

	/** The game's "Log in" button. */
	public Button getLoginButton() {
		return loginButton;
	}

	/**
	 * Reads the native side's next envelope from standard input and hands it to the bridge.
	 * Returns it, or null at the end of the input.
	 */
	public String passNextEnvelope() throws IOException {
		String envelope;
		do {
			envelope = nativeSide.readLine();
		} while (envelope != null && envelope.trim().isEmpty());
		if (envelope != null) {
			System.out.println("native -> " + envelope);
			KNPlatformCocos2dxHelper.handleMessageFromNative(envelope);
		}
		return envelope;
	}

	@Override
	protected void onStart() {
		super.onStart();
		KNPlatformLifeCycle.getInstance().onStart(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		KNPlatformLifeCycle.getInstance().onRestart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		KNPlatformLifeCycle.getInstance().onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		KNPlatformLifeCycle.getInstance().onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		KNPlatformLifeCycle.getInstance().onStop(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		KNPlatformLifeCycle.getInstance().onNewIntent(this, intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		KNPlatformLifeCycle.getInstance().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		KNPlatformLifeCycle.getInstance().onDestroy(this);
	}
}
