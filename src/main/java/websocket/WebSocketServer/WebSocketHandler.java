package websocket.WebSocketServer;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles Web socket frames
 */
public class WebSocketHandler extends ChannelInboundHandlerAdapter {

    static Logger logger = LoggerFactory.getLogger("WebSocketHandler");

    private final WebSocketCallBacks webSocketCallBacks;

    public WebSocketHandler(WebSocketCallBacks callBacks) {
        this.webSocketCallBacks = callBacks;
    }


    /**
     * WebSocket frames are handled here and go no further down the pipeline. All other messages
     * are passed on.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            if (msg instanceof WebSocketFrame) {
                if (msg instanceof TextWebSocketFrame) {
                    logger.warn("Got TextWebSocketFrame: " + ((TextWebSocketFrame) msg).text());
                    String message = ((TextWebSocketFrame) msg).text();
                    // Runs on the event loop. Slow work inside onMessage delays every channel
                    // sharing that loop.
                    webSocketCallBacks.onMessage(ctx, message);
                } else if (msg instanceof PingWebSocketFrame) {
                    logger.warn("Got PingWebSocketFrame: " + ((PingWebSocketFrame) msg).content());
                    ByteBuf binaryData = ((PingWebSocketFrame) msg).content();
                    // The pong carries the ping's own content buffer, so the payload goes back
                    // unchanged. It takes its own reference, as the ping is released below.
                    PongWebSocketFrame pong = new PongWebSocketFrame(binaryData.retain());
                    ctx.channel().writeAndFlush(pong);
                } else if (msg instanceof PongWebSocketFrame) {
                    logger.warn("Got Pong WebSocketFrame: " + ((PongWebSocketFrame) msg).content());
                } else if (msg instanceof CloseWebSocketFrame) {
                    logger.warn("Closing connection from other side request as received CloseWebSocketFrame");
                    logger.warn("StatusCode : " + ((CloseWebSocketFrame) msg).statusCode());
                    logger.warn("Reason: " + ((CloseWebSocketFrame) msg).reasonText());
                    // The close frame is answered in kind, and the channel closes once that is
                    // written. onClose is called after close has been requested on the channel.
                    ctx.writeAndFlush(((CloseWebSocketFrame) msg).retainedDuplicate()).addListener(ChannelFutureListener.CLOSE);
                    webSocketCallBacks.onClose(ctx, ((CloseWebSocketFrame) msg).statusCode(), ((CloseWebSocketFrame) msg).reasonText());
                } else {
                    logger.warn("Ignoring Unsupported WebSocketFrame : " + ((WebSocketFrame) msg).content());
                }
            } else {
                // Non-frame messages go to the next handler unreleased.
                super.channelRead(ctx, msg);
            }

        } catch (Exception ee) {
            // Exceptions from the callbacks are logged and swallowed here, so exceptionCaught
            // never sees them.
            logger.error("Exception at reading data from channel ", ee);
        } finally {
            // Every frame type, whether handled or ignored, is released here, even when a callback
            // throws, because no later handler receives it.
            if (msg instanceof WebSocketFrame) {
                ReferenceCountUtil.release(msg);
            }
        }
    }

    /**
     * Any pipeline exception closes the connection and then reports the cause through onError.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger.debug("closing the channel as exception occurred", cause);
        ctx.close();
        webSocketCallBacks.onError(ctx, cause);
    }
}
