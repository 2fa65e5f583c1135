/*
 * Records the user's current filter, border, effect, tilt shift and tool, storing null when
 * nothing or "None" is chosen. Choosing an effect or tool also updates the static current-effect
 * or current-tool state of those classes. Choosing a filter can replace the border with that
 * filter's default border, looked up in ConverterRegistry, so borders must already be loaded.
 */
package com.welsazo.filters;

public final class EditState {

    private Filter filter = null;

    private Border border = null;

    private Effect effect = null;

    private TiltShift tiltShift = null;

    private Tool tool = null;

    private boolean selectionChanged = false;

    public EditState() {
        tiltShift = null;
        filter = null;
        border = null;
        effect = null;
        tool = null;
        selectionChanged = false;
    }

    /**
     * Counts as empty only when nothing is chosen. An effect counts only if it reports itself
     * empty. The tool part reads Tool's static rotation, flip and crop state, not the chosen tool
     * object.
     */
    public final boolean isEmpty() {
        return (filter == null && border == null && tiltShift == null
                && (effect == null || effect.isEmpty()) && (tool == null || Tool
                .isEmpty()));
    }

    // TOOL
    public final Tool getTool() {
        return tool;
    }

    public final void setTool(Tool tool) {
        // Tools and effects match "None" by internal name, while filter, border and tilt shift
        // compare display names.
        if (tool == null || "None".equals(tool.getInternalName())) {
            this.tool = null;
            Tool.reset();
        } else {
            this.tool = tool;
            Tool.setCurrentTool(tool);
        }
    }

    // EFFECT
    public final Effect getEffect() {
        return effect;
    }

    public final void setEffect(Effect effect) {
        if (effect == null || "None".equals(effect.getInternalName())) {
            this.effect = null;
            Effect.reset();
        } else {
            this.effect = effect;
            Effect.setCurrentEffect(effect);
        }
    }

    // FILTER
    public final Filter getFilter() {
        return filter;
    }

    public final void setFilter(Filter filter) {
        // Clearing the filter leaves any border in place.
        if (filter == null || "None".equals(filter.getName())) {
            this.filter = null;
        } else {
            this.filter = filter;
            Border defBorder = ConverterRegistry.getBorderByName(filter
                    .getDefaultBorderName());
            // A default border that is missing or named None keeps the border already chosen.
            if (defBorder != null && !defBorder.getName().equals("None")) {
                setBorder(defBorder);
            }
        }
    }

    // BORDER
    public final Border getBorder() {
        return border;
    }

    public final void setBorder(Border border) {
        if (border == null || "None".equals(border.getName())) {
            this.border = null;
        } else {
            this.border = border;
        }
    }

    // TILT SHIFT
    public final TiltShift getTiltShift() {
        return tiltShift;
    }

    public final void setTiltShift(TiltShift tiltShift) {
        if (tiltShift == null || "None".equals(tiltShift.getName())) {
            this.tiltShift = null;
        } else {
            this.tiltShift = tiltShift;
        }
    }
}
