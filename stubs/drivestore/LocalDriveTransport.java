/*
 * Stand-in for the cloud file store's server (Google Drive, API v3), which can't be had here. The
 * real Drive client sends its requests through this transport, and the files are kept in a folder
 * on this machine: each file as <id> (its content) and <id>.meta (its metadata as JSON). Serves
 * the calls DriveServiceHelper makes: files.create (resumable upload), files.list by space,
 * files.get (metadata or alt=media) and files.delete.
 */
package drivestore;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class LocalDriveTransport extends HttpTransport {

	private static final String APP_DATA = "appDataFolder";

	private final java.io.File dir;
	private final JsonFactory json = GsonFactory.getDefaultInstance();
	/** Metadata of the uploads begun and not yet sent, by upload id. */
	private final Map<String, File> uploads = new HashMap<>();

	/** dir: the folder that holds the store. */
	public LocalDriveTransport(java.io.File dir) {
		this.dir = dir;
		dir.mkdirs();
	}

	@Override
	protected LowLevelHttpRequest buildRequest(String method, String url) {
		return new Request(method, new GenericUrl(url));
	}

	private class Request extends LowLevelHttpRequest {

		final String method;
		final GenericUrl url;

		Request(String method, GenericUrl url) {
			this.method = method;
			this.url = url;
		}

		/**
		 * Every header is dropped, so requests are served with no credentials checked, unlike the
		 * Drive API, which answers 401 to a request without a valid token.
		 */
		@Override
		public void addHeader(String name, String value) {
		}

		@Override
		public LowLevelHttpResponse execute() throws IOException {
			List<String> path = url.getPathParts();
			String last = path.get(path.size() - 1);
			String fileId = "files".equals(last) ? null : last;
			try {
				if ("POST".equals(method) && fileId == null) {
					File metadata = json.fromString(new String(body(), StandardCharsets.UTF_8), File.class);
					String uploadId = UUID.randomUUID().toString();
					uploads.put(uploadId, metadata);
					GenericUrl location = new GenericUrl(url.build());
					location.set("upload_id", uploadId);
					return new Response(200, "{}").header("Location", location.build());
				}
				if ("PUT".equals(method)) {
					File metadata = uploads.remove((String) url.getFirst("upload_id"));
					if (metadata == null) {
						return error(404, "Upload not found");
					}
					String id = UUID.randomUUID().toString();
					Files.write(new java.io.File(dir, id).toPath(), body());
					metadata.setId(id).setCreatedTime(new DateTime(System.currentTimeMillis()));
					Files.write(meta(id).toPath(), json.toByteArray(metadata));
					return new Response(200, json.toString(metadata));
				}
				if ("DELETE".equals(method) && fileId != null) {
					if (!meta(fileId).delete()) {
						return error(404, "File not found: " + fileId);
					}
					new java.io.File(dir, fileId).delete();
					return new Response(204, "");
				}
				if ("GET".equals(method) && fileId == null) {
					return new Response(200, json.toString(list((String) url.getFirst("spaces"))));
				}
				if ("GET".equals(method)) {
					File metadata = read(fileId);
					if ("media".equals(url.getFirst("alt"))) {
						return new Response(200, Files.readAllBytes(new java.io.File(dir, fileId).toPath()));
					}
					return new Response(200, json.toString(metadata));
				}
			} catch (FileNotFoundException | java.nio.file.NoSuchFileException e) {
				return error(404, "File not found: " + fileId);
			}
			return error(400, "Unsupported request: " + method + " " + url);
		}

		/** The request body, unpacked where the client sent it gzipped. */
		byte[] body() throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			getStreamingContent().writeTo(out);
			if (!"gzip".equals(getContentEncoding())) {
				return out.toByteArray();
			}
			try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(out.toByteArray()))) {
				return in.readAllBytes();
			}
		}
	}

	private java.io.File meta(String id) {
		return new java.io.File(dir, id + ".meta");
	}

	private File read(String id) throws IOException {
		return json.fromString(new String(Files.readAllBytes(meta(id).toPath()), StandardCharsets.UTF_8), File.class);
	}

	/** The files of the given spaces (default "drive"), oldest first. A file lies in appDataFolder when that is its parent. */
	private FileList list(String spaces) throws IOException {
		// Only spaces is read from the query; q, orderBy, pageSize and fields are ignored and no
		// page token is ever given, unlike Drive, which filters, orders and pages the list by
		// them.
		List<String> wanted = Arrays.asList((spaces == null ? "drive" : spaces).split(","));
		java.io.File[] all = dir.listFiles();
		if (all == null) {
			throw new IOException("Store folder not readable: " + dir);
		}
		List<File> files = new ArrayList<>();
		for (java.io.File f : all) {
			String name = f.getName();
			if (name.endsWith(".meta")) {
				File file = read(name.substring(0, name.length() - ".meta".length()));
				boolean inAppData = file.getParents() != null && file.getParents().contains(APP_DATA);
				if (wanted.contains(inAppData ? APP_DATA : "drive")) {
					files.add(file);
				}
			}
		}
		files.sort((x, y) -> Long.compare(x.getCreatedTime().getValue(), y.getCreatedTime().getValue()));
		return new FileList().setFiles(files);
	}

	private static Response error(int code, String message) {
		return new Response(code, "{\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\"}}");
	}

	private static class Response extends LowLevelHttpResponse {

		final int code;
		final byte[] content;
		final String type;
		final List<String> headerNames = new ArrayList<>();
		final List<String> headerValues = new ArrayList<>();

		Response(int code, String text) {
			this(code, text.getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
		}

		Response(int code, byte[] media) {
			this(code, media, "application/octet-stream");
		}

		Response(int code, byte[] content, String type) {
			this.code = code;
			this.content = content;
			this.type = type;
		}

		Response header(String name, String value) {
			headerNames.add(name);
			headerValues.add(value);
			return this;
		}

		@Override
		public InputStream getContent() {
			return new ByteArrayInputStream(content);
		}

		@Override
		public String getContentEncoding() {
			return null;
		}

		@Override
		public long getContentLength() {
			return content.length;
		}

		@Override
		public String getContentType() {
			return type;
		}

		@Override
		public String getStatusLine() {
			return "HTTP/1.1 " + code;
		}

		@Override
		public int getStatusCode() {
			return code;
		}

		@Override
		public String getReasonPhrase() {
			return null;
		}

		@Override
		public int getHeaderCount() {
			return headerNames.size();
		}

		@Override
		public String getHeaderName(int index) {
			return headerNames.get(index);
		}

		@Override
		public String getHeaderValue(int index) {
			return headerValues.get(index);
		}
	}
}
