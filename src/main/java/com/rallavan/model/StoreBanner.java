package com.rallavan.model;

import java.io.Serializable;

import lombok.Getter;

/**
 * The Class StoreBanner. It contains the information for the banner displayed on the Store Screen.
 * It has a link and a description
 */
public class StoreBanner implements Serializable {
    
    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -5946333866039864467L;

    /**  The application's WEB server DB id for this banner. */
    @Getter
    private final long serverId;

    @Getter
    private final String imageUrl;
    
    /**  The link for this banner. */
    @Getter
    private final String link;

    /**  The description for this banner. */
    @Getter
    private final String text;
    
    /**  The background color for this part of the banner */
    @Getter
    private final int backgroundColor;
    
    /**  The color of the text part of the banner */
    @Getter
    private final int textColor;

    /**
     * Instantiates a new store banner.
     *
     * @param serverId the server id for the banner on the WEB server
     * @param imageUrl the image url
     * @param link the link of the banner
     * @param text the description
     * @param backgroundColor the background color
     * @param textColor the text color
     */
    public StoreBanner(long serverId, String imageUrl, String link, String text, int backgroundColor, int textColor) {
        super();
        this.serverId = serverId;
        this.imageUrl = imageUrl;
        this.link = link;
        this.text = text;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    /**
     * Two banners are equal when they share the server id.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        StoreBanner other = (StoreBanner) obj;
        // Identity is the server id alone; image, link, text and colors take no part.
        return serverId == other.serverId;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, as it uses only serverId; for serverId 5 this is 5 + 31 = 36.
        return Long.valueOf(serverId).hashCode() + 31;
    }

    @Override
    public String toString() {
        // Shows only the server id, for example "5".
        return Long.valueOf(serverId).toString();
    }
}
