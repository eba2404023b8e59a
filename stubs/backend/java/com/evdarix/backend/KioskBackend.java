// Stands in for the kiosk backend (a server that can't be had here): serves the kiosk core's requests on 127.0.0.1.
package com.evdarix.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

/**
 * POST /service/method with the kiosk core's JSON body answers {"code":0,"data":...} or {"code":n,"message":..};
 * GET serves release archives (tar.gz of the sample content), cover PNGs and the carousel JSON.
 * Data: kiosk-backend/catalog.json on the class path, plus what requests change (kept in memory).
 */
public class KioskBackend implements HttpHandler
{
    private static final String RES = "/kiosk-backend/";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JSONObject catalog;
    private final Map<String, String> tokens = new HashMap<String, String>(); // token -> member objectId
    private final Map<String, Set<String>> rights = new HashMap<String, Set<String>>(); // member -> issue ids
    private final Set<String> usedConsumables = new HashSet<String>();
    private final Map<String, Integer> downloads = new HashMap<String, Integer>(); // device|issue -> count
    private final Map<String, JSONObject> devices = new HashMap<String, JSONObject>(); // device -> push data
    private final Set<String> handedOut = new HashSet<String>(); // release ids given by distribution
    private final Map<String, byte[]> archives = new HashMap<String, byte[]>();

    private KioskBackend() throws IOException, JSONException
    {
        catalog = new JSONObject(new String(read("catalog.json"), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
    }

    public static KioskBackend start()
    {
        try
        {
            return new KioskBackend();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Base URL, the value of System property kiosk.api.url. */
    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    /** What push/register and push/tags stored for a device ({"register":..,"tags":..}), or null. */
    public synchronized JSONObject device(String deviceId)
    {
        return devices.get(deviceId);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException
    {
        try
        {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()))
            {
                get(ex, path);
                return;
            }
            JSONObject body = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            JSONObject params = body.optJSONObject("params");
            Object data;
            try
            {
                synchronized (this)
                {
                    data = answer(path.substring(1), body, params != null ? params : new JSONObject());
                }
            }
            catch (Refusal r)
            {
                send(ex, 200, "application/json", new JSONObject().put("code", r.code).put("message", r.getMessage()).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, "application/json", new JSONObject().put("code", 0).put("data", data).toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object answer(String call, JSONObject body, JSONObject p) throws Exception
    {
        String device = body.optString("device_id");
        String member = tokens.get(body.optString("member_token"));
        if ("catalog/categories".equals(call))
        {
            return catalog.getJSONArray("categories");
        }
        if ("catalog/titles".equals(call))
        {
            JSONArray out = new JSONArray();
            for (JSONObject title : list("titles"))
            {
                out.put(withCover(new JSONObject(title.toString())));
            }
            return out;
        }
        if ("catalog/issues".equals(call))
        {
            JSONArray out = new JSONArray();
            for (JSONObject issue : list("issues"))
            {
                if (p.isNull("version") || p.getString("version").equals(issue.optString("parentVersion")))
                {
                    JSONObject copy = withCover(new JSONObject(issue.toString()));
                    JSONArray releases = copy.getJSONArray("releases");
                    for (int i = 0; i < releases.length(); i++)
                    {
                        String release = releases.getJSONObject(i).getString("objectId");
                        releases.getJSONObject(i).put("size", archive(issue, release).length);
                    }
                    out.put(copy);
                }
            }
            return out;
        }
        if ("catalog/configuration".equals(call))
        {
            return catalog.getJSONObject("configuration");
        }
        if ("catalog/extra".equals(call))
        {
            return new JSONObject().put("products", catalog.getJSONArray("products")).put("terms", catalog.getJSONArray("terms"));
        }
        if ("catalog/articles".equals(call))
        {
            return where("articles", "issue", p.getString("issue"));
        }
        if ("member/login".equals(call))
        {
            // A token handed out earlier (the sign-in page's callback) signs its member in again.
            if (tokens.containsKey(p.optString("token")))
            {
                return memberJson(tokens.get(p.getString("token"))).put("token", p.getString("token"));
            }
            for (JSONObject m : list("members"))
            {
                if (m.getString("login").equals(p.optString("login")) && m.getString("password").equals(p.optString("password")))
                {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, m.getString("objectId"));
                    return memberJson(m.getString("objectId")).put("token", token);
                }
            }
            throw new Refusal(401, "Identifiant ou mot de passe incorrect");
        }
        if ("member/sync-device".equals(call) || "member/logout".equals(call))
        {
            if (call.endsWith("logout"))
            {
                tokens.remove(body.optString("member_token"));
            }
            // Device sync is accepted and ignored here, with nothing stored, unlike logout just
            // above, which drops the token.
            return new JSONObject();
        }
        if ("store/verify".equals(call))
        {
            throw new Refusal(402, "Achat non vérifié");
        }
        if ("release/distribution".equals(call))
        {
            return distribution(device, member, p.getString("issue"), p.getString("release"));
        }
        if (call.startsWith("push/"))
        {
            JSONObject d = devices.get(device);
            if (d == null)
            {
                devices.put(device, d = new JSONObject());
            }
            d.put(call.substring(5), p);
            return new JSONObject();
        }
        if ("member/account".equals(call))
        {
            // Device rights: none (no purchase is ever verified here).
            JSONObject account = new JSONObject().put("rights", new JSONArray());
            if (member != null)
            {
                account.put("member", memberJson(member)).put("rights", rightsJson(member));
            }
            return account;
        }
        if (call.startsWith("member/") && member == null)
        {
            // Without a signed-in member: no purchases, credits or sales; a credit can't be used.
            if (call.equals("member/use-consumable"))
            {
                throw new Refusal(401, "Membre non connecté");
            }
            return new JSONArray();
        }
        if (call.startsWith("member/"))
        {
            return memberCall(call.substring(7), member, p);
        }
        throw new Refusal(404, "Service inconnu: " + call);
    }

    private Object memberCall(String method, String member, JSONObject p) throws Exception
    {
        if ("purchases".equals(method))
        {
            return rightsJson(member);
        }
        if ("consumables".equals(method))
        {
            JSONArray out = where("consumables", "member", member);
            for (int i = 0; i < out.length(); i++)
            {
                JSONObject c = out.getJSONObject(i);
                c.put("isUsed", c.optBoolean("isUsed") || usedConsumables.contains(c.getString("objectId")));
            }
            return out;
        }
        if ("sales".equals(method))
        {
            return where("sales", "member", member);
        }
        if ("use-consumable".equals(method))
        {
            String id = p.getString("consumable");
            String issue = p.getString("issue");
            for (JSONObject c : list("consumables"))
            {
                if (c.getString("objectId").equals(id) && member.equals(c.getString("member")) && !c.optBoolean("isUsed")
                        && !usedConsumables.contains(id) && find("issues", issue) != null)
                {
                    usedConsumables.add(id);
                    rightsOf(member).add(issue);
                    return right(issue);
                }
            }
            throw new Refusal(409, "Crédit indisponible");
        }
        throw new Refusal(404, "Service inconnu: member/" + method);
    }

    private JSONObject distribution(String device, String member, String issueId, String releaseId) throws Exception
    {
        JSONObject issue = find("issues", issueId);
        if (issue == null || !(issue.optBoolean("isFree") || hasRight(member, issueId)))
        {
            throw new Refusal(403, "Numéro non autorisé");
        }
        String key = device + "|" + issueId;
        int count = downloads.containsKey(key) ? downloads.get(key) : 0;
        if (count >= catalog.getInt("downloadLimit"))
        {
            throw new Refusal(-42303, "Nombre de téléchargements atteint");
        }
        downloads.put(key, count + 1);
        handedOut.add(releaseId);
        return new JSONObject().put("url", url() + "/release/archive/" + releaseId + ".tar.gz");
    }

    private void get(HttpExchange ex, String path) throws Exception
    {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/release/archive/") && name.endsWith(".tar.gz"))
        {
            String release = name.substring(0, name.length() - 7);
            byte[] data;
            synchronized (this)
            {
                if (!handedOut.contains(release))
                {
                    send(ex, 404, "text/plain", new byte[0]);
                    return;
                }
                data = archive(issueOf(release), release);
            }
            send(ex, 200, "application/gzip", data);
        }
        else if (path.startsWith("/covers/") && name.endsWith(".png"))
        {
            // Covers are not stored files: any path under /covers/ ending in .png gets a generated
            // 48x64 PNG in one colour, taken from the name's hash with full alpha forced on.
            send(ex, 200, "image/png", png(name.hashCode() | 0xff000000));
        }
        else if (path.startsWith("/carousel/"))
        {
            JSONObject carousel = new JSONObject(catalog.getJSONObject("carousel").toString());
            JSONArray slides = carousel.getJSONArray("slides");
            for (int i = 0; i < slides.length(); i++)
            {
                slides.getJSONObject(i).put("image", url() + slides.getJSONObject(i).getString("image"));
            }
            send(ex, 200, "application/json", carousel.toString().getBytes(StandardCharsets.UTF_8));
        }
        else
        {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private JSONObject issueOf(String release) throws JSONException
    {
        for (JSONObject issue : list("issues"))
        {
            JSONArray releases = issue.getJSONArray("releases");
            for (int i = 0; i < releases.length(); i++)
            {
                if (releases.getJSONObject(i).getString("objectId").equals(release))
                {
                    return issue;
                }
            }
        }
        return null;
    }

    // tar.gz of the content folder (its folders listed before their files), built once per release; manifest.xml gets the issue's and its title's names.
    private byte[] archive(JSONObject issue, String release) throws Exception
    {
        if (archives.containsKey(release))
        {
            return archives.get(release);
        }
        String subtitle = "";
        for (JSONObject title : list("titles"))
        {
            if (title.toString().contains("\"" + issue.optString("parentVersion") + "\""))
            {
                subtitle = title.getString("name");
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes));
        JSONArray files = catalog.getJSONArray("content");
        for (int i = 0; i < files.length(); i++)
        {
            String file = files.getString(i);
            // Folders ("issue/") are directory entries, as in any tar made from a folder.
            byte[] data = file.endsWith("/") ? new byte[0] : read("content/" + file);
            if (file.equals("manifest.xml"))
            {
                data = new String(data, StandardCharsets.UTF_8).replace("{{title}}", xml(issue.getString("name"))).replace("{{subtitle}}", xml(subtitle)).getBytes(StandardCharsets.UTF_8);
            }
            TarArchiveEntry entry = new TarArchiveEntry(file);
            entry.setSize(data.length);
            tar.putArchiveEntry(entry);
            tar.write(data);
            tar.closeArchiveEntry();
        }
        tar.close();
        byte[] data = bytes.toByteArray();
        archives.put(release, data);
        return data;
    }

    private static String xml(String s)
    {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    // A 48x64 solid-colour PNG.
    private static byte[] png(int argb) throws IOException
    {
        int w = 48;
        int h = 64;
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int i = 0; i < raw.length; i++)
        {
            int x = i % (1 + w * 3);
            raw[i] = x == 0 ? 0 : (byte) (argb >> (8 * (2 - (x - 1) % 3)));
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[raw.length + 64];
        byte[] idat = new byte[deflater.deflate(buf)];
        System.arraycopy(buf, 0, idat, 0, idat.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.write(new byte[]{8, 2, 0, 0, 0});
        chunk(d, "IHDR", ihdr.toByteArray());
        chunk(d, "IDAT", idat);
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException
    {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    // Catalog helpers

    private Iterable<JSONObject> list(String key) throws JSONException
    {
        final JSONArray a = catalog.getJSONArray(key);
        return new Iterable<JSONObject>()
        {
            @Override
            public Iterator<JSONObject> iterator()
            {
                return new Iterator<JSONObject>()
                {
                    int i;

                    @Override
                    public boolean hasNext()
                    {
                        return i < a.length();
                    }

                    @Override
                    public JSONObject next()
                    {
                        return a.optJSONObject(i++);
                    }
                };
            }
        };
    }

    private JSONObject find(String key, String objectId) throws JSONException
    {
        for (JSONObject o : list(key))
        {
            if (o.getString("objectId").equals(objectId))
            {
                return o;
            }
        }
        return null;
    }

    // Copies of the entries whose field equals the value.
    private JSONArray where(String key, String field, String value) throws JSONException
    {
        JSONArray out = new JSONArray();
        for (JSONObject o : list(key))
        {
            if (value.equals(o.optString(field)))
            {
                out.put(new JSONObject(o.toString()));
            }
        }
        return out;
    }

    private JSONObject memberJson(String member) throws JSONException
    {
        JSONObject m = new JSONObject(find("members", member).toString());
        m.remove("password");
        return m;
    }

    private Set<String> rightsOf(String member)
    {
        if (!rights.containsKey(member))
        {
            rights.put(member, new HashSet<String>());
        }
        return rights.get(member);
    }

    private boolean hasRight(String member, String issue)
    {
        return member != null && rightsOf(member).contains(issue);
    }

    private static JSONObject right(String issue) throws JSONException
    {
        return new JSONObject().put("issue", issue);
    }

    private JSONArray rightsJson(String member) throws JSONException
    {
        JSONArray out = new JSONArray();
        for (String issue : rightsOf(member))
        {
            out.put(right(issue));
        }
        return out;
    }

    // Cover paths in the catalog are relative to the server.
    private JSONObject withCover(JSONObject o) throws JSONException
    {
        return o.put("cover", url() + o.getString("cover"));
    }

    private static byte[] read(String name) throws IOException
    {
        InputStream in = KioskBackend.class.getResourceAsStream(RES + name);
        if (in == null)
        {
            throw new IOException("missing resource " + name);
        }
        return readAll(in);
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
        {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    private static class Refusal extends Exception
    {
        final int code;

        Refusal(int code, String message)
        {
            super(message);
            this.code = code;
        }
    }
}
