/*
 * Lets application code receive a connection's text messages, its errors, and its close status and
 * reason.
 */
package websocket.WebSocketServer;

import io.netty.channel.ChannelHandlerContext;

public interface WebSocketCallBacks {
    void onMessage(ChannelHandlerContext webSocket, String message);

    void onError(ChannelHandlerContext webSocket, Throwable throwable);

    void onClose(ChannelHandlerContext webSocket, int statusCode, String reason);
}
