/*
 * The built-in search engines in picker order, and the rule a custom template must pass: an
 * http or https URL holding the %s placeholder (the same rule a restored backup applies).
 */
package com.velnovio.browser;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Pure search-engine look-up; the picker dialogs live in {@link SearchEnginePicker}. */
public final class SearchEngine {

    private SearchEngine() {}

    /** One engine: stored id, shown name and URL template with %s for the query. */
    public static final class Engine {
        public final String id;
        public final String name;
        public final String template;

        public Engine(String id, String name, String template) {
            this.id = id;
            this.name = name;
            this.template = template;
        }
    }

    /** The built-in engines, in picker order; ids match the ones a backup may restore. */
    public static final List<Engine> BUILT_IN = Collections.unmodifiableList(Arrays.asList(
            new Engine("google", "Google", "https://www.google.com/search?q=%s"),
            new Engine("duckduckgo", "DuckDuckGo", "https://duckduckgo.com/?q=%s"),
            new Engine("bing", "Bing", "https://www.bing.com/search?q=%s"),
            new Engine("brave", "Brave Search", "https://search.brave.com/search?q=%s"),
            new Engine("ecosia", "Ecosia", "https://www.ecosia.org/search?q=%s"),
            new Engine("startpage", "Startpage", "https://www.startpage.com/do/search?q=%s"),
            new Engine("yahoo", "Yahoo", "https://search.yahoo.com/search?p=%s")));

    /** The built-in engine with this id, or null. */
    public static Engine findBuiltIn(String id) {
        for (Engine engine : BUILT_IN) {
            if (engine.id.equals(id)) return engine;
        }
        return null;
    }

    /** True for an http:// or https:// template that holds %s; null is not valid. */
    public static boolean isValidTemplate(String template) {
        return template != null
                && (template.startsWith("http://") || template.startsWith("https://"))
                && template.contains("%s");
    }

    /** Typed input with surrounding spaces removed; null becomes "". */
    public static String normaliseTemplate(String template) {
        return template == null ? "" : template.trim();
    }
}
