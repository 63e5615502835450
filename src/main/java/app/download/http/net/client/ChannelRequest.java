package app.download.http.net.client;

import com.transsion.http2.Request;

/**
 * The request that is being sent on a channel.
 */
public class ChannelRequest {

    public final Request request;

    public ChannelRequest(Request request) {
        this.request = request;
    }
}
