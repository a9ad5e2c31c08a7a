/*
 * Stand-in servers, run beside the app by tests and the start command (the JDK's
 * com.sun.net.httpserver): the provider repository, serving the files of a folder such as
 * stubs/repository under /repository/, and the partner's account-export server under /leader,
 * which answers {"method", "params"} posts with {"result"} or {"error": {"message"}}.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The partner's password goes to standard output instead of by SMS, so a ps_import must quote what
 * an earlier ps_register for that login printed, or it is refused. An import is stored even when
 * some textids are missing from the folder's providers.json, and those accounts' names come back
 * under warnings.canNotResolveId. Every /leader reply uses status 200, error answers included.
 */
public class StandInServers {
	/** The port that the app's repository_url and leader_url name. */
	public static final int PORT = 8765;
	/** login -> password made by ps_register: what the partner would send by SMS. */
	public static final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	/** login -> the accounts its last ps_import sent. */
	public static final Map<String, JSONArray> imported = new ConcurrentHashMap<String, JSONArray>();

	public static HttpServer start(File repository) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/repository/", ex -> {
			File file = new File(repository, ex.getRequestURI().getPath().substring("/repository/".length()));
			boolean inside = file.getCanonicalPath().startsWith(repository.getCanonicalPath());
			if (inside && file.isFile())
				reply(ex, 200, Files.readAllBytes(file.toPath()));
			else
				reply(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/leader", ex -> {
			String answer;
			try {
				JSONObject call = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				answer = "{\"result\":" + leader(call.getString("method"), call.getJSONObject("params"), repository) + "}";
			} catch (Exception e) {
				answer = "{\"error\":{\"message\":" + JSONObject.quote(e.getMessage()) + "}}";
			}
			reply(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
		});
		server.start();
		return server;
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static JSONObject leader(String method, JSONObject params, File repository) throws Exception {
		String login = params.getString("login");
		if (method.equals("ps_register")) {
			String password = String.format("%06d", new SecureRandom().nextInt(1000000));
			passwords.put(login, password);
			System.out.println("Partner stand-in: password for " + login + " is " + password);
			return new JSONObject();
		}
		if (!method.equals("ps_import"))
			throw new Exception("Unknown method " + method);
		if (!params.getString("password").equals(passwords.get(login)))
			throw new Exception("Wrong login or password");
		JSONArray accounts = params.getJSONArray("accounts");
		imported.put(login, accounts);
		Set<String> known = new HashSet<String>();
		JSONArray providers = new JSONArray(new String(Files.readAllBytes(new File(repository, "providers.json").toPath()), StandardCharsets.UTF_8));
		for (int i = 0; i < providers.length(); i++)
			known.add(providers.getJSONObject(i).getString("textid"));
		JSONArray unresolved = new JSONArray();
		for (int i = 0; i < accounts.length(); i++)
			if (!known.contains(accounts.getJSONObject(i).getString("textid")))
				unresolved.put(new JSONObject().put("name", accounts.getJSONObject(i).getString("name")));
		return unresolved.length() == 0 ? new JSONObject()
				: new JSONObject().put("warnings", new JSONObject().put("canNotResolveId", unresolved));
	}
}
