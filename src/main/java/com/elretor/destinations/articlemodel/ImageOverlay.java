/*
 * An image overlay with a main asset and a thumbnail. By default it uses no scaling and is
 * centered on both axes. It also has two background colors that start from different defaults, 0
 * and -1.
 */
package com.elretor.destinations.articlemodel;

public class ImageOverlay extends Overlay
{
	public Asset asset;
	public Asset thumbnail;
	public int backgroundColor = 0;
	public ScalingBehavior scalingBehavior = ScalingBehavior.NONE;    
	public VerticalJustification verticalJustification = VerticalJustification.CENTER;
	public HorizontalJustification horizontalJustification = HorizontalJustification.CENTER;
	 public int pdfBackgroundColor = -1;
    public ImageOverlay(String id)
    {
    	super(id);
    }    


}
