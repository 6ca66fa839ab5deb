/*
 * Runs plug-in actions from a script, as a JUnit test. Each ';'-separated entry is split at its
 * first '=' into Feature.action and a JSON argument array. The action is found by reflection and
 * invoked with the one shared page, so every call sees the same activity and reply list. After
 * each call the main looper is idled so posted work and broadcasts run, and a running index prints
 * only the replies that arrived since the previous call.
 */
package com.example.H5PlusPlugin;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the H5+ runtime's part on Android's host here, Robolectric. It opens an activity
 * and a page, finds each feature's class in data/dcloud_properties.xml, creates it once, calls the
 * actions given in -Dcalls in order and prints each reply the page gets.
 * -Dcalls='Feature.action=["callbackId",...];Feature.action=[...]'
 */
@RunWith(RobolectricTestRunner.class)
public class H5PlusHost {
    /**
     * Feature instances by name, so state a feature keeps in its fields carries from one action to
     * the next.
     */
    private final Map<String, Object> features = new HashMap<>();

    @Test
    public void run() throws Exception {
        PageWebview page = PageWebview.open();
        int printed = 0;
        for (String call : System.getProperty("calls", "").split(";")) {
            // Blank entries, such as the one after a trailing ';', are skipped.
            if (call.trim().isEmpty()) {
                continue;
            }
            // Only the first '=' splits the entry, so "Bt.writeCmd=[\"w\",\"a=b\"]" keeps "a=b" in
            // the arguments; an entry with no '=' throws StringIndexOutOfBoundsException.
            String name = call.substring(0, call.indexOf('=')).trim();
            JSONArray args = new JSONArray(call.substring(call.indexOf('=') + 1));
            Object feature = feature(name.substring(0, name.indexOf('.')));
            String action = name.substring(name.indexOf('.') + 1);
            System.out.println("> " + name + " " + args);
            // The action must be a public method taking exactly (IWebview, JSONArray), or
            // NoSuchMethodException ends the run.
            feature.getClass().getMethod(action, io.dcloud.common.DHInterface.IWebview.class, JSONArray.class)
                    .invoke(feature, page, args);
            shadowOf(page.activity.getMainLooper()).idle();
            // A count of 0 returns at once, so replies sent later from another thread are printed
            // only after a later call.
            List<String> replies = page.awaitReplies(0);
            for (; printed < replies.size(); printed++) {
                System.out.println("< " + replies.get(printed));
            }
        }
    }

    /** The feature's one instance, created from the class that dcloud_properties.xml registers. */
    private Object feature(String name) throws Exception {
        if (!features.containsKey(name)) {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(getClass().getClassLoader().getResourceAsStream("data/dcloud_properties.xml"))
                    .getElementsByTagName("feature");
            for (int i = 0; i < list.getLength(); i++) {
                Element element = (Element) list.item(i);
                // Every matching element is instantiated, so when several share a name the last
                // one is kept.
                if (element.getAttribute("name").equals(name)) {
                    // The class needs a no-argument constructor, which getDeclaredConstructor
                    // looks up.
                    features.put(name, Class.forName(element.getAttribute("value"))
                            .getDeclaredConstructor().newInstance());
                }
            }
        }
        // A name with no element is never cached, so each later call parses the XML again before
        // throwing.
        if (!features.containsKey(name)) {
            throw new IllegalArgumentException("no feature " + name + " in dcloud_properties.xml");
        }
        return features.get(name);
    }
}
