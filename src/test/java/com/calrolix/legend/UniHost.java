/*
 * Builds a uni-app module as the runtime would. module reads the plugin registry from the
 * classpath, finds the entry whose name matches, creates its class by reflection and attaches a
 * UniSDKInstance that wraps the page Context. Answers is the callback side: it records each reply
 * as parsed JSON together with whether the callback was kept alive, so tests can assert on both,
 * in order.
 */
package com.calrolix.legend;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the uni-app runtime for the tests and the example: creates a module from the class that
 * dcloud_uniplugins.json registers under its name and hands it the page's SDK instance.
 */
public final class UniHost {

    private UniHost() {
    }

    /**
     * Checks every group's plugins list and takes the first entry whose name matches, and it reads
     * the registry on each call. The class needs a no-argument constructor, and the cast to T is
     * unchecked, so asking for the wrong type fails only at the caller's assignment.
     */
    public static <T extends UniModule> T module(String name, Context page) throws Exception {
        JSONObject config;
        try (InputStream in = UniHost.class.getResourceAsStream("/assets/dcloud_uniplugins.json")) {
            config = JSON.parseObject(in, JSONObject.class);
        }
        for (Object group : config.getJSONArray("nativePlugins")) {
            for (Object entry : ((JSONObject) group).getJSONArray("plugins")) {
                JSONObject plugin = (JSONObject) entry;
                if (name.equals(plugin.getString("name"))) {
                    @SuppressWarnings("unchecked")
                    T module = (T) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
                    // Set after construction, as the runtime does, so a module cannot use its
                    // instance inside its constructor.
                    module.mUniSDKInstance = new UniSDKInstance(page);
                    return module;
                }
            }
        }
        // Reached when no group lists the name; equals is exact, so a name that differs only in
        // case also ends here.
        throw new IllegalArgumentException("no module registered as " + name);
    }

    /** A page's callback: keeps each answer as the JSON the page receives, and prints it when labelled. */
    public static class Answers implements UniJSCallback {
        /**
         * Parallel lists: the answer at each index was delivered with the keep-alive flag at the
         * same index.
         */
        public final List<JSONObject> answers = new ArrayList<>();
        public final List<Boolean> keptAlive = new ArrayList<>();
        private final String label;

        public Answers() {
            this(null);
        }

        public Answers(String label) {
            this.label = label;
        }

        @Override
        public void invoke(Object data) {
            record(data, false);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            record(data, true);
        }

        private void record(Object data, boolean keepAlive) {
            // Round-tripping through a JSON string gives the test what the page receives: a bean
            // such as LgendBluetoothDevice becomes an object of its getter properties.
            String json = JSON.toJSONString(data);
            answers.add(JSON.parseObject(json));
            keptAlive.add(keepAlive);
            if (label != null) {
                System.out.println(label + " answered " + json);
            }
        }

        /**
         * Throws IndexOutOfBoundsException when nothing was answered, so asserting on last() also
         * proves that an answer came.
         */
        public JSONObject last() {
            return answers.get(answers.size() - 1);
        }
    }
}
