/*
 * Models one node of the Android Auto browse tree and builds the metadata that is shown for it. A
 * node's media id is built from its type and id by createId, and encodeId splits it back.
 * findWithId walks the subtree depth first to look a node up by media id. The builder-style
 * setters return the node, so a tree can be built in one chained expression. Tags are a map from
 * int keys to long values, kept beside the display fields.
 */
package com.mirabex.tunekast3.auto;

import android.media.MediaMetadata;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A node of the Android Auto browse tree. Its media id is "type/id" (createId); the id part may
 * hold any text. Tags keep numbers such as the load time (tag 20). The whole tree is stored by
 * Java serialization.
 */
public class MediaMenuItem implements Serializable {

    /**
     * Only the number before the first slash of the media id; set by type() or setFromMediaId.
     */
    private int type;
    /**
     * Free text that may itself contain slashes, since encodeId splits only at the first one.
     */
    private String id;
    private String title;
    private String subTitle;
    private String iconUrl;
    private String imageUrl;
    private String audioUrl;
    /**
     * Children in insertion order; a non-empty list is what makes the node browsable.
     */
    private List<MediaMenuItem> subItems = new ArrayList<MediaMenuItem>();
    /**
     * Sparse numeric values by key; a missing key means hasTag is false.
     */
    private HashMap<Integer, Long> tags = new HashMap<Integer, Long>();

    /**
     * A null id gives the text "null", for example createId(3, null) is "3/null".
     */
    public static String createId(int type, String id) {
        return type + "/" + id;
    }

    /**
     * Splits a media id into (type, id); null when it is not of the form createId makes.
     */
    public static Pair<Integer, String> encodeId(String mediaId) {
        if (mediaId == null) {
            return null;
        }
        // Only the first slash counts: "3/abc/d" splits into 3 and "abc/d".
        int separator = mediaId.indexOf('/');
        // A slash at index 0 ("/x") leaves no type, and -1 means there is no slash; both give
        // null.
        if (separator <= 0) {
            return null;
        }
        try {
            // A type part that is not an int, as in "x/y", throws NumberFormatException, caught
            // below as null; "-1/x" parses to type -1.
            return new Pair<Integer, String>(Integer.parseInt(mediaId.substring(0, separator)), mediaId.substring(separator + 1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void setFromMediaId(String mediaId) {
        // An id that does not parse leaves type and id unchanged, with no error.
        Pair<Integer, String> pair = encodeId(mediaId);
        if (pair != null) {
            type = pair.getLeftValue();
            id = pair.getRightValue();
        }
    }

    public String getMediaId() {
        return createId(type, id);
    }

    public MediaMenuItem type(int type) {
        this.type = type;
        return this;
    }

    public MediaMenuItem id(String id) {
        this.id = id;
        return this;
    }

    public MediaMenuItem title(String title) {
        this.title = title;
        return this;
    }

    public MediaMenuItem subTitle(String subTitle) {
        this.subTitle = subTitle;
        return this;
    }

    public MediaMenuItem iconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
        return this;
    }

    public MediaMenuItem imageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public MediaMenuItem audioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
        return this;
    }

    public MediaMenuItem withTag(int key, long value) {
        putTag(key, value);
        return this;
    }

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void addSubItem(MediaMenuItem item) {
        subItems.add(item);
    }

    /** The live list of children. */
    public List<MediaMenuItem> getSubItems() {
        return subItems;
    }

    /** Browsable nodes are the ones with children. */
    public boolean isSubMenu() {
        return !subItems.isEmpty();
    }

    /** This node or the first descendant with the media id, or null. */
    public MediaMenuItem findWithId(String mediaId) {
        // Checks the node before its children, so a match nearer the root in pre-order wins;
        // mediaId may be null, since equals then gives false.
        if (getMediaId().equals(mediaId)) {
            return this;
        }
        for (MediaMenuItem item : subItems) {
            MediaMenuItem found = item.findWithId(mediaId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public boolean hasTag(int key) {
        return tags.containsKey(key);
    }

    public long getTag(int key) {
        // Needs hasTag(key) to be true: with no entry the null Long is unboxed and throws
        // NullPointerException; use the two-argument form otherwise.
        return tags.get(key);
    }

    public long getTag(int key, long defaultValue) {
        Long value = tags.get(key);
        return value != null ? value : defaultValue;
    }

    public void putTag(int key, long value) {
        tags.put(key, value);
    }

    /** Metadata with the image as album art. */
    public MediaMetadata createMetadata() {
        return createMetadata(true);
    }

    public MediaMetadata createMetadata(boolean withImage) {
        // An empty or null title or subtitle is stored as a single space, so both display keys are
        // always present.
        MediaMetadata.Builder builder = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, getMediaId())
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, TextUtils.isEmpty(title) ? " " : title)
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, TextUtils.isEmpty(subTitle) ? " " : subTitle);
        // Icon and album art keys are added only when they have a value, and album art only when
        // withImage is set.
        if (!TextUtils.isEmpty(iconUrl)) {
            builder.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, iconUrl);
        }
        if (withImage && !TextUtils.isEmpty(imageUrl)) {
            builder.putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, imageUrl);
        }
        return builder.build();
    }

    @Override
    public String toString() {
        return "MediaMenuItem{" + getMediaId() + ", title=" + title + ", items=" + subItems.size() + "}";
    }
}
