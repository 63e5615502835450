/*
 * Declares the callbacks that HttpClient forwards from async-http-client. Four response stages
 * each answer CONTINUE or ABORT. Completion and error come next, followed by the connection's
 * name-resolution, TCP, TLS, pool, send and retry events. HttpClient maps each of these one to one
 * onto an AsyncHandler method, so calls arrive in the order that library reports them.
 */
package app.download.http;

import app.download.http.net.HttpStatus;
import app.download.http.net.client.ChannelRequest;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.HttpHeaders;

import java.net.InetSocketAddress;
import java.util.List;

import javax.net.ssl.SSLSession;

/**
 * Receives a response and the connection's events from HttpClient. ABORT stops reading the
 * response; onCompleted then gives its result.
 */
public interface ResponseHandler<T> {

    /**
     * HttpClient turns ABORT into the library's ABORT and any other value, null included, into
     * CONTINUE.
     */
    enum State {
        CONTINUE, ABORT
    }

    State onStatusReceived(HttpStatus status) throws Exception;

    State onHeadersReceived(HttpHeaders headers) throws Exception;

    State onBodyPartReceived(DataChunk bodyPart) throws Exception;

    State onTrailingHeadersReceived(HttpHeaders headers) throws Exception;

    void onThrowable(Throwable throwable);

    T onCompleted() throws Exception;

    void onResolveHost(String host);

    void onResolveHostSuccess(String host, List<InetSocketAddress> addrs);

    void onResolveHostFailure(String host, Throwable throwable);

    void onConnecting(InetSocketAddress address);

    void onConnectSuccess(InetSocketAddress address, Channel channel);

    void onConnectFailure(InetSocketAddress address, Throwable throwable);

    void onSessionStart();

    void onSslSession(SSLSession session);

    /**
     * HttpClient calls this only for a failed TLS handshake; other errors arrive through
     * onThrowable.
     */
    void onFailure(Throwable throwable);

    void onAcquireChannel();

    /**
     * Called from the library's onConnectionPooled, when a pooled channel is taken for the
     * request.
     */
    void onSendWithChannel(Channel channel);

    void onOfferChannel(Channel channel);

    void onSendRequest(ChannelRequest channelRequest);

    void onRetry();
}
