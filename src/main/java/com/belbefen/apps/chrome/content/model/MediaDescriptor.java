package com.belbefen.apps.chrome.content.model;

/**
 * Describes one media item: its type ("image", "video", "audio"), its title, and the links of its
 * picture and of its content, as a JSON description of it holds them (Gson fills the fields).
 */
public class MediaDescriptor {
    /**
     * Gson fills the fields by name; a member missing from the JSON stays null, and so may image,
     * content or their link.
     */
    private String type;
    private String title;
    private Part image;
    private Part content;

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public Part getImage() {
        return image;
    }

    public Part getContent() {
        return content;
    }

    /** The picture or the content of an item, reached by its link. */
    public static class Part {
        private Link link;

        public Link getLink() {
            return link;
        }
    }

    public static class Link {
        private String href;

        public String getHref() {
            return href;
        }
    }
}
