/*
 * Upgrades an HTTP connection on a Netty channel to WebSocket. When the request headers ask for an
 * upgrade, it replaces itself in the pipeline with a WebSocketHandler that carries the given
 * callbacks, then runs the handshake against a URL rebuilt from the Host header and the request
 * URI. Because the replacement happens before the handshake, frames that arrive afterwards go to
 * the new handler and not here. Requests that don't ask for an upgrade are released without a
 * reply, and read errors are only logged.
 */
package websocket.WebSocketServer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.FullHttpMessage;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.ReferenceCountUtil;

import java.net.URISyntaxException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class HttpServerHandler extends ChannelInboundHandlerAdapter {
    /**
     * Holds the handshaker from the latest upgrade attempt, or null when the factory rejected the
     * client's WebSocket version.
     */
    WebSocketServerHandshaker handshaker;

    static Logger logger = LogManager.getLogger("HttpServerHandler");
    private boolean isSSL;
    private WebSocketCallBacks callBacks;

    public HttpServerHandler(boolean isSSL, WebSocketCallBacks callBacks) {
        this.isSSL = isSSL;
        this.callBacks = callBacks;
    }

    /**
     * Any exception that reaches this handler closes the channel, unlike failures inside
     * channelRead, which that method's own catch handles.
     */
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger.warn("closing the channel as exception occured", cause);
        ctx.close();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            if (msg instanceof FullHttpMessage) {
                logger.debug("Full HTTP Message Received");
                HttpRequest httpRequest = (HttpRequest) msg;
                HttpHeaders headers = httpRequest.headers();
                logger.debug("Host : " + headers.get(HttpHeaderNames.HOST));
                logger.debug("Connection : " + headers.get(HttpHeaderNames.CONNECTION));
                logger.debug("Upgrade : " + headers.get(HttpHeaderNames.UPGRADE));
                // An absent Connection or Upgrade header matches nothing, and the request gets no
                // reply. Either header matching is enough to attempt an upgrade.
                if ("Upgrade".equalsIgnoreCase(headers.get(HttpHeaderNames.CONNECTION))
                        || "WebSocket".equalsIgnoreCase(headers.get(HttpHeaderNames.UPGRADE))) {
                    // After this swap the context still refers to the same channel, so the
                    // handshake below can still use ctx.channel().
                    ctx.pipeline().replace(this, "websocketHandler", new WebSocketHandler(callBacks));
                    logger.debug("WebSocketHandler added to the pipeline Opened Channel : " + ctx.channel());
                    handleHandshake(ctx, httpRequest);
                    logger.debug("Handshake is done");
                }

            } else if (msg instanceof HttpRequest) {
                HttpRequest httpRequest = (HttpRequest) msg;
                HttpHeaders headers = httpRequest.headers();
                logger.debug("Host : " + headers.get(HttpHeaderNames.HOST));
                logger.debug("Connection : " + headers.get(HttpHeaderNames.CONNECTION));
                logger.debug("Upgrade : " + headers.get(HttpHeaderNames.UPGRADE));
                if ("Upgrade".equalsIgnoreCase(headers.get(HttpHeaderNames.CONNECTION))
                        || "WebSocket".equalsIgnoreCase(headers.get(HttpHeaderNames.UPGRADE))) {
                    ctx.pipeline().replace(this, "websocketHandler", new WebSocketHandler(callBacks));
                    logger.debug("WebSocketHandler added to the pipeline Opened Channel : " + ctx.channel());
                    handleHandshake(ctx, httpRequest);
                    logger.debug("Handshake is done");
                }
            } else {
                // Other message types, such as separate HTTP content chunks, are only logged here
                // before the release below.
                logger.warn("Incoming request is unknown");


            }
        } catch (Exception ee) {
            // Handshake or pipeline failures stop here, so they never reach exceptionCaught and
            // the channel is not closed.
            logger.fatal("Exception at reading http channel: ", ee);
        } finally {
            // No later handler receives the request, so it is released here, upgraded or not.
            ReferenceCountUtil.release(msg);
        }


    }

    protected void handleHandshake(ChannelHandlerContext ctx, HttpRequest req) throws URISyntaxException {
        WebSocketServerHandshakerFactory wsFactory =
                new WebSocketServerHandshakerFactory(getWebSocketURL(req), null, true);
        handshaker = wsFactory.newHandshaker(req);
        // The factory returns null for a Sec-WebSocket-Version it does not support, and the client
        // then gets an unsupported-version response.
        if (handshaker == null) {
            WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
        } else {
            handshaker.handshake(ctx.channel(), req);
        }
    }

    protected String getWebSocketURL(HttpRequest req) {
        logger.debug("Req URI : " + req.uri());
        String protocol = "ws://";
        if (isSSL) {
            protocol = "wss://";
        }
        String url = protocol + req.headers().get(HttpHeaderNames.HOST) + req.uri();
        logger.debug("Constructed URL : " + url);
        return url;
    }

}
