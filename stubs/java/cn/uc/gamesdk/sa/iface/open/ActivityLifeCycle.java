// Stand-in for the UC game SDK's ActivityLifeCycle: not the real SDK; lets the project's code run here.
package cn.uc.gamesdk.sa.iface.open;

/**
 * The activity lifecycle steps that Kick9ChannelManager forwards to UCGameSdk.lifeCycle.
 */
public enum ActivityLifeCycle {
	LIFE_ON_CREATE,
	LIFE_ON_RESTART,
	LIFE_ON_RESUME,
	LIFE_ON_PAUSE,
	LIFE_ON_STOP,
	LIFE_ON_DESTROY,
	LIFE_ON_NEW_INTENT
}
