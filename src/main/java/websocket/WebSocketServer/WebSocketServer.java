/*
 * Starts a Netty server that listens for connections and gives each one a pipeline built by an
 * HTTPInitializer from the config. Construction binds the port and waits for it; shutdown closes
 * the listening channel and then releases both event loop groups. A static instance reached
 * through getInstance offers one shared server, and shutdown clears it so that a later call builds
 * a new one.
 */
package websocket.WebSocketServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds a Netty server during construction. Each server owns its event loop groups.
 */
public class WebSocketServer {

    Logger logger = LoggerFactory.getLogger("WebSocketServer");
    public EventLoopGroup bossGroup;
    public EventLoopGroup workerGroup;
    public Channel channel;

    /**
     * Volatile so that a reference set inside createWebSocketServer is seen by getInstance callers
     * that skip the lock.
     */
    static volatile WebSocketServer instance = null;

    public static WebSocketServer getInstance(WebSocketConfig config) {
        if (instance == null) {
            createWebSocketServer(config);
        }
        return instance;
    }

    /**
     * Checks again under the class lock, so concurrent first calls to getInstance create only one
     * server.
     */
    private synchronized static void createWebSocketServer(WebSocketConfig config) {
        if (instance == null) {
            instance = new WebSocketServer(config);
        }
    }


    public WebSocketServer(WebSocketConfig config) {
        logger.debug("Starting the Websocket server at port: ");
        // The boss group's single thread accepts connections; the worker group, with Netty's
        // default thread count, handles their I/O.
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        try {
            ServerBootstrap b = new ServerBootstrap();
            b.option(ChannelOption.SO_BACKLOG, 1024);
            // handler logs the listening channel's events at DEBUG, while childHandler sets up
            // each accepted connection.
            b.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .handler(new LoggingHandler(LogLevel.DEBUG))
                    .childHandler(new HTTPInitializer(config));
            // Blocks until the bind completes. If binding fails, the groups are shut down and the
            // constructor throws. Without a bind address the server listens on all interfaces.
            String ip = config.getWebSocketBindIp();
            int port = config.getWebSocketBindPort();
            channel = (ip == null ? b.bind(port) : b.bind(ip, port)).sync().channel();
            logger.debug("web socket server created successfully at: " + config.getWebSocketBindPort());
        } catch (Exception e) {
            logger.debug("Exception: ", e);
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
            throw new IllegalStateException("Websocket server could not bind port " + config.getWebSocketBindPort(), e);
        }

    }


    /**
     * Waits for the listening channel to close before releasing the groups; an exception is logged
     * at debug and not rethrown, and the steps after it are skipped.
     */
    public void shutdown() {
        try {
            // close the server channel and wait until it is closed
            channel.close().sync();
            logger.debug("Websocket Shut down successful");
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
            instance = null;
        } catch (Exception e) {
            logger.debug("Shutdown unsuccessful");
        }
    }
}
