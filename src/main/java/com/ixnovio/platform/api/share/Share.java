/*
 * Public entry points for sharing to Sina Weibo, Weixin, QQ and Qzone. Each one forwards the
 * content and listener to the singleton manager for that service. Every destination has its own
 * listener interface with the same onComplete and onError pair. Only the Weixin path chooses among
 * manager methods, by the item's share type. QQ and Qzone share one item type and one manager.
 */
package com.ixnovio.platform.api.share;

import com.ixnovio.platform.share.qq.Kick9ShareQQManager;
import com.ixnovio.platform.share.sinaweibo.Kick9ShareSinaweiboManager;
import com.ixnovio.platform.share.weixin.Kick9ShareWeixinManager;

public class Share {

    /**
     * Passed unchanged to Kick9ShareSinaweiboManager, which calls its methods.
     */
    public interface SinaweiboShareListener {

        /**
         * 分享成功后的回调函数
         */
        public void onComplete();

        /**
         * 分享失败后的回调函数
         * @param error 错误信息
         */
        public void onError(com.ixnovio.platform.api.Error error);
    }

    /**
     * Passed to whichever Kick9ShareWeixinManager method matches the item's share type.
     */
    public interface WeixinShareListener {

        /**
         * 分享成功后的回调函数
         */
        public void onComplete();

        /**
         * 分享失败后的回调函数
         * @param error 错误信息
         */
        public void onError(com.ixnovio.platform.api.Error error);
    }

    public interface QQShareListener {

        /**
         * 分享成功后的回调函数
         */
        public void onComplete();

        /**
         * 分享失败后的回调函数
         * @param error 错误信息
         */
        public void onError(com.ixnovio.platform.api.Error error);
    }

    /**
     * Identical in shape to QQShareListener but a distinct type, so shareToQzone and shareToQQ
     * cannot be given each other's listener.
     */
    public interface QzoneShareListener {

        /**
         * 分享成功后的回调函数
         */
        public void onComplete();

        /**
         * 分享失败后的回调函数
         * @param error 错误信息
         */
        public void onError(com.ixnovio.platform.api.Error error);
    }


    /**
     * 分享到新浪微博的接口
     * @param shareContent 分享内容
     * @param listener 分享结果监听器
     */
    public static void shareToSinaweibo(SinaweiboShareItem shareContent, SinaweiboShareListener listener) {

        // Content and listener are passed on without any check here.
        Kick9ShareSinaweiboManager.getInstance().shareToSinaweibo(shareContent, listener);

    }

    /**
     * 分享到微信和微信朋友圈的接口
     * @param shareContent 分享内容
     * @param listener 分享结果监听器
     */
    public static void shareToWeixin(WeixinShareItem shareContent, WeixinShareListener listener) {

        // Six share types are tested in turn. A type that matches none of them, including null,
        // returns without calling the manager or the listener. A null shareContent throws
        // NullPointerException here.
        if (shareContent.getShareType() == WeixinShareItem.SHARE_TYPE.TEXT) {
            Kick9ShareWeixinManager.getInstance().shareTextToWeixin(shareContent, listener);
        } else if (shareContent.getShareType() == WeixinShareItem.SHARE_TYPE.IMAGE) {

            Kick9ShareWeixinManager.getInstance().shareImageToWeixin(shareContent, listener);
        } else if (shareContent.getShareType() == WeixinShareItem.SHARE_TYPE.REMOTE_IMAGE) {

            Kick9ShareWeixinManager.getInstance().shareImageUrlToWeixin(shareContent, listener);
        } else if (shareContent.getShareType() == WeixinShareItem.SHARE_TYPE.REMOTE_MUSIC) {

            Kick9ShareWeixinManager.getInstance().shareMusicToWeixin(shareContent, listener);
        } else if (shareContent.getShareType() == WeixinShareItem.SHARE_TYPE.REMOTE_VIDEO) {

            Kick9ShareWeixinManager.getInstance().shareVideoToWeixin(shareContent, listener);
        } else if (shareContent.getShareType() == WeixinShareItem.SHARE_TYPE.WEB_PAGE) {

            Kick9ShareWeixinManager.getInstance().shareWebPageToWeixin(shareContent, listener);
        }

    }

    /**
     * 分享到QQ的接口
     * @param shareContent 分享内容
     * @param listener 分享结果监听器
     */
    public static void shareToQQ(QQShareItem shareContent, QQShareListener listener) {

        Kick9ShareQQManager.getInstance().shareToQQ(shareContent, listener);

    }

    /**
     * 分享到QZone的接口
     * @param shareContent 分享内容
     * @param listener 分享结果监听器
     */
    public static void shareToQzone(QQShareItem shareContent, QzoneShareListener listener) {

        // Qzone reuses QQShareItem and the QQ manager and differs only in the manager method and
        // the listener type.
        Kick9ShareQQManager.getInstance().shareToQzone(shareContent, listener);

    }

}
