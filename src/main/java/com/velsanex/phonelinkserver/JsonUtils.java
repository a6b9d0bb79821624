package com.velsanex.phonelinkserver;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Posts forms to the vendor's server and parses its JSON replies. The server's address is the
 * system property phonelink.server, by default the vendor's.
 */
public class JsonUtils {
	/**
	 * Read on every call, so setting the property before a post redirects it, as the tests do with
	 * a loopback server.
	 */
	public static String server_address() {
		return System.getProperty("phonelink.server", "http://vendor.example/");
	}

	/** Throws when the server can't be reached, answers other than 200 or with no JSON object. */
	public JSONObject post_info(String path, List<NameValuePair> params) throws Exception {
		HttpPost post = new HttpPost(server_address() + path);
		// Parameters are form-encoded as UTF-8, so non-ASCII values reach the server intact.
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		// http only: the platform's own org.apache.http.conn.ssl classes clash with httpclient's
		CloseableHttpClient client = HttpClients.custom()
				.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
				.build();
		try {
			HttpResponse response = client.execute(post);
			// Only exactly 200 counts as success, so any other 2xx code or a redirect throws too.
			if (response.getStatusLine().getStatusCode() != 200)
				throw new IOException(path + ": " + response.getStatusLine());
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} finally {
			// Each post builds its own client, and this closes it on success or throw, freeing its
			// connection.
			client.close();
		}
	}
}
