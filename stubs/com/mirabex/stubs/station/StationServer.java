package com.mirabex.stubs.station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the station's web services (and, through the JVM's http.proxyHost/http.proxyPort, for the fixed
 * hosts the app names): serves a station folder on 127.0.0.1, with "{server}" in its text files replaced by the
 * server's own address; answers "data=md5" with the document's md5, filters a "search" by its text, and stores
 * the messages, audio messages, photos, videos, logs and event pings it is sent, answering with a reference. Formats:
 * stubs/station/README.md.
 *
 * Run: java com.mirabex.stubs.station.StationServer FOLDER [PORT] [RECEIVED_FOLDER]
 */
public class StationServer implements HttpHandler
{
	public static final String SERVER_PLACEHOLDER = "{server}";
	/** The events service, which the app tells of calls, messages and menu items with a GET */
	public static final String EVENTS_PATH = "/ws/setEventMaster.php";

	private final File root;
	private final File received;
	private HttpServer server;

	/**
	 * @param root     the station folder it serves
	 * @param received where it stores what it is sent
	 */
	public StationServer(File root, File received)
	{
		this.root = root;
		this.received = received;
	}

	/**
	 * @param port 0 for any free port
	 * @return the port it listens on
	 */
	public int start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
		return getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public String getBaseUrl()
	{
		return "http://127.0.0.1:" + getPort();
	}

	public File getReceivedFolder()
	{
		return received;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			boolean event = path.endsWith(EVENTS_PATH);
			if (event || "POST".equalsIgnoreCase(exchange.getRequestMethod()))
			{
				Map<String, String> fields = form(new String(read(exchange.getRequestBody()), "UTF-8"));
				fields.putAll(query);
				String ref = store(path, fields);
				JSONObject reply = event ? new JSONObject().put("err_code", 0) : new JSONObject().put("success", true);
				answer(exchange, 200, "application/json", reply.put("refNumber", ref).toString().getBytes("UTF-8"));
				return;
			}
			File file = new File(root, path).getCanonicalFile();
			if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile())
			{
				answer(exchange, 404, "text/plain", ("not found: " + path).getBytes("UTF-8"));
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			String type = contentType(file.getName());
			if ("md5".equals(query.get("data")))
			{
				body = new JSONObject().put("listMd5", md5(body)).toString().getBytes("UTF-8");
				type = "application/json";
			}
			else if (type.startsWith("text/") || type.equals("application/json"))
			{
				String text = new String(body, "UTF-8").replace(SERVER_PLACEHOLDER, getBaseUrl());
				if (query.containsKey("search") && type.equals("application/json"))
				{
					text = search(new JSONObject(text), query.get("search")).toString();
				}
				body = text.getBytes("UTF-8");
			}
			answer(exchange, 200, type, body);
		}
		catch (Exception ex)
		{
			answer(exchange, 500, "text/plain", String.valueOf(ex).getBytes("UTF-8"));
		}
	}

	/**
	 * Keeps only the items of the document's lists with a title or a name (a key ending in "title" or "name") holding
	 * the text.
	 */
	private static JSONObject search(JSONObject document, String text) throws Exception
	{
		String wanted = text.toLowerCase(Locale.US);
		JSONArray keys = document.names();
		for (int k = 0; keys != null && k < keys.length(); k++)
		{
			String key = keys.getString(k);
			JSONArray list = document.optJSONArray(key);
			if (list != null)
			{
				JSONArray found = new JSONArray();
				for (int i = 0; i < list.length(); i++)
				{
					JSONObject item = list.optJSONObject(i);
					if (item != null && titleHolds(item, wanted))
					{
						found.put(item);
					}
				}
				document.put(key, found);
			}
		}
		return document;
	}

	private static boolean titleHolds(JSONObject item, String wanted) throws Exception
	{
		JSONArray keys = item.names();
		for (int k = 0; keys != null && k < keys.length(); k++)
		{
			String key = keys.getString(k);
			String lower = key.toLowerCase(Locale.US);
			if ((lower.endsWith("title") || lower.endsWith("name")) && item.optString(key).toLowerCase(Locale.US).contains(wanted))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Stores what was sent to the path: its base64 fields "audio", "log" and "media" as files, the other fields as text.
	 *
	 * @return the reference of what was stored
	 */
	private synchronized String store(String path, Map<String, String> fields) throws IOException
	{
		String kind = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\.[a-z]+$", "").replaceAll("[^A-Za-z0-9_-]", "");
		File folder = new File(received, kind.isEmpty() ? "root" : kind);
		folder.mkdirs();
		String[] existing = folder.list();
		String ref = kind + "-" + (existing == null ? 1 : existing.length + 1);
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet())
		{
			if ("audio".equals(field.getKey()) || "log".equals(field.getKey()) || "media".equals(field.getKey()))
			{
				write(new File(folder, ref + "." + field.getKey()), Base64.getMimeDecoder().decode(field.getValue()));
			}
			else
			{
				text.append(field.getKey()).append(": ").append(field.getValue()).append('\n');
			}
		}
		write(new File(folder, ref + ".txt"), text.toString().getBytes("UTF-8"));
		System.out.println("stored " + ref + " from " + path);
		return ref;
	}

	private static void write(File file, byte[] bytes) throws IOException
	{
		OutputStream out = new FileOutputStream(file);
		try
		{
			out.write(bytes);
		}
		finally
		{
			out.close();
		}
	}

	private static Map<String, String> form(String encoded) throws IOException
	{
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if (encoded != null && !encoded.isEmpty())
		{
			for (String pair : encoded.split("&"))
			{
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				fields.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return fields;
	}

	private static String contentType(String name)
	{
		String lower = name.toLowerCase(Locale.US);
		if (lower.endsWith(".json") || lower.endsWith(".php"))
		{
			return "application/json";
		}
		if (lower.endsWith(".xml") || lower.endsWith(".rss"))
		{
			return "text/xml";
		}
		if (lower.endsWith(".html"))
		{
			return "text/html";
		}
		if (lower.endsWith(".txt"))
		{
			return "text/plain";
		}
		if (lower.endsWith(".png"))
		{
			return "image/png";
		}
		if (lower.endsWith(".mp3"))
		{
			return "audio/mpeg";
		}
		return "application/octet-stream";
	}

	private static String md5(byte[] bytes) throws Exception
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
		{
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static byte[] read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) > 0)
		{
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type + (type.startsWith("text/") || type.endsWith("json")
				? "; charset=UTF-8" : ""));
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("usage: StationServer FOLDER [PORT] [RECEIVED_FOLDER]");
			System.exit(2);
		}
		File root = new File(args[0]);
		File received = args.length > 2 ? new File(args[2]) : new File(System.getProperty("java.io.tmpdir"), "station-received");
		StationServer station = new StationServer(root, received);
		station.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("station server on " + station.getBaseUrl() + " serving " + root + ", storing in " + received);
	}
}
