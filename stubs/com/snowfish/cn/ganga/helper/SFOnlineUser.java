// Stand-in for the channel SDK's account: the values that its login hands to the game.
package com.snowfish.cn.ganga.helper;

public class SFOnlineUser {
	private final String channelUserId, token, channelId, productCode;

	public SFOnlineUser(String channelUserId, String token, String channelId, String productCode) {
		this.channelUserId = channelUserId;
		this.token = token;
		this.channelId = channelId;
		this.productCode = productCode;
	}

	public String getChannelUserId() {
		return channelUserId;
	}

	public String getToken() {
		return token;
	}

	public String getChannelId() {
		return channelId;
	}

	public String getProductCode() {
		return productCode;
	}
}
