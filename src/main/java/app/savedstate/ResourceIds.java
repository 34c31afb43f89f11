/*
 * Re-exports one generated view ID from the app's R class.
 */
package app.savedstate;

import com.elviro.hagemeyer.R;

public final class ResourceIds {
    public static final int amazon_banner_image = R.id.amazon_banner_image;
}
