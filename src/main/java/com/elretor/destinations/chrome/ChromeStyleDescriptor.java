/*
 * Holds one named style from the theme manifest. Every property is nullable, and null means unset,
 * so ChromeCustomization.resolveStyle can fill it from a parent style. Colours are packed ARGB
 * ints from Color.parseColor, and opacities are the raw manifest numbers.
 */
package com.elretor.destinations.chrome;

public class ChromeStyleDescriptor
{
    public Integer backgroundColor;
    public Float   backgroundOpacity;

    public Integer primaryColor;
    public Float   primaryOpacity;

    public Integer secondaryColor;
    public Float   secondaryOpacity;

    public String fontFace;
    public Integer fontColor;
    public Float   fontOpacity;
    public Integer fontSize;
    public Integer fontColorHighlighted;
    public String fontFaceHighlighted;
    public Float   fontOpacityHighlighted;

    public Integer selectionColor;
    public Float   selectionOpacity;

    public Integer barStyle;

    public Integer hyperlinkFontColor;
    public String  hyperlinkFontFace;
    public Float   hyperlinkFontOpacity;

    /**
     * Set once ChromeCustomization has filled gaps from parent styles, so later lookups skip that
     * step.
     */
    public boolean isResolved = false;
}
