/*
 * Sends a payload string as a JSON POST to a fixed URL on whatever thread runs it, then reports
 * one result code to an optional listener. run() builds the request and executes it with a fresh
 * DefaultHttpClient set to HTTP/1.1, UTF-8 and 10-second timeouts. It then reads the status and
 * body and shuts the client's connection manager down. The code is 0 for a null payload, -1 for
 * any exception, and otherwise the HTTP status. It reaches the listener through the handler when
 * one is given, or by a direct call.
 */
package jp.co.synonor.comm.ble;

import android.os.Handler;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

final class InsightSender implements Runnable{

    private final String url;
    private final String payload;
    private final TNTInsightClient.OnInfoSentListener listener;
    private final Handler handler;


    InsightSender(String url, String payload, TNTInsightClient.OnInfoSentListener listener, Handler handler){
        this.url = url;
        this.payload = payload;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public final void run(){
        // 0 when there is nothing to send, -1 when sending failed
        int responseCode;
        try{
            // Starting at 0 means a null payload skips the request and the listener still hears 0.
            responseCode = 0;
            if(payload != null){

                HttpPost httppost = new HttpPost(url);
                // Encoding as UTF-8 matches the content charset set on the params below.
                ByteArrayEntity se = new ByteArrayEntity(payload.toString().getBytes("UTF-8"));
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                httppost.setEntity(se);
                httppost.addHeader(new BasicHeader("Accept", "application/json"));

                BasicHttpParams params = new BasicHttpParams();
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
                HttpConnectionParams.setConnectionTimeout(params, 10000); // 接続timeout
                HttpConnectionParams.setSoTimeout(params, 10000); // socket timeout

                HttpClient httpClient = new DefaultHttpClient(params);
                HttpResponse response = httpClient.execute(httppost);
                StringBuilder builder = new StringBuilder();
                builder.append("insight log json data: ").append(payload);
                // Any HTTP status, including 4xx and 5xx, is passed on unchanged; only a thrown
                // exception turns into -1.
                responseCode = response.getStatusLine().getStatusCode();
                builder = new StringBuilder();
                builder.append("insight log sent: ").append(responseCode);
                HttpEntity resEntity = response.getEntity();
                // Reading the body consumes the entity before the connection manager is shut down
                // on the next steps.
                // A bodiless reply such as 204 has no entity, and its body is empty.
                String responseBody = resEntity != null ? EntityUtils.toString(resEntity, HTTP.UTF_8) : ""; //http の body
                builder = new StringBuilder();
                builder.append("  content: ").append(responseBody);
                httpClient.getConnectionManager().shutdown();
            }
        }
        catch(Exception e){
            // This overwrites a status already read, so a 200 whose body read then throws is
            // reported as -1.
            responseCode = -1;
        }

        if(this.listener != null){
            if(this.handler != null){
                // With a handler, the result is posted so the listener runs on that handler's
                // thread rather than the sending one.
                this.handler.post(new InsightResultNotifier(this, this.listener, responseCode));
            }
            else{
                this.listener.onInfoSent(responseCode);
            }
        }
    }

}
