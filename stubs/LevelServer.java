// Stand-in for the two level servers that Cavemaker's File > Load menu reads, which can't be reached here:
// the Neopets level loader (www.neopets.com/games/cavemaker/pirate_level_load.php?username=NAME)
// and the Interguild user-level gallery (www.interguild.org/levels/levels/ID.txt).
// The program reaches it as its HTTP proxy, its URLs unchanged:
//   java -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT -cp target/classes Cavemaker
// Start it from the repository root: java stubs/LevelServer.java [port]   (port 8080 by default)
// A user's level is stubs/levels/users/NAME.txt, a gallery level stubs/levels/gallery/ID.txt;
// a level it doesn't hold gets 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class LevelServer {
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/games/cavemaker/pirate_level_load.php", e -> {
			String name = "";
			String query = e.getRequestURI().getRawQuery();
			for(String pair : (query == null ? "" : query).split("&"))
				if(pair.startsWith("username="))
					name = URLDecoder.decode(pair.substring(9), StandardCharsets.UTF_8);
			send(e, new File("stubs/levels/users", name + ".txt"), false);
		});
		server.createContext("/levels/levels/", e ->
			send(e, new File("stubs/levels/gallery", e.getRequestURI().getPath().substring("/levels/levels/".length())), true));
		server.start();
		System.out.println("Level server listening on port " + port);
	}

	//the gallery sent its text with a backslash before each backslash, double quote and single quote
	private static void send(HttpExchange e, File level, boolean isGallery) throws IOException {
		byte[] body = new byte[0];
		int status = 404;
		if(level.isFile()){
			String text = Files.readString(level.toPath());
			if(isGallery)
				text = text.replaceAll("([\\\\\"'])", "\\\\$1");
			body = text.getBytes(StandardCharsets.UTF_8);
			status = 200;
		}
		e.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		e.getResponseBody().write(body);
		e.close();
	}
}
