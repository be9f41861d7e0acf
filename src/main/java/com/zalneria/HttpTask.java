/*
 * Sends one HTTP POST off the UI thread and hands the response body to a callback. The constructor
 * stores the URL, form parameters and delegate. doInBackground builds a UTF-8 form body, runs the
 * request with a new client and reads the body as a string. onPostExecute then passes that string,
 * or null on failure, to the delegate on the main thread.
 */
package com.zalneria;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpTask extends AsyncTask<Void, Void, String>
{
	private static final String TAG = HttpTask.class.getSimpleName();
	
	public HttpTask(String reqUrl, Map<String, String> reqParams, Delegate delegate) {
		super();
		this.delegate = delegate;
		this.reqParams = reqParams;
		this.reqUrl = reqUrl;
	}
	
	@Override
	protected String doInBackground(Void... params) {
        String ret  = null;
        // A fresh client per task; its connection manager is shut down in the finally block, so
        // nothing is kept between requests.
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(this.reqUrl);
        
        // 封装请求参数
        List<NameValuePair> reqParamList = new ArrayList<NameValuePair>();
        // A null map still sends a request, just with an empty form body.
        if ( this.reqParams != null ) {
            for (Entry<String, String> entry : this.reqParams.entrySet()) {
            	reqParamList.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }
        
        try {
        	// 执行请求
			httpPost.setEntity(new UrlEncodedFormEntity(reqParamList, HTTP.UTF_8));
			HttpResponse response = httpClient.execute(httpPost);
			
			// 获取返回结果
			HttpEntity resEntity = response.getEntity();
			if (resEntity != null) {
				ret = EntityUtils.toString(resEntity, HTTP.UTF_8);
			}
		} catch (Exception e) {
			// Any exception while encoding, sending or reading ends in null, so the delegate sees
			// a network error the same way as a response with no entity.
			ret = null;
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
        return ret;
	}
	
	@Override
	protected void onPostExecute(String result) {
		// 通知调用者请求处理结果
		this.delegate.execute(result);
	}

	private Delegate delegate = null;
	
	private Map<String, String> reqParams = null;
	
	private String reqUrl = null;
	
	public interface Delegate {
		/**
		 * Receives the raw response body, or null when the request failed or returned no entity.
		 */
		void execute(String jsonStr);
	}
}
