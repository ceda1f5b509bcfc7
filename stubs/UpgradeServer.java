// Stand-in for the upgrade server: answers the update check and serves one package.
// java -cp target/classes stubs/UpgradeServer.java PORT PACKAGE VERSION UPDATE_TYPE [rollback]
import cn.uc.paysdk.core.util.VersionUtils;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpgradeServer {
	public static void main(String[] args) throws Exception {
		File pack = new File(args[1]);
		String version = args[2];
		boolean rollback = args.length > 4 && args[4].equals("rollback");
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			byte[] data = Files.readAllBytes(pack.toPath()), body = new byte[0];
			if (exchange.getRequestMethod().equals("POST")) {
				Matcher sent = Pattern.compile("\"pay_sdk_ver\":\"([^\"]*)\"").matcher(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
				int result = rollback ? 2 : sent.find() && VersionUtils.compare(version, sent.group(1)) > 0 ? 1 : 0;
				body = String.format("{\"check_result\":%d,\"update_type\":%s,\"ver\":\"%s\",\"down_url\":\"http://%s/%s\",\"down_size\":%d,\"down_md5\":\"%s\"}",
						result, args[3], version, exchange.getRequestHeaders().getFirst("Host"), pack.getName(), data.length, String.format("%032x", new BigInteger(1, md5.digest(data)))).getBytes("UTF-8");
			} else if (exchange.getRequestURI().getPath().equals("/" + pack.getName())) {
				body = data;
			}
			exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, 0);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}
}
