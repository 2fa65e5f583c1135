/*
 * Holds static, process-wide catalogues of five converter kinds: filters, borders, tilt shifts,
 * effects and tools. Gson parses each kind from a JSON array string into a list, plus two lookup
 * maps, one keyed by display name and one by internal name. A kind's loader must run before its
 * lookups, because each map stays null until its loader sees a non-null list. Generic callers pick
 * a kind by passing its class to getConverters or getConverter. Both methods compare the class
 * against the five kinds exactly and throw for anything else.
 */
package com.welsazo.filters;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ConverterRegistry {

    /**
     * Each list holds the parsed entries in JSON order and is returned as the same object by the
     * getters below.
     */
    private static List<Filter> filters;

    private static List<Border> borders;

    private static List<TiltShift> tiltShifts;

    private static List<Effect> effects;

    private static List<Tool> tools;

    /**
     * Name maps index the lists by getName(). With duplicate names the later JSON entry wins,
     * because put replaces the earlier one.
     */
    private static Map<String, Filter> filterMapByName;

    private static Map<String, Border> borderMapByName;

    private static Map<String, TiltShift> tiltShiftMapByName;

    private static Map<String, Effect> effectMapByName;

    private static Map<String, Tool> toolMapByName;

    /**
     * Internal-name maps index the same objects by getInternalName(), with the same last-wins rule
     * for duplicates.
     */
    private static Map<String, Filter> filterMapByInternalName;

    private static Map<String, Border> borderMapByInternalName;

    private static Map<String, TiltShift> tiltShiftMapByInternalName;

    private static Map<String, Effect> effectMapByInternalName;

    private static Map<String, Tool> toolMapByInternalName;

    /**
     * The anonymous TypeToken subclass keeps the generic element type that Gson needs at run time
     * to build Filter objects. Both maps are rebuilt from scratch on every load that yields a
     * list.
     */
    public static void loadFilters(String filtersJson) {
        Gson parser = new Gson();
        filters = parser.fromJson(filtersJson,
                new TypeToken<List<Filter>>() {
                }.getType());
        // When parsing yields null, the list becomes null but the maps from an earlier load are
        // left as they were.
        if (filters != null) {
            filterMapByInternalName = new HashMap<String, Filter>();
            filterMapByName = new HashMap<String, Filter>();
            for (Filter filter : filters) {
                filterMapByName.put(filter.getName(), filter);
                filterMapByInternalName
                        .put(filter.getInternalName(), filter);
            }
        }
    }

    /**
     * Same flow as loadFilters, for Border entries; the other loaders below follow it too.
     */
    public static void loadBorders(String bordersJson) {
        Gson parser = new Gson();
        borders = parser.fromJson(bordersJson,
                new TypeToken<List<Border>>() {
                }.getType());
        if (borders != null) {
            borderMapByName = new HashMap<String, Border>();
            borderMapByInternalName = new HashMap<String, Border>();
            for (Border border : borders) {
                borderMapByName.put(border.getName(), border);
                borderMapByInternalName.put(border.getInternalName(),
                        border);
            }
        }
    }

    public static void loadTiltShifts(String tiltShiftsJson) {
        Gson parser = new Gson();
        tiltShifts = parser.fromJson(tiltShiftsJson,
                new TypeToken<List<TiltShift>>() {
                }.getType());
        if (tiltShifts != null) {
            tiltShiftMapByName = new HashMap<String, TiltShift>();
            tiltShiftMapByInternalName = new HashMap<String, TiltShift>();
            for (TiltShift tiltShift : tiltShifts) {
                tiltShiftMapByName.put(tiltShift.getName(), tiltShift);
                tiltShiftMapByInternalName.put(tiltShift.getInternalName(),
                        tiltShift);
            }
        }
    }

    public static void loadEffects(String effectsJson) {
        Gson parser = new Gson();
        effects = parser.fromJson(effectsJson,
                new TypeToken<List<Effect>>() {
                }.getType());
        if (effects != null) {
            effectMapByName = new HashMap<String, Effect>();
            effectMapByInternalName = new HashMap<String, Effect>();
            for (Effect effect : effects) {
                effectMapByName.put(effect.getName(), effect);
                effectMapByInternalName.put(effect.getInternalName(), effect);
            }
        }
    }

    public static void loadTools(String toolsJson) {
        Gson parser = new Gson();
        tools = parser.fromJson(toolsJson,
                new TypeToken<List<Tool>>() {
                }.getType());
        if (tools != null) {
            toolMapByName = new HashMap<String, Tool>();
            toolMapByInternalName = new HashMap<String, Tool>();
            for (Tool tool : tools) {
                toolMapByName.put(tool.getName(), tool);
                toolMapByInternalName.put(tool.getInternalName(), tool);
            }
        }
    }

    public static List<Filter> getFilters() {
        return filters;
    }

    public static List<Border> getBorders() {
        return borders;
    }

    /**
     * The match is exact, so passing a subclass of one of the five kinds falls through to the
     * exception. A kind that has not been loaded returns null.
     */
    public static List<? extends Converter> getConverters(Class<?> converterClass) {
        if (converterClass.equals(Filter.class)) {
            return filters;
        }
        if (converterClass.equals(Border.class)) {
            return borders;
        }
        if (converterClass.equals(TiltShift.class)) {
            return tiltShifts;
        }
        if (converterClass.equals(Effect.class)) {
            return effects;
        }
        if (converterClass.equals(Tool.class)) {
            return tools;
        }
        throw new RuntimeException("invalid converter type");
    }

    /**
     * Looks up by display name. Throws NullPointerException if loadBorders has not yet produced a
     * list.
     */
    public static Border getBorderByName(String name) {
        return borderMapByName.get(name);
    }

    /**
     * Unlike borders, tilt shifts and effects are looked up here by internal name.
     */
    public static TiltShift getTiltShiftByInternalName(String internalName) {
        return tiltShiftMapByInternalName.get(internalName);
    }

    public static Effect getEffectByInternalName(String internalName) {
        return effectMapByInternalName.get(internalName);
    }

    /**
     * Resolves by display name within the kind chosen by class, so getConverter(Border.class, n)
     * matches getBorderByName(n). An unloaded kind throws NullPointerException rather than
     * returning null.
     */
    public static Converter getConverter(Class<?> converterClass, String name) {
        if (converterClass.equals(Filter.class)) {
            return filterMapByName.get(name);
        }
        if (converterClass.equals(Border.class)) {
            return borderMapByName.get(name);
        }
        if (converterClass.equals(TiltShift.class)) {
            return tiltShiftMapByName.get(name);
        }
        if (converterClass.equals(Effect.class)) {
            return effectMapByName.get(name);
        }
        if (converterClass.equals(Tool.class)) {
            return toolMapByName.get(name);
        }

        throw new RuntimeException("invalid converter type");
    }
}
