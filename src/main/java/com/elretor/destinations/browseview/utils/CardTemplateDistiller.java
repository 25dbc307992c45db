/*
 * Converts a card template's dimension strings into pixel boxes for one cell size and writes them
 * into a DistilledCardTemplate supplied by the caller. distill works from the outside in. It sizes
 * the frame from the columns and rows the card spans, then subtracts the card's margins, then its
 * borders and padding, and finally lets the blueprint split the inner area between the image and
 * the metadata group. distillGroup insets the group's rectangle by the group's own margins and
 * padding and passes the remaining width to distillField for each text field. Each length goes
 * through UiUtils.dimensionalStringToPx, with the enclosing box's size passed as the reference
 * size.
 */
package com.elretor.destinations.browseview.utils;

import android.util.DisplayMetrics;

import com.elretor.destinations.model.CardTemplate;
import com.elretor.destinations.model.DistilledCardTemplate;
import com.elretor.destinations.model.vo.CardTemplateDescriptor;
import com.elretor.destinations.utils.UiUtils;


/**
 * Turns a card template's dimension strings into pixel values for one cell size. All boxes are in
 * card coordinates: the card's own margins sit outside width/height, and its borders and padding
 * inset the area that the image and the metadata group share according to the blueprint.
 */
public final class CardTemplateDistiller {

    /**
     * A private constructor, so the class cannot be instantiated and is used only through its
     * static methods.
     */
    private CardTemplateDistiller() {
    }

    /**
     * @param out          receives the result; initialized is set and distillationComplete is
     *                     dispatched at the end
     * @param template     the template to distill
     * @param width        cell width in px
     * @param height       cell height in px
     * @param margin       lateral margin of the browse view in px; cards stay inside it, so it is not used
     * @param gutterWidth  gutter between cells in px
     * @param numColumns   columns of the card matrix, used for full-width (-1) templates
     * @param dpMetrics    display metrics for dip/sp/pt/in/mm conversion
     */
    public static void distill(DistilledCardTemplate out, CardTemplate template, int width, int height, int margin,
                               int gutterWidth, int numColumns, DisplayMetrics dpMetrics) {
        // A template width of -1 spans every column of the matrix. A template height below 1 is
        // treated as one row.
        int columns = template.getWidth() == -1 ? numColumns : template.getWidth();
        int rows = template.getHeight() < 1 ? 1 : template.getHeight();
        // The clamp turns a zero or negative column count, from either the template or numColumns,
        // into one column, so (columns - 1) gutters can never be negative.
        columns = Math.max(1, columns);

        // The cells the card occupies, gutters between them included.
        int frameWidth = columns * width + (columns - 1) * gutterWidth;
        // Example: 2 columns of 150 px with a 10 px gutter give 2 * 150 + 1 * 10 = 310 px.
        int frameHeight = rows * height + (rows - 1) * gutterWidth;

        // Horizontal margins are resolved against the frame width and vertical margins against the
        // frame height. An unset margin resolves to the default of 0 that px passes.
        out.marginLeft = px(template.getMargin(CardTemplate.Layout.LEFT), frameWidth, dpMetrics);
        out.marginRight = px(template.getMargin(CardTemplate.Layout.RIGHT), frameWidth, dpMetrics);
        out.marginTop = px(template.getMargin(CardTemplate.Layout.TOP), frameHeight, dpMetrics);
        out.marginBottom = px(template.getMargin(CardTemplate.Layout.BOTTOM), frameHeight, dpMetrics);

        // The result is clamped to 0, so margins larger than the frame give an empty card rather
        // than a negative size. Example: a 310 px frame with margins of 10 and 20 gives 280.
        out.width = Math.max(0, frameWidth - out.marginLeft - out.marginRight);
        out.height = Math.max(0, frameHeight - out.marginTop - out.marginBottom);

        // Padding is resolved against the card box after its margins are removed, not against the
        // frame.
        out.paddingLeft = px(template.getPadding(CardTemplate.Layout.LEFT), out.width, dpMetrics);
        out.paddingRight = px(template.getPadding(CardTemplate.Layout.RIGHT), out.width, dpMetrics);
        out.paddingTop = px(template.getPadding(CardTemplate.Layout.TOP), out.height, dpMetrics);
        out.paddingBottom = px(template.getPadding(CardTemplate.Layout.BOTTOM), out.height, dpMetrics);

        // border() returns an object even when the descriptor is null, so the .stroke reads
        // further down always have a target.
        out.borderLeft = border(template.getBorder(CardTemplate.Layout.LEFT), out.width, dpMetrics);
        out.borderRight = border(template.getBorder(CardTemplate.Layout.RIGHT), out.width, dpMetrics);
        out.borderTop = border(template.getBorder(CardTemplate.Layout.TOP), out.height, dpMetrics);
        out.borderBottom = border(template.getBorder(CardTemplate.Layout.BOTTOM), out.height, dpMetrics);

        out.backgroundColor = template.getBackgroundColor();

        CardTemplateDescriptor.TemplateImage image = template.getImage();
        CardTemplate.CardBlueprint blueprint = template.getBlueprint();
        // With no blueprint set, a template that has an image defaults to IMAGE_ON_TOP and one
        // without an image defaults to METADATA_ONLY.
        if (blueprint == null) {
            blueprint = image == null ? CardTemplate.CardBlueprint.METADATA_ONLY : CardTemplate.CardBlueprint.IMAGE_ON_TOP;
        }
        out.blueprint = blueprint;

        // The area inside borders and padding.
        int innerLeft = out.borderLeft.stroke + out.paddingLeft;
        // innerLeft and innerTop are offsets from the card's top-left corner. Example: a 2 px
        // border plus 8 px of padding puts the inner area at 10.
        int innerTop = out.borderTop.stroke + out.paddingTop;
        // Example: width 280, with 2 + 8 px on the left and 2 + 8 px on the right, gives 260.
        out.internalWidth = Math.max(0, out.width - innerLeft - out.borderRight.stroke - out.paddingRight);
        out.internalHeight = Math.max(0, out.height - innerTop - out.borderBottom.stroke - out.paddingBottom);
        int innerRight = innerLeft + out.internalWidth;
        int innerBottom = innerTop + out.internalHeight;

        DistilledCardTemplate.DistilledTemplateImage dImage = new DistilledCardTemplate.DistilledTemplateImage();
        // METADATA_ONLY hides an image that the template defines, but the image's colours are
        // still copied below.
        boolean hasImage = image != null && blueprint != CardTemplate.CardBlueprint.METADATA_ONLY;
        dImage.isVisible = hasImage;
        if (image != null) {
            dImage.overlayColor = image.overlayColor;
            dImage.backgroundColor = image.backgroundColor;
        }

        // The rectangle left to the metadata group once the image has taken its part.
        int groupLeft = innerLeft, groupTop = innerTop, groupRight = innerRight, groupBottom = innerBottom;

        if (hasImage) {
            // Image margins are resolved against the internal size, not against the card's size.
            int mLeft = px(image.margins.get(CardTemplate.Layout.LEFT), out.internalWidth, dpMetrics);
            int mRight = px(image.margins.get(CardTemplate.Layout.RIGHT), out.internalWidth, dpMetrics);
            int mTop = px(image.margins.get(CardTemplate.Layout.TOP), out.internalHeight, dpMetrics);
            int mBottom = px(image.margins.get(CardTemplate.Layout.BOTTOM), out.internalHeight, dpMetrics);
            int availableWidth = Math.max(0, out.internalWidth - mLeft - mRight);
            int availableHeight = Math.max(0, out.internalHeight - mTop - mBottom);

            switch (blueprint) {
                case IMAGE_ON_TOP: {
                    // Example: availableWidth 240 with aspectRatio 1.5 gives round(240 / 1.5) =
                    // 160, which is kept only if availableHeight is at least 160.
                    dImage.width = availableWidth;
                    // The aspect ratio is width over height; without one the image takes half.
                    dImage.height = image.aspectRatio > 0
                            ? Math.min(availableHeight, (int) Math.round(availableWidth / image.aspectRatio))
                            : availableHeight / 2;
                    dImage.left = innerLeft + mLeft;
                    dImage.top = innerTop + mTop;
                    // The group starts below the image's bottom margin and keeps innerBottom as
                    // its lower edge.
                    groupTop = dImage.top + dImage.height + mBottom;
                    break;
                }
                case IMAGE_ON_LEFT:
                case IMAGE_ON_RIGHT: {
                    dImage.height = availableHeight;
                    // Example: availableHeight 100 with aspectRatio 1.5 gives 150, which is capped
                    // at availableWidth. Without an aspect ratio the image takes half the width.
                    dImage.width = image.aspectRatio > 0
                            ? Math.min(availableWidth, (int) Math.round(availableHeight * image.aspectRatio))
                            : availableWidth / 2;
                    dImage.top = innerTop + mTop;
                    if (blueprint == CardTemplate.CardBlueprint.IMAGE_ON_LEFT) {
                        dImage.left = innerLeft + mLeft;
                        // The group begins after the image's right margin.
                        groupLeft = dImage.left + dImage.width + mRight;
                    } else {
                        // The image is placed flush against the right inner edge, minus its right
                        // margin. The group ends at the image's left margin.
                        dImage.left = innerRight - mRight - dImage.width;
                        groupRight = dImage.left - mLeft;
                    }
                    break;
                }
                // Any blueprint without its own case lands here and leaves the group rectangle
                // unchanged.
                case FULL_IMAGE:
                default: {
                    // The image fills the card and the metadata group is drawn over it.
                    dImage.width = availableWidth;
                    dImage.height = availableHeight;
                    dImage.left = innerLeft + mLeft;
                    dImage.top = innerTop + mTop;
                    break;
                }
            }
            // right and bottom are derived only for a visible image. A hidden image keeps the
            // defaults of a new DistilledTemplateImage.
            dImage.right = dImage.left + dImage.width;
            dImage.bottom = dImage.top + dImage.height;
        }
        out.image = dImage;

        // Raising right and bottom to at least left and top means that margins which push the
        // group past the inner edge yield a zero-sized area instead of a negative one.
        out.metadataGroup = distillGroup(template.getMetadataGroup(), groupLeft, groupTop,
                Math.max(groupLeft, groupRight), Math.max(groupTop, groupBottom), dpMetrics);

        // initialized is set before the dispatch, so listeners already see it as true.
        out.initialized = true;
        out.distillationComplete.dispatch(null);
    }

    /**
     * Lays out the metadata group inside the given rectangle, in card coordinates. A null group is
     * replaced by a new default MetadataGroup, so the group always gets a box.
     */
    private static DistilledCardTemplate.DistilledMetadataGroup distillGroup(CardTemplateDescriptor.MetadataGroup group,
                                                                          int left, int top, int right, int bottom,
                                                                          DisplayMetrics dpMetrics) {
        DistilledCardTemplate.DistilledMetadataGroup result = new DistilledCardTemplate.DistilledMetadataGroup();
        if (group == null) {
            group = new CardTemplateDescriptor.MetadataGroup();
        }
        int areaWidth = right - left;
        int areaHeight = bottom - top;

        // Margins are resolved against the rectangle the caller passed in.
        int mLeft = px(group.margins.get(CardTemplate.Layout.LEFT), areaWidth, dpMetrics);
        int mRight = px(group.margins.get(CardTemplate.Layout.RIGHT), areaWidth, dpMetrics);
        int mTop = px(group.margins.get(CardTemplate.Layout.TOP), areaHeight, dpMetrics);
        int mBottom = px(group.margins.get(CardTemplate.Layout.BOTTOM), areaHeight, dpMetrics);

        result.left = left + mLeft;
        result.top = top + mTop;
        result.width = Math.max(0, areaWidth - mLeft - mRight);
        result.height = Math.max(0, areaHeight - mTop - mBottom);
        result.right = result.left + result.width;
        result.bottom = result.top + result.height;

        // Padding is resolved against the group box after its margins are removed.
        result.paddingLeft = px(group.padding.get(CardTemplate.Layout.LEFT), result.width, dpMetrics);
        result.paddingRight = px(group.padding.get(CardTemplate.Layout.RIGHT), result.width, dpMetrics);
        result.paddingTop = px(group.padding.get(CardTemplate.Layout.TOP), result.height, dpMetrics);
        result.paddingBottom = px(group.padding.get(CardTemplate.Layout.BOTTOM), result.height, dpMetrics);

        result.align = group.align == null ? CardTemplate.GroupAlignment.TOP : group.align;
        result.backgroundColor = group.backgroundColor;

        // Fields receive only the width inside the group's padding; no field heights are computed
        // here.
        int fieldAreaWidth = Math.max(0, result.width - result.paddingLeft - result.paddingRight);
        result.field1 = distillField(group.field1, fieldAreaWidth, dpMetrics);
        result.field2 = distillField(group.field2, fieldAreaWidth, dpMetrics);
        result.field3 = distillField(group.field3, fieldAreaWidth, dpMetrics);
        return result;
    }

    /**
     * Returns null for a null field, so each of field1 to field3 on the result may be null.
     */
    private static DistilledCardTemplate.DistilledTextField distillField(CardTemplateDescriptor.TextField field,
                                                                      int areaWidth, DisplayMetrics dpMetrics) {
        if (field == null) {
            return null;
        }
        DistilledCardTemplate.DistilledTextField result = new DistilledCardTemplate.DistilledTextField();
        result.marginLeft = px(field.margins.get(CardTemplate.Layout.LEFT), areaWidth, dpMetrics);
        result.marginRight = px(field.margins.get(CardTemplate.Layout.RIGHT), areaWidth, dpMetrics);
        result.marginTop = px(field.margins.get(CardTemplate.Layout.TOP), areaWidth, dpMetrics);
        result.marginBottom = px(field.margins.get(CardTemplate.Layout.BOTTOM), areaWidth, dpMetrics);
        result.width = Math.max(0, areaWidth - result.marginLeft - result.marginRight);

        result.paddingLeft = px(field.padding.get(CardTemplate.Layout.LEFT), result.width, dpMetrics);
        result.paddingRight = px(field.padding.get(CardTemplate.Layout.RIGHT), result.width, dpMetrics);
        result.paddingTop = px(field.padding.get(CardTemplate.Layout.TOP), result.width, dpMetrics);
        result.paddingBottom = px(field.padding.get(CardTemplate.Layout.BOTTOM), result.width, dpMetrics);

        result.fontColor = field.fontColor;
        result.fontFace = field.fontFace;
        result.align = field.align == null ? CardTemplate.TextAlignment.LEFT : field.align;
        result.backgroundColor = field.backgroundColor;

        // TextView.setTextSize(float) takes scaled pixels, so the pixel size is converted back.
        int fontSizePx = UiUtils.dimensionalStringToPx(field.fontSize, UiUtils.spToPx(dpMetrics, 12), 0, dpMetrics);
        // scaledDensity falls back to 1 when the metrics report none, which avoids division by
        // zero. Example: 30 px at scaledDensity 2.5 gives 12. A missing font size uses 12 sp
        // converted to px as the default.
        result.fontSize = Math.round(fontSizePx / scaledDensity(dpMetrics));

        // "auto" (or anything unparsable) keeps the font's own line height and letter spacing.
        int leadingPx = isAuto(field.leading) ? 0
                : UiUtils.dimensionalStringToPx(field.leading, 0, fontSizePx, dpMetrics);
        // Leading is resolved with the font size in px as the reference size, and only the part
        // beyond the font size becomes added line height. Example: 30 px of leading on a 24 px
        // font adds 6; 20 px adds 0.
        result.addedLineHeight = leadingPx > fontSizePx ? leadingPx - fontSizePx : 0;

        // TextView letter spacing is in ems.
        int spacingPx = isAuto(field.letterSpacing) ? 0
                : UiUtils.dimensionalStringToPx(field.letterSpacing, 0, fontSizePx, dpMetrics);
        // Example: 3 px of spacing on a 24 px font gives 0.125 em. A font size of 0 gives 0 rather
        // than dividing by zero.
        result.letterSpacing = fontSizePx > 0 ? (float) spacingPx / fontSizePx : 0f;
        return result;
    }

    /**
     * For a null descriptor the DistilledBorder comes back with its stroke and colour left at
     * their defaults.
     */
    private static DistilledCardTemplate.DistilledBorder border(CardTemplateDescriptor.Border border, int relative,
                                                                DisplayMetrics dpMetrics) {
        DistilledCardTemplate.DistilledBorder result = new DistilledCardTemplate.DistilledBorder();
        if (border != null) {
            result.stroke = px(border.stroke, relative, dpMetrics);
            result.color = border.color;
        }
        return result;
    }

    /**
     * A value counts as auto when it is null or equals "auto" ignoring case and surrounding
     * whitespace. Any other string is handed to the converter.
     */
    private static boolean isAuto(String value) {
        return value == null || "auto".equalsIgnoreCase(value.trim());
    }

    private static float scaledDensity(DisplayMetrics dpMetrics) {
        return dpMetrics.scaledDensity > 0 ? dpMetrics.scaledDensity : 1f;
    }

    /**
     * Unset or unparsable values resolve to 0 px, because 0 is passed as the default.
     */
    private static int px(String value, int relative, DisplayMetrics dpMetrics) {
        return UiUtils.dimensionalStringToPx(value, 0, relative, dpMetrics);
    }
}
