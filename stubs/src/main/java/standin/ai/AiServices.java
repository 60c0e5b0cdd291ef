// Stand-in: replaces the remote AI services (OpenRouter, OpenAI, Gemini, Hugging Face) for local runs and tests.
package standin.ai;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the remote AI services (OpenRouter, OpenAI, Gemini and the Hugging Face router): no
 * LLM can be had here, so one local HTTPS server on 127.0.0.1:443 answers in each service's format.
 * The JVM resolves the real host names to it through -Djdk.net.hosts.file=stubs/ai-services.hosts
 * and trusts its self-signed certificate through -Djavax.net.ssl.trustStore (password "changeit").
 *
 * The reply is built from the player's command, the text after the last "Spieler-Befehl: " of the
 * user prompt: if its first word is an action type listed in the system prompt ("- name: {"), the
 * following key=value words become that action's parameters; any other command becomes one
 * send_message action repeating it.
 */
public final class AiServices {
    private static final String[] HOSTS = {"openrouter.ai", "api.openai.com", "generativelanguage.googleapis.com", "router.huggingface.co"};
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String ALIAS = "ai-services";
    private static final Pattern GEMINI_PATH = Pattern.compile("/v1beta/models/([^/:]+):generateContent");
    private static final Pattern ACTION_LINE = Pattern.compile("(?m)^- (\\S+): \\{");
    private static final String COMMAND_MARK = "Spieler-Befehl: ";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final AtomicLong IDS = new AtomicLong();

    private static HttpsServer server;

    private AiServices() {
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        String trustStoreProperty = System.getProperty("javax.net.ssl.trustStore");
        if (trustStoreProperty == null || trustStoreProperty.isBlank()) {
            throw new IllegalStateException("javax.net.ssl.trustStore must name the trust store for the AI services stand-in");
        }
        Path trustStore = Path.of(trustStoreProperty).toAbsolutePath();
        Path keyStore = trustStore.resolveSibling("ai-services-key.p12");
        if (!Files.exists(trustStore)) {
            createStores(keyStore, trustStore);
        } else if (!Files.exists(keyStore)) {
            throw new IllegalStateException("Trust store " + trustStore + " exists without its key store " + keyStore + "; delete the trust store");
        }

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer created = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        created.setHttpsConfigurator(new HttpsConfigurator(ssl));
        created.createContext("/", AiServices::handle);
        created.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "ai-services-standin");
            thread.setDaemon(true);
            return thread;
        }));
        created.start();
        server = created;
    }

    private static void createStores(Path keyStore, Path trustStore) throws Exception {
        Files.createDirectories(trustStore.getParent());
        Files.deleteIfExists(keyStore);
        Path cert = trustStore.resolveSibling("ai-services.cer");
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : HOSTS) {
            san.append(san.length() > 4 ? "," : "").append("dns:").append(host);
        }
        keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=AI services stand-in", "-ext", san.toString(),
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "changeit", "-keypass", "changeit");
        keytool("-exportcert", "-alias", ALIAS, "-keystore", keyStore.toString(), "-storepass", "changeit", "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", ALIAS, "-file", cert.toString(),
                "-storetype", "PKCS12", "-keystore", trustStore.toString(), "-storepass", "changeit");
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed: " + output);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher gemini = GEMINI_PATH.matcher(path);
            boolean chat = path.equals("/api/v1/chat/completions") || path.equals("/v1/chat/completions");
            if (!chat && !gemini.matches()) {
                reply(exchange, 404, error(404, "Not found: " + path, null));
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, error(405, "Method not allowed", null));
            } else if (chat) {
                handleChat(exchange);
            } else {
                handleGemini(exchange, gemini.group(1));
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, error(500, "Stand-in failure: " + e, null));
        } finally {
            exchange.close();
        }
    }

    private static void handleChat(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Any non-empty bearer value is accepted, while the real services reject keys they did not
        // issue. A header of just "Bearer" counts as missing.
        if (authorization == null || authorization.replaceFirst("^Bearer", "").isBlank()) {
            reply(exchange, 401, error(401, "No auth credentials found", null));
            return;
        }
        JsonObject request = readJson(exchange);
        if (request == null || !request.has("model") || !request.has("messages")) {
            reply(exchange, 400, error(400, "Request needs model and messages", null));
            return;
        }
        StringBuilder system = new StringBuilder();
        StringBuilder user = new StringBuilder();
        for (JsonElement element : request.getAsJsonArray("messages")) {
            JsonObject message = element.getAsJsonObject();
            // A content sent as a JSON array of parts, which the OpenAI format allows, makes
            // getAsString throw here, and handle turns that into a 500.
            boolean isSystem = "system".equals(message.get("role").getAsString());
            (isSystem ? system : user).append(message.get("content").getAsString()).append('\n');
        }

        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", answer(system.toString(), user.toString()));
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject response = new JsonObject();
        // No usage block is added, unlike real replies, and the request's model name is echoed
        // even if no service offers it.
        response.addProperty("id", "chatcmpl-standin-" + IDS.incrementAndGet());
        response.addProperty("object", "chat.completion");
        response.addProperty("created", System.currentTimeMillis() / 1000);
        response.addProperty("model", request.get("model").getAsString());
        response.add("choices", choices);
        reply(exchange, 200, response);
    }

    private static void handleGemini(HttpExchange exchange, String model) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("x-goog-api-key");
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("key=")) {
                key = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
            }
        }
        // Either the x-goog-api-key header or the key query parameter supplies the key, the query
        // winning when both are set, and no account checks it.
        if (key == null || key.isBlank()) {
            reply(exchange, 401, error(401, "Method doesn't allow unregistered callers. Please use API Key or other form of API consumer identity to call this API.", "UNAUTHENTICATED"));
            return;
        }
        JsonObject request = readJson(exchange);
        if (request == null || !request.has("contents")) {
            reply(exchange, 400, error(400, "Request needs contents", "INVALID_ARGUMENT"));
            return;
        }
        // Contents are joined as user text whatever their role, and a part without text ends in a
        // 500.
        String system = request.has("systemInstruction") ? texts(request.getAsJsonObject("systemInstruction")) : "";
        StringBuilder user = new StringBuilder();
        for (JsonElement content : request.getAsJsonArray("contents")) {
            user.append(texts(content.getAsJsonObject()));
        }

        JsonObject part = new JsonObject();
        part.addProperty("text", answer(system, user.toString()));
        JsonArray parts = new JsonArray();
        parts.add(part);
        JsonObject content = new JsonObject();
        content.addProperty("role", "model");
        content.add("parts", parts);
        JsonObject candidate = new JsonObject();
        candidate.add("content", content);
        candidate.addProperty("finishReason", "STOP");
        candidate.addProperty("index", 0);
        JsonArray candidates = new JsonArray();
        candidates.add(candidate);
        JsonObject response = new JsonObject();
        response.add("candidates", candidates);
        response.addProperty("modelVersion", URLDecoder.decode(model, StandardCharsets.UTF_8));
        reply(exchange, 200, response);
    }

    private static String texts(JsonObject content) {
        StringBuilder text = new StringBuilder();
        for (JsonElement part : content.getAsJsonArray("parts")) {
            text.append(part.getAsJsonObject().get("text").getAsString()).append('\n');
        }
        return text.toString();
    }

    /** The model's stand-in: the reply JSON text for the player's command (see the class comment). */
    static String answer(String systemPrompt, String userPrompt) {
        // Only the first line after the last marker counts. With "- heal: {" in the system prompt,
        // "heal amount=4 target=north gate" yields type heal with parameters amount 4 and target
        // "north gate".
        int mark = userPrompt.lastIndexOf(COMMAND_MARK);
        String command = "";
        if (mark >= 0) {
            command = userPrompt.substring(mark + COMMAND_MARK.length()).split("\\R", 2)[0].trim();
        }
        List<String> actionTypes = new ArrayList<>();
        Matcher line = ACTION_LINE.matcher(systemPrompt);
        while (line.find()) {
            actionTypes.add(line.group(1));
        }

        String[] words = command.isEmpty() ? new String[0] : command.split("\\s+");
        JsonObject action = new JsonObject();
        JsonObject parameters = new JsonObject();
        // Words before the first key=value word are dropped. A word a=b=c splits at its first '=',
        // and a repeated key keeps its last value.
        if (words.length > 0 && actionTypes.contains(words[0])) {
            action.addProperty("type", words[0]);
            String key = null;
            StringBuilder value = new StringBuilder();
            for (int i = 1; i <= words.length; i++) {
                // A word holding '=' (or the end) closes the parameter before it and may open the next.
                if (i == words.length || words[i].contains("=")) {
                    if (key != null) {
                        parameters.add(key, parameterValue(value.toString()));
                    }
                    if (i < words.length) {
                        key = words[i].substring(0, words[i].indexOf('='));
                        value.setLength(0);
                        value.append(words[i].substring(words[i].indexOf('=') + 1));
                    }
                } else if (key != null) {
                    value.append(value.length() > 0 ? " " : "").append(words[i]);
                }
            }
        } else {
            action.addProperty("type", "send_message");
            parameters.addProperty("message", command);
        }
        action.add("parameters", parameters);

        JsonArray actions = new JsonArray();
        actions.add(action);
        JsonObject answer = new JsonObject();
        answer.add("actions", actions);
        answer.addProperty("message", "");
        answer.addProperty("success", true);
        return GSON.toJson(answer);
    }

    private static JsonElement parameterValue(String value) {
        // Only plain decimals such as 4, -2 or 0.5 become JSON numbers, while 1e3 and .5 stay
        // strings.
        if (value.matches("-?\\d+(\\.\\d+)?")) {
            return GSON.toJsonTree(new BigDecimal(value));
        }
        return GSON.toJsonTree(value);
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        try {
            JsonElement body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            return body.isJsonObject() ? body.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Error body in the chat-completions style, or in Gemini's when a status is given. */
    private static JsonObject error(int code, String message, String status) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("code", code);
        if (status != null) {
            error.addProperty("status", status);
        }
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
