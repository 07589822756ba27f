/*
 * Tests sharing to QQ, Qzone, WeChat and Weibo, first through the Java API and then through the
 * bridge, where completion must reach the native side. A single listener records "shared" or an
 * error for every network. weixinAnswers and weiboAnswers play the answer that the other app sends
 * back, through the activity each network answers to.
 */
package com.ixnovio.platform.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixnovio.platform.api.share.Kick9ShareActivity;
import com.ixnovio.platform.api.share.QQShareItem;
import com.ixnovio.platform.api.share.Share;
import com.ixnovio.platform.api.share.SinaweiboShareItem;
import com.ixnovio.platform.api.share.WeixinShareItem;
import com.ixnovio.platform.share.weixin.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class ShareTest extends ApiTestCase {

	private final Listener listener = new Listener();

	/**
	 * One class implements all four share listeners. The casts name which of its interfaces each
	 * call uses.
	 */
	private class Listener implements Share.QQShareListener, Share.QzoneShareListener, Share.WeixinShareListener,
			Share.SinaweiboShareListener {
		public void onComplete() {
			events.add("shared");
		}

		public void onError(Error error) {
			events.add("error " + error.getCode() + " " + error.getMessage());
		}
	}

	@Test
	public void shareToQQAndQzone() throws Exception {
		QQShareItem item = new QQShareItem();
		item.setTitle("Star Harbor");
		item.setSummary("Come and trade with me.");
		item.setTargetUrl("http://example.com/game");
		item.setImageUrl("http://example.com/icon.png");
		item.setShareType(QQShareItem.SHARE_TYPE.QQImageTextShare);
		Share.shareToQQ(item, (Share.QQShareListener) listener);
		assertEquals("shared", awaitEvent("shared"));
		events.clear();
		Share.shareToQzone(item, (Share.QzoneShareListener) listener);
		assertEquals("shared", awaitEvent("shared"));

		// Type "3" carries an audio URL. The check reads the last log line under the "Tencent" tag
		// to confirm that the URL was sent as audio_url.
		String params = "{\"title\":\"Star Harbor\",\"summary\":\"Listen.\",\"targeturl\":\"http://example.com/game\","
				+ "\"audiourl\":\"http://example.com/song.mp3\",\"type\":\"3\"}";
		cocos("qq_share", params);
		toNative("qq_share_complete");
		List<ShadowLog.LogItem> shares = ShadowLog.getLogsForTag("Tencent");
		assertTrue(shares.get(shares.size() - 1).msg.contains("audio_url=http://example.com/song.mp3"));
		cocos("qzone_share", params);
		toNative("qzone_share_complete");
	}

	@Test
	public void shareToWeixinSessionAndTimeline() throws Exception {
		WeixinShareItem item = new WeixinShareItem();
		item.setText("I reached level 10!");
		item.setShareType(WeixinShareItem.SHARE_TYPE.TEXT);
		item.setShareScope(WeixinShareItem.SHARE_SCOPE.SESSION);
		Share.shareToWeixin(item, listener);
		weixinAnswers();
		assertEquals("shared", awaitEvent("shared"));

		// Type "5" with scope "0" shares a web page.
		cocos("weixin_share", "{\"type\":\"5\",\"scope\":\"0\",\"webpageurl\":\"http://example.com/game\","
				+ "\"message\":\"Star Harbor\",\"description\":\"Come and play.\"}");
		weixinAnswers();
		toNative("weixin_share_complete");
	}

	@Test
	public void shareToWeibo() throws Exception {
		SinaweiboShareItem item = new SinaweiboShareItem();
		item.setText("I reached level 10!");
		Share.shareToSinaweibo(item, listener);
		weiboAnswers();
		assertEquals("shared", awaitEvent("shared"));

		cocos("sinaweibo_share", "{\"text\":\"Come and play.\",\"duration\":\"30\"}");
		weiboAnswers();
		toNative("sinaweibo_share_complete");
	}

	/** WeChat answers through the game's <package>.wxapi.WXEntryActivity. */
	private void weixinAnswers() {
		// The started intent must name the game's own package followed by
		// ".wxapi.WXEntryActivity". Building that activity hands it the answer, and it finishes at
		// once.
		Intent answer = shadowOf(game).getNextStartedActivity();
		assertEquals(game.getPackageName() + ".wxapi.WXEntryActivity", answer.getComponent().getClassName());
		Activity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
		assertTrue(entry.isFinishing());
	}

	/** Kick9ShareActivity sends the share; Weibo answers it through onNewIntent. */
	private void weiboAnswers() {
		// The activity that the share page starts is fed straight back to it through newIntent as
		// Weibo's answer, after which the share page finishes.
		ActivityController<Kick9ShareActivity> share = Robolectric.buildActivity(Kick9ShareActivity.class,
				shadowOf(game).getNextStartedActivity()).setup();
		share.newIntent(shadowOf(share.get()).getNextStartedActivity());
		assertTrue(share.get().isFinishing());
	}
}
