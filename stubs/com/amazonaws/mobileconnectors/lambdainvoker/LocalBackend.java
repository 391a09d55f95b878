// The small working backend that stands in for the app's cloud Lambda function (not an SDK class;
// LambdaInvokerFactory calls it). It answers every operation GemManager sends for the calling
// identity with the envelope the app parses: "status" ("success" or "error"), "status_name" (the
// message), "owner" ("me" for the caller's own gem) and "items". It keeps gems (id = the tag's gem
// id; the first user to write to a gem owns it) with their ordered records, lock flags, the e-mail
// each identity linked (after_register), share requests and accepted shares with their
// notification flag, in the app's private storage (filesDir/lambda-backend.json). A new store
// starts from backend-seed.json beside this class on the class path: one gem, owned by no user,
// holding a single "bible" record. A started share, and a record added to a shared gem with
// notifications on, publish a push (PushNotifications.publish) to the other user's interest.
package com.amazonaws.mobileconnectors.lambdainvoker;

import android.content.Context;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.pusher.pushnotifications.PushNotifications;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class LocalBackend {
    static class Record {
        String id, type, text, title, file;
        Long date;
        @SerializedName("public") Boolean isPublic;
    }

    static class Gem {
        String id, name, owner;
        boolean locked;
        List<Record> items = new ArrayList<>();
    }

    static class Share {
        String id, gem, owner, email, peer;
        boolean accepted, notify = true;
    }

    static class Store {
        Map<String, Gem> gems = new LinkedHashMap<>();
        Map<String, String> emails = new HashMap<>();
        List<Share> shares = new ArrayList<>();
        long seq;
    }

    private static class Failure extends RuntimeException {
        Failure(String message) { super(message); }
    }

    private static final Gson GSON = new Gson();
    private final Context mContext;
    private Map<String, String> mParams;

    private LocalBackend(Context context) { mContext = context; }

    static byte[] invoke(Context context, byte[] request, String caller) {
        synchronized (LocalBackend.class) {
            return new LocalBackend(context).invoke(request, caller);
        }
    }

    private byte[] invoke(byte[] request, String caller) {
        Map<String, Object> answer;
        try {
            mParams = GSON.fromJson(new String(request, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() { }.getType());
            if (mParams == null) throw new Failure("Empty request");
            if (caller == null) throw new Failure("Not signed in");
            File file = new File(mContext.getFilesDir(), "lambda-backend.json");
            Store store = read(file.exists() ? new FileInputStream(file) : LocalBackend.class.getResourceAsStream("backend-seed.json"));
            answer = handle(store, param("operation"), caller);
            try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                GSON.toJson(store, out);
            }
        } catch (Failure | com.google.gson.JsonParseException | java.io.IOException e) {
            answer = envelope("error", e.getMessage(), null, null);
        }
        return GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
    }

    private static Store read(InputStream in) throws java.io.IOException {
        if (in == null) throw new Failure("backend-seed.json is not on the class path");
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, Store.class);
        }
    }

    private static Map<String, Object> envelope(String status, String message, String owner, Object items) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        answer.put("status_name", message);
        answer.put("owner", owner);
        answer.put("items", items);
        return answer;
    }

    private static Map<String, Object> ok(Object items) { return envelope("success", "OK", null, items); }

    private String param(String key) {
        String value = mParams.get(key);
        if (value == null || value.isEmpty()) throw new Failure("Missing parameter " + key);
        return value;
    }

    private Map<String, Object> handle(Store s, String op, String caller) {
        switch (op) {
            case "after_register":
                param("sub");
                s.emails.put(caller, param("email"));
                return ok(null);
            case "my_gem_list": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Gem g : s.gems.values()) {
                    Share sh = shareOf(s, g.id);
                    boolean own = caller.equals(g.owner);
                    if (!own && (sh == null || !caller.equals(sh.peer))) continue;
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("gem_id", g.id);
                    m.put("gem_name", g.name);
                    m.put("is_locked", own ? g.locked : null);
                    m.put("items", g.items);
                    m.put("is_shared", sh != null);
                    m.put("my_ownership", own);
                    if (sh != null) {
                        m.put("sharing_request_id", sh.id);
                        m.put("sharing_notifications", sh.notify);
                        m.put("sharing_owner_email", s.emails.get(sh.owner));
                        m.put("sharing_slave_email", sh.email);
                    }
                    list.add(m);
                }
                return ok(list);
            }
            case "gem_public_read": {
                Gem g = s.gems.get(param("gem_id"));
                // A gem nobody has written yet has no records: the first write makes it.
                if (g == null) return ok(new ArrayList<Record>());
                return envelope("success", "OK", caller.equals(g.owner) ? "me" : "other", g.items);
            }
            case "gem_latest_read": {
                Record latest = null;
                for (Record r : gem(s).items) if (latest == null || r.date >= latest.date) latest = r;
                List<Record> list = new ArrayList<>();
                if (latest != null) list.add(latest);
                return ok(list);
            }
            case "gem_write_text_record": case "gem_write_link_record": case "gem_write_sound_record":
            case "gem_write_image_record": case "gem_write_video_record": case "gem_write_pdf_record": {
                Record r = new Record();
                r.type = op.substring("gem_write_".length(), op.length() - "_record".length());
                r.text = param("text");
                if (r.type.equals("text")) r.title = mParams.get("title_text");
                else if (!r.type.equals("link")) r.file = param("file");
                String id = param("gem_id");
                Gem g = s.gems.get(id);
                if (g == null) g = newGem(s, id, caller);
                else if (!canWrite(s, g, caller)) throw new Failure("This gem belongs to another user");
                r.id = "r" + (++s.seq);
                r.date = System.currentTimeMillis();
                r.isPublic = false;
                g.items.add(r);
                Share sh = shareOf(s, id);
                if (sh != null && sh.notify) push(s, caller.equals(sh.owner) ? sh.peer : sh.owner, "new_record", g, "A new record was added to this gem");
                return ok(null);
            }
            case "rename_my_gem": {
                Gem g = ownGem(s, caller);
                g.name = param("gem_name");
                return ok(null);
            }
            case "delete_gem": {
                Gem g = ownGem(s, caller);
                s.gems.remove(g.id);
                s.shares.removeIf(sh -> sh.gem.equals(g.id));
                return ok(null);
            }
            case "lock_gem": {
                Gem g = ownGem(s, caller);
                g.locked = !g.locked;
                return ok(null);
            }
            case "make_record_public": {
                Record r = record(writableGem(s, caller));
                r.isPublic = r.isPublic == null || !r.isPublic;
                return ok(null);
            }
            case "rename_my_record": {
                Record r = record(writableGem(s, caller));
                r.title = param("new_record_name");
                return ok(null);
            }
            case "delete_record": {
                Gem g = writableGem(s, caller);
                g.items.remove(record(g));
                return ok(null);
            }
            case "move_my_record": {
                Gem g = writableGem(s, caller);
                int from = index("record_source_index", g.items.size()), to = index("record_destination_index", g.items.size());
                g.items.add(to, g.items.remove(from));
                return ok(null);
            }
            case "copy_my_gem": {
                Gem from = ownGem(s, caller);
                String id = param("second_gem_id");
                Gem to = s.gems.get(id);
                if (to == null) to = newGem(s, id, caller);
                else if (!caller.equals(to.owner)) throw new Failure("The target gem belongs to another user");
                if (to.name == null) to.name = from.name;
                for (Record r : new ArrayList<>(from.items)) {
                    Record copy = GSON.fromJson(GSON.toJson(r), Record.class);
                    copy.id = "r" + (++s.seq);
                    to.items.add(copy);
                }
                return ok(null);
            }
            case "start_sharing_gem_with_user": {
                Gem g = ownGem(s, caller);
                String email = param("other_user_email").trim();
                if (email.equalsIgnoreCase(s.emails.get(caller))) throw new Failure("You cannot share a gem with yourself");
                if (shareOf(s, g.id) != null) throw new Failure("This gem is already shared");
                s.shares.removeIf(sh -> sh.gem.equals(g.id));
                Share sh = new Share();
                sh.id = "s" + (++s.seq);
                sh.gem = g.id;
                sh.owner = caller;
                sh.email = email;
                s.shares.add(sh);
                for (Map.Entry<String, String> e : s.emails.entrySet())
                    if (email.equalsIgnoreCase(e.getValue())) push(s, e.getKey(), "start_sharing_gem_with_user", g, "A gem is shared with you");
                return ok(null);
            }
            case "stop_sharing": {
                Share sh = share(s);
                if (!caller.equals(sh.owner) && !caller.equals(sh.peer)) throw new Failure("Unknown sharing request");
                s.shares.remove(sh);
                return ok(null);
            }
            case "turn_sharing_notifications": {
                Share sh = share(s);
                if (!caller.equals(sh.owner) && !caller.equals(sh.peer)) throw new Failure("Unknown sharing request");
                sh.notify = Boolean.parseBoolean(param("sharing_notification_sound_on_or_off"));
                return ok(null);
            }
            case "get_list_of_shared_gems": {
                List<Map<String, Object>> owned = new ArrayList<>(), notOwned = new ArrayList<>();
                for (Share sh : s.shares) {
                    Gem g = s.gems.get(sh.gem);
                    boolean own = caller.equals(sh.owner);
                    if (!sh.accepted || g == null || (!own && !caller.equals(sh.peer))) continue;
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("gem_id", g.id);
                    m.put("gem_name", g.name != null ? g.name : g.id);
                    m.put("owner", own);
                    m.put("shared_with", own ? sh.email : s.emails.get(sh.owner));
                    (own ? owned : notOwned).add(m);
                }
                Map<String, Object> items = new LinkedHashMap<>();
                items.put("owner", owned);
                items.put("not_owner", notOwned);
                return ok(items);
            }
            case "get_pending_sharing_requests":
                return ok(pending(s, caller));
            case "accept_sharing_request": case "deny_sharing_request": {
                Share sh = share(s);
                if (sh.accepted || !sh.email.equalsIgnoreCase(s.emails.get(caller))) throw new Failure("Unknown sharing request");
                if (op.startsWith("accept")) {
                    sh.accepted = true;
                    sh.peer = caller;
                } else s.shares.remove(sh);
                return ok(pending(s, caller));
            }
            default:
                throw new Failure("Unknown operation " + op);
        }
    }

    private Gem gem(Store s) {
        String id = param("gem_id");
        Gem g = s.gems.get(id);
        if (g == null) throw new Failure("Unknown gem " + id);
        return g;
    }

    private Gem ownGem(Store s, String caller) {
        Gem g = gem(s);
        if (!caller.equals(g.owner)) throw new Failure("Only the gem's owner can do this");
        return g;
    }

    private Gem writableGem(Store s, String caller) {
        Gem g = gem(s);
        if (!canWrite(s, g, caller)) throw new Failure("This gem belongs to another user");
        return g;
    }

    /** The first user to write to a gem owns it. */
    private static Gem newGem(Store s, String id, String caller) {
        Gem g = new Gem();
        g.id = id;
        g.owner = caller;
        s.gems.put(id, g);
        return g;
    }

    private static boolean canWrite(Store s, Gem g, String caller) {
        Share sh = shareOf(s, g.id);
        return caller.equals(g.owner) || (sh != null && caller.equals(sh.peer));
    }

    private Record record(Gem g) {
        String id = param("record_id");
        for (Record r : g.items) if (id.equals(r.id)) return r;
        throw new Failure("Unknown record " + id);
    }

    private int index(String key, int size) {
        try {
            int i = Integer.parseInt(param(key));
            if (i >= 0 && i < size) return i;
        } catch (NumberFormatException ignored) { }
        throw new Failure("Unknown record at " + key);
    }

    private static Share shareOf(Store s, String gemId) {
        for (Share sh : s.shares) if (sh.accepted && sh.gem.equals(gemId)) return sh;
        return null;
    }

    private Share share(Store s) {
        String id = param("sharing_request_id");
        for (Share sh : s.shares) if (sh.id.equals(id)) return sh;
        throw new Failure("Unknown sharing request " + id);
    }

    private static List<Map<String, Object>> pending(Store s, String caller) {
        List<Map<String, Object>> list = new ArrayList<>();
        String email = s.emails.get(caller);
        for (Share sh : s.shares) {
            Gem g = s.gems.get(sh.gem);
            if (sh.accepted || g == null || !sh.email.equalsIgnoreCase(email)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("request_id", sh.id);
            m.put("owner_user_email", s.emails.get(sh.owner));
            m.put("gem_name", g.name != null ? g.name : g.id);
            list.add(m);
        }
        return list;
    }

    // Publishes to the user's interest, formatted and hashed as the app's Util.toPusherInterestId does.
    private void push(Store s, String userId, String type, Gem g, String body) {
        if (userId == null) return;
        int template = mContext.getResources().getIdentifier("pusher_interest_template", "string", mContext.getPackageName());
        String interest = mContext.getString(template, userId.toLowerCase(Locale.US));
        try {
            for (int i = 0; i < 3; i++) {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(interest.getBytes(StandardCharsets.US_ASCII)))
                    hex.append(String.format("%02x", b));
                interest = hex.toString();
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        Map<String, String> data = new HashMap<>();
        data.put("push_type", type);
        data.put("gem_id", g.id);
        PushNotifications.publish(interest, data, g.name != null ? g.name : g.id, body);
    }
}
