/*
 * Turns a Request into an async-http-client request and runs it on this instance's client,
 * adapting each library callback to the matching ResponseHandler method. Method, url, headers and
 * the redirect flag are copied from the Request, and the proxy is set per call. The returned
 * HttpFuture wraps the library future so callers can wait on it or cancel it. Response stages
 * translate their answer through state(), body parts are copied into ByteBodyPart, and connection
 * events pass straight through under the handler's own names.
 */
package app.download.http.net.client;

import app.download.http.Future;
import app.download.http.ResponseHandler;
import app.download.http.net.ByteBodyPart;
import app.download.http.net.HttpFuture;
import app.download.http.net.HttpStatus;

import com.transsion.http2.Request;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.HttpHeaders;

import org.asynchttpclient.AsyncHandler;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.HttpResponseBodyPart;
import org.asynchttpclient.HttpResponseStatus;
import org.asynchttpclient.RequestBuilder;
import org.asynchttpclient.netty.request.NettyRequest;
import org.asynchttpclient.proxy.ProxyServer;

import java.net.InetSocketAddress;
import java.util.List;

import javax.net.ssl.SSLSession;

/**
 * Sends requests through async-http-client and hands every response event to a ResponseHandler.
 */
public class HttpClient {

    /**
     * Created eagerly with default settings; every execute on this instance shares its connection
     * pool and threads.
     */
    private final AsyncHttpClient client = Dsl.asyncHttpClient();

    public <T> Future<T> execute(Request request, ResponseHandler<T> handler, ProxyServer proxy) {
        // Only method, url, headers, redirect flag and proxy reach the library request; no body is
        // set.
        RequestBuilder builder = new RequestBuilder(request.method)
                .setUrl(request.getUrl())
                .setHeaders(request.getHeaders())
                .setFollowRedirect(request.followRedirect)
                .setProxyServer(proxy);
        // executeRequest returns at once, and the handler methods run later on the library's I/O
        // threads, not on the caller's.
        return new HttpFuture<>(client.executeRequest(builder.build(), new AsyncHandler<T>() {
            @Override
            public State onStatusReceived(HttpResponseStatus status) throws Exception {
                // Only the integer code goes to the handler; the reason phrase and protocol
                // version are dropped.
                return state(handler.onStatusReceived(new HttpStatus(status.getStatusCode())));
            }

            @Override
            public State onHeadersReceived(HttpHeaders headers) throws Exception {
                return state(handler.onHeadersReceived(headers));
            }

            @Override
            public State onBodyPartReceived(HttpResponseBodyPart bodyPart) throws Exception {
                // Each part's bytes are handed over in a new ByteBodyPart, one per library
                // callback.
                return state(handler.onBodyPartReceived(new ByteBodyPart(bodyPart.getBodyPartBytes())));
            }

            @Override
            public State onTrailingHeadersReceived(HttpHeaders headers) throws Exception {
                return state(handler.onTrailingHeadersReceived(headers));
            }

            @Override
            public void onThrowable(Throwable t) {
                // Errors, including a cancel made through HttpFuture, reach the handler here, and
                // the result future completes exceptionally.
                handler.onThrowable(t);
            }

            @Override
            public T onCompleted() throws Exception {
                // Whatever the handler returns becomes the value of HttpFuture.result.
                return handler.onCompleted();
            }

            @Override
            public void onHostnameResolutionAttempt(String name) {
                handler.onResolveHost(name);
            }

            @Override
            public void onHostnameResolutionSuccess(String name, List<InetSocketAddress> addresses) {
                handler.onResolveHostSuccess(name, addresses);
            }

            @Override
            public void onHostnameResolutionFailure(String name, Throwable cause) {
                handler.onResolveHostFailure(name, cause);
            }

            @Override
            public void onTcpConnectAttempt(InetSocketAddress address) {
                handler.onConnecting(address);
            }

            @Override
            public void onTcpConnectSuccess(InetSocketAddress address, Channel channel) {
                handler.onConnectSuccess(address, channel);
            }

            @Override
            public void onTcpConnectFailure(InetSocketAddress address, Throwable cause) {
                handler.onConnectFailure(address, cause);
            }

            @Override
            public void onTlsHandshakeAttempt() {
                handler.onSessionStart();
            }

            @Override
            public void onTlsHandshakeSuccess(SSLSession session) {
                handler.onSslSession(session);
            }

            @Override
            public void onTlsHandshakeFailure(Throwable cause) {
                // A failed TLS handshake is the one event forwarded to onFailure rather than
                // onThrowable.
                handler.onFailure(cause);
            }

            @Override
            public void onConnectionPoolAttempt() {
                handler.onAcquireChannel();
            }

            @Override
            public void onConnectionPooled(Channel channel) {
                // A channel taken from the pool is reported as the channel the request will be
                // sent with.
                handler.onSendWithChannel(channel);
            }

            @Override
            public void onConnectionOffer(Channel channel) {
                handler.onOfferChannel(channel);
            }

            @Override
            public void onRequestSend(NettyRequest nettyRequest) {
                // The library's NettyRequest is not passed on; the handler gets the original
                // Request wrapped in a ChannelRequest.
                handler.onSendRequest(new ChannelRequest(request));
            }

            @Override
            public void onRetry() {
                handler.onRetry();
            }
        }));
    }

    /**
     * Collapses the handler's answer onto the library enum: ABORT stays ABORT, while CONTINUE and
     * null both become CONTINUE, so a null answer never stops the response.
     */
    private static AsyncHandler.State state(ResponseHandler.State state) {
        return state == ResponseHandler.State.ABORT ? AsyncHandler.State.ABORT : AsyncHandler.State.CONTINUE;
    }
}
