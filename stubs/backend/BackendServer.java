/*
 * Stand-in for the fleet back-end server (can't be had here): a small working HTTP server
 * (com.sun.net.httpserver, 127.0.0.1) for every method the app calls through Tools.getURL and
 * HttpRequestHandlerPost. Staff accounts, cars and their repair, alarm, battery and fault records
 * are loaded from a data file (stubs/backend/data.json) at each start and kept in memory only.
 * Request params arrive as query parameters (or an x-www-form-urlencoded body), the method is the
 * path after the first "/", the session token is the param "token". JSON answers carry "flag":
 * "0" success, "100" missing or expired token, "1" failure.
 * Start: java backend.BackendServer [port, default 8080] [data file, default stubs/backend/data.json]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public class BackendServer implements HttpHandler {
	private static final long HOUR = 3600000L;
	private static final long TOKEN_LIFE = 2 * HOUR;		// token 有效期
	private static final long CODE_LIFE = 10 * 60000L;		// 验证码有效期
	private static final double RADIUS = 5000;				// 首页查询半径(米)
	private static final int PAGE = 10;						// 列表每页条数
	// 首页结果: result1 故障, result2 报警, result3 电量, result4 维修保养
	private static final String[] KINDS = { "faults", "alarms", "battery", "repairs" };
	// 需要登录的方法
	private static final Set<String> SIGNED = new HashSet<String>(Arrays.asList("repair/platform/index.do",
			"repair/maintain/list.do", "repair/maintain/inf.do", "repair/maintain/add.do", "repair/alarm/list.do",
			"repair/alarm/inf.do", "repair/alarm/update.do", "repair/alarm/elecList.do", "repair/alarm/elecInf.do",
			"repair/fault/list.do", "repair/fault/inf.do", "repair/fault/update.do", "sms/add.do", "user/update.do"));

	private final HttpServer server;
	private final JSONObject data;
	private final Map<String, JSONObject> staff = new HashMap<String, JSONObject>();		// mobile -> 账号
	private final Map<Integer, JSONObject> cars = new HashMap<Integer, JSONObject>();
	private final Map<String, List<JSONObject>> records = new HashMap<String, List<JSONObject>>();
	private final Map<String, String[]> tokens = new HashMap<String, String[]>();		// token -> {mobile, 过期时间}
	private final Map<String, String[]> codes = new HashMap<String, String[]>();		// mobile -> {验证码, 发送时间, 状态 0 已发 1 已验证 2 已用}
	private final List<JSONObject> feedback = new ArrayList<JSONObject>();
	private final Random random = new SecureRandom();

	private BackendServer(int port, String dataFile) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		long now = System.currentTimeMillis();
		JSONArray a = data.getJSONArray("staff");
		for (int i = 0; i < a.length(); i++) {
			staff.put(a.getJSONObject(i).getString("mobile"), a.getJSONObject(i));
		}
		a = data.getJSONArray("cars");
		for (int i = 0; i < a.length(); i++) {
			cars.put(a.getJSONObject(i).getInt("id"), a.getJSONObject(i));
		}
		// 时间在数据文件里是相对启动时刻的小时数
		for (String kind : KINDS) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			a = data.getJSONArray(kind);
			for (int i = 0; i < a.length(); i++) {
				JSONObject r = a.getJSONObject(i);
				if (!cars.containsKey(r.getInt("carId"))) {
					throw new JSONException(kind + ": unknown carId " + r.getInt("carId"));
				}
				r.put("addTime", now - (long) (r.getDouble("ago") * HOUR));
				r.put("updateTime", r.getLong("addTime"));
				r.put("status", 0);
				if (r.has("dueIn")) {
					r.put("endTime", now + (long) (r.getDouble("dueIn") * HOUR));
				}
				JSONArray done = (JSONArray) r.remove("done");
				if (done != null) {
					JSONObject who = staff.get(done.getString(0));
					if (who == null) {
						throw new JSONException(kind + ": unknown staff " + done.getString(0));
					}
					markHandled(r, who, done.getString(1), now - (long) (done.getDouble(2) * HOUR));
				}
				r.remove("ago");
				r.remove("dueIn");
				list.add(r);
			}
			records.put(kind, list);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this);
		server.start();
	}

	/** 启动服务(port 0 = 任一空闲端口), 数据每次从文件重新载入 */
	public static BackendServer start(int port, String dataFile) throws IOException {
		try {
			return new BackendServer(port, dataFile);
		} catch (JSONException e) {
			throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** 最近一次发给该手机号的验证码(短信内容), 供测试用 */
	public synchronized String lastCode(String mobile) {
		String[] c = codes.get(mobile);
		return c == null ? null : c[0];
	}

	public static void main(String[] args) throws IOException {
		String file = args.length > 1 ? args[1] : "stubs/backend/data.json";
		BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, file);
		System.out.println("Back-end stand-in at http://127.0.0.1:" + s.getPort() + "/ (data " + file + "), Ctrl-C stops it");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestURI().getPath().substring(1);
		String host = ex.getRequestHeaders().getFirst("Host");
		String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/";
		String type = "application/json; charset=utf-8";
		int status = 200;
		byte[] body;
		try {
			if (method.startsWith("img/")) {
				type = "image/png";
				body = png(method);
			} else if (method.equals("download/app.apk")) {
				type = "application/vnd.android.package-archive";
				JSONObject v = data.getJSONObject("version");
				// Answers with a line of text under the Android package content type rather than a
				// ZIP-based APK, so an update downloaded from this stub cannot be installed.
				body = ("placeholder apk " + v.getString("name") + " version " + v.getString("code") + "\n").getBytes(StandardCharsets.UTF_8);
			} else if (method.equals("repair/platform/intro.do") || method.equals("repair/platform/agreement.do")) {
				type = "text/html; charset=utf-8";
				boolean intro = method.endsWith("intro.do");
				body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
						+ (intro ? "平台介绍" : "服务协议") + "</title></head><body><p>"
						+ data.getString(intro ? "intro" : "agreement").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
						+ "</p></body></html>").getBytes(StandardCharsets.UTF_8);
			} else {
				JSONObject out;
				try {
					out = call(method, params(ex), base);
				} catch (RuntimeException e) {	// 缺少或错误的参数
					System.out.println("[backend] " + method + ": " + e);
					out = flag("1");
				}
				if (out == null) {
					status = 404;
					out = flag("1");
				}
				System.out.println("[backend] " + method + " -> " + out.getString("flag"));
				body = out.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private synchronized JSONObject call(String m, Map<String, String> p, String base) throws JSONException {
		long now = System.currentTimeMillis();
		JSONObject out = flag("0");
		if (m.equals("user/login.do")) {
			JSONObject s = staff.get(p.get("mobile"));
			if (s == null || !s.getString("pwd").equals(p.get("pwd"))) {
				return flag("1");
			}
			// 一个账号只有一个有效 token, 新登录使旧的失效
			for (Iterator<String[]> it = tokens.values().iterator(); it.hasNext();) {
				if (it.next()[0].equals(s.getString("mobile"))) {
					it.remove();
				}
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, new String[] { s.getString("mobile"), String.valueOf(now + TOKEN_LIFE) });
			return out.put("token", token).put("freeCount", s.getString("freeCount")).put("imgUrl", url(base, s.getString("imgUrl")))
					.put("type", s.getInt("type")).put("nick", s.getString("nick")).put("mobile", s.getString("mobile"));
		} else if (m.equals("repair/platform/checkVersion.do")) {
			JSONObject v = data.getJSONObject("version");
			return out.put("results", new JSONObject().put("version", v.getString("code")).put("url", base + "download/app.apk")
					.put("name", v.getString("name")));
		} else if (m.equals("user/sendCode.do")) {
			String mobile = p.get("mobile");
			if (!staff.containsKey(mobile)) {
				return flag("1");
			}
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(mobile, new String[] { code, String.valueOf(now), "0" });
			System.out.println("[backend] SMS to " + mobile + ": 您的验证码是 " + code + ", 10分钟内有效");
			return out;
		} else if (m.equals("user/checkCode.do")) {
			String[] c = codes.get(p.get("mobile"));
			if (c == null || c[2].equals("2") || !c[0].equals(p.get("code")) || now - Long.parseLong(c[1]) > CODE_LIFE) {
				return flag("1");
			}
			c[2] = "1";
			return out;
		} else if (m.equals("user/resetPwd.do")) {
			String[] c = codes.get(p.get("mobile"));
			String pwd = p.get("pwd");
			if (c == null || !c[2].equals("1") || now - Long.parseLong(c[1]) > CODE_LIFE || pwd == null
					|| pwd.length() < 6 || pwd.length() > 20) {
				return flag("1");
			}
			c[2] = "2";
			staff.get(p.get("mobile")).put("pwd", pwd);
			return out;
		} else if (!SIGNED.contains(m)) {
			return null;
		}

		// 以下方法需要有效 token
		String[] t = tokens.get(p.get("token"));
		if (t != null && now > Long.parseLong(t[1])) {
			tokens.remove(p.get("token"));
			t = null;
		}
		if (t == null) {
			return flag("100");
		}
		JSONObject me = staff.get(t[0]);
		if (m.equals("repair/platform/index.do")) {
			final double lat = Double.parseDouble(p.get("lat")), lng = Double.parseDouble(p.get("lng"));
			for (int k = 0; k < KINDS.length; k++) {
				final Map<JSONObject, Double> dist = new HashMap<JSONObject, Double>();
				for (JSONObject r : records.get(KINDS[k])) {
					JSONObject car = cars.get(r.getInt("carId"));
					double d = distance(lat, lng, car.getDouble("lat"), car.getDouble("lng"));
					if (r.getInt("status") == 0 && d <= RADIUS) {
						dist.put(r, d);
					}
				}
				List<JSONObject> near = new ArrayList<JSONObject>(dist.keySet());
				Collections.sort(near, new Comparator<JSONObject>() {
					@Override
					public int compare(JSONObject a, JSONObject b) {
						return Double.compare(dist.get(a), dist.get(b));
					}
				});
				JSONArray a = rows(KINDS[k], near, 0, near.size(), base);
				// 首页的故障、报警记录只用 clat/clng 给位置
				for (int j = 0; j < a.length(); j++) {
					JSONObject row = a.getJSONObject(j);
					if (row.has("clat")) {
						row.remove("lat");
						row.remove("lng");
					}
				}
				out.put("result" + (k + 1), a);
			}
			return out;
		} else if (m.equals("repair/maintain/list.do")) {
			return out.put("results", page("repairs", "endTime", true, -1, p, base));
		} else if (m.equals("repair/alarm/list.do")) {
			return out.put("results", page("alarms", "addTime", false, -1, p, base));
		} else if (m.equals("repair/alarm/elecList.do")) {
			return out.put("results", page("battery", "electic", true, -1, p, base));
		} else if (m.equals("repair/fault/list.do")) {
			// type: 故障类别, -1 为全部
			int type = p.containsKey("type") ? Integer.parseInt(p.get("type")) : -1;
			return out.put("results", page("faults", "addTime", false, type, p, base));
		} else if (m.equals("sms/add.do")) {
			String content = p.get("content");
			if (content == null || content.trim().length() == 0) {
				return flag("1");
			}
			feedback.add(new JSONObject().put("mobile", me.getString("mobile")).put("content", content).put("addTime", now));
			System.out.println("[backend] feedback #" + feedback.size() + " from " + me.getString("mobile") + ": " + content);
			return out;
		} else if (m.equals("user/update.do")) {
			String nick = p.get("nick");
			if (nick == null || nick.trim().length() == 0 || nick.trim().length() > 20) {
				return flag("1");
			}
			me.put("nick", nick.trim());
			return out;
		}

		// 详情与处理: 维修保养、电量按车辆 carId, 报警、故障按记录 id
		boolean byCar = m.startsWith("repair/maintain/") || m.equals("repair/alarm/elecInf.do");
		String kind = m.startsWith("repair/maintain/") ? "repairs" : m.startsWith("repair/fault/") ? "faults"
				: m.equals("repair/alarm/elecInf.do") ? "battery" : "alarms";
		int key = Integer.parseInt(p.get(byCar ? "carId" : "id"));
		JSONObject r = find(kind, byCar ? "carId" : "id", key);
		if (r == null && m.equals("repair/alarm/update.do")) {
			r = find("battery", "id", key);		// 电量预警也经 alarm/update.do 处理
		}
		if (r == null) {
			return flag("1");
		}
		if (m.endsWith("inf.do") || m.endsWith("Inf.do")) {
			return out.put("results", view(kind, r, base));
		}
		String text = p.get(m.equals("repair/fault/update.do") ? "faultDesc" : "desc");
		if (r.getInt("status") != 0 || text == null || text.trim().length() == 0) {
			return flag("1");
		}
		markHandled(r, me, text, now);
		return out;
	}

	/** 记为已处理: 处理人、电话、说明、时间 */
	private static void markHandled(JSONObject r, JSONObject who, String text, long time) throws JSONException {
		r.put("status", 1).put("oprUserName", who.getString("nick")).put("oprUserMobile", who.getString("mobile"))
				.put("oprDesc", text).put("updateTime", time);
	}

	/** 按 key 找记录, 同一辆车有多条时优先未处理的, 否则取最近处理的 */
	private JSONObject find(String kind, String key, int value) throws JSONException {
		JSONObject found = null;
		for (JSONObject r : records.get(kind)) {
			if (r.getInt(key) == value && (found == null || found.getInt("status") != 0
					&& (r.getInt("status") == 0 || r.getLong("updateTime") > found.getLong("updateTime")))) {
				found = r;
			}
		}
		return found;
	}

	/** 未处理记录的一页, 从 nowSize 开始 PAGE 条 */
	private JSONArray page(String kind, final String sortKey, final boolean asc, int type, Map<String, String> p, String base)
			throws JSONException {
		List<JSONObject> open = new ArrayList<JSONObject>();
		for (JSONObject r : records.get(kind)) {
			if (r.getInt("status") == 0 && (type < 0 || r.getInt("type") == type)) {
				open.add(r);
			}
		}
		Collections.sort(open, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				int c = Long.compare(a.optLong(sortKey), b.optLong(sortKey));
				return asc ? c : -c;
			}
		});
		int from = p.containsKey("nowSize") ? Math.max(0, Integer.parseInt(p.get("nowSize"))) : 0;
		return rows(kind, open, from, Math.min(open.size(), from + PAGE), base);
	}

	private JSONArray rows(String kind, List<JSONObject> list, int from, int to, String base) throws JSONException {
		JSONArray a = new JSONArray();
		for (int i = from; i < to; i++) {
			a.put(view(kind, list.get(i), base));
		}
		return a;
	}

	/** 记录加上车辆信息: 车名、位置(报警、故障另有 clat/clng)、出租状态与租车人 */
	private JSONObject view(String kind, JSONObject r, String base) throws JSONException {
		JSONObject v = new JSONObject(r.toString());
		JSONObject car = cars.get(r.getInt("carId"));
		v.put("carName", car.getString("name")).put("lat", car.getDouble("lat")).put("lng", car.getDouble("lng"));
		if (kind.equals("alarms") || kind.equals("faults")) {
			v.put("clat", car.getDouble("lat")).put("clng", car.getDouble("lng"));
		}
		if (kind.equals("alarms")) {
			v.put("type", r.getInt("alarmType"));
		}
		JSONArray renter = car.optJSONArray("renter");
		v.put("userStatus", renter == null ? 0 : 1);
		if (renter != null) {
			v.put("userName", renter.getString(0)).put("userMobile", renter.getString(1));
		}
		JSONArray pics = r.optJSONArray("pics");
		if (pics != null) {
			JSONArray abs = new JSONArray();
			for (int i = 0; i < pics.length(); i++) {
				abs.put(url(base, pics.getString(i)));
			}
			v.put("pics", abs);
		}
		return v;
	}

	/** 数据文件里的 img/... 相对地址换成本服务的绝对地址 */
	private static String url(String base, String path) {
		return path.length() == 0 || path.startsWith("http") ? path : base + path;
	}

	private static JSONObject flag(String flag) throws JSONException {
		return new JSONObject().put("flag", flag);
	}

	/** 球面距离(米) */
	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6378137 * Math.asin(Math.sqrt(h));
	}

	/** 查询串和表单体里的参数 */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), p);
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) {
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		}
		return p;
	}

	private static void parse(String s, Map<String, String> p) {
		if (s == null || s.length() == 0) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** 纯色小图, 颜色由图片名决定 */
	private static byte[] png(String name) throws IOException {
		int[] pixels = new int[48 * 48];
		// Every img/ path gets a generated 48×48 one-colour PNG coloured by the path's hash, so
		// any name gets an image, even one the data file lacks.
		Arrays.fill(pixels, 0x303030 | (name.hashCode() & 0xCFCFCF));
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, 48, 48, pixels, 0, 48);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
