/*
 * Translates the Chinese text of preset dashboards and widgets into the current thread's locale.
 * Each locale's property file, keyed by the Chinese text, is loaded once and cached in a
 * concurrent map. A missing file or a load error yields an empty bundle, so text passes through
 * unchanged. translate looks up a whole string, while translateAll replaces every known phrase
 * found inside a larger text.
 */
package kd.bos.eye.api.dashboard.lang;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangContext;
import kd.bos.mservice.monitor.lang.LangResourceStreamFactory;

/**
 * 预置大盘/微件中文内容的多语言翻译, 词条: dashboard/DashboardLangRes.properties (中文=译文, 按语言取 _locale 文件)
 */
public class DashboardLangResBundle {

    private static final Log log = LogFactory.getLog(DashboardLangResBundle.class);

    private static final String RESOURCE = "dashboard/DashboardLangRes.properties";

    private static final Map<Locale, Properties> BUNDLES = new ConcurrentHashMap<>();

    public static boolean isNeedTranslate() {
        // Simplified Chinese is the source language, so only other locales need translation; a
        // null locale also counts as needing it.
        return !Locale.SIMPLIFIED_CHINESE.equals(LangContext.getLocaleFromThreadTruck());
    }

    public static String translate(String text) {
        if (text == null) {
            return null;
        }
        return getBundle().getProperty(text, text);
    }

    /**
     * 翻译文本(如大盘布局json)中出现的所有词条, 长词条优先
     */
    public static String translateAll(String text) {
        if (text == null) {
            return null;
        }
        Properties bundle = getBundle();
        List<String> words = new ArrayList<>(bundle.stringPropertyNames());
        // Longer entries are replaced first: with entries AB and A, replacing A first would split
        // AB so that its own translation never matches.
        words.sort((a, b) -> b.length() - a.length());
        for (String word : words) {
            text = text.replace(word, bundle.getProperty(word));
        }
        return text;
    }

    private static Properties getBundle() {
        // A failed load is cached as an empty bundle and not retried for that locale.
        return BUNDLES.computeIfAbsent(LangContext.getLocaleFromThreadTruck(), locale -> {
            Properties props = new Properties();
            try (InputStream in = LangResourceStreamFactory.getResourceStream(DashboardLangResBundle.class.getClassLoader(), RESOURCE)) {
                if (in != null) {
                    props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                log.warn("DashboardLangResBundle load " + RESOURCE + " error", e);
            }
            return props;
        });
    }
}
