// Stand-in for the channel SDK's payment callback (a billing service that is not here).
package com.snowfish.cn.ganga.helper;

public interface SFOnlinePayResultListener {
	void onSuccess(String sfOrderNo);

	void onOderNo(String sfOrderNo);

	void onFailed(String reason);
}
