/*
 * Pulls song entries out of nested recommendation JSON. The tree is searched depth-first for the
 * first "child" field, then the first array reached through "child" from there is taken, and the
 * "musicdata" object of each item in it is collected. The other public methods reuse that list to
 * build a flat JSON array of id, artist, name and picture fields, a list of compact JSON strings,
 * or the first picture. Parse errors and missing structure give empty results rather than
 * exceptions.
 */
package com.jaltaria.rcloud.recommend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MusicJsonParser {

    public static final MusicJsonParser INSTANCE = new MusicJsonParser();

    /**
     * Shared by parsing and by the serialization in extractFieldsToJson.
     */
    private final Gson gson = new Gson();

    private MusicJsonParser() {
    }

    /**
     * 从 JSON 字符串中提取音乐数据列表
     * 通过 "child" 字段逐层寻找，直到找到数组时，提取其中所有元素的 "musicdata" 字段，形成列表
     *
     * @param jsonString JSON 字符串
     * @return 音乐数据列表 (List<JsonObject>)
     */
    public List<JsonObject> parseMusicDataList(String jsonString) {
        try {
            // Text that fails to parse, or is not a JSON object, throws into the catch below and
            // gives an empty list; a null result from Gson fails in the next call and is caught
            // there.
            JsonObject rootObject = gson.fromJson(jsonString, JsonObject.class);
            return parseMusicDataList(rootObject);
        } catch (Exception e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * 从 JsonElement 中提取音乐数据列表
     * 通过 "child" 字段逐层寻找，直到找到数组时，提取其中所有元素的 "musicdata" 字段，形成列表
     *
     * @param jsonElement JSON 元素
     * @return 音乐数据列表 (List<JsonObject>)
     */
    public List<JsonObject> parseMusicDataList(JsonElement jsonElement) {
        try {
            // Example: for {"data":{"child":[{"child":[{"musicdata":{...}}]}]}} the root has no
            // "child", so the search enters "data" and returns its "child" array.
            JsonElement currentElement = findFirstChild(jsonElement);
            if (currentElement == null) {
                return Collections.emptyList();
            }

            // 最终数据列表
            JsonArray dataList = null;

            // 处理数组类型：遍历找到包含 child 且是数组的对象
            if (currentElement.isJsonArray()) {
                // Continuing the example, the first array item that holds a "child" array supplies
                // it, here [{"musicdata":{...}}]; an array whose items carry musicdata directly
                // but no "child" array gives an empty list.
                dataList = findDataListInArray(currentElement.getAsJsonArray());
                if (dataList == null) {
                    return Collections.emptyList();
                }
            }
            // 如果是对象且包含 "child" 字段，则直接获取其数组
            else {
                // When the first "child" value is an object, its own "child" array becomes the
                // data list; a primitive value has no such array and gives an empty list.
                dataList = findChildArray(currentElement);
                if (dataList == null) {
                    return Collections.emptyList();
                }
            }

            // 提取所有 "musicdata" 字段
            return extractMusicDataList(dataList);
        } catch (Exception e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * 查找第一个 child 字段的值
     *
     * @param element JSON 元素
     * @return 第一个 child 字段的值，若未找到则返回 null
     */
    private JsonElement findFirstChild(final JsonElement element) {
        // Stays null for primitives and JSON null, so those inputs end the search with no match.
        JsonElement currentElement = null;
        // 如果是对象且包含 "child" 字段，则移动到下一层
        if (element.isJsonObject()) {
            final JsonObject jsonObject = element.getAsJsonObject();
            if (jsonObject.has("child")) {
                // Returned as is, whatever its type; deeper "child" fields below it are not
                // searched at this step.
                currentElement = jsonObject.get("child");
            }
            else {
                // 递归遍历所有子节点
                for (final Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                    currentElement = findFirstChild(entry.getValue());
                    if (currentElement != null)
                        break;
                }
            }
        }

        // 递归遍历
        else if (element.isJsonArray()) {
            for (final JsonElement child : element.getAsJsonArray()) {
                currentElement = findFirstChild(child);
                if (currentElement != null)
                    break;
            }
        }
        return currentElement;
    }

    /**
     * 在数组中查找包含 child 的对象并提取其数组
     *
     * @param array 待搜索的 JSON 数组
     * @return 对象中与子对象键关联的数组，若未找到则返回 null
     */
    private JsonArray findDataListInArray(final JsonArray array) {
        for (final JsonElement item : array) {
            if (item.isJsonObject()) {
                final JsonArray childArray = findChildArray(item);
                if (childArray != null) {
                    return childArray;
                }
            }
        }
        return null;
    }

    /**
     * 查找对象中与子对象键关联的数组
     *
     * @param item 待搜索的 JSON 元素
     * @return 对象中与子对象键关联的数组，若未找到则返回 null
     */
    private JsonArray findChildArray(final JsonElement item) {
        if (!item.isJsonObject()) {
            return null;
        }
        final JsonObject obj = item.getAsJsonObject();
        if (obj.has("child") && obj.get("child").isJsonArray()) {
            return obj.getAsJsonArray("child");
        }
        return null;
    }

    /**
     * 从音乐数据数组中提取所有 musicdata 字段
     *
     * @param dataList 音乐数据数组
     * @return 音乐数据列表
     */
    private List<JsonObject> extractMusicDataList(final JsonArray dataList) {
        final List<JsonObject> result = new ArrayList<>();

        // 遍历数据列表，提取 "musicdata" 字段
        for (final JsonElement item : dataList) {
            // Items that are not objects, lack "musicdata", or whose "musicdata" is not an object
            // are skipped, so the result can be shorter than the array.
            if (item.isJsonObject()) {
                final JsonObject obj = item.getAsJsonObject();
                if (obj.has("musicdata")) {
                    final JsonElement musicDataElem = obj.get("musicdata");
                    if (musicDataElem.isJsonObject()) {
                        result.add(musicDataElem.getAsJsonObject());
                    }
                }
            }
        }

        return result;
    }

    /**
     * 从 JSON 字符串中提取字段值(musicrid, artist, name, img)
     *
     * @param jsonString JSON 字符串
     * @return 提取的字段值 JSON 字符串
     */
    public String extractFieldsToJson(String jsonString) {
        return extractFieldsToJson(parseMusicDataList(jsonString));
    }

    public String extractFieldsToJson(List<JsonObject> musicDataList) {
        List<Map<String, String>> fieldValues = new ArrayList<>();

        // 从每个对象中提取所需字段
        for (JsonObject obj : musicDataList) {
            // LinkedHashMap keeps keys in insertion order, so each serialized object lists
            // DC_TARGETID, ARTIST, NAME and PIC in that order, leaving out missing ones except
            // ARTIST.
            Map<String, String> fieldMap = new LinkedHashMap<>();

            // 提取 ID
            if (hasStringValue(obj, "musicrid")) {
                fieldMap.put("DC_TARGETID", obj.get("musicrid").getAsString());
            }

            // 提取 ARTIST + ALUBM
            String artist = "";
            if (hasStringValue(obj, "artist")) {
                artist = obj.get("artist").getAsString();
            }

            String album = "";
            if (hasStringValue(obj, "album")) {
                album = obj.get("album").getAsString();
            }

            // Example: artist "A" and album "B" give "A - B"; only one of them gives that one
            // alone; neither gives "", so every map has an ARTIST key.
            if (artist.length() > 0 && album.length() > 0) {
                fieldMap.put("ARTIST", artist + " - " + album);
            }
            else {
                fieldMap.put("ARTIST", artist + album);
            }

            // 提取 NAME
            if (hasStringValue(obj, "name")) {
                fieldMap.put("NAME", obj.get("name").getAsString());
            }

            // 提取 PIC
            if (hasStringValue(obj, "img")) {
                fieldMap.put("PIC", obj.get("img").getAsString());
            }

            fieldValues.add(fieldMap);
        }

        // 转换为 JSON 字符串
        return gson.toJson(fieldValues);
    }

    /**
     * 从 JSON 字符串中提取音乐数据列表，返回包含音乐数据的字符串列表
     *
     * @param jsonString JSON 字符串
     * @return 音乐数据字符串列表 (List< String >)
     */
    public List<String> parseMusicDataListAsString(String jsonString) {
        List<JsonObject> jsonObjects = parseMusicDataList(jsonString);
        List<String> result = new ArrayList<>();

        for (JsonObject obj : jsonObjects) {
            // toString gives the compact JSON text of each musicdata object.
            result.add(obj.toString());
        }

        return result;
    }

    public String getFirstPic(final List<JsonObject> musicDataList) {
        if (musicDataList.isEmpty()) {
            return null;
        }

        // Only the first entry is checked; a later entry's picture is never used.
        final JsonObject info = musicDataList.get(0);

        if (hasStringValue(info, "img")) {
            return info.get("img").getAsString();
        }

        return null;
    }

    public String getFirstPic(final String jsonString) {
        return getFirstPic(parseMusicDataList(jsonString));
    }

    private static boolean hasStringValue(final JsonObject obj, final String key) {
        final JsonElement value = obj.get(key);
        // True when the key exists and is neither JSON null nor an object; arrays also pass this
        // test.
        return value != null && !value.isJsonNull() && !value.isJsonObject();
    }
}
