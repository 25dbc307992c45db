/*
 * Holds a card template's resolved layout values as plain public fields. These cover overall and
 * internal size, margins, paddings, one border per side, an image, and a metadata group with three
 * text-field slots. The nested types are field-only holders with no behaviour. The class itself
 * does no computation or validation: the constructor only clears initialized and creates
 * distillationComplete. That call reads the static _signalFactory, so static injection must run
 * before any instance is built.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.signal.SignalFactory;

import javax.inject.Inject;

/**
 * Distilled representation of a card template.
 */
public class DistilledCardTemplate {
    // MEMBERS
    // region

    @Inject static SignalFactory _signalFactory;

    // endregion

    // FIELDS
    // region

    public boolean initialized;
    /**
     * A Void signal carries no payload; each instance gets its own from the constructor.
     */
    public SignalFactory.SignalImpl<Void> distillationComplete;
    public int backgroundColor;
    public CardTemplate.CardBlueprint blueprint;

    public int width;
    public int height;
    public int internalWidth;
    public int internalHeight;
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public int marginLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public int paddingLeft;

    /**
     * Each side has its own border record, and each starts null until something assigns it.
     */
    public DistilledBorder borderRight;
    public DistilledBorder borderLeft;
    public DistilledBorder borderTop;
    public DistilledBorder borderBottom;

    public DistilledTemplateImage image;
    public DistilledMetadataGroup metadataGroup;

    // endregion

    // METHODS
    // region

    public DistilledCardTemplate() {
        this.initialized = false;
        this.distillationComplete = _signalFactory.createSignal();
    }

    // endregion

    // region

    public static class DistilledBorder {
        public int stroke;
        public int color;
    }

    public static class DistilledTemplateImage {
        public boolean isVisible;

        public int width;
        public int height;

        public int top;
        public int right;
        public int bottom;
        public int left;

        public int overlayColor;
        /**
         * Like every int field, it already defaults to zero; the explicit 0 keeps the same value.
         */
        public int backgroundColor = 0;
    }

    public static class DistilledTextField {
        public int fontColor;
        public int fontSize;
        public String fontFace;
        public CardTemplate.TextAlignment align;
        public float letterSpacing;

        public int width;

        public int marginTop;
        public int marginRight;
        public int marginBottom;
        public int marginLeft;


        public int paddingTop;
        public int paddingRight;
        public int paddingBottom;
        public int paddingLeft;

        public int addedLineHeight;

        public int backgroundColor = 0;
    }

    public static class DistilledMetadataGroup {
        public CardTemplate.GroupAlignment align;

        public int width;
        public int height;

        public int bottom;
        public int right;
        public int top;
        public int left;

        public int paddingBottom;
        public int paddingRight;
        public int paddingTop;
        public int paddingLeft;

        /**
         * The group has exactly three text-field slots rather than a list, and each starts null.
         */
        public DistilledTextField field1;
        public DistilledTextField field2;
        public DistilledTextField field3;

        public int backgroundColor = 0;
    }

    // endregion
} // DistilledCardTemplate
