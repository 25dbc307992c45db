/*
 * Describes a card template: size, background color, per-side borders, margins and padding, an
 * optional image and a metadata group of up to three text fields. The outer class and each nested
 * class fill every side of their maps (LEFT, RIGHT, TOP, BOTTOM) in the constructor, so a side
 * lookup on a fresh object returns a value rather than null. The nested classes are Serializable
 * through custom writeObject/readObject pairs. Each pair first writes serialVersionUID as a long,
 * then the fields in a fixed order. Each readObject reads that long back, discards it and reads
 * the fields in the same order, so the two methods must change together or streams written earlier
 * no longer read.
 */
package com.elretor.destinations.model.vo;

import com.elretor.destinations.model.CardTemplate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class CardTemplateDescriptor extends EntityDescriptor {
    public Integer width = null;
    public Integer height = null;
    public Integer backgroundColor = 0xFFFFFF;
    public HashMap<CardTemplate.Layout, Border> borders = new HashMap<CardTemplate.Layout, Border>();
    /**
     * Side values are unit-suffixed strings such as "0dip", kept as text rather than parsed
     * numbers.
     */
    public HashMap<CardTemplate.Layout, String> margins = new HashMap<CardTemplate.Layout, String>();
    public HashMap<CardTemplate.Layout, String> padding = new HashMap<CardTemplate.Layout, String>();
    public TemplateImage image = null;
    public MetadataGroup metadataGroup = new MetadataGroup();
    /**
     * Has no initializer, so it stays null until assigned.
     */
    public CardTemplate.CardBlueprint blueprint;

    /**
     * Gives each of the four sides its own Border instance, so changing one side's stroke leaves
     * the others alone; margins and padding start at "0dip" on every side.
     */
    public CardTemplateDescriptor() {
        super();
        borders.put(CardTemplate.Layout.LEFT, new Border());
        borders.put(CardTemplate.Layout.RIGHT, new Border());
        borders.put(CardTemplate.Layout.TOP, new Border());
        borders.put(CardTemplate.Layout.BOTTOM, new Border());
        margins.put(CardTemplate.Layout.LEFT, "0dip");
        margins.put(CardTemplate.Layout.RIGHT, "0dip");
        margins.put(CardTemplate.Layout.TOP, "0dip");
        margins.put(CardTemplate.Layout.BOTTOM, "0dip");
        padding.put(CardTemplate.Layout.LEFT, "0dip");
        padding.put(CardTemplate.Layout.RIGHT, "0dip");
        padding.put(CardTemplate.Layout.TOP, "0dip");
        padding.put(CardTemplate.Layout.BOTTOM, "0dip");
    }

    /**
     * One side's border, held as a stroke-width string and an int color; by default the stroke is
     * "0dip".
     */
    public static class Border implements Serializable {
        private static final long serialVersionUID = 1L;
        public String stroke = "0dip";
        public int color = 0xFFFFFFFF;

        /**
         * The stream holds a long version stamp, then stroke as an object, then color as an int;
         * readObject below must consume exactly this sequence.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeLong(serialVersionUID);

            out.writeObject(stroke);
            out.writeInt(color);
        }

        /**
         * Reads and drops the version stamp before the fields, so the stamp never selects between
         * stream formats.
         */
        private void readObject(ObjectInputStream in)
                throws IOException, ClassNotFoundException {
            @SuppressWarnings("unused")
      		long serialVersion = in.readLong();

            stroke = (String) in.readObject();
            color = in.readInt();
        }
    }
    /**
     * Image slot for a card, with its own per-side margins, an aspect ratio, colors and a source
     * string.
     */
    public static class TemplateImage implements Serializable {
        private static final long serialVersionUID = 1L;
        public HashMap<CardTemplate.Layout, String> margins = new HashMap<CardTemplate.Layout, String>();
        public double aspectRatio = 0;
        public int backgroundColor = 0xFFFFFF;
        public int overlayColor = 0xFFFFFF;
        public String source = null;

        /**
         * Fills margins on all four sides with "0dip" so a fresh image has a complete margin map.
         */
        public TemplateImage() {
            super();
            margins.put(CardTemplate.Layout.LEFT, "0dip");
            margins.put(CardTemplate.Layout.RIGHT, "0dip");
            margins.put(CardTemplate.Layout.TOP, "0dip");
            margins.put(CardTemplate.Layout.BOTTOM, "0dip");
        }

        /**
         * Writes the stamp, then margins, aspectRatio, overlayColor and source in that order;
         * readObject repeats the same order.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeLong(serialVersionUID);

            out.writeObject(margins);
            out.writeDouble(aspectRatio);
            out.writeInt(overlayColor);
            out.writeObject(source);
        }
        /**
         * The cast to HashMap is unchecked: a non-HashMap object throws ClassCastException, but
         * wrong key or value types are not caught here.
         */
        @SuppressWarnings("unchecked")
        private void readObject(ObjectInputStream in)
                throws IOException, ClassNotFoundException {
            @SuppressWarnings("unused")
      			long serialVersion = in.readLong();

            margins = (HashMap<CardTemplate.Layout, String>) in.readObject();
            aspectRatio = in.readDouble();
            overlayColor = in.readInt();
            source = (String) in.readObject();
        }
    }
    /**
     * A text block with per-side margins and padding, alignment, font settings, leading, letter
     * spacing and text; leading and letterSpacing default to the string "auto" rather than a size.
     */
    public static class TextField  implements Serializable {
        private static final long serialVersionUID = 1L;
        public HashMap<CardTemplate.Layout, String> margins = new HashMap<CardTemplate.Layout, String>();
        public HashMap<CardTemplate.Layout, String> padding = new HashMap<CardTemplate.Layout, String>();
        public CardTemplate.TextAlignment align = CardTemplate.TextAlignment.LEFT;
        public String fontFace = null;
        public String fontSize = "12dip";
        public int fontColor = 0xFF000000;
        public int backgroundColor = 0xFFFFFF;
        public String leading = "auto";
        public String letterSpacing = "auto";
        public String text = "";

        public TextField() {
            super();
            margins.put(CardTemplate.Layout.LEFT, "0dip");
            margins.put(CardTemplate.Layout.RIGHT, "0dip");
            margins.put(CardTemplate.Layout.TOP, "0dip");
            margins.put(CardTemplate.Layout.BOTTOM, "0dip");
            padding.put(CardTemplate.Layout.LEFT, "0dip");
            padding.put(CardTemplate.Layout.RIGHT, "0dip");
            padding.put(CardTemplate.Layout.TOP, "0dip");
            padding.put(CardTemplate.Layout.BOTTOM, "0dip");
        }
        /**
         * The order is stamp, margins, padding, align, fontFace, fontSize, fontColor as an int,
         * leading, letterSpacing, text; align is an enum written as an object, so Java
         * serialization restores it by constant name.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeLong(serialVersionUID);

            out.writeObject(margins);
            out.writeObject(padding);
            out.writeObject(align);
            out.writeObject(fontFace);
            out.writeObject(fontSize);
            out.writeInt(fontColor);
            out.writeObject(leading);
            out.writeObject(letterSpacing);
            out.writeObject(text);
        }
        /**
         * Mirrors writeObject step for step; reading in any other order would assign a stream
         * value to the wrong field or throw on a type mismatch.
         */
        @SuppressWarnings("unchecked")
        private void readObject(ObjectInputStream in)
                throws IOException, ClassNotFoundException {
            @SuppressWarnings("unused")
      		long serialVersion = in.readLong();

            margins = (HashMap<CardTemplate.Layout, String>) in.readObject();
            padding = (HashMap<CardTemplate.Layout, String>) in.readObject();
            align = (CardTemplate.TextAlignment) in.readObject();
            fontFace = (String) in.readObject();
            fontSize = (String) in.readObject();
            fontColor = in.readInt();
            leading = (String) in.readObject();
            letterSpacing = (String) in.readObject();
            text = (String) in.readObject();
        }
    }
    /**
     * Groups up to three optional TextFields with their own margins and padding, a group alignment
     * that defaults to TOP, and a background color.
     */
    public static class MetadataGroup implements Serializable {
        private static final long serialVersionUID = 1L;
        public HashMap<CardTemplate.Layout, String> margins = new HashMap<CardTemplate.Layout, String>();
        public HashMap<CardTemplate.Layout, String> padding = new HashMap<CardTemplate.Layout, String>();
        /**
         * All three slots start null, and any of them may stay null after deserialization.
         */
        public TextField field1 = null;
        public TextField field2 = null;
        public TextField field3 = null;
        public CardTemplate.GroupAlignment align = CardTemplate.GroupAlignment.TOP;
        public int backgroundColor = 0xFFFFFF;

        public MetadataGroup() {
            super();
            margins.put(CardTemplate.Layout.LEFT, "0dip");
            margins.put(CardTemplate.Layout.RIGHT, "0dip");
            margins.put(CardTemplate.Layout.TOP, "0dip");
            margins.put(CardTemplate.Layout.BOTTOM, "0dip");
            padding.put(CardTemplate.Layout.LEFT, "0dip");
            padding.put(CardTemplate.Layout.RIGHT, "0dip");
            padding.put(CardTemplate.Layout.TOP, "0dip");
            padding.put(CardTemplate.Layout.BOTTOM, "0dip");
        }

        /**
         * Each TextField goes through writeObject, which runs TextField's own writeObject, so a
         * group stream nests the field streams; a null field is written as a null reference and
         * reads back as null.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeLong(serialVersionUID);

            out.writeObject(margins);
            out.writeObject(padding);
            out.writeObject(field1);
            out.writeObject(field2);
            out.writeObject(field3);
            out.writeObject(align);
            out.writeInt(backgroundColor);
        }
        /**
         * Reads in the write order with backgroundColor last as an int, so any new field must be
         * added at the same position in both methods.
         */
        @SuppressWarnings("unchecked")
        private void readObject(ObjectInputStream in)
                throws IOException, ClassNotFoundException {
            @SuppressWarnings("unused")
      			long serialVersion = in.readLong();
            margins = (HashMap<CardTemplate.Layout, String>) in.readObject();
            padding = (HashMap<CardTemplate.Layout, String>) in.readObject();
            field1 = (TextField) in.readObject();
            field2 = (TextField) in.readObject();
            field3 = (TextField) in.readObject();
            align = (CardTemplate.GroupAlignment) in.readObject();
            backgroundColor = in.readInt();
        }
    }
}
