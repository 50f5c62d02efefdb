/*
 * Stand-in for the app's PHP backend (the server behind backend_*_php_url): a small HTTP server
 * on 127.0.0.1 that answers the app's scripts from an in-memory store (Store). This file holds the
 * HTTP plumbing: request parsing (multipart/form-data, x-www-form-urlencoded, query strings) and
 * JSON reading and writing. Plain Java, no Android classes.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend replacement server. Its port comes from the system property "backend.port"
 * (default 18765). Every answer is HTTP 200 with a JSON object whose integer "result" is 0 on
 * success; uploaded pictures are served by GET at the URLs handed out.
 */
public final class BackendServer
{
	private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

	private static BackendServer running;

	private final int port;
	private final Store store;


	private BackendServer(int port)
	{
		this.port = port;
		this.store = new Store();
	}


	/**
	 * Starts the server once per JVM and returns the running one. When the port is already held
	 * (a server started through another class loader of this JVM), that server keeps answering
	 * and the returned instance serves nothing itself.
	 */
	public static synchronized BackendServer start()
	{
		if (BackendServer.running == null)
		{
			BackendServer backend = new BackendServer(Integer.getInteger("backend.port", 18765));
			try
			{
				HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", backend.port), 0);
				server.createContext("/", backend::serve);
				// Started from a daemon thread, the server's threads are daemons too and do not
				// keep a test JVM alive.
				Thread starter = new Thread(server::start);
				starter.setDaemon(true);
				starter.start();
				starter.join();
			}
			catch (BindException e)
			{
				// Already served in this JVM.
			}
			catch (IOException | InterruptedException e)
			{
				throw new IllegalStateException("The backend server could not start", e);
			}
			BackendServer.running = backend;
		}

		return BackendServer.running;
	}


	/**
	 * Starts the server and keeps it running.
	 */
	public static void main(String[] args) throws InterruptedException
	{
		BackendServer backend = BackendServer.start();
		System.out.println("Backend server on http://127.0.0.1:" + backend.port);
		new CountDownLatch(1).await();
	}


	/**
	 * Gets the port the server listens on.
	 */
	public int getPort()
	{
		return this.port;
	}


	private void serve(HttpExchange exchange) throws IOException
	{
		byte[] answer;
		String type = "application/json; charset=utf-8";
		try
		{
			Request request = BackendServer.read(exchange);
			byte[] picture = request.script.endsWith(".jpg") ? this.store.picture(request.script) : null;
			if (picture != null)
			{
				answer = picture;
				type = "image/jpeg";
			}
			else if (request.script.endsWith(".jpg"))
			{
				answer = "{\"result\":-3}".getBytes(StandardCharsets.UTF_8);
			}
			else
			{
				answer = BackendServer.toJson(this.store.handle(request)).getBytes(StandardCharsets.UTF_8);
			}
		}
		catch (RuntimeException e)
		{
			answer = "{\"result\":-1}".getBytes(StandardCharsets.UTF_8);
		}

		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(answer);
		}
	}


	//############################################################################################
	// Requests
	//############################################################################################

	/**
	 * One request: the script (last path segment), its parameters, the uploaded image, the
	 * session token and the base URL the app used to reach the server.
	 */
	static final class Request
	{
		String script;
		String token;
		String base;
		byte[] image;
		final Map<String, String> params = new HashMap<String, String>();

		/**
		 * Gets a parameter, or "" when it was not sent.
		 */
		String param(String name)
		{
			String value = this.params.get(name);
			return (value == null) ? "" : value;
		}
	}


	private static Request read(HttpExchange exchange) throws IOException
	{
		Request request = new Request();
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		request.script = path.substring(path.lastIndexOf('/') + 1);
		String token = exchange.getRequestHeaders().getFirst("Eldano-Session-Token");
		request.token = (token == null) ? "" : token;
		String host = exchange.getRequestHeaders().getFirst("Host");
		request.base = "http://" + ((host == null) ? "127.0.0.1" : host);

		if (uri.getRawQuery() != null)
		{
			BackendServer.readUrlEncoded(uri.getRawQuery(), request);
		}

		byte[] body = exchange.getRequestBody().readAllBytes();
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("multipart/form-data"))
		{
			BackendServer.readMultipart(body, contentType, request);
		}
		else if (body.length > 0)
		{
			BackendServer.readUrlEncoded(new String(body, StandardCharsets.UTF_8), request);
		}

		return request;
	}


	private static void readUrlEncoded(String text, Request request)
	{
		for (String pair : text.split("&"))
		{
			int equal = pair.indexOf('=');
			if (equal > 0)
			{
				request.params.put(URLDecoder.decode(pair.substring(0, equal), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equal + 1), StandardCharsets.UTF_8));
			}
		}
	}


	private static void readMultipart(byte[] body, String contentType, Request request)
	{
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
		if (boundary.indexOf(';') >= 0)
		{
			boundary = boundary.substring(0, boundary.indexOf(';'));
		}
		String delimiter = "--" + boundary.replace("\"", "").trim();

		// ISO-8859-1 keeps one char per byte, so the image part comes back unchanged.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int position = text.indexOf(delimiter);
		while (position >= 0 && !text.startsWith("--", position + delimiter.length()))
		{
			int headersStart = text.indexOf("\r\n", position) + 2;
			int headersEnd = text.indexOf("\r\n\r\n", headersStart);
			int next = text.indexOf("\r\n" + delimiter, headersEnd);
			if (headersStart < 2 || headersEnd < 0 || next < 0)
			{
				break;
			}

			String headers = text.substring(headersStart, headersEnd);
			byte[] content = text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
			Matcher name = BackendServer.PART_NAME.matcher(headers);
			if (headers.contains("filename="))
			{
				request.image = content;
			}
			else if (name.find())
			{
				request.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			}
			position = next + 2;
		}
	}


	//############################################################################################
	// JSON
	//############################################################################################

	/**
	 * Reads JSON text into maps, lists, strings, numbers (Integer, Long or Double), booleans and
	 * nulls.
	 */
	static Object parseJson(String text)
	{
		int[] at = { 0 };
		return BackendServer.readValue(text, at);
	}


	private static Object readValue(String text, int[] at)
	{
		BackendServer.skipSpaces(text, at);
		char c = text.charAt(at[0]);
		if (c == '{')
		{
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			at[0]++;
			BackendServer.skipSpaces(text, at);
			while (text.charAt(at[0]) != '}')
			{
				String key = (String) BackendServer.readValue(text, at);
				BackendServer.skipSpaces(text, at);
				at[0]++; // ':'
				map.put(key, BackendServer.readValue(text, at));
				BackendServer.skipSpaces(text, at);
				if (text.charAt(at[0]) == ',')
				{
					at[0]++;
					BackendServer.skipSpaces(text, at);
				}
			}
			at[0]++;
			return map;
		}
		else if (c == '[')
		{
			List<Object> list = new ArrayList<Object>();
			at[0]++;
			BackendServer.skipSpaces(text, at);
			while (text.charAt(at[0]) != ']')
			{
				list.add(BackendServer.readValue(text, at));
				BackendServer.skipSpaces(text, at);
				if (text.charAt(at[0]) == ',')
				{
					at[0]++;
				}
				BackendServer.skipSpaces(text, at);
			}
			at[0]++;
			return list;
		}
		else if (c == '"')
		{
			StringBuilder s = new StringBuilder();
			at[0]++;
			while ((c = text.charAt(at[0]++)) != '"')
			{
				if (c == '\\')
				{
					c = text.charAt(at[0]++);
					switch (c)
					{
					case 'b': c = '\b'; break;
					case 'f': c = '\f'; break;
					case 'n': c = '\n'; break;
					case 'r': c = '\r'; break;
					case 't': c = '\t'; break;
					case 'u':
						c = (char) Integer.parseInt(text.substring(at[0], at[0] + 4), 16);
						at[0] += 4;
						break;
					default:
						break;
					}
				}
				s.append(c);
			}
			return s.toString();
		}
		for (String word : new String[] { "true", "false", "null" })
		{
			if (text.startsWith(word, at[0]))
			{
				at[0] += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word.equals("true"));
			}
		}

		int start = at[0];
		while (at[0] < text.length() && "+-0123456789.eE".indexOf(text.charAt(at[0])) >= 0)
		{
			at[0]++;
		}
		String number = text.substring(start, at[0]);
		if (number.matches("-?\\d+"))
		{
			long value = Long.parseLong(number);
			return (value == (int) value) ? (Object) Integer.valueOf((int) value) : (Object) Long.valueOf(value);
		}
		return Double.valueOf(number);
	}


	private static void skipSpaces(String text, int[] at)
	{
		while (at[0] < text.length() && Character.isWhitespace(text.charAt(at[0])))
		{
			at[0]++;
		}
	}


	/**
	 * Writes maps, collections, strings, numbers, booleans and nulls as JSON text.
	 */
	static String toJson(Object value)
	{
		StringBuilder json = new StringBuilder();
		BackendServer.writeValue(value, json);
		return json.toString();
	}


	private static void writeValue(Object value, StringBuilder json)
	{
		if (value == null || value instanceof Number || value instanceof Boolean)
		{
			json.append(value);
		}
		else if (value instanceof Map)
		{
			json.append('{');
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
			{
				if (json.charAt(json.length() - 1) != '{')
				{
					json.append(',');
				}
				BackendServer.writeValue(String.valueOf(entry.getKey()), json);
				json.append(':');
				BackendServer.writeValue(entry.getValue(), json);
			}
			json.append('}');
		}
		else if (value instanceof Collection)
		{
			json.append('[');
			for (Object item : (Collection<?>) value)
			{
				if (json.charAt(json.length() - 1) != '[')
				{
					json.append(',');
				}
				BackendServer.writeValue(item, json);
			}
			json.append(']');
		}
		else
		{
			json.append('"');
			for (char c : value.toString().toCharArray())
			{
				if (c == '"' || c == '\\')
				{
					json.append('\\').append(c);
				}
				else if (c < 0x20)
				{
					json.append(String.format("\\u%04x", (int) c));
				}
				else
				{
					json.append(c);
				}
			}
			json.append('"');
		}
	}
}
