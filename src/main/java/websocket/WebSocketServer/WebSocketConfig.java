/*
 * Holds the settings for one server: TLS on or off with its keystore path and password, the bind
 * address and port, and the callbacks. Values are set on a Builder obtained from aWebSocketConfig,
 * and build copies them into final fields, so a config cannot change once made.
 */
package websocket.WebSocketServer;

public class WebSocketConfig {

    private final boolean isSSL;
    private final String keyStoreFilepath;
    private final String keyStorePassword;

    private final String webSocketBindIp;
    private final int webSocketBindPort;
    private final WebSocketCallBacks webSocketCallBacks;

    public boolean isSSL() {
        return isSSL;
    }

    public String getKeyStoreFilepath() {
        return keyStoreFilepath;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getWebSocketBindIp() {
        return webSocketBindIp;
    }

    public int getWebSocketBindPort() {
        return webSocketBindPort;
    }

    public WebSocketCallBacks getWebSocketCallBacks() {
        return webSocketCallBacks;
    }

    /**
     * Lists every setting except the callbacks.
     */
    @Override
    public String toString() {
        return "WebSocketConfig{" +
                "isSSL=" + isSSL +
                ", keyStoreFilepath='" + keyStoreFilepath + '\'' +
                ", keyStorePassword='" + keyStorePassword + '\'' +
                ", webSocketBindIp='" + webSocketBindIp + '\'' +
                ", webSocketBindPort=" + webSocketBindPort +
                '}';
    }

    /**
     * Private, so a Builder is the only way to create a config.
     */
    private WebSocketConfig(Builder builder) {
        keyStorePassword = builder.keyStorePassword;
        webSocketBindIp = builder.webSocketBindIp;
        isSSL = builder.isSSL;
        webSocketBindPort = builder.webSocketBindPort;
        keyStoreFilepath = builder.keyStoreFilepath;
        webSocketCallBacks = builder.webSocketCallBacks;
    }

    /**
     * Fields left unset keep Java defaults: isSSL is false, the port is 0, and the strings and
     * callbacks are null; binding port 0 lets the operating system pick a free port.
     */
    public static final class Builder {
        private boolean isSSL;
        private String keyStoreFilepath;
        private String keyStorePassword;
        private String webSocketBindIp;
        private int webSocketBindPort;
        private WebSocketCallBacks webSocketCallBacks;

        private Builder() {
        }

        public static Builder aWebSocketConfig() {
            return new Builder();
        }

        public Builder withIsSSL(boolean isSSL) {
            this.isSSL = isSSL;
            return this;
        }

        public Builder withKeyStoreFilepath(String keyStoreFilepath) {
            this.keyStoreFilepath = keyStoreFilepath;
            return this;
        }

        public Builder withKeyStorePassword(String keyStorePassword) {
            this.keyStorePassword = keyStorePassword;
            return this;
        }

        public Builder withWebSocketBindIp(String webSocketBindIp) {
            this.webSocketBindIp = webSocketBindIp;
            return this;
        }

        public Builder withWebSocketBindPort(int webSocketBindPort) {
            this.webSocketBindPort = webSocketBindPort;
            return this;
        }

        public Builder withWebSocketCallBacks(WebSocketCallBacks webSocketCallBacks) {
            this.webSocketCallBacks = webSocketCallBacks;
            return this;
        }

        /**
         * Copies the fields as they stand with no checks, so one Builder can go on to make further
         * configs.
         */
        public WebSocketConfig build() {
            return new WebSocketConfig(this);
        }
    }
}
