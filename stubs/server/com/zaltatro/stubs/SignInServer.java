/*
 * Stand-in for the platform's sign-in server, which can't be had here. A small HTTPS server on a
 * loopback port, with a certificate of its own for the SDK's host names, that answers the paths the SDK calls (/v1/login_by_pwd, login_by_openplat,
 * login_by_token, get_third_token, get_package_hash, check_site_package) and the download of the
 * login page package, from the apps, accounts and open-platform bindings in signin-data.json.
 * Each answer is computed from the request: the key is checked, p and third_content are decrypted
 * with the app's private key, the credentials or token are checked and tokens are issued.
 * The SDK's fixed URLs reach it through the JVM's https.proxyHost/https.proxyPort settings: a
 * CONNECT to the proxy port opens a tunnel to it. The JVM's HTTPS connections trust its certificate.
 */
package com.zaltatro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.kuyou.framework.utils.MD5Util;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInServer {

    private static SignInServer proxy;

    private final JSONObject data;

    private final File siteFolder;

    /** Issued tokens: token -> {"userid", "appid"}. */
    private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();

    private final HttpsServer server;

    /** The proxy port: each CONNECT opens a tunnel to the HTTPS server. */
    private final ServerSocket tunnels;

    private final SSLContext tls;

    public SignInServer(File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        siteFolder = new File(dataFile.getParentFile(), data.getJSONObject("site_package").getString("folder"));
        tls = certificate();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v1/", this::answer);
        server.createContext("/download/", exchange -> send(exchange, zip(siteFolder.toPath())));
        server.start();
        tunnels = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket client = tunnels.accept();
                daemon(() -> tunnel(client));
            }
        });
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Starts one server for this JVM, once, points the JVM's HTTPS proxy at it and trusts its certificate. */
    public static synchronized SignInServer startAsProxy(File dataFile) throws IOException, JSONException {
        if (proxy == null) {
            proxy = new SignInServer(dataFile);
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.tunnels.getLocalPort()));
            HttpsURLConnection.setDefaultSSLSocketFactory(proxy.tls.getSocketFactory());
        }
        return proxy;
    }

    /** A new key and self-signed certificate for the SDK's host names, made by the JDK's keytool. */
    private static SSLContext certificate() throws IOException {
        char[] password = "stand-in".toCharArray();
        File store = Files.createTempDirectory("signin").resolve("tls.p12").toFile();
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(password),
                    "-alias", "signin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=sign-in server stand-in",
                    "-ext", "SAN=dns:login.user.example,dns:token.user.example,dns:resource.service.example")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The proxy's part: reads a CONNECT request, then relays bytes both ways to the HTTPS server. */
    private void tunnel(Socket client) throws IOException {
        try (Socket c = client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), getPort())) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            if (!head.toString().startsWith("CONNECT ")) {
                c.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> {
                in.transferTo(upstream.getOutputStream());
                upstream.shutdownOutput();
            });
            upstream.getInputStream().transferTo(c.getOutputStream());
        }
    }

    private interface Work {
        void run() throws IOException;
    }

    private static void daemon(Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (IOException e) {
                // the peer went away
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** A refused request: status 0 with this error code. */
    static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final int ERROR_BAD_REQUEST = 20001;
    static final int ERROR_UNKNOWN_APP = 20002;
    static final int ERROR_BAD_KEY = 20003;
    static final int ERROR_BAD_CREDENTIALS = 20004;
    static final int ERROR_BAD_TOKEN = 20005;
    static final int ERROR_UNKNOWN_PACKAGE = 20006;

    private void answer(HttpExchange exchange) throws IOException {
        Object result = null;
        Refusal refusal = null;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject app = checkApp(request);
            result = handle(exchange.getRequestURI().getPath().substring("/v1/".length()), request, app);
        } catch (Refusal e) {
            refusal = e;
        } catch (JSONException | IOException e) {
            refusal = new Refusal(ERROR_BAD_REQUEST, String.valueOf(e.getMessage()));
        }
        try {
            JSONObject answer = refusal == null
                    ? new JSONObject().put("status", 1).put("error_code", 0).put("data", result)
                    : new JSONObject().put("status", 0).put("error_code", refusal.code)
                            .put("error_content", refusal.getMessage());
            send(exchange, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private Object handle(String operation, JSONObject request, JSONObject app)
            throws Refusal, JSONException, IOException {
        switch (operation) {
        case "login_by_pwd": {
            JSONObject p = decrypt(request, "p", app);
            JSONObject account = find("accounts", "username", request.optString("username"));
            if (account == null || !account.getString("pwd_md5").equalsIgnoreCase(p.optString("pwd"))) {
                throw new Refusal(ERROR_BAD_CREDENTIALS, "wrong user name or password");
            }
            return profile(account, issue(account.getLong("userid"), app.getLong("appid")));
        }
        case "login_by_openplat": {
            JSONObject p = decrypt(request, "p", app);
            JSONObject binding = find("openplat", "openid", p.optString("openid"));
            if (binding == null || !binding.getString("partnerid").equals(p.optString("partnerid"))
                    || !binding.getString("access_token").equals(request.optString("access_token"))) {
                throw new Refusal(ERROR_BAD_CREDENTIALS, "unknown open-platform user");
            }
            JSONObject account = find("accounts", "userid", binding.getString("userid"));
            return profile(account, issue(account.getLong("userid"), app.getLong("appid")));
        }
        case "login_by_token": {
            JSONObject p = decrypt(request, "p", app);
            long userId = checkToken(request, p, app);
            JSONObject account = find("accounts", "userid", String.valueOf(userId));
            return profile(account, issue(userId, app.getLong("appid")));
        }
        case "get_third_token": {
            JSONObject p = decrypt(request, "p", app);
            JSONObject third = decrypt(request, "third_content", app);
            long userId = checkToken(request, p, app);
            JSONObject thirdApp = find("apps", "appid", third.optString("third_appid"));
            if (thirdApp == null || !thirdApp.getString("appkey").equals(third.optString("third_appkey"))) {
                throw new Refusal(ERROR_UNKNOWN_APP, "unknown third-party app");
            }
            return new JSONObject().put("userid", userId).put("third_token", issue(userId, thirdApp.getLong("appid")));
        }
        case "get_package_hash": {
            if (!app.getString("package_name").equals(request.optString("package_name"))) {
                throw new Refusal(ERROR_UNKNOWN_PACKAGE, "package not registered for this app");
            }
            return app.getString("signature");
        }
        case "check_site_package": {
            JSONObject site = data.getJSONObject("site_package");
            if (!site.getString("name").equals(request.optString("site_package_name"))) {
                throw new Refusal(ERROR_UNKNOWN_PACKAGE, "no such site package");
            }
            return new JSONObject().put("hash", MD5Util.getMd5(zip(siteFolder.toPath()))).put("down_url", site.getString("down_url"))
                    .put("site_package_version", site.getString("version"));
        }
        default:
            throw new Refusal(ERROR_BAD_REQUEST, "no such operation: " + operation);
        }
    }

    /** The app named by appid, when key is the MD5 of appid + appkey + clientver + clienttime. */
    private JSONObject checkApp(JSONObject request) throws Refusal, JSONException {
        JSONObject app = find("apps", "appid", request.optString("appid"));
        if (app == null) {
            throw new Refusal(ERROR_UNKNOWN_APP, "unknown app");
        }
        String expected = MD5Util.getMd5(request.optString("appid") + app.getString("appkey")
                + request.optString("clientver") + request.optString("clienttime"));
        if (!expected.equals(request.optString("key"))) {
            throw new Refusal(ERROR_BAD_KEY, "wrong key");
        }
        return app;
    }

    /** The user id of a token issued to this app for the request's userid. */
    private long checkToken(JSONObject request, JSONObject p, JSONObject app) throws Refusal, JSONException {
        JSONObject issued = tokens.get(p.optString("token"));
        if (issued == null || !issued.getString("userid").equals(request.optString("userid"))
                || issued.getLong("appid") != app.getLong("appid")) {
            throw new Refusal(ERROR_BAD_TOKEN, "token not valid");
        }
        return issued.getLong("userid");
    }

    private String issue(long userId, long appId) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new JSONObject().put("userid", userId).put("appid", appId));
        return token;
    }

    private static JSONObject profile(JSONObject account, String token) throws JSONException {
        JSONObject profile = new JSONObject().put("token", token);
        for (String name : new String[] {"userid", "username", "nickname", "sex", "pic", "score", "vip_type",
                "vip_begin_time", "vip_end_time", "reg_time"}) {
            profile.put(name, account.get(name));
        }
        return profile;
    }

    /** Decrypts the request's field with the app's private key (RSA, block by block) into JSON. */
    private static JSONObject decrypt(JSONObject request, String field, JSONObject app) throws Refusal {
        try {
            RSAPrivateKey key = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(app.getString("private_key"))));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            int blockSize = key.getModulus().bitLength() / 8;
            byte[] encrypted = Base64.getDecoder().decode(request.getString(field));
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            for (int offset = 0; offset < encrypted.length; offset += blockSize) {
                plain.write(cipher.doFinal(encrypted, offset, Math.min(blockSize, encrypted.length - offset)));
            }
            JSONObject content = new JSONObject(new String(plain.toByteArray(), StandardCharsets.UTF_8));
            if (content.has("clienttime") && !content.getString("clienttime").equals(request.optString("clienttime"))) {
                throw new Refusal(ERROR_BAD_REQUEST, field + " is not from this request");
            }
            return content;
        } catch (Refusal refusal) {
            throw refusal;
        } catch (Exception e) {
            throw new Refusal(ERROR_BAD_REQUEST, field + " cannot be decrypted");
        }
    }

    private JSONObject find(String list, String field, String value) throws JSONException {
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString(field).equals(value)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        // the login page posts from a file:// page
        exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The folder's android_login/ files, zipped under that name. */
    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(folder.resolve("android_login"))) {
            List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            for (Path file : files) {
                ZipEntry entry = new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/'));
                // the file's own time, so the same files give the same package and hash
                entry.setTime(Files.getLastModifiedTime(file).toMillis());
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
