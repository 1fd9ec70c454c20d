/*
 * Builds the pipeline for each accepted connection. It puts an optional TLS handler first, then
 * HTTP decoding and encoding, aggregation of each request into one message, and WebSocket
 * compression negotiation. Last comes an HttpServerHandler given the SSL flag and the callbacks.
 * One instance serves every connection of a server, so its SSL context is shared across them.
 */
package websocket.WebSocketServer;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketServerCompressionHandler;
import io.netty.handler.ssl.SslHandler;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import websocket.sslProcessor.SSLContextFactory;

public class HTTPInitializer extends ChannelInitializer<SocketChannel> {
    static Logger logger = LoggerFactory.getLogger("HTTP Initializer");

    WebSocketConfig config;
    private volatile SSLContext sslContext;

    public HTTPInitializer(WebSocketConfig config) {
        this.config = config;
    }

    @Override
    protected void initChannel(SocketChannel socketChannel) {
        try {
            ChannelPipeline pipeline = socketChannel.pipeline();
            if (config.isSSL()) {
                // The keystore is read at the first connection, and its context serves the later ones.
                if (sslContext == null) {
                    sslContext = SSLContextFactory.getServerContext(config.getKeyStoreFilepath(), config.getKeyStorePassword());
                }
                SSLEngine engine = sslContext.createSSLEngine();
                // Each connection gets its own engine in server mode, since an SSLEngine holds the
                // state of a single handshake.
                engine.setUseClientMode(false);
                pipeline.addLast(new SslHandler(engine));
            }

            pipeline.addLast(new HttpServerCodec());
            // Joins the parts of an HTTP message into one full request with at most 65536 bytes of
            // content; it must follow the codec, whose output it combines.
            pipeline.addLast(new HttpObjectAggregator(65536));
            pipeline.addLast(new WebSocketServerCompressionHandler());
            pipeline.addLast(new HttpServerHandler(config.isSSL(), config.getWebSocketCallBacks()));
        } catch (Exception ee) {
            logger.error("Exception at initializing channel:", ee);
        }
    }
}
