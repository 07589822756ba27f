/*
 * Builds the signed "update" URL that registers a push client id for a user. The caller fills in
 * the base fields, user id, token and register id, then calls toUrl. toUrl computes the signature
 * from those values and appends the path segments.
 */
package com.ixnovio.platform.push.getui;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

public class GetuiRequestModel extends BaseRequestModel {

    private String registerId;
    private String userId;
    private String token;

    public String getRegisterId() {
        return registerId;
    }

    public void setRegisterId(String registerId) {
        this.registerId = registerId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * MD5Hash("{imsi}{imei}{mac}{appid}{appkey}{MD5(update)}{nounce}{token}")
     */
    private void calcSig() {
        // Each value is wrapped in braces and the pieces are concatenated before hashing. A null
        // value becomes the text "null" inside its braces, for example "{null}".
        String strSig = "{" + getImsi() + "}"
                + "{" + getImei() + "}"
                + "{" + getMac() + "}"
                + "{" + getAppid() + "}"
                + "{" + VariableManager.getInstance().getAppKey() + "}"
                + "{" + SigHelper.MD5("update".getBytes()) + "}"
                + "{" + getNounce() + "}"
                + "{" + getToken() + "}";
        setSig(SigHelper.MD5(strSig.getBytes()));
    }

    private String toPath() {
        // The signature is computed before pack() is called, so it reflects the fields as they are
        // at this moment.
        calcSig();

        // The token is used only in the signature and is not added to the path.
        return pack() +
                "/appid/" + getAppid() +
                "/uid/" + userId +
                "/registerid/" + getRegisterId();
    }

    public String toUrl() {
        return Constants.PF_DOMAIN + "/push/push/" + "update" + toPath();
    }
}
