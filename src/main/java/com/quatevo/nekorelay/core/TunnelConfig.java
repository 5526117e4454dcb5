/*
 * Holds a tunnel client's settings as immutable public fields, read from a Properties-format file.
 * loadOrCreate writes the built-in template when the file is missing, then load parses it and
 * fromProperties maps each key, substituting defaults for absent or malformed values. The full
 * constructor, which every other constructor delegates to, then turns blank strings into null and
 * a non-positive reconnect delay into 3. Callers use isValid to learn whether a destination can be
 * resolved, either a direct host and port or an API URL. serverPort never comes from the file; the
 * caller always supplies it.
 */
package com.quatevo.nekorelay.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

/**
 * トンネルクライアントの設定。
 *
 * <p>2つの指定方法をサポート:
 * <ul>
 *   <li><b>直接指定</b>: {@code relay-host} + {@code relay-port} を具体的なリレーの制御ポートに向ける。</li>
 *   <li><b>API自動選択</b>: {@code api-url} を設定し {@code relay-host} を空にすると、
 *       API から空いているリレーを自動選択する。</li>
 * </ul>
 * {@code token} はトークンノード用のアクセストークン（通常は空）。
 */
public final class TunnelConfig {

    /**
     * With relay-host empty and relay-port 0, hasDirectRelay is false for a freshly written file,
     * while api-url is non-empty, so hasApi and isValid are true.
     */
    private static final String TEMPLATE =
        "# nekorelay tunnel client config\n"
        + "# 方法1: リレーを直接指定 (relay-host + relay-port)\n"
        + "# 方法2: API から自動選択 (api-url を設定し relay-host は空のまま)\n"
        + "# リレーサーバのホスト名/IP\n"
        + "relay-host=\n"
        + "# リレーサーバの制御ポート\n"
        + "relay-port=0\n"
        + "# API から空きリレーを自動選択する API URL（既定でこの公開APIに接続）\n"
        + "api-url=https://api.tunnel-service.example\n"
        + "# トークンノード用のアクセストークン (通常は空で可)\n"
        + "token=\n"
        + "# プレイヤーの本当のIPをサーバに渡す (PROXY protocol v2)。\n"
        + "# 有効化する場合はバックエンド側も設定が必要:\n"
        + "#   Paper:     config/paper-global.yml の proxies.proxy-protocol: true\n"
        + "#   Velocity:  velocity.toml の [advanced] proxy-protocol = true\n"
        + "# 未対応サーバで true にすると接続できなくなるので注意。\n"
        + "proxy-protocol=false\n"
        + "# 一覧に表示される任意の名前 (省略可)\n"
        + "name=\n"
        + "# 再接続の待機秒数 (既定 3)\n"
        + "reconnect-seconds=3\n"
        + "# Discord Webhook URL (任意)。設定すると公開アドレスを埋め込みで通知します。\n"
        + "# ※ この URL は秘密情報です。共有・公開しないでください。\n"
        + "discord-webhook=\n";

    /**
     * Unlike the other strings, relayHost is stored as given; fromProperties passes "" when the
     * key is blank, which is why hasDirectRelay tests for both null and empty.
     */
    public final String relayHost;
    public final int relayPort;
    public final String name;
    public final int serverPort;
    public final int reconnectSeconds;
    public final String apiUrl;       // null if unused
    public final String token;        // null if unset
    public final boolean proxyProtocol;
    public final String discordWebhook; // null if unused（秘密情報・外部共有しない）

    public TunnelConfig(String relayHost, int relayPort, String name,
            int serverPort, int reconnectSeconds) {
        this(relayHost, relayPort, name, serverPort, reconnectSeconds, null, null, false, null);
    }

    public TunnelConfig(String relayHost, int relayPort, String name,
            int serverPort, int reconnectSeconds, String apiUrl) {
        this(relayHost, relayPort, name, serverPort, reconnectSeconds, apiUrl, null, false, null);
    }

    public TunnelConfig(String relayHost, int relayPort, String name,
            int serverPort, int reconnectSeconds, String apiUrl, String token) {
        this(relayHost, relayPort, name, serverPort, reconnectSeconds, apiUrl, token, false, null);
    }

    public TunnelConfig(String relayHost, int relayPort, String name,
            int serverPort, int reconnectSeconds, String apiUrl, String token, boolean proxyProtocol) {
        this(relayHost, relayPort, name, serverPort, reconnectSeconds, apiUrl, token, proxyProtocol, null);
    }

    public TunnelConfig(String relayHost, int relayPort, String name,
            int serverPort, int reconnectSeconds, String apiUrl, String token, boolean proxyProtocol,
            String discordWebhook) {
        this.relayHost = relayHost;
        this.relayPort = relayPort;
        // A whitespace-only name such as "  " becomes null; otherwise the trimmed text is kept.
        this.name = (name == null || name.trim().isEmpty()) ? null : name.trim();
        this.serverPort = serverPort;
        // Applies to direct constructor callers as well as file input, so reconnect-seconds=0 or
        // -5 both end up as 3.
        this.reconnectSeconds = reconnectSeconds <= 0 ? 3 : reconnectSeconds;
        this.apiUrl = (apiUrl == null || apiUrl.trim().isEmpty()) ? null : apiUrl.trim();
        this.token = (token == null || token.trim().isEmpty()) ? null : token.trim();
        this.proxyProtocol = proxyProtocol;
        this.discordWebhook = (discordWebhook == null || discordWebhook.trim().isEmpty()) ? null : discordWebhook.trim();
    }

    /** Discord webhook が設定済みか。 */
    public boolean hasDiscordWebhook() { return discordWebhook != null; }

    /** 直接指定のリレーがあるか。 */
    public boolean hasDirectRelay() {
        // Both parts are needed: relay-host set with relay-port=0 still counts as no direct relay.
        return relayHost != null && !relayHost.isEmpty() && relayPort > 0;
    }

    /** API自動選択が設定されているか。 */
    public boolean hasApi() {
        return apiUrl != null && !apiUrl.isEmpty();
    }

    /** 接続先が何かしら解決可能か（直接指定 or API）。 */
    public boolean isValid() {
        return hasDirectRelay() || hasApi();
    }

    public static TunnelConfig fromProperties(Properties p, int serverPort) {
        // The "" default means trim never sees null when a key is absent.
        String host = p.getProperty("relay-host", "").trim();
        // A missing or non-numeric value such as "abc" yields 0, which hasDirectRelay treats as
        // unset.
        int port = parseInt(p.getProperty("relay-port"), 0);
        String name = p.getProperty("name", "").trim();
        int reconnect = parseInt(p.getProperty("reconnect-seconds"), 3);
        String api = p.getProperty("api-url", "").trim();
        String token = p.getProperty("token", "").trim();
        boolean proxy = parseBool(p.getProperty("proxy-protocol"), false);
        String webhook = p.getProperty("discord-webhook", "").trim();
        return new TunnelConfig(host, port, name, serverPort, reconnect, api, token, proxy, webhook);
    }

    public static TunnelConfig load(File file, int serverPort) throws IOException {
        Properties p = new Properties();
        // try-with-resources closes the stream even when load throws; the IOException itself
        // propagates to the caller.
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        return fromProperties(p, serverPort);
    }

    /**
     * 存在しなければテンプレートを作成し、設定を読み込む。
     */
    public static TunnelConfig loadOrCreate(File file, int serverPort) throws IOException {
        // An existing file is never overwritten, so user edits survive restarts.
        if (!file.exists()) {
            writeTemplate(file);
        }
        return load(file, serverPort);
    }

    public static void writeTemplate(File file) throws IOException {
        File parent = file.getParentFile();
        // The boolean result of mkdirs is ignored; if the directory cannot be created, the
        // FileOutputStream constructor throws instead.
        if (parent != null) parent.mkdirs();
        // FileOutputStream truncates any existing file, so calling writeTemplate directly replaces
        // its contents.
        try (Writer w = new OutputStreamWriter(
                new FileOutputStream(file), StandardCharsets.UTF_8)) {
            w.write(TEMPLATE);
        }
    }

    private static int parseInt(String s, int def) {
        if (s == null) return def;
        // Surrounding whitespace is tolerated, so " 25 " gives 25, while "25.5" or "" falls back
        // to def.
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    private static boolean parseBool(String s, boolean def) {
        if (s == null || s.trim().isEmpty()) return def;
        String v = s.trim().toLowerCase(Locale.ROOT);
        // Only blank input returns def; any other unrecognized value, for example "enabled",
        // returns false. Case is ignored, so "YES" gives true.
        return v.equals("true") || v.equals("yes") || v.equals("1") || v.equals("on");
    }
}
