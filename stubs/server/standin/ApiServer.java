package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the app's own API server, which can't be had: a JDK HttpServer on 127.0.0.1:8765
 * (the app's api_base_url is {@link #API}, its web_base_url {@link #WEB}), keeping its state in
 * memory, seeded from stubs/server/seed.json (read relative to the project root). Serves the API
 * under /api/, plain web pages under / and files under /resources/. Requests for one user carry
 * the API-TOKEN that sign-in hands out; a wrong password or unknown token gets HTTP 401 with
 * {"error": "..."}. Premium comes only from the users' records: nothing here grants it.
 */
public final class ApiServer {

    public static final int PORT = 8765;
    public static final String WEB = "http://localhost:" + PORT;
    public static final String API = WEB + "/api";

    private static final String SEED = System.getProperty("standin.seed", "stubs/server/seed.json");
    private static final Path FILES = Path.of("stubs/server/resources").toAbsolutePath();
    private static final String[] TABLES = {"users", "muscle_groups", "exercises", "plans", "workouts", "user_plans", "events",
            "favorites", "conversations", "notifications", "groups", "gyms", "badges"};
    private static final String[] WORKOUT_KEYS = {"name", "notes", "workout_date", "logged_at", "time_zone", "provider",
            "user_plan_id", "body_weight", "total_workout_time", "entry_type", "score_type", "time_limit", "score_value",
            "score_value_two", "instructions", "rx", "plan_workout_id", "gym_id", "mood", "buddys"};
    private static final String[] USER_KEYS = {"rk_id", "privacy_level", "first_name", "last_name", "nickname", "gender",
            "zip_code", "about_me", "time_zone", "rk_access_token", "uses_metric", "receive_newsletter", "birthdate"};
    private static final String[] PRIVATE_USER_KEYS = {"email", "zip_code", "rk_id", "rk_access_token", "birthdate"};

    private static final String JVM_KEY = "standin.jvm";
    private static final String RELEASE = "/standin/release";
    private static ApiServer instance;

    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, Map<Long, JSONObject>> db = new HashMap<>();
    private final Map<Long, JSONObject> planWorkouts = new HashMap<>();
    private final Map<Long, byte[]> images = new HashMap<>();
    private final List<String> passwordResets = new ArrayList<>();
    private JSONObject seed;
    private long nextId;
    private HttpServer http;

    // region Lifecycle and what tests may read

    /**
     * Starts the server once per JVM and returns it. When another process holds the port (another
     * test run on this machine), waits until it is free (at most ten minutes). When this JVM holds
     * it through another class loader (a second Robolectric sandbox), that server lets it go.
     */
    public static synchronized ApiServer start() {
        if (instance == null) {
            instance = new ApiServer();
            instance.reset();
        }
        if (instance.http == null) {
            instance.bind();
        }
        return instance;
    }

    /** Stops the server and frees the port; a later start() builds a new one from the seed. */
    public void stop() {
        synchronized (ApiServer.class) {
            if (this.http != null) {
                this.http.stop(0);
            }
            instance = null;
        }
    }

    /** Puts every record back as the seed has it. Sessions of users the seed holds stay valid. */
    public synchronized ApiServer reset() {
        try {
            this.seed = JSON.parseObject(Files.readString(Path.of(SEED)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.nextId = 1000;
        this.db.clear();
        this.planWorkouts.clear();
        this.images.clear();
        this.passwordResets.clear();
        for (String name : TABLES) {
            Map<Long, JSONObject> table = new LinkedHashMap<>();
            JSONArray rows = this.seed.getJSONArray(name);
            for (int i = 0; rows != null && i < rows.size(); i++) {
                table.put(id(rows.getJSONObject(i)), rows.getJSONObject(i));
            }
            this.db.put(name, table);
        }
        this.tokens.values().retainAll(t("users").keySet());
        seedDerivedFields();
        return this;
    }

    /** A copy of one table's records as the server holds them (e.g. "users", "events", "favorites"). */
    public synchronized List<JSONObject> records(String table) {
        return copy(new ArrayList<>(t(table).values()));
    }

    /** The user with this email as GET users/{id} shows it to that user (no token); null if none. */
    public synchronized JSONObject user(String email) {
        JSONObject user = userByEmail(email);
        return user == null ? null : copy(userJson(user, true));
    }

    /** A logged workout with its computed totals and points as GET workouts/{id} sends it; null if none. */
    public synchronized JSONObject workout(long id) {
        JSONObject workout = t("workouts").get(id);
        return workout == null ? null : copy(workoutJson(workout, true));
    }

    /** Every calendar event of a user (logged, scheduled, links) as GET calendar sends them. */
    public synchronized List<JSONObject> events(long userId) {
        return copy(calendar(List.of(userId)));
    }

    /** For a test's own call only: the user's premium membership, as the real server's billing would set it. */
    public synchronized void setPremium(String email, boolean premium) {
        userByEmail(email).put("premium", premium);
    }

    /** The emails a password reset was asked for since the last reset(). */
    public synchronized List<String> passwordResets() {
        return new ArrayList<>(this.passwordResets);
    }

    // endregion

    // region Endpoints (paths relative to /api/)

    private ApiServer() {
        // Sign-in, sign-up, password recovery, users and their settings
        on("POST", "users/sign_in", r -> {
            JSONObject in = r.in("user");
            if (in.getString("fb_auth_token") != null) {
                throw fail(401, "Facebook sign-in is not available.");
            }
            JSONObject user = userByEmail(in.getString("email"));
            if (user == null || !user.getString("password").equals(in.getString("password"))) {
                throw fail(401, "Invalid email or password.");
            }
            return self(user, issueToken(user));
        });
        on("POST", "users", r -> {
            if (!this.seed.getJSONObject("settings").getBooleanValue("allow_registration")) {
                throw fail(403, "Registration is closed.");
            }
            JSONObject in = r.in("user");
            String email = text(in.getString("email")).trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw fail(422, "Email is invalid.");
            }
            if (userByEmail(email) != null) {
                throw fail(422, "Email has already been taken.");
            }
            if (text(in.getString("password")).isEmpty()) {
                throw fail(422, "Password can't be blank.");
            }
            if (text(in.getString("nickname")).trim().isEmpty()) {
                throw fail(422, "Nickname can't be blank.");
            }
            JSONObject user = obj("id", this.nextId++, "email", email, "password", in.getString("password"),
                    "nickname", in.getString("nickname").trim(), "created_at", now(), "updated_at", now(), "privacy_level", 1,
                    "trainer_ids", new JSONArray(), "settings", copy(this.seed.getJSONObject("user_settings")));
            t("users").put(id(user), user);
            return self(user, issueToken(user));
        });
        on("POST", "users/password", r -> {
            JSONObject user = userByEmail(r.p("email"));
            if (user == null) {
                return obj("success", 0, "error", "No account uses that email.");
            }
            this.passwordResets.add(user.getString("email"));
            return obj("success", 1);
        });
        on("POST", "users/start_trial", r -> {
            me(r);
            throw fail(403, "Trials are not available.");
        });
        on("GET", "users", r -> {
            JSONObject me = me(r);
            String term = text(r.p("search") != null ? r.p("search") : r.p("term")).toLowerCase();
            JSONArray out = new JSONArray();
            for (JSONObject user : t("users").values()) {
                String name = displayName(user);
                if (id(user) != id(me) && (name + " " + user.getString("nickname")).toLowerCase().contains(term)) {
                    JSONObject o = userJson(user, false);
                    o.put("term", name);
                    o.put("image", text(user.getString("profile_image")));
                    o.put("slug", user.getString("nickname"));
                    out.add(o);
                }
            }
            return out;
        });
        on("GET", "users/settings", r -> me(r).getJSONObject("settings"));
        on("PUT", "users/settings", r -> {
            JSONObject settings = me(r).getJSONObject("settings");
            Map<String, Object> in = new HashMap<>(r.query);
            in.putAll(r.in("settings"));
            for (Map.Entry<String, Object> entry : in.entrySet()) {
                Object v = entry.getValue();
                if (v instanceof Boolean || v instanceof Number || v instanceof String) {
                    boolean on = v instanceof Number ? ((Number) v).doubleValue() != 0 : v.toString().matches("(?i)1|true");
                    settings.put(entry.getKey(), on ? 1 : 0);
                }
            }
            JSONObject out = shallow(settings);
            out.put("success", 1);
            return out;
        });
        on("GET", "users/([^/]+)", r -> {
            JSONObject me = me(r);
            JSONObject user = find("users", r.g(1), "nickname", "User not found.");
            return id(user) == id(me) ? self(user, r.token) : userJson(user, false);
        });
        on("PUT", "users/(\\d+)", r -> {
            JSONObject me = me(r);
            if (r.id(1) != id(me)) {
                throw fail(403, "You can only change your own account.");
            }
            byte[] image = r.parts.get("user[profile_image]");
            if (image != null) {
                this.images.put(id(me), image);
                me.put("profile_image", WEB + "/resources/uploads/user-" + id(me) + ".png?v=" + this.nextId++);
            }
            JSONObject in = r.in("user");
            for (String key : USER_KEYS) {
                if (in.containsKey(key)) {
                    me.put(key, in.get(key));
                }
            }
            me.put("updated_at", now());
            return self(me, r.token);
        });
        on("DELETE", "users/(\\d+)", r -> {
            JSONObject me = me(r);
            if (r.id(1) != id(me)) {
                throw fail(403, "You can only delete your own account.");
            }
            long id = id(me);
            t("users").remove(id);
            this.tokens.values().removeIf(v -> v == id);
            t("workouts").values().removeIf(w -> w.getLongValue("user_id") == id);
            t("events").values().removeIf(e -> e.getLongValue("owner_id") == id);
            t("favorites").values().removeIf(f -> f.getLongValue("user_id") == id);
            t("user_plans").values().removeIf(p -> p.getLongValue("user_id") == id);
            t("notifications").values().removeIf(n -> n.getLongValue("user_id") == id);
            return obj("success", 1);
        });
        on("GET", "users/(\\d+)/workout_exercises", r -> {
            JSONObject user = forUser(me(r), r.g(1));
            String exerciseId = r.p("exercise_id");
            int per = (int) number(r.p("per"), 20);
            List<JSONObject> workouts = workoutsOf(id(user));
            if (text(r.p("q[s]")).endsWith("asc")) {
                Collections.reverse(workouts);
            }
            JSONArray out = new JSONArray();
            for (JSONObject workout : workouts) {
                JSONObject json = workoutJson(workout, true);
                for (Object block : array(json, "blocks")) {
                    for (Object o : array((JSONObject) block, "exercises")) {
                        JSONObject exercise = (JSONObject) o;
                        if (out.size() < per && (exerciseId == null || exerciseId.equals(exercise.getString("exercise_id")))) {
                            exercise.put("workout_date", json.get("workout_date"));
                            out.add(exercise);
                        }
                    }
                }
            }
            return out;
        });

        // App settings and the catalog: exercises, muscle groups, plans, badges, gyms, groups, sync
        on("GET", "settings", r -> this.seed.getJSONObject("settings"));
        on("GET", "exercises", r -> {
            optMe(r);
            return new JSONArray(new ArrayList<>(t("exercises").values()));
        });
        on("GET", "exercises/([^/]+)", r -> {
            optMe(r);
            return find("exercises", r.g(1), "cached_slug", "Exercise not found.");
        });
        on("GET", "muscle_groups", r -> {
            optMe(r);
            return new JSONArray(new ArrayList<>(t("muscle_groups").values()));
        });
        on("GET", "workout-plans", r -> {
            optMe(r);
            JSONArray out = new JSONArray();
            for (JSONObject plan : t("plans").values()) {
                if (!"true".equals(r.p("featured")) || plan.getBooleanValue("featured")) {
                    JSONObject summary = shallow(plan);
                    summary.remove("workouts");
                    out.add(summary);
                }
            }
            return out;
        });
        on("GET", "workout-plans/([^/]+)", r -> {
            optMe(r);
            return find("plans", r.g(1), "slug", "Workout plan not found.");
        });
        on("GET", "plan_workouts/(\\d+)", r -> {
            optMe(r);
            return planWorkout(r.id(1));
        });
        on("GET", "badges", r -> new JSONArray(new ArrayList<>(t("badges").values())));
        on("GET", "gyms/search", r -> {
            String term = text(r.p("term")).toLowerCase();
            JSONArray gyms = new JSONArray();
            for (JSONObject gym : t("gyms").values()) {
                String summary = gym.getString("name") + ", " + gym.getString("city");
                if (summary.toLowerCase().contains(term)) {
                    gyms.add(obj("id", "" + id(gym), "term", summary, "name", gym.getString("name"), "city", gym.getString("city")));
                }
            }
            return obj("results", obj("gym", gyms));
        });
        on("GET", "groups", r -> {
            JSONObject me = optMe(r);
            boolean mine = "true".equals(r.p("for_user"));
            if (mine && me == null) {
                throw fail(401, "You need to sign in first.");
            }
            JSONArray out = new JSONArray();
            for (JSONObject group : t("groups").values()) {
                if (mine ? longs(group, "member_ids").contains(id(me)) : group.getBooleanValue("public")) {
                    JSONObject o = shallow(group);
                    o.remove("member_ids");
                    o.put("member_count", longs(group, "member_ids").size());
                    out.add(o);
                }
            }
            return out;
        });
        on("GET", "sync", r -> {
            JSONObject me = me(r);
            long since = number(r.p("if-modified-since"), 0);
            JSONArray workouts = new JSONArray();
            for (JSONObject workout : workoutsOf(id(me))) {
                if (workout.getLongValue("updated_at") > since) {
                    workouts.add(id(workout));
                }
            }
            return obj("exercises", changedSince("exercises", since), "plans", changedSince("plans", since), "workouts", workouts);
        });

        // The user's plans
        on("GET", "user_plans", r -> {
            JSONObject user = forUser(me(r), r.p("user_id"));
            JSONArray out = new JSONArray();
            for (JSONObject plan : t("user_plans").values()) {
                if (plan.getLongValue("user_id") == id(user) && (!"true".equals(r.p("current")) || plan.getBooleanValue("active"))) {
                    out.add(plan);
                }
            }
            return out;
        });
        on("POST", "user_plans", r -> startPlan(me(r), r.in("user_plan"), r.body.getBooleanValue("workout_reminders")));
        on("DELETE", "user_plans/(\\d+)", r -> {
            JSONObject me = me(r);
            JSONObject plan = t("user_plans").get(r.id(1));
            if (plan == null || plan.getLongValue("user_id") != id(me)) {
                throw fail(404, "Plan not found.");
            }
            stopPlan(plan);
            return obj("success", 1);
        });

        // Calendar
        on("GET", "calendar", r -> {
            JSONObject me = me(r);
            Set<Long> owners = new HashSet<>(List.of(id(forUser(me, r.p("user_id")))));
            if ("true".equals(r.p("q[platform]")) && me.getBooleanValue("is_trainer")) {
                for (JSONObject client : clients(me)) {
                    owners.add(id(client));
                }
            }
            long start = r.p("start") == null ? Long.MIN_VALUE : time(r.p("start"));
            long end = r.p("end") == null ? Long.MAX_VALUE : time(r.p("end"));
            List<String> affinities = List.of(text(r.p("affinity")).split(","));
            JSONArray out = new JSONArray();
            for (JSONObject event : calendar(owners)) {
                long date = event.getLongValue("date");
                if (date >= start && date < end && (r.p("affinity") == null || affinities.contains(event.getString("affinity")))) {
                    if (event.getLongValue("owner_id") != id(me)) {
                        event.put("actions", new JSONObject());
                    }
                    out.add(event);
                }
            }
            return out;
        });
        on("POST", "calendar/add", r -> {
            JSONObject me = me(r);
            JSONObject owner = forUser(me, r.p("user_id"));
            if (!"workout".equals(r.p("type"))) {
                throw fail(422, "Only plan workouts can be scheduled.");
            }
            JSONObject planWorkout = planWorkout(number(r.p("id"), 0));
            requirePremiumFor(owner, t("plans").get(planWorkout.getLongValue("workout_plan_id")));
            JSONObject event = obj("id", this.nextId++, "owner_id", id(owner), "type", "workout", "plan_workout_id",
                    id(planWorkout), "date", day(r.p("date"), today()));
            t("events").put(id(event), event);
            return eventJson(event);
        });
        on("PUT", "calendar/move", r -> {
            JSONObject target = calendarTarget(me(r), r);
            long date = day(r.p("date"), -1);
            if (date < 0) {
                throw fail(422, "Date is invalid.");
            }
            target.put(target.containsKey("workout_date") ? "workout_date" : "date", date);
            target.put("updated_at", now());
            return obj("success", 1);
        });
        on("DELETE", "calendar/remove", r -> {
            JSONObject target = calendarTarget(me(r), r);
            if (target.containsKey("workout_date")) {
                t("workouts").remove(id(target));
                t("favorites").values().removeIf(f -> "Workout".equals(f.getString("favoriteable_type")) && f.getLongValue("favoriteable_id") == id(target));
            } else {
                t("events").remove(id(target));
            }
            return obj("success", 1);
        });

        // Logged workouts
        on("GET", "workouts", r -> {
            JSONObject me = me(r);
            List<JSONObject> workouts = new ArrayList<>();
            if (r.p("with_ids") != null) {
                for (String id : r.p("with_ids").split(",")) {
                    JSONObject workout = t("workouts").get(number(id.trim(), 0));
                    if (workout != null && canAccess(me, workout.getLongValue("user_id"))) {
                        workouts.add(workout);
                    }
                }
            } else {
                workouts = workoutsOf(id(forUser(me, r.p("user_id"))));
            }
            int per = "true".equals(r.p("fetch_all")) ? Integer.MAX_VALUE : (int) number(r.p("per"), 30);
            long from = (number(r.p("page"), 1) - 1) * (long) per;
            JSONArray out = new JSONArray();
            for (int i = (int) Math.min(from, workouts.size()); i < workouts.size() && out.size() < per; i++) {
                out.add(workoutJson(workouts.get(i), true));
            }
            return out;
        });
        on("GET", "workouts/(\\d+)", r -> workoutJson(workoutFor(me(r), r.id(1)), true));
        on("POST", "workouts", r -> {
            JSONObject me = me(r);
            JSONObject in = r.in("workout");
            long owner = in.getLongValue("user_id") > 0 ? in.getLongValue("user_id") : id(me);
            forUser(me, "" + owner);
            JSONObject workout = obj("id", this.nextId++, "user_id", owner, "created_at", now());
            t("workouts").put(id(workout), applyWorkout(workout, in));
            afterWorkoutSaved(me, workout, in, true);
            return workoutJson(workout, true);
        });
        on("PUT", "workouts/(\\d+)", r -> {
            JSONObject me = me(r);
            JSONObject workout = workoutFor(me, r.id(1));
            JSONObject in = r.in("workout");
            applyWorkout(workout, in);
            afterWorkoutSaved(me, workout, in, false);
            return workoutJson(workout, true);
        });

        // Favorites
        on("GET", "favorites", r -> {
            JSONObject me = me(r);
            JSONArray out = new JSONArray();
            for (JSONObject favorite : t("favorites").values()) {
                if (favorite.getLongValue("user_id") == id(me)
                        && (r.p("type") == null || favorite.getString("favoriteable_type").equalsIgnoreCase(r.p("type")))) {
                    out.add(favorite);
                }
            }
            return out;
        });
        on("POST", "favorites", r -> {
            JSONObject me = me(r);
            String type = text(r.p("favorite_type")).toLowerCase();
            long target;
            if (type.equals("exercise")) {
                target = id(find("exercises", text(r.p("favorite_id")), "cached_slug", "Exercise not found."));
            } else if (type.equals("workout")) {
                target = id(workoutFor(me, number(r.p("favorite_id"), 0)));
            } else {
                throw fail(422, "Favorite type must be workout or exercise.");
            }
            type = type.equals("exercise") ? "Exercise" : "Workout";
            setFavorite(id(me), type, target, true);
            return favorite(id(me), type, target);
        });
        on("DELETE", "favorites/(\\d+)", r -> {
            JSONObject favorite = t("favorites").get(r.id(1));
            if (favorite == null || favorite.getLongValue("user_id") != id(me(r))) {
                throw fail(404, "Favorite not found.");
            }
            t("favorites").remove(id(favorite));
            return obj("success", 1);
        });

        // Trainer and messaging
        on("GET", "clients", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject client : clients(me(r))) {
                out.add(obj("id", id(client), "user_id", id(client), "name", displayName(client), "first_name", client.getString("first_name"),
                        "last_name", client.getString("last_name"), "nickname", client.getString("nickname"),
                        "profile_image", text(client.getString("profile_image"))));
            }
            return out;
        });
        on("GET", "recipients", r -> {
            JSONObject me = me(r);
            List<JSONObject> people = new ArrayList<>();
            if (me.getBooleanValue("is_trainer")) {
                people.addAll(clients(me));
            } else {
                for (Long id : trainersOf(me)) {
                    if (t("users").containsKey(id)) {
                        people.add(t("users").get(id));
                    }
                }
            }
            JSONArray out = new JSONArray();
            for (JSONObject person : people) {
                out.add(obj("id", "" + id(person), "name", displayName(person)));
            }
            return out;
        });
        on("GET", "conversations", r -> {
            JSONObject me = me(r);
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject conversation : t("conversations").values()) {
                if (longs(conversation, "participants").contains(id(me))) {
                    mine.add(conversationJson(conversation));
                }
            }
            mine.sort(Comparator.comparingLong(c -> -c.getLongValue("updated_at")));
            return new JSONArray(new ArrayList<>(mine));
        });
        on("GET", "conversations/(\\d+)", r -> conversationJson(conversationFor(me(r), r.id(1))));
        on("DELETE", "conversations/(\\d+)", r -> {
            t("conversations").remove(id(conversationFor(me(r), r.id(1))));
            return obj("success", 1);
        });
        on("POST", "messages", r -> postMessage(me(r), r.in("message")));
        on("GET", "notifications", r -> {
            JSONObject me = me(r);
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject notification : t("notifications").values()) {
                if (notification.getLongValue("user_id") == id(me)) {
                    JSONObject o = shallow(notification);
                    o.put("link", absolute(notification.getString("link")));
                    mine.add(o);
                }
            }
            mine.sort(Comparator.comparingLong(n -> -n.getLongValue("time")));
            return new JSONArray(new ArrayList<>(mine));
        });
        on("PUT", "notifications/read", r -> {
            JSONObject me = me(r);
            long from = number(r.p("from"), Long.MIN_VALUE);
            long to = number(r.p("to"), Long.MAX_VALUE);
            int unread = 0;
            for (JSONObject notification : t("notifications").values()) {
                if (notification.getLongValue("user_id") == id(me)) {
                    long time = notification.getLongValue("time");
                    if (time >= from && time <= to) {
                        notification.put("read", true);
                    }
                    unread += notification.getBooleanValue("read") ? 0 : 1;
                }
            }
            return obj("success", 1, "unread", unread);
        });
    }

    // endregion

    // region Users

    private JSONObject self(JSONObject user, String token) {
        JSONObject out = userJson(user, true);
        out.put("auth_token", token);
        return out;
    }

    /** A user record as the app reads it: without the password, with stats, level, rank and badges. */
    private JSONObject userJson(JSONObject user, boolean self) {
        JSONObject out = shallow(user);
        out.remove("password");
        out.remove("settings");
        if (!self) {
            for (String key : PRIVATE_USER_KEYS) {
                out.remove(key);
            }
        }
        JSONObject stats = stats(id(user));
        out.putAll(stats);
        long points = stats.getLongValue("points");
        out.put("level", 1 + points / Scoring.POINTS_PER_LEVEL);
        out.put("points_until_next_level", Scoring.POINTS_PER_LEVEL - points % Scoring.POINTS_PER_LEVEL);
        out.put("level_completion", (points % Scoring.POINTS_PER_LEVEL) / (float) Scoring.POINTS_PER_LEVEL);
        long rank = 1;
        for (JSONObject other : t("users").values()) {
            rank += stats(id(other)).getLongValue("points") > points ? 1 : 0;
        }
        out.put("rank", rank);
        JSONArray badges = new JSONArray(new ArrayList<>(longs(user, "badges")));
        for (JSONObject badge : t("badges").values()) {
            if (stats.getLongValue("num_workouts") >= badge.getLongValue("workouts") && !badges.contains(id(badge))) {
                badges.add(id(badge));
            }
        }
        out.put("badges", badges);
        out.put("last_badge_id", badges.isEmpty() ? 0 : badges.get(badges.size() - 1));
        out.put("premium", user.getBooleanValue("premium"));
        return out;
    }

    /** num_workouts, points, total_weight (lbs), total_cardio (feet) and total_calories of a user's workouts. */
    private JSONObject stats(long userId) {
        long count = 0, points = 0, calories = 0;
        double weight = 0, cardio = 0;
        for (JSONObject workout : workoutsOf(userId)) {
            JSONObject json = workoutJson(workout, false);
            count++;
            points += json.getLongValue("total_points");
            weight += json.getDoubleValue("total_weight");
            cardio += json.getDoubleValue("total_distance");
            calories += json.getLongValue("total_calories");
        }
        return obj("num_workouts", count, "points", points, "total_weight", Math.round(weight), "total_cardio", Math.round(cardio),
                "total_calories", calories);
    }

    private JSONObject me(Req r) {
        JSONObject me = optMe(r);
        if (me == null) {
            throw fail(401, "You need to sign in first.");
        }
        return me;
    }

    private JSONObject optMe(Req r) {
        if (r.token == null || r.token.isEmpty()) {
            return null;
        }
        Long id = this.tokens.get(r.token);
        if (id == null || !t("users").containsKey(id)) {
            throw fail(401, "Invalid API token.");
        }
        return t("users").get(id);
    }

    private String issueToken(JSONObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        this.tokens.put(token, id(user));
        return token;
    }

    private JSONObject userByEmail(String email) {
        for (JSONObject user : t("users").values()) {
            if (user.getString("email").equalsIgnoreCase(text(email).trim())) {
                return user;
            }
        }
        return null;
    }

    /** The trainers a user has; none listed means the default trainer, as the app assumes. */
    private List<Long> trainersOf(JSONObject user) {
        List<Long> trainers = longs(user, "trainer_ids");
        return trainers.isEmpty() ? List.of(this.seed.getLong("default_trainer_id")) : trainers;
    }

    private List<JSONObject> clients(JSONObject trainer) {
        List<JSONObject> clients = new ArrayList<>();
        for (JSONObject user : t("users").values()) {
            if (id(user) != id(trainer) && trainersOf(user).contains(id(trainer))) {
                clients.add(user);
            }
        }
        return clients;
    }

    /** A user may act for themself and a trainer for their clients. */
    private boolean canAccess(JSONObject me, long userId) {
        JSONObject user = t("users").get(userId);
        return userId == id(me) || (user != null && trainersOf(user).contains(id(me)));
    }

    /** The user an id parameter names (me when absent), if I may act for them. */
    private JSONObject forUser(JSONObject me, String userId) {
        if (userId == null || userId.isEmpty()) {
            return me;
        }
        JSONObject user = t("users").get(number(userId, 0));
        if (user == null) {
            throw fail(404, "User not found.");
        }
        if (!canAccess(me, id(user))) {
            throw fail(403, "You can't see this user's records.");
        }
        return user;
    }

    private static String displayName(JSONObject user) {
        String name = (text(user.getString("first_name")) + " " + text(user.getString("last_name"))).trim();
        return name.isEmpty() ? text(user.getString("nickname")) : name;
    }

    private void requirePremiumFor(JSONObject user, JSONObject plan) {
        if (plan != null && plan.getBooleanValue("premium") && !user.getBooleanValue("premium")) {
            throw fail(403, "This plan needs a premium membership.");
        }
    }

    private void notify(long userId, String text, String link) {
        JSONObject notification = obj("id", this.nextId++, "user_id", userId, "time", now(), "text", text, "link", link,
                "read", false, "image", "");
        t("notifications").put(id(notification), notification);
    }

    // endregion

    // region Workouts

    /** Writes the app's workout JSON (the "workout" of POST/PUT workouts) into a record; absent keys stay. */
    private JSONObject applyWorkout(JSONObject workout, JSONObject in) {
        for (String key : WORKOUT_KEYS) {
            if (in.containsKey(key)) {
                workout.put(key, in.get(key));
            }
        }
        if (in.containsKey("blocks_attributes")) {
            JSONArray blocks = new JSONArray();
            for (Object b : array(in, "blocks_attributes")) {
                JSONObject block = pick((JSONObject) b, "name", "rounds", "time", "block_type", "instructions", "save_metric", "plan_block_id");
                JSONArray exercises = new JSONArray();
                for (Object e : array((JSONObject) b, "exercises_attributes")) {
                    JSONObject exercise = pick((JSONObject) e, "exercise_id", "notes", "rest", "fields", "calories", "instructions",
                            "save_metric", "plan_exercise_id");
                    JSONArray sets = new JSONArray();
                    for (Object s : array((JSONObject) e, "workout_exercise_sets_attributes")) {
                        JSONObject set = pick((JSONObject) s, "reps", "weight", "time", "distance", "distance_measurement");
                        set.put("index", sets.size());
                        sets.add(set);
                    }
                    exercise.put("workout_exercise_sets", sets);
                    exercises.add(exercise);
                }
                block.put("exercises", exercises);
                blocks.add(block);
            }
            workout.put("blocks", blocks);
        }
        workout.putIfAbsent("workout_date", today());
        workout.putIfAbsent("logged_at", now());
        workout.putIfAbsent("name", "Workout");
        workout.putIfAbsent("entry_type", "block");
        workout.put("updated_at", now());
        return workout;
    }

    private void afterWorkoutSaved(JSONObject me, JSONObject workout, JSONObject in, boolean created) {
        long owner = workout.getLongValue("user_id");
        if (in.containsKey("favorite")) {
            setFavorite(owner, "Workout", id(workout), in.getBooleanValue("favorite"));
        }
        long planWorkoutId = workout.getLongValue("plan_workout_id");
        if (created && planWorkoutId > 0) {
            t("events").values().removeIf(e -> e.getLongValue("owner_id") == owner && e.getLongValue("plan_workout_id") == planWorkoutId
                    && e.getLongValue("date") == workout.getLongValue("workout_date"));
        }
        if (created && owner != id(me)) {
            notify(owner, displayName(me) + " logged \"" + workout.getString("name") + "\" for you", "/workouts/" + id(workout));
        }
    }

    /**
     * A workout as GET workouts/{id} sends it: per set its points (and with records, whether it beat
     * the user's (pr) or everyone's (sr) best), per exercise and for the workout the totals and
     * points by the app's rules (Scoring).
     */
    private JSONObject workoutJson(JSONObject workout, boolean records) {
        JSONObject out = shallow(workout);
        long owner = workout.getLongValue("user_id");
        JSONObject user = t("users").get(owner);
        long userWeight = user == null ? 0 : user.getLongValue("weight");
        long points = Scoring.WORKOUT_BASE_POINTS, calories = 0;
        double weight = 0, distance = 0;
        JSONArray blocks = new JSONArray();
        for (Object b : array(workout, "blocks")) {
            JSONObject block = shallow((JSONObject) b);
            if (text(block.getString("block_type")).isEmpty()) {
                block.put("block_type", "normal");
            }
            JSONArray exercises = new JSONArray();
            for (Object e : array(block, "exercises")) {
                JSONObject exercise = shallow((JSONObject) e);
                long exerciseId = exercise.getLongValue("exercise_id");
                JSONObject catalog = t("exercises").get(exerciseId);
                Long difficulty = catalog == null ? null : catalog.getLong("difficulty_level_id");
                JSONArray setsIn = array(exercise, "workout_exercise_sets");
                JSONArray sets = new JSONArray();
                long exercisePoints = Scoring.EXERCISE_BASE_POINTS, reps = 0, time = 0;
                double exerciseWeight = 0, exerciseDistance = 0;
                long[] setReps = new long[setsIn.size()];
                double[] setTimes = new double[setsIn.size()];
                for (int i = 0; i < setsIn.size(); i++) {
                    JSONObject set = shallow(setsIn.getJSONObject(i));
                    long r = set.getLongValue("reps");
                    double t = set.getDoubleValue("time");
                    double d = Scoring.roundDistance(set.getDoubleValue("distance"));
                    double w = set.getDoubleValue("weight");
                    long setPoints = Scoring.setPoints(r, w, t, d, difficulty);
                    set.put("points", setPoints);
                    if (records) {
                        set.put("pr", isRecord(owner, exerciseId, id(workout), set));
                        set.put("sr", isRecord(0, exerciseId, id(workout), set));
                    }
                    exercisePoints += setPoints;
                    reps += r;
                    time = (long) (time + t);
                    exerciseWeight += w * Scoring.repMultiplier(r);
                    exerciseDistance += d * Scoring.repMultiplier(r);
                    setReps[i] = r;
                    setTimes[i] = t;
                    sets.add(set);
                }
                long exerciseCalories = exercise.containsKey("calories") ? exercise.getLongValue("calories")
                        : Scoring.calories(setReps, setTimes, catalog == null ? null : catalog.getInteger("average_rep_time"), difficulty, userWeight);
                exercise.put("workout_exercise_sets", sets);
                exercise.put("workout_id", id(workout));
                exercise.put("name", catalog == null ? "" : catalog.getString("name"));
                exercise.putIfAbsent("fields", new JSONArray());
                exercise.putIfAbsent("notes", "");
                exercise.putIfAbsent("instructions", "");
                exercise.put("total_points", exercisePoints);
                exercise.put("total_reps", reps);
                exercise.put("total_time", time);
                exercise.put("total_weight", exerciseWeight);
                exercise.put("total_distance", exerciseDistance);
                exercise.put("total_calories", exerciseCalories);
                exercise.put("created_at", workout.get("created_at"));
                exercise.put("updated_at", workout.get("updated_at"));
                points += exercisePoints;
                weight += exerciseWeight;
                distance += exerciseDistance;
                calories += exerciseCalories;
                exercises.add(exercise);
            }
            block.put("exercises", exercises);
            blocks.add(block);
        }
        out.put("blocks", blocks);
        out.put("total_points", points);
        out.put("total_weight", weight);
        out.put("total_distance", distance);
        out.put("total_calories", calories);
        out.putIfAbsent("total_workout_time", 0);
        out.putIfAbsent("buddys", new JSONArray());
        out.put("favorite", favorite(owner, "Workout", id(workout)) != null);
        JSONObject planWorkout = this.planWorkouts.get(workout.getLongValue("plan_workout_id"));
        out.put("workout_plan_id", planWorkout == null ? 0 : planWorkout.getLongValue("workout_plan_id"));
        JSONObject gym = t("gyms").get(workout.getLongValue("gym_id"));
        if (gym != null) {
            out.put("gym", gym);
        }
        out.putIfAbsent("image_url", "");
        return out;
    }

    /** Whether a set beats (never only equals) the best earlier set of that exercise, of one user or (0) of all. */
    private boolean isRecord(long userId, long exerciseId, long workoutId, JSONObject set) {
        double score = setScore(set);
        boolean beaten = false;
        for (JSONObject workout : t("workouts").values()) {
            if (id(workout) >= workoutId || (userId != 0 && workout.getLongValue("user_id") != userId)) {
                continue;
            }
            for (Object block : array(workout, "blocks")) {
                for (Object e : array((JSONObject) block, "exercises")) {
                    if (((JSONObject) e).getLongValue("exercise_id") == exerciseId) {
                        for (Object earlier : array((JSONObject) e, "workout_exercise_sets")) {
                            if (setScore((JSONObject) earlier) >= score) {
                                return false;
                            }
                            beaten = true;
                        }
                    }
                }
            }
        }
        return beaten && score > 0;
    }

    /** What a set is compared by: its load (weight x reps), else reps, else distance, else time. */
    private static double setScore(JSONObject set) {
        long reps = set.getLongValue("reps");
        double weight = set.getDoubleValue("weight");
        return weight > 0 ? weight * Math.max(reps, 1) : reps > 0 ? reps : set.getDoubleValue("distance") > 0
                ? set.getDoubleValue("distance") : set.getDoubleValue("time");
    }

    /** A user's workouts, newest first (by workout day, then by when they were logged). */
    private List<JSONObject> workoutsOf(long userId) {
        List<JSONObject> workouts = new ArrayList<>();
        for (JSONObject workout : t("workouts").values()) {
            if (workout.getLongValue("user_id") == userId) {
                workouts.add(workout);
            }
        }
        workouts.sort(Comparator.comparingLong((JSONObject w) -> -w.getLongValue("workout_date")).thenComparingLong(w -> -id(w)));
        return workouts;
    }

    private JSONObject workoutFor(JSONObject me, long id) {
        JSONObject workout = t("workouts").get(id);
        if (workout == null) {
            throw fail(404, "Workout not found.");
        }
        forUser(me, workout.getString("user_id"));
        return workout;
    }

    private JSONObject favorite(long userId, String type, long targetId) {
        for (JSONObject favorite : t("favorites").values()) {
            if (favorite.getLongValue("user_id") == userId && type.equals(favorite.getString("favoriteable_type"))
                    && favorite.getLongValue("favoriteable_id") == targetId) {
                return favorite;
            }
        }
        return null;
    }

    private void setFavorite(long userId, String type, long targetId, boolean on) {
        JSONObject favorite = favorite(userId, type, targetId);
        if (on && favorite == null) {
            favorite = obj("id", this.nextId++, "user_id", userId, "favoriteable_type", type, "favoriteable_id", targetId, "created_at", now());
            t("favorites").put(id(favorite), favorite);
        } else if (!on && favorite != null) {
            t("favorites").remove(id(favorite));
        }
    }

    // endregion

    // region Plans and the calendar

    private JSONObject planWorkout(long id) {
        JSONObject planWorkout = this.planWorkouts.get(id);
        if (planWorkout == null) {
            throw fail(404, "Plan workout not found.");
        }
        return planWorkout;
    }

    /**
     * POST user_plans: the plan becomes the user's current one (current plans not kept stop), rep
     * maxes go to the user, and the plan's days are scheduled from started_at (today when absent) on
     * the chosen weekdays, beginning with the initial plan workout. With include_empty, plan days
     * without a workout (rest days) take a weekday too.
     */
    private JSONObject startPlan(JSONObject me, JSONObject in, boolean reminders) {
        JSONObject plan = t("plans").get(in.getLongValue("workout_plan_id"));
        if (plan == null) {
            throw fail(404, "Workout plan not found.");
        }
        requirePremiumFor(me, plan);
        List<String> days = new ArrayList<>();
        for (Object day : array(in, "workout_days")) {
            days.add(day.toString().toLowerCase());
        }
        days.retainAll(List.of("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"));
        if (days.isEmpty()) {
            throw fail(422, "Choose at least one workout day.");
        }
        List<Long> keep = longs(in, "keep_plan_ids");
        for (JSONObject current : t("user_plans").values()) {
            if (current.getLongValue("user_id") == id(me) && current.getBooleanValue("active") && !keep.contains(id(current))) {
                stopPlan(current);
            }
        }
        JSONObject repMaxes = in.getJSONObject("rep_maxes");
        if (repMaxes != null) {
            JSONArray mine = me.containsKey("rep_maxes") ? me.getJSONArray("rep_maxes") : new JSONArray();
            for (String key : repMaxes.keySet()) {
                long exerciseId = number(key.split("_")[0], 0);
                long reps = number(key.substring(key.indexOf('_') + 1), 0);
                mine.removeIf(o -> ((JSONObject) o).getLongValue("exercise_id") == exerciseId && ((JSONObject) o).getLongValue("reps") == reps);
                mine.add(obj("exercise_id", exerciseId, "reps", reps, "weight", repMaxes.getLongValue(key)));
            }
            me.put("rep_maxes", mine);
        }
        long start = day(in.getString("started_at"), today());
        JSONObject userPlan = obj("id", this.nextId++, "user_id", id(me), "workout_plan_id", id(plan),
                "initial_plan_workout_id", in.getLongValue("initial_plan_workout_id"), "active", true, "workout_days", new JSONArray(days),
                "include_empty", in.getBooleanValue("include_empty"), "workout_reminders", reminders, "started_at", start,
                "created_at", now(), "updated_at", now());
        t("user_plans").put(id(userPlan), userPlan);

        TreeMap<Long, TreeMap<Long, List<JSONObject>>> weeks = new TreeMap<>();
        long lastDay = 1;
        for (Object o : array(plan, "workouts")) {
            JSONObject workout = (JSONObject) o;
            weeks.computeIfAbsent(workout.getLongValue("week"), w -> new TreeMap<>())
                    .computeIfAbsent(workout.getLongValue("day"), d -> new ArrayList<>()).add(workout);
            lastDay = Math.max(lastDay, workout.getLongValue("day"));
        }
        List<List<JSONObject>> slots = new ArrayList<>();
        int first = 0;
        for (TreeMap<Long, List<JSONObject>> week : weeks.values()) {
            for (long d = 1; d <= lastDay; d++) {
                List<JSONObject> workouts = week.getOrDefault(d, new ArrayList<>());
                workouts.sort(Comparator.comparingLong(w -> w.getLongValue("day_sort")));
                for (JSONObject workout : workouts) {
                    first = id(workout) == userPlan.getLongValue("initial_plan_workout_id") ? slots.size() : first;
                }
                if (!workouts.isEmpty() || userPlan.getBooleanValue("include_empty")) {
                    slots.add(workouts);
                }
            }
        }
        LocalDate date = LocalDate.ofEpochDay(start / 86400);
        for (int slot = first; slot < slots.size(); date = date.plusDays(1)) {
            if (days.contains(date.getDayOfWeek().name().toLowerCase())) {
                for (JSONObject workout : slots.get(slot++)) {
                    JSONObject event = obj("id", this.nextId++, "owner_id", id(me), "type", "workout", "plan_workout_id", id(workout),
                            "user_plan_id", id(userPlan), "date", date.toEpochDay() * 86400);
                    t("events").put(id(event), event);
                }
            }
        }
        return userPlan;
    }

    /** A stopped plan is no longer current, and its days from today on leave the calendar. */
    private void stopPlan(JSONObject userPlan) {
        userPlan.put("active", false);
        userPlan.put("updated_at", now());
        t("events").values().removeIf(e -> e.getLongValue("user_plan_id") == id(userPlan) && e.getLongValue("date") >= today());
    }

    /** The calendar of some users: their logged workouts, scheduled plan workouts and links, by date. */
    private List<JSONObject> calendar(Collection<Long> owners) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject workout : t("workouts").values()) {
            if (owners.contains(workout.getLong("user_id"))) {
                JSONObject data = new JSONObject();
                if (workout.getLongValue("plan_workout_id") > 0) {
                    data.put("plan_workout_id", workout.getLongValue("plan_workout_id"));
                }
                events.add(obj("completed", true, "owner_id", workout.getLongValue("user_id"), "object_id", id(workout),
                        "object_type", "logged-workout", "affinity", "summary", "text", workout.getString("name"),
                        "image", text(workout.getString("image_url")), "date", workout.getLongValue("workout_date"), "data", data,
                        "actions", new JSONObject()));
            }
        }
        for (JSONObject event : t("events").values()) {
            if (owners.contains(event.getLong("owner_id"))) {
                events.add(eventJson(event));
            }
        }
        events.sort(Comparator.comparingLong(e -> e.getLongValue("date")));
        return events;
    }

    private JSONObject eventJson(JSONObject event) {
        boolean link = "link".equals(event.getString("type"));
        JSONObject planWorkout = this.planWorkouts.get(event.getLongValue("plan_workout_id"));
        return obj("completed", false, "owner_id", event.getLongValue("owner_id"),
                "object_id", link ? id(event) : event.getLongValue("plan_workout_id"), "object_type", link ? "link" : "workout",
                "affinity", link ? "webview" : "logger", "text", link ? event.getString("text") : planWorkout.getString("name"),
                "image", "", "date", event.getLongValue("date"),
                "data", link ? obj("url", absolute(event.getString("url"))) : obj("plan_workout_id", event.getLongValue("plan_workout_id")),
                "actions", link ? new JSONObject() : actions());
    }

    /** Move and delete, which only one's own scheduled workouts offer; the rest open when tapped. */
    private static JSONObject actions() {
        return obj("move", obj("name", "Move"), "delete", obj("name", "Delete"));
    }

    /** The record a calendar move/remove names by {id, type}: a logged workout, or my (then my clients') event. */
    private JSONObject calendarTarget(JSONObject me, Req r) {
        String type = text(r.p("type"));
        long id = number(r.p("id"), 0);
        if (type.equals("logged-workout")) {
            return workoutFor(me, id);
        }
        JSONObject found = null;
        for (JSONObject event : t("events").values()) {
            boolean link = "link".equals(event.getString("type"));
            if (type.equals(link ? "link" : "workout") && (link ? id(event) : event.getLongValue("plan_workout_id")) == id
                    && canAccess(me, event.getLongValue("owner_id"))
                    && (found == null || (found.getLongValue("owner_id") != id(me) && event.getLongValue("owner_id") == id(me)))) {
                found = event;
            }
        }
        if (found == null) {
            throw fail(404, "Event not found.");
        }
        return found;
    }

    private JSONArray changedSince(String table, long since) {
        JSONArray ids = new JSONArray();
        for (JSONObject record : t(table).values()) {
            if (record.getLongValue("updated_at") > since) {
                ids.add(id(record));
            }
        }
        return ids;
    }

    // endregion

    // region Conversations

    private JSONObject conversationFor(JSONObject me, long id) {
        JSONObject conversation = t("conversations").get(id);
        if (conversation == null || !longs(conversation, "participants").contains(id(me))) {
            throw fail(404, "Conversation not found.");
        }
        return conversation;
    }

    private JSONObject conversationJson(JSONObject conversation) {
        JSONObject out = shallow(conversation);
        JSONArray messages = new JSONArray();
        for (Object m : array(conversation, "messages")) {
            JSONObject message = shallow((JSONObject) m);
            JSONArray attachments = new JSONArray();
            for (Object a : array(message, "attachments")) {
                attachments.add(obj("url", absolute(((JSONObject) a).getString("url")), "filename", ((JSONObject) a).getString("filename")));
            }
            message.put("attachments", attachments);
            message.put("body", text(message.getString("body")).replace("href=\"/", "href=\"" + WEB + "/"));
            message.put("conversation_id", id(conversation));
            message.putIfAbsent("subject", conversation.getString("subject"));
            messages.add(message);
        }
        out.put("messages", messages);
        return out;
    }

    /** POST messages: a new conversation with the receiver, or (with conversation_id) a reply in one. */
    private JSONObject postMessage(JSONObject me, JSONObject in) {
        String subject = text(in.getString("subject")).trim();
        String body = text(in.getString("body")).trim();
        long receiver = in.getLongValue("receiver_id");
        JSONObject conversation;
        if (in.getLongValue("conversation_id") > 0) {
            conversation = conversationFor(me, in.getLongValue("conversation_id"));
            for (Long participant : longs(conversation, "participants")) {
                receiver = receiver > 0 || participant == id(me) ? receiver : participant;
            }
        } else {
            if (!t("users").containsKey(receiver) || receiver == id(me)) {
                throw fail(422, "Choose a recipient.");
            }
            if (subject.isEmpty()) {
                throw fail(422, "Subject can't be blank.");
            }
            conversation = obj("id", this.nextId++, "subject", subject, "participants", new JSONArray(List.of(id(me), receiver)),
                    "messages", new JSONArray(), "created_at", now());
            t("conversations").put(id(conversation), conversation);
        }
        if (body.isEmpty()) {
            throw fail(422, "Message can't be blank.");
        }
        conversation.getJSONArray("messages").add(obj("id", this.nextId++, "sender_id", id(me), "receiver_id", receiver,
                "subject", subject.isEmpty() ? conversation.getString("subject") : subject, "body", body,
                "attachments", new JSONArray(), "created_at", now(), "updated_at", now()));
        conversation.put("updated_at", now());
        notify(receiver, displayName(me) + " sent you a message", "/conversations/" + id(conversation));
        return conversationJson(conversation);
    }

    // endregion

    // region Seed

    /** Fills what the seed leaves to the server: dates from day offsets (0 = today), catalog defaults, totals. */
    private void seedDerivedFields() {
        long today = today(), now = now();
        for (JSONObject user : t("users").values()) {
            user.putIfAbsent("settings", copy(this.seed.getJSONObject("user_settings")));
            user.putIfAbsent("trainer_ids", new JSONArray());
            user.putIfAbsent("updated_at", user.getLongValue("created_at"));
        }
        for (JSONObject badge : t("badges").values()) {
            badge.putIfAbsent("image", "");
        }
        for (JSONObject exercise : t("exercises").values()) {
            exercise.putIfAbsent("cached_slug", exercise.getString("name").toLowerCase().replaceAll("[^a-z0-9]+", "-"));
            exercise.putIfAbsent("thumbnail", "");
            exercise.putIfAbsent("public", true);
            for (String field : new String[]{"reps", "weight", "time", "distance"}) {
                exercise.putIfAbsent(field, false);
            }
        }
        long blockId = 0, exerciseId = 0;
        for (JSONObject plan : t("plans").values()) {
            plan.putIfAbsent("small_plan_image", "");
            plan.putIfAbsent("large_plan_image", "");
            for (Object w : array(plan, "workouts")) {
                JSONObject workout = (JSONObject) w;
                workout.put("workout_plan_id", id(plan));
                workout.putIfAbsent("instructions", "");
                workout.putIfAbsent("entry_type", "block");
                this.planWorkouts.put(id(workout), workout);
                for (Object b : array(workout, "blocks")) {
                    JSONObject block = (JSONObject) b;
                    block.put("id", ++blockId);
                    block.putIfAbsent("block_type", "normal");
                    block.putIfAbsent("instructions", "");
                    JSONArray exercises = array(block, "exercises");
                    for (int i = 0; i < exercises.size(); i++) {
                        JSONObject exercise = exercises.getJSONObject(i);
                        exercise.put("id", ++exerciseId);
                        exercise.put("plan_workout_id", id(workout));
                        exercise.put("sort_order", i);
                        exercise.putIfAbsent("sets_string", "" + exercise.getLongValue("sets"));
                        catalogDefaults(exercise, exercise.getLongValue("exercise_id"));
                        for (Object alternate : array(exercise, "alternate_exercises")) {
                            catalogDefaults((JSONObject) alternate, id((JSONObject) alternate));
                        }
                    }
                }
            }
        }
        Map<Long, JSONObject> seededWorkouts = new LinkedHashMap<>(t("workouts"));
        t("workouts").clear();
        for (JSONObject in : seededWorkouts.values()) {
            long date = today + in.getLongValue("day") * 86400;
            in.put("workout_date", date);
            in.put("logged_at", date + 18 * 3600);
            JSONObject workout = obj("id", id(in), "user_id", in.getLongValue("user_id"), "created_at", now);
            t("workouts").put(id(in), applyWorkout(workout, in));
        }
        for (JSONObject event : t("events").values()) {
            event.put("date", today + event.getLongValue("day") * 86400);
        }
        for (JSONObject plan : t("user_plans").values()) {
            long start = today + plan.getLongValue("day") * 86400;
            plan.put("started_at", start);
            plan.put("created_at", start);
            plan.put("updated_at", start);
        }
        for (JSONObject conversation : t("conversations").values()) {
            for (Object m : array(conversation, "messages")) {
                JSONObject message = (JSONObject) m;
                message.put("created_at", now + message.getLongValue("day") * 86400);
                message.put("updated_at", message.getLongValue("created_at"));
                conversation.putIfAbsent("created_at", message.getLongValue("created_at"));
                conversation.put("updated_at", message.getLongValue("created_at"));
            }
        }
        for (JSONObject notification : t("notifications").values()) {
            notification.put("time", now + notification.getLongValue("day") * 86400);
            notification.putIfAbsent("image", "");
        }
    }

    /** A plan exercise (or alternate) takes its name and fields from the exercise catalog unless it names them. */
    private void catalogDefaults(JSONObject exercise, long exerciseId) {
        JSONObject catalog = t("exercises").get(exerciseId);
        exercise.putIfAbsent("name", catalog.getString("name"));
        if (!exercise.containsKey("fields")) {
            JSONArray fields = new JSONArray();
            for (String field : new String[]{"reps", "weight", "time", "distance"}) {
                if (catalog.getBooleanValue(field)) {
                    fields.add(field);
                }
            }
            exercise.put("fields", fields);
        }
    }

    // endregion

    // region Web pages and files

    private Out web(String path, Req r) {
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        Long userId = r.token == null ? null : this.tokens.get(r.token);
        JSONObject me = userId == null ? null : t("users").get(userId);
        String key = parts.length == 2 ? parts[1] : null;
        StringBuilder html = new StringBuilder();
        switch (parts.length == 1 ? parts[0] : parts.length == 2 ? parts[0] + "/" : "?") {
            case "":
                html.append("<ul><li><a href=\"/activity\">Activity</a></li>");
                for (JSONObject plan : t("plans").values()) {
                    html.append("<li><a href=\"/workout-plans/").append(id(plan)).append("\">").append(esc(plan.getString("name"))).append("</a></li>");
                }
                return page(200, "Fitness", html.append("</ul>").toString());
            case "activity":
                if (me == null) {
                    return page(401, "Activity", "<p>Sign in to see your activity.</p>");
                }
                JSONObject stats = stats(id(me));
                html.append("<p>").append(esc(displayName(me))).append(": ").append(stats.getLongValue("num_workouts"))
                        .append(" workouts, ").append(stats.getLongValue("points")).append(" points</p><ul>");
                for (JSONObject workout : workoutsOf(id(me))) {
                    html.append("<li><a href=\"/workouts/").append(id(workout)).append("\">")
                            .append(LocalDate.ofEpochDay(workout.getLongValue("workout_date") / 86400)).append(" ")
                            .append(esc(workout.getString("name"))).append("</a> ")
                            .append(workoutJson(workout, false).getLongValue("total_points")).append(" pts</li>");
                }
                html.append("</ul><p><a href=\"/resources/training-guide.txt\">Training guide</a></p>");
                return page(200, "Activity", html.toString());
            case "workouts/":
                JSONObject workout = t("workouts").get(number(key, 0));
                if (workout == null) {
                    break;
                }
                JSONObject json = workoutJson(workout, true);
                html.append("<p>").append(LocalDate.ofEpochDay(json.getLongValue("workout_date") / 86400)).append(", ")
                        .append(esc(displayName(t("users").get(json.getLongValue("user_id"))))).append(", ")
                        .append(json.getLongValue("total_points")).append(" points</p>");
                for (Object b : array(json, "blocks")) {
                    for (Object e : array((JSONObject) b, "exercises")) {
                        html.append("<h2>").append(esc(((JSONObject) e).getString("name"))).append("</h2><ul>");
                        for (Object s : array((JSONObject) e, "workout_exercise_sets")) {
                            JSONObject set = (JSONObject) s;
                            html.append("<li>").append(set.getLongValue("reps")).append(" reps, ").append(set.getDoubleValue("weight"))
                                    .append(" lbs, ").append(set.getLongValue("time")).append(" s, ").append(set.getDoubleValue("distance"))
                                    .append(" ft</li>");
                        }
                        html.append("</ul>");
                    }
                }
                return page(200, json.getString("name"), html.toString());
            case "exercises/":
                JSONObject exercise = findOrNull("exercises", key, "cached_slug");
                if (exercise == null) {
                    break;
                }
                html.append("<p>").append(esc(exercise.getString("difficulty_level"))).append("</p><ol>");
                for (Object step : array(exercise, "steps")) {
                    html.append("<li>").append(esc(step.toString())).append("</li>");
                }
                return page(200, exercise.getString("name"), html.append("</ol>").toString());
            case "workout-plans/":
                JSONObject plan = findOrNull("plans", key, "slug");
                if (plan == null) {
                    break;
                }
                html.append(plan.getString("plan_description")).append("<ul>");
                for (Object w : array(plan, "workouts")) {
                    JSONObject planWorkout = (JSONObject) w;
                    html.append("<li>Week ").append(planWorkout.getLongValue("week")).append(", day ").append(planWorkout.getLongValue("day"))
                            .append(": ").append(esc(planWorkout.getString("name"))).append("</li>");
                }
                return page(200, plan.getString("name"), html.append("</ul>").toString());
            case "groups/":
                JSONObject group = t("groups").get(number(key, 0));
                if (group == null) {
                    break;
                }
                return page(200, group.getString("name"), "<p>" + longs(group, "member_ids").size() + " members</p>");
            case "conversations/":
                JSONObject conversation = t("conversations").get(number(key, 0));
                if (conversation == null || me == null || !longs(conversation, "participants").contains(id(me))) {
                    break;
                }
                for (Object m : array(conversation, "messages")) {
                    JSONObject message = (JSONObject) m;
                    html.append("<h2>").append(esc(displayName(t("users").getOrDefault(message.getLongValue("sender_id"), new JSONObject()))))
                            .append("</h2><p>").append(message.getString("body")).append("</p>");
                }
                return page(200, conversation.getString("subject"), html.toString());
            default:
                break;
        }
        return page(404, "Not found", "<p>There is no page at " + esc(path) + ".</p>");
    }

    private Out resource(String name) throws IOException {
        Matcher upload = Pattern.compile("uploads/user-(\\d+)\\.png").matcher(name);
        if (upload.matches() && this.images.containsKey(Long.parseLong(upload.group(1)))) {
            return new Out(200, "image/png", this.images.get(Long.parseLong(upload.group(1))));
        }
        Path file = FILES.resolve(name).normalize();
        if (!file.startsWith(FILES) || !Files.isRegularFile(file)) {
            return page(404, "Not found", "<p>There is no such file.</p>");
        }
        String type = Files.probeContentType(file);
        return new Out(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
    }

    private static Out page(int code, String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
        return new Out(code, "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    private static String esc(String s) {
        return text(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String absolute(String url) {
        return url != null && url.startsWith("/") ? WEB + url : text(url);
    }

    // endregion

    // region HTTP

    private interface Handler {
        Object run(Req r) throws Exception;
    }

    private record Route(String method, Pattern path, Handler handler) {
    }

    private record Out(int code, String type, byte[] body) {
    }

    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: query and body parameters (JSON, form or multipart), the token and the path's groups. */
    private static final class Req {
        final Map<String, String> query = new HashMap<>();
        final Map<String, byte[]> parts = new HashMap<>();
        JSONObject body = new JSONObject();
        String token;
        Matcher path;

        String p(String key) {
            String value = this.query.get(key);
            return value != null || this.body.get(key) == null ? value : this.body.getString(key);
        }

        String g(int group) {
            return this.path.group(group);
        }

        long id(int group) {
            return Long.parseLong(this.path.group(group));
        }

        /** The body's object under key (e.g. {"workout": {...}}), else the body itself. */
        JSONObject in(String key) {
            JSONObject inner = this.body.getJSONObject(key);
            return inner != null ? inner : this.body;
        }
    }

    private void on(String method, String path, Handler handler) {
        this.routes.add(new Route(method, Pattern.compile(path), handler));
    }

    private static Fail fail(int code, String message) {
        return new Fail(code, message);
    }

    private void bind() {
        long deadline = System.currentTimeMillis() + 10 * 60 * 1000L;
        while (true) {
            try {
                this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
                break;
            } catch (BindException e) {
                askToRelease();
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("Port " + PORT + " stayed busy", e);
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException interrupted) {
                    throw new IllegalStateException(interrupted);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        this.http.createContext("/", this::handle);
        this.http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "standin-api");
            thread.setDaemon(true);
            return thread;
        }));
        this.http.start();
    }

    /** The id of this JVM, shared by its class loaders through a system property. */
    private static String jvmId() {
        synchronized (System.getProperties()) {
            if (System.getProperty(JVM_KEY) == null) {
                System.setProperty(JVM_KEY, UUID.randomUUID().toString());
            }
            return System.getProperty(JVM_KEY);
        }
    }

    /** Asks the server on the port to let it go; only one started by this JVM does. */
    private static void askToRelease() {
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(WEB + RELEASE).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("STANDIN-JVM", jvmId());
            connection.getResponseCode();
        } catch (IOException e) {
            // nobody answers there, or not in time: keep waiting for the port
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().equals(RELEASE) && jvmId().equals(exchange.getRequestHeaders().getFirst("STANDIN-JVM"))) {
            HttpServer released = this.http;
            synchronized (ApiServer.class) {
                this.http = null;
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            if (released != null) {
                new Thread(() -> released.stop(0)).start();
            }
            return;
        }
        Out out;
        try {
            Req r = read(exchange);
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                out = dispatch(exchange.getRequestMethod(), path, r);
            }
        } catch (Fail f) {
            out = new Out(f.code, "application/json; charset=utf-8", JSON.toJSONString(obj("error", f.getMessage())).getBytes(UTF_8));
        } catch (Exception e) {
            out = new Out(500, "application/json; charset=utf-8", JSON.toJSONString(obj("error", e.toString())).getBytes(UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", out.type);
        exchange.sendResponseHeaders(out.code, out.body.length == 0 ? -1 : out.body.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out.body);
        }
        exchange.close();
    }

    private Out dispatch(String method, String path, Req r) throws Exception {
        if (path.startsWith("/resources/")) {
            return resource(path.substring("/resources/".length()));
        }
        if (!path.startsWith("/api/")) {
            return web(path, r);
        }
        String apiPath = path.substring("/api/".length()).replaceAll("/+$", "");
        boolean known = false;
        for (Route route : this.routes) {
            Matcher matcher = route.path.matcher(apiPath);
            if (matcher.matches()) {
                known = true;
                if (route.method.equals(method)) {
                    r.path = matcher;
                    Object json = route.handler.run(r);
                    return new Out(200, "application/json; charset=utf-8", JSON.toJSONString(json).getBytes(UTF_8));
                }
            }
        }
        throw fail(known ? 405 : 404, known ? "Method not allowed." : "Not found.");
    }

    private static Req read(HttpExchange exchange) throws IOException {
        Req r = new Req();
        r.token = exchange.getRequestHeaders().getFirst("API-TOKEN");
        parseForm(exchange.getRequestURI().getRawQuery(), r.query);
        byte[] raw = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) {
            String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
            for (String part : new String(raw, ISO_8859_1).split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
                if (name.find()) {
                    r.parts.put(name.group(1), part.substring(split + 4).replaceAll("\r\n$", "").getBytes(ISO_8859_1));
                }
            }
        } else if (raw.length > 0) {
            String text = new String(raw, UTF_8).trim();
            if (text.startsWith("{")) {
                r.body = JSON.parseObject(text);
            } else {
                Map<String, String> form = new HashMap<>();
                parseForm(text, form);
                r.body.putAll(form);
            }
        }
        return r;
    }

    private static void parseForm(String text, Map<String, String> into) {
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            int split = pair.indexOf('=');
            into.put(URLDecoder.decode(split < 0 ? pair : pair.substring(0, split), UTF_8),
                    URLDecoder.decode(split < 0 ? "" : pair.substring(split + 1), UTF_8));
        }
    }

    // endregion

    // region Small helpers

    private Map<Long, JSONObject> t(String table) {
        return this.db.get(table);
    }

    private JSONObject find(String table, String idOrSlug, String slugKey, String notFound) {
        JSONObject record = findOrNull(table, idOrSlug, slugKey);
        if (record == null) {
            throw fail(404, notFound);
        }
        return record;
    }

    private JSONObject findOrNull(String table, String idOrSlug, String slugKey) {
        for (JSONObject record : t(table).values()) {
            if (String.valueOf(id(record)).equals(idOrSlug) || text(idOrSlug).equals(record.getString(slugKey))) {
                return record;
            }
        }
        return null;
    }

    private static long id(JSONObject record) {
        return record.getLongValue("id");
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private static JSONObject pick(JSONObject from, String... keys) {
        JSONObject o = new JSONObject();
        for (String key : keys) {
            if (from.get(key) != null) {
                o.put(key, from.get(key));
            }
        }
        return o;
    }

    /** A shallow copy (fastjson's JSONObject(Map) wraps the map it is given instead of copying it). */
    private static JSONObject shallow(JSONObject o) {
        return new JSONObject(new LinkedHashMap<>(o));
    }

    private static JSONArray array(JSONObject o, String key) {
        JSONArray array = o == null ? null : o.getJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    private static List<Long> longs(JSONObject o, String key) {
        List<Long> out = new ArrayList<>();
        JSONArray array = array(o, key);
        for (int i = 0; i < array.size(); i++) {
            out.add(array.getLong(i));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T> T copy(T json) {
        return (T) JSON.parse(JSON.toJSONString(json));
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    private static long number(String s, long fallback) {
        try {
            return s == null ? fallback : (long) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Today as the app sends a day: the device's date at UTC midnight, in epoch seconds. */
    private static long today() {
        return LocalDate.now().toEpochDay() * 86400;
    }

    /** A time parameter: epoch seconds, or an ISO date-time such as Joda's DateTime.toString(). */
    private static long time(String s) {
        return s.matches("-?\\d+") ? Long.parseLong(s) : OffsetDateTime.parse(s).toEpochSecond();
    }

    /** A day parameter (MM/dd/yyyy, yyyy-MM-dd, epoch seconds or ISO) as its UTC midnight; fallback if absent or unreadable. */
    private static long day(String s, long fallback) {
        try {
            if (s == null || s.isEmpty()) {
                return fallback;
            }
            if (s.matches("\\d\\d/\\d\\d/\\d{4}")) {
                return LocalDate.parse(s, DateTimeFormatter.ofPattern("MM/dd/yyyy")).toEpochDay() * 86400;
            }
            if (s.matches("\\d{4}-\\d\\d-\\d\\d")) {
                return LocalDate.parse(s).toEpochDay() * 86400;
            }
            return Math.floorDiv(time(s), 86400) * 86400;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    // endregion
}
