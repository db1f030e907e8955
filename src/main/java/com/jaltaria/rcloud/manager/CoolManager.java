/*
 * Fetches one page of a remote playlist over HTTP, checks the reply, and reshapes each song into a
 * small JSON object. getPlaylistSongs submits a PlaylistSongsTask built from its arguments to a
 * shared cached thread pool, sleeps 700 ms, then blocks until the result is ready.
 * fetchPlaylistSongs instead runs the request directly on the calling thread. requestPlaylistSongs
 * builds the query URL in insertion order and makes a blocking OkHttp call. It turns a non-2xx
 * status, an empty body, unparsable JSON or an error object into IOException, then hands the rest
 * to processResponse. The HTTP client, Gson instance and executor are static and shared by every
 * call.
 */
package com.jaltaria.rcloud.manager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.ErrorLog;
import unnamed.PlaylistSongsTask;

public final class CoolManager {
    private static final String BASE_URL = "http://nplserver.kuwo.cn/pl.svc";
    public static final Companion Companion = new Companion(null);

    /**
     * Static shortcut to the companion method; arguments run page, pageSize, playlistId.
     */
    public static JsonObject getPlaylistSongs(int page, int pageSize, Object playlistId) throws Exception { return Companion.getPlaylistSongs(page, pageSize, playlistId); }
    private static final OkHttpClient client = new OkHttpClient();
    private static final Gson gson = new Gson();
    /**
     * A cached pool starts threads on demand and reuses idle ones, so concurrent calls do not
     * queue behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Reorders the arguments to playlistId, page, pageSize. Unlike getPlaylistSongs, it has no
         * pool and no delay.
         */
        public static JsonObject fetchPlaylistSongs(int page, int pageSize, Object playlistId) {
            return requestPlaylistSongs(playlistId, page, pageSize);
        }

        /**
         * Appends key=value& for each entry as given, without encoding, then drops the trailing
         * ampersand. Example: {op: getlistinfo, pn: 0} on base gives base?op=getlistinfo&pn=0.
         */
        private final String buildUrlWithParameters(String baseUrl, Map<String, String> parameters) {
            StringBuilder urlBuilder = new StringBuilder(baseUrl);
            urlBuilder.append("?");

            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                String key = parameter.getKey();
                String value = parameter.getValue();
                urlBuilder.append(key).append("=").append(value).append("&");
            }

            // Without this check, an empty map would delete the question mark itself; with it, the
            // result is base followed by a bare question mark.
            if (!parameters.isEmpty()) {
                urlBuilder.deleteCharAt(urlBuilder.length() - 1);
            }

            return urlBuilder.toString();
        }

        private static final JsonObject requestPlaylistSongs(Object playlistId, int page, int pageSize) {
            try {
                // LinkedHashMap keeps insertion order, so the query string lists parameters in
                // exactly the order they are put here.
                Map<String, String> parameters = new LinkedHashMap<>();
                parameters.put("op", "getlistinfo");
                // playlistId must be non-null; its toString supplies pid, so an Integer 123
                // becomes pid=123.
                parameters.put("pid", playlistId.toString());
                // Example: page 2 and pageSize 30 become pn=2&rn=30.
                parameters.put("pn", String.valueOf(page));
                parameters.put("rn", String.valueOf(pageSize));
                parameters.put("encode", "utf8");
                parameters.put("keyset", "pl2012");
                parameters.put("identity", "kuwo");
                parameters.put("pcmp4", "1");
                parameters.put("vipver", "MUSIC_9.0.5.0_W1");
                parameters.put("newver", "1");
                parameters.put("_", "16231270");

                Companion companion = CoolManager.Companion;
                String url = companion.buildUrlWithParameters("http://nplserver.kuwo.cn/pl.svc", parameters);
                Request request = (new Request.Builder()).url(url).addHeader("User-Agent", "Apache-HttpClient/UNAVAILABLE (java 1.4)").build();
                // Blocks the current thread; connection failures surface as IOException thrown by
                // execute.
                Response response = client.newCall(request).execute();
                // Holds any throwable from the block below, so that closeFinally adds an error
                // raised while closing as suppressed instead of replacing the original.
                Throwable failure = null;

                JsonObject result;
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response);
                    }

                    ResponseBody body = response.body();
                    String responseText;
                    if (body != null) {
                        responseText = body.string();
                    } else {
                        responseText = null;
                    }

                    // A missing body and an empty string are both treated as failure.
                    if (responseText == null || responseText.length() == 0) {
                        throw new IOException("Empty response from server");
                    }

                    JsonObject responseJson = gson.fromJson(responseText, JsonObject.class);
                    if (responseJson == null) {
                        throw new IOException("Failed to parse JSON response");
                    }

                    // Only a reply carrying both message and code counts as an API error. Example:
                    // message "x" with code 500 gives "API Error: x (Code: 500)".
                    if (responseJson.has("message") && responseJson.has("code")) {
                        String message = responseJson.get("message").getAsString();
                        int code = responseJson.get("code").getAsInt();
                        throw new IOException("API Error: " + message + " (Code: " + code + ")");
                    }

                    // A missing or non-array musiclist makes processResponse throw
                    // IllegalStateException.
                    result = companion.processResponse(responseJson, playlistId);
                } catch (Throwable e) {
                    failure = e;
                    // Rethrown after being recorded, so callers see the original error and not one
                    // from closing the response.
                    throw e;
                } finally {
                    CloseableKt.closeFinally(response, failure);
                }

                return result;
            } catch (Throwable e) {
                // IOException and other checked errors reach callers unwrapped, even though
                // neither this method nor fetchPlaylistSongs declares them.
                throw sneakyThrow(e);
            }
        }

        /**
         * Returns an object holding a single songs array, or null when musiclist is absent. Each
         * song always gets albumid, FARTIST, name and musicattachinfoid; a field falls back to an
         * alternate key and then to an empty string.
         */
        private final JsonObject processResponse(JsonObject response, Object requestObject) throws IOException {
            JsonObject json = new JsonObject();

            if (response.has("musiclist")) {
                JsonArray musiclist = response.getAsJsonArray("musiclist");
                if (musiclist != null) {
                    JsonArray songsArray = new JsonArray();

                    for (int i = 0, size = musiclist.size(); i < size; i++) {
                        // A failure on one entry, such as a non-object element, is printed and
                        // skipped, so songs can hold fewer items than musiclist.
                        try {
                            JsonObject originalSong = musiclist.get(i).getAsJsonObject();
                            JsonObject song = originalSong;

                            // Example: {data:{name:"A",id:7}} yields name A, an empty FARTIST and
                            // musicattachinfoid 7.
                            if (song.has("data")) {
                                song = song.getAsJsonObject("data");
                            }

                            JsonObject newSong = new JsonObject();

                            // Every song in the page gets the same albumid, taken from the
                            // requested playlist id.
                            newSong.addProperty("albumid", requestObject.toString());

                            if (song.has("FARTIST")) {
                                newSong.addProperty("FARTIST", song.get("FARTIST").getAsString());
                            } else if (song.has("artist")) {
                                newSong.addProperty("FARTIST", song.get("artist").getAsString());
                            } else {
                                newSong.addProperty("FARTIST", "");
                            }

                            if (song.has("name")) {
                                newSong.addProperty("name", song.get("name").getAsString());
                            } else {
                                newSong.addProperty("name", "");
                            }

                            if (song.has("musicattachinfoid")) {
                                newSong.addProperty("musicattachinfoid", song.get("musicattachinfoid").getAsString());
                            } else if (song.has("id")) {
                                newSong.addProperty("musicattachinfoid", song.get("id").getAsString());
                            } else {
                                newSong.addProperty("musicattachinfoid", "");
                            }

                            songsArray.add(newSong);
                        } catch (Exception e) {
                            String errorMessage = "Error processing song at index " + i + ": " + e.getMessage();
                            System.out.println(errorMessage);
                            e.printStackTrace();
                        }
                    }

                    json.add("songs", songsArray);
                } else {
                    ErrorLog.report("Invalid response format: 'musiclist' is not an array");
                    return null;
                }
            } else {
                String errorMessage = "Response does not contain 'musiclist': " + response.toString();
                System.out.println(errorMessage);
                ErrorLog.report("Invalid response format: missing 'musiclist' field");
                // This null comes back out of requestPlaylistSongs as the result, not as an
                // exception.
                return null;
            }

            return json;
        }

        /**
         * Blocks the caller for at least 700 ms, plus however long the task runs after that; the
         * sleep happens even if the task has already finished.
         */
        public final JsonObject getPlaylistSongs(int page, int pageSize, Object playlistId) throws Exception {
            // The task's arguments run playlistId, pageSize, page, which is a different order from
            // this method's parameters.
            PlaylistSongsTask task = new PlaylistSongsTask(playlistId, pageSize, page, 0);
            Future future = executor.submit(task);

            try {
                Thread.sleep(700L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before converting to IOException, so code further up
                // can still see it. The submitted task is not cancelled.
                Thread.currentThread().interrupt();
                throw new IOException("Thread was interrupted", e);
            }

            // get wraps a task failure in ExecutionException, and the cast throws if the task
            // returned something other than a JsonObject.
            Object result = future.get();
            return (JsonObject) result;
        }

        private Companion() {
        }

        // Rethrows any throwable, checked ones included, without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
