/*
 * Stand-in for the game's online server (not the real one): a small HTTP server on loopback that
 * answers NetClient's url-encoded POST forms (command = leaderboard, submitscore, levelslist,
 * leveldownload, levelupload) with the XML replies NetClient parses. It does the work for real, in
 * memory: keeps each player's best score per level (ranked by time, lower is better), averages the
 * submitted ratings of uploaded levels, counts downloads, gives a new level an id above 200 and a
 * random key, refuses an update whose key does not match (bad_auth), answers a wrong net_version
 * with its error and refuses downloads past a quota for players without the full version.
 * Start: new GameServerStandIn().start() returns http://127.0.0.1:PORT/gameserver; or run
 * java com.velrovio.stubs.GameServerStandIn [port] and it prints that URL.
 */
package com.velrovio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.helpers.DefaultHandler;

public class GameServerStandIn
{
	/** Downloads a player without the full version may make (counted per user_id). */
	public static final int DEFAULT_QUOTA = 3;
	/** SteamBallReleaseSettings' netProtocolVersion. */
	public static final String DEFAULT_NET_VERSION = "2";
	/** Ids of uploaded levels start above this, clear of the bundled levels. */
	public static final int FIRST_UPLOAD_ID = 201;

	private static class Score
	{
		String userId, playerName, comment, date;
		int score, tries;
		long order;
	}

	private static class StoredLevel
	{
		int id, key, version, downloads, nbRatings;
		float ratingSum;
		String name = "", author = "", date = "", data;
	}

	private final String mNetVersion;
	private final int mQuota;
	private final Map<Integer, List<Score>> mScores = new HashMap<Integer, List<Score>>();
	private final Map<Integer, StoredLevel> mLevels = new TreeMap<Integer, StoredLevel>();
	private final Map<String, Integer> mDownloadsByUser = new HashMap<String, Integer>();
	private final SecureRandom mRandom = new SecureRandom();
	private int mNextId = FIRST_UPLOAD_ID;
	private long mNextOrder = 0;
	private HttpServer mServer;
	private String mUrl;

	public GameServerStandIn()
	{
		this(DEFAULT_NET_VERSION, DEFAULT_QUOTA);
	}

	public GameServerStandIn(String netVersion, int quota)
	{
		mNetVersion = netVersion;
		mQuota = quota;
	}

	/** Starts on a free loopback port; returns the URL to put into ReleaseSettings.instance.netServerURL. */
	public String start() throws IOException
	{
		return start(0);
	}

	public String start(int port) throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/gameserver", this::handle);
		mServer.start();
		mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/gameserver";
		return mUrl;
	}

	public String getUrl()
	{
		return mUrl;
	}

	public void stop()
	{
		if (mServer != null)
			mServer.stop(0);
		mServer = null;
	}

	public static void main(String[] args) throws IOException
	{
		GameServerStandIn server = new GameServerStandIn();
		System.out.println(server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
	}

	private void handle(HttpExchange ex) throws IOException
	{
		String reply;
		try
		{
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			reply = answer(parseForm(body));
		}
		catch (RuntimeException e)
		{
			reply = "<error type=\"server\"/>";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(bytes);
		}
	}

	private static Map<String, String> parseForm(String body)
	{
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&"))
		{
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			form.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private synchronized String answer(Map<String, String> form)
	{
		if (!mNetVersion.equals(form.get("net_version")))
			return error("net_version");
		String userId = form.get("user_id");
		if (userId == null || userId.isEmpty())
			return error("user_id");
		String command = String.valueOf(form.get("command"));
		switch (command)
		{
		case "leaderboard":
			return leaderboard(Integer.parseInt(form.get("levelid")));
		case "submitscore":
			return submitScore(form, userId);
		case "levelslist":
			return levelsList();
		case "leveldownload":
			return download(Integer.parseInt(form.get("levelid")), userId, "1".equals(form.get("full")));
		case "levelupload":
			return upload(form);
		default:
			return error("invalid_command");
		}
	}

	/** The level's scores, best (lowest time) first; a tie keeps the earlier one first. */
	private List<Score> ranked(int levelId)
	{
		List<Score> list = new ArrayList<Score>(mScores.getOrDefault(levelId, new ArrayList<Score>()));
		list.sort(Comparator.comparingInt((Score s) -> s.score).thenComparingLong(s -> s.order));
		return list;
	}

	private String leaderboard(int levelId)
	{
		StringBuilder sb = new StringBuilder("<leaderboard levelid=\"" + levelId + "\">");
		int rank = 0;
		for (Score s : ranked(levelId))
			sb.append("<leaderboardentry playername=\"").append(esc(s.playerName))
				.append("\" score=\"").append(s.score).append("\" tries=\"").append(s.tries)
				.append("\" date=\"").append(esc(s.date)).append("\" comment=\"").append(esc(s.comment))
				.append("\" rank=\"").append(++rank).append("\"/>");
		return sb.append("</leaderboard>").toString();
	}

	/** Keeps the player's best score for the level (player = user_id and player_name). */
	private String submitScore(Map<String, String> form, String userId)
	{
		Score s = new Score();
		int levelId = Integer.parseInt(form.get("levelid"));
		s.userId = userId;
		s.playerName = form.getOrDefault("player_name", "");
		s.score = Integer.parseInt(form.get("score"));
		s.tries = Integer.parseInt(form.getOrDefault("tries", "0"));
		s.comment = form.getOrDefault("comment", "");
		s.date = now();
		s.order = mNextOrder++;
		List<Score> list = mScores.computeIfAbsent(levelId, k -> new ArrayList<Score>());
		Score old = null;
		for (Score o : list)
			if (o.userId.equals(s.userId) && o.playerName.equals(s.playerName))
				old = o;
		Score kept = old == null || s.score < old.score ? s : old;
		if (old == null)
			list.add(s);
		else if (kept == s)
			list.set(list.indexOf(old), s);
		StoredLevel level = mLevels.get(levelId);
		String rating = form.get("rating");
		if (level != null && rating != null)
		{
			level.ratingSum += Float.parseFloat(rating);
			level.nbRatings++;
		}
		return "<submitted levelid=\"" + levelId + "\" rank=\"" + (ranked(levelId).indexOf(kept) + 1) + "\"/>";
	}

	private String levelsList()
	{
		StringBuilder sb = new StringBuilder("<levels>");
		for (StoredLevel l : mLevels.values())
		{
			if (l.data == null)
				continue; // inserted but no data uploaded yet
			List<Score> best = ranked(l.id);
			sb.append("<level id=\"").append(l.id).append("\" name=\"").append(esc(l.name))
				.append("\" author=\"").append(esc(l.author)).append("\" date=\"").append(l.date)
				.append("\" version=\"").append(l.version)
				.append("\" rating=\"").append(l.nbRatings == 0 ? 0f : l.ratingSum / l.nbRatings)
				.append("\" downloads=\"").append(l.downloads).append("\" nbratings=\"").append(l.nbRatings)
				.append("\" highscore=\"").append(best.isEmpty() ? "" : String.valueOf(best.get(0).score)).append("\"/>");
		}
		return sb.append("</levels>").toString();
	}

	/** Returns the level file itself, with its server id and without its key. */
	private String download(int levelId, String userId, boolean full)
	{
		StoredLevel l = mLevels.get(levelId);
		if (l == null || l.data == null)
			return error("server");
		int count = mDownloadsByUser.getOrDefault(userId, 0);
		if (!full && count >= mQuota)
			return "<overquota/>";
		mDownloadsByUser.put(userId, count + 1);
		l.downloads++;
		String data = l.data.replaceFirst("(<level\\b[^>]*?\\sid=\")[^\"]*\"", "$1" + l.id + "\"");
		return data.replaceFirst("(<level\\b[^>]*?\\skey=\")[^\"]*\"", "$1" + "0\"");
	}

	/**
	 * levelid 0: a new level; answers its new id and key. Otherwise the key must match the level's;
	 * the level then takes the uploaded name, author and data, and its version goes up by one.
	 */
	private String upload(Map<String, String> form)
	{
		int levelId = Integer.parseInt(form.getOrDefault("levelid", "0"));
		if (levelId == 0)
		{
			StoredLevel l = new StoredLevel();
			l.id = mNextId++;
			l.key = 1 + mRandom.nextInt(Integer.MAX_VALUE - 1);
			mLevels.put(l.id, l);
			return "<inserted levelid=\"" + l.id + "\" levelkey=\"" + l.key + "\"/>";
		}
		StoredLevel l = mLevels.get(levelId);
		if (l == null || !String.valueOf(l.key).equals(form.get("levelkey")))
			return error("bad_auth");
		String data = form.get("leveldata");
		if (data == null || !isLevelXml(data))
			return error("server");
		l.name = form.getOrDefault("levelname", "");
		l.author = form.getOrDefault("levelauthor", "");
		l.data = data;
		l.date = now();
		l.version++;
		return "<uploaded levelid=\"" + l.id + "\" version=\"" + l.version + "\"/>";
	}

	private static boolean isLevelXml(String data)
	{
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = f.newDocumentBuilder();
			db.setErrorHandler(new DefaultHandler()); // throws on fatal errors, prints nothing
			return "level".equals(db.parse(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)))
				.getDocumentElement().getTagName());
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private static String error(String type)
	{
		return "<error type=\"" + type + "\"/>";
	}

	private static String now()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
