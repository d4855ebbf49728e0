package com.wellaren.manager;

import android.content.Context;

import com.ghana.premier.league.news.R;
import com.wellaren.data.Module;
import com.wellaren.data.Web;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The bundled app data (res/raw/app_data.json): the modules in menu order, each web module's
 * content, and the theme colours.
 */
public final class DataManager {

    private final Map<Long, Module> modules = new LinkedHashMap<Long, Module>();
    private final Map<Long, Web> webs = new LinkedHashMap<Long, Web>();
    public final JSONObject theme;

    public DataManager(Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.app_data);
             Scanner scanner = new Scanner(in, "UTF-8")) {
            JSONObject data = new JSONObject(scanner.useDelimiter("\\A").next());
            theme = data.getJSONObject("theme");
            JSONArray list = data.getJSONArray("modules");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                long id = item.getLong("id");
                modules.put(id, new Module(id, item.getString("guid"), item.getString("name"),
                        item.getString("type"), item.optString("url", null)));
                JSONObject web = item.optJSONObject("web");
                if (web != null)
                    webs.put(id, new Web(web.getString("type"), web.getString("data")));
            }
        } catch (Exception ex) {
            throw new IllegalStateException("The app data cannot be read", ex);
        }
    }

    public List<Module> getModules() {
        return new ArrayList<Module>(modules.values());
    }

    public Module getModule(long moduleId) {
        return modules.get(moduleId);
    }

    public Web getWeb(long moduleId) {
        return webs.get(moduleId);
    }
}
