package com.elretor.destinations.model;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.vo.DownSamplesLinkDescriptor;
import com.elretor.destinations.model.vo.LinkDescriptor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Image link with optional downsampled variants keyed by size, used to pick the smallest variant
 * that covers a requested size. Serialized by hand; _ratio is not written and is recomputed on
 * demand.
 */
public class DynamicSizedImageHref implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Key in LinkDescriptor.otherData. Its value must be a decimal string.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static String WIDTH = "width";

    @SuppressWarnings("UnusedDeclaration")
    public static String HEIGHT = "height";

    private String _defaultHref = null;

    /**
     * -1 means unknown, in which case getImageRatio falls back to 1.0.
     */
    private int _width = -1;
    private int _height = -1;
    /**
     * TreeMap keeps keys ascending, so getHrefForSize tries the smallest variant first. Each key
     * is the long side: the width for landscape images, the height otherwise.
     */
    private Map<Integer, String> _downSampledList = new TreeMap<Integer, String>();
    private Float _ratio = null;

    /**
     * Default constructor that loads the link descriptor data into the dynamic sized image href.
     * @param ld - link descriptor
     */
    public DynamicSizedImageHref(LinkDescriptor ld) {
        _defaultHref = ld.href;

        // Both keys must be present, or neither dimension is read. A non-numeric value throws
        // NumberFormatException.
        if (ld.otherData != null && ld.otherData.containsKey(WIDTH) && ld.otherData.containsKey(HEIGHT)) {
            _width = Integer.parseInt((String) ld.otherData.get(WIDTH));
            _height = Integer.parseInt((String) ld.otherData.get(HEIGHT));
        }

        DownSamplesLinkDescriptor dd = ld.downSamplesDescriptor;

        if (dd != null && !dd.downSamples.isEmpty()) {
            for (Map.Entry<Integer, String> entry : dd.downSamples.entrySet()) {
                _downSampledList.put(entry.getKey(), entry.getValue());
            }
        }
    }


    /**
     * Field order here must match readObject exactly: version long, href, width, height, map.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // If we ever change the format of this object, we should increment the serialVersionUID above
        // Then readers should check the serialized version number and take the old format into consideration.
        oos.writeLong(serialVersionUID);
        oos.writeObject(_defaultHref);
        oos.writeInt(_width);
        oos.writeInt(_height);
        oos.writeObject(_downSampledList);
    }

    /**
     * This method is automatically called by the serializer as blocks of an object graph are streamed to it.
     *
     * @param ois Input serialization stream of the object
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Serialized version number, currently not checked
        ois.readLong();

        // Read in the same order writeObject wrote them. _ratio stays null and is recomputed on
        // first use.
        _defaultHref = (String)ois.readObject();
        _width = ois.readInt();
        _height = ois.readInt();
        //noinspection unchecked
        _downSampledList = (TreeMap<Integer, String>)ois.readObject();
    }

    public String getDefaultHref() {
        return _defaultHref;
    }

    /**
     * Based off of width and height will return the downsizedImage's href that closely matches the width and height
     * @param width - width
     * @param height - height
     * @param optimizedImagePercentage - how much padding we need for the optimized images width and height
     * @return - href
     */
    public String getHrefForSize(int width, int height, float optimizedImagePercentage) {

        String returnHref;
        // Pads the requested size. Example: 1000x600 at 1.25 becomes 1250x750.
        int optimizedImageWidth = Math.round(width * optimizedImagePercentage);
        int optimizedImageHeight = Math.round(height * optimizedImagePercentage);

        DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Requesting URL value to get image with width: %d height: %d optimizedPercent: %.2f", width, height, optimizedImagePercentage);
        DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Looking for image with optimizedWidth: %d optimizedHeight %d", optimizedImageWidth, optimizedImageHeight);


        for (Map.Entry<Integer, String> entry : _downSampledList.entrySet()) {

            int testWidth;
            int testHeight;

            // Square or unknown sizes take the portrait branch; with ratio 1.0 both sides equal
            // the key. Example: a 2000x1000 image with key 1536 is treated as 1536x768.
            if (isImageLandscape()) {
                testWidth = entry.getKey();
                testHeight = (int) (entry.getKey() / getImageRatio());
            }
            else {
                testWidth = (int) (entry.getKey() * getImageRatio());
                testHeight = entry.getKey();
            }

            // Both sides must cover the padded request. The first fit is the smallest one, since
            // keys ascend.
            if (testWidth >= optimizedImageWidth && testHeight >= optimizedImageHeight) {
                returnHref = entry.getValue();
                DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Found image size that fits our criteria: %dx%d", testWidth, testHeight);

                return returnHref;
            }
            else {
                DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Rejecting image size: %dx%d", testWidth, testHeight);
            }
        }

        DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Could not find an optimal image so just going with the default.");

        // If for some reason we don't have a downsized version of the image, got to fall back to the default href
        return _defaultHref;
    }


    public List<String> getHrefsForAllSizes() {
        // Default href first, then the variants in ascending key order.
        List<String> list = new ArrayList<String>(_downSampledList.size() + 1);
        list.add(_defaultHref);
        list.addAll(_downSampledList.values());

        return list;
    }

    @Override
    public String toString() {
        String s = "Size : " + _width + "x" + _height + "\nDefault : " + _defaultHref;
        for (Map.Entry<Integer, String> entry : _downSampledList.entrySet()) {
            s = s.concat("\n" + String.valueOf(entry.getKey()) + " : " + entry.getValue());
        }
        return s;
    }

    /**
     * Cached after the first call. Returns 1.0 when either dimension is unknown, which also avoids
     * a division by zero.
     */
    private float getImageRatio() {
        if (_ratio == null) {
            _ratio = 1.0f;

            if (_width > 0 && _height > 0) {
                _ratio = (float)_width / (float)_height;
            }
        }
        return _ratio;
    }
    private boolean isImageLandscape() {
        return _width > _height;
    }

}
