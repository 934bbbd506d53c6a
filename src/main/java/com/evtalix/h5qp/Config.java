/*
 * Keeps per-section enter flags in a JSON file at gamePath + configFilename. Every read goes back
 * to the file, and every setConfig rewrites the whole file. In dynamic mode the constructor adds
 * any section listed in the section file but missing from the config, with flag 0. getExcludeGames
 * turns the 0 flags into the list that CheckThread skips.
 */
package com.evtalix.h5qp;

import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.gtea.utils.ComFunc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Config {
    private BaseWebViewActivity mActivity = null;

    public Config(BaseWebViewActivity activity) {
        mActivity = activity;
        if (mActivity.bDynamic) {
            setConfigWithSection();
        }
    }

    //从本地section文件中读取配置信息,并从config中分析该section是否包含其中
    //如果不存在,则(config中)将该section配置相加
    //如果config中存在(是)section中json的子集，则config多的配置不删除
    private void setConfigWithSection() {
        // Only missing keys are added; a section already present keeps its flag, and extra keys in
        // the config are kept.
        String[] sections = getSection();
        JSONObject config = getConfigJSON();
        if (sections != null && config != null) {
            String section;
            for (int i = 0; i < sections.length; i++) {
                section = sections[i];
                if (!config.containsKey(section)) setConfig(section, 0);
            }
        }
    }

    public String getConfig() {
        String configPath = mActivity.gamePath + mActivity.configFilename;
        File file = new File(configPath);
        // A missing file is created, together with its folder, and filled with "{}", so callers
        // always get JSON text.
        if (!file.exists()) {
            try {
                File gameDir = new File(mActivity.gamePath);
                if (!gameDir.exists()) gameDir.mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            JSONObject jsonObject = new JSONObject();
            ComFunc.writeMethod(configPath, jsonObject.toString());
            return jsonObject.toString();
        } else {
            return ComFunc.readMethod(configPath);
        }
    }

    public JSONObject getConfigJSON() {
        String configJson = getConfig();
        JSONObject jsonObject = JSONObject.parseObject(configJson);
        return jsonObject;
    }

    public void setConfig(String section, int enterFlag) {
        JSONObject jsonObject = getConfigJSON();
        // An existing section's flag is overwritten; other keys are written back unchanged.
        jsonObject.put(section, enterFlag);
        String jsonString = jsonObject.toString();
        ComFunc.writeMethod(mActivity.gamePath + mActivity.configFilename, jsonString);
    }

    //配置json中值为0的key列表
    public List<String> getExcludeGames() {
        JSONObject jsonObject = getConfigJSON();
        List<String> excludeList = new ArrayList<String>();
        if (jsonObject != null) {
            for (String key : jsonObject.keySet()) {
                // Keys whose value reads as 0 are excluded, e.g. {"a":0,"b":1} gives [a].
                if (jsonObject.getIntValue(key) == 0) excludeList.add(key);
            }
        }
        return excludeList;
    }

    //返回section文件内容或null
    public String[] getSection() {
        // The downloaded copy under main/filelist is preferred; the copy in gamePath is used only
        // if that file is absent.
        String section = mActivity.downloadPath + "main/filelist/" + mActivity.sectionFilename;
        File file = new File(section);
        if (!file.exists()) {
            section = mActivity.gamePath + mActivity.sectionFilename;
        }
        String sectionContext = ComFunc.readMethod(section);
        // Content that is empty or contains "<html>" counts as no section list. Otherwise it is
        // split on commas without trimming, so "a,b" gives [a, b].
        if (!sectionContext.equals("") && sectionContext.indexOf("<html>") == -1) {
            return sectionContext.split(",");
        } else {
            return null;
        }
    }
}
